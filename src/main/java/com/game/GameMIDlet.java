package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	private static Display display;
	private static GameMIDlet instance;
	private Battle canvas;
	
	public GameMIDlet()
	{
		instance = this;
        display = Display.getDisplay(this);
	}
	protected void destroyApp(boolean arg0) {
		
	}

	protected void pauseApp() 
	{
		canvas.pause();
	}

	protected void startApp()
	{
		if(canvas == null)
		{
			canvas = new Battle(instance);
	        display.setCurrent(canvas);
		}
		else
			canvas.resume();
	}
	

}
