/*
 * Runs the menu layer of the game as a state machine over int screen states. The top bits of a
 * state name a group, and each frame, key and menu event is sent to that group's enter, leave,
 * update, draw or event method. The host canvas calls openMenu to start a menu, then updateFrame
 * every tick, drawScreen every paint, handleKeyInput for keys and dispatchAction for item events.
 * Keys become directions for mainPanel or menuPanel, whichever usingMenuPanel selects. Most moves
 * between screens go through changeState: it starts the panel's exit animation and parks the
 * target in pendingScreen, and updateState later calls switchState to run the old group's leave
 * method and the new group's enter method. Fields such as teamId, opponentId, cardScreen and the
 * two player ids carry choices from screen to screen, and resetState clears them when control goes
 * back to the match.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class GameScreen {
    /**
     * Upper bound in milliseconds on the time step that updateFrame passes to panels, cards and
     * the stats slide. A stall of 500 ms therefore advances every animation by only 200 ms in that
     * frame.
     */
    private static int maxFrameDelta = 200;
    /**
     * Capacity given to mainPanel in the constructor. openHelpPage also inserts exactly this many
     * placeholder rows into the list.
     */
    private static int itemCapacity = 50;
    /**
     * Capacity given to menuPanel. The two language lists add one item per language into this
     * panel.
     */
    private static int menuCapacity = 10;
    /**
     * Store built with the screen size and two overrides. loadImage chooses one of three bundled
     * images by name, and openUrl hands a URL to the platform and then shuts the application down.
     * The field initialiser calls screenWidth and screenHeight while the object is still being
     * constructed.
     */
    public Store store = new Store(screenWidth(), screenHeight()) {

        // Maps a name to one of three image resources and stores the result in the outer backImage
        // field, which it then returns. TETRIS and LOG share one resource. An unknown name returns
        // null before any load, and an IOException from the loader also returns null, leaving
        // backImage as it was.
        public final Image loadImage(String name) {
            try {
                if (name.compareTo("TETRIS") == 0 || name.compareTo("LOG") == 0) {
                    GameScreen.this.backImage = Utility.loadImage(1540, false);
                } else if (name.compareTo("TGRW09") == 0) {
                    GameScreen.this.backImage = Utility.loadImage(1541, false);
                } else {
                    if (name.compareTo("NFSUDC") != 0) {
                        return null;
                    }
                    GameScreen.this.backImage = Utility.loadImage(1542, false);
                }
            } catch (IOException ex) {
                return null;
            }
            return GameScreen.this.backImage;
        }

        // Stops sound, asks the MIDlet to open the URL, waits two seconds and then calls
        // notifyDestroyed. A failing platformRequest is swallowed, so the app is still told to
        // exit. If the sleep is interrupted, the exception skips notifyDestroyed.
        public final void openUrl(String url) {
            Utility.stopSound();
            try {
                GameCanvas.midlet.platformRequest(url);
            } catch (Exception ex) {
            }
            try {
                Thread.sleep(2000L);
                GameCanvas.midlet.notifyDestroyed();
            } catch (Exception ex) {
            }
        }
    };
    private Rect frameRect = new Rect();
    /**
     * Match running under the menu, if any. Several exits call its changeState or setExit.
     * resetState sets it back to null.
     */
    public MatchScreen match;
    /**
     * List panel used whenever usingMenuPanel is false. Its animating and animated flags gate key
     * input in handleKeyInput and the queued switch in checkPendingAction.
     */
    private ItemList mainPanel;
    /**
     * Dialog-style panel used whenever usingMenuPanel is true. Its scrollActive and scrollable
     * flags play the same gating role as mainPanel's animation flags.
     */
    private ListMenu menuPanel;
    /**
     * Canvas that owns this screen. repaint, previousSelection, the achievement queue and the
     * gameSaved flag are all reached through it.
     */
    private GameCanvas host;
    private GameData gameData;
    /**
     * Current screen, or -1 when no menu is shown. screenGroup and screenOf read its group and
     * sub-screen bits, and most draw, update and back-key code switches on it.
     */
    private int screenState;
    /**
     * Screen that was active before the last switchState. openLanguageList and the back key on
     * 12576 both check whether it was 12288.
     */
    private int previousState;
    /**
     * Code of the last key from handleKeyInput. Event handlers read it to tell up (2), down (3),
     * left (4), right (5) and back (13) apart, because dispatchAction passes no key.
     */
    private int lastKey;
    private Font font;
    private Font smallFont;
    private Font headerFont;
    private Font panelFont;
    private Font textFont;
    private Font altFont;
    private IconSet iconSet;
    /**
     * Time of the previous updateFrame call, or -1 before the first. With -1 the first delta is 0.
     * resetState sets it to 0, so the next frame's delta is simply clamped to maxFrameDelta.
     */
    private int lastTime;
    /**
     * Millisecond stamp taken when the current splash screen started. updateSplash moves on once
     * 3000 ms have passed since it.
     */
    private int lastTickTime;
    /**
     * Item id of the chosen help topic, from 16384 to 16387. openHelpPage subtracts 16384 from it
     * to offset its title and body text ids.
     */
    private int helpTopic;
    /**
     * Target queued by changeState and applied by checkPendingAction once the exit animation ends.
     * -1 means nothing is queued. -2 makes checkPendingAction start or close a match instead of
     * switching screens.
     */
    private int pendingScreen;
    /**
     * Sound that resetState stops when it is not -1.
     */
    private int soundId;
    /**
     * X position of the player stats slide-out in the previous frame. updateStatsSlide compares it
     * with hiddenX to end the slide.
     */
    private int scrollerPos;
    /**
     * Screen whose card the roster and stats screens take players from. 20480 or 28672 select
     * primaryMenu, and 20576 or 28704 select secondaryMenu.
     */
    private int cardScreen;
    /**
     * Raw platform key of the last key event. handleStoreEvent passes it to store.handleKey.
     */
    private int platformKey;
    /**
     * Card slot id chosen for the first side. Launch paths copy it to a local before resetState
     * zeroes it.
     */
    private int teamId;
    /**
     * Card slot id chosen for the opponent. Like teamId, it is copied before resetState zeroes it.
     */
    private int opponentId;
    /**
     * True while the menu is shown over a running match. It changes backgrounds, list origins,
     * animation delays and back targets in many methods.
     */
    private boolean inGame;
    /**
     * Makes enterIntro load the intro background only once, until resetState clears the flag.
     */
    private boolean imageLoaded;
    /**
     * Chooses the panel that is drawn, stepped and given keys: menuPanel when true, mainPanel when
     * false.
     */
    private boolean usingMenuPanel;
    /**
     * When true, the main menu is built with a zero-length slide-in. enterMainMenu clears it after
     * use.
     */
    private boolean skipAnim;
    /**
     * Set as a challenge flow moves on. The back key on 28928 and select on 28960 read it to pick
     * their next screen.
     */
    private boolean transitionFlag;
    /**
     * One-frame latch read at the end of updateFrame to launch a match or to exit. drawScreen
     * draws nothing while it is set.
     */
    private boolean closing;
    /**
     * Set together with closing by the quit confirm, so the closing branch of updateFrame exits
     * instead of launching a match.
     */
    private boolean exitRequested;
    /**
     * Set by back handlers that start an exit slide, so the code that ends the slide goes back
     * instead of forward. switchState clears it on every switch.
     */
    private boolean backQueued;
    /**
     * Colour choice of the chosen team. The opponent card in openOpponentMenu is given the
     * opposite choice.
     */
    private boolean teamHomeColours;
    /**
     * When set, the stats screens return to 20544 on back or when the slide ends, and
     * openPlayerStats shows shownPlayerId.
     */
    private boolean waitingForBack;
    /**
     * Set while a chosen card slides out. When it is set, the closing branch in updateFrame uses
     * launchDefaultMatch instead of waiting for menuPanel.
     */
    private boolean inTransition;
    /**
     * Current x of the sliding card frame or court picture. layoutMenu and updateCourtPicker write
     * it and the draw methods read it. A value of -500 parks it off-screen.
     */
    private int slideX;
    /**
     * Scrolling text box for the splash, about and help pages and for the opponent goal text.
     * leaveChallenge drops it.
     */
    private PopupMenu textPanel;
    private Image bannerImage;
    /**
     * Non-null only on screen 8448. While it is set, handleKeyInput sends keys to it before any
     * other handling.
     */
    private OptionPanel achievementsPanel;
    /**
     * Set by the signing on 28992 when host.gameSaved is true. handleAchievementEvent then ends at
     * the main menu, and openAchievementPopup does not pause the match.
     */
    private boolean resumePending;
    /**
     * Player picker of the signing flow. While it exists, openPlayerStats builds no playerStats
     * and the back key on 28960 goes to the turn-down prompt 29216.
     */
    private ItemSelector listPanel;
    /**
     * Pair of scroll arrows attached to textPanel by the screens that show it.
     */
    private ArrowPanel indicator = new ArrowPanel();
    /**
     * Title drawn in the banner by drawScreen. Null or an empty text hides the banner.
     */
    private Text statusText;
    /**
     * Frame around primaryMenu. Depending on the screen, layoutMenu, updateChallenge or drawPickup
     * positions it.
     */
    private Rect primaryFrame = new Rect();
    /**
     * Frame around secondaryMenu, positioned the same way as primaryFrame.
     */
    private Rect secondaryFrame = new Rect();
    private Rect rowFrame = new Rect();
    private Rect listFrame = new Rect();
    /**
     * Court picture slide. It runs only while scrollActive and scrollReady are both set.
     * scrollAmount grows by delta each frame toward scrollLimit in ms, scrollDirection is 0 for in
     * and 4 for out, and scrollExtent is the far end of the slide.
     */
    private boolean scrollActive;
    private boolean scrollReady;
    private int scrollAmount;
    private int scrollLimit;
    private int scrollDirection;
    private int scrollExtent;
    /**
     * Last image loaded by the store's loadImage override.
     */
    private Image backImage;
    private Image[] courtImages = new Image[1];
    private Image scrollUpIcon;
    private Image scrollDownIcon;
    private Image leftArrow;
    private Image rightArrow;
    private Image bgImage;
    private Image headerImage;
    /**
     * Card widget of screens 20480 and 28672. The roster and stats screens read its team when
     * cardScreen names one of those screens.
     */
    private CardWidget primaryMenu;
    /**
     * Card widget of screens 20576 and 28704, read the same way when cardScreen names one of them.
     */
    private CardWidget secondaryMenu;
    /**
     * Player detail panel on 20608 and on the stats screens of the challenge group. Its slide
     * state drives updateStatsSlide.
     */
    private ScoreRow playerStats;
    /**
     * Bit set read by drawHud. Bit 1 shows the soft-key bar, 8 hides the right key, 0x10 hides the
     * left key, and 0x20 or 0x40 switch the right or left label to text 230. resetFlags sets it
     * back to 1.
     */
    private int uiFlags;
    private Image footerImage;
    /**
     * Player whose stats are shown. On the signing screen it holds the offered player.
     */
    private int shownPlayerId;
    /**
     * Player picked from a roster. The cycle code searches the roster for it to find the current
     * index.
     */
    private int selectedPlayerId;
    /**
     * Roster row labels built by enterChallenge for 28768 and 28928, and cleared by resetState.
     */
    private Text[] labelsA = new Text[3];
    private Text[] labelsB = new Text[3];
    /**
     * Set by the 29024 notice. The next signing or turn-down then re-creates the crew card, clears
     * the flag and goes to the main menu.
     */
    public boolean pendingRestart;
    /**
     * Goal text of the highlighted opponent on 28704, shown in textPanel.
     */
    private Text itemLabel;
    private Text versionLabel;
    private Text goalLabel;
    private boolean dimmed = false;
    /**
     * Screen that the interrupt screen 40960 returns to, or -1 when there is none.
     */
    public int backTarget = -1;
    /**
     * Soft-key box created by openMenu. drawHud moves its x to draw the right key and then puts it
     * back to 3.
     */
    private Rect buttonRect;
    private static int smallGap = 3;
    private static int largeGap = 6;
    private static int code1 = 838965;
    private static int code2 = 499384;
    private static int code3 = 7990;
    /**
     * Values of CardWidget.mode, the selected row of a card. ROW_TEAM and ROW_COLOURS commit the
     * card, ROW_ROSTER opens the roster screen 28768, and ROW_NEW_CHALLENGE leads to 29312.
     */
    private static int ROW_TEAM = 0;
    private static int ROW_COLOURS = 1;
    private static int ROW_ROSTER = 2;
    private static int ROW_NEW_CHALLENGE = 3;

    /**
     * Read from GameCanvas on every call. The store field initialiser calls this and screenHeight
     * while the object is being constructed.
     */
    public final int screenWidth() {
        return GameCanvas.getScreenWidth();
    }

    public final int screenHeight() {
        return GameCanvas.getScreenHeight();
    }

    /**
     * Leaves the screen idle, with screenState -1, no match and nothing queued. Fonts, icons,
     * images and store data are loaded later by openMenu, which must run before any screen is
     * entered.
     */
    public GameScreen(GameCanvas gameCanvas, GameData gameData) {
        this.gameData = gameData;
        this.mainPanel = new ItemList();
        this.mainPanel.setCapacity(itemCapacity);
        this.menuPanel = new ListMenu();
        this.menuPanel.setCapacity(menuCapacity);
        this.mainPanel.resetPosition();
        this.host = gameCanvas;
        this.screenState = -1;
        this.previousState = this.screenState;
        this.lastKey = 0;
        this.lastTime = -1;
        this.lastTickTime = 0;
        this.textPanel = null;
        this.inGame = false;
        this.imageLoaded = false;
        this.usingMenuPanel = false;
        this.match = null;
        this.skipAnim = false;
        this.pendingScreen = -1;
        this.transitionFlag = false;
        // Clears the shared music id; openMenu picks a track later.
        GameCanvas.currentMusicId = -1;
        this.inTransition = false;
        this.waitingForBack = false;
        this.pendingRestart = false;
        this.soundId = -1;
        this.closing = false;
        this.exitRequested = false;
        // Clears the one slot of courtImages. drawCourtPicker and updateCourtPicker index this
        // array with host.previousSelection, so any value other than 0 there goes out of bounds.
        for (int i = 0; i < 1; i++) {
            this.courtImages[0] = null;
        }
        this.scrollActive = false;
        this.scrollReady = false;
        this.scrollAmount = 0;
        this.scrollLimit = 0;
        this.scrollDirection = 0;
        this.scrollExtent = 0;
        this.statusText = null;
        this.scrollerPos = 0;
        this.slideX = 0;
        this.listPanel = null;
        // Starts primaryFrame far off-screen at x = -1000 so nothing is drawn before the first
        // layout; secondaryFrame copies it.
        this.primaryFrame.setBounds(-1000, 0, 0, 0);
        this.secondaryFrame.copyFrom(this.primaryFrame);
        this.achievementsPanel = null;
        this.resumePending = false;
    }

    /**
     * Paints the screen in layers: background or plain fill, header image, banner with statusText,
     * the match behind dialog screens, the screen body, the active panel, and the soft-key bar.
     * Later layers draw over earlier ones.
     */
    public final void drawScreen(Surface graphics) {
        // In-game help screens (group 16384) draw a solid title bar of headerFont height + 3
        // with text 89 "Help" centred, before anything else.
        if ((screenGroup(this.screenState) == 16384 || screenGroup(this.pendingScreen) == 16384) && this.inGame && !this.closing && graphics != null) {
            Rect rect = Utility.takeRect(0, 0, GameCanvas.screenWidth, this.headerFont.height + 3);
            graphics.fillRect(rect, -12939554);
            this.headerFont.draw(graphics, GameCanvas.getText(89), (GameCanvas.screenWidth >> 1) - (this.headerFont.textWidth(GameCanvas.getText(89)) >> 1), (this.headerFont.height + 3 >> 1) - (this.headerFont.height >> 1));
            Utility.returnRect(rect);
        }
        // Nothing is drawn while closing. With a null graphics the body runs only if a screen is
        // active, and several draw paths below dereference graphics anyway.
        if (!this.closing && (graphics != null || this.screenState != -1)) {
            if (this.bgImage != null) {
                // Intro screens 4096 to 4099 clear to one colour and screens outside the intro
                // group to another. Other intro screens such as 4128 get no clear before the
                // centred background is drawn.
                if (this.screenState >= 4096 && this.screenState <= 4099) {
                    graphics.fillRect(null, -1);
                } else if (screenGroup(this.screenState) != 4096) {
                    graphics.fillRect(null, -16777216);
                }
                // Screen 4128 draws no background image.
                if (this.screenState != 4128) {
                    graphics.drawImage(this.bgImage, (GameCanvas.screenWidth >> 1) - (this.bgImage.getWidth() >> 1), (GameCanvas.screenHeight >> 1) - (this.bgImage.getHeight() >> 1));
                }
            } else if (this.screenState != 24576 && !this.inGame) {
                int color = -4223691;
                if (this.screenState != 4160) {
                    color = -1;
                }
                graphics.fillRect(null, color);
            }
            if (this.headerImage != null) {
                graphics.drawImage(this.headerImage, (GameCanvas.screenWidth >> 1) - (this.headerImage.getWidth() >> 1), 0);
            }
            // The banner with status text shows only when the text is non-empty and a banner was
            // loaded; openMenu loads it only outside the game.
            if (this.statusText != null && this.statusText.charAt(0) != '\0' && this.bannerImage != null) {
                int bannerY = this.headerImage != null ? this.headerImage.getHeight() : 0;
                graphics.drawImage(this.bannerImage, 0, bannerY);
                int textOffset = (this.bannerImage.getHeight() >> 1) - (this.headerFont.height >> 1) - 1;
                this.headerFont.draw(graphics, this.statusText, (GameCanvas.screenWidth >> 1) - (this.headerFont.textWidth(this.statusText) >> 1), bannerY + textOffset);
            }
            // Dialog screens draw the match picture under the dialog. 12576, the list built by
            // openLanguageList, skips it.
            if (this.usingMenuPanel && this.match != null && this.screenState != 12576) {
                this.match.paint(graphics);
            }
            // drawCurrent runs before the panels, so list items and dialogs draw on top of card
            // frames and text boxes.
            this.drawCurrent(graphics);
            if (!this.usingMenuPanel) {
                if (this.screenState != -1) {
                    this.mainPanel.draw(graphics);
                }
            } else {
                this.menuPanel.paint(graphics);
            }
            // The soft keys are drawn last so nothing covers them.
            this.drawHud(graphics);
        }
    }

    /**
     * Advances one tick. It clamps the time step, steps both panels and the three widgets, runs
     * the per-screen update and requests a repaint, and only then handles the closing latch. It
     * returns true on every path.
     */
    public final boolean updateFrame(int time) throws IOException {
        if (this.lastTime == -1) {
            this.lastTime = time;
        }
        int delta;
        // For example, times of 1000 and then 1450 give a delta of 450, which is clamped to 200.
        if ((delta = time - this.lastTime) > maxFrameDelta) {
            delta = maxFrameDelta;
        }
        // mainPanel is stepped every frame; menuPanel is stepped only while it is the panel in
        // use.
        this.mainPanel.scrollBy(delta);
        if (this.usingMenuPanel) {
            this.menuPanel.scrollBy(delta);
        }
        if (this.primaryMenu != null) {
            this.primaryMenu.tick(delta);
        }
        if (this.secondaryMenu != null) {
            this.secondaryMenu.tick(delta);
        }
        if (this.playerStats != null) {
            this.playerStats.tick(delta);
        }
        // updateState can call switchState, so the screen may change before the repaint below.
        this.updateState(delta);
        // The court slide clock advances after updateState, so updateCourtPicker always sees the
        // previous frame's scrollAmount.
        if (this.scrollActive && this.scrollReady) {
            this.scrollAmount += delta;
        }
        this.host.repaint();
        this.lastTime = time;
        // closing acts as a one-frame latch: launchDefaultMatch and launchOpponentMatch set it on
        // their first call and start the match on the next call.
        if (this.closing) {
            // Without exitRequested, closing launches a match. While a dialog is up and no chosen
            // card is sliding, it waits for menuPanel to stop scrolling and then uses
            // launchOpponentMatch; otherwise it uses launchDefaultMatch. closing is already set
            // here, so either call starts the match at once.
            if (!this.exitRequested) {
                if (!this.inTransition && this.usingMenuPanel) {
                    if (!this.menuPanel.scrollActive) {
                        this.launchOpponentMatch();
                    }
                } else {
                    this.launchDefaultMatch();
                }
            } else if (!this.inGame) {
                this.host.skipRepaint = true;
                GameCanvas.midlet.errorMessage = "Game.Exit";
                GameCanvas.midlet.showError(0);
            } else {
                if (this.match != null) {
                    GameCanvas.saveCurrentGame();
                    this.match.setExit(true, true);
                }
                GameCanvas.stopMusic();
                GameCanvas.clearMenu();
                this.resetState();
            }
        }
        return true;
    }

    /**
     * Drops keys while any panel or card animates, lets a few screens take keys first, then maps
     * the key to a direction for moveSelection. It returns true on every path, so the caller never
     * sees a key as unhandled.
     */
    public final boolean handleKeyInput(int key, int platformKey, boolean repeated) throws IOException {
        this.platformKey = platformKey;
        // Keys are dropped while mainPanel animates or menuPanel scrolls.
        if (!this.mainPanel.animating && !this.menuPanel.scrollActive) {
            if (!this.usingMenuPanel) {
                if (this.mainPanel.animating && this.mainPanel.animated) {
                    return true;
                }
            } else if (this.menuPanel.scrollActive && this.menuPanel.scrollable) {
                return true;
            }
            // The crew card on 28672 ignores keys while it slides.
            if (this.screenState == 28672 && this.primaryMenu != null && this.primaryMenu.animating) {
                return true;
            }
            // On 20480 and 20576, keys are dropped while either card slides; other screens pass
            // this check.
            if (20480 != this.screenState && this.screenState != 20576 || (this.primaryMenu == null || !this.primaryMenu.animating) && (this.secondaryMenu == null || !this.secondaryMenu.animating)) {
                // The player picker on 28960 takes arrow keys directly. The key still goes on to
                // moveSelection below, because no return follows.
                if (this.listPanel != null && this.screenState == 28960) {
                    if (key == 4) {
                        this.listPanel.selectPrevious();
                    } else if (key == 5) {
                        this.listPanel.selectNext();
                    } else if (key == 2) {
                        this.listPanel.scrollUp();
                    } else if (key == 3) {
                        this.listPanel.scrollDown();
                    }
                }
                // While the achievements panel exists, left/right page and up/down scroll it. Back
                // keys return at once; any other key is swallowed before general dispatch.
                if (this.achievementsPanel != null) {
                    if (key == 5) {
                        this.achievementsPanel.advance();
                    } else if (key == 4) {
                        this.achievementsPanel.retreat();
                    } else {
                        if (key == 16 || key == 13) {
                            this.handleBackKey();
                            return true;
                        }
                        if (key == 2) {
                            this.achievementsPanel.scrollUp();
                        } else {
                            if (key != 3) {
                                return true;
                            }
                            this.achievementsPanel.scrollDown();
                        }
                    }
                }
                // While the store is visible on 8288 it gets the raw platform key and nothing else
                // runs. A result of 1 refreshes the store and returns to the main menu.
                if (this.screenState == 8288 && this.store.visible) {
                    if (this.store.handleKey(platformKey) == 1) {
                        this.store.refresh();
                        this.switchState(8192);
                    }
                    return true;
                }
                // Keys 1, 14 and 15 become direction 0 (select) without a repaint. 2 becomes 2, 3
                // becomes 1, 4 becomes 4 and 5 becomes 3. Keys 13 and 16 go to handleBackKey, and
                // any other key is ignored.
                this.lastKey = key;
                boolean repaint = true;
                int dir;
                switch (key) {
                    case 1:
                    case 14:
                        dir = 0;
                        repaint = false;
                        break;
                    case 2:
                        dir = 2;
                        break;
                    case 3:
                        dir = 1;
                        break;
                    case 4:
                        dir = 4;
                        break;
                    case 5:
                        dir = 3;
                        break;
                    case 13:
                        this.handleBackKey();
                        return true;
                    case 15:
                        dir = 0;
                        repaint = false;
                        break;
                    case 16:
                        this.handleBackKey();
                        return true;
                    default:
                        return true;
                }
                this.moveSelection(dir, repaint);
                return true;
            }
            return true;
        }
        return true;
    }

    /**
     * Entry point from the host. It picks music, loads fonts, store data, icons and images, sizes
     * the soft-key box, wires both panels to the host, fonts and icons, and then switches to the
     * requested screen. Fonts and footerImage are used unguarded by later draws, so this must run
     * first.
     */
    public final boolean openMenu(int screen, boolean inGame) throws IOException {
        this.statusText = null;
        // Seeds the random source with elapsed time, so randomInt choices of message texts differ
        // between openings.
        Utility.seedRandom(Utility.elapsedMillis());
        // Outside the game a new track is picked and the court selection cleared. In the game the
        // in-game track is reused, and is picked only when none is set yet.
        if (!inGame) {
            GameCanvas.setMusicPlaying(false);
            GameCanvas.currentMusicId = GameCanvas.pickMusicId();
            this.host.previousSelection = -1;
        } else {
            if (GameCanvas.inGameMusicId == -1) {
                GameCanvas.inGameMusicId = GameCanvas.pickMusicId();
            }
            GameCanvas.currentMusicId = GameCanvas.inGameMusicId;
        }
        this.inGame = inGame;
        this.lastKey = 0;
        GameCanvas.loadFonts();
        this.store.load(Utility.readResourceBytes(1539));
        this.font = GameCanvas.getFont(0);
        this.smallFont = GameCanvas.getFont(1);
        this.headerFont = GameCanvas.getFont(5);
        this.iconSet = Utility.loadSpriteImage(1792, -1, 1793, true);
        if (!this.inGame) {
            this.bannerImage = Utility.loadImage(1796, false);
        } else {
            this.bannerImage = null;
        }
        this.footerImage = Utility.loadImage(1537, false);
        this.resetFlags();
        // The box width is the widest of texts 228 to 231 in font, so any soft-key label fits. The
        // language handlers repeat this after a language change.
        int max = 0;
        for (int i = 0; i < 4; i++) {
            if (max < this.font.textWidth(GameCanvas.getText(228 + i))) {
                max = this.font.textWidth(GameCanvas.getText(228 + i));
            }
        }
        this.buttonRect = new Rect(0, 0, 0, 0);
        // The box sits 3 px from the left edge, one pixel above the font's height from the bottom,
        // and 3 px wider than the widest label. For example, a 320 px screen with a 16 px font
        // gives y 303.
        this.buttonRect.setBounds(3, GameCanvas.screenHeight - this.font.height - 1, max + 3, this.font.height);
        this.mainPanel.setGameCanvas(this.host);
        this.mainPanel.setRenderers(this.font, this.smallFont);
        this.mainPanel.setIndicatorRenderer(this.iconSet);
        this.menuPanel.setGameCanvas(this.host);
        this.menuPanel.setIconSet(this.iconSet);
        this.menuPanel.setRenderers(this.font, this.smallFont);
        this.mainPanel.resetPosition();
        this.menuPanel.reset();
        this.backTarget = -1;
        // screenState is still the previous screen here, so switchState first runs that screen's
        // leave method.
        this.switchState(screen);
        return true;
    }

    /**
     * Draws a gradient panel one pixel outside bounds with a white border and a dark shadow on the
     * bottom and right edges. frameRect is shared scratch, so this must not be re-entered.
     */
    public final void drawFrame(Surface graphics, Rect bounds) {
        // Screens 40960 and 4128 fill the whole surface before their frame is drawn.
        if (this.screenState == 40960) {
            graphics.fillRect(null, -4223691);
        }
        if (this.screenState == 4128) {
            graphics.fillRect(null, -4223691);
        }
        int color = -7064020;
        // The dimmed flag swaps the gradient end colour on group-16384 screens, so the background
        // behind the help page popup looks different.
        if (screenGroup(this.screenState) == 16384 && this.dimmed) {
            color = -4223691;
        }
        // The gradient is drawn in bounds grown by setInset. The border uses frameRect after a
        // further inset(-1, -1), and two shadow lines are drawn along its bottom edge from x + 1
        // and along its right edge.
        this.frameRect.setInset(bounds, -1, -1);
        graphics.fillGradient(this.frameRect, -7767721, color);
        this.frameRect.inset(-1, -1);
        graphics.drawRect(this.frameRect, -1);
        graphics.drawLine(this.frameRect.x + 1, this.frameRect.y + this.frameRect.height, this.frameRect.x + this.frameRect.width, this.frameRect.y + this.frameRect.height, -11382209);
        graphics.drawLine(this.frameRect.x + this.frameRect.width, this.frameRect.y, this.frameRect.x + this.frameRect.width, this.frameRect.y + this.frameRect.height, -11382209);
    }

    /**
     * Routes an item event by the group of the item id, not of the current screen, so an item only
     * reaches the handler of its own group. Group 40960 is handled inline.
     */
    public final void dispatchAction(int event, int item, int value) throws IOException {
        switch (screenGroup(item)) {
            case 4096:
                this.handleIntroEvent(event, item, value);
                return;
            case 8192:
                this.handleMenuGroupEvent(event, item, value);
                return;
            case 12288:
                this.handleOptionsGroupEvent(event, item, value);
                return;
            case 16384:
                this.handleHelpGroupEvent(event, item, value);
                return;
            case 20480:
                this.handlePickupEvent(event, item, value);
                return;
            case 24576:
                this.handleGameOverEvent(event, item);
                return;
            case 28672:
                this.handleChallengeEvent(event, item, value);
                return;
            case 32768:
                this.handleHintEvent(event);
                return;
            case 36864:
                this.handleAchievementEvent(event);
                return;
            case 40960:
                // Select on the interrupt screen resets the music timer and leaves for backTarget
                // or a fallback screen.
                if (this.screenState == 40960 && isSelectEvent(event)) {
                    GameCanvas.musicTimer = 0;
                    if (!this.inGame) {
                        // The first test needs backTarget <= 0, and the groups of 0 and -1 are 0
                        // and 0xf000, so only targets of 0 or below go back directly. For example,
                        // backTarget 20480 drops the picker and goes to the main menu.
                        if (this.backTarget <= 0 && screenGroup(this.backTarget) != 28672 && (screenGroup(this.backTarget) != 20480 || this.backTarget == 2 || this.backTarget == 3)) {
                            this.changeState(this.backTarget, this.screenState, true, false);
                            return;
                        }
                        this.listPanel = null;
                        this.changeState(8192, this.screenState, true, false);
                        return;
                    }
                    // Targets 2 and 3 mean resume the match: it is reset, then told to go to
                    // state 3 with the target queued, and this screen is torn down.
                    if (this.backTarget != 2 && this.backTarget != 3) {
                        // In the game, any other positive target is restored directly. 0 and -1
                        // fall through to the pause menu 8352.
                        if (this.backTarget > 0) {
                            this.changeState(this.backTarget, this.screenState, true, false);
                            return;
                        }
                    } else if (this.match != null) {
                        this.match.queuedState = this.backTarget;
                        this.match.stateQueued = true;
                        this.match.changeState(-1);
                        GameCanvas.clearMenu();
                        this.match.changeState(3);
                        this.resetState();
                        return;
                    }
                    this.changeState(8352, this.screenState, true, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the pickup game screens. Up/down move the team card's row first; select and
     * left/right are looked at only when the last key was neither.
     */
    public final void handlePickupEvent(int event, int item, int value) throws IOException {
        switch (this.screenState) {
            case 20480:
            case 20576: {
                // The card used follows the screen: primaryMenu on 20480 and secondaryMenu on
                // 20576.
                CardWidget menu = this.screenState == 20480 ? this.primaryMenu : this.secondaryMenu;
                if (this.lastKey == 2) {
                    menu.selectPrev();
                    return;
                }
                if (this.lastKey == 3) {
                    menu.selectNext();
                    return;
                }
                if (isSelectEvent(event)) {
                    // ROW_TEAM and ROW_COLOURS commit the team and play the exit animation.
                    // ROW_ROSTER instead stores the choice in settings 11/12/13 and goes to the
                    // roster screen 28768.
                    if (menu.mode == ROW_TEAM || menu.mode == ROW_COLOURS) {
                        if (this.screenState == 20480) {
                            this.chooseTeam(event);
                            return;
                        }
                        this.chooseOpponent(event);
                        return;
                    }
                    if (menu.mode == ROW_ROSTER) {
                        this.cardScreen = this.screenState;
                        GameCanvas.setSaveSlot(0);
                        GameCanvas.setSetting(13, this.screenState == 20480 ? 1 : 0);
                        if (this.screenState == 20480) {
                            this.teamHomeColours = this.primaryMenu.homeColours;
                        }
                        GameCanvas.setSetting(this.screenState == 20480 ? 11 : 12, menu.slotIndex);
                        this.changeState(28768, this.screenState, true, false);
                        return;
                    }
                } else if (isLeftRightEvent(event)) {
                    if (value == 0) {
                        menu.handleKey(4);
                        return;
                    }
                    menu.handleKey(5);
                    return;
                }
                return;
            }
            case 20512:
                // Events are ignored while the court picture slides.
                if (this.scrollActive) {
                    return;
                }
                if (isSelectEvent(event)) {
                    // 20512 confirms the start. Item 20512 launches the match with teamId and
                    // opponentId, which are copied before resetState zeroes them.
                    switch (item) {
                        case 20512: {
                            this.inTransition = true;
                            this.screenState = -1;
                            if (this.iconSet.isVisible()) {
                                this.iconSet.setVisible(false);
                            }
                            GameCanvas.musicTimer = -1;
                            GameCanvas.stopMusic();
                            int teamId = this.teamId;
                            int opponentId = this.opponentId;
                            this.resetState();
                            GameCanvas.startGame(teamId, opponentId, 0);
                            return;
                        }
                        // Item 20513 clears the court selection and then handles back.
                        case 20513:
                            this.host.previousSelection = -1;
                            this.handleBackKey();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Left/right only sets the court selection to 0, the one slot that courtImages
                // has.
                if (isLeftRightEvent(event)) {
                    this.host.previousSelection = 0;
                    return;
                }
                break;
            // 20608 cycles among the three players of the shown team card: save slot 1 uses the
            // menu named by cardScreen, otherwise cycleMenuPlayer.
            case 20608:
                if (isLeftRightEvent(event)) {
                    if (GameCanvas.getSaveSlot() == 1) {
                        GameData.CardInfo card = null;
                        if (this.cardScreen == 28672 && this.primaryMenu != null || this.cardScreen == 20480 && this.primaryMenu != null) {
                            card = this.primaryMenu.teamInfo;
                        } else if (this.cardScreen == 28704 && this.secondaryMenu != null || this.cardScreen == 20576 && this.secondaryMenu != null) {
                            card = this.secondaryMenu.teamInfo;
                        }
                        this.cyclePlayer(card);
                        return;
                    }
                    this.cycleMenuPlayer();
                    return;
                }
                // Key 14 is excluded. Otherwise item 20608 scrolls playerStats with action 2 and
                // item 20609 with action 3.
                if (this.lastKey != 14) {
                    switch (item) {
                        case 20608:
                            this.playerStats.handleKey(2);
                            return;
                        case 20609:
                            this.playerStats.handleKey(3);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the shown player one step among the card's three players. Last key 5 goes forward, any
     * other backward, both wrapping: from index 2 forward gives 0, from 0 backward gives 2. If
     * selectedPlayerId is not on the roster the search ends at 3, which forward wraps to 0 and
     * backward steps to 2.
     */
    public final void cyclePlayer(GameData.CardInfo card) throws IOException {
        int index;
        for (index = 0; index < 3 && card.roster[index] != this.selectedPlayerId; index++) {
        }
        if (this.lastKey == 5) {
            if (index >= 2) {
                index = 0;
            } else {
                index++;
            }
        } else if (index <= 0) {
            index = 2;
        } else {
            index--;
        }
        this.selectedPlayerId = this.shownPlayerId = card.roster[index];
        this.playerStats.loadEntry(this.shownPlayerId);
    }

    /**
     * Same three-way wrap as cyclePlayer, taking the card from the primary menu when cardScreen
     * is 20480, otherwise the secondary one. It does nothing if that menu is null.
     */
    public final void cycleMenuPlayer() throws IOException {
        CardWidget menu;
        if ((menu = this.cardScreen == 20480 && this.primaryMenu != null ? this.primaryMenu : this.secondaryMenu) != null) {
            GameData.CardInfo card = menu.teamInfo;
            int index;
            for (index = 0; index < 3 && card.roster[index] != this.selectedPlayerId; index++) {
            }
            if (this.lastKey == 5) {
                if (index >= 2) {
                    index = 0;
                } else {
                    index++;
                }
            } else if (index <= 0) {
                index = 2;
            } else {
                index--;
            }
            this.selectedPlayerId = this.shownPlayerId = card.roster[index];
            this.playerStats.loadEntry(this.shownPlayerId);
        }
    }

    /**
     * Select steps through the queued achievements. peekAchievement returns -1 once none remain,
     * and each further achievement reopens 36864, which switchState allows even when it is already
     * the current screen.
     */
    public final void handleAchievementEvent(int event) throws IOException {
        if (isSelectEvent(event)) {
            // The resumePending path came from a signing: it returns to the main menu and
            // clears the saved flag only after every achievement is shown.
            if (!this.resumePending) {
                if (this.host.peekAchievement() == -1) {
                    // With no more achievements outside the signing path, a match that is not in
                    // state 3 is told changeState(-1) before the menu closes.
                    if (this.match != null && this.match.state != 3) {
                        this.match.changeState(-1);
                    }
                    GameCanvas.clearMenu();
                    this.resetState();
                    return;
                }
                this.changeState(36864, this.screenState, true, false);
                return;
            }
            if (this.host.peekAchievement() != -1) {
                this.changeState(36864, this.screenState, true, false);
                return;
            }
            this.changeState(8192, this.screenState, true, false);
            this.host.gameSaved = false;
            this.resumePending = false;
        }
    }

    /**
     * Select closes the menu for any item. Item 24576 first sets the game-loaded flag, and item
     * 24577 first tells the match setExit(true, false).
     */
    public final void handleGameOverEvent(int event, int item) {
        if (isSelectEvent(event)) {
            switch (item) {
                case 24576:
                    GameCanvas.setGameLoaded(true);
                    break;
                case 24577:
                    if (this.match != null) {
                        this.match.setExit(true, false);
                    }
                    break;
                default:
                    break;
            }
            GameCanvas.clearMenu();
            this.resetState();
        }
    }

    /**
     * Handles the street challenge screens of group 28672, keyed by the current screen rather than
     * the item.
     */
    public final void handleChallengeEvent(int event, int item, int value) throws IOException {
        switch (this.screenState) {
            case 28672:
                // Events are ignored while the crew card slides.
                if (this.primaryMenu != null && this.primaryMenu.animating) {
                    return;
                }
                switch (item) {
                    case 28672:
                        this.handleCrewCardEvent(event, value);
                        return;
                    case 28673:
                        this.handleCrewRosterEvent(event);
                        break;
                    default:
                        break;
                }
                return;
            case 28704:
                if (isSelectEvent(event)) {
                    // Saves the crew and the chosen opponent before the exit slide.
                    // updateChallenge switches to 29120 or 28768 once the slide ends.
                    this.teamId = this.gameData.save.cardIndex;
                    this.opponentId = this.secondaryMenu.getSlotId();
                    this.inTransition = false;
                    this.cardScreen = 28704;
                    this.gameData.chooseEntry(this.secondaryMenu.getSlotId());
                    GameCanvas.setSaveSlot(1);
                    // A repeated select while the card slides repeats the assignments above but
                    // does not restart the slide.
                    if (this.secondaryMenu != null && !this.secondaryMenu.animating) {
                        this.secondaryMenu.startAnimation(4, 500, 125, true);
                        return;
                    }
                    break;
                }
                if (isLeftRightEvent(event)) {
                    if (value == 0) {
                        this.secondaryMenu.handleKey(4);
                    } else {
                        this.secondaryMenu.handleKey(5);
                    }
                    // On the team row the goal text follows the highlighted opponent. The loop
                    // finds that opponent's entry and shows its goal (text 118 + kind) and amount.
                    if (this.secondaryMenu != null && this.secondaryMenu.mode == ROW_TEAM) {
                        for (int i = 0; i < 3; i++) {
                            this.gameData.chooseEntry(this.secondaryMenu.getSlotId());
                            if (this.secondaryMenu.getSlotId() == this.gameData.save.entries[i].card) {
                                this.itemLabel = GameCanvas.getText(118 + this.gameData.save.entries[i].kind);
                                this.itemLabel = this.itemLabel.append(" ");
                                this.itemLabel = this.itemLabel.appendNumber(this.gameData.save.entries[i].amount);
                                this.textPanel.setText(this.itemLabel, false);
                                break;
                            }
                        }
                    }
                }
                // Up and down move the card's row. This runs after any left/right handling of the
                // same event.
                if (this.lastKey == 2 && this.secondaryMenu != null) {
                    this.secondaryMenu.selectPrev();
                    return;
                }
                if (this.lastKey == 3 && this.secondaryMenu != null) {
                    this.secondaryMenu.selectNext();
                    return;
                }
                break;
            case 28736:
                // On 28736, item 28736 goes on to the opponent card 28704 and item 28737 to the
                // roster 28768, each with an exit animation.
                if (isSelectEvent(event)) {
                    switch (item) {
                        case 28736:
                            this.changeState(28704, this.screenState, true, false);
                            return;
                        case 28737:
                            this.changeState(28768, this.screenState, true, false);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 28768:
                if (isSelectEvent(event)) {
                    // Save slot 1 takes the card from the menu named by cardScreen. A null menu
                    // here would throw, because neither branch is guaranteed to match.
                    if (GameCanvas.getSaveSlot() == 1) {
                        CardWidget menu = null;
                        if (this.cardScreen == 28704 && this.secondaryMenu != null) {
                            menu = this.secondaryMenu;
                        } else if (this.cardScreen == 28672 && this.primaryMenu != null) {
                            menu = this.primaryMenu;
                        }
                        switch (item) {
                            case 28768:
                                this.shownPlayerId = this.selectedPlayerId = menu.teamInfo.roster[0];
                                this.switchState(20608);
                                return;
                            case 28769:
                                this.shownPlayerId = this.selectedPlayerId = menu.teamInfo.roster[1];
                                this.switchState(20608);
                                return;
                            case 28770:
                                this.shownPlayerId = this.selectedPlayerId = menu.teamInfo.roster[2];
                                this.switchState(20608);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    CardWidget menu;
                    // Outside save slot 1 the card comes from primaryMenu when it is set,
                    // otherwise from secondaryMenu. If both are null, select does nothing.
                    if ((menu = this.primaryMenu != null ? this.primaryMenu : this.secondaryMenu) != null) {
                        // Items 28768-28770 select roster index 0-2; unknown items fall back to
                        // index 2.
                        int index = 2;
                        switch (item) {
                            case 28768:
                                index = 0;
                                break;
                            case 28769:
                                index = 1;
                                break;
                            case 28770:
                                index = 2;
                                break;
                            default:
                                break;
                        }
                        this.selectedPlayerId = menu.teamInfo.roster[index];
                        this.shownPlayerId = this.selectedPlayerId;
                        this.switchState(20608);
                    }
                    return;
                }
                break;
            // Select on 28832 goes to the stats screen 28960 at once, with no exit animation.
            case 28832:
                if (isSelectEvent(event)) {
                    this.switchState(28960);
                    return;
                }
                break;
            case 28864:
            case 28896:
                // Both notices reset the entry choice. 28864 then returns to 28736 and 28896 to
                // 28832.
                if (isSelectEvent(event)) {
                    this.gameData.resetChoice();
                    this.changeState(this.screenState == 28864 ? 28736 : 28832, this.screenState, true, false);
                    return;
                }
                break;
            case 28928:
                if (isSelectEvent(event)) {
                    // In save slot 1 the three items pick from save.slots instead of a card
                    // roster.
                    if (GameCanvas.getSaveSlot() == 1) {
                        switch (item) {
                            case 28928:
                                this.selectedPlayerId = this.gameData.save.slots[0];
                                this.switchState(28960);
                                return;
                            case 28929:
                                this.selectedPlayerId = this.gameData.save.slots[1];
                                this.switchState(28960);
                                return;
                            case 28930:
                                this.selectedPlayerId = this.gameData.save.slots[2];
                                this.switchState(28960);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    CardWidget menu;
                    if ((menu = this.primaryMenu != null ? this.primaryMenu : this.secondaryMenu) != null) {
                        int index = 2;
                        switch (item) {
                            case 28928:
                                index = 0;
                                break;
                            case 28929:
                                index = 1;
                                break;
                            case 28930:
                                index = 2;
                                break;
                            default:
                                break;
                        }
                        this.selectedPlayerId = menu.teamInfo.roster[index];
                        this.shownPlayerId = this.selectedPlayerId;
                        this.switchState(28960);
                    }
                    return;
                }
                break;
            case 28960:
                if (isSelectEvent(event)) {
                    // Select opens the confirm screen 28992 unless transitionFlag is set, in which
                    // case nothing happens.
                    if (!this.transitionFlag) {
                        this.switchState(28992);
                        return;
                    }
                    break;
                }
                // Without playerStats, events other than select do nothing.
                if (this.playerStats != null) {
                    switch (item) {
                        case 28960:
                            this.playerStats.handleKey(2);
                            break;
                        case 28961:
                            this.playerStats.handleKey(3);
                            break;
                        default:
                            break;
                    }
                    if (isLeftRightEvent(event)) {
                        // This is the same wrap as cyclePlayer, but over save.slots. For example,
                        // with selectedPlayerId in slots[1] and last key 5, the player in slots[2]
                        // is shown.
                        if (GameCanvas.getSaveSlot() == 1) {
                            int index;
                            for (index = 0; index < 3 && this.gameData.save.slots[index] != this.selectedPlayerId; index++) {
                            }
                            if (this.lastKey == 5) {
                                if (index >= 2) {
                                    index = 0;
                                } else {
                                    index++;
                                }
                            } else if (index <= 0) {
                                index = 2;
                            } else {
                                index--;
                            }
                            this.selectedPlayerId = this.shownPlayerId = this.gameData.save.slots[index];
                            this.playerStats.loadEntry(this.shownPlayerId);
                            return;
                        }
                        this.cycleMenuPlayer();
                        return;
                    }
                }
                break;
            case 28992:
                if (isSelectEvent(event)) {
                    // With a picker, the offered row becomes shownPlayerId and the picked player
                    // selectedPlayerId. replaceSlot then receives them as picked player first,
                    // offered player second.
                    if (this.listPanel != null) {
                        this.shownPlayerId = this.listPanel.newPlayerRow;
                        this.selectedPlayerId = this.listPanel.getSelectedValue();
                    }
                    switch (item) {
                        // Signing the player commits and saves progress first. pendingRestart then
                        // restarts the challenge with its current crew before choosing where to go.
                        case 28992:
                            this.gameData.replaceSlot(this.selectedPlayerId, this.shownPlayerId);
                            GameCanvas.saveProfile();
                            if (this.pendingRestart) {
                                this.gameData.setUnlocked(true);
                                this.gameData.initCard(this.gameData.save.cardIndex, false);
                                this.listPanel = null;
                            }
                            if (this.host.gameSaved) {
                                this.resumePending = true;
                                this.pendingRestart = false;
                                this.switchState(36864);
                                return;
                            }
                            if (!this.pendingRestart) {
                                this.changeState(28736, this.screenState, true, false);
                                return;
                            }
                            this.changeState(8192, this.screenState, true, false);
                            this.pendingRestart = false;
                            return;
                        // Item 28993 returns to the stats screen 28960 with an exit animation.
                        case 28993:
                            this.changeState(28960, this.screenState, true, false);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 29024:
                if (isSelectEvent(event)) {
                    this.changeState(28832, this.screenState, true, false);
                    return;
                }
                break;
            case 29056:
                // Select on 29056 goes straight to 28960.
                if (isSelectEvent(event)) {
                    this.switchState(28960);
                    return;
                }
                break;
            case 29120:
                if (isSelectEvent(event)) {
                    // Clears screenState before startGame so no menu state survives into gameplay;
                    // opponentId is copied because resetState zeroes it.
                    this.screenState = -1;
                    // Setting 3, the one handleHintsToggle flips, is turned off whenever the round
                    // is not 0.
                    if (this.gameData.save.level != 0) {
                        GameCanvas.setSetting(3, 0);
                    }
                    GameCanvas.setTeamB(this.opponentId);
                    GameCanvas.musicTimer = -1;
                    GameCanvas.stopMusic();
                    int opponentId = this.opponentId;
                    this.resetState();
                    GameCanvas.startGame(-1, opponentId, 0);
                    return;
                }
                break;
            case 29216:
                if (isSelectEvent(event)) {
                    int target;
                    // Turning the player down also saves. Both branches drop the list panel;
                    // restarting goes to the main menu, otherwise to the challenge screen.
                    if (item == 29216) {
                        this.gameData.clearOfferedPlayer();
                        GameCanvas.saveProfile();
                        if (this.pendingRestart) {
                            this.gameData.setUnlocked(true);
                            this.gameData.initCard(this.gameData.save.cardIndex, false);
                            this.pendingRestart = false;
                            target = 8192;
                        } else {
                            target = 28736;
                        }
                        this.listPanel = null;
                    } else {
                        target = 28832;
                    }
                    this.changeState(target, this.screenState, true, false);
                }
                break;
            case 29280:
                // Each of the three prompt items has its own handler, and each handler checks for
                // select itself.
                switch (item) {
                    case 29280:
                        this.handleContinueChallenge(event);
                        return;
                    case 29281:
                        this.handleDiscardSavedMatch(event);
                        return;
                    case 29282:
                        this.handleSavedMatchBack(event);
                        break;
                    default:
                        break;
                }
                return;
            case 29312:
                if (isSelectEvent(event)) {
                    switch (item) {
                        // Item 29312 re-creates the card for teamId with initCard's second
                        // argument true and shows the notice 29344. Item 29313 returns to the crew
                        // card.
                        case 29312:
                            this.gameData.initCard(this.teamId, true);
                            this.changeState(29344, this.screenState, true, false);
                            return;
                        case 29313:
                            this.changeState(28672, this.screenState, true, false);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 29344:
                if (isSelectEvent(event)) {
                    this.changeState(28672, this.screenState, true, false);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the leave method of the current group, records previousState, then runs the enter
     * method of the target group. Switching to the current state does nothing, except for 36864,
     * so each queued achievement gets its own popup. For groups 8192, 28672, 36864 and 40960 the
     * enter methods set screenState themselves; for the other groups it is set here after
     * entering.
     */
    public final void switchState(int state) throws IOException {
        if (state == this.screenState && state != 36864) {
            return;
        }
        switch (screenGroup(this.screenState)) {
            case 4096:
                this.leaveIntro(state);
                break;
            case 8192:
                this.leaveMainMenu(state, this.screenState);
                break;
            case 12288:
                this.leaveOptions(state, this.screenState);
                break;
            case 16384:
                this.leaveHelp();
                break;
            case 20480:
                this.leavePickup(state, this.screenState);
                break;
            case 28672:
                this.leaveChallenge(state, this.screenState);
                break;
            case 32768:
                this.leaveHintScreen();
                break;
            case 40960:
                this.leaveInterruptScreen(state);
                break;
            default:
                break;
        }
        this.previousState = this.screenState;
        // Enter methods receive the old screenState as their previous argument, because it is
        // overwritten only after they run.
        switch (screenGroup(state)) {
            case 4096:
                this.enterIntro(state, this.screenState);
                this.screenState = state;
                break;
            case 8192:
                this.enterMainMenu(state, this.screenState);
                break;
            case 12288:
                this.enterOptions(state, this.screenState);
                this.screenState = state;
                break;
            case 16384:
                this.enterHelp(state, this.screenState);
                this.screenState = state;
                break;
            case 20480:
                this.enterPickup(state, this.screenState);
                this.screenState = state;
                break;
            case 24576:
                this.openGameOverMenu();
                this.screenState = state;
                break;
            case 28672:
                this.enterChallenge(state, this.screenState);
                break;
            case 32768:
                this.openHintScreen(state);
                this.screenState = state;
                break;
            case 36864:
                this.openAchievementPopup(state);
                break;
            case 40960:
                this.openInterruptScreen(state, this.screenState);
                break;
            default:
                break;
        }
        // Every switch clears backQueued, so a queued back applies only to the slide that set it.
        this.backQueued = false;
        this.host.repaint();
    }

    /**
     * Builds a one-item dialog, mutes and stops music, and makes the caller's current screen the
     * backTarget that dispatchAction returns to.
     */
    public final void openInterruptScreen(int state, int backTarget) {
        switch (state) {
            case 40960:
                GameCanvas.musicTimer = -1;
                GameCanvas.musicMuted = true;
                this.resetFlags();
                this.uiFlags |= 8;
                this.setupMenuPanel();
                this.usingMenuPanel = true;
                this.menuPanel.reset();
                this.menuPanel.leftSource = GameCanvas.getText(260);
                this.menuPanel.rightSource = GameCanvas.getText(261);
                this.menuPanel.addItem(0, 40960, 154);
                this.menuPanel.setScrollParams(0, 500, 0, true);
                this.menuPanel.wrapAround = true;
                this.menuPanel.layout();
                this.statusText = null;
                GameCanvas.musicTimer = -1;
                GameCanvas.stopMusic();
                this.screenState = state;
                this.backTarget = backTarget;
                break;
            default:
                break;
        }
    }

    /**
     * Puts both panels and music back. When the interrupted screen was in the challenge group,
     * leaveChallenge runs with that screen as the one being left; backTarget is then cleared.
     */
    public final void leaveInterruptScreen(int state) {
        this.menuPanel.reset();
        this.mainPanel.resetPosition();
        this.usingMenuPanel = false;
        GameCanvas.musicMuted = false;
        if (screenGroup(this.backTarget) == 28672) {
            this.leaveChallenge(state, this.backTarget);
        }
        this.backTarget = -1;
    }

    /**
     * Per-frame work. A queued screen takes priority: checkPendingAction runs instead of the
     * per-screen update until the queue is applied.
     */
    public final void updateState(int delta) throws IOException {
        if (this.pendingScreen != -1) {
            this.checkPendingAction();
            return;
        }
        switch (screenGroup(this.screenState)) {
            case 4096:
                this.updateSplash();
                return;
            case 8192:
                // screenOf 8288 keeps the store screen live while visible and leaves it
                // once the store closes.
                if (screenOf(this.screenState) == 8288) {
                    if (this.store != null && this.store.visible) {
                        this.store.update();
                        return;
                    }
                    this.switchState(8192);
                    return;
                }
                break;
            case 20480:
                this.updatePickup(delta);
                return;
            // The game-over dialog needs no per-frame work.
            case 24576:
                return;
            case 28672:
                this.updateChallenge(delta);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the intro on every 3000 ms: 4097 goes to 4098, 4098 to 4099 and 4099 to the main menu,
     * loading a new background for each intro step. Any other intro screen goes to 4097. Nothing
     * happens while a dialog is in use.
     */
    public final void updateSplash() throws IOException {
        if (this.usingMenuPanel) {
            return;
        }
        if (Utility.elapsedMillis() - this.lastTickTime > 3000) {
            int next = 4097;
            this.bgImage = null;
            int imageId = 260;
            switch (this.screenState) {
                case 4097:
                    imageId = 260;
                    next = 4098;
                    break;
                case 4098:
                    imageId = 2048;
                    next = 4099;
                    break;
                case 4099:
                    next = 8192;
                    break;
                default:
                    break;
            }
            // The timer restarts only while the intro continues; leaving for the main menu sets it
            // to 0.
            if (next != 8192) {
                this.bgImage = Utility.loadImage(imageId, false);
                this.lastTickTime = Utility.elapsedMillis();
            } else {
                this.lastTickTime = 0;
            }
            this.switchState(next);
        }
    }

    /**
     * Back handling per screen. Many entries start an exit slide and set backQueued, so the
     * animation-end code knows to go back instead of forward.
     */
    public final void handleBackKey() throws IOException {
        switch (this.screenState) {
            case 4096:
            case 4097:
            case 4098:
            case 4099:
                // Back does nothing on intro screens, whatever key was pressed.
                if (this.lastKey != 13) {
                    return;
                }
                return;
            case 4128:
                return;
            case 4160:
                return;
            case 8192:
                this.changeState(8256, this.screenState, true, false);
                return;
            case 8224:
            case 12288:
            case 16384:
            case 20480:
                // Outside the game, a screen with a primary card slides it out and sets
                // backQueued; otherwise the panel exits to the main menu. In the game, back goes
                // to the pause menu 8352.
                if (!this.inGame) {
                    if (this.primaryMenu != null && this.primaryMenu.animating) {
                        return;
                    }
                    if (this.primaryMenu != null) {
                        this.primaryMenu.startAnimation(4, 500, 0, true);
                        this.backQueued = true;
                        return;
                    }
                    this.changeState(8192, this.screenState, true, false);
                    return;
                }
                this.changeState(8352, this.screenState, true, false);
                return;
            case 8256:
                if (this.inGame) {
                    this.changeState(8352, this.screenState, true, false);
                    return;
                }
                // skipAnim is cleared so the main menu slides in again.
                this.skipAnim = false;
                this.changeState(8192, this.screenState, true, false);
                return;
            case 8288:
                this.switchState(8192);
                return;
            case 8320:
                this.skipAnim = false;
                this.changeState(8192, this.screenState, true, false);
                return;
            case 8352:
                // Back on the pause menu closes the host menu and resets this screen.
                GameCanvas.clearMenu();
                this.resetState();
                return;
            case 8384:
                this.changeState(8192, this.screenState, true, false);
                return;
            case 8448:
                this.switchState(8192);
                return;
            case 12320:
                this.changeState(12288, this.screenState, true, false);
                return;
            case 12576:
                // The language list returns to options only when it was reached from options.
                // Otherwise back does nothing.
                if (this.previousState == 12288) {
                    this.changeState(12288, this.screenState, true, false);
                    return;
                }
                break;
            case 16416:
                this.switchState(16384);
                return;
            case 20512:
                // Starts the 500 ms court picture slide-out. updateCourtPicker switches once it
                // ends, and the immediate changeState(-1) only plays the panel exit.
                if (!this.scrollActive) {
                    this.inTransition = true;
                    this.scrollDirection = 4;
                    this.scrollLimit = 500;
                    this.scrollAmount = 0;
                    this.scrollActive = true;
                    this.scrollReady = true;
                    this.backQueued = true;
                    this.changeState(-1, this.screenState, true, false);
                    return;
                }
                break;
            case 20576:
                if (!this.inGame) {
                    if (this.secondaryMenu != null && this.secondaryMenu.animating) {
                        return;
                    }
                    if (this.secondaryMenu != null) {
                        // Setting 13 stores the opposite of this card's home-colours flag before
                        // the card slides out.
                        GameCanvas.setSetting(13, this.secondaryMenu.homeColours ? 0 : 1);
                        this.secondaryMenu.startAnimation(4, 500, 0, true);
                        this.backQueued = true;
                        return;
                    }
                    this.changeState(20480, this.screenState, true, false);
                    return;
                }
                this.changeState(8352, this.screenState, true, false);
                return;
            case 20608:
                // Slides the player stats out to the left; hiddenX is the off-screen x where
                // updateStatsSlide treats the slide as done.
                this.playerStats.setSlide(4, 500, true);
                this.playerStats.hiddenX = 0 - (this.playerStats.width + 8);
                return;
            case 24576:
                if (this.lastKey == 13) {
                    if (this.match != null) {
                        this.match.setExit(true, false);
                    }
                    GameCanvas.clearMenu();
                    this.resetState();
                    return;
                }
                break;
            case 28672:
                if (this.primaryMenu != null) {
                    this.primaryMenu.elapsed = 0;
                    this.primaryMenu.slideDirection = 4;
                    this.primaryMenu.animating = true;
                    this.primaryMenu.reverse = true;
                    this.backQueued = true;
                    return;
                }
                break;
            case 28704:
                if (this.secondaryMenu != null && !this.secondaryMenu.animating) {
                    this.backQueued = true;
                    this.secondaryMenu.startAnimation(4, 500, 125, true);
                    return;
                }
                break;
            case 28736:
                // Back on 28736 goes straight to the main menu with no exit animation and sets
                // transitionFlag.
                this.transitionFlag = true;
                this.switchState(8192);
                return;
            case 28768:
                // In save slot 1, back returns to the card named by cardScreen, or to the crew
                // card 28672 when cardScreen is -1. In other slots it returns to 20480 when a
                // primary card exists, otherwise to 20576.
                if (GameCanvas.getSaveSlot() == 1) {
                    if (this.cardScreen == -1) {
                        this.changeState(28672, this.screenState, true, false);
                        return;
                    }
                    this.changeState(this.cardScreen, this.screenState, true, false);
                    return;
                }
                if (this.primaryMenu != null) {
                    this.changeState(20480, this.screenState, true, false);
                    return;
                }
                this.changeState(20576, this.screenState, true, false);
                return;
            case 28832:
                return;
            case 28864:
                if (this.lastKey == 13) {
                    this.gameData.resetChoice();
                    this.changeState(28736, this.screenState, true, false);
                    return;
                }
                break;
            case 28896:
                if (this.lastKey == 13) {
                    this.gameData.resetChoice();
                    this.changeState(28832, this.screenState, true, false);
                    return;
                }
                break;
            case 28928:
                // These switches have no animation. transitionFlag returns to the crew card;
                // otherwise back goes to whichever pickup card still exists, or else to the main
                // menu.
                if (this.transitionFlag) {
                    this.switchState(28672);
                    return;
                }
                if (this.primaryMenu != null) {
                    this.switchState(20480);
                    return;
                }
                if (this.secondaryMenu != null) {
                    this.switchState(20576);
                    return;
                }
                this.switchState(8192);
                return;
            case 28960:
                // While the picker exists, back asks to turn the player down on 29216; otherwise
                // the stats slide out. With waitingForBack it jumps to 20544 instead.
                if (!this.waitingForBack) {
                    if (this.listPanel != null) {
                        this.switchState(29216);
                        return;
                    }
                    this.playerStats.setSlide(4, 500, true);
                    this.playerStats.hiddenX = 0 - (this.playerStats.width + 8);
                    return;
                }
                this.waitingForBack = false;
                this.switchState(20544);
                return;
            case 28992:
            case 29216:
                this.changeState(28960, this.screenState, true, false);
                return;
            case 29024:
                if (this.lastKey == 13) {
                    // A back press here acts as select: handleChallengeEvent is called with
                    // event 0, which isSelectEvent accepts.
                    this.handleChallengeEvent(0, 29024, 1);
                    return;
                }
                break;
            case 29056:
                this.usingMenuPanel = false;
                this.switchState(28832);
                return;
            case 29120:
                this.changeState(28704, this.screenState, true, false);
                return;
            case 29280:
                // Leaving the saved match prompt also clears closing and inGame before the panel
                // exits to the main menu.
                this.closing = false;
                this.inGame = false;
                this.changeState(8192, this.screenState, true, false);
                return;
            case 29312:
            case 29344:
                this.changeState(28672, this.screenState, true, false);
                return;
            case 32768:
            case 32800:
            case 32832:
            case 32864:
            case 32896:
            case 32928:
            case 32960:
                // Key 13 closes a hint through moveSelection(0), the direction that select keys
                // map to. Other back keys are ignored.
                if (this.lastKey == 13) {
                    this.moveSelection(0, false);
                    return;
                }
                break;
            case 36864:
                // Key 13 acts as select on the achievement popup.
                if (this.lastKey == 13) {
                    this.handleAchievementEvent(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * On select, stores the opponent slot id and its index in setting 12, marks the save slot as 0
     * and slides the card out. layoutMenu switches to 20512 when the slide ends.
     */
    public final void chooseOpponent(int event) {
        if (isSelectEvent(event)) {
            this.opponentId = this.secondaryMenu.getSlotId();
            this.inTransition = true;
            GameCanvas.setSaveSlot(0);
            GameCanvas.setSetting(12, this.secondaryMenu.slotIndex);
            if (this.secondaryMenu != null) {
                this.secondaryMenu.startAnimation(4, 500, 125, true);
            }
        }
    }

    /**
     * On select, stores the team slot id, its index in setting 11, home colours as setting 13 = 1
     * and teamHomeColours, then slides the card out. layoutMenu goes on to 20576 when the slide
     * ends.
     */
    public final void chooseTeam(int event) {
        if (isSelectEvent(event)) {
            this.teamId = this.primaryMenu.getSlotId();
            this.inTransition = true;
            GameCanvas.setSaveSlot(0);
            GameCanvas.setSetting(11, this.primaryMenu.slotIndex);
            GameCanvas.setSetting(13, 1);
            this.teamHomeColours = this.primaryMenu.homeColours;
            if (this.primaryMenu != null) {
                this.primaryMenu.startAnimation(4, 500, 125, true);
            }
        }
    }

    /**
     * Up and down scroll the help text; keys 13 and 16 leave the page through handleBackKey.
     */
    public final void handleHelpPageKey() throws IOException {
        switch (this.lastKey) {
            case 2:
                this.textPanel.scrollUp();
                return;
            case 3:
                this.textPanel.scrollDown();
                break;
            case 13:
            case 16:
                this.handleBackKey();
                return;
            default:
                break;
        }
    }

    /**
     * Steps the slide-in (slideDirection 0) or slide-out (slideDirection 4) of a card menu and
     * writes the frame rect into bounds. When the slide-out passes off-screen the next screen is
     * switched according to backQueued.
     */
    public final Rect layoutMenu(CardWidget menu, Rect bounds) throws IOException {
        if (menu == null) {
            return bounds;
        }
        if (!menu.animating) {
            menu.offsetBias = 0;
        } else if (menu.slideDirection == 0) {
            this.slideX = Utility.lerp(menu.offsetX, 20, menu.elapsed, menu.slideTime);
            // On the first frame of the slide-in the frame starts at -500, so it does not flash at
            // the start position.
            if (menu.elapsed == 0) {
                this.slideX = -500;
            }
            bounds.setBounds(this.slideX, menu.originY - 4, menu.width + 8, menu.height + 8);
            menu.offsetBias = this.slideX - 8;
            // Slide-in is done once the frame reaches x 12; bounds go off-screen so drawPickup
            // falls back to the resting position.
            if (bounds.x >= 12) {
                menu.animating = false;
                menu.offsetBias = 0;
                bounds.x = -500;
            }
        } else if (menu.slideDirection == 4) {
            this.slideX = Utility.lerp(menu.originX - 4, menu.offsetX, menu.elapsed, menu.slideTime);
            bounds.setBounds(this.slideX, menu.originY - 4, menu.width + 8, menu.height + 8);
            menu.offsetBias = this.slideX - 8;
            // The slide-out ends once x drops below offsetX - 8 - (originX + 4). For example,
            // originX 10 and offsetX -100 give a threshold of -122.
            if (this.slideX < menu.offsetX - 8 - (menu.originX + 4)) {
                menu.animating = false;
                bounds.x = -500;
                // Only the two pickup cards chain here. 20480 goes forward to 20576 and 20576 to
                // 20512; with backQueued, 20480 returns to the main menu and 20576 to 20480.
                if (this.screenState == 20480) {
                    if (!this.backQueued) {
                        this.switchState(20576);
                    } else {
                        this.switchState(8192);
                    }
                } else if (this.screenState == 20576) {
                    if (!this.backQueued) {
                        this.switchState(20512);
                    } else {
                        this.switchState(20480);
                    }
                }
            }
        }
        return bounds;
    }

    /**
     * Per-frame step of the pickup screens. layoutMenu returns the same rect it is given, so the
     * assignment keeps the same frame object.
     */
    public final void updatePickup(int delta) throws IOException {
        switch (this.screenState) {
            case 20480:
                this.primaryFrame = this.layoutMenu(this.primaryMenu, this.primaryFrame);
                return;
            case 20512:
                this.updateCourtPicker(delta);
                return;
            case 20576:
                if (this.secondaryMenu != null) {
                    this.secondaryFrame = this.layoutMenu(this.secondaryMenu, this.secondaryFrame);
                    return;
                }
                break;
            case 20608:
                this.updateStatsSlide(delta);
                break;
            default:
                break;
        }
    }

    /**
     * Horizontal court picture offset while the scroll runs. Direction 0 slides in from
     * scrollExtent to the centre; any other slides from the centre out. It is 0 when no scroll is
     * active.
     */
    public final int computeScrollOffset(int direction, int center) {
        if (this.scrollActive && this.scrollReady) {
            int offset;
            if (direction == 0) {
                offset = Utility.lerp(this.scrollExtent, center, this.scrollAmount, this.scrollLimit);
            } else {
                offset = Utility.lerp(center, this.scrollExtent - center - (this.leftArrow.getWidth() << 1), this.scrollAmount, this.scrollLimit);
            }
            return offset;
        }
        return 0;
    }

    /**
     * Shared slide position for the player stats' two frames: rowFrame is one row high and
     * listFrame covers the list. Both share x so they move together.
     */
    public final int computeItemRect(int direction) {
        int x = -1;
        if (this.playerStats != null) {
            if (direction == 0) {
                x = Utility.lerp(this.playerStats.hiddenX, 20, this.playerStats.elapsed, this.playerStats.slideTime);
            } else {
                x = Utility.lerp(this.playerStats.left - 4, this.playerStats.hiddenX, this.playerStats.elapsed, this.playerStats.slideTime);
            }
            this.rowFrame.setBounds(x, this.playerStats.top - 4, this.playerStats.width + 8, this.playerStats.getHeaderHeight() + 8);
            this.listFrame.setBounds(x, this.playerStats.statsY - 4, this.playerStats.width + 8, this.playerStats.getListHeight() + 8);
        }
        return x;
    }

    /**
     * Places the centred court picture for the current selection and ends the slide-out,
     * switching to 20544, or to 20576 when a back was queued.
     */
    public final void updateCourtPicker(int delta) throws IOException {
        int offset;
        if (this.scrollActive && this.scrollReady) {
            int center = (GameCanvas.screenWidth >> 1) - (this.courtImages[this.host.previousSelection].getWidth() >> 1);
            offset = this.computeScrollOffset(this.scrollDirection, center);
            if (this.scrollDirection == 0) {
                // The slide-in ends once the offset turns positive, which means the picture has
                // passed its resting centre.
                if (offset + center > center) {
                    offset = 0;
                    this.scrollActive = false;
                }
            } else if (this.scrollDirection == 4) {
                // During the slide-out, an offset at or past the centre adjusted by two arrow
                // widths is treated as 0.
                if (offset >= center - (this.leftArrow.getWidth() << 1)) {
                    offset = 0;
                }
                // The slide-out also ends when scrollAmount reaches scrollLimit, 500 ms, whatever
                // the offset is.
                if (offset < this.scrollExtent - center - (this.leftArrow.getWidth() << 1) || this.scrollAmount >= this.scrollLimit) {
                    offset = 0;
                    this.scrollActive = false;
                    this.mainPanel.resetPosition();
                    this.slideX = -500;
                    if (!this.backQueued) {
                        this.switchState(20544);
                    } else {
                        this.switchState(20576);
                    }
                }
            }
        } else {
            offset = 0;
        }
        int selection = this.host.previousSelection;
        if (this.courtImages[selection] != null) {
            int center;
            // An offset equal to center is dropped, so the picture rests at center rather than at
            // twice center.
            if ((center = (GameCanvas.screenWidth >> 1) - (this.courtImages[selection].getWidth() >> 1)) == offset) {
                offset = 0;
            }
            this.slideX = offset + center;
        }
    }

    /**
     * At rest the player stats frames snap to their layout positions. While active, direction 0
     * slides in until x reaches 6, and direction 4 slides out until it passes hiddenX.
     */
    public final void updateStatsSlide(int delta) throws IOException {
        if (this.playerStats != null) {
            if (!this.playerStats.active) {
                this.rowFrame.setBounds(this.playerStats.left - 4, this.playerStats.top - 4, this.playerStats.width + 8, this.playerStats.getHeaderHeight() + 8);
                this.listFrame.setBounds(this.playerStats.statX - 4, this.playerStats.statsY - 4, this.playerStats.width + 8, this.playerStats.getListHeight() + 8);
                return;
            }
            int x = this.computeItemRect(this.playerStats.slideDirection);
            if (this.playerStats.slideDirection == 0) {
                if (x >= 6) {
                    this.rowFrame.x = this.playerStats.left - 4;
                    this.listFrame.x = this.playerStats.statX - 4;
                    this.playerStats.active = false;
                    this.playerStats.offsetX = 0;
                    return;
                }
                this.playerStats.offsetX = x;
                return;
            }
            if (this.playerStats.slideDirection == 4) {
                this.playerStats.offsetX = x;
                // scrollerPos holds the previous frame's x; the slide ends once it is at or left
                // of hiddenX.
                if (this.scrollerPos <= this.playerStats.hiddenX) {
                    this.playerStats.active = false;
                    if (!this.backQueued) {
                        if (!this.waitingForBack) {
                            // Without backQueued, the ended slide-out leads to the roster 28768,
                            // or to 20544 when waitingForBack is set. With backQueued it leads to
                            // the opponent card 28704.
                            this.switchState(28768);
                            return;
                        }
                        this.waitingForBack = false;
                        this.switchState(20544);
                        return;
                    }
                    this.switchState(28704);
                    return;
                }
                this.scrollerPos = x;
            }
        }
    }

    /**
     * Returns the current x of the sliding element. On 28672 and 28704 it also writes the card's
     * frame and offsetBias; on the listed stats screens it uses computeItemRect; elsewhere it
     * returns 0. Direction 0 goes from offsetX toward 20, and any other direction from originX - 4
     * toward offsetX.
     */
    public final int computeMenuPosition(int delta, int direction) {
        int x = 0;
        switch (this.screenState) {
            case 28672:
            case 28704: {
                Rect bounds = this.screenState == 28672 ? this.primaryFrame : this.secondaryFrame;
                CardWidget menu = this.screenState == 28672 ? this.primaryMenu : this.secondaryMenu;
                if (direction == 0) {
                    x = Utility.lerp(menu.offsetX, 20, menu.elapsed, menu.slideTime);
                } else {
                    x = Utility.lerp(menu.originX - 4, menu.offsetX, menu.elapsed, menu.slideTime);
                }
                bounds.setBounds(x, menu.originY - 4, menu.width + 8, menu.height + 8);
                menu.offsetBias = x - 8;
                break;
            }
            case 28832:
            case 28896:
            case 28960:
            case 28992:
            case 29056:
                x = this.computeItemRect(direction);
                break;
            default:
                break;
        }
        return x;
    }

    /**
     * Runs the challenge screens' card slides; the opponent card's slide-out ending goes on to the
     * match prompt 29120 or the roster 28768.
     */
    public final void updateChallenge(int delta) throws IOException {
        switch (this.screenState) {
            case 28672: {
                // At rest, the frame stays at the card's layout position with a 4 px margin on
                // every side.
                if (!this.primaryMenu.animating) {
                    this.primaryFrame.setBounds(this.primaryMenu.originX - 4, this.primaryMenu.originY - 4, this.primaryMenu.width + 8, this.primaryMenu.height + 8);
                    break;
                }
                int position = this.computeMenuPosition(delta, this.primaryMenu.slideDirection);
                if (this.primaryMenu.slideDirection == 0) {
                    // The slide-in snaps the frame to x 6 and stops the animation.
                    if (this.primaryFrame.x >= 6) {
                        this.primaryFrame.x = 6;
                        this.primaryMenu.animating = false;
                        this.primaryMenu.offsetBias = 0;
                        break;
                    }
                } else if (this.primaryMenu.slideDirection == 4 && position < this.primaryMenu.offsetX - 10 - 4) {
                    this.primaryMenu.animating = false;
                    if (!this.backQueued) {
                        this.switchState(28736);
                        break;
                    }
                    this.switchState(8192);
                }
                return;
            }
            case 28704: {
                GameCanvas.getText(114);
                if (this.secondaryMenu.animating) {
                    int position = this.computeMenuPosition(delta, this.secondaryMenu.slideDirection);
                    if (this.secondaryMenu.slideDirection == 0) {
                        if (this.secondaryFrame.x >= 6) {
                            this.secondaryFrame.x = 6;
                            this.secondaryMenu.animating = false;
                            this.secondaryMenu.offsetBias = 0;
                            break;
                        }
                    } else if (this.secondaryMenu.slideDirection == 4 && position < this.secondaryMenu.offsetX) {
                        this.secondaryMenu.animating = false;
                        this.transitionFlag = true;
                        if (!this.backQueued) {
                            if (this.secondaryMenu != null && this.secondaryMenu.mode == ROW_TEAM) {
                                this.switchState(29120);
                                break;
                            }
                            GameCanvas.setSaveSlot(1);
                            this.switchState(28768);
                            break;
                        }
                        this.switchState(8192);
                    }
                }
                return;
            }
            // Prompt and roster screens have no per-frame work.
            case 28736:
            case 28768:
            case 28864:
            case 28928:
            case 29024:
            case 29120:
            case 29280:
                return;
            case 28832:
            case 28896:
            case 28960:
            case 28992:
            case 29056:
            case 29216:
            case 29312:
            case 29344:
                this.updateStatsSlide(delta);
                break;
            default:
                break;
        }
    }

    /**
     * Returns first and last name joined by a space. If that text is wider than maxWidth in font,
     * it returns the first initial, ". " and the last name instead.
     */
    public static Text buildLabel(GameData.RowEntry entry, int maxWidth, Font font) {
        Text label = entry.firstName.append(" ").append(entry.lastName);
        if (font.textWidth(label) > maxWidth) {
            label = new Text().append(entry.firstName.charAt(0)).append(". ").append(entry.lastName);
        }
        return label;
    }

    /**
     * Hands control back to the game. It stops menu sounds, drops images, cards and stats, clears
     * flags and ids, and sets screenState to -1. stopMusic is skipped when leaving hint or
     * achievement screens or while in the game. Callers that still need teamId or opponentId copy
     * them before calling.
     */
    public final void resetState() {
        GameCanvas.musicMuted = false;
        if (!this.inGame) {
            GameCanvas.stopSound(8);
        }
        if (screenGroup(this.screenState) != 32768 && screenGroup(this.screenState) != 36864 && !this.inGame) {
            GameCanvas.stopMusic();
        }
        if (this.soundId != -1) {
            GameCanvas.stopSound(this.soundId);
        }
        if (!this.inGame) {
            GameCanvas.stopSound(GameCanvas.currentMusicId);
            GameCanvas.inGameMusicId = -1;
        }
        this.soundId = -1;
        this.leftArrow = null;
        this.rightArrow = null;
        this.scrollUpIcon = null;
        this.scrollDownIcon = null;
        this.bgImage = null;
        this.headerImage = null;
        this.primaryMenu = null;
        this.secondaryMenu = null;
        this.playerStats = null;
        // inGame is cleared only after the sound checks above have read it.
        this.inGame = false;
        this.imageLoaded = false;
        this.usingMenuPanel = false;
        this.skipAnim = false;
        this.transitionFlag = false;
        this.inTransition = false;
        this.waitingForBack = false;
        this.exitRequested = false;
        this.closing = false;
        this.teamId = 0;
        this.opponentId = 0;
        this.lastTime = 0;
        this.lastTickTime = 0;
        this.helpTopic = 0;
        this.pendingScreen = 0;
        GameCanvas.currentMusicId = -1;
        this.soundId = 0;
        this.screenState = -1;
        this.previousState = -1;
        // Both panels are cleared here; openMenu sets their host, fonts and icons again before the
        // next screen.
        this.menuPanel.dispose();
        this.mainPanel.reset();
        this.match = null;
        for (int i = 0; i < 3; i++) {
            this.labelsA[i] = null;
            this.labelsB[i] = null;
        }
        this.uiFlags = 0;
    }

    /**
     * Loads the intro background once until resetState clears imageLoaded, then builds the screen
     * for the sub-screen.
     */
    public final void enterIntro(int state, int previous) throws IOException {
        if (!this.imageLoaded) {
            this.bgImage = Utility.loadImage(2317, false);
            this.imageLoaded = true;
        }
        switch (screenOf(state)) {
            case 4096:
                this.openSplash(state);
                return;
            case 4128:
                this.openSoundPrompt();
                return;
            case 4160:
                this.openStartupLanguageList();
                break;
            default:
                break;
        }
    }

    /**
     * Two-item dialog listing 4129 first and 4128 second. handleSoundPromptEvent treats only 4128
     * as sound on. An IOException during the background load is swallowed and leaves bgImage null.
     */
    public final void openSoundPrompt() {
        this.uiFlags |= 8;
        if (this.bgImage == null) {
            try {
                this.bgImage = Utility.loadImage(2317, false);
            } catch (IOException ex) {
            }
        }
        this.setupMenuPanel();
        this.menuPanel.leftSource = GameCanvas.getText(8);
        this.menuPanel.rightSource = null;
        this.menuPanel.addItem(0, 4129, 75);
        this.menuPanel.addItem(0, 4128, 74);
        this.menuPanel.wrapAround = true;
        this.menuPanel.setScrollParams(0, 500, 0, true);
        this.menuPanel.layout();
        this.usingMenuPanel = true;
    }

    /**
     * Adds one item per language with id 12576 + i, so handleLanguageEvent gets the index back
     * with & 0x1f; for example, the third language is 12578, index 2. Up to 32 languages fit in
     * the 5 item bits. The right key is hidden unless the list was reached from 12288.
     */
    public final boolean openLanguageList() {
        if (this.previousState != 12288) {
            this.uiFlags |= 8;
        }
        this.setupMenuPanel();
        this.menuPanel.leftSource = CurrentLanguage.getText(CurrentLanguage.getIndex(), 1, null);
        this.menuPanel.rightSource = null;
        for (int i = 0; i < GameCanvas.getLanguageCount(); i++) {
            this.menuPanel.addItem(0, 12576 + i, -1 - i);
        }
        this.menuPanel.wrapAround = true;
        this.menuPanel.setScrollParams(0, 500, 0, true);
        this.menuPanel.layout();
        this.usingMenuPanel = true;
        this.statusText = null;
        this.statusText = GameCanvas.getText(88);
        return true;
    }

    /**
     * Works like openLanguageList, but with item ids 4160 + i, no header or background image, and
     * no status text.
     */
    public final boolean openStartupLanguageList() {
        if (this.previousState != 12288) {
            this.uiFlags |= 8;
        }
        this.setupMenuPanel();
        this.headerImage = null;
        this.bgImage = null;
        this.menuPanel.leftSource = CurrentLanguage.getText(CurrentLanguage.getIndex(), 1, null);
        this.menuPanel.rightSource = null;
        for (int i = 0; i < GameCanvas.getLanguageCount(); i++) {
            this.menuPanel.addItem(0, 4160 + i, -1 - i);
        }
        this.menuPanel.wrapAround = true;
        this.menuPanel.setScrollParams(0, 500, 0, true);
        this.menuPanel.layout();
        this.usingMenuPanel = true;
        this.statusText = null;
        return true;
    }

    /**
     * Builds a one-item list and starts the 3 s splash timer. On 4097 it also builds a text box
     * inset 20 px from every edge, with scroll arrows loaded on demand.
     */
    public final void openSplash(int state) throws IOException {
        this.setupMainPanel();
        this.mainPanel.addItem(4097, GameCanvas.getText(74), 74, 0);
        this.mainPanel.layout();
        if (state != 4128) {
            this.uiFlags &= ~1;
        } else {
            this.uiFlags |= 1;
        }
        this.lastTickTime = Utility.elapsedMillis();
        this.usingMenuPanel = false;
        if (state == 4097) {
            this.textPanel = new PopupMenu();
            if (this.textPanel != null) {
                this.panelFont = GameCanvas.getFont(0);
                Rect rect = Utility.takeRect(20, 20, GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 40);
                this.textPanel.configure(this.panelFont, GameCanvas.getText(142), rect, 0, false);
                this.textPanel.layout();
                if (this.scrollUpIcon == null) {
                    this.scrollUpIcon = Utility.loadImage(1797, false);
                }
                if (this.scrollDownIcon == null) {
                    this.scrollDownIcon = Utility.loadImage(1798, false);
                }
                this.indicator.attach(this.scrollUpIcon, this.scrollDownIcon, rect.x + rect.width - 2, 70, 150, this.textPanel);
            }
        }
    }

    /**
     * Main menu group entry. The default case builds the main menu items, and 8384 forwards to the
     * saved match prompt or the challenge crew card.
     */
    public final boolean enterMainMenu(int state, int previous) throws IOException {
        this.resetFlags();
        if (!this.inGame) {
            this.bgImage = Utility.loadImage(1794, false);
            this.headerImage = Utility.loadImage(1795, false);
        } else {
            this.bgImage = null;
            this.headerImage = null;
        }
        this.useDefaultFonts();
        switch (screenOf(state)) {
            case 8224:
                this.openAboutScreen();
                this.screenState = state;
                break;
            case 8256:
                this.openQuitConfirm();
                this.screenState = state;
                break;
            case 8288:
                this.openStore();
                this.screenState = state;
                break;
            case 8320:
                this.openSavedGamePrompt(previous);
                this.screenState = state;
                break;
            case 8352:
                this.openPauseMenu();
                this.screenState = state;
                break;
            case 8384:
                if (this.gameData.hasChoice()) {
                    this.switchState(29280);
                    break;
                }
                this.switchState(28672);
                break;
            case 8448:
                this.openAchievementsScreen();
                this.screenState = state;
                break;
            default:
                this.setupSecondaryPanel();
                this.useListFonts();
                this.uiFlags |= 0x20;
                this.mainPanel.setStartEndIcons(2, -1, -1);
                this.mainPanel.setAlignment(1);
                this.mainPanel.addItem(8194, GameCanvas.getText(96), 96, 0);
                // Item 8195 uses text 99 when that text plus 60 px fits the screen width,
                // otherwise text 108. For example, on a 240 px screen text 99 must be under 180 px
                // wide.
                if (60 + this.font.textWidth(GameCanvas.getText(99)) < GameCanvas.screenWidth) {
                    this.mainPanel.addItem(8195, GameCanvas.getText(99), 99, 0);
                } else {
                    this.mainPanel.addItem(8195, GameCanvas.getText(108), 108, 0);
                }
                this.mainPanel.addItem(8202, GameCanvas.getText(100), 100, 0);
                if (this.store.isAvailable()) {
                    this.mainPanel.addItem(8199, GameCanvas.getText(104), 104, 2);
                }
                this.mainPanel.addItem(8201, GameCanvas.getText(212), 212, 0);
                this.mainPanel.addItem(8196, GameCanvas.getText(101), 101, 0);
                this.mainPanel.addItem(8197, GameCanvas.getText(102), 102, 0);
                this.mainPanel.addItem(8198, GameCanvas.getText(103), 103, 0);
                this.mainPanel.addItem(8200, GameCanvas.getText(105), 105, 0);
                this.mainPanel.setOrigin(10, 70);
                // The list fits the width less 32 and the height less 117, which is 70 + 15 + 32
                // below its top at y 70.
                this.mainPanel.setMaxLength(GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 70 - 15 - 32);
                this.mainPanel.setTopBottomIcons(6, 7);
                if (!this.skipAnim) {
                    this.mainPanel.setAnimation(0, 500, 125, true);
                } else {
                    this.mainPanel.setAnimation(0, 0, 0, true);
                }
                this.mainPanel.setWrapAround(true, false);
                this.mainPanel.layout();
                this.skipAnim = false;
                this.screenState = state;
                this.statusText = null;
                this.statusText = GameCanvas.getText(94);
                if (this.scrollUpIcon == null) {
                    this.scrollUpIcon = Utility.loadImage(1797, false);
                }
                if (this.scrollDownIcon == null) {
                    this.scrollDownIcon = Utility.loadImage(1798, false);
                }
                // Music restarts only when it is not already playing.
                if (!GameCanvas.isMusicPlaying()) {
                    GameCanvas.musicTimer = 0;
                }
                this.usingMenuPanel = false;
                this.screenState = state;
                this.inGame = false;
                break;
        }
        return true;
    }

    /**
     * Shows text 142 followed by "||v" and the MIDlet-Version property in a text box centred
     * horizontally. The size first given to takeRect is replaced by setBounds before use.
     */
    public final void openAboutScreen() {
        this.resetFlags();
        this.uiFlags |= 0x10;
        this.setupMainPanel();
        this.mainPanel.insertItem(1, 8224, GameCanvas.getText(74), 74, 0, 0, 0, 0);
        this.mainPanel.layout();
        this.statusText = GameCanvas.getText(103);
        this.textPanel = new PopupMenu();
        Rect rect = Utility.takeRect(10, 70, (GameCanvas.screenWidth >> 1) + 40 + 20 - 2, GameCanvas.screenHeight - 30 - 70);
        this.panelFont = GameCanvas.getFont(0);
        this.versionLabel = GameCanvas.getText(142);
        this.versionLabel = this.versionLabel.append(new StringBuffer().append("||v").append(GameCanvas.midlet.getAppProperty("MIDlet-Version")).toString());
        rect.setBounds(10, 70, GameCanvas.screenWidth - 64 + 16 + 3, GameCanvas.screenHeight - 70 - 15 - 2);
        rect.x = (GameCanvas.screenWidth >> 1) - (rect.width >> 1);
        this.textPanel.configure(this.panelFont, this.versionLabel, rect, 0, false);
        this.textPanel.layout();
        this.indicator.attach(this.scrollUpIcon, this.scrollDownIcon, rect.x + rect.width + 5, 70, 150, this.textPanel);
        Utility.returnRect(rect);
    }

    /**
     * Two-item dialog: 12320 confirms the erase and 12321 backs out through
     * handleEraseConfirmEvent.
     */
    public final boolean openEraseConfirm() {
        this.resetFlags();
        this.setupMenuPanel();
        this.usingMenuPanel = true;
        this.menuPanel.reset();
        this.menuPanel.leftSource = GameCanvas.getText(79);
        this.menuPanel.rightSource = null;
        this.menuPanel.addItem(0, 12320, 154);
        this.menuPanel.addItem(0, 12321, 78);
        this.menuPanel.setSelectedIndex(2);
        this.menuPanel.setScrollParams(0, 500, 0, true);
        this.menuPanel.wrapAround = true;
        this.menuPanel.layout();
        return true;
    }

    /**
     * One-item dialog whose item 12352 returns to the options list.
     */
    public final boolean openErasedNotice() {
        this.resetFlags();
        this.uiFlags |= 8;
        this.setupMenuPanel();
        this.usingMenuPanel = true;
        this.menuPanel.reset();
        this.menuPanel.leftSource = GameCanvas.getText(80);
        this.menuPanel.rightSource = null;
        this.menuPanel.addItem(0, 12352, 154);
        this.menuPanel.setScrollParams(0, 500, 0, true);
        this.menuPanel.wrapAround = true;
        this.menuPanel.layout();
        return true;
    }

    /**
     * 12320, 12352 and 12576 open dialogs. Otherwise it builds the options list: sound and hints
     * toggles, each shown with the setting xor 1, plus erase and language items outside the game.
     * The language item appears only with more than one language.
     */
    public final boolean enterOptions(int state, int previous) throws IOException {
        switch (state) {
            case 12320:
                return this.openEraseConfirm();
            case 12352:
                return this.openErasedNotice();
            case 12576:
                return this.openLanguageList();
            default: {
                this.usingMenuPanel = false;
                this.menuPanel.reset();
                this.resetFlags();
                if (this.inGame) {
                    this.usingMenuPanel = false;
                }
                this.mainPanel.resetPosition();
                this.mainPanel.setLayoutMode(0);
                this.useListFonts();
                int sound = GameCanvas.getSetting(8) ^ 1;
                int hints = GameCanvas.getSetting(3) ^ 1;
                this.mainPanel.insertItem(4, 12290, GameCanvas.getText(123), 123, 126, 2, sound, 0);
                this.mainPanel.insertItem(4, 12293, GameCanvas.getText(130), 130, 126, 2, hints, 0);
                if (!this.inGame) {
                    this.mainPanel.addItem(12294, GameCanvas.getText(133), 133, 0);
                }
                if (GameCanvas.getLanguageCount() > 1 && !this.inGame) {
                    this.mainPanel.addItem(12295, GameCanvas.getText(253), 253, 0);
                }
                // In the game the list origin is centred on a row count. For example, a 320 px
                // screen, 3 rows and a 16 px text font give y = 160 - 24 = 136.
                int rows = 2;
                if (this.inGame) {
                    rows++;
                    if (GameCanvas.getLanguageCount() > 1) {
                        rows++;
                    }
                    this.mainPanel.setOrigin(10, (GameCanvas.screenHeight >> 1) - (this.textFont.height * rows >> 1));
                } else {
                    this.mainPanel.setOrigin(10, 70);
                }
                this.mainPanel.setMinLength(0, 0);
                this.mainPanel.setSpacing(2, 0, 15);
                this.mainPanel.setLeftRightIcons(0, 1);
                this.mainPanel.setStartEndIcons(5, -1, -1);
                if (this.inGame) {
                    this.mainPanel.setAnimation(0, 500, 0, true);
                } else {
                    this.mainPanel.setAnimation(0, 500, 125, true);
                }
                this.mainPanel.setLocked(false);
                this.mainPanel.setWrapAround(true, true);
                int margin = 0;
                // Languages 1 and 2 get a list 10 px narrower.
                if (GameCanvas.getLanguage() == 1 || GameCanvas.getLanguage() == 2) {
                    margin = 10;
                }
                this.mainPanel.setMaxLength(GameCanvas.screenWidth - margin, GameCanvas.screenHeight);
                this.mainPanel.layout();
                this.statusText = null;
                this.statusText = GameCanvas.getText(101);
                GameCanvas.renderGame();
                return true;
            }
        }
    }

    /**
     * Outside the game it loads the menu backgrounds. 16416 opens the chosen page; otherwise it
     * builds the topic list with three fixed topics, plus 16387 only in save slot 1 with a match
     * running. In the game the list is centred on the first topic's width and three rows.
     */
    public final boolean enterHelp(int state, int previous) throws IOException {
        this.resetFlags();
        if (this.inGame) {
            this.usingMenuPanel = false;
        }
        if (!this.inGame) {
            this.bgImage = Utility.loadImage(1794, false);
            this.headerImage = Utility.loadImage(1795, false);
        }
        switch (screenOf(state)) {
            case 16416:
                this.openHelpPage();
                break;
            default:
                this.setupSecondaryPanel();
                this.useListFonts();
                if (this.inGame) {
                    this.mainPanel.setOrigin((GameCanvas.screenWidth >> 1) - (this.textFont.textWidth(GameCanvas.getText(135)) >> 1) - this.iconSet.getWidth(), (GameCanvas.screenHeight >> 1) - (this.textFont.height * 3 >> 1));
                }
                this.mainPanel.setMinLength(-100, 0);
                this.mainPanel.setMaxLength(GameCanvas.screenWidth, GameCanvas.screenHeight - 70 - 15 - 8);
                this.mainPanel.addItem(16384, GameCanvas.getText(135), 135, 0);
                this.mainPanel.addItem(16385, GameCanvas.getText(136), 136, 0);
                this.mainPanel.addItem(16386, GameCanvas.getText(137), 137, 0);
                if (GameCanvas.getSaveSlot() == 1 && this.match != null) {
                    this.mainPanel.addItem(16387, GameCanvas.getText(138), 138, 0);
                }
                if (!this.inGame) {
                    this.mainPanel.setAnimation(0, 500, 125, true);
                } else {
                    this.mainPanel.setAnimation(0, 500, 0, true);
                }
                this.mainPanel.setWrapAround(true, true);
                this.mainPanel.layout();
                this.statusText = null;
                this.statusText = GameCanvas.getText(102);
                GameCanvas.renderGame();
                break;
        }
        return true;
    }

    /**
     * Two-item dialog: 8256 confirms and 8257 backs out, through handleQuitConfirmEvent. The
     * in-game prompt has one text, and the menu prompt has two.
     */
    public final void openQuitConfirm() {
        this.mainPanel.resetPosition();
        this.resetFlags();
        this.setupMenuPanel();
        if (this.inGame) {
            this.menuPanel.leftSource = GameCanvas.getText(66);
        } else {
            this.menuPanel.leftSource = GameCanvas.getText(64);
            this.menuPanel.rightSource = GameCanvas.getText(65);
        }
        this.menuPanel.addItem(0, 8256, 74);
        this.menuPanel.addItem(0, 8257, 75);
        this.menuPanel.setScrollParams(0, 500, 0, true);
        this.menuPanel.layout();
        this.menuPanel.setSelectedIndex(2);
        this.statusText = null;
        this.statusText = GameCanvas.getText(105);
        this.usingMenuPanel = true;
    }

    /**
     * Fills mainPanel with itemCapacity copies of the page item, then sets up textPanel. Topic
     * 16387 in save slot 1 shows the match goal and gets no scroll arrows. Other topics use text
     * 135 + n for the title and 143 + n for the body, where n = helpTopic - 16384.
     */
    public final void openHelpPage() throws IOException {
        this.resetFlags();
        this.uiFlags |= 0x10;
        if (this.scrollUpIcon == null) {
            this.scrollUpIcon = Utility.loadImage(1797, false);
        }
        if (this.scrollDownIcon == null) {
            this.scrollDownIcon = Utility.loadImage(1798, false);
        }
        this.setupMainPanel();
        for (int i = 0; i < itemCapacity; i++) {
            this.mainPanel.insertItem(1, 16416, GameCanvas.getText(74), 74, 0, 0, 0, 0);
        }
        this.mainPanel.setAnimation(0, 0, 0, false);
        this.mainPanel.layout();
        this.textPanel = null;
        this.textPanel = new PopupMenu();
        Rect rect = Utility.takeRect(0, 0, 0, 0);
        if (this.textPanel != null) {
            this.panelFont = GameCanvas.getFont(0);
            if (this.inGame) {
                // In the game, the box starts below the title bar at y 41 and ends 6 px above the
                // footer image.
                rect.setBounds(10, 41, GameCanvas.screenWidth - 26, GameCanvas.screenHeight - (41 + this.footerImage.getHeight() + 1 + 5));
            } else {
                rect.setBounds(10, 70, (GameCanvas.screenWidth >> 1) + 40 + 20 - 2, GameCanvas.screenHeight - 30 - 70 - this.footerImage.getHeight());
                rect.x = (GameCanvas.screenWidth >> 1) - (rect.width >> 1);
            }
            this.textPanel.configure(this.panelFont, GameCanvas.getText(15), rect, 0, false);
            if (GameCanvas.getSaveSlot() == 1 && this.helpTopic == 16387) {
                if (this.match != null) {
                    this.goalLabel = GameCanvas.getText(137);
                    this.goalLabel = this.goalLabel.append(": ");
                    this.goalLabel = this.goalLabel.append(GameCanvas.getText(this.match.ruleTextId));
                    this.goalLabel = this.goalLabel.append(" ");
                    this.goalLabel = this.goalLabel.appendNumber(this.match.ruleTarget);
                    this.textPanel.setText(this.goalLabel, false);
                }
            } else {
                this.statusText = GameCanvas.getText(102);
                this.statusText = this.statusText.append(" > ");
                this.statusText = this.statusText.append(GameCanvas.getText(135 + (this.helpTopic - 16384)));
                this.textPanel.configure(this.panelFont, GameCanvas.getText(143 + (this.helpTopic - 16384)), rect, 0, false);
                this.textPanel.layout();
            }
        }
        Utility.returnRect(rect);
        if (this.helpTopic != 16387) {
            this.indicator.attach(this.scrollUpIcon, this.scrollDownIcon, rect.x + rect.width + 5, 70, 150, this.textPanel);
        }
    }

    /**
     * Builds the opponent card a quarter of the screen height plus 35 from the top and starts its
     * slide-in. It preselects teamId's slot, gives the card the colours opposite to the team's,
     * and restores the last opponent index from setting 12.
     */
    public final void openOpponentMenu() throws IOException {
        this.resetFlags();
        this.setupMainPanel();
        this.mainPanel.insertItem(4, 20480, GameCanvas.getText(74), 74, 74, 2, 0, 0);
        this.mainPanel.setAnimation(0, 0, 0, false);
        this.mainPanel.setWrapAround(false, false);
        this.mainPanel.layout();
        int top = 35 + (GameCanvas.screenHeight >> 2);
        this.statusText = GameCanvas.getText(98);
        this.secondaryMenu = new CardWidget(this.host, this.gameData);
        this.secondaryMenu.startAnimation(0, 500, 125, true);
        this.secondaryMenu.layout(10, top, GameCanvas.screenWidth - 20, -1, -1, this.font, this.smallFont, true, true, true, true, true, true, true, false, true, false);
        this.secondaryMenu.selectSlot(this.teamId);
        this.secondaryMenu.showAwayColours();
        this.secondaryMenu.homeColours = !this.teamHomeColours;
        this.secondaryMenu.setSlot(GameCanvas.getSetting(12), false);
    }

    /**
     * 20480 builds the team card. 20512 shows no screen: it starts the match at once with the
     * chosen sides. 20576 and 20608 delegate to their own builders.
     */
    public final void enterPickup(int state, int previous) throws IOException {
        switch (state) {
            case 20480: {
                this.resetFlags();
                this.setupMainPanel();
                this.mainPanel.insertItem(4, 20480, GameCanvas.getText(74), 74, 74, 2, 0, 0);
                this.mainPanel.setAnimation(0, 0, 0, false);
                this.mainPanel.setWrapAround(false, false);
                this.mainPanel.layout();
                // The card's top is a quarter of the height plus 35, for example 115 on a 320 px
                // screen.
                int top = 35 + (GameCanvas.screenHeight >> 2);
                this.statusText = GameCanvas.getText(97);
                this.primaryMenu = null;
                this.primaryMenu = new CardWidget(this.host, this.gameData);
                this.primaryMenu.startAnimation(0, 500, 125, true);
                this.primaryMenu.layout(10, top, GameCanvas.screenWidth - 20, -1, -1, this.font, this.smallFont, true, true, true, true, true, true, true, false, true, false);
                this.secondaryMenu = null;
                // A teamId of -1 leaves the card's default slot.
                if (this.teamId != -1) {
                    this.primaryMenu.selectSlot(this.teamId);
                }
                // Setting 13 records whether the team plays in home colours; 0 shows away colours
                // and moves the panel selection.
                if (GameCanvas.getSetting(13) != 0) {
                    this.primaryMenu.showHomeColours();
                } else {
                    this.primaryMenu.showAwayColours();
                    this.mainPanel.handleKey(1);
                }
                this.primaryMenu.setSlot(GameCanvas.getSetting(11), false);
                break;
            }
            case 20512: {
                this.screenState = -1;
                if (this.iconSet.isVisible()) {
                    this.iconSet.setVisible(false);
                }
                GameCanvas.musicTimer = -1;
                GameCanvas.stopMusic();
                int teamId = this.teamId;
                int opponentId = this.opponentId;
                this.resetState();
                GameCanvas.startGame(teamId, opponentId, 0);
                return;
            }
            case 20576:
                this.openOpponentMenu();
                return;
            case 20608:
                this.openPlayerStats(state);
                return;
            default:
                break;
        }
    }

    /**
     * Two-item dialog over the match. It forces inGame true so back and drawing treat it as an
     * in-game screen.
     */
    public final void openGameOverMenu() {
        this.inGame = true;
        this.uiFlags |= 8;
        this.setupMenuPanel();
        this.menuPanel.leftSource = GameCanvas.getText(86);
        this.menuPanel.rightSource = null;
        this.menuPanel.addItem(0, 24576, 91);
        this.menuPanel.addItem(0, 24577, 90);
        this.menuPanel.setScrollParams(0, 500, 0, true);
        this.menuPanel.wrapAround = true;
        this.menuPanel.layout();
        this.usingMenuPanel = true;
    }

    /**
     * Loads the backgrounds if they are missing, then builds the challenge screen. The dialog
     * screens 28864, 28896, 28992 and 29056 keep mainPanel as it was. 28736 only routes on to
     * another screen.
     */
    public final boolean enterChallenge(int state, int previous) throws IOException {
        if (!GameCanvas.isMusicPlaying()) {
            GameCanvas.musicTimer = 0;
        }
        if (this.bgImage == null) {
            this.bgImage = Utility.loadImage(1794, false);
        }
        if (this.headerImage == null) {
            this.headerImage = Utility.loadImage(1795, false);
        }
        this.resetFlags();
        if (state != 28864 && state != 28896 && state != 28992 && state != 29056) {
            this.usingMenuPanel = false;
            this.mainPanel.resetPosition();
        }
        this.statusText = GameCanvas.getText(108);
        switch (state) {
            case 28672: {
                this.gameData.initCard(30, false);
                int menuY;
                // If a card at a quarter of the height would not clear the bottom 15 px, the
                // header is dropped and the card moves near the top. For example, a 120 px screen
                // with a 16 px font gives 30 + 60 + 16 = 106, which is more than 105.
                if ((menuY = GameCanvas.screenHeight >> 2) + (GameCanvas.screenHeight >> 1) + this.font.height > GameCanvas.screenHeight - 15) {
                    this.headerImage = null;
                    menuY = 2;
                }
                boolean hadMenu = false;
                if (this.primaryMenu != null) {
                    hadMenu = true;
                }
                this.primaryMenu = null;
                this.primaryMenu = new CardWidget(this.host, this.gameData);
                this.primaryMenu.startAnimation(0, 500, 125, true);
                this.primaryMenu.layout(10, menuY + this.font.height + 7, GameCanvas.screenWidth - 20, -1, -1, this.font, this.smallFont, false, true, true, false, true, true, true, false, true, true);
                // offsetX, where the slide-in starts and the slide-out ends, is 4 - originY -
                // width. For example, originY 50 and width 220 give -266.
                this.primaryMenu.offsetX = 0 - this.primaryMenu.originY - 4 - this.primaryMenu.width + 8;
                if (hadMenu) {
                    this.primaryMenu.selectSlot(this.teamId);
                }
                this.setupMainPanel();
                this.mainPanel.setLayoutMode(0);
                this.mainPanel.setAlignment(0);
                this.mainPanel.insertItem(4, 28672, GameCanvas.getText(15), 15, 74, 2, 0, 0);
                this.mainPanel.setAnimation(0, 0, 0, false);
                this.mainPanel.setWrapAround(false, false);
                this.iconSet.selectIcon(2);
                int x = (GameCanvas.screenWidth >> 1) - (this.font.textWidth(GameCanvas.getText(112)) >> 1);
                this.mainPanel.setOrigin(x, this.primaryMenu.originY + this.primaryMenu.height);
                this.mainPanel.setStartEndIcons(-1, -1, -1);
                this.mainPanel.setLeftRightIcons(-1, -1);
                this.mainPanel.layout();
                this.statusText = GameCanvas.getText(97);
                // The frame is parked at -500 until updateChallenge first places it.
                this.primaryFrame.setBounds(-500, -500, -500, -500);
                this.screenState = state;
                break;
            }
            case 28704: {
                // Draws the three opponents of the round when the round moved on since the last
                // draw; otherwise the same three stay.
                if (this.gameData.save.level != this.gameData.save.prevLevel) {
                    this.gameData.rollEntries();
                }
                int menuY = GameCanvas.screenHeight >> 2;
                this.setupMainPanel();
                this.mainPanel.insertItem(4, 28704, GameCanvas.getText(74), 74, 74, 2, 0, 0);
                this.mainPanel.setWrapAround(false, false);
                this.mainPanel.layout();
                this.secondaryMenu = null;
                this.secondaryMenu = new CardWidget(this.host, this.gameData);
                this.secondaryMenu.startAnimation(0, 500, 125, true);
                this.secondaryMenu.layout(10, menuY + 7, GameCanvas.screenWidth - 20, -1, -1, this.font, this.smallFont, true, false, true, true, true, true, true, false, true, false);
                this.secondaryMenu.offsetX = 0 - this.secondaryMenu.originY - 4 - this.secondaryMenu.width + 8;
                this.secondaryMenu.showAwayColours();
                // The card's choice is limited to the cards of the three rolled entries.
                this.secondaryMenu.lockSlots(this.gameData.save.entries[0].card, this.gameData.save.entries[1].card, this.gameData.save.entries[2].card);
                this.itemLabel = null;
                // Finds the entry for the card shown first and builds its goal text, as the
                // left/right handling on 28704 does.
                for (int i = 0; i < 3; i++) {
                    this.gameData.chooseEntry(this.secondaryMenu.getSlotId());
                    if (this.secondaryMenu.getSlotId() == this.gameData.save.entries[i].card) {
                        this.itemLabel = GameCanvas.getText(118 + this.gameData.save.entries[i].kind);
                        this.itemLabel = this.itemLabel.append(" ");
                        this.itemLabel = this.itemLabel.appendNumber(this.gameData.save.entries[i].amount);
                        break;
                    }
                }
                Rect rect = Utility.takeRect();
                rect.setBounds(this.secondaryMenu.originX, this.secondaryMenu.originY + this.secondaryMenu.height + 15, this.secondaryMenu.width, GameCanvas.screenHeight - (this.secondaryMenu.originY + this.secondaryMenu.height + this.font.textWidth(GameCanvas.getText(228))));
                this.panelFont = GameCanvas.getFont(0);
                this.textPanel = null;
                this.textPanel = new PopupMenu();
                this.textPanel.configure(this.font, this.itemLabel, rect, 1, false);
                Utility.returnRect(rect);
                this.statusText = GameCanvas.getText(98);
                this.screenState = state;
                break;
            }
            case 28736:
                // Goes to the notice 28864 when the save is showing with no offer, otherwise to
                // the opponent card 28704.
                if (this.gameData.save.showing && !this.gameData.save.hasOffer) {
                    this.switchState(28864);
                } else {
                    this.switchState(28704);
                }
                this.listPanel = null;
                break;
            case 28768:
            case 28928: {
                int width = GameCanvas.screenWidth;
                GameData.RowEntry entry = null;
                this.setupSecondaryPanel();
                this.useListFonts();
                for (int i = 0; i < 3; i++) {
                    if (this.cardScreen == 28672 && this.primaryMenu != null || this.cardScreen == 20480 && this.primaryMenu != null) {
                        // Slot ids of 30 and above index save.crewRosters at id - 30; lower ids use
                        // the roster of the menu's team card.
                        if (this.primaryMenu.getSlotId() < 30) {
                            entry = this.gameData.loadRowEntry(this.primaryMenu.teamInfo.roster[i], i);
                        } else {
                            entry = this.gameData.loadRowEntry(this.gameData.save.crewRosters[this.primaryMenu.getSlotId() - 30][i], i);
                        }
                    } else if (this.cardScreen == 28704 && this.secondaryMenu != null || this.cardScreen == 20576 && this.secondaryMenu != null) {
                        if (this.secondaryMenu.getSlotId() < 30) {
                            entry = this.gameData.loadRowEntry(this.secondaryMenu.teamInfo.roster[i], i);
                        } else {
                            entry = this.gameData.loadRowEntry(this.gameData.save.crewRosters[this.secondaryMenu.getSlotId() - 30][i], i);
                        }
                    }
                    this.iconSet.selectIcon(5);
                    this.labelsA[i] = new Text(new StringBuffer().append(entry.firstName).append(" ").append(entry.lastName).toString());
                    // A name wider than the row less the icon and 22 px is shortened to the
                    // initial and last name.
                    if (this.textFont.textWidth(this.labelsA[i]) >= width - (20 + this.iconSet.getWidth() + 2)) {
                        this.labelsA[i] = null;
                        this.labelsA[i] = new Text(new StringBuffer().append(entry.firstName.slice(0, 1).toString()).append(". ").append(entry.lastName).toString());
                    }
                    if (state == 28928) {
                        // Item ids carry the row index in their low bits: 0x7100 | i is 28928 + i,
                        // and 0x7060 | i is 28768 + i.
                        this.mainPanel.addItem(0x7100 | i << 0, this.labelsA[i], 0, 0);
                    } else {
                        this.mainPanel.addItem(0x7060 | i << 0, this.labelsA[i], 0, 0);
                    }
                }
                this.mainPanel.setMaxLength(GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.mainPanel.setAnimation(0, 500, 125, true);
                this.mainPanel.setLocked(true);
                this.mainPanel.setWrapAround(true, false);
                this.statusText = GameCanvas.getText(93);
                this.mainPanel.layout();
                this.screenState = state;
                break;
            }
            case 28832:
                this.setupMainPanel();
                this.mainPanel.addItem(28832, GameCanvas.getText(74), 74, 0);
                this.mainPanel.addItem(28833, GameCanvas.getText(74), 74, 0);
                this.mainPanel.setMaxLength(GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.mainPanel.setWrapAround(false, false);
                this.mainPanel.layout();
                // Ten won rounds divert to the completion notice 29024; a fresh win shows the
                // offer notice 28896 before the signing.
                if (this.gameData.save.level >= 10) {
                    this.switchState(29024);
                } else if (this.gameData.save.showing && this.gameData.save.hasOffer) {
                    this.switchState(28896);
                } else {
                    this.listPanel = null;
                    this.listPanel = new ItemSelector(this.host, this.gameData);
                    if (this.listPanel != null) {
                        this.shownPlayerId = this.gameData.getOfferedPlayer();
                        GameData.RowEntry entry = this.gameData.loadRowEntry(this.shownPlayerId, 0);
                        Rect rect = Utility.takeRect(0, 70, GameCanvas.screenWidth, GameCanvas.screenHeight - 70);
                        if (this.leftArrow == null) {
                            this.leftArrow = Utility.loadImage(1799, false);
                        }
                        if (this.rightArrow == null) {
                            this.rightArrow = Utility.loadImage(1800, false);
                        }
                        if (this.scrollUpIcon == null) {
                            this.scrollUpIcon = Utility.loadImage(1797, false);
                        }
                        if (this.scrollDownIcon == null) {
                            this.scrollDownIcon = Utility.loadImage(1798, false);
                        }
                        this.listPanel.load(entry, this.shownPlayerId, this.gameData.save, this.font, this.leftArrow, this.rightArrow, this.scrollUpIcon, this.scrollDownIcon, rect);
                        Utility.returnRect(rect);
                        this.switchState(28960);
                        this.statusText = GameCanvas.getText(107);
                        break;
                    }
                    this.screenState = state;
                }
                this.playerStats = null;
                this.scrollerPos = 0;
                break;
            case 28864:
                this.setupMenuPanel();
                // With no offered player the notice has only a right text. Otherwise
                // randomInt(100) <= 50 chooses between texts 169 and 170.
                if (this.gameData.save.offeredPlayer == -1) {
                    this.menuPanel.leftSource = null;
                    this.menuPanel.rightSource = GameCanvas.getText(155);
                    this.menuPanel.setAvailableSize(GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 140);
                    this.menuPanel.setHintIndices(3, 4);
                    this.uiFlags |= 8;
                } else {
                    if (Utility.randomInt(100) <= 50) {
                        this.menuPanel.rightSource = GameCanvas.getText(169);
                    } else {
                        this.menuPanel.rightSource = GameCanvas.getText(170);
                    }
                    this.menuPanel.leftSource = GameCanvas.getText(81);
                    this.menuPanel.setItemMargins(2, 8);
                    this.menuPanel.setHintIndices(3, 4);
                    this.uiFlags |= 8;
                }
                this.menuPanel.addItem(0, 28864, 154);
                this.menuPanel.setScrollParams(0, 500, 0, true);
                this.menuPanel.wrapAround = true;
                this.menuPanel.layout();
                this.panelFont = GameCanvas.getFont(5);
                this.menuPanel.openLeftMenu(this.panelFont);
                this.usingMenuPanel = true;
                this.screenState = state;
                break;
            case 28896:
                this.shownPlayerId = this.gameData.getOfferedPlayer();
                this.uiFlags |= 8;
                this.setupMenuPanel();
                this.menuPanel.setItemMargins(2, 5);
                this.menuPanel.leftSource = GameCanvas.getText(83);
                // The right text is 166 or 167, depending on randomInt(2).
                this.menuPanel.rightSource = GameCanvas.getText(166 + Utility.randomInt(2));
                this.menuPanel.addItem(0, 28896, 154);
                this.menuPanel.setScrollParams(0, 500, 0, true);
                this.menuPanel.setAvailableSize(GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 140);
                this.menuPanel.wrapAround = true;
                this.menuPanel.layout();
                this.panelFont = GameCanvas.getFont(5);
                this.menuPanel.openLeftMenu(this.panelFont);
                this.statusText = null;
                this.usingMenuPanel = true;
                this.screenState = state;
                break;
            case 28960:
                this.openPlayerStats(state);
                break;
            case 28992:
                this.setupMenuPanel();
                this.menuPanel.leftSource = null;
                this.menuPanel.rightSource = GameCanvas.getText(70);
                this.menuPanel.addItem(0, 28992, 74);
                this.menuPanel.addItem(0, 28993, 75);
                this.menuPanel.setScrollParams(0, 500, 0, true);
                this.menuPanel.setSelectedIndex(2);
                this.menuPanel.wrapAround = true;
                this.menuPanel.layout();
                this.statusText = null;
                this.statusText = GameCanvas.getText(107);
                this.usingMenuPanel = true;
                this.screenState = state;
                break;
            case 29024:
                this.setupMenuPanel();
                this.uiFlags |= 8;
                this.menuPanel.setItemMargins(2, 5);
                this.menuPanel.leftSource = GameCanvas.getText(73);
                this.menuPanel.rightSource = GameCanvas.getText(168);
                this.menuPanel.addItem(0, 29024, 154);
                this.menuPanel.setScrollParams(0, 500, 0, true);
                this.menuPanel.wrapAround = true;
                this.menuPanel.setAvailableSize(GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 140);
                this.menuPanel.layout();
                this.panelFont = GameCanvas.getFont(5);
                this.menuPanel.openLeftMenu(this.panelFont);
                // Showing this notice starts the rounds over and marks the crew's run as done at
                // the next offer.
                this.gameData.save.level = 0;
                this.gameData.save.hasOffer = false;
                this.pendingRestart = true;
                this.statusText = null;
                this.usingMenuPanel = true;
                this.screenState = state;
                break;
            case 29120:
                this.setupMenuPanel();
                this.menuPanel.leftSource = null;
                // The message is chosen by round, from label 156 upward.
                this.menuPanel.rightSource = GameCanvas.getText(156 + this.gameData.save.level);
                this.menuPanel.addItem(0, 29120, 154);
                this.menuPanel.setAvailableSize(GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 140);
                this.menuPanel.setScrollParams(0, 500, 0, true);
                this.menuPanel.setHintIndices(3, 4);
                this.menuPanel.wrapAround = true;
                this.menuPanel.layout();
                this.usingMenuPanel = true;
                this.screenState = state;
                break;
            case 29216:
                this.setupMenuPanel();
                this.menuPanel.leftSource = GameCanvas.getText(72);
                this.menuPanel.rightSource = null;
                this.menuPanel.addItem(0, 29216, 74);
                this.menuPanel.addItem(0, 29217, 75);
                this.menuPanel.setScrollParams(0, 500, 0, true);
                this.menuPanel.setSelectedIndex(2);
                this.menuPanel.wrapAround = true;
                this.menuPanel.layout();
                this.statusText = null;
                this.statusText = GameCanvas.getText(107);
                this.usingMenuPanel = true;
                this.screenState = state;
                break;
            case 29280: {
                this.setupMenuPanel();
                this.menuPanel.leftSource = GameCanvas.getText(67).append(GameCanvas.getText(69));
                this.menuPanel.rightSource = null;
                this.menuPanel.setHintIndices(3, 4);
                this.menuPanel.setOrigin(10, 70);
                this.menuPanel.setAvailableSize(GameCanvas.screenWidth - 20, 120);
                this.menuPanel.addItem(0, 29280, 76);
                this.menuPanel.addItem(0, 29281, 77);
                this.menuPanel.addItem(0, 29282, 78);
                this.menuPanel.setScrollParams(0, 500, 0, true);
                this.menuPanel.wrapAround = true;
                this.menuPanel.layout();
                this.usingMenuPanel = true;
                this.screenState = state;
                break;
            }
            case 29312:
                this.setupMenuPanel();
                this.menuPanel.leftSource = GameCanvas.getText(255);
                this.menuPanel.rightSource = null;
                this.menuPanel.setHintIndices(3, 4);
                this.menuPanel.addItem(0, 29312, 154);
                this.menuPanel.addItem(0, 29313, 78);
                this.menuPanel.setSelectedIndex(2);
                this.menuPanel.setScrollParams(0, 500, 0, true);
                this.menuPanel.wrapAround = true;
                this.menuPanel.layout();
                this.usingMenuPanel = true;
                this.screenState = state;
                break;
            case 29344:
                this.setupMenuPanel();
                this.menuPanel.leftSource = GameCanvas.getText(256);
                this.menuPanel.rightSource = null;
                this.menuPanel.setHintIndices(3, 4);
                this.menuPanel.addItem(0, 29344, 154);
                this.menuPanel.setScrollParams(0, 500, 0, true);
                this.menuPanel.wrapAround = true;
                this.menuPanel.layout();
                this.usingMenuPanel = true;
                this.screenState = state;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Clears the dialog panel and restores the default fonts on every exit from the main menu
     * group.
     */
    public final void leaveMainMenu(int next, int current) {
        this.menuPanel.reset();
        this.usingMenuPanel = false;
        this.useDefaultFonts();
        // This test never matches, since subScreenBits drops the group bits of 8352.
        if (subScreenBits(current) == 8352) {
            this.leavePauseMenu();
        }
        // Leaving the store screen clears the frame data cache.
        if (current == 8288) {
            Utility.clearFrameDataCache();
        }
        if (current == 8448 && this.achievementsPanel != null) {
            this.achievementsPanel = null;
        }
    }

    /**
     * In the game, the menu backgrounds are dropped unless the move is to or from the language
     * list 12576. Queued keys are always discarded.
     */
    public final void leaveOptions(int next, int current) {
        if (this.inGame && next != 12576 && current != 12576) {
            this.bgImage = null;
            this.headerImage = null;
        }
        GameCanvas.clearKeyQueue();
    }

    /**
     * Leaving the court picker drops its arrows. Leaving a card screen keeps both cards only when
     * going to the roster 28768, which reads them. playerStats survives only into 29056 or 28992.
     */
    public final void leavePickup(int next, int current) {
        if (current == 20512) {
            this.mainPanel.resetPosition();
            this.leftArrow = null;
            this.rightArrow = null;
        } else {
            this.mainPanel.resetPosition();
            if (next != 28768) {
                this.primaryMenu = null;
                this.secondaryMenu = null;
            }
        }
        if (next != 29056 && next != 28992) {
            this.playerStats = null;
        }
    }

    /**
     * Cards are dropped only when leaving 20544 or going to the main menu, so the roster and stats
     * screens can still read them. The goal text box is always dropped and the chosen entry is
     * cleared with -1.
     */
    public final void leaveChallenge(int next, int current) {
        if (next != 28864 && next != 28896) {
            this.mainPanel.resetPosition();
        }
        if (current == 20544 || next == 8192) {
            this.primaryMenu = null;
            this.secondaryMenu = null;
        }
        this.gameData.chooseEntry(-1);
        this.textPanel = null;
        if (current == 28864 || current == 29024) {
            this.menuPanel.reset();
        }
    }

    public final void handleIntroEvent(int event, int item, int value) throws IOException {
        switch (screenOf(item)) {
            case 4096:
                this.handleSplashEvent(event);
                return;
            case 4128:
                this.handleSoundPromptEvent(event, item);
                return;
            case 4160:
                this.handleStartupLanguageEvent(event, item);
                break;
            default:
                break;
        }
    }

    /**
     * Screen 4096 ignores events. Select on 4099 goes to the main menu; on the other steps it
     * skips ahead.
     */
    public final void handleSplashEvent(int event) throws IOException {
        if (this.screenState == 4096) {
            return;
        }
        if (isSelectEvent(event)) {
            if (this.screenState == 4099) {
                this.switchState(8192);
                this.lastTickTime = 0;
            } else {
                // Backdates the timer past the 3 s threshold so updateSplash advances at once.
                this.lastTickTime = Utility.elapsedMillis() - 3000 - 1;
                this.updateSplash();
            }
        }
        // Up and down scroll the 4097 text box.
        if (isUpDownEvent(event) && this.screenState == 4097) {
            switch (this.lastKey) {
                case 2:
                    this.textPanel.scrollUp();
                    return;
                case 3:
                    this.textPanel.scrollDown();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Item 4128 turns settings 7 to 10 on and item 4129 turns them off. The panel then exits
     * toward 4096, and sound follows the choice, with music restarting when sound is on.
     */
    public final void handleSoundPromptEvent(int event, int item) throws IOException {
        if (isSelectEvent(event)) {
            int enabled = item == 4128 ? 1 : 0;
            for (int i = 7; i <= 10; i++) {
                GameCanvas.setSetting(i, enabled);
            }
            this.changeState(4096, this.screenState, true, false);
            Utility.setSoundEnabled(enabled != 0);
            if (enabled != 0) {
                GameCanvas.setMusicPlaying(false);
                GameCanvas.musicTimer = 0;
            }
        }
    }

    /**
     * Applies the language given in the item's low 5 bits, measures the soft-key width again for
     * the new texts, and returns to options.
     */
    public final void handleLanguageEvent(int event, int item) throws IOException {
        if (isSelectEvent(event)) {
            int language = item & 0x1f;
            this.statusText = null;
            GameCanvas.setLanguage(language);
            int max = 0;
            for (int i = 0; i < 4; i++) {
                if (max < this.font.textWidth(GameCanvas.getText(228 + i))) {
                    max = this.font.textWidth(GameCanvas.getText(228 + i));
                }
            }
            this.buttonRect.width = max;
            this.changeState(12288, this.screenState, true, false);
        }
    }

    /**
     * Works like handleLanguageEvent, then continues to the sound prompt 4128.
     */
    public final void handleStartupLanguageEvent(int event, int item) throws IOException {
        if (isSelectEvent(event)) {
            GameCanvas.setLanguage(item & 0x1f);
            int max = 0;
            for (int i = 0; i < 4; i++) {
                if (max < this.font.textWidth(GameCanvas.getText(228 + i))) {
                    max = this.font.textWidth(GameCanvas.getText(228 + i));
                }
            }
            this.buttonRect.width = max;
            this.changeState(4128, this.screenState, true, false);
        }
    }

    /**
     * Routes by sub-screen. 8448 has no entry here, so its keys reach it only through
     * achievementsPanel in handleKeyInput.
     */
    public final void handleMenuGroupEvent(int event, int item, int value) throws IOException {
        switch (screenOf(item)) {
            case 8192:
                this.handleMainMenuEvent(event, item, value);
                return;
            case 8224:
                this.handleAboutEvent(event, item);
                return;
            case 8256:
                this.handleQuitConfirmEvent(event, item);
                return;
            case 8288:
                this.handleStoreEvent();
                return;
            case 8320:
                this.handleSavedGameEvent(event, item, value);
                return;
            case 8352:
                this.handlePauseMenuEvent(event, item, value);
                break;
            default:
                break;
        }
    }

    /**
     * Each main menu item id maps to one handler, and each handler acts only on select.
     */
    public final void handleMainMenuEvent(int event, int item, int value) throws IOException {
        switch (item) {
            case 8193:
                this.handleNewGame(event);
                return;
            case 8194:
                this.handlePickupItem(event);
                return;
            case 8195:
                this.handleChallengeItem(event);
                return;
            case 8196:
                this.handleOptionsItem(event);
                return;
            case 8197:
                this.handleHelpItem(event);
                return;
            case 8198:
                this.handleAboutItem(event);
                return;
            case 8199:
                this.handleMoreGamesItem(event);
                return;
            case 8200:
                this.handleExitItem(event);
                break;
            case 8201:
                this.handleAchievementsItem(event);
                return;
            case 8202:
                this.handleTutorialItem(event);
                return;
            default:
                break;
        }
    }

    /**
     * Select leaves the page only when the last key was not 1, 14 or 15, the keys that
     * handleKeyInput maps to direction 0. Up and down scroll the text.
     */
    public final void handleAboutEvent(int event, int item) throws IOException {
        switch (item) {
            case 8224:
                if (isSelectEvent(event) && this.lastKey != 15 && this.lastKey != 14 && this.lastKey != 1) {
                    this.handleBackKey();
                    return;
                }
                if (this.textPanel != null) {
                    switch (this.lastKey) {
                        case 2:
                            this.textPanel.scrollUp();
                            return;
                        case 3:
                            this.textPanel.scrollDown();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Select on 8256 sets exitRequested and closing, which updateFrame acts on. It then runs on
     * into the 8257 case, so handleBackKey also runs.
     */
    public final void handleQuitConfirmEvent(int event, int item) throws IOException {
        switch (item) {
            case 8256:
                if (isSelectEvent(event)) {
                    this.exitRequested = true;
                    this.closing = true;
                    GameCanvas.clearKeyQueue();
                }
            case 8257:
                if (isSelectEvent(event)) {
                    this.handleBackKey();
                }
                break;
            default:
                break;
        }
    }

    public final void handleOptionsGroupEvent(int event, int item, int value) throws IOException {
        switch (screenOf(item)) {
            case 12288:
                this.handleOptionsEvent(event, item, value);
                return;
            case 12320:
                this.handleEraseConfirmEvent(event, item, value);
                return;
            case 12352:
                // Select on 12352 goes back to options; any other event falls through to the
                // language handler.
                if (isSelectEvent(event)) {
                    this.changeState(12288, this.screenState, true, false);
                    return;
                }
            case 12576:
                this.handleLanguageEvent(event, item);
                break;
            default:
                break;
        }
    }

    /**
     * Item 12320 erases on select and item 12321 backs out.
     */
    public final void handleEraseConfirmEvent(int event, int item, int value) throws IOException {
        switch (item) {
            case 12320:
                this.handleEraseAchievements(event);
                return;
            case 12321:
                if (isSelectEvent(event)) {
                    this.handleBackKey();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The toggles act on left/right; the erase and language items act on select.
     */
    public final void handleOptionsEvent(int event, int item, int value) throws IOException {
        switch (item) {
            case 12290:
                this.handleSoundToggle(event);
                return;
            case 12292:
                this.handleLanguageToggle(event);
                return;
            case 12293:
                this.handleHintsToggle(event);
                return;
            case 12294:
                this.handleResetAchievementsItem(event);
                return;
            case 12295:
                this.handleLanguageItem(event);
                break;
            default:
                break;
        }
    }

    public final void handleHelpGroupEvent(int event, int item, int value) throws IOException {
        switch (screenOf(item)) {
            case 16384:
                this.handleHelpMenuEvent(event, item, value);
                return;
            case 16416:
                this.handleHelpPageEvent(event, item, value);
                break;
            default:
                break;
        }
    }

    public final void handleHelpMenuEvent(int event, int item, int value) throws IOException {
        switch (item) {
            case 16384:
            case 16385:
            case 16386:
            case 16387:
                this.handleHelpTopicEvent(event, item);
                break;
            default:
                break;
        }
    }

    public final void handleHelpPageEvent(int event, int item, int value) throws IOException {
        switch (item) {
            case 16416:
                this.handleHelpPageKey();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the soft-key boxes when uiFlags bit 1 is set. In the game a strip is filled behind the
     * footer first; then the left box is drawn at x 3 and the right box at screenWidth - 3 -
     * width, each with its label centred.
     */
    public final void drawHud(Surface graphics) {
        if (this.uiFlags > 0 && (this.uiFlags & 1) != 0) {
            int rightLabel = -1;
            int leftLabel = -1;
            if (this.inGame) {
                Rect rect = Utility.takeRect();
                // extra equals the footer height + 1, so the strip runs from 6 px above the footer
                // to past the bottom edge.
                int extra = GameCanvas.screenHeight - (GameCanvas.screenHeight - this.footerImage.getHeight() - 1);
                rect.setBounds(0, GameCanvas.screenHeight - this.footerImage.getHeight() - 1 - 5, GameCanvas.screenWidth, this.footerImage.getHeight() + 5 + extra);
                graphics.fillRect(rect, -4223691);
                Utility.returnRect(rect);
            }
            if ((this.uiFlags & 8) == 0) {
                if ((this.uiFlags & 0x20) != 0) {
                    rightLabel = 230;
                } else {
                    rightLabel = 228;
                }
            }
            if ((this.uiFlags & 0x10) == 0) {
                if ((this.uiFlags & 0x40) != 0) {
                    leftLabel = 230;
                } else {
                    leftLabel = 229;
                }
            }
            this.footerImage.getHeight();
            if (leftLabel != -1) {
                graphics.fillRect(this.buttonRect, -7064020);
                int offset = (this.buttonRect.width >> 1) - (this.font.textWidth(GameCanvas.getText(leftLabel)) >> 1);
                this.font.draw(graphics, GameCanvas.getText(leftLabel), this.buttonRect.x + offset, this.buttonRect.y);
            }
            if (rightLabel != -1) {
                this.buttonRect.x = GameCanvas.screenWidth - 3 - this.buttonRect.width;
                graphics.fillRect(this.buttonRect, -7064020);
                int offset = (this.buttonRect.width >> 1) - (this.font.textWidth(GameCanvas.getText(rightLabel)) >> 1);
                this.font.draw(graphics, GameCanvas.getText(rightLabel), this.buttonRect.x + offset, this.buttonRect.y);
                // x goes back to 3 so the next frame's left box starts there.
                this.buttonRect.x = 3;
            }
        }
    }

    /**
     * Hides the soft-key bar, gives the store five native fonts (font 3 in slots 0 and 3, font 0
     * elsewhere), sets the language index to 2, and refreshes the store when it is available. When
     * it is not available, the switch to the main menu happens and the code below still re-enables
     * the store.
     */
    public final void openStore() throws IOException {
        this.uiFlags &= ~1;
        this.uiFlags |= 0x10;
        this.uiFlags |= 0x20;
        Object[] fonts = new Object[5];
        for (int i = 0; i < 5; i++) {
            fonts[i] = GameCanvas.getFont(0).nativeFont;
        }
        fonts[0] = fonts[3] = GameCanvas.getFont(3).nativeFont;
        this.store.fonts = fonts;
        CurrentLanguage.setIndex(2);
        this.store.enabled = false;
        if (!this.store.isAvailable()) {
            this.switchState(8192);
        }
        this.store.enabled = true;
        if (this.store != null && this.store.isAvailable()) {
            this.store.refresh();
        }
        this.mainPanel.resetPosition();
    }

    /**
     * Passes the raw platform key to the store; a result of 1 returns to the main menu.
     */
    public final void handleStoreEvent() throws IOException {
        if (this.store.handleKey(this.platformKey) == 1) {
            this.switchState(8192);
        }
    }

    /**
     * The first call only latches closing; the next call with closing set launches the match with
     * ids getItemIndex(20480) and getItemIndex(20576), which are both 0.
     */
    public final void launchDefaultMatch() {
        if (!this.closing) {
            this.closing = true;
            return;
        }
        GameCanvas.musicTimer = -1;
        GameCanvas.stopMusic();
        GameCanvas.setSaveSlot(0);
        this.uiFlags = 0;
        this.screenState = -1;
        GameCanvas.startGame(getItemIndex(20480), getItemIndex(20576), 0);
    }

    /**
     * Starts a match directly, with no latch, in save slot 2 with fixed sides 1 and 12.
     */
    public final void startTutorial() {
        GameCanvas.musicTimer = -1;
        GameCanvas.stopMusic();
        GameCanvas.setSaveSlot(2);
        this.uiFlags = 0;
        this.screenState = -1;
        GameCanvas.startGame(1, 12, 0);
    }

    /**
     * Uses the same closing latch as launchDefaultMatch, then starts a match with no own side (-1)
     * against opponentId.
     */
    public final void launchOpponentMatch() {
        if (!this.closing) {
            this.closing = true;
            return;
        }
        GameCanvas.musicTimer = -1;
        GameCanvas.stopMusic();
        this.screenState = -1;
        GameCanvas.startGame(-1, this.opponentId, 0);
    }

    /**
     * Three-item dialog, 8320 to 8322, routed by handleSavedGameEvent.
     */
    public final void openSavedGamePrompt(int previous) {
        this.setupMenuPanel();
        this.menuPanel.leftSource = GameCanvas.getText(67).append(GameCanvas.getText(69));
        this.menuPanel.rightSource = null;
        this.menuPanel.addItem(0, 8320, 76);
        this.menuPanel.addItem(0, 8321, 77);
        this.menuPanel.addItem(0, 8322, 78);
        this.menuPanel.setScrollParams(0, 500, 0, true);
        this.menuPanel.setOrigin(10, 70);
        this.menuPanel.setAvailableSize(GameCanvas.screenWidth - 20, 120);
        this.menuPanel.layout();
        this.usingMenuPanel = true;
    }

    public final void handleSavedGameEvent(int event, int item, int value) throws IOException {
        switch (item) {
            case 8320:
                this.handleContinueSavedGame(event);
                return;
            case 8321:
                this.handleNewPickupGame(event);
                return;
            case 8322:
                this.handleSavedGameBack(event);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the save in slot 0, the slot that handleNewGame and handlePickupItem test with
     * isValidSave(0).
     */
    public final void handleContinueSavedGame(int event) {
        if (isSelectEvent(event)) {
            GameCanvas.stopMusic();
            GameCanvas.setSaveSlot(0);
            GameCanvas.loadSavedGame();
        }
    }

    /**
     * Builds the achievements page with paging arrows and hides the left soft key.
     */
    public final void openAchievementsScreen() throws IOException {
        this.usingMenuPanel = false;
        this.uiFlags |= 0x10;
        this.mainPanel.resetState();
        this.setupMainPanel();
        this.mainPanel.layout();
        this.statusText = GameCanvas.getText(212);
        this.achievementsPanel = null;
        this.achievementsPanel = new OptionPanel(this.host, this.gameData);
        if (this.leftArrow == null) {
            this.leftArrow = Utility.loadImage(1799, false);
        }
        if (this.rightArrow == null) {
            this.rightArrow = Utility.loadImage(1800, false);
        }
        if (this.achievementsPanel != null) {
            this.achievementsPanel.init(this.font, this.leftArrow, this.rightArrow);
        }
    }

    /**
     * Pauses the match with changeState(9) unless returning from a signing. It picks the text for
     * the achievement at the head of the host queue, then removes that achievement with
     * pollAchievement.
     */
    public final void openAchievementPopup(int state) throws IOException {
        this.usingMenuPanel = true;
        this.uiFlags |= 8;
        if (this.match != null && !this.resumePending) {
            this.match.changeState(9);
        }
        this.setupMenuPanel();
        this.menuPanel.setHintIndices(3, 4);
        this.menuPanel.leftSource = GameCanvas.getText(213);
        this.menuPanel.setItemMargins(2, 5);
        int achievement = this.host.peekAchievement();
        int i = 0;
        // find the bit index of the current achievement to pick its text
        while (true) {
            int bit;
            if ((bit = 1 << i++) == achievement) {
                this.menuPanel.rightSource = GameCanvas.getText(214 + (i - 1));
                break;
            }
            // For example, achievement 8 matches once i has become 4, giving text 214 + 3 = 217. A
            // value that is not a power of two from 1 to 8192 clears leftSource instead.
            if (bit >= 8192) {
                this.menuPanel.leftSource = null;
                break;
            }
        }
        this.menuPanel.setOrigin(10, 70);
        this.menuPanel.setAvailableSize(GameCanvas.screenWidth - 20, 100);
        this.menuPanel.addItem(0, 36864, 154);
        this.menuPanel.setScrollParams(0, 500, 0, true);
        this.menuPanel.layout();
        this.screenState = state;
        this.statusText = null;
        this.host.pollAchievement();
    }

    /**
     * Four items, 8352 to 8355, routed by handlePauseMenuEvent. It marks the menu as in-game.
     */
    public final void openPauseMenu() {
        this.usingMenuPanel = true;
        this.inGame = true;
        this.setupMenuPanel();
        this.menuPanel.leftSource = GameCanvas.getText(251);
        this.menuPanel.rightSource = null;
        this.menuPanel.addItem(0, 8352, 87);
        this.menuPanel.addItem(0, 8353, 88);
        this.menuPanel.addItem(0, 8354, 89);
        this.menuPanel.addItem(0, 8355, 106);
        this.menuPanel.setScrollParams(0, 500, 0, true);
        this.menuPanel.wrapAround = true;
        this.menuPanel.layout();
        this.statusText = GameCanvas.getText(95);
    }

    public final void handlePauseMenuEvent(int event, int item, int value) throws IOException {
        switch (item) {
            case 8352:
                this.handleResumeItem(event);
                return;
            case 8353:
                this.handlePauseSettingsItem(event);
                return;
            case 8354:
                this.handlePauseHelpItem(event);
                return;
            case 8355:
                this.handleQuitMatchItem(event);
                break;
            default:
                break;
        }
    }

    /**
     * Select closes the menu back to the match, unless key 13 produced it.
     */
    public final void handleResumeItem(int event) {
        if (isSelectEvent(event) && this.lastKey != 13) {
            GameCanvas.clearMenu();
            this.resetState();
        }
    }

    /**
     * Resets mainPanel and parks it at (-100, -100) with zero size limits. Callers such as the
     * crew card screen set a real origin afterwards.
     */
    public final void setupMainPanel() {
        this.mainPanel.resetPosition();
        this.mainPanel.setLayoutMode(0);
        this.mainPanel.setAlignment(1);
        this.mainPanel.setOrigin(-100, -100);
        this.mainPanel.setMinLength(0, 0);
        this.mainPanel.setMaxLength(0, 0);
        this.mainPanel.setLeftRightIcons(0, -1);
        this.mainPanel.setStartEndIcons(0, -1, -1);
        this.mainPanel.setLocked(false);
    }

    /**
     * Visible list layout at (20, 70), filling the width less 32 and the height less 93 (70 + 15 +
     * 8), wrapping in both directions.
     */
    public final void setupSecondaryPanel() {
        this.mainPanel.resetPosition();
        this.mainPanel.setLayoutMode(0);
        this.mainPanel.setAlignment(1);
        this.mainPanel.setOrigin(20, 70);
        this.mainPanel.setMinLength(0, 0);
        this.mainPanel.setMaxLength(GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 70 - 15 - 8);
        this.mainPanel.setSpacing(2, 0, 15);
        this.mainPanel.setLeftRightIcons(5, -1);
        this.mainPanel.setStartEndIcons(5, -1, -1);
        this.mainPanel.setLocked(false);
        this.mainPanel.setWrapAround(true, true);
        this.mainPanel.layout();
    }

    /**
     * Resets menuPanel and gives it the standard dialog layout at (20, 70), 100 px high and three
     * quarters of the screen wide, for example 180 px on a 240 px screen. Callers then add items
     * and call layout.
     */
    public final void setupMenuPanel() {
        this.menuPanel.reset();
        this.menuPanel.setLayoutMode(1);
        this.menuPanel.setOrigin(20, 70);
        this.menuPanel.setAvailableSize(GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2), 100);
        this.menuPanel.setItemMargins(2, 0);
        this.menuPanel.setIconIndices(5, -1);
        this.menuPanel.setArrowIcons(5, -1, -1);
        this.menuPanel.leftMenuAlign = 1;
        this.menuPanel.rightMenuAlign = 1;
        this.menuPanel.setPadding(4, 4, 3, 3);
        this.menuPanel.setHintIndices(3, 4);
    }

    /**
     * Applies pendingScreen once the panel in use has finished: mainPanel must have animated and
     * stopped, or menuPanel must be scrollable and stopped. pendingScreen is cleared before
     * switchState, which may queue a new target.
     */
    public final void checkPendingAction() throws IOException {
        if (!this.usingMenuPanel) {
            if (this.mainPanel.animated && !this.mainPanel.animating) {
                int pending = this.pendingScreen;
                this.pendingScreen = -1;
                // With mainPanel, -2 launches a match when none is running and otherwise closes
                // the menu. With menuPanel, -2 always launches.
                if (pending != -2) {
                    this.switchState(pending);
                    return;
                }
                if (this.match == null) {
                    this.launchDefaultMatch();
                } else {
                    this.closeMenu();
                }
            }
        } else if (this.menuPanel.scrollable && !this.menuPanel.scrollActive) {
            int pending = this.pendingScreen;
            this.pendingScreen = -1;
            if (pending == -2) {
                this.launchDefaultMatch();
                return;
            }
            this.switchState(pending);
        }
    }

    /**
     * Hint dialogs 32768 to 32960 differ only in their right text, 146 to 152 in order. They all
     * run in-game.
     */
    public final void openHintScreen(int state) {
        this.inGame = true;
        this.uiFlags |= 8;
        this.setupHintPanel();
        switch (screenOf(state)) {
            case 32768:
                this.menuPanel.rightSource = GameCanvas.getText(146);
                break;
            case 32800:
                this.menuPanel.rightSource = GameCanvas.getText(147);
                break;
            case 32832:
                this.menuPanel.rightSource = GameCanvas.getText(148);
                break;
            case 32864:
                this.menuPanel.rightSource = GameCanvas.getText(149);
                break;
            case 32896:
                this.menuPanel.rightSource = GameCanvas.getText(150);
                break;
            case 32928:
                this.menuPanel.rightSource = GameCanvas.getText(151);
                break;
            case 32960:
                this.menuPanel.rightSource = GameCanvas.getText(152);
                break;
            default:
                break;
        }
        this.menuPanel.setScrollParams(0, 500, 0, true);
        this.menuPanel.setHintIndices(3, 4);
        this.menuPanel.layout();
        this.usingMenuPanel = true;
        this.screenState = state;
    }

    /**
     * Select closes the menu and hands control back to the match.
     */
    public final void handleHintEvent(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.closeMenu();
        }
    }

    public final void leaveHintScreen() {
        this.usingMenuPanel = false;
        this.menuPanel.reset();
    }

    /**
     * Tells the match changeState(-1) first, then clears the host menu and this screen; resetState
     * sets match to null afterwards.
     */
    public final void closeMenu() throws IOException {
        if (this.match != null) {
            this.match.changeState(-1);
        }
        GameCanvas.clearMenu();
        this.resetState();
    }

    /**
     * Dialog up to half the screen height holding item 32768. openHintScreen later replaces the
     * hint indices 0, 1 set here with 3, 4.
     */
    public final void setupHintPanel() {
        this.setupMenuPanel();
        this.menuPanel.leftSource = GameCanvas.getText(153);
        this.menuPanel.setAvailableSize(GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2), GameCanvas.screenHeight >> 1);
        this.menuPanel.addItem(0, 32768, 154);
        this.menuPanel.setHintIndices(0, 1);
        this.usingMenuPanel = true;
    }

    /**
     * Select records the card and starts its slide-out, then branches on the row. ROW_ROSTER opens
     * the roster in save slot 1, ROW_NEW_CHALLENGE goes to 29312, and any other row goes straight
     * to 28736.
     */
    public final void handleCrewCardEvent(int event, int value) throws IOException {
        if (isSelectEvent(event)) {
            this.gameData.selectCard(this.primaryMenu.getSlotId());
            if (this.primaryMenu != null) {
                this.primaryMenu.elapsed = 0;
                this.primaryMenu.slideDirection = 4;
                this.primaryMenu.animating = true;
                this.primaryMenu.reverse = true;
                if (this.primaryMenu.mode == ROW_ROSTER) {
                    this.teamId = this.primaryMenu.getSlotId();
                    this.cardScreen = 28672;
                    GameCanvas.setSaveSlot(1);
                    this.teamHomeColours = this.primaryMenu.homeColours;
                    this.changeState(28768, this.screenState, true, false);
                } else if (this.primaryMenu.mode == ROW_NEW_CHALLENGE) {
                    this.teamId = this.primaryMenu.getSlotId();
                    this.changeState(29312, this.screenState, true, false);
                } else {
                    this.switchState(28736);
                }
            }
        } else if (isLeftRightEvent(event)) {
            if (value == 0) {
                this.primaryMenu.handleKey(4);
            } else {
                this.primaryMenu.handleKey(5);
            }
        }
        // Up and down always move the card's row, even after a select or left/right in the same
        // call.
        if (this.lastKey == 2 && this.primaryMenu != null) {
            this.primaryMenu.selectPrev();
            return;
        }
        if (this.lastKey == 3 && this.primaryMenu != null) {
            this.primaryMenu.selectNext();
        }
    }

    /**
     * Opens the crew roster picker 28928 in save slot 1, with cardScreen naming the crew card.
     */
    public final void handleCrewRosterEvent(int event) throws IOException {
        if (isSelectEvent(event)) {
            GameCanvas.setSaveSlot(1);
            this.transitionFlag = true;
            this.gameData.selectCard(this.primaryMenu.getSlotId());
            this.cardScreen = 28672;
            this.switchState(28928);
        }
    }

    /**
     * Stores the topic for openHelpPage before the exit animation starts.
     */
    public final void handleHelpTopicEvent(int event, int item) throws IOException {
        if (isSelectEvent(event)) {
            this.helpTopic = item;
            this.changeState(16416, this.screenState, true, false);
        }
    }

    /**
     * Two placeholder items send up and down as 20608/20609 or 28960/28961. playerStats is built
     * only when no picker exists; it starts at hiddenX = -(width + 14), for example -234 for width
     * 220, and slides in. With a picker the title is shown and the left key enabled.
     */
    public final void openPlayerStats(int state) throws IOException {
        this.resetFlags();
        this.setupMainPanel();
        this.uiFlags |= 0x10;
        if (state == 20608) {
            this.mainPanel.insertItem(4, 20608, GameCanvas.getText(15), 15, 74, 2, 0, 0);
            this.mainPanel.insertItem(4, 20609, GameCanvas.getText(15), 15, 74, 2, 0, 0);
        } else {
            this.mainPanel.insertItem(4, 28960, GameCanvas.getText(15), 15, 74, 2, 0, 0);
            this.mainPanel.insertItem(4, 28961, GameCanvas.getText(15), 15, 74, 2, 0, 0);
        }
        this.mainPanel.setAnimation(0, 0, 0, false);
        this.mainPanel.setMaxLength(GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.mainPanel.setWrapAround(false, false);
        this.mainPanel.layout();
        if (this.listPanel == null) {
            int playerId;
            // shownPlayerId takes priority on 20608 when set, or whenever no player is selected.
            if (state == 20608 && this.shownPlayerId >= 0 || this.selectedPlayerId < 0) {
                playerId = this.shownPlayerId;
            } else {
                playerId = this.selectedPlayerId;
            }
            this.playerStats = new ScoreRow(this.host, this.gameData);
            this.playerStats.setSlide(0, 500, true);
            if (!this.waitingForBack) {
                this.playerStats.init(10, 71, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - (76 + this.font.textWidth(GameCanvas.getText(228))), playerId, this.font, true);
            } else {
                this.playerStats.init(10, 71, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - (76 + this.font.textWidth(GameCanvas.getText(228))), this.shownPlayerId, this.font, true);
            }
            this.playerStats.hiddenX = 0 - (6 + (this.playerStats.width + 8));
            this.scrollerPos = 0;
            this.listPanel = null;
        }
        this.statusText = null;
        if (this.listPanel != null) {
            this.statusText = GameCanvas.getText(107);
            this.uiFlags &= ~0x10;
        } else {
            this.statusText = null;
        }
        this.screenState = state;
    }

    /**
     * While a switch is pending the picker still draws, but other screen bodies draw only on 28768
     * or in the game.
     */
    public final void drawCurrent(Surface graphics) {
        if (this.pendingScreen != -1) {
            if (this.listPanel != null) {
                this.listPanel.paint(graphics);
            }
            if (this.screenState != 28768 && !this.inGame) {
                return;
            }
        }
        switch (screenGroup(this.screenState)) {
            case 4096:
                this.drawIntro(graphics);
                return;
            case 8192:
                this.drawMenu(graphics);
                return;
            case 12288:
                this.drawOptions(graphics);
                return;
            case 16384:
                this.drawHelp(graphics);
                return;
            case 20480:
                this.drawPickup(graphics);
                return;
            case 24576:
                return;
            case 28672:
                this.drawChallenge(graphics);
                break;
            default:
                break;
        }
    }

    public final void drawIntro(Surface graphics) {
        if (this.usingMenuPanel) {
            return;
        }
        switch (this.screenState) {
            case 4097:
                this.drawIntroText(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Requests another repaint on every draw, so the intro text keeps redrawing.
     */
    public final void drawIntroText(Surface graphics) {
        graphics.fillRect(null, -4223691);
        if (this.textPanel != null) {
            this.textPanel.draw(graphics);
            this.indicator.draw(graphics);
        }
        this.host.repaint();
    }

    /**
     * In the game it renders the match, then a title bar and a frame behind the list. A list with
     * zero height moves the frame to y -1000.
     */
    public final void drawOptions(Surface graphics) {
        if (graphics != null && this.inGame) {
            GameCanvas.renderGame();
            Rect header = Utility.takeRect(0, 0, GameCanvas.screenWidth, this.headerFont.height + 3);
            graphics.fillRect(header, -12939554);
            this.headerFont.draw(graphics, GameCanvas.getText(101), (GameCanvas.screenWidth >> 1) - (this.headerFont.textWidth(GameCanvas.getText(101)) >> 1), (this.headerFont.height + 3 >> 1) - (this.headerFont.height >> 1));
            Rect body;
            if ((body = Utility.takeRect(0, this.mainPanel.clipBounds.y, GameCanvas.screenWidth, this.mainPanel.clipBounds.height)).height == 0) {
                body.y = -1000;
            }
            this.drawFrame(graphics, body);
            Utility.returnRect(body);
            Utility.returnRect(header);
        }
    }

    /**
     * On the help list 16384 the frame fits the list; elsewhere it fills the space between the
     * title bar and the footer with 3 px margins.
     */
    public final void drawInGameBackground(Surface graphics) {
        if (graphics != null && this.inGame) {
            Rect header = Utility.takeRect(0, 0, GameCanvas.screenWidth, this.headerFont.height + 3);
            Rect body;
            if (this.screenState != 16384) {
                body = Utility.takeRect(3, header.y + header.height + 3, GameCanvas.screenWidth - 3 - 3, GameCanvas.screenHeight - this.footerImage.getHeight() - 1 - 5 - 6 - header.height);
            } else {
                body = Utility.takeRect(0, this.mainPanel.clipBounds.y, GameCanvas.screenWidth, this.mainPanel.clipBounds.height);
            }
            if (body.height == 0) {
                body.y = -1000;
            }
            this.drawFrame(graphics, body);
            Utility.returnRect(body);
            Utility.returnRect(header);
        }
    }

    public final void drawHelp(Surface graphics) {
        if (graphics == null) {
            return;
        }
        // A page draws its frame 2 px wider to the left and 1 px taller than the text box, over an
        // in-game backdrop drawn with dimmed set. The topic list draws only the backdrop.
        if (this.screenState != 16384 && this.textPanel != null) {
            if (this.textPanel == null) {
                return;
            }
            if (screenOf(this.screenState) == 16416 && this.textPanel != null) {
                Rect rect = Utility.takeRect();
                rect.copyFrom(this.textPanel.bounds);
                rect.x -= 2;
                rect.width += 2;
                rect.height++;
                this.dimmed = true;
                if (this.inGame) {
                    this.drawInGameBackground(graphics);
                }
                this.dimmed = false;
                this.drawFrame(graphics, rect);
                this.textPanel.draw(graphics);
                Utility.returnRect(rect);
                if (this.helpTopic != 16387) {
                    this.indicator.draw(graphics);
                }
            }
            return;
        }
        this.dimmed = false;
        this.drawInGameBackground(graphics);
        this.dimmed = true;
    }

    /**
     * The about page draws its text box in a frame, the store paints through the native Graphics
     * while visible, and 8448 draws the achievements panel.
     */
    public final void drawMenu(Surface graphics) {
        switch (screenOf(this.screenState)) {
            case 8224:
                if (this.textPanel != null) {
                    Rect rect = Utility.takeRect();
                    rect.copyFrom(this.textPanel.bounds);
                    rect.x -= 2;
                    rect.height++;
                    rect.width += 2;
                    this.drawFrame(graphics, rect);
                    this.textPanel.draw(graphics);
                    Utility.returnRect(rect);
                    this.indicator.draw(graphics);
                    return;
                }
                break;
            case 8288:
                if (this.store != null && this.store.visible && graphics.graphics != null) {
                    this.store.paint(graphics.graphics);
                    return;
                }
                break;
            case 8448:
                this.achievementsPanel.draw(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * While a card slides, its frame follows slideX until x reaches originX + 4, then snaps to the
     * resting place. On a card's first frame its frame is parked at -500.
     */
    public final void drawPickup(Surface graphics) {
        switch (this.screenState) {
            case 20480:
                if (!this.primaryMenu.animating) {
                    this.primaryMenu.offsetBias = 0;
                    this.primaryFrame.setBounds(this.primaryMenu.originX - 4, this.primaryMenu.originY - 4, this.primaryMenu.width + 8, this.primaryMenu.height + 8);
                } else {
                    if (this.slideX >= this.primaryMenu.originX + 4) {
                        this.primaryFrame.setBounds(this.primaryMenu.originX - 4, this.primaryMenu.originY - 4, this.primaryMenu.width + 8, this.primaryMenu.height + 8);
                    } else {
                        this.primaryFrame.setBounds(this.slideX, this.primaryMenu.originY - 4, this.primaryMenu.width + 8, this.primaryMenu.height + 8);
                    }
                }
                if (this.primaryMenu.elapsed == 0) {
                    this.secondaryFrame.x = -500;
                    this.primaryFrame.x = -500;
                }
                this.drawFrame(graphics, this.primaryFrame);
                this.primaryMenu.draw(graphics);
                return;
            case 20512:
                this.drawCourtPicker(graphics);
                return;
            case 20576:
                if (!this.secondaryMenu.animating) {
                    this.secondaryMenu.offsetBias = 0;
                    this.secondaryFrame.setBounds(this.secondaryMenu.originX - 4, this.secondaryMenu.originY - 4, this.secondaryMenu.width + 8, this.secondaryMenu.height + 8);
                } else {
                    if (this.slideX >= this.secondaryMenu.originX + 4) {
                        this.secondaryFrame.setBounds(this.secondaryMenu.originX - 4, this.secondaryMenu.originY - 4, this.secondaryMenu.width + 8, this.secondaryMenu.height + 8);
                    } else {
                        this.secondaryFrame.setBounds(this.slideX, this.secondaryMenu.originY - 4, this.secondaryMenu.width + 8, this.secondaryMenu.height + 8);
                    }
                }
                if (this.secondaryMenu.elapsed == 0) {
                    this.secondaryFrame.x = -500;
                }
                this.drawFrame(graphics, this.secondaryFrame);
                this.secondaryMenu.draw(graphics);
                return;
            case 20608:
                this.drawPlayerStats(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the name text 192 + selection below the picture, the picture at slideX on y 70, and
     * the arrows beside it at half its height.
     */
    public final void drawCourtPicker(Surface graphics) {
        int width = this.smallFont.textWidth(GameCanvas.getText(192 + this.host.previousSelection));
        int x = (GameCanvas.screenWidth >> 1) - (width >> 1);
        this.smallFont.draw(graphics, GameCanvas.getText(192 + this.host.previousSelection), x, 70 + this.courtImages[0].getHeight());
        int selection = this.host.previousSelection;
        if (this.courtImages[selection] != null) {
            graphics.drawImage(this.courtImages[selection], this.slideX, 70);
        }
        if (this.leftArrow != null) {
            graphics.drawImage(this.leftArrow, this.slideX - this.leftArrow.getWidth(), 70 + (this.courtImages[selection].getHeight() >> 1));
        }
        if (this.rightArrow != null) {
            graphics.drawImage(this.rightArrow, this.slideX + this.courtImages[selection].getWidth(), 70 + (this.courtImages[selection].getHeight() >> 1));
        }
    }

    public final void drawPlayerStats(Surface graphics) {
        if (this.playerStats != null) {
            this.drawFrame(graphics, this.rowFrame);
            this.drawFrame(graphics, this.listFrame);
            this.playerStats.draw(graphics);
        }
    }

    /**
     * Card screens draw the frame and then the card; 28704 adds the goal text box with its frame 4
     * px outside. The list screens draw the picker under the stats.
     */
    public final void drawChallenge(Surface graphics) {
        switch (this.screenState) {
            case 28672:
                this.drawFrame(graphics, this.primaryFrame);
                this.primaryMenu.draw(graphics);
                return;
            case 28704:
                this.drawFrame(graphics, this.secondaryFrame);
                this.secondaryMenu.draw(graphics);
                if (this.textPanel != null) {
                    Rect rect = Utility.takeRect();
                    rect.setInset(this.textPanel.bounds, -4, -4);
                    this.drawFrame(graphics, rect);
                    Utility.returnRect(rect);
                    this.textPanel.draw(graphics);
                    return;
                }
                break;
            case 28736:
            case 28864:
            case 29024:
            case 29120:
                return;
            case 28768:
            case 28928:
                return;
            case 28832:
            case 28896:
            case 28960:
            case 28992:
            case 29056:
                if (this.listPanel != null) {
                    this.listPanel.paint(graphics);
                }
                this.drawPlayerStats(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Left/right flips setting 8 and copies the new value to setting 7. Turning sound on enables
     * it and, in the game, resets the music timer. Turning it off stops the music.
     */
    public final void handleSoundToggle(int event) {
        if (isLeftRightEvent(event)) {
            int enabled = GameCanvas.getSetting(8) ^ 1;
            GameCanvas.setSetting(8, enabled);
            GameCanvas.setSetting(7, enabled);
            if (enabled != 0) {
                Utility.setSoundEnabled(true);
                if (this.inGame) {
                    GameCanvas.musicTimer = 0;
                    Utility.setSoundEnabled(true);
                    return;
                }
            } else {
                GameCanvas.musicTimer = 0;
                Utility.setSoundEnabled(false);
                GameCanvas.stopMusic();
            }
        }
    }

    /**
     * Flips setting 3; the options list shows it xor 1.
     */
    public final void handleHintsToggle(int event) {
        if (isLeftRightEvent(event)) {
            GameCanvas.setSetting(3, GameCanvas.getSetting(3) ^ 1);
        }
    }

    /**
     * Flips setting 2 on left/right.
     */
    public final void handleLanguageToggle(int event) {
        if (isLeftRightEvent(event) && isLeftRightEvent(event)) {
            GameCanvas.setSetting(2, GameCanvas.getSetting(2) ^ 1);
        }
    }

    public final void handleLanguageItem(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.changeState(12576, this.screenState, true, false);
        }
    }

    public final void handleResetAchievementsItem(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.changeState(12320, this.screenState, true, false);
        }
    }

    public final void handleEraseAchievements(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.host.resetAchievementCounters();
            this.changeState(12352, this.screenState, true, false);
        }
    }

    /**
     * A valid save in slot 1 is loaded directly. Otherwise a pending offered player opens the
     * signing flow at 28832, and with neither the flow goes to 28736.
     */
    public final void handleContinueChallenge(int event) throws IOException {
        if (isSelectEvent(event)) {
            if (GameData.isValidSave(1)) {
                GameCanvas.stopMusic();
                GameCanvas.setSaveSlot(1);
                GameCanvas.loadSavedGame();
                return;
            }
            if (this.gameData.hasOfferedPlayer()) {
                this.gameData.setShowing(true);
                this.changeState(28832, this.screenState, true, false);
                return;
            }
            this.changeState(28736, this.screenState, true, false);
        }
    }

    public final void handleDiscardSavedMatch(int event) throws IOException {
        if (isSelectEvent(event)) {
            int slot = this.gameData.save.cardIndex;
            // Deletes the saved match, then reloads the current crew card and restores its id
            // before returning to the challenge.
            Utility.deleteRecordStore(GameData.getFileName(1));
            this.gameData.initCard(this.gameData.save.cardIndex, false);
            this.gameData.selectCard(slot);
            this.changeState(28672, this.screenState, true, false);
        }
    }

    public final void handleSavedMatchBack(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.handleBackKey();
        }
    }

    /**
     * Turns setting 3 off before starting the tutorial match.
     */
    public final void handleTutorialItem(int event) {
        if (isSelectEvent(event)) {
            GameCanvas.setSetting(3, 0);
            this.startTutorial();
        }
    }

    /**
     * Switches mainPanel to fonts 3 and 4 in reversed mode. enterOptions, enterHelp and the roster
     * screens size rows with textFont only after calling this.
     */
    public final void useListFonts() {
        this.textFont = GameCanvas.getFont(3);
        this.altFont = GameCanvas.getFont(4);
        this.mainPanel.setRenderers(this.textFont, this.altFont);
        this.mainPanel.reversed = true;
    }

    /**
     * Puts mainPanel back on font and smallFont, not reversed.
     */
    public final void useDefaultFonts() {
        this.mainPanel.setRenderers(this.font, this.smallFont);
        this.mainPanel.reversed = false;
    }

    /**
     * Starts the exit animation of the panel in use and queues target for checkPendingAction; with
     * deferred false it switches first. current is written back to screenState, so the exit plays
     * on the old screen.
     */
    public final void changeState(int target, int current, boolean deferred, boolean closeGame) throws IOException {
        if (!deferred) {
            this.switchState(target);
        }
        if (!this.usingMenuPanel) {
            if (!this.inGame) {
                // Outside the game mainPanel slides out over 500 ms with a 125 ms delay, or 450 ms
                // with none on 20544. In the game it uses 500 ms with no delay.
                this.mainPanel.setAnimation(4, this.screenState == 20544 ? 450 : 500, this.screenState == 20544 ? 0 : 125, true);
            } else {
                this.mainPanel.setAnimation(4, 500, 0, true);
            }
            this.mainPanel.setSpacing(2, 0, 15);
            this.mainPanel.layout();
        } else {
            this.menuPanel.setScrollParams(4, 500, 0, true);
            // The three notice dialogs get their size and left text set again around the exit
            // relayout.
            if (current == 29024 || current == 28896 || current == 28864) {
                this.menuPanel.setAvailableSize(GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 140);
            }
            this.menuPanel.layout();
            if (current == 29024 || current == 28896 || current == 28864) {
                this.panelFont = GameCanvas.getFont(5);
                this.menuPanel.openLeftMenu(this.panelFont);
            }
        }
        // With closeGame and no match the change is not queued; launchDefaultMatch runs directly.
        // With a match, closeMenu resets this screen first, then the target and current state are
        // restored so the queued switch still fires.
        if (closeGame) {
            if (this.match == null) {
                this.launchDefaultMatch();
                return;
            }
            this.closeMenu();
            this.pendingScreen = target;
            this.screenState = current;
        } else {
            this.pendingScreen = target;
        }
        this.screenState = current;
    }

    /**
     * Screen states pack a group in bits 12-15 (mask 0xf000), a sub-screen in bits 5-11 and an
     * item index in bits 0-4. For example 28961 (0x7121) has group 28672 (0x7000), screenOf
     * 28960 (0x7120) and item index 1.
     */
    public static int screenGroup(int state) {
        return state & 0xf000;
    }

    /**
     * Keeps bits 5 to 11 only; for example, 8352 (0x20a0) gives 0xa0, which is 160.
     */
    public static int subScreenBits(int state) {
        return state & 0xfe0;
    }

    /**
     * Keeps the low 5 bits; for example, 20480 (0x5000) and 20576 (0x5060) both give 0.
     */
    public static int getItemIndex(int state) {
        return state & 0x1f;
    }

    /**
     * Keeps group and sub-screen and drops the item bits; for example, 12578 gives 12576.
     */
    public static int screenOf(int state) {
        return state & 0xffe0;
    }

    /**
     * Menu events 0 and 1 (activate) count as select. Handlers also call themselves with event 0
     * to fake a select press.
     */
    public static boolean isSelectEvent(int event) {
        if (event != 0 && event != 1) {
            return false;
        }
        return true;
    }

    /**
     * Events 4 and 5: the item's value was stepped left/right; several handlers map value 0 to
     * key 4 and anything else to key 5.
     */
    public static boolean isLeftRightEvent(int event) {
        if (event != 4 && event != 5) {
            return false;
        }
        return true;
    }

    /**
     * Events 2 and 3; among the handlers shown, only handleSplashEvent checks them.
     */
    public static boolean isUpDownEvent(int event) {
        if (event != 2 && event != 3) {
            return false;
        }
        return true;
    }

    public final void handlePauseSettingsItem(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.changeState(12288, this.screenState, true, false);
        }
    }

    public final void handlePauseHelpItem(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.changeState(16384, this.screenState, true, false);
        }
    }

    public final void handleQuitMatchItem(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.changeState(8256, this.screenState, true, false);
        }
    }

    /**
     * Clears the dialog panel and the in-game flag when the pause menu is left.
     */
    public final void leavePauseMenu() {
        this.menuPanel.reset();
        this.usingMenuPanel = false;
        this.inGame = false;
    }

    public final void handleNewPickupGame(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.changeState(20480, this.screenState, true, false);
        }
    }

    public final void handleSavedGameBack(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.skipAnim = false;
            this.changeState(8192, this.screenState, true, false);
        }
    }

    public final void leaveHelp() {
        this.mainPanel.resetPosition();
        this.dimmed = false;
        this.scrollUpIcon = null;
        this.scrollDownIcon = null;
    }

    public final void leaveIntro(int state) {
        if (state == 8192) {
            this.bgImage = null;
        }
    }

    /**
     * A valid slot-0 save leads to the saved game prompt 8320. Otherwise changeState with
     * closeGame true launches a match at once when none is running.
     */
    public final void handleNewGame(int event) throws IOException {
        if (isSelectEvent(event)) {
            if (GameData.isValidSave(0)) {
                this.changeState(8320, this.screenState, true, false);
                this.skipAnim = false;
                return;
            }
            this.changeState(-1, this.screenState, true, true);
        }
    }

    /**
     * Same save check as handleNewGame; without a save it goes to the team card 20480.
     */
    public final void handlePickupItem(int event) throws IOException {
        if (isSelectEvent(event)) {
            if (GameData.isValidSave(0)) {
                this.changeState(8320, this.screenState, true, false);
                this.skipAnim = false;
                return;
            }
            this.changeState(20480, this.screenState, true, false);
        }
    }

    /**
     * enterMainMenu resolves 8384 to the saved match prompt or the crew card.
     */
    public final void handleChallengeItem(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.changeState(8384, this.screenState, true, false);
        }
    }

    public final void handleAchievementsItem(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.changeState(8448, this.screenState, true, false);
        }
    }

    public final void handleOptionsItem(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.changeState(12288, this.screenState, true, false);
        }
    }

    public final void handleHelpItem(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.changeState(16384, this.screenState, true, false);
        }
    }

    public final void handleAboutItem(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.changeState(8224, this.screenState, true, false);
        }
    }

    public final void handleMoreGamesItem(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.changeState(8288, this.screenState, true, false);
        }
    }

    public final void handleExitItem(int event) throws IOException {
        if (isSelectEvent(event)) {
            this.changeState(8256, this.screenState, true, false);
        }
    }

    /**
     * Leaves only bit 1 set: the soft-key bar is on and both labels use their default texts.
     */
    public final void resetFlags() {
        this.uiFlags = 1;
    }

    /**
     * On a horizontal menuPanel, up (2) and down (1) become actions 4 and 3, and left/right are
     * dropped. On options rows other than 12294 and 12295, direction 0 becomes 3, the same as
     * right.
     */
    public final void moveSelection(int dir, boolean repaint) throws IOException {
        if (this.usingMenuPanel) {
            if (this.menuPanel.isHorizontal() && (dir == 2 || dir == 1)) {
                if (dir == 2) {
                    this.menuPanel.handleAction(4);
                } else {
                    this.menuPanel.handleAction(3);
                }
            } else {
                if (this.menuPanel.isHorizontal() && (dir == 4 || dir == 3)) {
                    return;
                }
                this.menuPanel.handleAction(dir);
            }
        } else if (screenGroup(this.screenState) == 12288 && this.mainPanel.getSelectedItemId() != 12294 && this.mainPanel.getSelectedItemId() != 12295) {
            if (dir == 0) {
                this.mainPanel.handleKey(3);
            } else {
                this.mainPanel.handleKey(dir);
            }
        } else {
            this.mainPanel.handleKey(dir);
        }
        if (repaint) {
            this.host.repaint();
        }
    }
}
