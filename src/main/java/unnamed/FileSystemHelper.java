package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Instance methods lock the helper object and static methods lock the class, so the two groups do
 * not exclude each other.
 */
public final class FileSystemHelper 
{
	public FileBrowser owner;

	public FileSystemHelper(FileBrowser owner)
	{
		this.owner = owner;
	}
	
	public final synchronized void listDirectory(String directory) throws IOException
	{
		FileConnection fc = null;
		Enumeration entries = null;
		
		System.out.println("FileSystemHelper.listDirectory");
		boolean listRoot = false;
		try
		{
			if (directory.equals("/"))
			{
				entries = FileSystemRegistry.listRoots();
				listRoot = true;
			}
			else
			{
				if ((fc = (FileConnection)Connector.open("file://" + directory, Connector.READ)) != null) 			
				{
					// The listing is taken before the finally block closes the connection.
					entries = fc.list();
				}
			}
		}
		finally 
		{
			try 
			{	
				if (fc != null)
				{	
					fc.close();
				}
			}
			catch (Exception ex)
			{
				System.out.println("FileSystemHelper.listDirectory Exception " + ex.toString());
			}
			
			// This runs in finally, so the owner is updated even when opening or listing fails.
			// Entries is then null, and the exception still propagates afterwards.
			owner.setEntries(entries, listRoot);
		}		
	}
	
	/**
	 * List files in a current directory
	 * @param directory Name of directory for contents
	 * @return Enumerator of all files in a filesystem
	 * @throws IOException If directory is invalid
	 */
	public static synchronized Enumeration listFiles(String directory) throws IOException
	{
		// Unlike listDirectory, this notifies no owner. Open and list failures propagate, while a
		// failed close is only printed.
		FileConnection fc = null;
		Enumeration files = null;
		
		System.out.println("Getting filelist from " + directory);
		
		try
		{
			if (directory.equals("/"))
			{
				files = FileSystemRegistry.listRoots();
			}
			else
			{
				fc = (FileConnection)Connector.open("file://" + directory, Connector.READ);
				files = fc.list();
			}

		}
		finally 
		{
			try 
			{
				if (fc != null)
				{	
					fc.close();
				}
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		return files;
	}
	
	/**
	 * @param absoluteName Полный путь к файлу
	 * @throws IOException
	 */
	public static synchronized void createFolder(String absoluteName) throws IOException
	{
		System.out.println("Creating new folder: " + absoluteName);
		FileConnection conn = (FileConnection) Connector.open(absoluteName);
    	
		// An existing folder is left untouched, so repeating the call does not fail on it.
		if (! conn.exists())
		{
			conn.mkdir();
		}
		
    	conn.close();
	}
	
	/**
	 * @param filename Путь к файлу
	 * @param content Контент файла
	 * @throws IOException
	 */
	public static synchronized void saveFile(String filename, byte[] content) throws IOException
	{
		System.out.println("Saving file: " + filename);
		
    	FileConnection conn = (FileConnection) Connector.open(filename);
    	
    	// Deleting first means the file is always replaced, never appended to.
    	if (conn.exists())
    	{
    		conn.delete();
    	}
    	
    	conn.create();
    	
    	OutputStream out = conn.openOutputStream();
    	out.write(content);
    	out.close();
        
    	conn.close();
	}
	
	/**
	 * @param fullName Полный путь к удаляемому файлу или папке
	 * @throws IOException
	 */
	public final synchronized void deleteFile(String fullName) throws IOException
	{
    	FileConnection conn = null;
    	
		try
		{
			conn = (FileConnection) Connector.open(fullName);
			// Directory contents are removed first, because a directory must be empty before
			// delete succeeds.
			if (conn.isDirectory())
			{
				deleteRecursive(fullName);
			}
			
			conn.delete();
    	}
    	finally
    	{
    		if (conn != null)
    		{
    			conn.close();
    		}
    	}
	}

	/**
	 * Рекурсивно удаляет содержимое папки
	 * @param rootPath Папка, содержимое которой нужно удалить
	 * @throws IOException
	 */
	private void deleteRecursive(String rootPath) throws IOException
	{
        // rootPath must end with "/", since entry names are appended to it directly. Nested
        // directories recurse through getURL().
        FileConnection fc = null;

        // Now it's time to open a root directory

        try
        {
        	// open the directory on the filesystem
            fc = (FileConnection) Connector.open(rootPath);
            // Use list() method without a filter to access
            // the entire contents of the directory.

            Enumeration entries = fc.list();
            
            while (entries.hasMoreElements())
            {
                String entry = (String) entries.nextElement();
                FileConnection currentFile = null;
                
                try
                {
                	currentFile = (FileConnection) Connector.open(rootPath + entry);
                	  
                	if (currentFile.isDirectory())
                	{
                		deleteRecursive(currentFile.getURL());
                	}
                	
                	// Each child is deleted after its own contents, depth first.
                	currentFile.delete();
                }
                finally	// memory leaks prevention
                {
                	if (currentFile != null)
                	{
                		currentFile.close();
                	}
                }
            }
		}
		finally
		{
			if (fc != null)
			{
				fc.close();
			}
		}
	}
			
}
