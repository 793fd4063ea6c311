/*
 * Stand-in of Capacitor's permission state (see README.md).
 */
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
