package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

///////////////////////////////////////////////////////////////////////////////
//
// The text engine: the language table (id 264) and the strings of the current
// language (text pack id 512+L). Texts are handed out as fresh Text objects,
// since callers append to them. The Object arguments are unused (always null).

public final class LanguageLoader
{
	// The text pack of language L is resource 512+L ("/2.v", entry L).
	private static final int TEXT_PACK_BASE = 512;

	private static String[] names;
	private static String[] locales;
	private static String[] texts;
	// The current language, -1 before one is selected; CurrentLanguage's index.
	static int language;
	// The pack asked for by loadTextPack, 0 while none is loaded.
	private static int loadedPack;
	private static int loadCount;
	private static Graphics graphics;

	public static void init(MIDlet midlet)
	{
		names = locales = texts = null;
		language = -1;
		loadedPack = 0;
		loadCount = 0;
	}

	/**
	 * Reads the language table, id 264: byte N; N x { UTF name, UTF locale }.
	 */
	public static int readLanguageCount(byte[] data) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// The count is one signed byte, so the table holds at most 127 languages.
		int count = in.readByte();
		names = new String[count];
		locales = new String[count];

		for (int i = 0; i < count; i++)
		{
			names[i] = in.readUTF();
			locales[i] = in.readUTF();
		}

		return count;
	}

	/**
	 * A saved language in range is kept. Otherwise the language whose locale starts the phone's
	 * locale (microedition.locale) is proposed as -1 - n, or language 0 as -1.
	 */
	public static int resolveLanguage(int saved)
	{
		if (saved >= 0 && saved < names.length)
		{
			return saved;
		}

		String phone = System.getProperty("microedition.locale");

		if (phone != null)
		{
			for (int i = 0; i < locales.length; i++)
			{
				// The first matching locale in table order wins.
				if (phone.startsWith(locales[i]))
				{
					// Language 2, for example, comes back as -3. Language 0 gives -1, the same
					// value as no match.
					return -1 - i;
				}
			}
		}

		return -1;
	}

	/**
	 * Makes index the current language and reloads the text pack if one was loaded. Returns
	 * false, changing nothing, for an index out of range.
	 */
	public static boolean selectLanguage(int index) throws IOException
	{
		if (index < 0 || index >= names.length)
		{
			return false;
		}

		language = index;

		if (loadedPack != 0)
		{
			// The pack is reloaded so that its strings follow the new language.
			loadTextPack(loadedPack);
		}

		return true;
	}

	/**
	 * Loads the strings of the current language. The game has one text pack, 1, at id 512+L:
	 * short count; count x UTF, string i being text id i.
	 */
	public static void loadTextPack(int pack) throws IOException
	{
		// The resource depends only on language, and pack is just recorded, so a language must be
		// selected first.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Utility.readResourceBytes(TEXT_PACK_BASE + language)));
		String[] strings = new String[in.readShort()];

		for (int i = 0; i < strings.length; i++)
		{
			strings[i] = in.readUTF();
		}

		// texts changes only after the whole pack has been read, so a read that throws leaves the
		// earlier strings in place.
		texts = strings;
		loadedPack = pack;
		loadCount++;
	}

	public static int getLoadCount()
	{
		return loadCount;
	}

	/**
	 * Text id of the current language, or null if the pack has no such id.
	 */
	public static Text findText(int id, Object args)
	{
		if (texts == null || id >= texts.length)
		{
			return null;
		}

		return new Text(texts[id]);
	}

	/**
	 * Text id of language lang: id 0 is the language's own name (from the table); other ids exist
	 * only for the current language.
	 */
	public static Text createText(byte lang, int id, Object args)
	{
		if (lang < 0 || lang >= names.length)
		{
			return null;
		}

		if (id == 0)
		{
			return new Text(names[lang]);
		}

		return lang == language ? findText(id, args) : null;
	}

	public static void setGraphics(Graphics g)
	{
		graphics = g;
	}
}
