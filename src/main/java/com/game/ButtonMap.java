/*
 * Maps a touch point to a key code by testing fixed screen rectangles in order; the first
 * rectangle containing the point wins, and a point outside all of them gives -100.
 */
package com.game;

import javax.microedition.lcdui.Canvas;

public final class ButtonMap {

	protected final int getButtonAt(int x, int y)
	{
		int button = -100;
		if (isInside(x, y, 100, 329, 43, 14)) {
			button = Canvas.KEY_NUM2;
		} else if (isInside(x, y, 65, 350, 23, 23)) {
			button = Canvas.KEY_NUM4;
		} else if  (isInside(x, y, 92, 346, 57, 26)) {
			button = Canvas.KEY_NUM5;
		} else if  (isInside(x, y, 152, 350, 23, 23)) {
			button = Canvas.KEY_NUM6;
		} else if  (isInside(x, y, 60, 280, 60, 40)) {
			button = Canvas.KEY_NUM7;
		} else if  (isInside(x, y, 120, 280, 60, 40)) {
			button = Canvas.KEY_NUM9;
		} else if  (isInside(x, y, 0, 280, 60, 40)) {
			// 左软键
			button = -6;
		} else if  (isInside(x, y, 180, 280, 60, 40)) {
			// 右软键
			button = -7;
		}
		
		return button;
	}
	
	private static boolean isInside(final int x, final int y,
			final int regionLeft, final int regionTop, final int regionWidth,
			final int regionHeight) {

		// Edges are exclusive: left 100 with width 43 accepts x from 101 to 142 only, so a point
		// on a border line matches no region.
		if (x > regionLeft && x < regionLeft + regionWidth && y > regionTop
				&& y < regionTop + regionHeight) {
			return true;
		} else {
			return false;
		}

	}
}
