package com.getcapacitor;

/**
 * Stand-in for Capacitor's PluginHandle: holds the plugin object whose methods Bridge runs.
 */
public class PluginHandle {
    private final Object instance;

    public PluginHandle(Object instance) {
        this.instance = instance;
    }

    public Object getInstance() {
        return instance;
    }
}
