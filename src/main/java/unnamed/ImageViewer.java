package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * List of image files in a folder; the selected one is shown
 * on an image canvas.
 */
public final class ImageViewer extends List
{
	/** Global back command for the canvas and list itself */
	public Command backCommand = new Command("Назад", Command.BACK, 2);
	
	/**
	 * Joined to item names with no separator in between, so it must end with one.
	 */
	private String folderPath;
	
	/**
	 * Reset to null at the start of each open, so it stays null when loading fails.
	 */
	private ImageCanvas imageView; 
	
	/**
	 * Items appear in the order of graphicFiles; the listener receives both Back and the list
	 * selection.
	 */
	public ImageViewer(String rootPath, Vector graphicFiles, CommandListener listener)
    {
		super("Просмотр изображений", List.IMPLICIT);
		folderPath = rootPath;
		
		Enumeration entries = graphicFiles.elements();
		while (entries.hasMoreElements())
		{
			append((String) entries.nextElement(), null);
		}
		// Add Back command
		addCommand(backCommand);
        setCommandListener(listener);
	}
    
    /**
     * Opens the focused item, decodes it and shows it. On an IOException the list stays on screen,
     * and both the stream and the connection are closed.
     */
    public final void openSelected()
    {
    	// Setup connection objects
    	FileConnection file = null;
    	InputStream fstream = null;
    	imageView = null;

    	try
        {
			file = (FileConnection) Connector.open("file://" + folderPath +
                    						getString(getSelectedIndex()));
			
            fstream = file.openInputStream();
            // The whole image is decoded before the stream is closed in finally.
            Image image = Image.createImage(fstream);
            
            // Show the file to user and set current
            imageView = new ImageCanvas(image, this);
            MobileTar.display.setCurrent(imageView);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally
        {
        	try
        	{
	    		// Close the streams and files
	            if (fstream != null)
	            {
	            	// The stream is closed before the connection it came from.
	            	fstream.close();
	            }
	            if (file != null)
	            {
	            	file.close();
	            }
	        }
	        catch(IOException  ioe)
	        {
	    		ioe.printStackTrace();
	    	}
        }
    }
}
