/*
 * Makes a text view report itself as always focused, so focus-dependent TextView behavior such as
 * a marquee keeps running; focus gains still reach the base class, while losses of view or window
 * focus are dropped.
 */
package com.caltavex.player;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean isFocused() {
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int dir, Rect rect) {
		// Skipping the base call on focus loss keeps its focus-driven state from being turned off.
		if (focused) {
			super.onFocusChanged(focused, dir, rect);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			super.onWindowFocusChanged(hasFocus);
		}
	}
}
