package com.solrivia.spino.sightreadergame;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: registers both plugins with the bridge, which creates and loads them.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ArcadeMidiPlugin.class);
        registerPlugin(ArcadeDisplayPlugin.class);
        // Must follow the registrations: a plugin registered after super.onCreate would never be
        // loaded.
        super.onCreate(savedInstanceState);
    }
}
