package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * Something standing on the battle map: a unit (Hero) or a map object (unnamed.MapObject).
 * Battle sorts them by y and draws each with the map's view offset.
 */
public abstract class Actor {

	/** position on the map in pixels */
	public short x;

	/**
	 * Vertical position in pixels; Battle orders actors by it before drawing.
	 */
	public short y;

	public abstract void draw(Graphics g, short viewX, short viewY);
}
