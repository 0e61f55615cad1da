/*
 * Full-screen canvas that draws one image at its top-left corner over a black background, and on
 * key code -11 switches the shared display back to the screen passed in at construction.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* ImageCanvas
* 
* Represents an image fullscreen view window
*/
public final class ImageCanvas extends Canvas {
	public Image image;         // Image to display
    private Displayable returnScreen;

	public ImageCanvas(Image image, Displayable returnScreen)
	{
		this.setFullScreenMode(true);
        this.image = image;
        this.returnScreen = returnScreen; 
	}

	public final void paint(Graphics graphics)
	{
		graphics.setColor(0x000000); // 0x00RRGGBB
		// Clearing the whole canvas first leaves black around an image smaller than the screen.
		graphics.fillRect(0, 0, getWidth(), getHeight());
		// The image is not scaled, so any part beyond the screen edges is clipped.
		graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
    public final void keyPressed(int keyCode)
    {
    	// Handle special keys
        switch (keyCode)
        {
            // Every other key code falls through and is ignored.
            case -11:	// device-specific key code
            	MobileTar.display.setCurrent(returnScreen);
            	break;
            	
            default:
            	break;
        }
    }

}
