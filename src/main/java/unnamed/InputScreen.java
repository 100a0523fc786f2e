/*
 * Collects one line of text from the user, either in a form holding a short text field or in a
 * full-screen text box, chosen by a numeric mode. show() prepares the chosen screen and makes it
 * current, through the game's own display when GameCenter has started and through the MIDlet
 * otherwise. Pressing OK returns to the game and then passes the mode to the listener, which reads
 * the entered text. Cancel returns to the game without telling the listener.
 */
package unnamed;

import com.game.GameMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InputScreen
    implements CommandListener, ItemCommandListener
{
    /**
     * Called after a confirmed entry with the mode that show() was given, so one listener can
     * serve several kinds of input.
     */
    public ActionListener listener;
    private Command backCommand;
    private Form form;
    private TextBox textBox;
    private Command okCommand;
    private Command cancelCommand;
    private TextField textField;
    private Alert alert;
    /**
     * Set by show() and sent back unchanged to the listener.
     */
    private byte mode;

    public InputScreen()
    {
        backCommand = new Command("\u8FD4\u56DE", Command.BACK, 0);
        okCommand = new Command("\u786E\u5B9A", Command.OK, 0);
        cancelCommand = new Command("\u53D6\u6D88", Command.CANCEL, 0);
    }

    private Form getForm()
    {
        if(form == null)
        {
            form = new Form(null);
            form.setCommandListener(this);
        }
        return form;
    }

    public final TextBox getTextBox()
    {
        if(textBox == null)
        {
            textBox = new TextBox(null, null, 100, TextField.ANY);
            textBox.setCommandListener(this);
        }
        return textBox;
    }

    public final TextField getTextField()
    {
        if(textField == null)
            textField = new TextField(null, null, 16, TextField.ANY);
        return textField;
    }

    private Alert getAlert()
    {
        if(alert == null)
            alert = new Alert(null);
        return alert;
    }

    public final void show(byte inputMode)
    {
        mode = inputMode;
        // Modes outside these three groups prepare nothing, and the second switch then shows the
        // form as the last call left it.
        switch(mode)
        {
        case 1: // '\001'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        {
            setupInputForm(null, TextField.ANY);
            break;
        }

        case 3: // '\003'
        case 10: // '\n'
        case 12: // '\f'
        {
            setupInputForm(null, TextField.NUMERIC);
            break;
        }

        case 9: // '\t'
        case 11: // '\013'
        case 13: // '\r'
        case 14: // '\016'
        {
			getTextBox().setString("");
			getTextBox().removeCommand(okCommand);
			getTextBox().removeCommand(backCommand);
            textBox.setString("");
            textBox.setTitle("\u4FE1\u606F\u7F16\u8F91");
            // The text box allows up to 50 characters here, while its constructor allows 100.
            textBox.setMaxSize(50);
            // inputText must be assigned before show() for it to pre-fill the box.
            if(inputText != null)
                textBox.setString(inputText);
            getTextBox().addCommand(okCommand);
            getTextBox().addCommand(cancelCommand);
            break;
        }
        }
        // Text box modes match the third case above, and every other mode shows the form.
        switch(mode)
        {
        case 9: // '\t'
        case 11: // '\013'
        case 13: // '\r'
        case 14: // '\016'
			if(GameCenter.started)
	            Display.getDisplay(GameCenter.midlet).setCurrent(getTextBox());
			else
	            GameMIDlet.instance.showDisplayable(getTextBox());
            break;

        default:
            if(GameCenter.started)
	            Display.getDisplay(GameCenter.midlet).setCurrent(getForm());
			else
	            GameMIDlet.instance.showDisplayable(getForm());
            break;
        }
    }

    private void setupInputForm(String s, int constraints)
    {
        // Both commands are removed before they are added again, so repeated calls never stack
        // duplicate commands on the form.
        getForm().deleteAll();
        form.removeCommand(okCommand);
        form.removeCommand(backCommand);
        getTextField().setMaxSize(16);
        // The field is cleared before its constraints change, so old text cannot clash with the
        // new input type.
        getTextField().setString("");
        try
        {
            getTextField().setConstraints(constraints);
        }
        catch(Exception exception) { }
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.append(textField);
    }

    public final void commandAction(Command c, Displayable d)
    {
		if(c == okCommand)
		{
			String text = null;
            // Once the text field has been created, its text is read even when the entry was made
            // in the text box.
            if(textField != null)
                text = textField.getString();
            else
                text = textBox.getString();
            if(text != null)
            {
                String s1 = text;
                InputScreen screen1 = this;
				boolean flag = false;
				if(s1.length() < 0)
				{
					Form form1 = screen1.form;
					String s2 = "长度输入过短，正确输入为5-12位之间!";
					String s3 = "错误";
					InputScreen screen2 = screen1;
					(screen1.getAlert()).setTitle(s3);
					screen2.getAlert().setString(s2);
					// After its 2000 ms timeout the alert hands the display back to the form, so
					// the user can edit again.
					screen2.getAlert().setTimeout(2000);
					screen2.getAlert().setType(AlertType.INFO);
					if(GameCenter.started)
						Display.getDisplay(GameCenter.midlet).setCurrent(screen2.alert, form1);
					else
						GameMIDlet.instance.display.setCurrent(screen2.alert, form1);
				} 
				else
				{
					flag = true;
				}
				if(flag)
				{
					if(GameCenter.started)
					{				
						// The game screen is restored before the listener is called, so a screen
						// the listener shows is not replaced.
						Display.getDisplay(GameCenter.midlet).setCurrent(GameCenter.gameCanvas); //每次输入返回游戏界面时重设全屏模式
						GameCenter.gameCanvas.setFullScreenMode(true);
					}else
						GameMIDlet.instance.returnToGame();
					if(listener != null)
						listener.handleCommand(this, mode);
				}
                
            }
        } 
		else if(c == cancelCommand)
		{
			if(GameCenter.started)
			{
				Display.getDisplay(GameCenter.midlet).setCurrent(GameCenter.gameCanvas); //每次输入返回游戏界面时重设全屏模式
				GameCenter.gameCanvas.setFullScreenMode(true);
			}else
				GameMIDlet.instance.returnToGame();
		}
    }

    public final void commandAction(Command c, Item i)
    {
        // Inserting at size() appends the item's label to the end of the text box content.
        getTextBox().insert(i.getLabel(), getTextBox().size());
    }

	/**
	 * Shared by every instance, and copied into the text box each time a text box mode is shown.
	 */
	public static String inputText = null;
}
