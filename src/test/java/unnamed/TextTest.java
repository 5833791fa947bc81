/*
 * Tests the game's Text buffer and the LanguageLoader that it reads through the emulator's pack
 * loader. call finds a public method by name and argument count and invokes it through a method
 * handle, which the pack-loader tests also use. The loader must be initialised, given a language
 * count and a language, and have its text pack loaded before texts are looked up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.Test;

public class TextTest
{
	@Test
	public void appendsChangeTheTextAndCharAtPastTheEndIsZero()
	{
		Text text = new Text("Q");
		// Each append returns the same Text, so the chain edits one object.
		assertSame(text, text.append(' ').appendNumber(-3).append(new Text("x")).append("yz"));
		assertEquals("Q -3xyz", text.toString());
		assertEquals('z', text.charAt(6));
		// Reading at or past the length gives '\0' instead of throwing, even on an empty Text.
		assertEquals('\0', text.charAt(7));
		assertEquals('\0', new Text().charAt(0));
	}

	/** Calls a static method of the loader copy that reads the packs through the emulator's class loader. */
	static Object call(Class k, String name, Object... args) throws Exception
	{
		Method[] methods = k.getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			// Only the name and argument count are matched; the first public method that fits is
			// used.
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length)
			{
				try
				{
					// a method handle: reflective calls repeated many times fail under the MIDlet class loader
					return MethodHandles.lookup().unreflect(methods[i]).invokeWithArguments(args);
				}
				catch (Throwable e)
				{
					// Any Throwable from the call is wrapped in an Exception.
					throw new Exception(e);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static String text(Class loader, int id) throws Exception
	{
		// The second argument is passed as null.
		Object text = call(loader, "findText", Integer.valueOf(id), null);
		return text == null ? null : text.toString();
	}

	@Test
	public void lookupsAreFreshAndFollowTheSelectedLanguage() throws Exception
	{
		ClassLoader mcl = Emulator.packLoader();
		Class utility = mcl.loadClass("unnamed.Utility");
		Class loader = mcl.loadClass("unnamed.LanguageLoader");
		call(utility, "setResourceBufferSize", Integer.valueOf(50000));
		call(loader, "init", (Object) null);
		call(loader, "readLanguageCount", call(utility, "readResourceBytes", Integer.valueOf(264)));
		call(loader, "selectLanguage", Integer.valueOf(0));
		call(loader, "loadTextPack", Integer.valueOf(1));

		String first = text(loader, 1);
		assertNotNull(first);
		Object one = call(loader, "findText", Integer.valueOf(1), null);
		// Changing the returned Text must leave later lookups of id 1 unchanged, so each lookup
		// gives a fresh copy.
		one.getClass().getMethod("append", String.class).invoke(one, "!");
		assertEquals(first, text(loader, 1));
		// An id with no text gives null.
		assertNull(text(loader, Short.MAX_VALUE));
		// Another language gives its own name (id 0) but no other text.
		assertFalse(call(loader, "createText", Byte.valueOf((byte) 1), Integer.valueOf(0), null).toString().equals(
			call(loader, "createText", Byte.valueOf((byte) 0), Integer.valueOf(0), null).toString()));
		assertNull(call(loader, "createText", Byte.valueOf((byte) 1), Integer.valueOf(1), null));

		// An unknown language must return false and leave the load count as it was; a valid switch
		// adds one load and changes text 1.
		Object count = call(loader, "getLoadCount");
		assertEquals(Boolean.FALSE, call(loader, "selectLanguage", Integer.valueOf(99)));
		assertEquals(count, call(loader, "getLoadCount"));
		assertEquals(Boolean.TRUE, call(loader, "selectLanguage", Integer.valueOf(1)));
		assertEquals(((Integer) count).intValue() + 1, ((Integer) call(loader, "getLoadCount")).intValue());
		assertFalse(first.equals(text(loader, 1)));
	}
}
