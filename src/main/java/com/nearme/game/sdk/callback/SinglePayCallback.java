/*
 * Adds onCallCarrierPay to ApiCallback; the tests show it receiving the very same PayInfo when a
 * single game pays without a network.
 */
package com.nearme.game.sdk.callback;

import com.nearme.game.sdk.common.model.biz.PayInfo;

/**
 * 功能描述:
 *     单机支付回调, 无法使用支付时转由运营商计费
 */
public interface SinglePayCallback extends ApiCallback {
    void onCallCarrierPay(PayInfo payInfo);
}
