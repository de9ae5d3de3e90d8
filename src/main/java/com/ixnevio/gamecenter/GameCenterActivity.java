/*
 * Hosts the game screen: it puts up a placeholder view, initialises the EjoySDK singleton with
 * itself, and forwards each lifecycle step, new intent, activity result and permission result to
 * that singleton. On the way up the SDK is told after the framework; on the way down it is told
 * before the framework.
 */
package com.ixnevio.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.torbenix.ejoysdk.EjoySDK;

/**
 * The game screen. It starts the SDK with itself as the context and hands its lifecycle and
 * results to the SDK. The game's view belongs to the engine, which draws there; this holds its
 * place.
 */
public class GameCenterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View gameView = new View(this);
        gameView.setBackgroundColor(Color.rgb(0x10, 0x30, 0x50));
        setContentView(gameView);
        // Runs after setContentView, so the SDK is initialised with an activity that already has
        // its window content.
        EjoySDK.getInstance().init(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it instead of the one that
        // launched the activity.
        setIntent(intent);
        EjoySDK.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EjoySDK.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EjoySDK.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        EjoySDK.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        EjoySDK.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EjoySDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EjoySDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
