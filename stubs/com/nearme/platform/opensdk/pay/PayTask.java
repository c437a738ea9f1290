package com.nearme.platform.opensdk.pay;

import android.content.Context;

/**
 * Stand-in for the pay app's SDK (outside code). It answers "not supported"
 * unless a test's own call sets {@link #sSupportSinglePay}.
 */
public class PayTask {
    public static boolean sSupportSinglePay = false;

    public PayTask(Context context, PayRequest request, int requestCode) {
    }

    public boolean iSupportSinglePay() {
        return sSupportSinglePay;
    }
}
