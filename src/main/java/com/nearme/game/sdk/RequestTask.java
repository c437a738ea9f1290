/*
 * Sends one ApiRequest from the executor thread. It waits for the service binding, then for init
 * unless the code is exempt, then puts the request in a Bundle and sends it to the service
 * messenger with replyTo set. Each failure path (no service, init not done, RemoteException) posts
 * a CallbackResult with code 1010 to the main handler, so the callback's onFailure runs there.
 */
package com.nearme.game.sdk;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.plugin.framework.LogUtils;

/**
 * 功能描述: 
 * 	请求任务线程
 * 	用于发送请求到服务端
 *  
 *
 */
final class RequestTask implements Runnable{
	
	/** request*/
    private ApiRequest request;
    
    /** host real Client object*/
    private GameCenterBase client;
    
    /** request call back object*/
    private ApiCallback callback;
    
    RequestTask(GameCenterBase client, ApiRequest request, ApiCallback cb) {
        this.client = client;
        this.request = request;
        this.callback = cb;
    }
    
    /** 5s wait time for initialization*/
    static final int SEND_REQUEST_TIME = 5000;

    @Override
    public void run() {
        LogUtils.log(GameCenterBase.TAG, "begin send request " + request.requestCode);
        boolean success = false;

        // The outer check skips the lock when the service is already bound. The check under the
        // lock catches a connection that arrived in between, because onServiceConnected sets the
        // messenger before it notifies.
        if (client.serviceMessenger == null) {
            try {
                synchronized (client.serviceLock) {
                    if (client.serviceMessenger == null) {
                    	// The retry is scheduled before waiting. Its second run calls notifyAll,
                    	// which ends this wait after about 2 s if the bind never succeeds.
                    	client.mainHandler.postDelayed(client.bindRetryTask, GameCenterBase.BIND_RETRY_TIME);
                        client.serviceLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // After a timed-out wait the messenger can still be null, and the request then takes the
        // "service is null" failure path.
        if (null != client.serviceMessenger) {
            
            // other request should send after init operation
            if (!client.initDone && !GameCenterBase.noInitRequestCodes.contains(request.requestCode)) {
                // initTimeoutTask wakes this wait after 5 s, so the thread cannot block forever on
                // a failed init.
                client.mainHandler.postDelayed(client.initTimeoutTask, SEND_REQUEST_TIME);
                try {
                    synchronized (client.initLock) {
                        if (!client.initDone) {
                            client.initLock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!client.initDone) {
                    String errorMsg = "failed send request " + request.requestCode + " for init not accomplished.";
                    LogUtils.log(GameCenterBase.TAG ,errorMsg);
                    if (callback != null) {
                        CallbackResult message = new CallbackResult();
                        ApiResult result = new ApiResult();
                        result.resultCode = 1010;
                        result.resultMsg = "failed for init not accomplished.";
                        message.callback = callback;
                        message.result = result;
                        Message msg = client.mainHandler.obtainMessage(ResultHandler.MSG_RESULT_CALLBACK);
                        msg.obj = message;
                        client.mainHandler.sendMessage(msg);
                    }
                    return;
                }
            }

            try {
                if (callback != null) {
                    // The seq is time in milliseconds plus hash code, and the callback is stored
                    // in the shared map under it. Requests without a callback keep their default
                    // seq.
                    request.seq = System.currentTimeMillis() + callback.hashCode();
                    GameCenterBase.callbacks.put(request.seq, callback);
                }

                Message msg = Message.obtain();
                Bundle data = new Bundle();
                data.putSerializable("requst", request);
                msg.obj = data;

                // replyTo routes the service's answer to ReplyHandler, which has the shared
                // callback map.
                msg.replyTo = client.replyMessenger;
                client.serviceMessenger.send(msg);
                success = true;

            } catch (RemoteException e) {
                LogUtils.log(GameCenterBase.TAG, e.getMessage());
                if (callback != null) {
                    CallbackResult message = new CallbackResult();
                    ApiResult result = new ApiResult();
                    result.resultCode = 1010;
                    result.resultMsg = "failed for RemoteException.";
                    message.callback = callback;
                    message.result = result;
                    Message msg = client.mainHandler.obtainMessage(ResultHandler.MSG_RESULT_CALLBACK);
                    msg.obj = message;
                    client.mainHandler.sendMessage(msg);
                }
                try {
                    // The connection is unbound after a RemoteException. If unbinding itself
                    // throws, the messenger is cleared instead, so the next request waits and
                    // retries the bind.
                    client.unbindApiService(); 
                } catch (Exception e1) {
                    client.serviceMessenger = null;
                }
            }
        } else {
        	LogUtils.log(GameCenterBase.TAG, "failed send request " + request.requestCode + " for service is null.");
            if (callback != null) {
                CallbackResult message = new CallbackResult();
                ApiResult result = new ApiResult();
                result.resultCode = 1010;
                result.resultMsg = "failed for service is null.";
                message.callback = callback;
                message.result = result;
                Message msg = client.mainHandler.obtainMessage(ResultHandler.MSG_RESULT_CALLBACK);
                msg.obj = message;
                client.mainHandler.sendMessage(msg);
            }
        }

        if (success) {
        	LogUtils.log(GameCenterBase.TAG, "finish send request " + request.requestCode);
        }
    }
}
