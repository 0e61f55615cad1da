package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Класс, читающий потоки данных формата TAR.
 */
public final class TarReader
{
	// Input stream to read
	public DataInputStream input;
	// Collection of tar entries
	public Vector entries;
    // Number of bytes read in current block
    public int offset;
    // Calculated checksum of current block
    public int checksum;
	
	/**
	 * Читает весь архив из потока.
	 * @param input Поток для чтения
	 * @param raw Если установлен, заголовки читаются без проверки, только имя и размер
	 * @throws TarException Если заголовок поврежден
	 * @throws IOException При неудаче чтения потока данных
	 */
	public TarReader(DataInputStream input, boolean raw) throws TarException, IOException
	{
		// The whole archive is read here, with every file body held in memory as a byte array.
		this.input = input;
		
		// Raw mode reads only the name and size. Mode, date, type and names stay unset, and no
		// magic or checksum check is made.
		if (raw)
		{
			readRawEntries();
		}
		else
		{
			readEntries();
		}
	}
	
	/**
	 * Ищет файлы по их путям
	 * @param path Пути к файлам
	 * @return Перечисление найденных элементов TarEntry
	 */
	public final Enumeration findEntries(Vector path)
	{
		// Matching ignores case and takes the first entry per name. Names with no match are left
		// out, and results follow the order of path.
		Vector foundFiles = new Vector();
		String name = null;
		
		for (Enumeration names = path.elements(); names.hasMoreElements(); )
		{
			name = (String) names.nextElement();
			for (Enumeration files = entries.elements(); files.hasMoreElements(); )
			{
				TarEntry current = (TarEntry) files.nextElement();
				
				if (current.entryName.equalsIgnoreCase(name))
				{
					foundFiles.addElement(current);
					break;
				}
			}
		}
		
		return foundFiles.elements();
	}
	
	public final Vector getNames()
	{
		// Names come back in archive order.
		Vector files = new Vector(entries.size());
		
		for (Enumeration entryNum = entries.elements(); entryNum.hasMoreElements(); )
		{
			files.addElement(((TarEntry) entryNum.nextElement()).entryName);
		}
		
		return files;
	}
	
	/**
	 * Считывает все TAR-объекты из потока с проверкой структуры заголовка
	 * @throws TarException Если заголовок файла поврежден
	 */
	private void readEntries() throws TarException, IOException
	{
		this.entries = new Vector();
		
			// Each pass reads one 512-byte header plus its data. The loop ends on a name field
			// starting with NUL, or on EOF.
			for (;;)
			{
				offset = 0;		// reset offset
				checksum = 0;	// reset checksum
	
				TarEntry entry = new TarEntry();
				
				try
				{
						// blocks are 512 byte long
						entry.entryName = readNameField(100, "filename");
						if (entry.entryName == null) // end of file reached. no other files left
						{
							break;
						}
						System.out.println(entry.entryName);
						
						// read the other header fields
						entry.mode = readField(8, "mode", false);
						System.out.println(entry.mode);
					
						skipField(input, 8, "uid");
						skipField(input, 8, "gid");
	
						// The size field holds eleven octal digits: "00000001750" gives 1000
						// bytes. A value beyond int range makes parseInt throw
						// NumberFormatException, which is not caught here.
						entry.size = Integer.parseInt(readField(12, "size", false), 8);				// in octal
						// The body buffer is allocated before the checksum is verified.
						entry.content = new byte[entry.size];
						System.out.println(entry.size);
	
						entry.modifiedDate = new Date(Long.parseLong(readField(12, "time", false), 8) * 1000);	// in octal. UTC in seconds
						System.out.println(entry.modifiedDate.toString());
						
						// The checksum field's own bytes are counted as eight spaces, 8 × 32 =
						// 256.
						entry.checksum = Integer.parseInt(readField(8, "checksum", true), 8);			// in octal
						System.out.println(entry.checksum);
						
						// type flag
	
						int byteValue = input.readByte();
						offset++;
						checksum += byteValue;		// add it to the checksum
						entry.typeFlag = (char)byteValue;
						System.out.println("Type flag: " + entry.typeFlag);
	
						entry.linkName = readNameField(100, "linked file name");			// name of the linked file
						System.out.println(entry.linkName == null ? "no linked file" : entry.linkName);
	
						// Width 6 covers the five letters plus a terminator, which may be NUL or a
						// space.
						String magic = readField("ustar".length() + 1, "magic string", false);	// should be 'ustar'
						if (! magic.equals("ustar"))
						{
							throw new TarException("Magic string of the file doesn't match USTAR");
						}
						System.out.println("valid TAR indicator");
						
						// The two version bytes are not checked, only added to the checksum.
						for (int i = 0; i < 2; i++)
						{
							checksum += input.readUnsignedByte();		// two version bytes, counted into the checksum
							offset++;
						}
	
						entry.userName = readNameField(32, "username");
						System.out.println(entry.userName);
						entry.groupName = readNameField(32, "group");
						System.out.println(entry.groupName);
	
						skipField(input, 8, "devmajor");
						skipField(input, 8, "devminor");
	
						// read the file name prefix
						String prefix = readNameField(155, "filename prefix");	// can be empty
						// The prefix is joined without a separator, matching how TarWriter splits
						// long names.
						if (prefix != null)
						{
							entry.entryName = prefix.concat(entry.entryName);
						}
						System.out.println(prefix == null ? "no prefix" : entry.entryName + " - complete name");
	
						// header padding up to 512 bytes
						for (int skipNulls = 512 - offset, i = 0; i < skipNulls; i++)
						{
							// After the prefix the offset is 500, so 12 padding bytes remain. Each
							// must be NUL or a space, and each counts toward the checksum.
							checkTerminator(input, false);
						}
						
						System.out.println("Finished parsing header, current offset: " + offset);
						System.out.println("Calculated checksum: " + checksum);
						System.out.println("Stored checksum: " + entry.checksum);
						
						// now the checksum shoud match - because we finished reading the header
						if (checksum != entry.checksum)
						{
							// The comparison waits until the header is fully read, because the sum
							// is built up field by field.
							throw new TarException("Stored checksum doesn't match real checksum");
						}
						System.out.println("Checksum test - OK");
						 
						// read the data
						input.readFully(entry.content, 0, entry.size);
		
						// skip the padding to 512
						if (entry.size % 512 != 0)
						{
							// Data is padded to 512-byte blocks. For example, 1000 bytes leave 488
							// in the second block, so 24 are skipped.
							input.skipBytes(512 - (entry.size % 512));
						}
					}
					catch(EOFException eof)	// we're done
					{
						// EOF anywhere inside an entry ends reading, and that partial entry is not
						// added.
						break;
					}
					catch (IOException io)
					{
						io.printStackTrace();
						throw io;
					}
					
					// add the file to the collection
					entries.addElement(entry);
					
					System.out.println("Free memory before cleanup: " + Runtime.getRuntime().freeMemory());
					// Memory is collected after each entry, since every body stays in memory.
					System.gc();
					System.out.println("Free memory after cleanup: " + Runtime.getRuntime().freeMemory());
			}
			
			System.out.println("end of file reached.\nFinished reading archive");
	}
	
	/**
	 * Считывает TAR-объекты без проверки заголовка: читаются только имя и размер
	 * @throws TarException Если не удается прочитать размер файла
	 */
	private void readRawEntries() throws TarException, IOException
	{
		this.entries = new Vector();
		
			for (;;)
			{
				offset = 0;		// reset offset
				checksum = 0;	// reset checksum
				
				TarEntry entry = new TarEntry();

				try
				{
						// blocks are 512 byte long
						entry.entryName = readNameField(100, "filename");
						if (entry.entryName == null) // end of file reached. no other files left
						{
							break;
						}
						
						System.out.println(entry.entryName);
					
						// skip everything up to the size field
						System.out.println("Skipping everything to field size");
						// readNameField stops at offset 100 and the size field starts at 124, so
						// 24 bytes are skipped.
						input.skipBytes(124 - offset);
						offset = 124;

						try
						{
							// A NumberFormatException here, including one from an empty field,
							// becomes a TarException.
							entry.size = Integer.parseInt(readTrimmedField(input, 12, "size"), 8);				// in octal
						}
						catch (NumberFormatException nfe)
						{
							throw new TarException("Unable to read file size");
						}
						
						entry.content = new byte[entry.size];		// create a byte array for file data
						System.out.println(entry.size);
						
						// skip everything else in the header
						int skipNulls = 512 - offset;
						// readTrimmedField leaves the offset at 135 or 136, and this skip brings
						// the header to 512.
						input.skipBytes(skipNulls);
						offset = 512;
						
						System.out.println("Shock reading data");

						// read the data
						input.readFully(entry.content, 0, entry.size);
		
						// skip the padding to 512
						if (entry.size % 512 != 0)
						{
							input.skipBytes(512 - (entry.size % 512));
						}
					}
					catch(EOFException eof)	// we're done
					{
						break;
					}
					catch (IOException io)
					{
						io.printStackTrace();
						throw io;
					}
					
					// add the file to the collection
					entries.addElement(entry);
					
					System.out.println("Free memory before cleanup: " + Runtime.getRuntime().freeMemory());
					System.gc();
					System.out.println("Free memory after cleanup: " + Runtime.getRuntime().freeMemory());
			}
			
			System.out.println("end of file reached.\nFinished shock reading archive");
	}
	
	/**
	 * Читает поле заголовка заданной ширины.
	 * @param fieldWidth Ширина поля в байтах, включая завершающий символ
	 * @return Значения в поле, без завершающих нулей и пробелов
	 * @throws IOException При неудаче чтения потока данных
	 */
	private String readField(int fieldWidth, String description, boolean checksumField) throws IOException, TarException
	{
		// Reads fieldWidth - 1 data bytes plus one terminator. The last data byte is kept only if
		// it is not a space or NUL, and the result is trimmed. Checksum field bytes are counted as
		// spaces rather than by value.
		System.out.print("Reading " + description + " at offset " + offset + ": ");
		StringBuffer buf = new StringBuffer(fieldWidth - 2);

		for (int i = 0; i < fieldWidth - 1; i++)
		{
			int byteValue = input.readUnsignedByte();		// read unsigned byte (8 bits)
			if (! checksumField)	// the checksum field itself is counted as spaces
			{
				checksum += byteValue;		// add it to the checksum
			}
			
			char value = (char) byteValue;
			
			if (i == fieldWidth - 2)	// don't add terminating chars, just add real data. but still count the offset
			{
				if ((value != ' ') && (value != 0))
				{
					buf.append(value);					// no terminator - add
				}
			}
			else		// not the last char
			{
				buf.append(value);
			}

			offset++;
		}
		
		checkTerminator(input, checksumField);		// should contain control data - space or NULL. otherwise throws exception

		if (checksumField)	// the checksum field is counted as spaces
		{
			// Seven data bytes here plus the terminator in checkTerminator, at 32 each, give 256
			// for the 8-byte field.
			checksum += ' ' * (fieldWidth - 1);
		}

		return buf.toString().trim();		// trim spaces
	}
	
	/**
	 * Читает поле имени, завершенное нулем
	 * @return Имя или null, если поле пустое
	 */
	private String readNameField(int fieldWidth, String debugInfo) throws IOException
	{
		// Always consumes exactly fieldWidth bytes and returns null when the first byte is NUL.
		// Bytes after the first NUL are skipped without being summed.
		System.out.print("Reading " + debugInfo + " at offset " + offset + ": ");

		int byteValue = input.readUnsignedByte();
		offset++;
		checksum += byteValue;		// add it to the checksum
		
		char value = (char) byteValue;
		
		if (value != 0)		// NULL entry - empty data
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			buf.write(byteValue);
			
			for (int i = 0; i < fieldWidth - 1; i++)
			{
				byteValue = input.readUnsignedByte();
				offset++;
				checksum += byteValue;
				
				value = (char) byteValue;
				if (value == 0)	// NULL - the end
				{
					// For example, with width 100 and a NUL at i = 9, 11 bytes have been read and
					// 89 are skipped: 1 + 10 + 89 = 100.
					input.skipBytes(fieldWidth - i - 2);	// skip the rest of the field
					offset += fieldWidth - i - 2;
					break;
				}
				else
				{
					buf.write(byteValue);
				}
			}
			
			// Names are decoded as UTF-8, the encoding TarWriter writes.
			return new String(buf.toByteArray(), "UTF-8");
		}
		else
		{
			offset += fieldWidth - 1;
			input.skipBytes(fieldWidth - 1);
			return null;
		}
	}
	
	/**
	 * Пропускает поле и считает управляющие символы
	 */
	private void skipField(DataInputStream input, int size, String description) throws IOException, TarException
	{
		// Skipped bytes still count toward the checksum; only the last byte is checked as a
		// terminator.
		for (int i = 0; i < size - 1; i++)
		{
			checksum += input.readUnsignedByte();
		}
		
		offset += size - 1;
		checkTerminator(input, false);
		
		System.out.println("Skipped " + description + " field");
	}
	
	/**
	 * Считывает поле, пропуская нули и пробелы; после первых данных остаток поля пропускается
	 */
	private String readTrimmedField(DataInputStream input, int size, String description) throws IOException
	{
		// Leading NULs and spaces are ignored, and the first separator after data ends the value.
		// This consumes size bytes when a separator follows the data, otherwise size - 1. Nothing
		// is added to the checksum.
		System.out.print("Shock reading " + description + " at offset " + offset + ": ");

		StringBuffer buf = new StringBuffer(size - 1);
		boolean valueStarted = false;
		
		for (int i = 0; i < size - 1; i++)
		{
			int byteValue = input.readUnsignedByte();	// read byte
			char value = (char) byteValue;

			if ((value != 0) && (value != ' '))
			{
				buf.append(value);
				valueStarted = true;
			}
			else if (valueStarted == true)
			{
				input.skipBytes(size - i - 1);
				offset += size - i;
				break;
			}
			
			offset++;
		}
		
		return buf.toString();
	}
	
	/** 
	 * Проверяет, отвечает ли данное байтовое значение стандарту TAR - пробелу или завершающему значению. Генерирует исключение, если результат отрицательный
	 * @param input Поток
	 * @param checksumField Если флаг установлен, то функция считает значения CHAR, но увеличивает счетчик всегда на 32.
	 * @throws IOException
	 * @throws TarException
	 */
	private void checkTerminator(DataInputStream input, boolean checksumField) throws IOException, TarException
	{
		int byteValue = input.readUnsignedByte();
		// With the flag set, the byte counts as 32 whatever its value, but it must still be NUL or
		// a space.
		checksum += checksumField ? ' ' : byteValue;		// counted as a space when the flag is set
		 
		char value = (char) byteValue;
		if (!((value == 0) || (value == ' ')))
		{
			System.out.println("Actual char: " + value);
			throw new TarException("Invalid header data");
		}
		
		offset++;
	}
	
}
