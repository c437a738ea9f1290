/*
 * Wraps a caller's payment callback: failures pass straight through, while success only starts
 * listening for the payment result broadcast, which a PayResultReceiver then reports to the
 * original callback.
 */
package com.nearme.game.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.component.PayResultReceiver;

final class PayCallbackWrapper implements ApiCallback {
    private Context context;
    private ApiCallback callback;
    PayCallbackWrapper(Context context, ApiCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void onFailure(String message, int code) {
        if (callback != null) {
            callback.onFailure(message, code);
        }
    }

    /**
     * An empty message registers nothing, so the wrapped callback hears nothing on that path.
     */
    @Override
    public final void onSuccess(String message) {
        if (!TextUtils.isEmpty(message)) {
            BroadcastReceiver receiver = new PayResultReceiver(message, callback);
            context.registerReceiver(receiver, new IntentFilter("nearme.pay.response"));
        }
    }
}
