/*
 * Takes replies from the game-center service and screens on the main looper. It finds the
 * request's callback by the result's seq and hands both to ResultHandler.
 */
package com.nearme.game.sdk;

import android.os.Bundle;
import android.os.Message;

import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.util.MainThreadHandler;

/**
 * 功能描述:
 *  接收游戏中心服务及界面的应答, 交给请求的回调
 */
final class ReplyHandler extends MainThreadHandler {
	private final ResultHandler resultHandler = new ResultHandler();

	@Override
	public void handleMessage(Message msg) {
		// A reply with no Bundle or no serializable "result" entry is dropped before the lookup,
		// so its callback stays in the map.
		if (!(msg.obj instanceof Bundle)) return;
		ApiResult result = (ApiResult) ((Bundle) msg.obj).getSerializable("result");
		if (result == null) return;

		CallbackResult message = new CallbackResult();
		message.callback = GameCenterBase.callbacks.get(result.seq);
		message.result = result;
		// Removed right after the lookup, so each seq is answered once; a second reply with the
		// same seq finds a null callback.
		GameCenterBase.callbacks.remove(result.seq);
		// Called directly rather than posted, so the callback runs inside this same main-thread
		// message.
		resultHandler.handleMessage(resultHandler.obtainMessage(ResultHandler.MSG_RESULT_CALLBACK, message));
	}
}
