package com.ixnevio.gamecenter;

import android.app.Application;
import android.content.Context;

import com.torbenix.shadow_plugin_adapter.PluginAdapter;

/**
 * The game's application: as the plug-in adapter's host it hands the adapter the application's
 * start.
 */
public class GameCenterApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        PluginAdapter.onAttachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PluginAdapter.onApplicationCreate(this);
    }
}
