package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Full screen canvas that browses the file system and lets the user
 * choose an archive or a folder, create folders and delete entries.
 */
public final class FileBrowser extends Canvas implements Runnable, CommandListener
{
	//  -------------------------------------------------------------------------
	/** Alert Indicating an Error in case there is no access to file system	*/
    public static Alert accessErrorAlert = new Alert("Ошибка доступа",
                "Программе необходимо иметь доступ к файловой системе, чтобы " +
                "просматривать файлы, перезапустите программу и " +
                "дайте разрешение на доступ.", null, AlertType.ERROR);

    /** Indicates that chosen filename contains invalid symbols			 */
    private Alert invalidNameAlert = new Alert("Недопустмые символы",
                "Имя содержит недопустимые символы, которые будут удалены", null, AlertType.WARNING);

 
    /** Form to ask user confirmation on deleting file or folder        */
    private Form deleteForm = new Form("Удаление файла");
    
    /** Fixed <code>Command</code> to confirm deleting                  */
    private Command yesCommand = new Command("Да", Command.OK, 1);

    /** Fixed <code>Command</code> to cancel deleting                   */
    private Command noCommand = new Command("Нет", Command.BACK, 2);
    
    //  -------------------------------------------------------------------------
    // Universal texts for all clients

    /** Counter used to number the hint constants                       */
    private static int constantCounter = 0;

    /** Available hint -- select folder                                 */
    public static final int HINT_FOLDER = constantCounter++;
    
    /** Available hint -- select archive                                */
    public static final int HINT_ARCHIVE = constantCounter++;
    
    /** Available hint -- create new folder                             */
    public static final int HINT_NEW_FOLDER = constantCounter++;
    
    /** Various hint texts                                              */
    private static final char[][] hintTexts = 
    {
    	"Выбрать папку".toCharArray(), 
    	"Выбрать архив".toCharArray(), 
    	"Новая папка".toCharArray(),
    };

    //  -------------------------------------------------------------------------
    // Common variables
    
    /** Canvas width                                                    */
    private final int SCREEN_WIDTH;

    /** Canvas height                                                   */
    private final int SCREEN_HEIGHT;

    /** OS directory splitter                                           */
    private static char separator = '/';

    /** Parent directory replacement                                    */
    private static String parentDirName = "..";
    
    //  -------------------------------------------------------------------------
    // General exemplars of this class variables
    
    /**
     * Access to the Midlet being called from this browser
     */
    private MobileTar tarApp;

    
    /** Index of the focused entry                                      */
    private int selectedIndex = 0;

    /** Current directory path splitted by /                            */
    private String currentPath = separator+"";

    /** Current depth level                                             */
    private int depth = 0;

    /** List of readed items to display and navigate through            */
    private Vector entries = new Vector();

    /** Total number of directory entries                               */
    private int entryCount = 0;

    /** Count of folders, including the parent entry                    */
    private int folderCount = 0;
    
    //  -------------------------------------------------------------------------
    // Various icons, including long arrows at the bottom of screen

    /** Icon to dislay for folder                                       */
    private Image folderIcon;
    
    /** Icon to dislay for file                                         */
    private Image fileIcon;

    /** Macro bottom arrow                                       */
    private Image downArrowIcon;

    /** Macro top arrow                                          */
    private Image upArrowIcon;
    
    
    /** Canvas events handler status                                    */
    private boolean finished = false;


    /** Mode that allows choosing only folders                           */
    private int selectFolderMode;

    /** Small font for the entries                                      */
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Medium-size font for the current path                           */
    private Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /** Medium font height                                              */
    private int mediumFontHeight;
    
    /** Small font height                                               */
    private int smallFontHeight;

    /** Stepwidth of a single symbol                                    */
    private int glyphWidth;

    /** Number of the first rendered entry                              */
    private int firstVisibleIndex;

    /** Number of last rendered entry                                   */
    private int lastVisibleIndex;

    /** Number of rows that can be displayed                            */
    private int visibleRows;


    /** Generates full screen repaint events in separate thread         */
    private Thread repaintThread = null;

    private String selectedFilePath = null;

    /** Whether the focused item is an archive file */
    private boolean archiveSelected = false;

    /**
     * Created in the constructor with this browser; directory listing and deletion go through it.
     */
    public FileSystemHelper fileOps = null;
    
    /** Next screen to return after browser changes file status*/
    private Displayable returnScreen;
    //  -------------------------------------------------------------------------
    
    /**
     * Default constructor creates a new browser instance
     * @param selectFolderMode 1- only folders, otherwise all files
     */
    public FileBrowser(MobileTar tarApp, Displayable causeScreen,
    		int selectFolderMode, CommandListener listener)
    {
    	this.tarApp = tarApp;
        // accessErrorAlert is static, so every new browser replaces the listener on the one shared
        // alert.
        accessErrorAlert.setCommandListener(listener);
        invalidNameAlert.setTimeout(3000);
        
        deleteForm.addCommand(yesCommand);
        deleteForm.addCommand(noCommand);
        deleteForm.setCommandListener(this);
        
        // Request full screen mode with the canvas
        setFullScreenMode(true);
        returnScreen = causeScreen;
        this.selectFolderMode = selectFolderMode;
        
        // Create File Operations Helper
        fileOps = new FileSystemHelper(this);
        
        // Canvas size
        SCREEN_WIDTH = getWidth();
        // Both sizes must be known before measureFonts() below, which derives visibleRows from
        // SCREEN_HEIGHT.
        SCREEN_HEIGHT = getHeight();
        
        // Calculate various parameters of fonts
        measureFonts();
        
        // Load icons
        loadIcons();
        
        // Reload the listing and then start repainter event thread
        loadListing();
        // This thread keeps requesting repaints until finished is set by closing, choosing or an
        // access error.
        repaintThread = new Thread(this);
        repaintThread.start();
    }
    
    /**
     * Defines what to draw inside the canvas rectangle
     */
    public final void paint(Graphics g) 
    {
    	// Calculate this on the fly
    	int y, endIndex;
        // This is a path to the currently focused list item
        String text;
        Image icon;
        
        // Clear by background color white
        g.setColor(0xffffff);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        
        // ------------------- Draw the current Path -----------------------
        g.setColor(0);
        g.setFont(mediumFont);
        g.drawString(currentPath, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        g.setFont(smallFont);
        // lastVisibleIndex can exceed entryCount when there are fewer entries than rows, so the
        // loop end is clamped.
        endIndex = (lastVisibleIndex < entryCount) ?
        			lastVisibleIndex : entryCount;
        y = 0;
        
        // Render visible items, up to the last one
        for (int i = firstVisibleIndex; i < endIndex; i++)
        {
        	
        	// ------------- Draw Focusing rectangle if needed -------------
            // Selected item:  in case this line has focus, draw a round rectangle
            if (selectedIndex == i)
            {
                // Focus rectangle
                g.setColor(0x2e788c);
                // Row y counts from firstVisibleIndex and sits one small row below the path line.
                // Example: medium height 16, small 12, y = 0 gives top 28.
                g.drawRoundRect(0, mediumFontHeight + (y + 1) * smallFontHeight,
                                SCREEN_WIDTH, smallFontHeight, 4, 2);
            }

            // ----------- Draw icon depending on item type ------------------
            // Now the same approach with item's icons.
            icon = (i < folderCount) ? folderIcon : fileIcon;
            // setEntries() keeps folders at indices below folderCount, so the index alone picks
            // the icon.
            g.drawImage(icon, 0, mediumFontHeight + (y + 1) * smallFontHeight, Graphics.LEFT | Graphics.TOP);
            
            // Drawing text item
            text = (String)entries.elementAt(i);
            // Directory names end with the separator; it is dropped only for display.
            if (text.charAt(text.length() - 1) == separator)
            {
            	text = text.substring(0, text.length() - 1);
            }
            
            // Text starts 16 px in, leaving room for the icon.
            g.drawString(text,
            			16,
                        mediumFontHeight + (y + 1) * smallFontHeight,
                        Graphics.TOP | Graphics.LEFT);
            // Reset after the text, so only the focused row's text is drawn in the focus colour.
            g.setColor(0);
            y++;
        }
        
        g.setColor(0x2e788c);

        // -------- Selecting "Next" icon ---------------
        if (lastVisibleIndex < entryCount)
        {
            // Shown while entries remain below the window, placed 20 px above the bottom divider
            // line.
            g.drawImage(downArrowIcon, SCREEN_WIDTH - 30,
                        (SCREEN_HEIGHT - mediumFontHeight) - 20, Graphics.TOP | Graphics.LEFT);
        }
        
        // ----------- Selecting "Prev" icon ------------------
        if (firstVisibleIndex > 0)
        {
            g.drawImage(upArrowIcon, SCREEN_WIDTH - 30, mediumFontHeight, Graphics.TOP | Graphics.LEFT);
        }

        // Separating dash
        g.drawLine(0, SCREEN_HEIGHT - mediumFontHeight, SCREEN_WIDTH, SCREEN_HEIGHT - mediumFontHeight);

        // The parent entry cannot be chosen as a folder (see key -7), so no hint is drawn for it;
        // isEmpty() guards elementAt() on an empty list.
        if (selectFolderMode == 1)
        {
        	// If this is not the ".." parent directory, draw a text
        	if (!entries.isEmpty()
        			&& !entries.elementAt(selectedIndex).equals(parentDirName))
	        {
	            g.drawChars(hintTexts[HINT_FOLDER], 0,
	                        hintTexts[HINT_FOLDER].length, SCREEN_WIDTH, SCREEN_HEIGHT,
	                        Graphics.BOTTOM | Graphics.RIGHT);
	        }
        }
        else if (selectedIndex >= folderCount && archiveSelected)
        {
            // Only for file rows (index at or past folderCount) whose name isArchive() accepts.
            g.drawChars(hintTexts[HINT_ARCHIVE], 0,
                        hintTexts[HINT_ARCHIVE].length, SCREEN_WIDTH, SCREEN_HEIGHT,
                        Graphics.BOTTOM | Graphics.RIGHT);
        }
        
        // Sub-directory -- left bottom corner
        if (depth > 1)
        {
            // depth counts directories entered from "/", so new folders need at least two levels;
            // keys -6 and -8 use the same limit.
            g.drawChars(hintTexts[HINT_NEW_FOLDER], 0,
                        hintTexts[HINT_NEW_FOLDER].length, 0, SCREEN_HEIGHT,
                        Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setColor(0, 0, 0);
    }

    /**
     * Handles event when a certain Key has been instantly pressed by user
     * through the MIDlet. Handled keycodes:
     * 
     * <li>-11 : close the browser without changes</li>
     * <li> -8 : delete the focused entry</li>
     * <li> -7 : choose the focused folder or archive</li>
     * <li> -6 : create a new folder</li>
     * <li> -5 : FIRE key || <b>5</b> on keypad</li>
     * <li> -2 : DOWN key || <b>8</b> on keypad</li>
     * <li> -1 : UP key || <b>2</b> on keypad</li>
     */
    public final void keyPressed(int keyCode)
    {
    	String s = null;

        switch (keyCode)
        {
        case -11: // Closing without changes
        	// Also stops the repaint loop in run().
        	finished = true;
        	tarApp.resume(returnScreen);
        	break;

        // At this keyevent, delete current selected item
        case -8:
        	// Only in depth above root,
        	if (depth > 1)
        	{
        		boolean isDirectory = false;
            	String path = (String) entries.elementAt(selectedIndex);
            	
        		// Warning: Ignore the question if the directory looks like ".."
            	if (path.equalsIgnoreCase(parentDirName)) {
            		// The parent entry is never offered for deletion.
            		return;
            	}
            	
            	// If this is a directory, cut the path strip.
            	if (path.charAt(path.length()-1) == separator)
        		{
            		isDirectory = true;
            		// The separator is dropped only for the prompt text; the delete in
            		// commandAction() uses the stored entry with its separator.
            		path = path.substring(0, path.length()-1);
        		}
            	// Ask a confirm question
            	StringItem si = new StringItem("", 
            			"Вы действительно хотите удалить " + 
            			(isDirectory ? "папку \"" : "файл \"") +
            			path + "\"?");
            	si.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
            	// Clears the prompt from any earlier delete request.
            	deleteForm.deleteAll();
            	deleteForm.append(si);
            	// Show deleteForm screen
            	MobileTar.display.setCurrent(deleteForm);
        	}
        	break;

        case -7:
        	// In the folder choose mode, assign current path and then quit
        	if (selectFolderMode == 1)
        	{
            	// The chosen path is currentPath plus the entry, which keeps its trailing
            	// separator. On the parent entry nothing happens and the browser stays open.
            	s = (String) entries.elementAt(selectedIndex);
            	if (!s.equals(parentDirName))
                {
            		s = currentPath + s;
            		tarApp.consumeFolderPath(s);
                	finished = true;
                	tarApp.resume(returnScreen);
                }
                break;
            }
            // Or open the file and hence consume path
            else if (archiveSelected)
            {
                // openFile() closes the browser.
                openFile();
            }
            break;

        case -6:
        	// If depth is not root, show a box for a new folder
        	if (depth > 1)
        	{
        		MobileTar.display.setCurrent(new NewFolderBox(this));
        	}
        	break;
            
        // On all [4-Sided] Roller Navigation, go down
        case Canvas.KEY_NUM8:
        case -2:
        	moveDown();
        	break;
        	
        // On all [4-Sided] Roller Navigation, go up
        case Canvas.KEY_NUM2:
        case -1:
        	moveUp();
        	break;
        	
        case Canvas.KEY_NUM5:
        // Archives open and close the browser; folder rows, including the parent, are entered;
        // other files are ignored.
        case -5:
        	// Fire event on a file is the same as pressing Right Soft Key
        	if (archiveSelected)
        	{
        		openFile();
        	}
        	else if (selectedIndex < folderCount)
        	{
        		// Fire redirects call to the Enter callback
        		openEntry();
        	}
        	break;
        
        default:
        	break;
        }
    }

    /**
     * Moves one item up in the list
     */
    private void moveUp()
    {
    	if (selectedIndex ==  0)
    	{
    		// Wraps to the last entry and scrolls the window to the end. Example: 20 entries, 8
    		// rows, selection 19, window 12 to 20.
    		selectedIndex = entries.size() - 1;
    		// Every selection change recomputes archiveSelected, which paint() and the fire keys
    		// read.
    		archiveSelected = isArchive((String)entries.elementAt(selectedIndex));
            // Show only portion of items
            if (entries.size() - 1 > visibleRows)
            {
                lastVisibleIndex = entries.size();
            }
            firstVisibleIndex = lastVisibleIndex - visibleRows;
    	}
    	else
    	{
	    	selectedIndex--;
	    	archiveSelected = isArchive((String)entries.elementAt(selectedIndex));
	    	
            // Scrolls one row once the selection is within 2 rows of the window top, unless the
            // window is already at the start. Example: window from 5, selection moves to 6, window
            // now starts at 4.
            if (firstVisibleIndex != 0 && selectedIndex - firstVisibleIndex < 2)
            {
                firstVisibleIndex--;
                lastVisibleIndex--;
            }
    	}
    }
    
    /**
     * Moves one item down in the list, wrapping to the top at the end
     */
    private void moveDown()
    {
    	if (selectedIndex >= entries.size() - 1)
    	{
    		// Wraps to the first entry and resets the window to the top.
    		selectedIndex = 0;
    		archiveSelected = isArchive((String)entries.elementAt(selectedIndex));
    		firstVisibleIndex = 0;
            lastVisibleIndex = visibleRows;
    	}
    	else
    	{
	    	selectedIndex++;
	    	archiveSelected = isArchive((String)entries.elementAt(selectedIndex));
	    	
            // Scrolls one row once the selection is within 3 rows of the window end, while entries
            // remain below. Example: window 0 to 8, selection 6, window becomes 1 to 9.
            if (lastVisibleIndex < entries.size() && lastVisibleIndex - selectedIndex < 3)
            {
                lastVisibleIndex++;
                firstVisibleIndex++;
            }
    	}
    }
    
    /**
     * A method invoked at set intervals when a key is held down on a device
     */
    public final void keyRepeated(int keyCode)
    {
        switch (keyCode)
        {
        case Canvas.KEY_NUM8:
        case -2:
        	moveDown();
        	break;
        	
        case Canvas.KEY_NUM2:
        case -1:
        	moveUp();
        	break;
        }
    }
    
    /**
     * Sets elements of the entries Vector from Enumeration,
     * config prior settings and draws the first several entries.
     * 
     * @param ents Enumeration of String entries
     * @param rootDir <code>true</code> if this is the root directory
     */
    public final void setEntries(Enumeration ents, boolean rootDir)
    {
    	if (ents == null)
    	{
    		// A null enumeration keeps the current listing and selection.
    		return;
    	}
    	
    	// Clear before adding new entries
    	entries.removeAllElements();
    	folderCount = 0;
    	
    	// A new listing always starts with the first entry focused and the window at the top.
    	firstVisibleIndex = 0;
    	lastVisibleIndex = visibleRows;
    	selectedIndex = 0;
    	
    	// Place a parent-directory dumb item.
    	if (!rootDir)
    	{
    		// Counted as a folder so it gets the folder icon and is handled by openEntry(); it is
    		// omitted at the root.
    		entries.addElement(parentDirName);
    		folderCount++;
    	}
    	
    	while (ents.hasMoreElements())
        {
        	String tmp = (String)ents.nextElement();
            if (tmp.endsWith("/"))
            {
            	// Names ending in "/" are directories. Inserting at folderCount keeps all folders
            	// ahead of the files, in arrival order.
            	entries.insertElementAt(tmp, folderCount);
                folderCount++;
                continue;
            }
            if (selectFolderMode == 1)
            {
            	// In folder mode files are not listed at all.
            	continue;
            }
            entries.addElement(tmp);
        }
        
        // Cached for paint(); kept equal to entries.size() after each listing.
        entryCount = entries.size();
        // Recomputed by moveUp() and moveDown() on the next selection change.
        archiveSelected = false;
    }
    
    /**
     * Opens the selected entry if it is a directory
     */
    private void openEntry()
    {
    	String entryName = (String)entries.elementAt(selectedIndex);
    	// If it's the ".." parent entry
        if (entryName.equals(parentDirName))
        {
			// Extract one level up
            int idx = currentPath.lastIndexOf(separator, (currentPath.length() - 2));
            if (idx != -1)
            {
                currentPath = currentPath.substring(0, idx + 1);
            } else {
            	currentPath = separator+"";
            }
            
            depth--;
        }
        // Or get inside the directory
        else
        {
        	// If the item is not a subdirectory, no point to cd in this directory!
        	if (selectedIndex >= folderCount)
        	{
        		// Plain files are not entered.
        		return;
        	}
            // If the selected content is a directory then go inside it...
        	currentPath = currentPath + entryName;
            // cd inside the directory and increase the depth level
            depth++;
        }
        
        // The path and depth are updated before reloading, since the listing thread reads
        // currentPath.
        loadListing();
    }
    
    /**
     * Uses separate thread for listing the directory without overlapping the
     * paint and key pressing handler
     */
    private void loadListing()
    {
    	// Each call starts a new thread, so the key handler returns before the listing is read.
    	new Thread(new Runnable()
        {
        	public final void run()
        	{
                try
                {
                    fileOps.listDirectory(currentPath);
                }
                catch (IOException ioe)
                {
                	ioe.printStackTrace();
                } 
                catch(SecurityException se)
                {
                	// A denied file access shows the alert and ends the repaint loop.
                	showAccessError();
                }
            }
        }).start();
    }
    
    /**
     * This method will display an alert "Access error" if no permission
     * has been granted to the Java Application.
     */
    public final void showAccessError()
    {
    	// Setting finished also ends the repaint loop in run().
    	MobileTar.display.setCurrent(accessErrorAlert);
		// This is a signal to not reload the listing
		finished = true;
    }
    
    /**
     * Runnable implementation to decide when to repaint the canvas
     */
    public final void run()
    {
    	while (!finished)
    	{
    		repaint();
    		
    		try
            {
                // 10 ms between requests gives at most about 100 repaint requests per second.
                // Interruptions are ignored.
                Thread.sleep(10L);
            }
            catch(Exception ex) { }
    	}
    }
    
    /**
     * Loads the folder, file and arrow icons
     */
    private void loadIcons()
    {
    	try
        {
    		folderIcon = Image.createImage("/res/folder.png");
    		fileIcon = Image.createImage("/res/file.png");
    		downArrowIcon = Image.createImage("/res/downArrow.png");
    		upArrowIcon = Image.createImage("/res/upArrow.png");
        }
        catch (IOException e)
        {
            // A failed load leaves that icon and the ones after it null.
            e.printStackTrace();
        }
    }
    
    /**
	 * Checks if a certain entry, represented by it's name, refers
	 * to an archive.
	 * 
	 * @param filename the filename that is to be checked
	 * @return <code>true</code> if ends with ".tar" or ".thm"
	 */
	private static boolean isArchive(String filename)
	{
		// Names too short to have anything before the extension are skipped
		int sIdx = filename.length() - 4;
		// Example: "a.tar" has length 5, so sIdx is 1 and the name is checked; ".tar" alone gives
		// 0 and is rejected.
		if(sIdx < 1)
			return false;
		
		// Compare the last four characters with the archive extensions
		filename = filename.substring(sIdx);
		// The comparison ignores case, so ".TAR" also counts.
		if(filename.equalsIgnoreCase(".tar"))
		{
			return true;
		}
		else if(filename.equalsIgnoreCase(".thm"))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Passes the URL-style name of the focused archive to the MIDlet
	 * and closes the browser.
	 */
	private void openFile()
	{	
		selectedFilePath = "file://" + currentPath + entries.elementAt(selectedIndex);
		tarApp.consumeFilePath(selectedFilePath);
		finished = true;
    	tarApp.resume(returnScreen);
	}
	
	/**
	 * Measures fonts and initializes class fields like font_Medium_Height
	 */
	private void measureFonts()
	{
	    mediumFontHeight = mediumFont.getHeight();
	    smallFontHeight = smallFont.getHeight();
	    
	    // Width of the Cyrillic letter 0x0436 is used as the glyph width
	    glyphWidth = mediumFont.charWidth('\u0436');
	    
	    System.out.println("font_medium_Height: " + mediumFontHeight);
	    System.out.println("font_small_Height: " + smallFontHeight);
	    
	    firstVisibleIndex = 0;
	    // Calculate the number of small elements which should be shown.
	    // Three medium rows are kept free for the title and the bottom.
	    visibleRows = (SCREEN_HEIGHT - (2 + 1) * mediumFontHeight) / smallFontHeight;
	    lastVisibleIndex = visibleRows;
	    // Browsing always starts at "/".
	    currentPath = separator+"";
	}

	public final void commandAction(Command c, Displayable s)
    {
    	String newName;
    	boolean warn = false;
    	
    	// This is applied to the NewFolderDialog
    	if (s instanceof NewFolderBox)
    	{
    		if (c == NewFolderBox.cancelCommand)
    		{
    			// Just return back
    			MobileTar.display.setCurrent(this);
    		}
    		else if (c == NewFolderBox.okCommand)
    		{
    			NewFolderBox nfb = (NewFolderBox)s;
    		    newName = nfb.getString();
    		    
    			// Only names containing the separator are passed to checkFilename(), and only then
    			// is the warning shown.
    			if (newName.indexOf(separator) != -1)
    			{
    				warn = true;
    				newName = MobileTar.checkFilename(newName);
    			}
    			
    			// The trailing separator marks the URL as a folder.
    			final String foldername = "file://" + currentPath + newName + separator;
    			// The folder is created on its own thread; the screen switch below does not wait
    			// for it.
    			new Thread(new Runnable()
		        {
					public void run()
			    	{
						try
						{
							FileSystemHelper.createFolder(foldername);
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();
						} 
						catch(SecurityException se)
						{
							showAccessError();
						}
						// The listing is reloaded even when creation failed.
						loadListing();
			    	}
		        }).start();
    			
    			if (warn == true)
    			{
    				// The alert is shown first, then the browser.
    				MobileTar.display.setCurrent(invalidNameAlert, this);
    			}
    			else
    			{
    				MobileTar.display.setCurrent(this);
    			}
    		}
    		
    	}
    	else if (s == deleteForm)
    	{
    		if (c == yesCommand)
    		{
		    	// Built before the thread starts, so later selection changes do not alter it.
		    	// Directory entries keep their trailing separator.
		    	final String deleteMe = "file://" + currentPath + entries.elementAt(selectedIndex);
				new Thread(new Runnable()
				{
					public void run()
			    	{
						try
						{
							fileOps.deleteFile(deleteMe);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						catch (SecurityException se)
						{
							showAccessError();
						}
						loadListing();
			    	}
				}).start();
    		}
    		else if (c != noCommand)
    		{
    			// Any other command leaves the delete form on screen.
    			return;
    		}
    		// Both Yes and No return to the browser; a deletion may still be running.
    		MobileTar.display.setCurrent(this);
    	}
    }
}
