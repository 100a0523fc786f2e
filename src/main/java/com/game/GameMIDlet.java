/*
 * Starts the game as a MIDlet. The constructor publishes the instance and its Display, the first
 * startApp builds the Battle canvas and shows it, and later startApp or pauseApp calls resume or
 * suspend that same canvas.
 */
package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	public static Display display;
	public static GameMIDlet instance;
	private Battle canvas;
	
	public GameMIDlet()
	{
		instance = this;
        display = Display.getDisplay(this);
	}
	protected void destroyApp(boolean unconditional) {
		
	}

	protected void pauseApp() 
	{
		canvas.suspendGame();
	}

	protected void startApp()
	{
		if(canvas == null)
		{
			canvas = new Battle(instance);
	        display.setCurrent(canvas);
		}
		else
			canvas.resumeGame();
	}

	public void showDisplayable(Displayable displayable)
	{
		display.setCurrent(displayable);
	}

	public void returnToGame()
	{
		display.setCurrent(canvas);
	}
	

}
