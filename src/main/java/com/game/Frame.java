package com.game;

public final class Frame {

	/** 帧的索引 */
	public int index;

	/** 帧数据 */
	public int[] data;

}
