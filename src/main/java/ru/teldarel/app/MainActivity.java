/*
 * Hosts the Capacitor web app and turns VIEW intents into in-app navigation. On creation and on
 * each new intent, it copies whitelisted query parameters from the intent's URI into a fresh query
 * string and loads the app URL with that query in the WebView.
 */
package ru.teldarel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // Query parameters forwarded from a VIEW intent to the web app
    private static final String[] KNOWN = { "r", "p", "action" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge built there includes the plugin.
        registerPlugin(RouteNavigatorPlugin.class);
        super.onCreate(savedInstanceState);
        openFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openFromIntent(intent);
    }

    private void openFromIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri uri = intent.getData();
        if (uri == null || uri.isOpaque()) return;
        StringBuilder query = new StringBuilder();
        for (String name : KNOWN) {
            String value = uri.getQueryParameter(name);
            // Absent, empty or over-200-character values are dropped; e.g. r=abc&x=1&p= yields
            // just r=abc.
            if (value == null || value.isEmpty() || value.length() > 200) continue;
            if (query.length() > 0) query.append('&');
            query.append(name).append('=').append(Uri.encode(value));
        }
        if (query.length() == 0 || getBridge() == null) return;
        String target = getBridge().getAppUrl() + "/?" + query;
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(target));
    }
}
