/*
 * Waits for the pay app's broadcast answer to one pay id and passes its result to the game's
 * callback. It unregisters itself once it sees that id.
 */
package com.nearme.game.sdk.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nearme.game.sdk.callback.ApiCallback;

/**
 * 功能描述:
 *     接收支付应用的支付结果 ("nearme.pay.response"), 交给游戏的回调
 */
public class PayResultReceiver extends BroadcastReceiver {
    /** the pay id of the answer to the pay request */
    private String message;
    private ApiCallback callback;

    public PayResultReceiver(String message, ApiCallback callback) {
        this.message = message;
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Answers for other pays are ignored and leave this receiver registered. Only the matching
        // payId unregisters it, even when there is no callback.
        if (!message.equals(intent.getStringExtra("payId"))) {
            return;
        }
        context.unregisterReceiver(this);
        if (callback == null) {
            return;
        }
        // 1001 is the only code taken as success. A missing resultCode reads as 1010 and, like any
        // other code, goes to onFailure.
        int resultCode = intent.getIntExtra("resultCode", 1010);
        String resultMsg = intent.getStringExtra("resultMsg");
        if (1001 == resultCode) {
            callback.onSuccess(resultMsg);
        } else {
            callback.onFailure(resultMsg, resultCode);
        }
    }
}
