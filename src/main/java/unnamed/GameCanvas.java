/*
 * Runs the game on its own loop thread and sends platform events to whichever of the open menu,
 * the running match or the startup loader owns the screen at the time. Key presses and releases
 * wait in a 16-slot ring queue and are drained at the start of each frame. The frame update and
 * paint both take the shared lock, so state is never updated while it is being drawn. Hide and
 * show notifications only set flags, which the loop applies between frames. The class also keeps
 * settings, profile, achievements and an unfinished match as single-record stores through Utility,
 * and runs the music countdown and the queue of achievement notices.
 */
package unnamed;

import com.ea.nbastreet09.NBAMIDlet;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * One instance is expected: the constructor stores it in the static instance field, and most state
 * is static so that screens can reach it through class methods.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Static, although the constructor assigns it through this; errors anywhere in the class are
     * reported by setting its errorMessage and calling showError.
     */
    public static NBAMIDlet midlet;

    /**
     * Holds up to five unlocked achievement bits waiting to be shown, packed at the front, with -1
     * marking an empty slot. pushAchievement appends to it and pollAchievement shifts the rest
     * forward.
     */
    public int[] achievementQueue = new int[5];

    /**
     * Record-store names indexed by saveSlot; the constructor fills all three entries.
     */
    private static String[] saveFileNames;

    public static int screenWidth;
    public static int screenHeight;

    public static GameCanvas instance;

    /**
     * paused is the state the loop has applied. pauseRequested and resumeRequested are set from
     * the notification callbacks and cleared by applyPause and applyResume on the loop thread.
     */
    private static boolean paused;
    private static boolean pauseRequested;
    private static boolean resumeRequested;
    /**
     * Once set by onStop, the run loop ends at its next check.
     */
    public static boolean exiting;

    /**
     * Held by the frame update in run and by paint, so the screen Surface and game state are never
     * changed while they are being drawn.
     */
    private static Object lock = new Object();

    public static Surface screen = null;
    private static Graphics currentGraphics = null;

    /**
     * keyQueue holds the mapped key data, with the high bit set for releases, and platformKeyQueue
     * holds the raw key code at the same slot. queueHead is the oldest slot and queueCount the
     * number filled; both are guarded by locking keyQueue.
     */
    private static int[] keyQueue = new int[0x10];
    private static int[] platformKeyQueue = new int[0x10];
    private static int queueHead;
    private static int queueCount;

    private static int languageCount;
    private static Text[] languageNames;
    /**
     * Startup progress: stages 0 to 12 each load one class and move the loading bar along, out of
     * 13; on reaching 13 the language menu opens and the counter stays there.
     */
    public static int stage = 0;
    private static Rect loadingBar = new Rect();
    private static boolean musicPlaying = false;
    /**
     * -1 means no music countdown is running. Otherwise it counts milliseconds up to 500, or up to
     * 3000 after a resume (musicResuming), before updateMusic runs.
     */
    public static int musicTimer = -1;
    public static boolean musicResuming = false;
    public static int currentMusicId = -1;
    /**
     * Clock seen on the first update (MatchScreen resets it when a match has loaded), used as the
     * base for the music timer step.
     */
    public static int startTime = -1;
    public static int previousMusicId = -1;
    /**
     * loadFonts fills slots 0, 1, 3, 4 and 5, and getFont indexes this array directly.
     */
    private static Font[] fonts = new Font[6];
    private static boolean gameLoaded;
    private static boolean newGame;
    private static GameData gameData;
    private static MatchScreen match;
    private static int teamA;
    private static int teamB;
    /**
     * Non-zero when the caller of startGame asked for the team order to be reversed.
     */
    private static int swapStart;
    /**
     * Fifteen ints stored in settings.dat. Index 0 must be 46 for a stored record to be accepted,
     * and index 7 is read as the music on/off switch.
     */
    private static int[] settingsValues;
    /**
     * Chooses the saveFileNames entry. Slot 1 also changes how startGame picks teams and which
     * bias startOrRestoreMatch passes.
     */
    private static int saveSlot;
    private AchievementData achievements;
    public int selectedIndex;
    public int previousSelection;
    /**
     * Next loading tip to show (text 195 + tipIndex). -1 until the first match reads it from
     * setting 14, which keeps it between runs.
     */
    public int tipIndex = -1;
    public boolean gameSaved;
    public boolean skipRepaint = false;
    public static boolean musicMuted = false;
    public static boolean isHidden = false;
    /**
     * Sizes saveFileNames in the constructor.
     */
    private static int saveSlotCount = 3;
    private static int menuDepth = 6;
    private static int seedA = 838965;
    private static int seedB = 499384;
    private static int seedC = 7990;
    /**
     * Caps the per-frame step added to musicTimer, in milliseconds.
     */
    private static int maxMusicDelta = 200;
    public static int inGameMusicId = -1;
    /**
     * When non-null it takes key input, frame updates and drawing ahead of the match.
     */
    private static GameScreen activeMenu;
    public static int language;    

    /**
     * Only records the screen size and resets fields. Resources, saved data and the loop thread
     * all wait for initialize.
     */
    public GameCanvas(NBAMIDlet midlet, Display display)
    {
        this.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();
        saveFileNames = new String[saveSlotCount];
        saveFileNames[0] = "exhibition.nba";
        saveFileNames[1] = "challenge.nba";
        saveFileNames[2] = "tutorial.nba";
        achievements = new AchievementData();

        // -1 is the empty marker that pollAchievement, peekAchievement and unlockAchievement test
        // for.
        for (int iLoop = 0; iLoop < 5; iLoop++)
        {
            achievementQueue[iLoop] = -1;
        }

        this.previousSelection = -1;
        this.selectedIndex = -1;
        musicPlaying = false;
        musicTimer = -1;
        musicResuming = false;
        currentMusicId = -1;
        startTime = -1;
        isHidden = false;
    }

    /**
     * The order matters. Defaults are in place before loading, so loadSettings has an array to
     * fill and language has a value. loadConfig must come before initLanguages because it sets
     * languageCount. The loop thread starts last, after all data is loaded; if any step throws,
     * the thread is not started and the error is shown (code 2 for out of memory, 1 for anything
     * else).
     */
    public final void initialize()
    {
        Utility.setResourceBufferSize(50000);
        Utility.seedRandom((int)System.currentTimeMillis());
        saveSlot = 0;
        gameData = new GameData();
        resetSettings();
        try
        {
            // A failed gameData load only reports an error; the rest of startup still runs.
            if (!gameData.load(instance))
            {
                midlet.errorMessage = "Game.init";
                midlet.showError(1);
            }

            // When no valid record exists, loadSettings has already restored the defaults, and
            // writing them now leaves a valid record for the next start.
            if (!loadSettings())
            {
                saveSettings();
            }

            loadConfig();
            // initLanguages uses languageCount from loadConfig and the language value read by
            // loadSettings.
            initLanguages();

            // With no stored profile, cards 30 to 33 get their default rosters and the four
            // challenge entries are marked not completed.
            if (!loadProfile())
            {
                for (int iLoop = 0; iLoop < 4; iLoop++)
                {
                    gameData.initCard(30 + iLoop, true);
                    gameData.save.unlocked[iLoop] = false;
                }
            }

            // A false result can come from a missing record, a bad header or a read error; each
            // case leaves the counters reset here.
            if (!loadAchievements())
            {
                resetAchievements();
            }

            // From here on, run owns the frame updates.
            new Thread(this).start();
        }
        catch (OutOfMemoryError ex)
        {
            midlet.errorMessage = "onStart " + ex.getClass().getName();
            midlet.showError(2);
        }
        catch (Throwable ex)
        {
            midlet.errorMessage = "onStart " + ex.getClass().getName();
            midlet.showError(1);
        }
    }

    /**
     * Music is stopped and settings and achievements are saved before the match and profile. Those
     * two save methods catch their own exceptions. Errors from the match and profile saves are
     * swallowed, so releasing sounds, stopping vibration and setting exiting still happen.
     */
    public final void onStop()
    {
        stopMusic();
        saveSettings();
        saveAchievements();
        try
        {
            // saveCurrentGame reads match without checking it for null, so this check is
            // required.
            if (match != null)
            {
                saveCurrentGame();
            }

            saveProfile();
        }
        catch (Throwable ex) {}

        releaseSound();
        DeviceControl.stopVibra();
        exiting = true;
    }

    public static void requestResume()
    {
        resumeRequested = true;
    }

    public static void requestPause()
    {
        pauseRequested = true;
    }

    /**
     * isHidden is set before the menu or match is told, so dispatchKey drops any key still in the
     * queue until showNotify clears the flag. The pause itself happens later, on the loop thread.
     */
    public final void hideNotify()
    {
        requestPause();

        try
        {
            isHidden = true;

            if (activeMenu != null)
            {
                // With a menu open, only the menu is told; a match behind it gets no state change
                // here.
                activeMenu.switchState(40960);
            }
            else if (match != null && !match.overlayActive)
            {
                match.changeState(11);
            }
        }
        catch (Exception ex)
        {
            midlet.errorMessage = "run " + ex.getClass().getName();
            midlet.showError(1);
        }
    }

    /**
     * Only flags the resume; the loop applies it once isShown reports true.
     */
    public final void showNotify()
    {
        requestResume();
        isHidden = false;
    }

    /**
     * Repeated requests while already paused only clear the flag, so sound is stopped and
     * match.onHide is called once per pause.
     */
    private static void applyPause() throws IOException
    {
        pauseRequested = false;

        if (!paused)
        {
            paused = true;
            Utility.stopSound();
            stopMusic();

            if (match != null)
            {
                match.onHide();
            }
        }
    }

    /**
     * Restarts the music countdown with musicResuming set, so music comes back after 3000 ms
     * instead of 500. This happens only for a match with no overlay; a menu gets no countdown
     * here.
     */
    private static void applyResume() throws IOException
    {
        resumeRequested = false;

        if (paused)
        {
            paused = false;

            if (match != null && !match.overlayActive)
            {
                musicTimer = 0;
                musicResuming = true;
            }

            if (match != null)
            {
                match.onShow();
            }
        }
    }

    /**
     * On each pass the loop either sleeps while paused, or under the lock applies a pending pause
     * (skipping the frame) or a pending resume, then updates the frame timer, drains the keys and
     * updates the frame. Errors inside a frame are reported but do not end the loop.
     */
    public final void run()
    {
        while (!exiting)
        {
            // While paused with nothing requested, the loop only sleeps 10 ms: no update and no
            // repaint. A resume waits until the canvas is shown, since showNotify comes just before
            // that and the check below would pause it again.
            if (paused && !(resumeRequested && isShown()) && !pauseRequested)
            {
                Utility.sleep(10L);
            }
            else
            {
                // A canvas that stops being shown without a hideNotify call is paused as well, on
                // this same pass.
                if (!paused && !isShown())
                {
                    requestPause();
                }

                synchronized (lock)
                {
                    try
                    {
                        if (pauseRequested)
                        {
                            applyPause();
                            // continue skips the repaint and yield, so the next pass starts with
                            // paused set and goes into the sleep branch.
                            continue;
                        }

                        if (resumeRequested && isShown())
                        {
                            applyResume();
                        }

                        Utility.updateFrameTimer();
                        processKeyQueue();
                        updateFrame();
                    }
                    catch (OutOfMemoryError ex)
                    {
                        midlet.errorMessage = "run " + ex.getClass().getName();
                        midlet.showError(2);
                    }
                    catch (Throwable ex)
                    {
                        midlet.errorMessage = "run " + ex.getClass().getName();
                        midlet.showError(1);
                    }
                }

                // Screens can set skipRepaint to leave the last drawn frame in place. repaint is
                // called outside the lock because paint takes the same lock.
                if (!skipRepaint)
                {
                    repaint();
                }

                Thread.yield();
            }
        }
    }

    /**
     * Draws only the match, even when a menu is open; drawFrame is what gives the menu priority.
     */
    public static void renderGame()
    {
        LanguageLoader.setGraphics(screen.graphics);

        if (match != null)
        {
            match.paint(screen);
        }
    }

    /**
     * The Surface wrapper is rebuilt when the Graphics object or the screen height changes, so
     * rotation or a new graphics context gets a correctly sized target. currentGraphics is only
     * stored on first creation, so a later change of Graphics calls reset on every paint.
     */
    public final void paint(Graphics g)
    {
        synchronized (lock)
        {
            if (screen == null || currentGraphics != g || getScreenHeight() != screen.height)
            {
                if (screen == null)
                {
                    currentGraphics = g;
                    screen = new Surface(g, getScreenWidth(), getScreenHeight());
                }
                else
                {
                    screen.reset(g, getScreenWidth(), getScreenHeight());
                }
            }

            // The clip is reset to the whole canvas on every paint, so a clip left by the previous
            // frame does not cut into this one.
            screen.setClip(0, 0, getScreenWidth(), getScreenHeight());
            screen.prepare();
            drawFrame();
        }
    }

    /**
     * Only the cached fields change. paint reads the canvas size directly and rebuilds the Surface
     * when the height no longer matches.
     */
    public final void sizeChanged(int w, int h)
    {
        screenWidth = w;
        screenHeight = h;
    }

    public static int getScreenWidth()
    {
        return instance.getWidth();
    }

    public static int getScreenHeight()
    {
        return instance.getHeight();
    }

    /**
     * Presses that arrive while paused are dropped, not queued, so no stale input is handled after
     * a resume.
     */
    public final void keyPressed(int keyCode)
    {
        if (paused)
        {
            return;
        }

        enqueueKey(Utility.mapKeyCode(keyCode), keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        if (paused)
        {
            return;
        }

        // The high bit marks a key release
        // Releases come out of the queue through dispatchKeyRelease with this bit cleared, so they
        // never reach the press handlers.
        enqueueKey(Utility.mapKeyCode(keyCode) | 0x80000000, keyCode);
    }

    /**
     * When 16 events are already waiting, the new one is dropped. The write slot is head plus
     * count, wrapped at 16: with head 14 and count 3 the event goes to slot 1.
     */
    private static void enqueueKey(int keyData, int platformKey)
    {
        synchronized (keyQueue)
        {
            if (queueCount < 0x10)
            {
                int slot = (queueHead + queueCount) % 0x10;
                keyQueue[slot] = keyData;
                platformKeyQueue[slot] = platformKey;
                queueCount++;
            }
        }
    }

    /**
     * Only head and count decide what is read, so the slot contents can stay as they are.
     */
    public static void clearKeyQueue()
    {
        synchronized (keyQueue)
        {
            queueHead = 0;
            queueCount = 0;
        }
    }

    /**
     * Each event is taken under the queue lock and dispatched outside it, so the key callbacks can
     * keep adding events while handlers run.
     */
    private static void processKeyQueue() throws IOException
    {
        while (true)
        {
            int keyData = 0;
            int platformKey = 0;

            synchronized (keyQueue)
            {
                if (queueCount > 0)
                {
                    keyData = keyQueue[queueHead];
                    platformKey = platformKeyQueue[queueHead];
                    queueCount--;
                    queueHead++;

                    if (queueHead == 0x10)
                    {
                        queueHead = 0;
                    }
                }
            }

            // keyData stays 0 when the queue is empty, and this ends the drain for this frame.
            if (keyData == 0)
            {
                return;
            }

            if ((keyData & 0x80000000) == 0)
            {
                dispatchKey(keyData, platformKey);
                continue;
            }

            dispatchKeyRelease(keyData & 0x7fffffff);
        }
    }

    /**
     * The upper 16 bits are passed on as the key id and the lower 16 as the game key. For
     * example, 0x00020005 gives key id 2 and game key 5.
     */
    private static void dispatchKey(int keyData, int platformKey) throws IOException
    {
        if (isHidden)
        {
            return;
        }

        // The mask removes the sign bits that the arithmetic shift copies down from the top bit.
        int keyId = keyData >> 16 & 0xffff;
        int gameKey = keyData & 0xffff;

        if (activeMenu != null)
        {
            activeMenu.handleKeyInput(gameKey, platformKey, false);
        }
        else if (match != null)
        {
            match.keyPressed(keyId, gameKey, false);
        }
    }

    /**
     * Splits the release data like dispatchKey: the upper half is the key id and the lower half the
     * game key. Release events are ignored while a menu is open.
     */
    private static void dispatchKeyRelease(int keyData) throws IOException
    {
        int keyId = keyData >> 16 & 0xffff;
        int gameKey = keyData & 0xffff;

        if (activeMenu != null)
        {
            return;
        }

        if (match != null)
        {
            match.keyReleased(keyId, gameKey, false);
        }
    }

    /**
     * Called when startup reaches stage 13. Setting activeMenu means that from the next frame the
     * menu gets the updates and drawing instead of the loader. A language value left negative by
     * initLanguages counts as out of range.
     */
    private static void showLanguageMenu() throws IOException
    {
        activeMenu = new GameScreen(instance, gameData);

        if (language >= 0 && language < getLanguageCount())
        {
            activeMenu.openMenu(4128, false);
        }
        else
        {
            activeMenu.openMenu(4160, false);
        }
    }

    /**
     * The frame-data cache is cleared on every switch of screen here, in clearMenu and in
     * clearGame.
     */
    public static void setActiveMenu(GameScreen menu)
    {
        Utility.clearFrameDataCache();
        activeMenu = menu;
    }

    public static void clearMenu()
    {
        activeMenu = null;
        Utility.clearFrameDataCache();
    }

    public static void clearGame()
    {
        match = null;
        Utility.clearFrameDataCache();
    }

    /**
     * A negative resolved value r becomes index -1 - r, so -3 gives 2, and an index at or past
     * languageCount falls back to 0. language itself keeps the raw resolved value. languageNames
     * holds text 0 of each language, which findText returns for negative ids. With one language or
     * none, language takes the index and no menu is needed.
     */
    private static boolean initLanguages() throws IOException
    {
        boolean menuNeeded = true;
        int languageIndex;
        language = languageIndex = LanguageLoader.resolveLanguage(language);

        if (languageIndex <= -1)
        {
            languageIndex = -1 - languageIndex;
            menuNeeded = true;
        }

        if (languageIndex >= languageCount)
        {
            languageIndex = 0;
        }

        languageNames = new Text[languageCount];

        for (byte lang = 0; lang < languageCount; lang++)
        {
            languageNames[lang] = LanguageLoader.createText(lang, 0, null);
        }

        if (languageCount <= 1)
        {
            language = languageIndex;
            menuNeeded = false;
        }

        LanguageLoader.selectLanguage(languageIndex);
        LanguageLoader.loadTextPack(1);
        return menuNeeded;
    }

    /**
     * Success needs selectLanguage to return true and the loader's load count to change as well.
     * If the count is unchanged, the result is false even though language may already have been
     * updated.
     */
    public static boolean setLanguage(int languageId) throws IOException
    {
        int countBefore = LanguageLoader.getLoadCount();
        boolean ok;
        if (ok = LanguageLoader.selectLanguage(languageId))
        {
            language = languageId;
        }

        if (LanguageLoader.getLoadCount() == countBefore)
        {
            ok = false;
        }

        return ok;
    }

    public static int getLanguageCount()
    {
        return languageCount;
    }

    public static int getLanguage()
    {
        return language;
    }

    private static void loadConfig() throws IOException
    {
        LanguageLoader.init(midlet);
        // The language count is read from resource 264, after LanguageLoader.init has the midlet.
        languageCount = LanguageLoader.readLanguageCount(Utility.readResourceBytes(264));
    }

    public static Text getText(int textId)
    {
        return findText(textId);
    }

    /**
     * Ids of 0 or more are looked up in the current language. Negative ids name languages: -1
     * gives languageNames[0] and -2 gives languageNames[1].
     */
    public static Text findText(int textId)
    {
        if (textId >= 0)
        {
            return LanguageLoader.findText(textId, null);
        }

        return languageNames[-textId - 1];
    }

    /**
     * Fonts 0 and 1 share resources 3328 and 3329, and fonts 3, 4 and 5 share 3332 and 3333;
     * within each group they differ only in the second id.
     */
    public static void loadFonts() throws IOException
    {
        fonts[0] = new Font(0);
        fonts[0].load(3328, 3331, 3329, true);

        fonts[1] = new Font(1);
        fonts[1].load(3328, 3335, 3329, true);

        fonts[3] = new Font(3);
        fonts[3].load(3332, 3334, 3333, true);

        fonts[4] = new Font(4);
        fonts[4].load(3332, 3335, 3333, true);

        fonts[5] = new Font(5);
        fonts[5].load(3332, 3336, 3333, true);
    }

    /**
     * No bounds or null check; the caller must pass a slot that loadFonts filled.
     */
    public static Font getFont(int fontId)
    {
        return fonts[fontId];
    }

    /**
     * Screens and the session get the clock (ms since start) and work out their own frame deltas.
     * Music timing uses the time since startTime, clamped to 200 ms.
     */
    private static void updateFrame() throws IOException
    {
        Utility.elapsedMillis();
        int now = Utility.elapsedMillis();
        int musicDelta;
        // startTime is set only on the first frame, or again after something resets it to -1.
        if (startTime == -1)
        {
            startTime = now;
        }

        // The step is the time since startTime, not since the last frame, capped at 200. With
        // startTime 1000, a clock of 1150 gives 150, and any clock past 1200 gives 200 on every
        // later frame.
        if ((musicDelta = now - startTime) > maxMusicDelta)
        {
            musicDelta = maxMusicDelta;
        }

        boolean shouldUpdateMusic = true;
        // Music counting is suspended while a match overlay is up, while sound is disabled or
        // while muted.
        if (match != null && match.overlayActive || !Utility.isSoundEnabled())
        {
            shouldUpdateMusic = false;
        }

        if (musicMuted)
        {
            shouldUpdateMusic = false;
        }

        if (shouldUpdateMusic)
        {
            // -1 is below both limits, so an idle timer neither counts nor triggers. Once the
            // limit is reached, updateMusic runs on every frame until playTrack sets musicTimer
            // back to 0 and the countdown starts over.
            if (musicTimer != -1 && musicTimer < (musicResuming ? 3000 : 500))
            {
                musicTimer += musicDelta;
            }
            else if (musicTimer >= (musicResuming ? 3000 : 500))
            {
                musicResuming = false;
                updateMusic();
            }
        }

        // A menu takes priority over the match; with neither, the startup loader runs.
        if (activeMenu != null)
        {
            activeMenu.updateFrame(now);
        }
        else if (match != null)
        {
            if (!match.update(now))
            {
                midlet.errorMessage = "GameWindow.onIdle";
                midlet.showError(1);
            }
        }
        else
        {
            if (stage == 13)
            {
                showLanguageMenu();
                // Returning skips stage++, so stage stays at 13 while the menu is open.
                return;
            }

            // Loads one class per frame while the loading bar is shown
            try
            {
                if (stage == 0)
                {
                    Class.forName("ad");
                }
                else if (stage == 1)
                {
                    Class.forName("ac");
                }
                else if (stage == 2)
                {
                    Class.forName("ae");
                }
                else if (stage == 3)
                {
                    Class.forName("f");
                }
                else if (stage == 4)
                {
                    Class.forName("u");
                }
                else if (stage == 5)
                {
                    Class.forName("p");
                }
                else if (stage == 6)
                {
                    Class.forName("com.ea.nbastreet09.TextControl");
                }
                else if (stage == 7)
                {
                    Class.forName("n");
                }
                else if (stage == 8)
                {
                    Class.forName("g");
                }
                else if (stage == 9)
                {
                    Class.forName("r");
                }
                else if (stage == 10)
                {
                    Class.forName("i");
                }
                else if (stage == 11)
                {
                    Class.forName("v");
                }
                else if (stage == 12)
                {
                    Class.forName("h");
                }
                else if (stage == 13)
                {
                    Class.forName("aa");
                }
            }
            catch (ClassNotFoundException ex) {}

            stage++;
        }
    }

    /**
     * Clears the whole surface, then draws an outline 20 px in from each side, 10 px high at half
     * the screen height, and fills it in proportion to the step. On a 240-wide screen the outline
     * is 200 wide, and at step 6 of 13 the fill is 200 * 6 / 13 = 92. Multiplying before dividing
     * keeps the integer fill from rounding to zero on early steps.
     */
    private static void drawLoadingBar(Surface g, int currentStep, int totalSteps)
    {
        g.fillRect(null, -4223691);
        loadingBar.setBounds(20, getScreenHeight() >> 1, getScreenWidth() - 40, 10);
        g.drawRect(loadingBar, -13188);
        loadingBar.width = loadingBar.width * currentStep / totalSteps;
        g.fillRect(loadingBar, -7064020);
    }

    /**
     * Uses the same order as updateFrame, so what is drawn is what was just updated.
     */
    private static void drawFrame()
    {
        LanguageLoader.setGraphics(screen.graphics);

        if (activeMenu != null)
        {
            activeMenu.drawScreen(screen);
        }
        else if (match != null)
        {
            match.paint(screen);
        }
        else
        {
            drawLoadingBar(screen, stage, 13);
        }
    }

    /**
     * The first random draw is thrown away. Draws then repeat until the id 13 + choice differs
     * from previousMusicId. Each choice from 0 to 3 loads sound 13 + choice from resource 0xe00 +
     * choice, and a failed load is ignored.
     */
    public static int pickMusicId()
    {
        Utility.randomInt(4);
        int musicId;

        int choice;
        do
        {
            choice = Utility.randomInt(4);
            musicId = choice + 13;
        }
        while (musicId == previousMusicId);

        try
        {
            if (choice == 3)
            {
                loadSound(16, 0xe03, -1);
            }
            else
            {
                loadSound(musicId, choice + 0xe00, -1);
            }
        }
        catch (IOException ex) {}

        // The first pick records itself; later picks record currentMusicId as it stands when this
        // method is called.
        if (previousMusicId != -1)
        {
            previousMusicId = currentMusicId;
        }
        else
        {
            previousMusicId = musicId;
        }

        return musicId;
    }

    public static boolean isMusicPlaying()
    {
        return musicPlaying;
    }

    public static void setMusicPlaying(boolean playing)
    {
        musicPlaying = playing;
    }

    /**
     * A track is picked the first time, then played once the countdown has reached 500 ms and none
     * is playing. Turning setting 7 off clears the playing flag.
     */
    private static void updateMusic()
    {
        // An id of -1 or 0 means no track has been chosen yet; once one is picked, later calls
        // reuse it.
        if (currentMusicId <= 0)
        {
            currentMusicId = pickMusicId();
        }

        boolean musicEnabled = getSetting(7) != 0;

        if (musicEnabled && !musicPlaying 
                && musicTimer != -1 && musicTimer >= 500)
        {
            if (currentMusicId != -1)
            {
                playTrack(7, currentMusicId);
            }

            // playTrack cleared the flag, and it is set again only for a positive id.
            if (currentMusicId > 0)
            {
                musicPlaying = true;
            }
        }

        // Turning music off drops the flag, so turning it back on lets the next countdown start a
        // track.
        if (getSetting(7) == 0)
        {
            musicPlaying = false;
        }
    }

    /**
     * Nothing happens while the given setting is 0. Sound 8 plays with loop count 0 and every
     * other sound with -1, and the countdown restarts from 0.
     */
    private static void playTrack(int settingId, int musicId)
    {
        if (getSetting(settingId) != 0)
        {
            if (musicId == 8)
            {
                playSound(musicId, 0);
            }
            else
            {
                playSound(musicId, -1);
            }

            musicTimer = 0;
            musicPlaying = false;
        }
    }

    /**
     * A format of -1 is passed to the loader as 0.
     */
    private static void loadSound(int soundId, int resourceId, int format) throws IOException
    {
        int formatIndex;
        if (format == -1)
        {
            formatIndex = 0;
        }
        else
        {
            formatIndex = format;
        }

        Utility.loadSound(resourceId, soundId, formatIndex);
    }

    public static void stopSound(int soundId)
    {
        Utility.releaseSound(soundId);
    }

    private static void playSound(int soundId, int loopCount)
    {
        Utility.playSound(soundId, loopCount);
    }

    public static void stopMusic()
    {
        Utility.stopPlayer();
        musicPlaying = false;
    }

    private static void releaseSound()
    {
        Utility.releaseAllSounds();
    }

    /**
     * Writes gameData's state as record 1 of the challenge file. Success needs writeRecord to
     * return 1, and any exception gives false; the finally block closes the stream on both paths.
     */
    public static boolean saveProfile()
    {
        boolean success = false;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;

        try
        {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            gameData.writeState(dos);

            if (Utility.writeRecord(GameData.getChallengeFile(), 1, bos.toByteArray()) == 1)
            {
                success = true;
            }
        }
        catch (Exception ex)
        {
            return success;
        }
        finally
        {
            Utility.closeQuietly(dos);
        }

        return success;
    }

    /**
     * Returns false when there is no record or reading throws; with no record, gameData is left
     * untouched.
     */
    private static boolean loadProfile()
    {
        boolean success = false;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;

        try
        {
            byte[] data;
            if ((data = Utility.readRecord(GameData.getChallengeFile(), 1)) != null)
            {
                bis = new ByteArrayInputStream(data);
                dis = new DataInputStream(bis);
                gameData.readState(dis);
                success = true;
            }
        }
        catch (Exception ex)
        {
            return success;
        }
        finally
        {
            Utility.closeQuietly(dis);
        }

        return success;
    }

    /**
     * The caller must make sure match is not null. The game is written to the current slot's file
     * only when the match is active and has no winner yet.
     */
    public static boolean saveCurrentGame() throws IOException
    {
        boolean success = false;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;

        System.out.println(new StringBuffer().append("SaveCurGame: ").append(match.active).append(" ").append(!match.hasWinner()).toString());
        
        if (match.active && !match.hasWinner())
        {
            try
            {
                bos = new ByteArrayOutputStream();
                dos = new DataOutputStream(bos);
                match.save(dos);

                // Written under the current saveSlot's name, so another slot's saved game is not
                // overwritten.
                if (Utility.writeRecord(saveFileNames[saveSlot], 1, bos.toByteArray()) == 1)
                {
                    success = true;
                }
            }
            catch (Exception ex)
            {
                return success;
            }
            finally
            {
                Utility.closeQuietly(dos);
            }
        }

        return success;
    }

    /**
     * Record layout: version, format id, unlock bit mask, win count, then 3×8 counters, all as
     * ints. loadAchievements reads back in this same order.
     */
    public final boolean saveAchievements()
    {
        boolean success = false;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;

        try
        {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeInt(achievements.version);
            dos.writeInt(achievements.formatId);
            dos.writeInt(achievements.unlockedBits);
            dos.writeInt(achievements.winCount);

            for (int iLoop = 0; iLoop < 3; iLoop++)
            {
                for (int iAchievement = 0; iAchievement < 8; iAchievement++)
                {
                    dos.writeInt(achievements.progress[iLoop][iAchievement]);
                }
            }

            if (Utility.writeRecord("nbaAchievements.dat", 1, bos.toByteArray()) == 1)
            {
                success = true;
            }
        }
        catch (Exception ex)
        {
            return success;
        }
        finally
        {
            Utility.closeQuietly(dos);
        }

        return success;
    }

    /**
     * A missing record returns false without touching the data. A record whose header does not
     * match is replaced by defaults in memory and also returns false, so initialize resets again.
     */
    private boolean loadAchievements()
    {
        boolean success = false;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;

        try
        {
            byte[] data = Utility.readRecord("nbaAchievements.dat", 1);

            if (data == null)
            {
                return success;
            }

            bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);
            int version = dis.readInt();
            int formatId = dis.readInt();

            // Both header values must equal those resetAchievements writes, so a record from a
            // different layout is never read as counters.
            if (version == 322408448 && formatId == 3)
            {
                achievements.version = 322408448;
                achievements.formatId = 3;
                achievements.unlockedBits = dis.readInt();
                achievements.winCount = dis.readInt();

                for (int iLoop = 0; iLoop < 3; iLoop++)
                {
                    for (int iAchievement = 0; iAchievement < 8; iAchievement++)
                    {
                        achievements.progress[iLoop][iAchievement] = dis.readInt();
                    }
                }

                success = true;
                return success;
            }

            resetAchievements();
        }
        catch (Exception ex)
        {
            return success;
        }
        finally
        {
            Utility.closeQuietly(dis);
        }

        return success;
    }

    /**
     * Writes the header values too, so the next saveAchievements produces a record that
     * loadAchievements accepts.
     */
    private void resetAchievements()
    {
        achievements.version = 322408448;
        achievements.formatId = 3;
        achievements.unlockedBits = 0;
        achievements.winCount = 0;

        for (int iLoop = 0; iLoop < 3; iLoop++)
        {
            for (int iAchievement = 0; iAchievement < 8; iAchievement++)
            {
                achievements.progress[iLoop][iAchievement] = 0;
            }
        }
    }

    /**
     * Ids 0 to 4 each own an unlock bit and a target count; any other id is ignored. A delta of 0
     * resets that mode's counter. Unlocking needs the count to equal the target exactly, so a
     * delta that skips over it never unlocks.
     */
    public final void updateAchievement(int mode, int achievementId, int delta, boolean allowUnlock)
    {
        int achievementBit;
        int requiredThreshold;

        // mode picks a progress row from 0 to 2 and achievementId a column. For example, id 2 must
        // reach 5 to set bit 0x80.
        switch (achievementId)
        {
            case 0:
                achievementBit = 0x20;
                requiredThreshold = 10;
                break;
            case 1:
                achievementBit = 0x40;
                requiredThreshold = 5;
                break;
            case 2:
                achievementBit = 0x80;
                requiredThreshold = 5;
                break;
            case 3:
                achievementBit = 0x100;
                requiredThreshold = 10;
                break;
            case 4:
                achievementBit = 0x200;
                requiredThreshold = 3;
                break;
            default:
                return;
        }

        // Once the bit is set, that counter is frozen in every mode.
        if (hasAchievement(achievementBit))
        {
            return;
        }

        if (delta == 0)
        {
            achievements.progress[mode][achievementId] = 0;
        }
        else
        {
            achievements.progress[mode][achievementId] += delta;
        }

        // With allowUnlock false the count can reach the target without unlocking, and a later
        // call unlocks only if the count still equals it then.
        if (achievements.progress[mode][achievementId] == requiredThreshold && allowUnlock)
        {
            try
            {
                unlockAchievement(achievementBit);
            }
            catch (IOException ex) {}
        }
    }

    /**
     * Unlocks bit 8192 on exactly the 25th win and returns true only on that call.
     */
    public final boolean countWin()
    {
        if (!hasAchievement(8192))
        {
            // After the unlock the check fails, so winCount stops at 25.
            achievements.winCount++;

            if (achievements.winCount == 25)
            {
                try
                {
                    unlockAchievement(8192);
                }
                catch (IOException ex) {}
                return true;
            }
        }

        return false;
    }

    public final boolean hasAchievement(int achievementBit)
    {
        if ((achievements.unlockedBits & achievementBit) != 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Sets the bit and queues it. If no game-saved flag is set, something is waiting in the queue
     * and no menu is open, it opens a notice menu with id 36864 that shares the current match.
     * With a menu already open, the bit waits in the queue for a later poll.
     */
    public final void unlockAchievement(int achievementBit) throws IOException
    {
        if (!hasAchievement(achievementBit))
        {
            achievements.unlockedBits |= achievementBit;
            pushAchievement(achievementBit);

            if (!gameSaved && achievementQueue[0] != -1 && activeMenu == null)
            {
                GameScreen menu = new GameScreen(this, gameData);

                if (match != null)
                {
                    menu.match = match;
                }

                menu.openMenu(36864, true);
                setActiveMenu(menu);
            }
        }
    }

    /**
     * Returns the oldest bit and shifts the others forward, with the last slot becoming -1. For
     * example, [0x20, 0x40, -1, -1, -1] returns 0x20 and leaves [0x40, -1, -1, -1, -1].
     */
    public final int pollAchievement()
    {
        if (achievementQueue[0] == -1)
        {
            return -1;
        }

        int achievement = achievementQueue[0];

        for (int iLoop = 1; iLoop < 5; iLoop++)
        {
            achievementQueue[iLoop - 1] = achievementQueue[iLoop];
            achievementQueue[iLoop] = -1;
        }

        return achievement;
    }

    /**
     * Fills the first empty slot. When all five are full the bit is not queued, although it stays
     * unlocked.
     */
    private void pushAchievement(int achievementBit)
    {
        for (int iLoop = 0; iLoop < 5; iLoop++)
        {
            if (achievementQueue[iLoop] == -1)
            {
                achievementQueue[iLoop] = achievementBit;
                return;
            }
        }
    }

    public final int peekAchievement()
    {
        return achievementQueue[0];
    }

    /**
     * Clears all eight counters of one mode row.
     */
    public final void resetAchievementCategory(int mode)
    {
        for (int iLoop = 0; iLoop < 8; iLoop++)
        {
            achievements.progress[mode][iLoop] = 0;
        }
    }

    /**
     * Clears the unlock bits and every progress counter; winCount is left as it is.
     */
    public final void resetAchievementCounters()
    {
        achievements.unlockedBits = 0;

        for (int iLoop = 0; iLoop < 3; iLoop++)
        {
            resetAchievementCategory(iLoop);
        }
    }

    /**
     * If enter throws, the error text is set but not shown, and no match starts. In slot 1 the
     * teams come from the challenge's current opponent and are already in swapped order when
     * swapFlag is set, so the swap below is for the other slots.
     */
    public static void startGame(int selectionA, int selectionB, int swapFlag)
    {
        activeMenu = null;
        // activeMenu is cleared first, so the next frame updates this match instead of a menu.
        match = new MatchScreen(instance, gameData);
        System.out.println(new StringBuffer().append("newGame: ").append(match).toString());

        try
        {
            match.enter();
        }
        catch (Exception ex)
        {
            midlet.errorMessage = new StringBuffer().append("startGame ").append(ex.getClass().getName()).toString();
            return;
        }

        // Tells startOrRestoreMatch to start fresh instead of reading a saved record.
        newGame = true;
        swapStart = swapFlag;

        // Slots 0 and 2 use the caller's selections; slot 1 ignores them. In slot 0 with
        // selections 3 and 7 and swapFlag 1, the swap below gives teamA 7 and teamB 3.
        switch (saveSlot)
        {
        case 0:
        case 2:
            teamA = selectionA;
            teamB = selectionB;
            break;
        case 1:
            if (swapStart == 0)
            {
                teamA = gameData.save.cardIndex;
                teamB = gameData.save.entries[gameData.save.choice].card;
            }
            else
            {
                teamA = gameData.save.entries[gameData.save.choice].card;
                teamB = gameData.save.cardIndex;
            }

            break;
        }

        if (swapStart != 0 && saveSlot != 1)
        {
            int temp = teamA;
            teamA = teamB;
            teamB = temp;
        }

        match.setup(teamA, teamB, 0, false);
    }

    /**
     * Reads the current slot's record. It needs two header ints equal to the stored constants and
     * a third equal to 1, then reads two team shorts, a progress int, a swapped flag and three
     * lineup pairs. newGame is cleared before reading, so startOrRestoreMatch later takes the
     * restore path. A header mismatch returns false and leaves activeMenu as it was; an invalid
     * slot or an exception clears it.
     */
    public static boolean loadSavedGame()
    {
        boolean success = false;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;

        try
        {
            if (!GameData.isValidSave(saveSlot))
            {
                activeMenu = null;
                return success;
            }

            newGame = false;
            byte[] data = Utility.readRecord(saveFileNames[saveSlot], 1);
            bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);

            if (dis.readInt() != 2005406260)
            {
                return success;
            }

            if (dis.readInt() != 131143)
            {
                return success;
            }

            if (dis.readInt() == 1)
            {
                match = new MatchScreen(instance, gameData);
                match.enter();

                short firstTeam = dis.readShort();
                short secondTeam = dis.readShort();
                int progress = dis.readInt();
                boolean swapped = dis.readBoolean();

                // The record holds the lineups interleaved: A0, B0, A1, B1, A2, B2.
                for (int iLoop = 0; iLoop < 3; iLoop++)
                {
                    match.lineupA[iLoop] = dis.readShort();
                    match.lineupB[iLoop] = dis.readShort();
                }

                match.setup(firstTeam, secondTeam, progress, swapped);
                success = true;
                activeMenu = null;
                return success;
            }
        }
        catch (Exception ex)
        {
            activeMenu = null;
            return success;
        }
        finally
        {
            Utility.closeQuietly(dis);
        }

        return success;
    }

    /**
     * Layout: two header ints, the 15 settings, then language; loadSettings reads them back in the
     * same order.
     */
    public static boolean saveSettings()
    {
        boolean success = false;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;

        try
        {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeInt(21074);
            dos.writeInt(0x106);

            for (int iSetting = 0; iSetting < 15; iSetting++)
            {
                dos.writeInt(settingsValues[iSetting]);
            }

            dos.writeInt(language);

            if (Utility.writeRecord("settings.dat", 1, bos.toByteArray()) == 1)
            {
                success = true;
            }
        }
        catch (Exception ex)
        {
            return success;
        }
        finally
        {
            Utility.closeQuietly(dos);
        }

        return success;
    }

    /**
     * A record is accepted only if it was read fully and both header ints and settingsValues[0]
     * equal 46 match. Otherwise the defaults, including language -1, replace whatever was partly
     * read, and false is returned.
     */
    private boolean loadSettings()
    {
        boolean success = false;
        int magic = 0;
        int signature = 0;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;

        try
        {
            byte[] data;
            if ((data = Utility.readRecord("settings.dat", 1)) != null)
            {
                bis = new ByteArrayInputStream(data);
                dis = new DataInputStream(bis);
                magic = dis.readInt();
                signature = dis.readInt();

                for (int iLoop = 0; iLoop < 15; iLoop++)
                {
                    settingsValues[iLoop] = dis.readInt();
                }

                language = dis.readInt();
                success = true;
            }
        }
        catch (Exception ex) {}
        finally
        {
            Utility.closeQuietly(dis);
        }

        if (!success || magic != 21074 || signature != 0x106 || settingsValues[0] != 46)
        {
            resetSettings();
            success = false;
        }

        return success;
    }

    /**
     * Allocates a fresh array, so values read before a failed check are discarded.
     */
    private static void resetSettings()
    {
        settingsValues = new int[15];
        settingsValues[0] = 46;
        settingsValues[7] = 1;
        settingsValues[8] = 1;
        settingsValues[9] = 0;
        settingsValues[10] = 0;
        settingsValues[1] = 1;
        settingsValues[2] = 1;
        settingsValues[3] = 0;
        settingsValues[4] = 0;
        settingsValues[5] = 98304;
        settingsValues[6] = 0x3333;
        settingsValues[11] = 5;
        settingsValues[12] = 0xe;
        settingsValues[13] = 1;
        settingsValues[14] = 0;
        // -1 is passed to LanguageLoader.resolveLanguage by initLanguages when no stored language
        // exists.
        language = -1;
    }

    public static int getSetting(int settingId)
    {
        return settingsValues[settingId];
    }

    public static void setSetting(int settingId, int value)
    {
        settingsValues[settingId] = value;
    }

    public static int getSaveSlot()
    {
        return saveSlot;
    }

    /**
     * For a new game the match starts with bias gameData.getPayout() in slot 1 and 0x37 in the
     * others. For a saved one, the slot's record is read into the match and then deleted.
     * Errors are swallowed in both cases.
     */
    public final void startOrRestoreMatch()
    {
        int  bias;

        if (newGame)
        {
            bias = getSaveSlot();
            
            if ( bias == 1 )
            {
                bias = gameData.getPayout();
            }
            else
            {
                bias = 0x37;
            }          
            
            try
            {
                // The current clock is passed as the match's start time.
                match.startMatch(0, Utility.elapsedMillis(), bias);
            }
            catch (Exception ex) {}
        }
        else
        {
            int slot = getSaveSlot();
            byte[] data = null;
            ByteArrayInputStream bis = null;
            DataInputStream dis = null;
            
            try
            {
                data = Utility.readRecord(GameData.getFileName(slot), 1);
                bis = new ByteArrayInputStream(data);
                dis = new DataInputStream(bis);
                match.load(dis, Utility.elapsedMillis());
                
                // Reached only if load did not throw, so a failed restore keeps the stored record.
                Utility.deleteRecordStore( GameData.getFileName( slot ) );
            }
            catch (Exception ex) {}
            finally
            {
                Utility.closeQuietly(dis);
            }
        }
    }

    public static boolean isGameLoaded()
    {
        return gameLoaded;
    }

    public static void setGameLoaded(boolean loaded)
    {
        gameLoaded = loaded;
    }

    public static void setTeamB(int team)
    {
        teamB = team;
    }

    public static boolean isMenuClosed()
    {
        if (activeMenu == null)
        {
            return true;
        }
        return false;
    }

    public static void setSaveSlot(int slot)
    {
        saveSlot = slot;
    }

    /**
     * Ignored when no menu is open.
     */
    public static void sendMenuEvent(int eventId, int param, int source) throws IOException
    {
        if (activeMenu != null)
        {
            activeMenu.dispatchAction(eventId, param, source);
        }
    }

    /**
     * Lets other screens draw the open menu into a given rectangle of their own frame.
     */
    public static void paintMenu(Surface screen, Rect rect)
    {
        if (activeMenu != null)
        {
            activeMenu.drawFrame(screen, rect);
        }
    }

    /**
     * In-memory form of nbaAchievements.dat. progress holds 3 modes × 8 counters, of which
     * updateAchievement uses ids 0 to 4.
     */
    private static class AchievementData
    {
        public int version;
        public int formatId;
        public int unlockedBits;
        public int winCount;
        public int[][] progress = new int[3][8];
    }
}
