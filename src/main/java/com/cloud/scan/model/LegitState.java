package com.cloud.scan.model;

/**
 * Verdict on whether a package is signed by its legitimate publisher. Across several certificates
 * the state with the lowest ordinal wins, so UNKNOWN stays last.
 */
public enum LegitState {
    GOOD(1),
    UNKNOWN(999);

    private final int value;

    LegitState(int value) {
        this.value = value;
    }

    /**
     * Any code the server sends that is not a known state counts as UNKNOWN.
     */
    public static LegitState getLegitStateFromValue(int value) {
        for (LegitState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
