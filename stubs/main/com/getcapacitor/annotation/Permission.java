// Stand-in for Capacitor's Android runtime.
package com.getcapacitor.annotation;

public @interface Permission {
    String alias();

    String[] strings();
}
