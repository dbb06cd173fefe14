package com.caltavex.player;

/**
 * Lookup tables for switches over the player's enums.
 */
final class EnumSwitchMaps {

	/**
	 * Each table is indexed by enum ordinal and holds a case number starting at 1. A zero entry
	 * means that constant has no case.
	 */
	static final int[] $SwitchMap$com$caltavex$roc16$PlaylistError = new int[ErrorType.values().length];

	static final int[] $SwitchMap$com$caltavex$roc16$PlayerState;

	static final int[] $SwitchMap$com$caltavex$roc16$RepeatMode;

	static {
		// Each constant has its own try. If a constant is missing at runtime, only its slot stays
		// zero and the class still loads.
		try {
			$SwitchMap$com$caltavex$roc16$PlaylistError[ErrorType.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$caltavex$roc16$PlaylistError[ErrorType.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$caltavex$roc16$PlaylistError[ErrorType.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// Sized from values(), so added or reordered constants stay in range.
		$SwitchMap$com$caltavex$roc16$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$com$caltavex$roc16$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$caltavex$roc16$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$caltavex$roc16$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$caltavex$roc16$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$caltavex$roc16$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$caltavex$roc16$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$caltavex$roc16$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$caltavex$roc16$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}

}
