package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * LogForm.java
 */
public final class LogForm extends Form
{
	/**
	 * Default constructor.
	 * @param title title of the Form.
	 */
	public LogForm(String title)
	{
		super(title);
	}
	
	/**
	 * Appends a new
	 * 
	 * String to the log form.
	 * @param logString the new string.
	 */
	public final void appendLog(String logString)
	{
		// Each log line is its own item with an empty label, and the newline keeps lines apart.
		this.append(new StringItem("", logString + "\n"));
	}
}
