// Stand-in for Capacitor's Android runtime.
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {
    private final JSObject data;
    private final Consumer<JSObject> resolved;
    private final Consumer<String> rejected;

    public PluginCall(JSObject data, Consumer<JSObject> resolved, Consumer<String> rejected) {
        this.data = data;
        this.resolved = resolved;
        this.rejected = rejected;
    }

    public String getString(String name) { return data.optString(name, null); }

    public int getInt(String name, int defaultValue) { return data.optInt(name, defaultValue); }

    /**
     * Resolves with an empty object; Capacitor's resolve() sends no data.
     */
    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject result) { resolved.accept(result); }

    public void reject(String message) { rejected.accept(message); }
}
