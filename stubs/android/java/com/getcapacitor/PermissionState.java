/*
 * Stand-in of Capacitor's permission state (stubs/README.md).
 */
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
