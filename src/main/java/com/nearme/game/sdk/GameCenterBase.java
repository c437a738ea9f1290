/*
 * Binds to a game-center service that runs as an installed plugin, sends it serialized requests
 * through a Messenger, and starts its activities through ProxyActivity. Results come back to
 * callbacks through the main handler. The constructor fills the settings with package data,
 * installs the plugin, checks that it runs in the main process and starts the bind.
 * onServiceConnected stores the messenger, wakes threads waiting on serviceLock and sends request
 * 7001 with an InitCallback. Requests run on a shared executor and wait on serviceLock until the
 * service is bound, then on initLock until initDone, unless their code is exempt. bindRetryTask
 * and initTimeoutTask put an end to those waits.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.util.AppUtil;
import com.nearme.game.sdk.common.util.GCExecutor;
import com.nearme.game.sdk.common.util.IOUtil;
import com.nearme.game.sdk.common.util.LongSparseArray;
import com.nearme.game.sdk.component.proxy.ProxyActivity;
import com.nearme.game.sdk.component.proxy.ProxyApiService;
import com.nearme.plugin.framework.LogUtils;
import com.nearme.plugin.framework.PluginInstaller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 描述功能:
 *     GameCenterSDK 内核基类
 *     实现了游戏中心SDK的主要客户端通信功能
 */
public abstract class GameCenterBase {
    /** Executor for request tasks */
    private static GCExecutor executor = new GCExecutor();

    /** temporary callback map */
    static LongSparseArray<ApiCallback> callbacks = new LongSparseArray<ApiCallback>();

    /** basic context */
    protected Context context;

    /**  if debug model */
    private boolean debugModel = true;

    /** Game center settings */
    protected GameCenterSettings settings;

    /** Resume or pause request received before initialization finished */
    int pendingRequestCode = Integer.MIN_VALUE;

    /** Request codes that do not wait for initialization */
    static List<Integer> noInitRequestCodes = new ArrayList<Integer>();
    static {
        // These codes skip the initLock wait in RequestTask and launchComponent. 7001 is the
        // request sent from onServiceConnected to set initDone, so without this entry it would
        // wait for its own result until the 5 s timeout and then fail.
        noInitRequestCodes.add(7001);
        noInitRequestCodes.add(7015);
    }

    /** Request codes allowed for single-player games */
    private static List<Integer> singleGameRequestCodes = new ArrayList<Integer>();
    static {
        // When settings.isSingleGame is true, sendRequest and launchComponent throw for any code
        // missing here. So sendDataRequest (7013) still works in single-player mode, but
        // sendCallbackRequest (7012) throws.
        singleGameRequestCodes.add(7001);
        singleGameRequestCodes.add(7008);
        singleGameRequestCodes.add(7013);
        singleGameRequestCodes.add(7015);
        singleGameRequestCodes.add(7016);
        singleGameRequestCodes.add(7017);
    }

    /** connect to game center's service lock*/
    final byte[] serviceLock = new byte[0];

    /** wait to initialization accomplish lock*/
    final byte[] initLock = new byte[0];

    /** Whether another bind retry is allowed */
    private AtomicBoolean bindRetryAllowed = new AtomicBoolean(true);
    /**
     * Delay in milliseconds before each bindRetryTask run. RequestTask schedules the first run
     * with the same delay.
     */
    static final int BIND_RETRY_TIME = 1000;

    /** Whether initialization has finished */
    boolean initDone = false;

    /** Retries binding game center's service, releases the lock when the retry is used up */
    Runnable bindRetryTask = new Runnable() {
        // With no service connected, the first run flips bindRetryAllowed to false, binds again
        // and reschedules itself. The next run, 1000 ms later, finds the flag false, wakes every
        // waiter and resets the flag. A RequestTask therefore waits about 2 s in total before it
        // fails with "service is null".
        public void run() {
            synchronized (serviceLock) {
            	if (serviceMessenger == null) {
            		// compareAndSet lets only one rebind happen per wait cycle, even when the task
            		// runs more than once.
            		if (bindRetryAllowed.compareAndSet(true, false)) {
            			LogUtils.log(TAG, "retry bind service.");
            			bindApiService(context);
            	        mainHandler.postDelayed(this, BIND_RETRY_TIME);
            	        
            		} else {
            			LogUtils.log(TAG, "waitService time out after retry release lock.");
            			serviceLock.notifyAll();
            			// Resetting the flag gives the next request that finds no service one
            			// fresh rebind attempt.
            			bindRetryAllowed.set(true);
            		}
                }
            }
        }
    };

    /** Releases the init lock when initialization times out */
    Runnable initTimeoutTask = new Runnable() {
        public void run() {
            synchronized (initLock) {
            	// Waiters are woken only while init is still pending; each re-checks initDone
            	// after waking and reports code 1010 if it is still false.
            	if (!initDone) {
                    LogUtils.log(TAG, "do init timeout release lock.");
                    initLock.notifyAll();
            	}
            }
        }
    };


    /**
     *	game center's main handler for execute Runnable
     */
    protected final Handler mainHandler;

    /**
     *	game center's host service
     */
    Messenger serviceMessenger;

    /**
     *	game center's result callback Messenger
     */
    Messenger replyMessenger = new Messenger(new ReplyHandler());

    /**
     * Log tag.
     */
    public static final String TAG = "GCInternal";

    /** service connection object*/
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            LogUtils.log(TAG, "onServiceConnected service = " + ibinder);
            // The messenger is set before notifyAll so that woken RequestTasks see a non-null
            // service when they re-check it.
            serviceMessenger = new Messenger(ibinder);
            // Clearing initDone makes requests sent after a reconnect wait until the new init
            // request succeeds.
            initDone = false;

        	synchronized (serviceLock) {
        		LogUtils.log(TAG, "onServiceConnected release lock." );
                serviceLock.notifyAll();
            }
            bindRetryAllowed.set(true);
            // The settings object is the payload of the init request; InitCallback sets initDone
            // and wakes initLock when the result arrives.
            sendRequest(7001,
                    settings, new InitCallback(GameCenterBase.this));
        }

        public void onServiceDisconnected(ComponentName componentname) {
            LogUtils.log(TAG, "onServiceDisconnected." );
            // A null messenger makes the next RequestTask wait on serviceLock and schedule a bind
            // retry.
            serviceMessenger = null;
        }
    };

    /**
     *	Constructor function.
     *
     * @param context		host context
     * @param settings		setting for game center service
     */
    protected GameCenterBase(Context context, GameCenterSettings settings) {
        this.context = context;
        this.settings = settings;
        // Package name and version are written into the caller's settings object. If the lookup
        // fails, versionCode and versionName keep the values they already had.
        String appPkgName = context.getPackageName();
        this.settings.pkgName = appPkgName;
        try {
            PackageInfo appPackageInfo = context.getPackageManager().getPackageInfo(appPkgName, 0);
            this.settings.versionCode = appPackageInfo.versionCode;
            this.settings.versionName = appPackageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
		}
        
        // The handler is created before the bind starts, because failure results and timeout tasks
        // are posted through it.
        mainHandler = new ResultHandler();
        debugModel = settings.isDebugModel;
        LogUtils.logInit(debugModel, "GameCenterSDK");
        
        // If the plugin install fails, the constructor throws and nothing gets bound.
        boolean ok = PluginInstaller.installPlugin(context, "oppo_game_service.so", "oppo_game_service_212.so");
        if (ok) {
            // The check passes only when the current process name equals the application package
            // name, that is, the default main process. Any other process gets a RuntimeException.
            if (context.getApplicationInfo().packageName.equals(AppUtil.getCurrentProcessName(context))) {
                AppUtil.exitSdkPluginProcess(context);
            } else {
                throw new RuntimeException("请参照接入文档只能在游戏主进程中调用init操作!");
            }
        } else {
            throw new RuntimeException("install game service failed!" );
        }

        // Binding is asynchronous; requests sent before onServiceConnected wait in RequestTask.
        bindApiService(context);
    }

    /**
     * Bind host ApiPluginService
     * Bind game center's service
     * @param context : context
     */
    private void bindApiService(Context context) {
        // The extras give ProxyApiService the plugin name, the component class to load, the proxy
        // activity class name and the log settings.
        Intent intent = new Intent(context, ProxyApiService.class);
        intent.putExtra("PLUGIN_NAME", "oppo_game_service.so");
        intent.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.service.ApiPluginService");
        intent.putExtra("PARAM_COMM_ACT_NAME", ProxyActivity.class.getName());
        intent.putExtra("LOG_ENABLE", debugModel);
        intent.putExtra("LOG_TAG", "GameCenterSDK");

        // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives in
        // serviceConnection.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /** do unBind operation, and release connection to host service*/
    final void unbindApiService() {
    	if ( context != null && serviceConnection != null ) {
    		try {
    			// unbindService throws IllegalArgumentException when the connection is not bound.
    			// The exception is swallowed and printed only in debug mode.
    			context.unbindService(serviceConnection);
    		} catch (IllegalArgumentException e) {
            	if (LogUtils.sDebug) {
            		e.printStackTrace();
            	}
            }
    	}
    }

    /** do release operation of game center's host service */
    public final synchronized void release() {
    	// Removing the queued tasks stops a retry bind or a timeout from firing after release.
    	mainHandler.removeCallbacks(bindRetryTask);
    	mainHandler.removeCallbacks(initTimeoutTask);
        // Clearing the shared map drops every callback still waiting for a reply.
        callbacks.clear();

        if (null != context) {
            if (null != serviceMessenger) {
            	// unbind game center's service
            	unbindApiService();
            }
            // exit the sdk plugin process
            AppUtil.exitSdkPluginProcess(context);
        }
        
    }

    /**
     * Send simple request, without params
     * @param requestCode		request code
     */
    final void sendSimpleRequest(int requestCode) {
        sendRequest(requestCode, null, null);
    }

    /**
     * Send common data request
     * @param data 				params object
     */
    public final void sendDataRequest(Object data) {
        sendRequest(7013, data, null);
    }

    /**
     * Send result callback request
     * @param callback 		message callback
     */
    public final void sendCallbackRequest(ApiCallback callback) {
        sendRequest(7012, null, callback);
    }

    /**
     * Unified method for sending Game Center service request
     * @param requestCode		request code
     * @param data				params object
     * @param callback			message call back
     */
    final void sendRequest(int requestCode, Object data, ApiCallback callback) {
        // pause and resume request should send after init operation
        if (!initDone && (7016 == requestCode || 7017 == requestCode)) {
            // Only one pause or resume is held, so a later code overwrites an earlier one.
            // InitCallback sends the held code without data or callback once init succeeds.
            LogUtils.log(TAG, "receive resume or pause before init accomplish, request is " + requestCode);
            pendingRequestCode = requestCode;
            
        } else {
            ApiRequest request = new ApiRequest();
            request.requestCode = requestCode;
            if (data != null) {
            	// Params travel as bytes produced by IOUtil; with null data, params stays unset.
            	request.params = IOUtil.ObjectToByte(data);
            }
            
            LogUtils.log(TAG, "receive request " + request.requestCode);
            // The check runs on the caller's thread, so the exception reaches the caller instead
            // of the executor.
            if (settings.isSingleGame && !singleGameRequestCodes.contains(request.requestCode)) {
                throw new RuntimeException("单机游戏请勿调用支付、退出引导之外的其他接口, requestCode = " + request.requestCode);
            }
            // The blocking waits for the bind and for init happen on the executor thread, not on
            // the caller's thread.
            executor.execute(new RequestTask(this, request, callback));
        }
    }
    
    /**
     * Start the user interface host service user interface components
     * @param context			context
     * @param requestCode		request code
     * @param callback			message callback
     */
    final void launchComponent(final Context context,
            final int requestCode,final ApiCallback callback) {

        // The same single-player check as in sendRequest, done before any work is queued.
        if (settings.isSingleGame && !singleGameRequestCodes.contains(requestCode)) {
            throw new RuntimeException("单机游戏请勿调用支付、退出引导之外的其他接口, requestCode = " + requestCode);
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String launchActivity = getActivityName(requestCode);
                // This is the same init wait as in RequestTask. Codes in noInitRequestCodes start
                // their activity at once.
                if (!initDone && !noInitRequestCodes.contains(requestCode)) {
                    // The timeout is posted before waiting, so the wait ends after 5000 ms even if
                    // init never reports back.
                    mainHandler.postDelayed(initTimeoutTask, RequestTask.SEND_REQUEST_TIME);
                    try {
                        synchronized (initLock) {
                            if (!initDone) {
                                initLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // If init is still not done after waking, the failure goes to the callback as
                    // code 1010 through the main handler. ResultHandler turns it into onFailure
                    // because it is not 1001, and no activity is started.
                    if (!initDone) {
                        String errorMsg = "start " + launchActivity + " failed, for init not accomplished.";
                        if (callback != null) {
                            CallbackResult message = new CallbackResult();
                            ApiResult result = new ApiResult();
                            result.resultCode = 1010;
                            result.resultMsg = errorMsg;
                            message.callback = callback;
                            message.result = result;
                            Message msg = mainHandler.obtainMessage(ResultHandler.MSG_RESULT_CALLBACK);
                            msg.obj = message;
                            mainHandler.sendMessage(msg);
                        }
                        LogUtils.log(TAG ,errorMsg);
                        return;
                    }
                }
                // The activity class is the subclass's getActivityName result appended to a fixed
                // package prefix.
                Intent intent = new Intent(context, ProxyActivity.class);
                intent.putExtra("PLUGIN_NAME", "oppo_game_service.so");
                intent.putExtra("LAUNCH_COMPONENT",
                        "com.nearme.game.service.ui.activity." + launchActivity);

                if (callback != null) {
                    // The seq is the current time in milliseconds plus the callback's hash code.
                    // For example, time 1000000 and hash code 25 give 1000025. The callback is
                    // stored in the shared map under this key.
                    long seq = System.currentTimeMillis() + callback.hashCode();
                    intent.putExtra("key_seq", seq);
                    intent.putExtra("key_request_code", requestCode);
                    // replyMessenger travels with the intent so that the started component can
                    // answer to ReplyHandler.
                    intent.putExtra("key_messager", replyMessenger);
                    if (callbacks != null) {
                        callbacks.put(seq, callback);
                    }
                }

                // 从Application Context启动Activity时必须指定FLAG_ACTIVITY_NEW_TASK
                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                
                // startActivity is called from the executor thread, after any init wait has
                // finished.
                context.startActivity(intent);
            }
        });
    }

    /**
     * get start up UI component name
     */
    protected abstract String getActivityName(int requestCode);
}
