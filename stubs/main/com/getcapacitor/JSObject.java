// Stand-in for Capacitor's Android runtime.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException { super(json); }

    @Override public JSObject put(String name, boolean value) { return put(name, (Object) value); }

    @Override public JSObject put(String name, int value) { return put(name, (Object) value); }

    @Override public JSObject put(String name, Object value) {
        // Throws on JSONException; Capacitor's JSObject ignores it instead.
        try { super.put(name, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }
}
