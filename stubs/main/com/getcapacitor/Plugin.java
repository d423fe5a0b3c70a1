// Stand-in for Capacitor's Android runtime.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.*;

public class Plugin {
    BridgeActivity activity;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    public void load() {}

    protected void handleOnDestroy() {}

    public BridgeActivity getActivity() { return activity; }

    public Context getContext() { return activity; }

    // The web layer adds a listener with this call; every later event of that name resolves it.
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName"), name -> new ArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, List.of())) call.resolve(data);
    }

    /**
     * A permission that is not granted gives DENIED here, while Capacitor can also answer PROMPT
     * or PROMPT_WITH_RATIONALE.
     */
    public PermissionState getPermissionState(String alias) {
        return Arrays.stream(permissions(alias)).allMatch(permission -> activity
            .checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            ? PermissionState.GRANTED : PermissionState.DENIED;
    }

    // Asks Android for the alias's permissions; the user's answer calls the named method.
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        activity.permissionAnswer = () -> {
            try {
                activity.invoke(this, getClass().getDeclaredMethod(callbackName, PluginCall.class), call);
            } catch (NoSuchMethodException e) {
                call.reject(e.toString());
            }
        };
        activity.requestPermissions(permissions(alias), 1);
    }

    private String[] permissions(String alias) {
        return Arrays.stream(getClass().getAnnotation(CapacitorPlugin.class).permissions())
            .filter(permission -> permission.alias().equals(alias)).findFirst()
            .map(Permission::strings).orElse(new String[0]);
    }
}
