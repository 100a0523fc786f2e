package com.game;

/** A record of skills.bin; a skill's id is its index there. */
public final class Skill {

	public String name;

	/** range shape: 0 cross, 1 diamond, 2 square, 3 diamond without the four neighbours */
	public short rangeShape;

	/** 4 = the caster's own side, otherwise the foes */
	public short target;

	/**
	 * Added to the caster's magic in Hero.castSkill; for a skill aimed at foes, the target's
	 * spirit is then taken off.
	 */
	public short power;

	public short rangeRadius;

	public short mpCost;

	/** 0 hits the unit on the chosen cell, 1 every unit on the marked cells */
	public short area;

	public short element;

	public short hitRate;

	/** "skill" sprite mode of the effect, -1 none */
	public short effectId;

	public String description;
}
