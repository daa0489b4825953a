// Stand-in for Capacitor's PluginCall.
package com.getcapacitor;

import android.webkit.WebView;

import org.json.JSONObject;

public class PluginCall {
    private final WebView webView;
    private final String callbackId;
    private final JSONObject options;

    PluginCall(WebView webView, String callbackId, JSONObject options) {
        this.webView = webView;
        this.callbackId = callbackId;
        this.options = options;
    }

    public Double getDouble(String name) {
        Object value = options.opt(name);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public void resolve(JSObject data) {
        answer(true, "data", data);
    }

    public void reject(String message) {
        answer(false, "error", new JSObject().put("message", message));
    }

    private void answer(Boolean success, String name, JSObject value) {
        // Only callbackId, success and data or error are sent, while Capacitor's answer also names
        // the plugin and method.
        JSObject answer = new JSObject().put("callbackId", callbackId).put("success", success).put(name, value);
        webView.post(() -> webView.evaluateJavascript("window.Capacitor.fromNative(" + answer + ")", null));
    }
}
