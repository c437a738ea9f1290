/*
 * Exposes a plugin-provided Handler to other processes. The bind intent names the plugin and the
 * class, which must be a Handler with a Context constructor. It is built with this service as its
 * context and wrapped in a Messenger whose binder clients use to send it Messages.
 */
package com.nearme.game.sdk.component.proxy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

import com.nearme.plugin.framework.LogUtils;
import com.nearme.plugin.framework.PluginLoader;

/**
 * 功能描述:
 *     插件服务的代理: 加载插件的请求 Handler, 以 Messenger 对外提供
 */
public class ProxyApiService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Logging is set process-wide from each bind intent, so the latest bind decides LogUtils'
        // flag and tag.
        LogUtils.logInit(intent.getBooleanExtra("LOG_ENABLE", false), intent.getStringExtra("LOG_TAG"));
        try {
            Handler component = (Handler) PluginLoader.loadComponent(this, intent.getStringExtra("PLUGIN_NAME"),
                    intent.getStringExtra("LAUNCH_COMPONENT")).getConstructor(Context.class).newInstance(this);
            return new Messenger(component).getBinder();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the client gets no binder.
            return null;
        }
    }
}
