/*
 * Gives each ErrorType, PlayerState and RepeatMode constant a case number in an array indexed by
 * its ordinal, so a switch can use a fixed int rather than the ordinal itself. Reading
 * TABLE[value.ordinal()] yields 1 to 4 for the listed constants and 0 for any other. Separate try
 * blocks let the remaining slots fill when one constant cannot be found at class load time.
 */
package com.caltavex.player;

/**
 * Switch tables for the ErrorType, PlayerState and RepeatMode enums
 */
final class EnumOrdinalMapsAlt {
    /**
     * Every ordinal fits since the length comes from values(); unlisted slots keep the default 0.
     */
    static final int[] ERROR_TYPE_CASES = new int[ErrorType.values().length];
    static final int[] PLAYER_STATE_CASES;
    static final int[] REPEAT_MODE_CASES;

    static {
        try { ERROR_TYPE_CASES[ErrorType.ERROR_SAVING.ordinal()] = 1; } catch (NoSuchFieldError ignored) {}
        try { ERROR_TYPE_CASES[ErrorType.ERROR_LOADING.ordinal()] = 2; } catch (NoSuchFieldError ignored) {}
        try { ERROR_TYPE_CASES[ErrorType.ERROR_EXPANDING.ordinal()] = 3; } catch (NoSuchFieldError ignored) {}

        PLAYER_STATE_CASES = new int[PlayerState.values().length];
        try { PLAYER_STATE_CASES[PlayerState.Preparing.ordinal()] = 1; } catch (NoSuchFieldError ignored) {}
        try { PLAYER_STATE_CASES[PlayerState.Stopped.ordinal()] = 2; } catch (NoSuchFieldError ignored) {}
        try { PLAYER_STATE_CASES[PlayerState.Playing.ordinal()] = 3; } catch (NoSuchFieldError ignored) {}
        try { PLAYER_STATE_CASES[PlayerState.Paused.ordinal()] = 4; } catch (NoSuchFieldError ignored) {}

        REPEAT_MODE_CASES = new int[RepeatMode.values().length];
        try {
            REPEAT_MODE_CASES[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            REPEAT_MODE_CASES[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            REPEAT_MODE_CASES[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
    }
}
