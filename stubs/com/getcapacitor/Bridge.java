package com.getcapacitor;

import java.lang.reflect.InvocationTargetException;

/**
 * Stand-in for Capacitor's Bridge, which no Maven registry serves: only the member that
 * BridgeCallTask calls.
 */
public class Bridge {
    /**
     * Runs the method named methodName of the plugin that handle holds, with call as its argument.
     */
    public static void invokePluginMethod(Bridge bridge, PluginHandle handle, String methodName, PluginCall call) {
        Object plugin = handle.getInstance();
        try {
            plugin.getClass().getMethod(methodName, PluginCall.class).invoke(plugin, call);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("No plugin method " + methodName, e);
        }
    }
}
