/*
 * Receives the result of the init request. Success sets initDone, wakes every initLock waiter and
 * sends any parked pause or resume code. Failure only wakes the waiters and shows a toast.
 */
package com.nearme.game.sdk;

import android.widget.Toast;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.plugin.framework.LogUtils;

/**
 * 功能描述:
 * 		 初始化结果回调
 *
 */
final class InitCallback implements ApiCallback {
	private GameCenterBase host;
	
	InitCallback(GameCenterBase client) {
		host = client;
	}
	
	@Override
	public void onFailure(String msg, int code) {
		synchronized (host.initLock) {
			// The woken threads still find initDone false and report code 1010.
			host.initLock.notifyAll();
		}
		Toast.makeText(host.context, "init failed : " + msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onSuccess(String msg) {
		synchronized (host.initLock) {
			host.initDone = true;
			host.initLock.notifyAll();
		}
		LogUtils.log(GameCenterBase.TAG, "init success.");
		
		if (Integer.MIN_VALUE != host.pendingRequestCode) {
			host.sendSimpleRequest(host.pendingRequestCode);
			// The field is reset after sending so the same code is not sent again on the next
			// init.
			host.pendingRequestCode = Integer.MIN_VALUE;
		}
	}
	
}
