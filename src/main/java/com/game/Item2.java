package com.game;

/** A record of items.bin; an item's id is its index there. */
public final class Item2 {

	public short id;

	public String name;

	/** 0..4 weapons, 5..7 armour, 8 potions */
	public byte kind;

	public short price;

	public short effect;

	public short power;

	/** HP and MP a potion restores */
	public short hpRestore;

	public short mpRestore;

	/** stat bonuses of a weapon or armour while it is equipped */
	public short attackBonus;

	public short defenseBonus;

	/**
	 * This also changes turn order, since Game.sortBySpeed orders units by speed.
	 */
	public short speedBonus;

	public short duration;

	public String description;
}
