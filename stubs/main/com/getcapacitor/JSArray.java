// Stand-in for Capacitor's Android runtime.
package com.getcapacitor;

public class JSArray extends org.json.JSONArray {}
