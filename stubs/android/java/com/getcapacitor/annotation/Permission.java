/*
 * Stand-in of Capacitor's permission alias (see README.md): one alias names the Android
 * permissions that are granted or asked for together.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    String[] strings();
}
