package com.caltavex.player;

/**
 * Switch tables for the ErrorType, PlayerState and RepeatMode enums
 */
final class EnumOrdinalMaps {
    /**
     * Each table maps an enum constant's ordinal to a fixed case number, so switches that read
     * these tables keep working if the constants are reordered.
     */
    static final int[] $SwitchMap$com$caltavex$roc16$ErrorType = new int[ErrorType.values().length];
    static final int[] $SwitchMap$com$caltavex$roc16$PlayerState;
    static final int[] $SwitchMap$com$caltavex$roc16$RepeatMode;

    static {
        // Catching NoSuchFieldError lets class setup finish when a constant no longer exists; its
        // slot, like any unlisted constant's, stays 0.
        try { $SwitchMap$com$caltavex$roc16$ErrorType[ErrorType.ERROR_SAVING.ordinal()] = 1; } catch (NoSuchFieldError ignored) {}
        try { $SwitchMap$com$caltavex$roc16$ErrorType[ErrorType.ERROR_LOADING.ordinal()] = 2; } catch (NoSuchFieldError ignored) {}
        try { $SwitchMap$com$caltavex$roc16$ErrorType[ErrorType.ERROR_EXPANDING.ordinal()] = 3; } catch (NoSuchFieldError ignored) {}

        // Sized from values() at run time, so added constants never overflow the array.
        $SwitchMap$com$caltavex$roc16$PlayerState = new int[PlayerState.values().length];
        try { $SwitchMap$com$caltavex$roc16$PlayerState[PlayerState.Preparing.ordinal()] = 1; } catch (NoSuchFieldError ignored) {}
        try { $SwitchMap$com$caltavex$roc16$PlayerState[PlayerState.Stopped.ordinal()] = 2; } catch (NoSuchFieldError ignored) {}
        try { $SwitchMap$com$caltavex$roc16$PlayerState[PlayerState.Playing.ordinal()] = 3; } catch (NoSuchFieldError ignored) {}
        try { $SwitchMap$com$caltavex$roc16$PlayerState[PlayerState.Paused.ordinal()] = 4; } catch (NoSuchFieldError ignored) {}

        $SwitchMap$com$caltavex$roc16$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$caltavex$roc16$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$caltavex$roc16$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$caltavex$roc16$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
    }
}
