package com.example.game;

import static org.junit.Assert.assertTrue;

import com.nearme.game.sdk.AndroidHost;
import com.nearme.game.sdk.common.model.biz.PayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example game under Robolectric, as a player would, and prints what each callback said.
 * Not part of the test run: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private final AndroidHost host = new AndroidHost();

    @Test
    public void play() throws Exception {
        // setup() runs create through resume, so the SDK is built and the activity attached before
        // login.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.login();
        print(1);
        // The time keeps each run's order id distinct.
        game.pay(new PayInfo("order-" + System.currentTimeMillis(), 600));
        print(2);
        game.exit();
        print(3);
    }

    /** waits for the game's n-th logged answer and prints it */
    private void print(int n) throws InterruptedException {
        // Answers are logged in arrival order, so the n-th is entry n-1. await fails after 10 s of
        // wall time.
        assertTrue(host.await(() -> ShadowLog.getLogsForTag(GameActivity.TAG).size() >= n));
        System.out.println(ShadowLog.getLogsForTag(GameActivity.TAG).get(n - 1).msg);
    }
}
