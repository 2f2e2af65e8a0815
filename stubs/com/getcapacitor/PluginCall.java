package com.getcapacitor;

/**
 * Stand-in for Capacitor's PluginCall: the argument handed to a plugin method; it carries nothing
 * that this app reads.
 */
public class PluginCall {
}
