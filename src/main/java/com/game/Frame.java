package com.game;

/**
 * Plain holder; nothing here ties itemCount to the length of itemIds.
 */
public final class Frame {

	/** number of item ids the shop sells */
	public int itemCount;

	/** item ids the shop sells */
	public int[] itemIds;

}
