/*
 * Names which playlist operation failed: saving, loading or expanding.
 */
package com.caltavex.player;

enum ErrorType {
    ERROR_SAVING, ERROR_LOADING, ERROR_EXPANDING
}
