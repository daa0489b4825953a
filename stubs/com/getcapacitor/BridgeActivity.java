// Stand-in for Capacitor's BridgeActivity.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * New intents and lifecycle events are not passed on to the bridge here, unlike Capacitor's
 * BridgeActivity.
 */
public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        plugins.add(plugin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(webView, plugins);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
