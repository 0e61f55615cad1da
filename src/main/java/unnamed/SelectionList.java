package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A multiple-choice file list grouped by extension. imageFiles keeps the picture names for the
 * view command.
 */
public final class SelectionList extends List
{
	// Команды для работы со списком
	// Select all command
    public Command selectAllCommand = new Command("Выб. все", "Выбрать все", Command.ITEM, 1);    
    // Deselect all command
    public Command deselectAllCommand = new Command("Снять все", Command.ITEM, 1); 
    // Next screen command
    public Command nextCommand = new Command("Далее", Command.OK, 0);
    // Back to previous screen command
    public Command backCommand = new Command("Назад", Command.BACK, 2); 
    // View image command
    public Command viewCommand = new Command("Просмотр", Command.SCREEN, 2);
    
    // Иконки
    private Image picIcon = null;
    private Image audioIcon = null;
    private Image xmlIcon = null;
    private Image otherIcon = null;
    
    // Список файлов изображений из текущего набора
    public Vector imageFiles;
    	
   /**
    * Создает класс для выбора файлов из списка. 
    * Файлы группируются по расширению
    * @param title Заголовок окна
    * @param listener Класс ответа на события команд с этого окна
    */
    public SelectionList(String title, CommandListener listener)
    {
    	super(title, List.MULTIPLE);
    	
    	// One try covers all four icons. If one fails to load, it and every later icon stay null,
    	// and their rows show no icon.
    	try {
			// load icons
			picIcon = Image.createImage("/res/pic.png");
			audioIcon = Image.createImage("/res/aud.png");
			xmlIcon = Image.createImage("/res/xml.png");
			otherIcon = Image.createImage("/res/other.png");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	this.addCommand(selectAllCommand);
    	this.addCommand(deselectAllCommand);
    	this.addCommand(nextCommand);
    	this.addCommand(backCommand);
    	this.addCommand(viewCommand);
    	this.setCommandListener(listener);
    }

    /**
     * @param entries Перечисление имен файлов
     * @param enableCommand Показывать ли команду просмотра
     */
    public final void setFiles(Vector entries, boolean enableCommand)
     {
    	// viewCommand is already added in the constructor, so here it is only toggled.
    	this.deleteAll();
    	
    	if (enableCommand)
    	{
        	this.addCommand(viewCommand);
    	}
    	else
    	{
    		this.removeCommand(viewCommand);
    	}
     
    	imageFiles = null;		// clean previous selection, if it has happened
       	imageFiles = new Vector();		// initialize as a new collection
       	Vector musicList = new Vector();
       	Vector xmlList = new Vector();
       	Vector otherList = new Vector();
 
       	String filename = null;
       	String ext = null;
       	
 		for (Enumeration list = entries.elements(); list.hasMoreElements(); )
		{
			filename = (String) list.nextElement();
			ext = MobileTar.getExt(filename);
			
			// The test order matters: a name matching several groups goes to the first group
			// checked.
			if (StringUtils.containsIgnoreCase(ext, MobileTar.PIC_EXTS))
			{
				imageFiles.addElement(filename);
			}
			else if (StringUtils.containsIgnoreCase(ext, MobileTar.AUDIO_EXTS))
			{
				musicList.addElement(filename);
			}
			else if (ext.equalsIgnoreCase(MobileTar.XML_EXT))
			{
				xmlList.addElement(filename);
			}
			else
			{
				otherList.addElement(filename);
			}
		}
 		
 		// добавить в список [сортированный]
 		appendFiles(xmlList, xmlIcon);
		appendFiles(imageFiles, picIcon);
		appendFiles(musicList, audioIcon);
		appendFiles(otherList, otherIcon);
				
		// Groups are appended as xml, images, audio, then other. The unrecognised files are
		// therefore always the last otherList.size() rows, and every row before them starts
		// selected.
		for (int pos = 0; pos < this.size() - otherList.size(); pos++)	// initially all files except the unrecognized ones are selected
		{
			this.setSelectedIndex(pos, true);
		}
    }
     

	/**
	 * Сортирует файлы и добавляет их в список с указанной иконкой
	 */
	private void appendFiles(Vector files, Image icon)
	{
		StringUtils.sortStrings(files);
		
		for (Enumeration pics = files.elements(); pics.hasMoreElements(); )
		{
			this.append((String) pics.nextElement(), icon);
		}
	}
	
	public final Vector getSelectedFiles()
	{
		Vector filenames = new Vector();
		// The result follows list order, grouped as above, not the order of the entries passed in.
		for (int pos = 0; pos < this.size(); pos++)
		{
			if (this.isSelected(pos))
			{
				filenames.addElement(this.getString(pos));
			}
		}
		
		return filenames;
	}
}
