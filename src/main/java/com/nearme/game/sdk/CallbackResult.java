package com.nearme.game.sdk;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiResult;

/** A result and the callback it goes to, handed to ResultHandler */
final class CallbackResult {
    /**
     * Null when no callback is kept under the result's seq.
     */
    ApiCallback callback;
    ApiResult result;
}
