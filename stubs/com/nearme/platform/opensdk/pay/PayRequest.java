package com.nearme.platform.opensdk.pay;

/** Stand-in for the pay app's SDK (outside code): a pay request. */
public class PayRequest {
    public String mPackageName;
    public boolean mIsSinglePay;
}
