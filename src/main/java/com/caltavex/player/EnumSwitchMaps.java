/*
 * Static tables that turn an enum constant's ordinal into a small case number, filled once when
 * the class loads. Error types map to 1 to 3, player states to 1 to 4, and repeat modes to 1 to 3.
 * Any ordinal left unassigned keeps the array default of 0.
 */
package com.caltavex.player;

/**
 * Lookup tables for switches over the player's enums.
 */
final class EnumSwitchMaps {

	static final int[] ERROR_TYPE_CASES = new int[ErrorType.values().length];

	static final int[] PLAYER_STATE_CASES;

	static final int[] REPEAT_MODE_CASES;

	static {
		// Each assignment has its own try so a constant absent at run time, which raises
		// NoSuchFieldError, leaves only its own slot at 0.
		try {
			ERROR_TYPE_CASES[ErrorType.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			ERROR_TYPE_CASES[ErrorType.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			ERROR_TYPE_CASES[ErrorType.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		PLAYER_STATE_CASES = new int[PlayerState.values().length];
		try {
			PLAYER_STATE_CASES[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			PLAYER_STATE_CASES[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			PLAYER_STATE_CASES[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			PLAYER_STATE_CASES[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		REPEAT_MODE_CASES = new int[RepeatMode.values().length];
		try {
			REPEAT_MODE_CASES[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			REPEAT_MODE_CASES[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			REPEAT_MODE_CASES[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}

}
