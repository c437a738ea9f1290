/*
 * Drives each of the SDK's public entry points end to end under Robolectric. Each test builds a
 * GameCenterSdk, lets AndroidHost idle the main looper until init is done, then calls a job and
 * waits for its Answer. The service side runs in-process through ApiPluginService, whose static
 * switches choose the answers and whose sKept list records each ApiRequest received. PayTask adds
 * a flag for single-pay support. Requests are checked by their request code and by deserializing
 * their params.
 */
package com.nearme.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import com.nearme.game.sdk.AndroidHost.Answer;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.service.ui.service.ApiPluginService;
import com.nearme.platform.opensdk.pay.PayTask;
import com.nearme.plugin.framework.PluginFrameworkVersionSpUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job of the SDK, through its public entry, as a game calls it inside the example game */
@RunWith(RobolectricTestRunner.class)
public class GameCenterSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();

    @After
    public void resetStandIns() {
        // These statics outlive a single test, so they go back to unpaid, nothing recorded and no
        // single-pay support.
        ApiPluginService.sPaid = false;
        ApiPluginService.sKept.clear();
        PayTask.sSupportSinglePay = false;
    }

    private GameCenterSdk initedSdk(GameCenterSdk sdk) throws Exception {
        // await idles the main looper until initDone is set or 10 s pass; a false return fails the
        // test.
        assertTrue(host.await(() -> sdk.initDone));
        return sdk;
    }

    private GameCenterSdk initedSdk() throws Exception {
        return initedSdk(new GameCenterSdk(app, "app-id"));
    }

    private GameCenterSdk initedSingleGame() throws Exception {
        // Single-game settings, with debug and portrait on, for tests where the SDK must take its
        // offline path.
        return initedSdk(new GameCenterSdk(app, new GameCenterSettings(true, "key", "app-id", true, true)));
    }

    private ApiRequest kept(int requestCode) throws Exception {
        // The result of await is ignored, so a request that never arrives shows up as a null
        // return rather than a timeout failure.
        host.await(() -> codes().contains(requestCode));
        // Iterates over a copy so that requests added during the loop cannot break the iteration.
        for (ApiRequest request : new ArrayList<ApiRequest>(ApiPluginService.sKept)) {
            if (request.requestCode == requestCode) return request;
        }
        return null;
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<Integer>();
        for (ApiRequest request : new ArrayList<ApiRequest>(ApiPluginService.sKept)) codes.add(request.requestCode);
        return codes;
    }

    private void setProcesses(String... names) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (int i = 0; i < names.length; i++) {
            // The first name gets pid 0 and name i gets pid 100+i. With two names, the second runs
            // as pid 101.
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(names[i], i == 0 ? 0 : 100 + i, null);
            processes.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    @Test
    public void initFromManifest() throws Exception {
        initedSdk();
        // Init from the manifest also records version 212 of the game-service plugin as installed.
        assertEquals(212, PluginFrameworkVersionSpUtils.getInstance(app).getCurInstalledVersion("oppo_game_service.so"));
    }

    @Test
    public void initNeedsAppKey() throws Exception {
        // Removes app_key from the app's manifest meta-data, so the constructor has none to read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("app_key");
        // The constructor throws straight away, with a message that points at the meta-data.
        assertTrue(assertThrows(RuntimeException.class, () -> new GameCenterSdk(app, "app-id")).getMessage().contains("meta-data"));
    }

    @Test
    public void requestFailsWhenInitIsRefused() throws Exception {
        // An empty appKey makes the service refuse init, and the SDK then shows a toast starting
        // with "init failed".
        GameCenterSdk sdk = new GameCenterSdk(app, new GameCenterSettings(false, "", "app-id", true, true));
        assertTrue(host.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("init failed"));
        Answer answer = new Answer();
        sdk.sendCallbackRequest(answer);
        // Each round moves the main-looper clock on by one second, so delayed messages run while
        // waiting. The refused SDK answers with code 1010 and initDone stays false.
        assertTrue(host.await(Duration.ofSeconds(1), answer::done));
        assertEquals(1010, answer.code);
        assertFalse(sdk.initDone);
    }

    @Test
    public void initWithSettings() throws Exception {
        initedSdk(new GameCenterSdk(app, new GameCenterSettings(false, "key", "app-id", false, true)));
    }

    @Test
    public void loginScreenAnswersToken() throws Exception {
        GameCenterSdk sdk = initedSdk();
        Answer answer = new Answer();
        sdk.login(app, answer);
        assertTrue(host.await(answer::done));
        assertTrue(answer.success.startsWith("token-"));
        // The first screen started for login names the plugin's LoginActivity as the component
        // ProxyActivity should load.
        assertTrue(host.screens.get(0).getStringExtra("LAUNCH_COMPONENT").endsWith(".LoginActivity"));
    }

    @Test
    public void oneplusLoginScreen() throws Exception {
        // Sets the device brand and registers an activity for that brand's login action, so the
        // SDK chooses the brand-specific login screen.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "ONEPLUS");
        ResolveInfo login = new ResolveInfo();
        login.activityInfo = new ActivityInfo();
        login.activityInfo.packageName = "com.oneplus.account";
        login.activityInfo.name = "LoginActivity";
        login.activityInfo.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.oneplus.account.action.login"), login);
        GameCenterSdk sdk = initedSdk();
        Answer answer = new Answer();
        sdk.login(app, answer);
        assertTrue(host.await(answer::done));
        assertTrue(answer.success.startsWith("token-"));
        assertTrue(host.screens.get(0).getStringExtra("LAUNCH_COMPONENT").endsWith(".OnePlusLoginActivity"));
    }

    @Test
    public void exitGuide() throws Exception {
        GameCenterSdk sdk = initedSdk();
        Answer answer = new Answer();
        sdk.showExitGuide(app, answer);
        assertTrue(host.await(answer::done));
        assertEquals("exit", answer.success);
    }

    @Test
    public void onlinePay() throws Exception {
        GameCenterSdk sdk = initedSdk();
        Answer unpaid = new Answer();
        sdk.pay(app, new PayInfo("order-1", 600), unpaid);
        assertTrue(host.await(unpaid::done));
        // With sPaid false the service answers "unpaid" through onFailure. A 7013 request then
        // carries the order id and a content line with the amount and game type.
        assertEquals("unpaid", unpaid.failure);
        ReportParam report = (ReportParam) read(kept(7013).params);
        assertEquals("order-1", report.id);
        assertEquals("amount:600 type:onlineGame pay.", report.content);

        ApiPluginService.sPaid = true;
        Answer paid = new Answer();
        sdk.pay(app, new PayInfo("order-2", 600), paid);
        assertTrue(host.await(paid::done));
        assertEquals("paid", paid.success);

        // singlePay is refused outright for an online game.
        assertThrows(RuntimeException.class, () -> sdk.singlePay(app, new PayInfo("order-3", 600), new Answer()));
    }

    @Test
    public void singlePayWithoutNetworkGoesToCarrier() throws Exception {
        GameCenterSdk sdk = initedSingleGame();
        Answer answer = new Answer();
        PayInfo payInfo = new PayInfo("order-1", 100);
        sdk.singlePay(app, payInfo, answer);
        // Without a network, the carrier hand-off happens before singlePay returns and passes the
        // same PayInfo object. A report then names the carrier pay.
        assertEquals(payInfo, answer.carrierPay);
        ReportParam report = (ReportParam) read(kept(7013).params);
        assertEquals("amount:100 type:offlineGame carrier pay.", report.content);
    }

    @Test
    public void singlePayWithPaySupport() throws Exception {
        // A connected Wi-Fi network plus PayTask support lets the single pay go through the pay
        // app instead of the carrier.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        PayTask.sSupportSinglePay = true;
        GameCenterSdk sdk = initedSingleGame();
        ApiPluginService.sPaid = true;
        Answer answer = new Answer();
        sdk.singlePay(app, new PayInfo("order-1", 100), answer);
        assertTrue(host.await(answer::done));
        assertEquals("paid", answer.success);
        assertNull(answer.carrierPay);
    }

    @Test
    public void resumeBeforeInitIsHeldThenPause() throws Exception {
        GameCenterSdk sdk = new GameCenterSdk(app, "app-id");
        // Attaching before init completes is held as pending request 7016 rather than sent.
        sdk.attachActivity(null);
        assertEquals(7016, sdk.pendingRequestCode);
        initedSdk(sdk);
        assertTrue(kept(7016) != null);
        sdk.detachActivity();
        assertTrue(kept(7017) != null);
        // After init, the held 7016 is sent first and detach then sends 7017. No other request is
        // recorded, not even init's own.
        assertEquals(Arrays.asList(7016, 7017), codes());
    }

    @Test
    public void reportDataAndCallbackRequest() throws Exception {
        GameCenterSdk sdk = initedSdk();
        // A data report goes out as request 7013, with the ReportParam serialized in its params.
        sdk.sendDataRequest(new ReportParam("level", "3", 1, "boss"));
        assertEquals("boss", ((ReportParam) read(kept(7013).params)).content);

        Answer before = new Answer();
        sdk.sendCallbackRequest(before);
        assertTrue(host.await(before::done));
        // Before any login the callback request fails with 1010. After a login it answers with the
        // same message as the login's success.
        assertEquals(1010, before.code);

        Answer login = new Answer();
        sdk.login(app, login);
        assertTrue(host.await(login::done));
        Answer after = new Answer();
        sdk.sendCallbackRequest(after);
        assertTrue(host.await(after::done));
        assertEquals(login.success, after.success);
    }

    @Test
    public void launchedFromGameCenter() {
        // The intent extra alone is enough. Without it the running-process list decides: true when
        // the game-center process follows the game's, false when another process sits between
        // them.
        assertTrue(GameCenterSdk.isLaunchedFromGameCenter(app, new Intent().putExtra("key_launch_from_ogc", true)));
        setProcesses("com.example.game", "com.nearme.gamecenter");
        assertTrue(GameCenterSdk.isLaunchedFromGameCenter(app, new Intent()));
        setProcesses("com.example.game", "com.android.launcher", "com.nearme.gamecenter");
        assertFalse(GameCenterSdk.isLaunchedFromGameCenter(app, new Intent()));
    }

    @Test
    public void releaseUnbindsKillsPluginAndDropsCallbacks() throws Exception {
        GameCenterSdk sdk = initedSdk();
        // Lists a ":plugin" process as pid 101, the process that release is expected to kill.
        setProcesses("com.example.game", "com.example.game:plugin");
        Answer answer = new Answer();
        sdk.login(app, answer);
        // Waits for the login screen to be requested, so the login is still unanswered when
        // release runs.
        host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        sdk.release();
        // release unbinds the one service connection and kills the plugin process but not pid 0.
        // It also drops pending callbacks: even after the login screen runs and the looper idles,
        // the Answer hears nothing.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(ShadowProcess.wasKilled(101));
        assertFalse(ShadowProcess.wasKilled(0));
        assertTrue(host.await(() -> !host.screens.isEmpty()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(answer.done());
    }

    @Test
    public void singleGameCannotLogin() throws Exception {
        GameCenterSdk sdk = initedSingleGame();
        // Login is refused outright for a single game.
        assertThrows(RuntimeException.class, () -> sdk.login(app, new Answer()));
    }

    private static Object read(byte[] params) throws Exception {
        // Reverses the Java serialization stored in an ApiRequest's params.
        return new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(params)).readObject();
    }
}
