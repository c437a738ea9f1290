/*
 * Entry point a game uses to reach the game center: it builds settings from manifest meta-data or
 * takes them ready-made, then turns pay, login, exit-guide and activity lifecycle calls into
 * numbered requests handed to the base class through sendRequest, sendSimpleRequest and
 * launchComponent. Payment checks the single-game flag in the settings first. Single-game payment
 * falls back to a carrier-pay callback when no network or no support is found. getActivityName
 * maps launch request codes to activity names, and a static helper inspects the intent and running
 * tasks to tell whether the game center started the game.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.platform.opensdk.pay.PayRequest;
import com.nearme.platform.opensdk.pay.PayTask;
import com.nearme.plugin.framework.LogUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public final class GameCenterSdk extends GameCenterBase {
    /**
     * Held weakly so the SDK does not keep a finished Activity alive; set by attachActivity.
     */
    WeakReference<Activity> activityRef;

    public GameCenterSdk(Context context, GameCenterSettings settings) {
        super(context, settings);
    }

    public GameCenterSdk(Context context, String appId) {
        super(context, readSettings(context, appId));
    }

    /**
     * Reads debug_mode, is_offline_game and app_key from application meta-data and takes the
     * orientation from the launcher activity's declared screenOrientation. A missing or empty
     * app_key, including when the package lookup fails, ends in a RuntimeException instead of
     * settings.
     */
    private static GameCenterSettings readSettings(Context context, String appId) {
        String appKey = null;
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        boolean isOrientationPortrait = true;
        boolean isDebug = true;
        boolean isOffLine = true;
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            isDebug = appInfo.metaData.getBoolean("debug_mode");
            isOffLine = appInfo.metaData.getBoolean("is_offline_game");
            try{
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                // getLaunchIntentForPackage can return null for a package without a launcher
                // activity; the resulting exception lands in the inner catch, so the meta-data
                // fallback is used.
                ActivityInfo activityInfo = packageManager.getActivityInfo(intent.getComponent(), 0);
                // Only the exact portrait constant counts as portrait; sensorPortrait or
                // unspecified, for example, give false.
                if(activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                	isOrientationPortrait = true;
                } else {
                	isOrientationPortrait = false;
                }
            } catch (Exception e){
               // fall back to the manifest setting when the launch activity cannot be inspected
               isOrientationPortrait = appInfo.metaData.getBoolean("is_orientation_portrait");
            }           
            appKey = appInfo.metaData.getString("app_key");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(appKey)) {
            throw new RuntimeException("请参照最新sdk接入文档，正确配置AndroidManifest.xml中相关meta-data参数！");
        }
        // Argument order matters: offline flag, app key, app id, debug flag, portrait flag.
        return new GameCenterSettings(isOffLine, appKey, appId, isDebug, isOrientationPortrait);
    }

    /**
     * Online-game payment only; settings marked as single game make this throw.
     */
    public final void pay(Context context, PayInfo payInfo, ApiCallback callback) {
        if (settings.isSingleGame) {
            throw new RuntimeException("单机支付请调用doSinglePay接口!");
        }

        payWithMode(context, payInfo, callback, false);
    }

    public final void singlePay(Context context, PayInfo payInfo, SinglePayCallback singleCb) {
        if (!settings.isSingleGame) {
            throw new RuntimeException("网游支付请调用doPay接口!");
        }

        // Stays false on no active network, an unavailable network, or any exception while
        // probing, and each of these routes to the carrier-pay branch.
        boolean isSupportSinglePay = false;

        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isAvailable()) {
                isSupportSinglePay = false;
            } else {

                PayRequest request = new PayRequest();
                request.mPackageName = context.getPackageName();
                request.mIsSinglePay = true;
                PayTask task = new PayTask(context, request, 1002);
                isSupportSinglePay = task.iSupportSinglePay();
            }
        } catch (Exception e) {
            if (LogUtils.sDebug) {
                e.printStackTrace();
            }
            isSupportSinglePay = false;
        }
        // When supported, this takes the same path as online pay but is reported as offlineGame.
        // Otherwise the caller's onCallCarrierPay gets the PayInfo and a 7013 report records the
        // carrier pay, with no 7008 request sent.
        if (isSupportSinglePay) {
            payWithMode(context, payInfo, singleCb, true);
        } else {
            if (singleCb != null) {
                singleCb.onCallCarrierPay(payInfo);
            }
            sendRequest(7013,
                    new ReportParam("pay", payInfo.getOrder(), 0, "amount:"
                            + payInfo.getAmount() + " type:offlineGame carrier pay."), null);
        }
    }

    /**
     * Sends the payment as request 7008 with a wrapper that waits for a result broadcast, then a
     * 7013 report whose text for an online order of amount 600 is "amount:600 type:onlineGame
     * pay.".
     */
    private void payWithMode(Context context, PayInfo payInfo, ApiCallback callback, boolean isOffline) {
        sendRequest(7008, payInfo,
                new PayCallbackWrapper(context, callback));
        String payCategory = isOffline ? "offlineGame" : "onlineGame";
        payCategory += " pay.";
        // 上传用户的支付方式。
        sendRequest(7013, new ReportParam(
                "pay", payInfo.getOrder(), 0, "amount:"
                + payInfo.getAmount() + " type:" + payCategory), null);
    }

    /**
     * Stores the activity before sending 7016, so code reached by that request can already read
     * activityRef.
     */
    public final void attachActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
        sendSimpleRequest(7016);
    }

    public final void detachActivity() {
        sendSimpleRequest(7017);
    }

    /**
     * Request 7003 resolves to a login activity name through getActivityName.
     */
    public final void login(Context context, ApiCallback callback) {
        launchComponent(context, 7003, callback);
    }

    public final void showExitGuide(Context context, ApiCallback callback) {
        launchComponent(context, 7015, callback);
    }

    /**
     * True at once when the intent carries key_launch_from_ogc. Otherwise it scans up to five
     * recent tasks before Lollipop, or the running process list from Lollipop on, and returns
     * false on any exception.
     */
    public static boolean isLaunchedFromGameCenter(Context context, Intent intent) {
        boolean result = false;
        try {
            if (intent != null) {
                result = intent.getBooleanExtra("key_launch_from_ogc", false);
            }
            if (result) {
                return result;
            }

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            List<?> runningTasks = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                runningTasks = am.getRunningTasks(5);
            } else {
                runningTasks = am.getRunningAppProcesses();
            }
            if (null != runningTasks) {
                boolean isGamePkgAppear = false;
                String gamePkgName = context.getPackageName();
                // Entries whose name starts with the game package, including processes such as
                // "pkg:remote", mark the game as seen; the first non-matching entry after that
                // decides. For example [game, game:push, game center] gives true, while [game,
                // launcher, game center] stops at launcher and gives false.
                for (int i = 0; i < runningTasks.size(); ++i) {
                    String pkgName = null;
                    Object runningTask = runningTasks.get(i);
                    if (runningTask == null) {
                        pkgName = null;
                    } else if (!(runningTask instanceof ActivityManager.RunningTaskInfo)) {
                        ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo)runningTask;
                        pkgName = info.processName;
                    } else {
                        pkgName = null;
                        ComponentName cn = ((ActivityManager.RunningTaskInfo)runningTask).baseActivity;
                        if (null != cn) {
                            pkgName = cn.getPackageName();
                        }
                    }

                    // Null names become empty so startsWith cannot fail; an empty name never
                    // matches a non-empty package.
                    if (TextUtils.isEmpty(pkgName)) {
                        pkgName = "";
                    }

                    if (pkgName.startsWith(gamePkgName)) {
                        if (!isGamePkgAppear) {
                            isGamePkgAppear = true;
                        }
                    } else {
                        // the first entry after the game's own decides whether the game center launched it
                        if (isGamePkgAppear) {
                            if (pkgName.startsWith("com.nearme.gamecenter")) {
                                result = true;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (LogUtils.sDebug) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Maps request codes passed to launchComponent to activity names; unknown codes yield null.
     */
    @Override
    protected final String getActivityName(int requestCode) {
        switch (requestCode) {
            case 7003:
                // The alternate login activity is chosen only on a brand-matched device that also
                // resolves that brand's login action; otherwise it is the standard one.
                if (Build.BRAND.equalsIgnoreCase("ONEPLUS")) {
                    Intent intent = new Intent("com.oneplus.account.action.login");
                    if (intent
                            .resolveActivity(context.getPackageManager()) != null) {
                        return "OnePlusLoginActivity";
                    }
                }
                return "LoginActivity";
            case 7015:
                return "GameExitGuiderActivity";
            default:
                return null;
        }
    }
}
