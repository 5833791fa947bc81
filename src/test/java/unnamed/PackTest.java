/*
 * Starts the emulator with in-memory record stores and loads Utility and LanguageLoader through
 * the pack loader, so packs are read as the game reads them. For each ".v" file in the resources,
 * the first int gives the entry count, and each entry is decoded by kind: PNG images, frame data
 * listed in frames.txt, pack 5 through EventQueue.setup, and pack 12 as palettes; any other entry
 * is only read. Then both languages must yield every text id from 0 to 261.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Every entry of every pack, read and decoded through the game's own loader as the host loads it. */
public class PackTest
{
	@Test
	public void everyPackEntryDecodes() throws Exception
	{
		Emulator.setUp(new String[] { "--rms", "memory" });
		ClassLoader mcl = Emulator.packLoader();
		Class utility = mcl.loadClass("unnamed.Utility");
		Class loader = mcl.loadClass("unnamed.LanguageLoader");
		// The buffer is sized to the largest pack allowed by the check below.
		TextTest.call(utility, "setResourceBufferSize", Integer.valueOf(50000));
		String frameIds = new String(Files.readAllBytes(Paths.get("tools/packs/frames.txt")), "UTF-8");

		Object events = mcl.loadClass("unnamed.EventQueue").newInstance();
		File[] packs = new File("src/main/resources").listFiles();
		int entries = 0;
		for (int p = 0; p < packs.length; p++)
		{
			String name = packs[p].getName();
			if (!name.endsWith(".v"))
			{
				continue;
			}
			assertTrue(name, packs[p].length() <= 50000);
			// For example, "12.v" gives pack 12.
			int pack = Integer.parseInt(name.substring(0, name.length() - 2));
			DataInputStream in = new DataInputStream(new FileInputStream(packs[p]));
			int count = in.readInt();
			in.close();
			for (int e = 0; e < count; e++, entries++)
			{
				// The id packs the pack number above the entry index; pack 5, entry 3 gives 5 << 8
				// | 3 = 1283.
				Integer id = Integer.valueOf(pack << 8 | e);
				byte[] data = (byte[]) TextTest.call(utility, "readResourceBytes", id);
				// Bytes 1 to 3 of a PNG file spell "PNG".
				if (data.length > 4 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
				{
					assertNotNull(name + " " + e, TextTest.call(utility, "loadImage", id, Boolean.FALSE));
				}
				else if (frameIds.contains("fd " + id + " "))
				{
					assertNotNull(name + " " + e, TextTest.call(utility, "loadFrameData", id, Boolean.FALSE));
				}
				else if (pack == 5)
				{
					// For pack 5 the check is only that setup does not throw.
					Emulator.call(events, "setup", new Class[] { int.class, short[].class }, new Object[] { id, new short[128] });
				}
				else if (pack == 12)
				{
					assertNotNull(name + " " + e, TextTest.call(utility, "loadPalette", id));
				}
			}
		}
		assertTrue(entries > 200);

		// Id 264 is pack 1, entry 8 (1 << 8 | 8).
		int languages = ((Integer) TextTest.call(loader, "readLanguageCount", TextTest.call(utility, "readResourceBytes", Integer.valueOf(264)))).intValue();
		assertEquals(2, languages);
		for (int l = 0; l < languages; l++)
		{
			TextTest.call(loader, "selectLanguage", Integer.valueOf(l));
			// Each language's text pack must be loaded before findText is called.
			TextTest.call(loader, "loadTextPack", Integer.valueOf(1));
			for (int id = 0; id <= 261; id++)
			{
				assertNotNull(l + " " + id, TextTest.call(loader, "findText", Integer.valueOf(id), null));
			}
		}
	}
}
