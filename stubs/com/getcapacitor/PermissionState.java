// Stand-in for Capacitor's PermissionState, which can't be had here.
package com.getcapacitor;

/**
 * Capacitor's enum also has PROMPT_WITH_RATIONALE, which this stub lacks.
 */
public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
