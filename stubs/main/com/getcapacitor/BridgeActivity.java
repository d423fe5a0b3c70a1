// Stand-in for Capacitor's Android runtime.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.*;

public class BridgeActivity extends Activity {
    private final Map<String, Plugin> plugins = new HashMap<>();
    Runnable permissionAnswer;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        try {
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(),
                pluginClass.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Plugin plugin : plugins.values()) {
            plugin.activity = this;
            plugin.load();
        }
    }

    // The web layer's call of a plugin method.
    public void call(String pluginName, String methodName, PluginCall call) throws NoSuchMethodException {
        Plugin plugin = plugins.get(pluginName);
        // Any public method taking a PluginCall is callable here, while Capacitor calls only
        // @PluginMethod ones.
        invoke(plugin, plugin.getClass().getMethod(methodName, PluginCall.class), call);
    }

    // A method that throws rejects the call.
    void invoke(Plugin plugin, Method method, PluginCall call) {
        try {
            method.setAccessible(true);
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            call.reject(String.valueOf(e.getCause()));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionAnswer.run();
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }
}
