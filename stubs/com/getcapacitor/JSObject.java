// Stand-in for Capacitor's JSObject.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException exception) {
            // Left out.
        }
        return this;
    }
}
