package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet inside MicroEmulator in the test JVM, as the host does: the game's classes come
 * from the emulator's MIDlet class loader (so the packs load), keys go through the display, and
 * record stores live on disk under user.home. The game's state is read by reflection, since the
 * loaded classes are a second copy of the ones on the test class path.
 */
public final class Emulator
{
	/**
	 * Negative key codes as passed to the display's keyPressed; the pause key used in tests is the
	 * plain code 8.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Built by the first start() in this JVM and reused after that, so later starts only re-init
	 * the MIDlet and never write the JAD again.
	 */
	private static Common common;

	private Emulator()
	{
	}

	/** Deletes the record stores, so the next start is a first start. */
	public static void wipeRecords()
	{
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	/**
	 * Children go first because File.delete fails on a non-empty directory. Its result is ignored,
	 * and a missing path is a no-op because listFiles returns null.
	 */
	private static void delete(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				delete(children[i]);
			}
		}
		f.delete();
	}

	/** The emulator set-up (what its Headless launcher does) with the given launch arguments. */
	public static Common setUp(String[] args)
	{
		final DisplayComponent display = new NoUiDisplayComponent();
		Common emulator = new Common(new EmulatorContext()
		{
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent()
			{
				return display;
			}

			public InputMethod getDeviceInputMethod()
			{
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay()
			{
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager()
			{
				return fontManager;
			}

			public InputStream getResourceAsStream(String name)
			{
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url)
			{
				return false;
			}
		});
		// Arrays.asList is fixed-size, so the copy gives initParams a list it can change.
		List params = new ArrayList(Arrays.asList(args));
		emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		return emulator;
	}

	/**
	 * A class loader that loads the game's classes as the emulator does, so that their resource
	 * reads find the packs, without starting the MIDlet.
	 */
	public static ClassLoader packLoader() throws Exception
	{
		MIDletClassLoader mcl = new MIDletClassLoader(Emulator.class.getClassLoader());
		// A path relative to the working directory, so the tests must run from the project root.
		mcl.addURL(new File("target/classes").toURI().toURL());
		mcl.disableClassPreporcessing(Injected.class);
		mcl.disableClassPreporcessing(MIDletThread.class);
		mcl.disableClassPreporcessing(MIDletTimer.class);
		mcl.disableClassPreporcessing(MIDletTimerTask.class);
		// Resource reads through MIDletResourceLoader go to this loader from now on.
		MIDletResourceLoader.classLoader = mcl;
		return mcl;
	}

	/**
	 * Starts (or restarts) the MIDlet and waits until the game shows a menu screen. The MIDlet is
	 * started by class name, so the JAD properties a host reads from the jar (here MIDlet-Version,
	 * from the build) are given to the emulator as a properties JAD.
	 */
	public static void start() throws Exception
	{
		if (common == null)
		{
			// Written under user.home. If midlet.version is unset, the JAD holds "null" and the
			// about test fails.
			File jad = new File(System.getProperty("user.home"), "program.jad");
			jad.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(jad);
			out.write(("MIDlet-Version: " + System.getProperty("midlet.version") + "\n").getBytes("UTF-8"));
			out.close();
			common = setUp(new String[] { "--rms", "file", "--resizableDevice", "240", "320", "com.ea.nbastreet09.NBAMIDlet",
					"--propertiesjad", jad.getPath() });
		}
		// Restarts the MIDlet on the existing emulator. The wait below also covers the time before
		// a MIDlet is current, because screen() is -1 then.
		common.initMIDlet(true);
		waitFor("a menu screen", new Condition()
		{
			public boolean holds() throws Exception
			{
				return screen() > 0;
			}
		});
	}

	/** A first start on wiped records: the first language, sound on, then the main menu. */
	public static void firstStart() throws Exception
	{
		wipeRecords();
		start();
		// A wiped start shows the language list first; fire takes its first entry.
		waitForScreen(4160);
		key(FIRE);
		waitForScreen(4128);
		// 4128 turns sound on here; mainMenu picks 4129 for sound off.
		choose(4128);
		// Fire steps through the screens that follow until the main menu shows.
		keyUntil(FIRE, 8192);
	}

	/**
	 * Ends a MIDlet left running by an earlier test (which may save its match), wipes the records if asked, then
	 * starts the MIDlet and goes to the main menu with the sound off. The language list shows only if no earlier
	 * start in this JVM chose one.
	 */
	public static void mainMenu(boolean wipe) throws Exception
	{
		if (midlet() != null)
		{
			// destroyApp(true) is unconditional, so a match left running can save itself.
			MIDletBridge.getMIDletAccess(midlet()).destroyApp(true);
		}
		if (wipe)
		{
			wipeRecords();
		}
		start();
		// start() has already waited for some menu, so the language list is either showing now or
		// not shown at all.
		if (screen() == 4160)
		{
			key(FIRE);
		}
		waitForScreen(4128);
		choose(4129);
		keyUntil(FIRE, 8192);
		waitForIdle();
	}

	/** Ends the MIDlet from the main menu through the exit confirm, which saves the records. */
	public static void exit() throws Exception
	{
		// Taken before the exit because the current MIDlet changes once this one ends.
		MIDlet before = midlet();
		choose(8200);
		waitForScreen(8256);
		choose(8256);
		waitFor("the MIDlet to end", new Condition()
		{
			public boolean holds() throws Exception
			{
				return midlet() != before;
			}
		});
	}

	public static MIDlet midlet()
	{
		return MIDletBridge.getCurrentMIDlet();
	}

	/** A class of the game as the emulator loaded it. */
	public static Class game(String name) throws Exception
	{
		return midlet().getClass().getClassLoader().loadClass(name);
	}

	public static Object get(Object target, String name) throws Exception
	{
		// A Class target reads a static field. The loop walks up the superclasses because
		// getDeclaredField sees only the class's own fields. If no class has the field, f stays
		// null and setAccessible throws a NullPointerException.
		Class k = target instanceof Class ? (Class) target : target.getClass();
		Field f = null;
		for (; f == null && k != null; k = k.getSuperclass())
		{
			try
			{
				f = k.getDeclaredField(name);
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		f.setAccessible(true);
		return f.get(target instanceof Class ? null : target);
	}

	/** Sets a public field of the game, as a test's set-up. */
	public static void set(Object target, String name, Object value) throws Exception
	{
		// getField finds public fields only; a non-public one needs getDeclaredField, as setScore
		// does.
		target.getClass().getField(name).set(target, value);
	}

	/**
	 * Calls a method through a method handle: after a few reflective calls on a class, Java 17
	 * generates an accessor class that goes through the MIDlet class loader, which cannot load it.
	 */
	public static Object call(Object target, String name, Class[] types, Object[] args) throws Exception
	{
		Class k = target instanceof Class ? (Class) target : target.getClass();
		Method m = k.getDeclaredMethod(name, types);
		m.setAccessible(true);
		MethodHandle h = MethodHandles.lookup().unreflect(m);
		try
		{
			// A Class target calls a static method through the unbound handle. invokeWithArguments
			// throws Throwable, so checked exceptions and errors pass through unchanged and
			// anything else is wrapped.
			return (target instanceof Class ? h : h.bindTo(target)).invokeWithArguments(args);
		}
		catch (Exception e)
		{
			throw e;
		}
		catch (Error e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The menu the game shows, or null during a match. */
	public static Object menu() throws Exception
	{
		return midlet() == null ? null : get(game("unnamed.GameCanvas"), "activeMenu");
	}

	/** The id of the screen the menu shows, or -1 when no menu is up. */
	public static int screen() throws Exception
	{
		Object menu = menu();
		// When no MIDlet is running, menu() is null, so this returns -1.
		return menu == null ? -1 : ((Integer) get(menu, "screenState")).intValue();
	}

	/** Whether a record store of that name was written to disk. */
	public static boolean records(String name)
	{
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		// Any suite directory counts. Record stores are files named after the store with ".rs"
		// appended.
		for (int i = 0; suites != null && i < suites.length; i++)
		{
			if (new File(suites[i], name + ".rs").exists())
			{
				return true;
			}
		}
		return false;
	}

	/** The item id the menu has selected, in whichever panel takes the keys. */
	public static int selected() throws Exception
	{
		Object menu = menu();
		if (((Boolean) get(menu, "usingMenuPanel")).booleanValue())
		{
			Object panel = get(menu, "menuPanel");
			// Menu-panel items take three ints each with the id at offset 1. For example,
			// selectedIndex 2 reads itemData[7].
			return ((int[]) get(panel, "itemData"))[3 * ((Integer) get(panel, "selectedIndex")).intValue() + 1];
		}
		return ((Integer) call(get(menu, "mainPanel"), "getSelectedItemId", new Class[0], new Object[0])).intValue();
	}

	/** Moves down the menu to the item and selects it. */
	public static void choose(int item) throws Exception
	{
		// At most 12 downs. If the item is never reached, the assert fails rather than pressing
		// fire on the wrong item.
		for (int i = 0; i < 12 && selected() != item; i++)
		{
			key(DOWN);
		}
		assertEquals(item, selected());
		key(FIRE);
	}

	public static int setting(int index) throws Exception
	{
		return ((int[]) get(game("unnamed.GameCanvas"), "settingsValues"))[index];
	}

	/**
	 * Presses and releases a key through the display, gives the game thread time to react, then
	 * waits until its key queue is empty and the frame that took the key has ended.
	 */
	public static void key(int code) throws Exception
	{
		// The menu swallows keys while a panel slides, so a key sent earlier would be lost.
		waitForIdle();
		final Class canvas = game("unnamed.GameCanvas");
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
		display.keyPressed(code);
		// These pauses are timing margins that give the game thread time to see the press and then
		// act on the release.
		Thread.sleep(80);
		display.keyReleased(code);
		Thread.sleep(250);
		waitFor("the key queue to empty", new Condition()
		{
			public boolean holds() throws Exception
			{
				return ((Integer) get(canvas, "queueCount")).intValue() == 0;
			}
		});
		// Taking the game's lock waits out a frame in progress. The empty body is all that is
		// needed.
		synchronized (get(canvas, "lock"))
		{
		}
	}

	/** Presses a key until the menu shows the given screen, or fails after a few tries. */
	public static void keyUntil(final int code, final int target) throws Exception
	{
		for (int i = 0; i < 12 && screen() != target; i++)
		{
			key(code);
		}
		waitForScreen(target);
	}

	public static void waitForScreen(final int target) throws Exception
	{
		waitFor("screen " + target, new Condition()
		{
			public boolean holds() throws Exception
			{
				return screen() == target;
			}
		});
	}

	/** Waits until the menu takes keys: it swallows them while a panel slides. */
	static void waitForIdle() throws Exception
	{
		waitFor("the menu to stop sliding", new Condition()
		{
			public boolean holds() throws Exception
			{
				Object menu = menu();
				return menu == null || !((Boolean) get(get(menu, "mainPanel"), "animating")).booleanValue()
						&& !((Boolean) get(get(menu, "menuPanel"), "scrollActive")).booleanValue()
						&& ((Integer) get(menu, "pendingScreen")).intValue() == -1 && !sliding(menu, "primaryMenu", 20480, 28672)
						&& !sliding(menu, "secondaryMenu", 20576, 28704);
			}
		});
	}

	/** Whether a card board of the team or challenge screens slides: the menu swallows keys until it stops. */
	private static boolean sliding(Object menu, String board, int teamScreen, int challengeScreen) throws Exception
	{
		Object cards = get(menu, board);
		int screen = screen();
		// Card boards are only checked on their own screens, and a board may be null.
		return (screen == teamScreen || screen == challengeScreen) && cards != null && ((Boolean) get(cards, "animating")).booleanValue();
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception
	{
		// A 60-second cap per wait, polled every 50 ms. The failure message calls screen(), which
		// reads state by reflection again.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
			}
			Thread.sleep(50);
		}
	}
}
