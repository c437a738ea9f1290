/*
 * Delivers CallbackResult messages to their callbacks. Result code 1001 calls onSuccess with the
 * message; any other code, such as the 1010 built by the senders, calls onFailure with message and
 * code. Messages of another type, or with a null callback or result, are dropped.
 */
package com.nearme.game.sdk;

import android.os.Message;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.util.MainThreadHandler;

/**
 * 功能描述:
 *  主线程回调
 *
 */
final class ResultHandler extends MainThreadHandler {
    /** message type for result callbacks */
	public static final int MSG_RESULT_CALLBACK = 1;
	
	@Override
	public void handleMessage(Message msg) {
		if (MSG_RESULT_CALLBACK == msg.what && msg.obj instanceof CallbackResult) {
			CallbackResult messageInfo = (CallbackResult)msg.obj;
			ApiCallback callback = messageInfo.callback;
			ApiResult result = messageInfo.result;
			
			if (callback == null || result == null) return;
			
			// if return success, call onSuccess, else return fail, call onFailure.
			if (1001 != result.resultCode) {
				callback.onFailure(result.resultMsg, result.resultCode);
			} else {
				callback.onSuccess(result.resultMsg);
			}
		}
	}
}
