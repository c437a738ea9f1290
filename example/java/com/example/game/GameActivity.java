/*
 * Shows how a game drives the game-center SDK. onCreate builds the SDK and reads whether the game
 * is set as offline. onResume and onPause tie the SDK to the visible activity. login, pay and exit
 * each pass a LogCallback that writes the SDK's answer to the log under TAG. The offline flag
 * picks between singlePay and pay, and every answer becomes exactly one Log.i line.
 */
package com.example.game;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.nearme.game.sdk.GameCenterSdk;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;

/** The example game: how a game calls the game-center SDK */
public class GameActivity extends Activity {
    /**
     * ExampleRun counts the log lines under this tag to find the n-th answer, so each callback
     * method writes exactly one line here.
     */
    public static final String TAG = "ExampleGame";

    private GameCenterSdk sdk;
    private boolean offlineGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // reads app_key, debug_mode and is_offline_game from the manifest's meta-data, installs and binds the game service
        sdk = new GameCenterSdk(getApplicationContext(), "example-app-id");
        // A missing is_offline_game entry reads as false through getBoolean's default. A failed
        // lookup also leaves the field false, so the game then takes the online pay path.
        try {
            offlineGame = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getBoolean("is_offline_game");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached after super.onResume and detached before super.onPause, so the SDK holds the
        // activity only while it is in the foreground. The tests show that an attach made before
        // init completes is held as a pending request and sent after init.
        sdk.attachActivity(this);
    }

    @Override
    protected void onPause() {
        sdk.detachActivity();
        super.onPause();
    }

    public void login() {
        sdk.login(this, new LogCallback("login"));
    }

    public void pay(PayInfo payInfo) {
        // Offline games must use singlePay. The tests expect singlePay to throw a RuntimeException
        // when the SDK is set up for an online game.
        if (offlineGame) {
            sdk.singlePay(this, payInfo, new LogCallback("single pay " + payInfo.getOrder()));
        } else {
            sdk.pay(this, payInfo, new LogCallback("pay " + payInfo.getOrder()));
        }
    }

    public void exit() {
        sdk.showExitGuide(this, new LogCallback("exit"));
    }

    /** logs what the SDK answers a job */
    private static final class LogCallback implements SinglePayCallback {
        /**
         * Prefix of every log line, so answers to different jobs can be told apart. For example, a
         * pay of order-7 logs as "pay order-7 success: " followed by the message.
         */
        private final String job;

        LogCallback(String job) {
            this.job = job;
        }

        public void onSuccess(String resultMsg) {
            Log.i(TAG, job + " success: " + resultMsg);
        }

        public void onFailure(String resultMsg, int resultCode) {
            Log.i(TAG, job + " failure " + resultCode + ": " + resultMsg);
        }

        public void onCallCarrierPay(PayInfo payInfo) {
            Log.i(TAG, job + ": pay " + payInfo.getAmount() + " through the carrier");
        }
    }
}
