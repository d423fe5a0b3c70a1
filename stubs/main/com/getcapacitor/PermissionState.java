// Stand-in for Capacitor's Android runtime.
package com.getcapacitor;

/**
 * Capacitor also has PROMPT and PROMPT_WITH_RATIONALE; here an unasked permission reads DENIED.
 */
public enum PermissionState { GRANTED, DENIED }
