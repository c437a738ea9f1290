/*
 * Hosts a plugin screen. The intent's PLUGIN_NAME and LAUNCH_COMPONENT pick a Fragment class from
 * the plugin. That class is built with its no-argument constructor and added as the whole content
 * view.
 */
package com.nearme.game.sdk.component.proxy;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.nearme.plugin.framework.PluginLoader;

/**
 * 功能描述:
 *     插件界面的代理: 加载插件的界面 Fragment 并显示
 */
public class ProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            Fragment component = (Fragment) PluginLoader.loadComponent(this, intent.getStringExtra("PLUGIN_NAME"),
                    intent.getStringExtra("LAUNCH_COMPONENT")).newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, component).commit();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }
}
