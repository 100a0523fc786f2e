/*
 * Holds a position as two shorts; int arguments are cast, keeping only their low 16 bits.
 */
package com.game;

public final class Point {

	/** x */
	public short x;

	/** y */
	public short y;
	
	public Point()
	{
	  
	}

	public Point(short x, short y)
	{
		this.x = x;
		this.y = y;
	}
	
	public Point(int x, int y)
	{
		this.x = (short)x;
		this.y = (short)y;
	}
}
