package com.nearme.game.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.component.proxy.ProxyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the SDK under Robolectric: it idles the main looper and starts the
 * ProxyActivity screens that the SDK asks for. ProxyApiService is bound for real by Robolectric
 * (robolectric.bindRealServices, set in the pom), with the intent the SDK builds.
 */
public final class AndroidHost {
    /** the screens started, in order */
    public final List<Intent> screens = new ArrayList<Intent>();

    /** Idles until done, moving the clock by step each round, for at most 10 s of wall time */
    public boolean await(Duration step, BooleanSupplier done) throws InterruptedException {
        // A 10 s wall-clock cap makes a missing answer fail the await instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs main-looper tasks due within step. Duration.ZERO runs only those already due.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            // Robolectric only records startActivity. Building ProxyActivity here shows the screen
            // the SDK asked for, one per round.
            Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (screen != null) {
                screens.add(screen);
                Robolectric.buildActivity(ProxyActivity.class, screen).setup();
            }
            // Gives request threads time to run between rounds.
            Thread.sleep(5);
        }
        // A condition met on the last round still counts.
        return done.getAsBoolean();
    }

    public boolean await(BooleanSupplier done) throws InterruptedException {
        return await(Duration.ZERO, done);
    }

    /** A callback that keeps what it is told */
    public static class Answer implements SinglePayCallback {
        /**
         * Volatile because callbacks may arrive on another thread than the one polling done().
         */
        public volatile String success;
        public volatile String failure;
        public volatile int code;
        public volatile PayInfo carrierPay;

        public boolean done() {
            // A failure whose message is null does not count as done.
            return success != null || failure != null || carrierPay != null;
        }

        public void onSuccess(String resultMsg) {
            success = resultMsg;
        }

        public void onFailure(String resultMsg, int resultCode) {
            failure = resultMsg;
            code = resultCode;
        }

        public void onCallCarrierPay(PayInfo payInfo) {
            carrierPay = payInfo;
        }
    }
}
