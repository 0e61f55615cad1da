package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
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
		byte[] archive = new byte[6144];
		try (InputStream in = getClass().getResourceAsStream("theme.thm"))
		{
			new DataInputStream(in).readFully(archive);
		}
		archive[0] = 't';	// "Theme.xml" becomes "theme.xml", the stored checksum stays
		new TarReader(new DataInputStream(new ByteArrayInputStream(archive)), false);
	}

	@Test
	public void longNameRoundTripsThroughThePrefix() throws Exception
	{
		StringBuffer name = new StringBuffer();
		while (name.length() < 130)
		{
			name.append("folder/");
		}
		name.append("Bg.png");
		Vector entries = new Vector();
		entries.addElement(new TarEntry(name.toString(), 2, new Date(0), "K750", "bg".getBytes()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new TarWriter(new DataOutputStream(bytes), entries).writeArchive();

		TarReader reader = new TarReader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false);
		assertEquals(name.toString(), reader.getNames().firstElement());
		assertEquals("bg", new String(((TarEntry) reader.entries.firstElement()).content));
	}

	@Test(expected = IllegalArgumentException.class)
	public void sortingRefusesNonStrings()
	{
		Vector list = new Vector();
		list.addElement("b.png");
		list.addElement(new Integer(1));
		StringUtils.sortStrings(list);
	}
}
