/*
 * Checks the tar and sorting rules directly, with no emulator. The tests read resource archives
 * into byte arrays, damage single fields, and write archives to memory, then read them back
 * through TarReader in its normal (false) or shock (true) mode.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules that the jobs rest on: the Tar headers and the sorting of file names.
 */
public class TarRulesTest
{
	@Test(expected = TarException.class)
	public void damagedHeaderFailsTheChecksum() throws Exception
	{
		// Only the first 6144 bytes are read; readFully fails if the resource is shorter.
		byte[] archive = resource("theme.thm", 6144);
		archive[0] = 't';	// "Theme.xml" becomes "theme.xml", the stored checksum stays
		new TarReader(new DataInputStream(new ByteArrayInputStream(archive)), false);
	}

	@Test
	public void shockReadingTakesAShortSizeField() throws Exception
	{
		byte[] archive = resource("old.tar", 2048);
		// Bytes 124 to 135 hold the header's 12-byte size field.
		Arrays.fill(archive, 124, 136, (byte) 0);
		archive[124] = '3';	// the size "00000000003" left-justified, as "3" and NULs
		// Only the shock reading (true) accepts the short size field.
		TarReader reader = new TarReader(new DataInputStream(new ByteArrayInputStream(archive)), true);
		assertEquals("old", new String(((TarEntry) reader.entries.firstElement()).content));
	}

	@Test
	public void longNameRoundTripsThroughThePrefix() throws Exception
	{
		StringBuffer name = new StringBuffer();
		while (name.length() < 130)
		{
			// 22 passes make 132 characters, or 242 bytes, and "Фон.png" adds 10, giving 252: too
			// long for the 100-byte name field, but within name plus prefix.
			name.append("папка/");	// two bytes a letter in UTF-8
		}
		name.append("Фон.png");
		Vector entries = new Vector();
		entries.addElement(new TarEntry(name.toString(), 2, new Date(0), "K750", "bg".getBytes()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new TarWriter(new DataOutputStream(bytes), entries).writeArchive();
		// The first 100 bytes are the name field, and only the name's tail is stored there.
		assertTrue(name.toString().endsWith(new String(bytes.toByteArray(), 0, 100, "UTF-8").trim()));

		TarReader reader = new TarReader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false);
		assertEquals(name.toString(), reader.getNames().firstElement());
		assertEquals("bg", new String(((TarEntry) reader.entries.firstElement()).content));
	}

	@Test(timeout = 10000)
	public void readErrorsStopBothReadings() throws Exception
	{
		InputStream failing = new InputStream()
		{
			public int read() throws IOException
			{
				throw new IOException("card removed");
			}
		};
		// Both reading modes must pass the IOException on; the timeout turns an endless retry into
		// a failure.
		for (boolean raw : new boolean[] {false, true})
		{
			try
			{
				new TarReader(new DataInputStream(failing), raw);
				fail("read without its stream");
			}
			catch (IOException expected)
			{
				// the reading stops with the error
			}
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void sortingRefusesNonStrings()
	{
		Vector list = new Vector();
		list.addElement("b.png");
		// A non-String element makes sortStrings throw IllegalArgumentException.
		list.addElement(new Integer(1));
		StringUtils.sortStrings(list);
	}

	private byte[] resource(String name, int length) throws Exception
	{
		byte[] bytes = new byte[length];
		try (InputStream in = getClass().getResourceAsStream(name))
		{
			new DataInputStream(in).readFully(bytes);
		}
		return bytes;
	}
}
