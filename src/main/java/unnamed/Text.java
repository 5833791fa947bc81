package unnamed;

///////////////////////////////////////////////////////////////////////////////
//
// A text value, shown through Font. The appends change this text and return it
// (GameData builds its codes this way), so LanguageLoader hands out a fresh object
// for every request.

public final class Text
{
	private StringBuffer text;

	public Text()
	{
		this.text = new StringBuffer();
	}

	public Text(String text)
	{
		this.text = new StringBuffer(text);
	}

	public final Text append(String s)
	{
		this.text.append(s);
		return this;
	}

	public final Text append(Text other)
	{
		// The other text is copied as it stands now, so appending a text to itself doubles it once
		// and later changes to other don't show here.
		this.text.append(other.toString());
		return this;
	}

	public final Text append(char c)
	{
		this.text.append(c);
		return this;
	}

	public final Text appendNumber(int n)
	{
		this.text.append(n);
		return this;
	}

	/**
	 * Returns '\0' past the end, so charAt(0) tells an empty text.
	 */
	public final char charAt(int index)
	{
		return index < this.text.length() ? this.text.charAt(index) : '\0';
	}

	public final Text slice(int start, int end)
	{
		// substring throws when start > end or end is past the length; the slice is a separate
		// text.
		return new Text(this.text.toString().substring(start, end));
	}

	public final String toString()
	{
		return this.text.toString();
	}
}
