package com.game;

/** A record of roleskills.bin: the skills of one hero. */
public final class TypeInfo {

	/** number of skill ids */
	public short skillCount;

	/** indexes into GameDataLoader.skills */
	public int[] skillIds;
}
