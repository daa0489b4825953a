// Stand-in for Capacitor's Bridge.
package com.getcapacitor;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(WebView webView, List<Class<? extends Plugin>> classes) {
        this.webView = webView;
        for (Class<? extends Plugin> type : classes) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException exception) {
                throw new RuntimeException(exception);
            }
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        // The app URL is fixed here; Capacitor builds it from the configured scheme and host.
        webView.loadUrl(getAppUrl());
    }

    public Context getContext() {
        return webView.getContext();
    }

    public WebView getWebView() {
        return webView;
    }

    public String getAppUrl() {
        return "https://localhost";
    }

    @JavascriptInterface
    public void postMessage(String message) throws Exception {
        JSONObject json = new JSONObject(message);
        PluginCall call = new PluginCall(webView, json.getString("callbackId"), json.getJSONObject("options"));
        Plugin plugin = plugins.get(json.getString("pluginId"));
        if (plugin != null) {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(json.getString("methodName")) && method.isAnnotationPresent(PluginMethod.class)) {
                    // The method runs at once on the calling thread, while Capacitor queues plugin
                    // calls on its own plugin thread.
                    method.invoke(plugin, call);
                    return;
                }
            }
        }
        call.reject("Unknown plugin or method");
    }
}
