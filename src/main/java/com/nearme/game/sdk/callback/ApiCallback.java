/*
 * Receives a game-center request's outcome: a message on success, or a message and a result code
 * on failure.
 */
package com.nearme.game.sdk.callback;

/**
 * 功能描述:
 *     游戏中心请求结果回调
 */
public interface ApiCallback {
    void onSuccess(String resultMsg);

    void onFailure(String resultMsg, int resultCode);
}
