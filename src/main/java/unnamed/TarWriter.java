package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Класс, пишущий потоки данных формата TAR.
 */
public final class TarWriter
{
	// Output stream to write
	public DataOutputStream out;
	// Collection of tar entries
	public Vector entries;
    // Number of bytes written in current block // for padding
    public int offset;
	
    /**
     * 
     * @param output OutputStream, используемый для записи в файл
     * @param entries Коллекция TarEntry, из которой формируется архив
     * @throws IOException
     */
	public TarWriter(DataOutputStream output, Vector entries) throws IOException
	{
		// The entries are not copied; writeArchive later trims userName and sets checksum on these
		// same TarEntry objects.
		this.entries = entries;
		out = output;
	}
	
	/**
	 * Записывает все TAR-объекты коллекции в поток
	 * @throws IOException 
	 */
	public final void writeArchive() throws IOException
	{
		// Each entry becomes a 512-byte header followed by its data padded to 512, and one zero
		// block ends the archive.
		for (Enumeration files = entries.elements(); files.hasMoreElements(); )
		{
			// add each file to an archive
			TarEntry entry = (TarEntry) files.nextElement();

			System.out.println("Adding file " + entry.entryName);
			
			// the user name field holds 32 bytes: the whole letters that fit stay
			while (entry.userName != null && entry.userName.getBytes("UTF-8").length > 32)
			{
				// Dropping whole characters avoids cutting a UTF-8 sequence in half.
				entry.userName = entry.userName.substring(0, entry.userName.length() - 1);
			}
			
			// обрабатываем контрольную сумму
			computeChecksum(entry);
			// The checksum is computed before writing because its field sits inside the header,
			// ahead of later fields.
			offset = 0;

			String prefix = null;
			String name = entry.entryName;

			// Leading characters move to the prefix until the name fits. A prefix over 155 bytes
			// makes writeField throw IllegalArgumentException.
			while (name.getBytes("UTF-8").length > 100)	// the name field holds 100 bytes
			{
				name = name.substring(1);
				prefix = entry.entryName.substring(0, entry.entryName.length() - name.length());
			}
			
			// пишет данные в поток
			writeField(name, "filename", 100);
			// mode must be at most 8 bytes, or writeField throws.
			writeField(entry.mode, "mode", 8);

			// Seven octal digits plus a NUL fill the 8-byte field.
			writeField("0000000", "uid", 8);
			writeField("0000000", "gid", 8);

			writeNumericField(entry.size, "size", 12);
			writeNumericField((int) (entry.modifiedDate.getTime() / 1000), "time", 12);		// in octal. UTC in seconds

			// toOctalField(checksum, 8) gives seven digits, and writeField adds the NUL.
			writeNumericField(entry.checksum, "checksum", 8);

			// writeByte keeps only the low 8 bits of the char.
			out.writeByte(entry.typeFlag);		// type flag. should be '0' for regular files
			offset++;

			writeField(entry.linkName, "linkname", 100);		// name of the linked file
			// Width 6 is "ustar" plus a NUL.
			writeField("ustar", "magic string", "ustar".length() + 1);		// should be 'ustar'. magic string
			// Two digits fill the field exactly, with no terminator.
			writeField("00", "ustar version", 2);			// magic version string
			
			// write names
			writeField(entry.userName, "user name", 32);		// user name
			writeField(entry.groupName, "group name", 32);		// group name
			writeField(null, "devmajor", 8);
			writeField(null, "devminor", 8);
			
			writeField(prefix, "prefix", 155);

			// pad the header to 512 bytes
			while (offset < 512)
			{
				// The fields end at offset 500, so 12 NULs finish the header.
				out.writeByte(0);
				offset++;
			}
			
			// write data & add padding
			System.out.println("Writing data at offset " + offset);

			// All of content is written but padding is computed from size, so the two must agree
			// to keep blocks aligned.
			out.write(entry.content);
			if (entry.size % 512 != 0)
			{
				for (int size = 512 - entry.size % 512; size > 0; size--)
				{
					out.writeByte(0);
				}
			}
			
			out.flush();
			System.gc();
		}
		
		// A single zero block is written; TarReader stops at the first header whose name starts
		// with NUL.
		writeEndBlock();
		System.out.println("Finished writing archive");
	}
	
	/**
	 * Записывает 512 NULL-байт в поток.
	 * @throws IOException 
	 */
	private void writeEndBlock() throws IOException
	{
		for (int i = 0; i < 512; i++)
		{
			// end of archive: zero-filled block
			out.writeByte(0);
		}
	}
	
	/**
	 * Записывает текстовые данные в поток.
	 * @param value Текстовые данные (пустые они заполняют поле NULL-символами)
	 * @param debugInfo Дополнительная информация для отладки
	 * @param length Длина поля информации, соответствующая стандарту TAR
	 * @throws IOException 
	 */
	private void writeField(String value, String debugInfo, int length) throws IOException
	{
		// Writes exactly length bytes: the UTF-8 value then NULs, or all NULs for null. A value
		// exactly length bytes long gets no terminator.
		System.out.println("Writing " + debugInfo + " at offset " + offset + ": " + value);
		
		// value is null - fill everything with NULL
		int skippedSymbols = length;
		
		if (value != null)
		{
			byte[] chars = value.getBytes("UTF-8");
			
			if (chars.length > length)
			{
				// Oversized values are rejected, not truncated.
				throw new IllegalArgumentException("Value is larger than the field size");
			}
			
			for (int i = 0; i < chars.length; i++)
			{
				out.writeByte(chars[i]);
				offset++;
				skippedSymbols--;
			}
		}
		
		for (int i = 0; i < skippedSymbols; i++)
		{
			out.writeByte(0);
		}
		
		offset += skippedSymbols;
		
		out.flush();
	}
	
	/**
	 * Записывает числовые данные в виде восьмеричного текстового представления в поток
	 * @param value Числовые данные
	 * @param debugInfo Дополнительная информация для отладки
	 * @param length Длина поля информации, соответствующая стандарту TAR
	 * @throws IOException 
	 */
	private void writeNumericField(int value, String debugInfo, int length) throws IOException
	{
		writeField(toOctalField(value, length), debugInfo, length);
	}

	/**
	 * Вычисляет контрольную сумму на основе входящего файла
	 * @param entry
	 * @throws IOException 
	 */
	private void computeChecksum(TarEntry entry) throws IOException
	{
		// NUL padding adds nothing to the sum, so only field contents need to be added.
		int sum = 0;
		
		sum += stringSum(entry.entryName);
		sum += stringSum(entry.mode);
		
		sum += stringSum("0000000");
		sum += stringSum("0000000");

		sum += numericSum(entry.size, 12);
		sum += numericSum((int) (entry.modifiedDate.getTime() / 1000), 12);		// in octal. UTC in seconds

		// The checksum field counts as eight spaces, 8 × 32 = 256.
		sum += 256;	// chksum field is filled with spaces while counting checksum

		sum += (byte) entry.typeFlag;

		sum += stringSum(entry.linkName);
		sum += stringSum("ustar");
		sum += stringSum("00");
		sum += stringSum(entry.userName);
		sum += stringSum(entry.groupName);
		
		entry.checksum = sum;
	}

	/**
	 * Складывает байтовые значения символов строки в одно число
	 * @param data Строка
	 * @return Сумма, 0 для null
	 */
	private static int stringSum(String data) throws IOException
	{
		if (data == null)
		{
			return 0;
		}
		int sum = 0;
		
		byte[] chars = data.getBytes("UTF-8");
		
		for (int i = 0; i < chars.length; i++)
		{
			// Masking with 0xFF makes non-ASCII bytes add 128 to 255 rather than negative values.
			sum += chars[i] & 0xFF;
		}
		
		return sum;
	}
	
	/**
	 * Складывает числовые значения, введенные в файл
	 * @param value Числовые данные
	 * @param length Длина поля
	 * @return Контрольная сумма
	 */
	private int numericSum(int value, int length) throws IOException
	{
		return stringSum(toOctalField(value, length));
	}
	
	/**
	 * Переводит int-данные в соответствии со стандартом TAR в 8-ричную систему.
	 * @param value
	 * @param length Длина поля информации, соответствующая стандарту Tar
	 * @return Строка, содержащая 8-ричные данные, дополненная ведущими нулями до длины length - 1
	 */
	private static String toOctalField(int value, int length)
	{
		// For example, 1000 with length 12 gives "1750" plus 7 leading zeros, "00000001750",
		// leaving one byte for the terminator.
		String octal = Integer.toString(value, 8);
		int leadingZeros = length - 1 - octal.length();		// one byte is the terminator
		
		// There is no padding when the digits already fill length - 1; longer strings are returned
		// as is.
		if (leadingZeros > 0)
		{
			char[] res = new char[leadingZeros];
			
			for (int j = 0; j < res.length; j++)
			{
				res[j] = '0';
			}
			
			octal = new String(res).concat(octal);
		}
		
		return octal;
	}
}
