/*
 * Stand-in of Capacitor's ActivityCallback marker (see README.md). The bridge finds the callback by the name
 * that the plugin hands over, so the marker only documents the method.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActivityCallback {}
