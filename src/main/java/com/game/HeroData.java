package com.game;

/** A story page of insertpage.bin. */
public final class HeroData {

	/** picture /insertpage/<id>.png */
	public short id;

	/** the stage (turnPhase) whose clearing shows this page */
	public short stage;

	/** text style: 0 white under the picture, 1 black, otherwise none */
	public short textStyle;

	/** page text, lines broken at "/n" */
	public String text;

	/** where -7 leads: 0 the next page, 14 the camp, otherwise the cover menu */
	public short returnTarget;
}
