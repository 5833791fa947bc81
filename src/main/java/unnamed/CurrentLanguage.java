package unnamed;

///////////////////////////////////////////////////////////////////////////////
//
// The index the text engine reads by: the current language of LanguageLoader.
// getText(getIndex(), 1, null) is text 1 of that language, the heading of the
// language lists.

public final class CurrentLanguage
{
	public static int getIndex()
	{
		return LanguageLoader.language;
	}

	public static void setIndex(int index)
	{
		LanguageLoader.language = index;
	}

	public static Text getText(int index, int id, Object args)
	{
		// The index is cast to byte, so values outside -128..127 wrap, e.g. 300 becomes 44.
		return LanguageLoader.createText((byte) index, id, args);
	}
}
