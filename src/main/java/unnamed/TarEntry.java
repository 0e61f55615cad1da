package unnamed;

import java.util.Date;

/**
 * Represents a single item (TAR format) inside an archive.
 */
public final class TarEntry
{
	  public TarEntry()
	  {
	  }
	  
	  /**
	   * Constructor creates a regular file entry
	   * @param fname file name
	   * @param data data which is to be written
	   */
	  public TarEntry(String fname, int fsize, Date modTime, String user, byte[] data)
	  {
		  this.entryName = fname;
		  // Names ending in '/' are folders and are rejected. An empty name throws
		  // StringIndexOutOfBoundsException from charAt(-1).
		  if(fname.charAt(fname.length()-1) == '/')
		  {
			  throw new IllegalArgumentException("Impossible to create file from a folder");
		  }
		  // Octal permissions: owner read and write, group and others read only.
		  this.mode = "0000644";
		  // Taken from fsize, not from data.length; callers keep the two consistent.
		  this.size = fsize;
		  this.modifiedDate = modTime;
		  // '0' is the TAR type flag for a regular file.
		  this.typeFlag = '0';
		  this.userName = user;
		  this.groupName = "nogroup";
		  // The array reference is stored as given, not copied.
		  this.content = data;
	  }
	  
	  // Fields, which are created and used by the Archiver
	  /**
	   * File name which is being added
	   */
	  public String entryName;
	  
	  /**
	   * The octal-string representation of "base + suid + sgid + sticky"
	   */
	  public String mode;
	  
	  /**
	   * Name of the user owning the entry
	   */
	  public String userName;
	  
	  /**
	   * Size of the entry data in bytes.
	   */
	  public int size;  // bytes
	  
	  // When the file was last modified.
	  public java.util.Date modifiedDate;
	  
	  /**
	   * Determines the type of file
	   */
	  public char typeFlag;
	  
	  // Header checksum.
	  public int checksum;
	  
	  // Name of the linked file.
	  public String linkName;
	  
	  // Name of the group owning the entry.
	  public String groupName;
	  
	  /**
	   * The content here is saved as a byte array. 
	   */
	  public byte[] content;
}
