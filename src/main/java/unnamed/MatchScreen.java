/*
 * Runs one three-a-side court match: it loads assets, simulates players and ball, handles keys,
 * and draws the court, HUD and overlay panels. enter starts a loader thread whose run calls
 * loadStep repeatedly; each loadStage call loads one slice while paint shows the loading screen.
 * finishLoading then hands control to the host, which calls startMatch or load. After that the
 * host calls update once per frame, and update runs either the overlay state logic or tick. tick
 * moves both teams and the ball, and Ball and Team report possession and baskets back through
 * onPossession and onGoal. save/writeState and load/readState must write and read the same fields
 * in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Doubles as the Runnable for the loader thread, so loading, loaded, loadProgress and loadingPanel
 * are written by that thread while the UI thread paints and handles keys.
 */
public class MatchScreen implements Runnable {
	/**
	 * Paired index by index with SPOT_Y; both tables have 16 entries.
	 */
	public static final int[] SPOT_X = { 165544, 130810, 134152, 133497, 151716, 122617, 116916, 141427, 165019,
			156919, 136249, 136642, 128254, 138608, 130285, 156919 };
	public static final int[] SPOT_Y = { 20054, 42664, 31588, 58327, 24772, 42336, 69140, 22348, 19923, -10000,
			40435, 22675, 21037, 34340, 721, -10000 };
	/**
	 * One entry per animation index, 43 in all, the same count as the sprites and animEvents
	 * arrays; paired by index with ANIM_OFFSET_Y.
	 */
	public static final int[] ANIM_OFFSET_X = { 0, 0, 0, 0, 0, 0, -47548, 0, 22008, 0, -9353, 0, 0, -887, 0, 0, 0, 0,
			-31602, 584, -3000, 0, 19136, 7636, 8055, -66492, -1166, 11448, 0, 0, 0, 0, 0, 0, 0, 0, -50933, 7623,
			-50916, 0, 0, -17286, 16975 };
	public static final int[] ANIM_OFFSET_Y = { 0, 0, 0, 0, 0, 0, -37042, 0, -75843, 0, 31394, 0, 0, 11184, 0, 0, 0,
			0, 38898, 0, 832, 0, -153534, -120260, -93518, 92806, 173821, 64484, 0, 0, 0, 0, 0, 0, 0, 0, 0, 57534, 0,
			-75000, 75000, 0, 75309 };
	/**
	 * An instance initialiser, so it runs after every static field, including the court constants
	 * declared further down, already has its value.
	 */
	private int farEdgeX = MatchScreen.MID_COURT_X + 131072;
	/**
	 * Greatest distance in world units that updateCamera lets its target lead the followed point
	 * toward the goal.
	 */
	private static int cameraLead = 116512;
	/**
	 * Final clamp in updateCamera, applied after smoothing: the camera target never ends more than
	 * this far from the followed point.
	 */
	private static int cameraRange = 194128;
	/**
	 * Output of nameLabel: [0] is the label's left x and [1] its top y, in screen pixels.
	 */
	private int[] labelPos = new int[2];
	/**
	 * Scratch points reused by the drawing code; each projection overwrites them, so a value must
	 * be used before the next toScreen call.
	 */
	private Vector2i screenPoint = new Vector2i();
	private Vector3i worldPoint = new Vector3i();
	/**
	 * playerCount is a static field declared below, and statics are set before any instance
	 * exists, so both arrays have 6 entries.
	 */
	private int[] sortDepth = new int[playerCount];
	private int[] sortOrder = new int[playerCount];
	/**
	 * Screen position where paintPlayers last drew the ball in the carrier's hand for animation
	 * 18, or (0,0) when that frame has no attach point.
	 */
	public Vector2i ballPos = new Vector2i();
	/**
	 * Indexed by variant in paintCourt, and it has a single row, so only variant 0 has a crowd
	 * parallax factor; 65536 moves the crowd one pixel per camera pixel.
	 */
	private final int[][] parallaxScale = { { 65536 } };
	public Rect tmpRect;
	public Rect tmpRect2;
	public Rect projRect;
	/**
	 * Team palettes loaded when each side's first animation step runs; side 0 frames use paletteA
	 * and side 1 re-coloured copies use paletteB.
	 */
	private int[] paletteA;
	private int[] paletteB;
	/**
	 * Profile lineups per team; -1 marks an unassigned slot until Team.startRound or load fills
	 * it.
	 */
	public int[] lineupA;
	public int[] lineupB;
	public Team[] teams;
	public Ball ball;
	public CourtPlayer focusPlayer;
	/**
	 * Scoring rule 0..4 chosen in startMatch; it sets targetScore and the point values and decides
	 * how checkMatchEnd computes its limits.
	 */
	public int matchRule;
	/**
	 * Side holding the ball, or -1 when no side has possession; setBallSide copies every
	 * non-negative value into lastBallSide, so a shot-clock restart can still tell who had it.
	 */
	public int ballSide;
	public int lastBallSide;
	/**
	 * Team index the human controls; getPlayerTeam, name tags, meters and achievements all key off
	 * it.
	 */
	public int playerSide;
	public int variant;
	public int messageKind;
	/**
	 * Overlay state, or -1 during play. From the code: 0 pause, 1 a menu that returns to
	 * returnState, 2 best-player panel, 3 result panel, 6 and 7 the wipe transition, 8 a hint
	 * menu, 4 and 11 further menus.
	 */
	public int state;
	public int returnState;
	/**
	 * Simulated milliseconds since the match began; tick advances it by the slowed elapsed time,
	 * so it runs slower than the wall clock during the player's dunk.
	 */
	public int matchTime;
	public int selectedSlot;
	/**
	 * Shot clock in milliseconds, reset to 24000; paintHud shows its tens and ones digits.
	 */
	public int timeLeft;
	/**
	 * Slot of the highlighted pass receiver on the player's team, or -1 for none.
	 */
	public int receiverSlot;
	/**
	 * matchTime at which the current message stops showing; -1 means no message.
	 */
	public int messageDeadline;
	public int messageText;
	/**
	 * statusTimer and meterTimer count down milliseconds for the status line and the shot meter;
	 * -1 means off.
	 */
	public int statusTimer;
	public int meterTimer;
	public int statusCharge;
	public int attemptLimit;
	/**
	 * Added to the dunker's rating in onDunk's success chance for the rival; the tutorial sets it
	 * to -100.
	 */
	public int difficulty;
	/**
	 * matchTime when the action key went down; 0 means no press, and applyDirection and
	 * gameKeyReleased read the hold length from it.
	 */
	public int pressTime;
	public int stateStart;
	/**
	 * Set in startMatch from matchRule: the score that ends the match, and the points awarded per
	 * dunk combo, per bonus basket and per plain basket.
	 */
	public int targetScore;
	public int comboFactor;
	public int basicPoints;
	public int bonusPoints;
	/**
	 * Double-tap windows in milliseconds; a second left or right press while the timer is still
	 * positive starts a trick.
	 */
	public int rightTapTimer;
	public int leftTapTimer;
	public int statusText;
	/**
	 * Makes the next onPossession restart both teams' turns even when the same side keeps the
	 * ball.
	 */
	public boolean forceReset;
	public boolean clockStopped;
	/**
	 * Set by onGoal so a second goal report for the same shot is ignored until onPossession or
	 * resetMatch clears it.
	 */
	public boolean scored;
	/**
	 * True whenever state is not -1; changeState keeps the two in step.
	 */
	public boolean overlayActive;
	public boolean bestPicked;
	public boolean loadedOnce;
	/**
	 * Cleared when the rival scores; the action key then does nothing until a path such as the
	 * pass request from a teammate in AI state 3 sets it again.
	 */
	public boolean controlEnabled;
	public CourtPlayer bumpTarget;
	public ActionController actionController;
	/**
	 * Banked charge per side; 50000 is full, which isCharged reports and which enables the power
	 * move.
	 */
	public int[] powerCharge;
	/**
	 * Charge earned during the current possession, shown on chargeSide's bar and banked into
	 * powerCharge by onGoal.
	 */
	public int pendingCharge;
	/**
	 * While boosted, pendingCharge / (boostChargeMax / 3), that is pendingCharge / 6000, so 0..3;
	 * for example 13000 gives 2.
	 */
	public int boostLevel;
	/**
	 * Shot meter percent 0..100; tick fills it from shotStart and shotDuration while the focus is
	 * in mode 6.
	 */
	public int shotMeter;
	public int shotStart;
	public int shotDuration;
	/**
	 * Per-side movement factor: 65536 normal, 81920 boosted. isBoosted tests only whether it
	 * exceeds 65536.
	 */
	public int[] speedScale;
	public boolean[] boostUsed;
	/**
	 * Side whose pending charge the HUD shows; paintHud moves it to ballSide whenever a side has
	 * the ball.
	 */
	public int chargeSide;
	public boolean shotMissed;
	public int nameTagSlot;
	public int nameTagTimer;
	public int rivalNameTagSlot;
	public int rivalNameTagTimer;
	/**
	 * Bit per hint event 0..9. queuedEvents waits for flushEvents, handledEvents stops an event
	 * from being queued again, and lastEvent chooses the hint menu in changeState(8).
	 */
	public int queuedEvents;
	public int handledEvents;
	public int lastEvent;
	public GameCanvas host;
	public int teamIdA;
	public int teamIdB;
	public boolean swapped;
	/**
	 * 0..7 are tutorial steps; 8 is used for every non-tutorial match and for a loaded match.
	 */
	public int tutorialStep;
	public boolean tutorialDialog;
	public boolean stepDone;
	public boolean pressedLeft;
	public boolean pressedRight;
	public boolean pressedUp;
	public boolean pressedDown;
	public boolean leftTrickDone;
	public boolean rightTrickDone;
	public boolean dunkDone;
	public boolean passDone;
	public boolean shotDone;
	/**
	 * Milliseconds the tutorial waits before advancing a finished step; -1 or 0 means no wait.
	 */
	public int stepDelay;
	public Rect viewRect;
	public Rect scrollRect;
	/**
	 * cameraX is a horizontal pixel offset clamped to ±cameraMaxX, and cameraY a vertical offset
	 * clamped to 0..cameraMaxY.
	 */
	public int cameraX;
	public int cameraMaxX;
	public int cameraY;
	public int cameraMaxY;
	/**
	 * Held direction bits: 1 left, 2 right, 4 up, 8 down, as set by gameKeyPressed.
	 */
	public int direction;
	/**
	 * frameDelta is real milliseconds since the last update, capped at 150; frameStep is the same
	 * time in fixed point, about frameDelta × 66.
	 */
	public int frameDelta;
	public int frameStep;
	public int lastFrameMs;
	/**
	 * Countdown in milliseconds from the deciding basket to the result panel; -1 while no end is
	 * pending.
	 */
	public int endTimer;
	public int countdownDigit;
	public int countdownEnd;
	/**
	 * When the current overlay was entered; menuKeyPressed ignores most keys for the first 300 ms
	 * after it.
	 */
	public int stateEntered;
	public int titleText;
	public int panelWidth;
	public int panelHeight;
	public boolean started;
	public boolean exitRequested;
	public boolean subscreenOpen;
	public boolean exitConfirmed;
	/**
	 * True until the loader thread's finishLoading clears it; paint, keys and update all check it
	 * first.
	 */
	public boolean loading;
	/**
	 * Set when the tip panel scrolls; paint passes it as redraw so the loading screen is fully
	 * redrawn.
	 */
	public boolean dialogDirty;
	public boolean loaded;
	/**
	 * loadIndex is the next loadStage step, and loadProgress the percent that step returned; 100
	 * means everything is loaded.
	 */
	public int loadIndex;
	public int loadProgress;
	/**
	 * Career rule text id and target shown under the loading bar in save slot 1; -1 when there is
	 * none.
	 */
	public int ruleTextId;
	public int ruleTarget;
	/**
	 * Camera target in world units, carried between frames for smoothing; camRemainder is
	 * fixed-point time left over below one smoothing step.
	 */
	public int camTargetX;
	public int camTargetY;
	public int camRemainder;
	public GameData gameData;
	public CourtSpots courtSpots;
	public Image shadowImage;
	public Image ballImage;
	public EventQueue[] animEvents;
	public IconSet[][] sprites;
	public IconSet ballSprite;
	public IconSet pointerIcon;
	public IconSet boostIcon;
	public IconSet digitSprite;
	public IconSet boostFx;
	public IconSet timerDigits;
	public Font messageFont;
	public Font statusFont;
	public Font font;
	public Font titleFont;
	public Font nameFont;
	public PopupMenu loadingPanel;
	public PopupMenu callout;
	public Image backdrop;
	public Image goalImage;
	public Image[] crowdFrames;
	public Image hudImage;
	public Image barLeft;
	public Image barRight;
	public Image barFillLeft;
	public Image barFillRight;
	public Image meterFrame;
	public Image meterFill;
	public Image meterFlash;
	public Image markerImage;
	public Image wipeImage;
	public Image headerImage;
	public Image titleBar;
	public Image portraitImage;
	public Image footerImage;
	public IconSet arrowIcon;
	public IconSet groundMarkers;
	public IconSet scrollIcon;
	public Image iconUp;
	public Image iconDown;
	public Image splashImage;
	/**
	 * Width of the loading bar at the last paint; 0 makes paintLoading redraw the whole loading
	 * screen.
	 */
	public int lastBarWidth;
	public Image teamLogoA;
	public Image teamLogoB;
	public int panelX;
	public int panelY;
	public int panelBottom;
	public int meterX;
	public int meterY;
	public int logoBX;
	public int clockX;
	public int clockY;
	/**
	 * Set once a match is started or loaded; save writes nothing until then.
	 */
	public boolean active;
	/**
	 * Set while the player's side waits to restart after a basket or shot-clock expiry; it blocks
	 * direction moves and action presses.
	 */
	public boolean inputLocked;
	/**
	 * Milliseconds left before requestPass accepts another pass; startPassCooldown sets it to
	 * 1000.
	 */
	public int passCooldown;
	public boolean powerMove;
	public boolean meterFlashing;
	/**
	 * Set by onGoal so the next checkMatchEnd compares the scores once against the rule's limits.
	 */
	public boolean checkEnd;
	public boolean hadBall;
	public boolean hintShown;
	public boolean passHintDone;
	public boolean alleyOopHintQueued;
	/**
	 * Six stat columns for each of six players, row side*3+slot: 0 dunks, 1 other baskets, 2
	 * points, 3 assists, 4 steals, 5 tricks, as the counting methods fill them.
	 */
	public int[][] stats;
	/**
	 * Row in stats of the winning team's best player, picked once in update when state 2 opens.
	 */
	public int bestPlayer;
	/**
	 * Wipe transition targets: nextState is the state state 6 leads to, and pendingState is
	 * applied again when state 7 ends.
	 */
	public int pendingState;
	public int nextState;
	private Text loadingText;
	private Text modeText;
	private Text labelText;
	private Text nameText;
	private Text nameTag;
	private Text messageLine;
	/**
	 * Static, so the composed ground and crowd images outlive one match; each is created only when
	 * null, so the first match's image sizes stay fixed.
	 */
	public static Image groundBuffer;
	public static Image crowdBuffer;
	public static Surface groundCanvas;
	public static Surface crowdCanvas;
	/**
	 * A state change requested for the next tick; tick delays it while panel 2 or 3 is showing.
	 */
	public boolean stateQueued;
	public int queuedState;
	private Rect footerRect;
	/**
	 * Court sizes in 16.16 world units; for example goalLine is 838965 - 104975 = 733990, and
	 * goalLeft is its negation.
	 */
	private static int teamSize = 3;
	private static int playerCount = 6;
	private static int boostChargeMax = 18000;
	private static int courtHalfLength = 838965;
	private static int courtDepth = 499384;
	private static int courtMargin = 7990;
	private static int goalHalfWidth = 59926;
	private static int goalLine = MatchScreen.courtHalfLength - 104975;
	/**
	 * Static final but computed from a non-final field, so it is set during static initialisation
	 * in textual order, after courtHalfLength.
	 */
	private static final int MID_COURT_X = MatchScreen.courtHalfLength - 379531;
	private static int sideOffset = MatchScreen.courtHalfLength - 499489;
	private static int goalRight = MatchScreen.courtHalfLength - 104975;
	private static int goalLeft = -MatchScreen.courtHalfLength + 104975;

	/**
	 * Sets the defaults that need no assets; images, the ball, the action controller and team
	 * contents are created later by loadStage.
	 */
	public MatchScreen(GameCanvas host, GameData gameData) {
		(new int[1][])[0] = new int[] { 2 };
		tmpRect = new Rect();
		tmpRect2 = new Rect();
		new Rect();
		projRect = new Rect();
		lineupA = new int[teamSize];
		lineupB = new int[teamSize];
		boostUsed = new boolean[2];
		viewRect = new Rect();
		scrollRect = new Rect();
		crowdFrames = new Image[1];
		stats = new int[playerCount][6];
		stateQueued = false;
		queuedState = -1;
		this.host = host;
		this.gameData = gameData;
		started = true;
		loading = true;
		lastEvent = -1;
		endTimer = -1;
		variant = 0;
		timeLeft = 24000;
		nameTagTimer = -1;
		rivalNameTagTimer = -1;
		controlEnabled = true;
		ruleTarget = -1;
		ruleTextId = -1;
		// -1 marks a lineup slot that has not been assigned yet.
		for (int i = 0; i < teamSize; i++) {
			lineupA[i] = -1;
			lineupB[i] = -1;
		}
		teams = new Team[2];
		teams[0] = new Team();
		teams[1] = new Team();
		powerCharge = new int[2];
		speedScale = new int[2];
		// 43 animation slots per side; loadStage fills both arrays and leaves slots 30, 33 and 35
		// null.
		animEvents = new EventQueue[43];
		sprites = new IconSet[2][43];
		viewRect = new Rect();
		stateQueued = false;
		queuedState = -1;
	}

	/**
	 * Drops references to the match's objects and assets once update handles an exit; after this
	 * the instance can no longer be updated or painted, since teams, ball and host are null.
	 */
	private void releaseResources() {
		stateQueued = false;
		queuedState = -1;
		teams = null;
		ball = null;
		focusPlayer = null;
		actionController = null;
		host = null;
		viewRect = null;
		gameData = null;
		courtSpots = null;
		ballImage = null;
		animEvents = null;
		sprites = null;
		boostIcon = null;
		digitSprite = null;
		boostFx = null;
		messageFont = null;
		statusFont = null;
		font = null;
		hudImage = null;
		barLeft = null;
		barRight = null;
		barFillLeft = null;
		barFillRight = null;
		meterFrame = null;
		meterFill = null;
		markerImage = null;
		arrowIcon = null;
		groundMarkers = null;
		splashImage = null;
		teamLogoA = null;
		teamLogoB = null;
	}

	/**
	 * Starts the loader thread, whose run method steps loadStep until loading ends.
	 */
	public final void startLoading() throws IOException {
		new Thread(this).start();
	}

	/**
	 * Calls loadStep until it reports completion, yielding between slices so the UI thread can
	 * paint progress, and stops early when the game or match is exiting. An IOException is
	 * reported with its class name through the midlet's error screen.
	 */
	public void run() {
		try {
			while (!loadStep() && !GameCanvas.exiting && !exitRequested) {
				Thread.yield();
			}
			return;
		} catch (IOException e) {
			GameCanvas.midlet.errorMessage = new StringBuffer().append("run ").append(e.getClass().getName()).toString();
			GameCanvas.midlet.showError(1);
			return;
		}
	}

	/**
	 * Loads one slice per call and returns false meanwhile. The call after a step has returned 100
	 * marks the load complete and runs finishLoading, so with steps 0..91 that is the 93rd call;
	 * every later call just returns true.
	 */
	public final boolean loadStep() throws IOException {
		if (loaded) {
			return true;
		}
		if (loadProgress >= 100) {
			loaded = true;
			finishLoading();
			return true;
		}
		loadProgress = loadStage(loadIndex++);
		return false;
	}

	/**
	 * The random extra comes from Utility.randomInt(2000); extended adds 7000 ms on top, as
	 * resetMatch requests.
	 */
	public final void setCountdown(int time, boolean extended) {
		countdownEnd = time + Utility.randomInt(2000);
		if (extended) {
			countdownEnd += 7000;
		}
	}

	/**
	 * Sets up the loading screen: camera limits, fonts, footer size, the tip panel, and then the
	 * loader thread. The court view is 707 by 240 pixels, so on a 240-pixel-wide screen cameraMaxX
	 * is (707 - 240) >> 1 = 233.
	 */
	public final void enter() throws IOException {
		cameraMaxX = 707 - GameCanvas.screenWidth >> 1;
		cameraMaxY = 240 - GameCanvas.screenHeight;
		splashImage = Utility.loadImage(1794, false);
		font = GameCanvas.getFont(0);
		statusFont = GameCanvas.getFont(0);
		int labelWidth = 0;
		// The footer is as wide as the widest of texts 228..231.
		for (int i = 0; i < 4; i++) {
			if (labelWidth < font.textWidth(GameCanvas.getText(228 + i))) {
				labelWidth = font.textWidth(GameCanvas.getText(228 + i));
			}
		}
		footerRect = new Rect(0, 0, 0, 0);
		footerRect.setBounds(3, GameCanvas.screenHeight - font.height - 1, labelWidth + 3, font.height);
		iconUp = Utility.loadImage(1797, false);
		iconDown = Utility.loadImage(1798, false);
		// -1 means the tip index has not yet been read from setting 14.
		if (host.tipIndex == -1) {
			host.tipIndex = GameCanvas.getSetting(14);
			if (host.tipIndex == -1) {
				host.tipIndex = 0;
			}
		}
		// Borrowed from Utility's rectangle pool and returned once the panel is built.
		Rect bounds = Utility.takeRect(5, 5, GameCanvas.screenWidth - 10, 88);
		loadingPanel = null;
		loadingPanel = new PopupMenu(font, GameCanvas.getText(195 + host.tipIndex), bounds, iconUp, iconDown, 5, 5,
				false);
		Utility.returnRect(bounds);
		// cycle through the loading tips
		if (host.tipIndex >= 14) {
			host.tipIndex = 0;
		} else {
			host.tipIndex++;
		}
		GameCanvas.setSetting(14, host.tipIndex);
		lastBarWidth = 0;
		// A failure to start the loader thread is dropped here.
		try {
			startLoading();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Picks a camera target and moves the camera toward it. A loose ball in state 0 with an owner
	 * aims at the goal the owner's side attacks; otherwise the target sits halfway between the
	 * followed point and that goal, at most cameraLead away. A carried ball follows the carrier,
	 * shifted by the sprite's visual centre, except during the power move, which centres on the
	 * carrier.
	 */
	public final void updateCamera(int elapsed, boolean smooth) {
		CourtPlayer carrier;
		int baseX;
		int targetX;
		int targetY;
		if ((carrier = ball.carrier) == null) {
			baseX = ball.position.x;
			if (ball.owner != null) {
				if (ball.state == 0) {
					targetX = ball.owner.side == 0 ? goalRight : goalLeft;
					targetY = 199753;
				} else {
					if ((targetX = baseX + (ball.owner.side == 0 ? goalRight : goalLeft) >> 1) > baseX
							+ cameraLead) {
						targetX = baseX + cameraLead;
					} else if (targetX < baseX - cameraLead) {
						targetX = baseX - cameraLead;
					}
					targetY = 0;
				}
			} else {
				targetX = baseX;
				targetY = 0;
			}
		} else {
			Vector3i pos = Utility.takeVec3();
			carrier.copyPosition(pos);
			baseX = pos.x;
			if (powerMove) {
				targetX = baseX;
			} else {
				// measureFocusOffset returns pixels; 2647 is about 65536 / 24.76, the inverse of
				// the 1622837 pixels-per-unit factor below, so the shift is in world units.
				baseX += measureFocusOffset() * 2647;
				if ((targetX = baseX + (carrier.side == 0 ? goalRight : goalLeft) >> 1) > baseX + cameraLead) {
					targetX = baseX + cameraLead;
				} else if (targetX < baseX - cameraLead) {
					targetX = baseX - cameraLead;
				}
			}
			targetY = pos.y;
			Utility.returnVec3(pos);
		}
		// Exponential smoothing in fixed steps of 1311 (about 0.02 in 16.16): each whole step
		// keeps 63352/65536 ≈ 0.967 of the old x and ≈ 0.98 of the old y. Any time left over stays
		// in camRemainder for the next call. For example, with one step and camTargetX 0 toward
		// 100000, the new target is about 3300.
		if (smooth) {
			int remaining = elapsed + camRemainder;
			int factorX = 65536;
			int factorY = 65536;
			for (; remaining > 1311; remaining -= 1311) {
				factorX = Utility.fixedMul(factorX, 63352);
				factorY = Utility.fixedMul(factorY, 64225);
			}
			camRemainder = remaining;
			targetX = lerpFixed(camTargetX, targetX, factorX);
			targetY = lerpFixed(camTargetY, targetY, factorY);
		} else {
			// Unsmoothed calls snap straight to the target and drop any leftover time.
			camRemainder = 0;
		}
		if (targetX > baseX + cameraRange) {
			targetX = baseX + cameraRange;
		} else if (targetX < baseX - cameraRange) {
			targetX = baseX - cameraRange;
		}
		// The view is 707 by 240 pixels, centred horizontally and aligned to the bottom of the
		// screen; cameraY then moves it down.
		viewRect.setBounds(GameCanvas.screenWidth - 707 >> 1, GameCanvas.screenHeight - 240, 707, 240);
		cameraX = Utility.fixedMul(targetX, 1622837) >> 16;
		boolean clamped = true;
		if (cameraX > cameraMaxX) {
			cameraX = cameraMaxX;
		} else if (cameraX < -cameraMaxX) {
			cameraX = -cameraMaxX;
		} else {
			clamped = false;
		}
		// When the pixel offset hits its limit, the stored target is rebuilt from the clamped
		// pixels so the next smoothing starts from the edge and does not drift past it.
		if (clamped) {
			camTargetX = Utility.fixedMul(cameraX << 16, 2647);
		} else {
			camTargetX = targetX;
		}
		cameraY = Utility.fixedMul(targetY, 1622837) >> 16;
		if (cameraY > cameraMaxY) {
			cameraY = cameraMaxY;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		camTargetY = Utility.fixedMul(cameraY << 16, 2647);
		viewRect.y += cameraY;
		scrollRect.copyFrom(viewRect);
		scrollRect.x -= cameraX;
	}

	/**
	 * factor is the share of from that is kept: 65536 keeps from unchanged, and 0 jumps straight
	 * to to.
	 */
	public static int lerpFixed(int from, int to, int factor) {
		return from + Utility.fixedMul(to - from, 65536 - factor);
	}

	/**
	 * Returns the horizontal pixel centre of the carrier's current frame relative to its anchor,
	 * or 0 without a carrier. It uses the same flip rule and the minus-71 frame offset as
	 * paintPlayers, so the camera shift matches the drawn sprite. It sets the flip and frame of
	 * the side 0 sprite for that animation, and paintPlayers sets both again before drawing.
	 */
	public final int measureFocusOffset() {
		CourtPlayer carrier;
		if ((carrier = ball.carrier) == null) {
			return 0;
		}
		int anim = carrier.anim;
		boolean flipped;
		if (carrier.mode != 6 && carrier.mode != 8) {
			int heading = carrier.facingAngle;
			flipped = heading >= 102944 && heading < 308831;
		} else {
			flipped = !carrier.attacksRight;
		}
		IconSet sprite;
		(sprite = sprites[0][anim]).setFlip(flipped);
		sprite.setFrame(0, carrier.animStart);
		sprite.update(matchTime);
		int offset = sprite.frameData.offsetX[sprite.frame] - 71;
		if (flipped) {
			offset = -offset;
		}
		sprite.place(tmpRect, offset, 0);
		return tmpRect.x + (tmpRect.width >> 1);
	}

	/**
	 * Draws the loading screen. A full redraw (splash, red band, mode title and loading text)
	 * happens when lastBarWidth is 0 or redraw is set, and that call draws no bar. Later calls
	 * draw only the bar, percent × screenWidth / 100 pixels wide and inset by 2; 30% on a
	 * 240-pixel screen gives 72. In save slot 1 the career rule hint sits below it.
	 */
	public final void paintLoading(Surface g, int percent, boolean redraw) {
		if (loadingPanel != null) {
			loadingPanel.draw(g);
		}
		if (splashImage != null && font != null && statusFont != null) {
			loadingText = GameCanvas.getText(2);
			int textX = GameCanvas.screenWidth - font.textWidth(loadingText) >> 1;
			if (dialogDirty) {
				dialogDirty = false;
			}
			if (lastBarWidth == 0 || redraw) {
				g.fillRect(null, 0);
				g.drawImage(splashImage, (GameCanvas.screenWidth >> 1) - (splashImage.getWidth() >> 1),
						(GameCanvas.screenHeight >> 1) - (splashImage.getHeight() >> 1));
				tmpRect.setBounds(0, 93, GameCanvas.screenWidth, 16);
				g.fillGradient(tmpRect, -65536, -1);
				// The mode title uses text 99 for save slot 1, 100 for slot 2 and 96 otherwise.
				if (getGameMode() == 1) {
					modeText = GameCanvas.getText(99);
				} else if (getGameMode() == 2) {
					modeText = GameCanvas.getText(100);
				} else {
					modeText = GameCanvas.getText(96);
				}
				Rect band = Utility.takeRect(0, 109, GameCanvas.screenWidth, font.height << 1);
				g.fillRect(band, -7064020);
				g.drawLine(1, band.y + band.height, GameCanvas.screenWidth, band.y + band.height, -11382209);
				Utility.returnRect(band);
				font.draw(g, modeText, (GameCanvas.screenWidth >> 1) - (font.textWidth(modeText) >> 1), 109);
				modeText = GameCanvas.getText(2);
				font.draw(g, modeText, textX, 109 + font.height);
			}
			// Stored in lastBarWidth at the end, so a call at 0 percent leaves it 0 and the next
			// call redraws everything again.
			int barWidth = percent * GameCanvas.screenWidth / 100;
			if (redraw) {
				lastBarWidth = 0;
			}
			if (lastBarWidth != 0) {
				Rect bar;
				(bar = Utility.takeRect(0, 93, percent * GameCanvas.screenWidth / 100, 16)).setInset(bar, 2, 2);
				g.fillRect(bar, -8388608);
				Utility.returnRect(bar);
				if (GameCanvas.getSaveSlot() == 1 && font != null) {
					Text hint = GameCanvas.getText(ruleTextId).append(" ").appendNumber(ruleTarget);
					font.draw(g, hint, (GameCanvas.screenWidth >> 1) - (font.textWidth(hint) >> 1), 109 + (font.height << 1));
				}
			}
			lastBarWidth = barWidth;
			return;
		}
	}

	/**
	 * In save slot 1, finds the career round against teamB and keeps its rule text id (118 + kind)
	 * and target for the loading screen. If no round matches, the rule text stays as it was.
	 * Other slots clear it to -1.
	 */
	public final void setup(int teamA, int teamB, int stage, boolean swapped) {
		teamIdA = teamA;
		teamIdB = teamB;
		this.variant = stage;
		this.swapped = swapped;
		if (GameCanvas.getSaveSlot() == 1) {
			for (int i = 0; i < 3; i++) {
				if (teamB == gameData.save.entries[i].card) {
					ruleTextId = 118 + gameData.save.entries[i].kind;
					ruleTarget = gameData.save.entries[i].amount;
					return;
				}
			}
			return;
		}
		ruleTextId = -1;
	}

	/**
	 * Loads one slice of assets per call and returns the overall percent reached. Step 0→5, 1→10,
	 * 2→25, 3→30, 4→40. Steps 5..90 load one animation each (40→95). Any later step builds the
	 * court spots table and event queues and returns 100. Later steps depend on earlier ones:
	 * step 1 needs statusFont and digitSprite from step 0, step 4 needs hudImage, and steps 48+
	 * recolour team 0's sprites.
	 */
	public final int loadStage(int step) throws IOException {
		int result;
		switch (step) {
		case 0:
			// Step 0 loads fonts and small sprites; step 1 reads statusFont and digitSprite from
			// here.
			arrowIcon = Utility.loadSpriteImage(2562, -1, 2563, true);
			groundMarkers = Utility.loadSpriteImage(2320, -1, 2321, true);
			titleFont = GameCanvas.getFont(5);
			messageFont = titleFont;
			nameFont = GameCanvas.getFont(0);
			boostIcon = Utility.loadSpriteImage(2315, -1, 2316, true);
			digitSprite = Utility.loadSpriteImage(2313, -1, 2314, true);
			timerDigits = Utility.loadSpriteImage(2313, -1, 2314, true);
			boostFx = Utility.loadSpriteImage(2318, -1, 2319, true);
			result = 5;
			break;
		case 1:
			hudImage = Utility.loadImage(2304, false);
			// Centres the HUD panel. panelBottom spans the panel, two status lines and the meter,
			// which is the clip region paintHud draws into.
			panelX = GameCanvas.screenWidth - hudImage.getWidth() >> 1;
			panelY = 0;
			barLeft = Utility.loadImage(2305, false);
			barRight = Utility.loadImage(2306, false);
			barFillLeft = Utility.loadImage(2307, false);
			barFillRight = Utility.loadImage(2308, false);
			meterFrame = Utility.loadImage(2309, false);
			meterFill = Utility.loadImage(2310, false);
			meterFlash = Utility.loadImage(2311, false);
			markerImage = Utility.loadImage(2312, false);
			wipeImage = Utility.loadImage(2317, false);
			panelBottom = panelY + hudImage.getHeight() + (statusFont.height << 1) + meterFrame.getHeight();
			meterX = (GameCanvas.screenWidth >> 1) - (meterFrame.getWidth() >> 1);
			meterY = panelY + hudImage.getHeight();
			clockX = (GameCanvas.screenWidth >> 1) - (digitSprite.getWidth() >> 1);
			clockY = 8;
			// The action controller needs host and this, and is ready before the ball or any team
			// exists.
			actionController = new ActionController(host, this);
			actionController.loadStates();
			result = 10;
			break;
		case 2: {
			int backdropId = 0;
			int crowdId = 0;
			// Only variant 0 names backdrop and crowd images; for any other variant both ids stay
			// 0.
			switch (variant) {
			case 0:
				backdropId = 1024;
				crowdId = 1025;
				break;
			default:
				break;
			}
			backdrop = Utility.loadImage(backdropId, false);
			goalImage = Utility.loadImage(2851, false);
			for (int i = 0; i < 1; i++) {
				crowdFrames[0] = Utility.loadImage(crowdId, false);
			}
			shadowImage = Utility.loadImage(2322, false);
			pointerIcon = Utility.loadSpriteImage(9728, -1, 9729, true);
			// the ground buffer holds the backdrop and its mirrored copy side by side
			if (groundBuffer == null) {
				groundBuffer = Image.createImage(backdrop.getWidth() << 1, backdrop.getHeight());
				if (groundCanvas == null) {
					groundCanvas = new Surface(groundBuffer.getGraphics(), groundBuffer.getWidth(),
							groundBuffer.getHeight());
				} else {
					groundCanvas.reset(groundBuffer.getGraphics(), groundBuffer.getWidth(), groundBuffer.getHeight());
				}
			}
			// The source backdrop is kept only until it is copied into the buffer, which keeps the
			// normal and mirrored halves.
			groundCanvas.drawImage(backdrop, 0, 0);
			groundCanvas.drawImageFlags(backdrop, groundBuffer.getWidth() >> 1, 0, Integer.MIN_VALUE);
			backdrop = null;
			// The crowd buffer holds three copies of the crowd frame in a row, which paintCourt
			// scrolls for parallax.
			if (crowdBuffer == null) {
				crowdBuffer = Image.createImage(crowdFrames[0].getWidth() * 3, crowdFrames[0].getHeight());
				if (crowdCanvas == null) {
					crowdCanvas = new Surface(crowdBuffer.getGraphics(), crowdBuffer.getWidth(),
							crowdBuffer.getHeight());
				} else {
					crowdCanvas.reset(crowdBuffer.getGraphics(), crowdBuffer.getWidth(), crowdBuffer.getHeight());
				}
			}
			for (int i = 0; i < 3; i++) {
				crowdCanvas.drawImage(crowdFrames[0], crowdFrames[0].getWidth() * i, 0);
			}
			// Resets the game clock bases after this step's image work.
			GameCanvas.startTime = Utility.elapsedMillis();
			Utility.lastGameLoopTime = GameCanvas.startTime;
			result = 25;
			break;
		}
		case 3:
			ballImage = Utility.loadImage(2850, false);
			// The ball is set up with both teams, which exist from the constructor but are filled
			// only in step 4.
			ball = new Ball();
			ball.setup(this, teams[0], teams[1]);
			result = 30;
			break;
		case 4:
			for (int i = 0; i < 2; i++) {
				// Slot -1 is passed before the three player slots, and both teams are prepared
				// before the lineups are assigned.
				teams[i].setup(this, gameData, ball, -1, i);
				for (int j = 0; j < teamSize; j++) {
					teams[i].setup(this, gameData, ball, j, i);
				}
			}
			assignLineups(teamIdA, teamIdB);
			// Logo images are chosen by each team's index, which startRound sets, so they load
			// after assignLineups.
			teamLogoA = Utility.loadImage(2816 + teams[0].index, false);
			teamLogoB = Utility.loadImage(2816 + teams[1].index, false);
			// Team B's logo is right-aligned inside the HUD panel.
			logoBX = panelX + hudImage.getWidth() - teamLogoB.getWidth();
			result = 40;
			break;
		default:
			if (step < 91) {
				int[] animIds = { 5120, 5121, 5122, 6658, 5379, 5379, 5123, 5124, 5376, 5377, 5378, 5379, 5379, 5380,
						5632, 5634, 5633, 5634, 5635, 5636, 5888, 5889, 5890, 5891, 5892, 6144, 6145, 6146, 6147,
						6148, -1, 6400, 6401, -1, 6402, -1, 6656, 6658, 6658, 6657, 6658, 6659, 6912 };
				int[] frameIds = { 5125, 5126, 5127, 6664, 5387, 5388, 5128, 5129, 5381, 5382, 5383, 5386, 5384,
						5385, 5637, 5642, 5638, 5639, 5640, 5641, 5893, 5894, 5895, 5896, 5897, 6149, 6150, 6151,
						6152, 6153, -1, 6403, 6404, -1, 6405, -1, 6660, 6665, 6666, 6661, 6662, 6663, 6913 };
				// Step 5 also builds the ball sprite from ballImage, loaded in step 3.
				if (step == 5) {
					FrameData frames = Utility.loadFrameData(1804, false);
					ballSprite = new IconSet(ballImage, frames);
				}
				// steps 5..47 load team 0's animations, 48..90 team 1's
				int side = step < 48 ? 0 : 1;
				// The palette comes from the profile in slot side+1 of that team, plus 0 or 1 by
				// swapped, so the two teams take opposite members of each palette pair.
				int slot = side + 1;
				// For example, step 5 is side 0 animation 0 and returns 40 + 50×1/43 = 41; step 47
				// is animation 42 and returns 90; step 48 is side 1 animation 0, and step 90
				// returns 95.
				int anim = step - (5 + side * 43);
				int animEnd = anim + 1;
				if (side == 0) {
					result = 40 + 50 * animEnd / 43;
				} else {
					result = 90 + 5 * animEnd / 43;
				}
				int flip;
				if (side == 0) {
					flip = swapped ? 1 : 0;
				} else {
					flip = swapped ? 0 : 1;
				}
				int palette = 3072 + teams[side].getSlot(slot).profile.teamIndex * 2 + flip;
				if (anim == 0) {
					paletteA = Utility.loadPalette(3072 + teams[0].index * 2 + (swapped ? 1 : 0));
					paletteB = Utility.loadPalette(3072 + teams[1].index * 2 + (swapped ? 0 : 1));
				}
				// Animations 30, 33 and 35 have -1 ids, so they are skipped and stay null in
				// sprites and animEvents.
				if (anim != 30 && anim != 33 && anim != 35) {
					for (int k = anim; k < animEnd; k++) {
						if (side != 0) {
							if (k < 14 && k != 3) {
								sprites[side][k] = Utility.loadSpriteImage(animIds[k], palette, frameIds[k], true);
							} else {
								// Side 1 re-colours side 0's frames with paletteB, so it needs
								// side 0's copy of the same animation, which steps 5..47 load
								// before step 48.
								sprites[side][k] = Utility.reframe(sprites[0][k], paletteB);
							}
						} else if (k < 14 && k != 3) {
							sprites[0][k] = Utility.loadSpriteImage(animIds[k], palette, frameIds[k], true);
						} else {
							sprites[0][k] = Utility.loadSpriteFrames(animIds[k], paletteA, frameIds[k], true);
						}
					}
				}
				break;
			}
			// Any step from 91 on finishes loading: the spot table, plus one event queue per
			// loaded animation built from side 0's first sequence.
			courtSpots = new CourtSpots();
			courtSpots.load();
			for (int anim = 0; anim < 43; anim++) {
				if (anim != 30 && anim != 33 && anim != 35) {
					animEvents[anim] = new EventQueue();
					animEvents[anim].setup(1280 + anim, sprites[0][anim].getSequence(0));
				}
			}
			result = 100;
			break;
		}
		return result;
	}

	/**
	 * Writes three fixed header ints, both team indices, variant, swapped, and each slot's profile
	 * id for team 0 then team 1, followed by writeState. load reads these fields back in the same
	 * order.
	 */
	public final void save(DataOutputStream out) throws IOException {
		if (active) {
			out.writeInt(2005406260);
			out.writeInt(131143);
			out.writeInt(1);
			out.writeShort(teams[0].index);
			out.writeShort(teams[1].index);
			out.writeInt(variant);
			out.writeBoolean(swapped);
			for (int i = 0; i < teamSize; i++) {
				out.writeShort(teams[0].getSlot(i).profile.id);
				out.writeShort(teams[1].getSlot(i).profile.id);
			}
			writeState(out);
		}
	}

	/**
	 * Each team gets its lineup from its own id and the other team. Team A fills lineupA and team
	 * B fills lineupB.
	 */
	private void assignLineups(int teamA, int teamB) throws IOException {
		teams[0].startRound(teamA, 0, teams[1], lineupA);
		teams[1].startRound(teamB, 1, teams[0], lineupB);
	}

	/**
	 * The three header ints are skipped. The lineup ids go into lineupA and lineupB before setup
	 * and readState, and the tutorial and per-frame input state are reset so a resumed match
	 * starts clean.
	 */
	public final void load(DataInputStream in, int now) throws IOException {
		in.readInt();
		in.readInt();
		in.readInt();
		short teamA = in.readShort();
		short teamB = in.readShort();
		int stage = in.readInt();
		boolean swapped = in.readBoolean();
		for (int i = 0; i < teamSize; i++) {
			lineupA[i] = in.readShort();
			lineupB[i] = in.readShort();
		}
		setup(teamA, teamB, stage, swapped);
		readState(in);
		frameDelta = 0;
		frameStep = 0;
		lastFrameMs = now;
		exitRequested = false;
		exitConfirmed = false;
		tutorialStep = 8;
		tutorialDialog = false;
		stepDone = false;
		pressedLeft = false;
		pressedRight = false;
		pressedUp = false;
		pressedDown = false;
		leftTrickDone = false;
		rightTrickDone = false;
		dunkDone = false;
		stepDelay = -1;
		if (!GameCanvas.musicResuming) {
			GameCanvas.musicTimer = 0;
		}
		// state is cleared before changeState, so it sees no old overlay when it reads state, for
		// example for returnState. A match saved during play comes back paused in state 0.
		int savedState = state;
		state = -1;
		if (savedState == -1) {
			changeState(0);
		} else {
			changeState(savedState);
		}
		active = true;
		checkEnd = false;
		controlEnabled = true;
		inputLocked = false;
		// Snaps the camera to the restored positions without smoothing.
		updateCamera(frameStep, false);
	}

	/**
	 * Starts a match. matchRule and targetScore come from the current career round in save slot 1.
	 * Outside slot 1, rule 0 with 21 points is used. Save slot 2 is the tutorial: it starts at
	 * step 0 with the first dialog open and difficulty -100.
	 */
	public final void startMatch(int side, int now, int bias) throws IOException {
		lastFrameMs = now;
		frameDelta = 0;
		matchTime = 0;
		playerSide = side;
		if (GameCanvas.getSaveSlot() != 1) {
			matchRule = 0;
		} else {
			matchRule = gameData.save.entries[gameData.save.choice].kind;
		}
		// For example, outside save slot 1 this gives rule 0 with 21 points, 1 point per basket, 2
		// per bonus basket and combo × 1 per dunk.
		switch (matchRule) {
		case 0:
			// Rules 1..4 always read the career round, so they assume save slot 1.
			if (GameCanvas.getSaveSlot() != 1) {
				targetScore = 21;
			} else {
				targetScore = gameData.save.entries[gameData.save.choice].amount;
			}
			comboFactor = 1;
			basicPoints = 1;
			bonusPoints = 2;
			break;
		case 1:
			targetScore = gameData.save.entries[gameData.save.choice].amount;
			comboFactor = 1;
			basicPoints = 0;
			bonusPoints = 0;
			break;
		case 2:
			targetScore = gameData.save.entries[gameData.save.choice].amount;
			comboFactor = 0;
			basicPoints = 1;
			bonusPoints = 2;
			break;
		case 3:
			targetScore = gameData.save.entries[gameData.save.choice].amount;
			comboFactor = 1;
			basicPoints = 1;
			bonusPoints = 2;
			break;
		case 4:
			targetScore = gameData.save.entries[gameData.save.choice].amount;
			comboFactor = 1;
			basicPoints = 1;
			bonusPoints = 2;
			break;
		default:
			break;
		}
		exitRequested = false;
		exitConfirmed = false;
		bestPicked = false;
		powerMove = false;
		rightTapTimer = 0;
		leftTapTimer = 0;
		pressTime = 0;
		stepDone = false;
		pressedLeft = false;
		pressedRight = false;
		pressedUp = false;
		pressedDown = false;
		leftTrickDone = false;
		rightTrickDone = false;
		dunkDone = false;
		passDone = false;
		shotDone = false;
		stepDelay = -1;
		// Non-tutorial matches take the caller's bias as difficulty and start with tutorialStep 8.
		if (GameCanvas.getSaveSlot() != 2) {
			difficulty = bias;
			tutorialStep = 8;
			tutorialDialog = false;
		} else {
			// tutorial: start with the first instruction dialog
			difficulty = -100;
			tutorialStep = 0;
			tutorialDialog = true;
			panelWidth = 170;
			panelHeight = 148;
			// The tutorial panel is 170 by 148 pixels; its text area is 16 pixels narrower and
			// leaves room for a title line and the scroll icon.
			int innerWidth = panelWidth - 16;
			int innerHeight = panelHeight - (24 + font.height);
			scrollIcon = Utility.loadSpriteImage(1792, -1, 1793, true);
			Rect bounds = Utility.takeRect(GameCanvas.screenWidth - innerWidth >> 1,
					(GameCanvas.screenHeight - panelHeight >> 1) + 16 + font.height, innerWidth - scrollIcon.getWidth(),
					innerHeight - font.height);
			callout = new PopupMenu();
			// Text 241 is the first step's instruction; tick later shows 241 + tutorialStep.
			callout.init(font, GameCanvas.getText(241), bounds, scrollIcon, 3, 4, 5, 1, false);
			Utility.returnRect(bounds);
		}
		active = true;
		resetMatch();
		GameCanvas.musicTimer = 0;
	}

	/**
	 * Resets clocks, charges and stats, spawns both teams and sets up the opening formation. Team
	 * 0 always starts with the ball. It ends in play state -1 with the countdown started.
	 */
	private void resetMatch() throws IOException {
		timeLeft = 24000;
		attemptLimit = 6;
		messageDeadline = -1;
		statusTimer = -1;
		meterTimer = -1;
		endTimer = -1;
		forceReset = false;
		receiverSlot = -1;
		direction = 0;
		boostUsed[0] = false;
		boostUsed[1] = false;
		speedScale[0] = 65536;
		speedScale[1] = 65536;
		powerCharge[0] = 0;
		powerCharge[1] = 0;
		pendingCharge = 0;
		boostLevel = 0;
		shotMeter = 0;
		shotStart = 0;
		// Each team's prepareTurn returns the player that becomes the focus if that side is the
		// player's.
		CourtPlayer[] spawned = new CourtPlayer[2];
		for (int i = 0; i < 2; i++) {
			spawned[i] = teams[i].prepareTurn(ball, matchTime);
		}
		setBallSide(-1);
		clockStopped = true;
		scored = false;
		for (int i = 0; i < playerCount; i++) {
			for (int j = 0; j < 6; j++) {
				stats[i][j] = 0;
			}
		}
		focusPlayer = spawned[playerSide];
		chargeSide = 0;
		host.updateAchievement(GameCanvas.getSaveSlot(), 0, 0, true);
		host.resetAchievementCategory(getGameMode());
		Team playerTeam = getPlayerTeam();
		// Keeps selectedSlot equal to the focus player's slot in the player's team.
		for (int i = 0; i < teamSize; i++) {
			if (focusPlayer == playerTeam.getSlot(i)) {
				selectedSlot = i;
				break;
			}
		}
		// Team 0's unit 1 gets the ball near its end. Units 0 and 2 are mirrored by attacksRight
		// and told to hold those spots, while team 1's units are placed at fixed positions.
		CourtPlayer center = teams[0].getUnit(1);
		ball.setSides(false, false, center, null);
		center.takeBall(ball, matchTime, frameStep);
		center.placeAt(-32768, -courtDepth - 8192);
		center.ai.setDestination(-32768, -courtDepth - 8192);
		CourtPlayer left;
		int leftX = (left = teams[0].getUnit(0)).attacksRight ? -131072 : 131072;
		left.placeAt(leftX, 0);
		left.ai.setDestination(leftX, 0);
		left.controlEngaged = true;
		CourtPlayer right;
		int rightX = (right = teams[0].getUnit(2)).attacksRight ? 327680 : -327680;
		right.placeAt(rightX, -131072);
		right.ai.setDestination(rightX, -131072);
		right.controlEngaged = true;
		teams[1].getUnit(1).placeAt(393216, -131072);
		teams[1].getUnit(0).placeAt(0, 262144);
		teams[1].getUnit(2).placeAt(sideOffset + 327680, 262144);
		frameStep = 0;
		// Leaves every overlay state before play.
		changeState(-1);
		updateCamera(frameStep, false);
		setCountdown(Utility.elapsedMillis(), true);
		GameCanvas.clearKeyQueue();
		checkEnd = false;
		controlEnabled = true;
		inputLocked = false;
		// The pointer animation starts 5000 ms in the past, so it is already well into its
		// sequence.
		resetPointer(matchTime - 5000);
	}

	/**
	 * Moves focus off first and second (the restart takers) to the previous slot, wrapping from 0
	 * to 2 and keeping receiverSlot off the focused slot. With toUnitZero set, it keeps stepping
	 * until focus reaches unit 0. toUnitZero is dropped if the player's own restart taker already
	 * is unit 0.
	 */
	private void skipFocus(CourtPlayer first, CourtPlayer second, boolean toUnitZero) {
		Team team = getPlayerTeam();
		// Chooses the restart taker of the focus's own side, using focusPlayer.side to tell
		// whether first or second belongs to it.
		if (toUnitZero && (focusPlayer.side == 0 ? first : second) == team.getUnit(0)) {
			toUnitZero = false;
		}
		while (true) {
			if (focusPlayer == first || focusPlayer == second) {
				if (--selectedSlot < 0) {
					selectedSlot = 2;
				}
				// The receiver moves back one slot with wrap-around, so it never equals the focus;
				// for example focus 0 wraps to 2, and a receiver at 2 moves to 1.
				if (receiverSlot == selectedSlot && --receiverSlot < 0) {
					receiverSlot += 3;
				}
				focusPlayer = getPlayerTeam().getSlot(selectedSlot);
			}
			if (!toUnitZero) {
				return;
			}
			if (focusPlayer == team.getUnit(0)) {
				return;
			}
			if (--selectedSlot < 0) {
				selectedSlot = 2;
			}
			focusPlayer = getPlayerTeam().getSlot(selectedSlot);
		}
	}

	public final CourtPlayer getPassTarget() {
		if (receiverSlot > -1) {
			return getPlayerTeam().getSlot(receiverSlot);
		}
		return null;
	}

	/**
	 * Any player in mode 12 on either team blocks every pass handed to a teammate.
	 */
	public final boolean canPass() {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < teamSize; j++) {
				if (teams[i].getSlot(j).mode == 12) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Passes only while the cooldown is over and the player's own side holds the ball. If a
	 * teammate carries, the ball goes to the focused player. If the focus carries, it goes to the
	 * highlighted receiver (receiverSlot). Modes 6 and 8 do not pass.
	 */
	private void requestPass() throws IOException {
		if (passCooldown > 0) {
			return;
		}
		CourtPlayer carrier;
		if ((carrier = ball.carrier) != null && carrier.side == focusPlayer.side) {
			if (carrier != focusPlayer) {
				if (!canPass()) {
					return;
				}
				carrier.setPassTarget(focusPlayer);
			} else {
				if (receiverSlot < 0) {
					return;
				}
				CourtPlayer target = getPlayerTeam().getSlot(receiverSlot);
				if (carrier.mode != 6 && carrier.mode != 8) {
					carrier.setPassTarget(target);
				}
			}
			// Event 4 is sent unless the carrier is in AI state 3 with flag bit 0x20 set.
			if (carrier.ai.aiState != 3 || (carrier.flags & 0x20) == 0) {
				carrier.notifyEvents(4, matchTime, true, null);
			}
		}
	}

	/**
	 * Gives the focus to the teammate nearest the ball, skipping AI state 3 and modes 11..13, and
	 * the current focus when excludeCurrent is set. Squared distances of players behind the ball
	 * are multiplied by 4, doubling their real distance: 2 units ahead scores 4, while 1.5 behind
	 * scores 9. Ties keep the lower slot. With no candidate the focus stays. The old focus sprints
	 * in either case.
	 */
	private void chooseNextFocus(boolean excludeCurrent) {
		focusPlayer.startSprint();
		Team team = teams[focusPlayer.side];
		Vector3i offset = Utility.takeVec3();
		int best = -1;
		int bestDistance = 0;
		int goalX = focusPlayer.attacksRight ? -goalLine : goalLine;
		// Direction from the ball toward the goal line at -goalLine when attacksRight, else
		// +goalLine; a negative dot product with the offset marks a candidate behind the ball.
		int towardZ = -ball.position.z;
		int towardX = goalX - ball.position.x;
		for (int i = 0; i < teamSize; i++) {
			CourtPlayer candidate;
			if (((candidate = team.getSlot(i)) != focusPlayer || !excludeCurrent) && candidate.ai.aiState != 3
					&& candidate.mode != 13 && candidate.mode != 12 && candidate.mode != 11) {
				offset.setDifference(candidate.position, ball.position);
				int distance = offset.squaredLength();
				// players behind the ball count as further away
				if (Utility.fixedMul(towardZ, offset.z) + Utility.fixedMul(towardX, offset.x) < 0) {
					distance <<= 2;
				}
				if (best < 0 || distance < bestDistance) {
					bestDistance = distance;
					best = i;
				}
			}
		}
		if (best < 0) {
			Utility.returnVec3(offset);
			return;
		}
		selectedSlot = best;
		focusPlayer = team.getSlot(selectedSlot);
		// The new focus's name tag shows for 1000 ms.
		nameTagTimer = 1000;
		nameTagSlot = focusPlayer.slot;
		Utility.returnVec3(offset);
	}

	/**
	 * Only defends when some side has the ball and it is not the focus's side; event 16 asks the
	 * focus for a steal.
	 */
	public final void trySteal() throws IOException {
		if (ballSide == -1) {
			return;
		}
		if (focusPlayer.side != ballSide) {
			focusPlayer.controlEngaged = true;
			focusPlayer.notifyEvents(16, matchTime, true, null);
		}
	}

	public final int resolveAction(boolean init) {
		return actionController.resolveFrameValue(init);
	}

	public final int getActionDuration() {
		return actionController.getDuration();
	}

	/**
	 * For the player, sets how long the meter takes to fill for the dunk: 500 + 4×dunking ms, ×1.25
	 * when boosted, at least 250. For example, dunking 50 gives 700, or 875 boosted. For the rival,
	 * the meter lands on SHOT_METER_GOOD with chance (difficulty + dunking)×accuracy/180 percent,
	 * otherwise at 1. For example, difficulty 0, dunking 90, accuracy 80 gives 40%.
	 */
	public final void onDunk(CourtPlayer dunker) {
		if (!actionController.locked) {
			// Rival dunks start as missed unless the roll below lands the meter.
			shotMissed = dunker != focusPlayer;
			actionController.chooseState(2);
			if (dunker == focusPlayer) {
				shotDuration = 500 + dunker.profile.dunking * 4;
				if (isBoosted(dunker.side)) {
					shotDuration = shotDuration * 125 / 100;
				}
				if (shotDuration < 250) {
					shotDuration = 250;
					// Returns only in the clamp branch. The other player-dunker paths fall
					// through to the end.
					return;
				}
			} else {
				int accuracy = 80;
				if (isBoosted(dunker.side)) {
					accuracy = 100;
				}
				int chance = (difficulty + dunker.profile.dunking) * accuracy / 180;
				if (Utility.randomInt(100) < chance) {
					shotMeter = GameData.SHOT_METER_GOOD;
					return;
				}
				shotMeter = 1;
			}
		}
	}

	/**
	 * A block forces the meter full and picks action controller state 3, unless the controller is
	 * locked.
	 */
	public final void onBlock(CourtPlayer blocker) {
		if (!actionController.locked) {
			actionController.chooseState(3);
			shotMeter = 100;
		}
	}

	/**
	 * right selects trick choice 1 (states 3..5), left choice 0 (states 0..2); a charged side near
	 * the centre starts the power move instead. Does nothing with no carrier, while the action
	 * controller is locked, or outside modes 0 and 2.
	 */
	public final void startTrick(CourtPlayer player, boolean right) throws IOException {
		if (ball.carrier == null) {
			return;
		}
		// Marks that the player tricked with the ball, which stops tick from queueing the pass
		// hint.
		if (GameCanvas.getSetting(3) != 0 && !passHintDone && player == focusPlayer && hadBall) {
			hintShown = true;
		}
		if (!actionController.locked && (player.mode == 0 || player.mode == 2)) {
			// a full charge near the center triggers the power move
			if (!isBoosted(player.side) && powerCharge[player.side] >= 50000 && player.isNearCenter()) {
				// 81920 is 1.25×. It marks the side as boosted, and its players move 25% faster
				// until a basket resets it.
				speedScale[player.side] = 81920;
				powerCharge[player.side] = 0;
				pendingCharge = 0;
				player.placeAt(0, 0);
				player.faceBasket(false);
				player.notifyEvents(4194304, matchTime, true, null);
				boostFx.setFrame(0, matchTime);
				powerMove = true;
				clockStopped = true;
				direction = 0;
				timeLeft = 24000;
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < teamSize; j++) {
						// Every other player near the centre is pushed sideways to ±119852 with
						// its z doubled, for example z 30000 becomes 60000, and rivals are also
						// knocked down. position is changed in place before placeAt gets the
						// values.
						if (teams[i].getSlot(j) != player && teams[i].getSlot(j).isNearCenter()) {
							Vector3i pos;
							(pos = teams[i].getSlot(j).position).x = pos.x < 0 ? -119852 : 119852;
							teams[i].getSlot(j).placeAt(pos.x, pos.z << 1);
							if (player.side != i) {
								teams[i].getSlot(j).knockDown(matchTime);
							}
						}
					}
				}
				// Keys pressed before the power move are dropped so they do not act after it.
				GameCanvas.clearKeyQueue();
				return;
			}
			// A normal trick picks controller state 1 for right and 0 for left and sends event
			// 131072 to the carrier.
			actionController.chooseState(right ? 1 : 0);
			ball.carrier.notifyEvents(131072, matchTime, true, null);
		}
	}

	/**
	 * The meter shows with the status only when the focus carries the ball outside mode 8;
	 * statusText and statusCharge come from the controller's current state.
	 */
	public final void showMoveStatus(int duration) {
		this.statusTimer = duration;
		if (ball.carrier == focusPlayer && focusPlayer.mode != 8) {
			meterTimer = duration;
		} else {
			meterTimer = -1;
		}
		statusText = actionController.getTextId();
		statusCharge = actionController.getPoints();
	}

	/**
	 * Adds points to the pending charge. kind -1 counts a trick for the carrier. Kind 0 (basket),
	 * kind 1 (two-pointer) and looping actions (dunks) show a 2 s status message, and gain nothing
	 * while boosted. The charge caps at 50000, or at boostChargeMax while boosted. Tutorial steps
	 * 4..6 (the two tricks and the dunk) are completed from here.
	 */
	public final void addCharge(int points, int kind) {
		int gained = points;
		// Tricks count in stats column 5 for the carrier, unless the action is looping.
		if (kind == -1 && !actionController.isLooping() && ball.carrier != null) {
			stats[ball.carrier.side * 3 + ball.carrier.slot][5]++;
		}
		if (kind == 0 || kind == 1 || actionController.isLooping()) {
			statusTimer = 2000;
			if (kind == 0) {
				statusText = 26;
			} else if (kind == 1) {
				statusText = 25;
			} else {
				showMoveStatus(2000);
				statusText = actionController.getTextId();
			}
			statusCharge = gained;
			meterTimer = -1;
			if (isBoosted(chargeSide)) {
				gained = 0;
			}
		}
		// Charge is added only while the pending value is below 50000. While boosted the cap is
		// boostChargeMax, for example 17000 + 4000 clamps to 18000, which is boost level 3.
		if (pendingCharge < 50000) {
			pendingCharge += gained;
			if (isBoosted(chargeSide)) {
				if (pendingCharge > boostChargeMax) {
					pendingCharge = boostChargeMax;
				}
				boostLevel = pendingCharge / (boostChargeMax / 3);
			} else if (pendingCharge > 50000) {
				pendingCharge = 50000;
			}
		}
		// Any earned charge restarts the shot clock.
		clockStopped = false;
		if (tutorialStep == 4 && leftTrickDone) {
			stepDone = true;
			return;
		}
		if (tutorialStep == 5 && rightTrickDone) {
			stepDone = true;
			return;
		}
		if (tutorialStep == 6 && actionController.isLooping()) {
			dunkDone = true;
		}
	}

	public final void cancelAction() {
		actionController.unlock();
		clockStopped = false;
	}

	/**
	 * In the tutorial (save slot 2) every shot counts as missed.
	 */
	public final boolean isShotMissed() {
		if (getGameMode() == 2) {
			return true;
		}
		return shotMissed;
	}

	/**
	 * -1 is accepted for "no side" and is never boosted.
	 */
	public final boolean isBoosted(int side) {
		if (side == -1) {
			return false;
		}
		if (speedScale[side] > 65536) {
			return true;
		}
		return false;
	}

	/**
	 * A side is charged once powerCharge reaches 50000, which enables the power move.
	 */
	public final boolean isCharged(int side) {
		if (side == -1) {
			return false;
		}
		if (powerCharge[side] >= 50000) {
			return true;
		}
		return false;
	}

	public final void resetPointer(int time) {
		pointerIcon.setFrame(0, time);
	}

	/**
	 * Also marks the current tutorial step done, which is how step 7 finishes after its power
	 * move.
	 */
	public final void endPowerMove() {
		clockStopped = false;
		powerMove = false;
		GameCanvas.clearKeyQueue();
		direction = 0;
		stepDone = true;
	}

	private void clearDirection() {
		direction = 0;
	}

	/**
	 * Switches overlay state. -1 returns to play and resets the music timer when the music is
	 * stopped or its timer is -1. States 0, 1, 4 and 11 open a GameScreen menu; 2 and 3 load their
	 * panel images once; 3 also settles the winner and career progress; 8 opens the hint menu for
	 * lastEvent. Every path then records stateStart, clears held directions and smoothly updates
	 * the camera, except for state 9.
	 */
	public final void changeState(int next) throws IOException {
		block: {
			if (next == -1) {
				overlayActive = false;
				if (!GameCanvas.isMusicPlaying() || GameCanvas.isMusicPlaying() && GameCanvas.musicTimer == -1) {
					GameCanvas.musicTimer = 0;
					GameCanvas.setMusicPlaying(false);
				}
			} else {
				overlayActive = true;
				stateEntered = Utility.elapsedMillis();
				switch (next) {
				case 0:
				case 4:
				case 11:
					break;
				case 1:
					returnState = state;
					break;
				case 2:
					titleText = 85;
					panelWidth = 340;
					panelHeight = 148;
					if (headerImage == null) {
						headerImage = Utility.loadImage(1795, false);
					}
					if (titleBar == null) {
						titleBar = Utility.loadImage(1796, false);
					}
					if (portraitImage == null) {
						portraitImage = Utility.loadImage(261, false);
					}
					break block;
				case 3: {
					titleText = 84;
					panelWidth = GameCanvas.screenWidth << 1;
					panelHeight = (teamLogoA.getHeight() << 1) + 30;
					// A tie counts as a win for team 1, since team 0 needs a strictly higher
					// score.
					boolean firstWins = teams[0].score > teams[1].score;
					teams[0].won = firstWins;
					teams[1].won = !firstWins;
					if (GameCanvas.getSaveSlot() == 1) {
						if (firstWins) {
							gameData.winRound();
						} else {
							gameData.finish();
						}
					}
					if (headerImage == null) {
						headerImage = Utility.loadImage(1795, false);
					}
					if (titleBar == null) {
						titleBar = Utility.loadImage(1796, false);
					}
					if (footerImage == null) {
						footerImage = Utility.loadImage(1537, false);
					}
					if (footerImage == null) {
						footerImage = Utility.loadImage(1537, false);
					}
					Utility.playTrack(GameData.resultTrack(GameCanvas.getSaveSlot()));
					break block;
				}
				case 8: {
					GameScreen screen = new GameScreen(host, gameData);
					int menuId = -1;
					// Each hint event has its own menu; events 2, 5 and 6 have none and return to
					// play.
					switch (lastEvent) {
					case 0:
						menuId = 32768;
						break;
					case 1:
						menuId = 32800;
						break;
					case 3:
						menuId = 32832;
						break;
					case 4:
						menuId = 32864;
						break;
					case 7:
						menuId = 32896;
						break;
					case 8:
						menuId = 32928;
						break;
					case 9:
						menuId = 32960;
						break;
					default:
						break;
					}
					if (menuId != -1) {
						screen.openMenu(menuId, true);
						GameCanvas.setActiveMenu(screen);
					} else {
						changeState(-1);
					}
					screen.match = this;
					break block;
				}
				default:
					break block;
				}
				// States 0 and 1 open menu 8352, 4 opens 24576, and 11 opens 40960, which also
				// remembers panel 2 or 3 as the screen to go back to.
				GameScreen screen = new GameScreen(host, gameData);
				if (next != 0 && next != 1) {
					subscreenOpen = true;
					if (next == 11) {
						screen.openMenu(40960, true);
						if (state == 2 || state == 3) {
							screen.backTarget = state;
						}
					} else {
						screen.openMenu(24576, true);
					}
					GameCanvas.setActiveMenu(screen);
				} else {
					subscreenOpen = true;
					GameCanvas.setActiveMenu(screen);
					if (next == 11) {
						screen.openMenu(40960, true);
						if (state == 2 || state == 3) {
							screen.backTarget = state;
						}
					} else {
						screen.openMenu(8352, true);
					}
				}
				screen.match = this;
			}
		}
		stateStart = Utility.elapsedMillis();
		state = next;
		clearDirection();
		if (state != 9) {
			updateCamera(frameStep, true);
		}
	}

	/**
	 * While loading, keys only scroll the tip panel. Open overlays take all keys. Action 13 (clear)
	 * or 16 (right soft key) opens the pause overlay (state 0). The power move ignores all other
	 * game keys.
	 */
	public final boolean keyPressed(int key, int action, boolean handled) throws IOException {
		boolean result = handled;
		if (loading) {
			// read once: the loader thread clears loadingPanel in finishLoading before it clears loading
			PopupMenu panel = loadingPanel;
			if (panel == null) {
				return true;
			}
			if (action == 2) {
				if (!panel.isAtTop()) {
					panel.scrollUp();
					dialogDirty = true;
				}
			} else if (action == 3 && !panel.isAtBottom()) {
				panel.scrollDown();
				dialogDirty = true;
			}
			return true;
		}
		if (overlayActive) {
			return menuKeyPressed(action, result);
		}
		// The pause keys are ignored while a tutorial dialog is open, so they cannot skip it.
		if ((action == 13 || action == 16) && !tutorialDialog) {
			result = true;
			if (!overlayActive) {
				changeState(0);
			} else {
				changeState(-1);
			}
		} else if (!powerMove) {
			return gameKeyPressed(action);
		}
		return result;
	}

	/**
	 * Handles keys while an overlay is up and always returns handled as passed in. Keys within 300
	 * ms of entering a state are ignored, except in state 8. In 0 and 11 the back keys resume
	 * play, in 1 they return to returnState, and in 4 they do nothing. Panel 3 leads to panel 2,
	 * panel 2 leads to menu 4 or, in the career, to exit, and state 8 resumes play.
	 */
	public final boolean menuKeyPressed(int action, boolean handled) throws IOException {
		switch (state) {
		case 0:
		case 1:
		case 4:
		case 11:
			if (Utility.elapsedMillis() - stateEntered < 300) {
				break;
			}
			switch (action) {
			case 1:
			case 14:
			case 15:
				if (state == 4 && action == 15) {
					return handled;
				}
				break;
			case 13:
			case 16:
				if (state == 4) {
					if (action == 16) {
						return handled;
					}
					break;
				}
				if (state == 4) {
					changeState(1);
					break;
				}
				if (state == 1) {
					changeState(returnState);
					break;
				}
				changeState(-1);
				break;
			default:
				break;
			}
			break;
		case 2:
			if (Utility.elapsedMillis() - stateEntered < 300) {
				break;
			}
			switch (action) {
			case 1:
			case 13:
			case 14:
			case 15:
				if (GameCanvas.getSaveSlot() != 1) {
					changeState(4);
					break;
				}
				changeState(-1);
				exitRequested = true;
				break;
			default:
				break;
			}
			break;
		case 3:
			if (Utility.elapsedMillis() - stateEntered < 300) {
				break;
			}
			switch (action) {
			case 1:
			case 13:
			case 14:
			case 15:
				changeState(2);
				break;
			default:
				break;
			}
			break;
		case 8:
			switch (action) {
			case 1:
			case 13:
			case 14:
				changeState(-1);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return handled;
	}

	public static boolean passThrough(boolean handled) {
		return handled;
	}

	/**
	 * In-game keys. While a tutorial dialog is open, keys only scroll or close it. Otherwise,
	 * action presses mark the start time for the short-pass / long-shot decision made on release,
	 * and direction keys move the focus. Tutorial steps gate which actions work.
	 */
	public final boolean gameKeyPressed(int action) throws IOException {
		if (tutorialDialog) {
			if (callout.canScroll()) {
				switch (action) {
				case 2:
					callout.scrollUp();
					break;
				case 3:
					callout.scrollDown();
					break;
				default:
					break;
				}
			}
			if (action == 13 || action == 14 || action == 1) {
				tutorialDialog = false;
				// Closing step 0's dialog passes the ball to the focus when a teammate holds it,
				// and closing step 8's dialog ends the tutorial.
				if (tutorialStep == 0 && ball.carrier != focusPlayer) {
					requestPass();
				} else if (tutorialStep == 8) {
					exitRequested = true;
				}
			}
			return true;
		}
		CourtPlayer carrier = ball.carrier;
		switch (action) {
		case 1:
		case 14:
			if (inputLocked || tutorialStep < 1) {
				break;
			}
			if (carrier == focusPlayer) {
				if (!controlEnabled) {
					break;
				}
				// When charged and near the centre, the action key starts the power move. The
				// tutorial allows it only from step 7.
				if (carrier.mode != 6 && carrier.mode != 8 && isCharged(focusPlayer.side) && focusPlayer.isNearCenter()) {
					if (tutorialStep >= 7) {
						startTrick(focusPlayer, false);
						focusPlayer.controlEngaged = true;
					}
					break;
				}
				focusPlayer.controlEngaged = true;
				pressTime = matchTime;
				break;
			}
			// When a teammate in AI state 3 has the ball, the action key asks for the pass at once
			// and restores control.
			if (carrier != null && carrier.side == focusPlayer.side && carrier.ai.aiState == 3) {
				controlEnabled = true;
				requestPass();
				break;
			}
			if (!controlEnabled) {
				break;
			}
			focusPlayer.controlEngaged = true;
			pressTime = matchTime;
			break;
		case 2:
			if (inputLocked) {
				break;
			}
			pressedUp = true;
			applyDirection(4, true);
			break;
		case 3:
			if (inputLocked) {
				break;
			}
			pressedDown = true;
			applyDirection(8, true);
			break;
		case 4:
			if (inputLocked) {
				break;
			}
			// a second press within the double-tap window starts a trick
			if (leftTapTimer > 0) {
				// In the tutorial the left trick works only at step 4 and the right trick only at
				// step 5; without the ball a double tap stops sprinting.
				if (getGameMode() != 2 || tutorialStep == 4) {
					if (ball.carrier == focusPlayer) {
						startTrick(focusPlayer, false);
						leftTrickDone = true;
					} else {
						focusPlayer.stopSprint();
					}
				}
			} else {
				leftTapTimer = 300;
			}
			pressedLeft = true;
			applyDirection(1, true);
			break;
		case 5:
			if (inputLocked) {
				break;
			}
			if (rightTapTimer > 0) {
				if (getGameMode() != 2 || tutorialStep == 5) {
					if (ball.carrier == focusPlayer) {
						startTrick(focusPlayer, true);
						rightTrickDone = true;
					} else {
						focusPlayer.stopSprint();
					}
				}
			} else {
				rightTapTimer = 300;
			}
			pressedRight = true;
			applyDirection(2, true);
			break;
		default:
			break;
		}
		// Step 0 is done once each of the four directions has been pressed at least once.
		if (tutorialStep == 0 && pressedLeft && pressedRight && pressedUp && pressedDown) {
			stepDone = true;
		}
		return true;
	}

	/**
	 * Releases are ignored while loading or during the power move. Action 13 is consumed so the
	 * pause key does not also act in game.
	 */
	public final boolean keyReleased(int key, int action, boolean handled) throws IOException {
		if (!loading && !powerMove) {
			if (overlayActive) {
				return passThrough(handled);
			}
			if (action == 13) {
				return true;
			}
			return gameKeyReleased(action, handled);
		}
		return true;
	}

	/**
	 * The release decides the press. With the ball, 500 ms or less is a pass to the player in mode
	 * 8, and longer is a shot. Without the ball, a short press tries to steal from a reachable
	 * carrier or switches focus.
	 */
	public final boolean gameKeyReleased(int action, boolean handled) throws IOException {
		switch (action) {
		case 1:
		case 14:
			if (inputLocked || tutorialStep < 1) {
				break;
			}
			if (ball.carrier == focusPlayer) {
				if (tutorialStep >= 1) {
					shotStart = 0;
					// A meter at or below SHOT_METER_MISS when the key is released marks the shot
					// as missed.
					if (shotMeter <= GameData.SHOT_METER_MISS) {
						shotMissed = true;
					}
					if (focusPlayer.mode != 11) {
						// a short press passes, a long press shoots
						if (matchTime - pressTime <= 500) {
							if (getGameMode() != 2 || tutorialStep == 1 && !passDone) {
								// A teammate in mode 8 becomes the receiver ahead of the
								// highlighted one.
								for (int i = 0; i < teamSize; i++) {
									if (teams[focusPlayer.side].getSlot(i).mode == 8) {
										receiverSlot = i;
										break;
									}
								}
								if (focusPlayer.mode != 15) {
									requestPass();
								}
								passDone = true;
							}
						} else if ((getGameMode() != 2 || tutorialStep == 2) && !shotDone) {
							focusPlayer.notifyEvents(1, matchTime, false, null);
							shotDone = true;
						}
					}
				}
			} else if (matchTime - pressTime <= 500) {
				// Without the ball, a short press reacts to the carrier. A carrier in modes 4, 6
				// or 8 gets a jump; otherwise the focus steals if near (from step 3) or switches
				// to a better-placed teammate. For a loose ball it jumps when the ball is in state
				// 0 or 4, or is passed toward a mode 8 player while in state 1, and otherwise
				// switches focus.
				if (ball.carrier != null) {
					if (ball.carrier.mode != 4 && ball.carrier.mode != 6 && ball.carrier.mode != 8) {
						if (focusPlayer.isNear(ball.carrier)) {
							if (tutorialStep >= 3) {
								trySteal();
							}
						} else {
							chooseNextFocus(false);
						}
					} else if (getGameMode() != 2) {
						focusPlayer.ai.planJump(true);
						focusPlayer.notifyEvents(8, matchTime, true, null);
					}
				} else if (getGameMode() != 2) {
					if (ball.state != 0 && ball.state != 4
							&& (ball.lastHolder == null || ball.lastHolder.mode != 8 || ball.state != 1)) {
						chooseNextFocus(false);
					} else {
						focusPlayer.ai.planJump(true);
						focusPlayer.notifyEvents(8, matchTime, true, null);
					}
				}
			}
			// Clearing the press time stops applyDirection from treating the key as still held.
			pressTime = 0;
			break;
		case 2:
			applyDirection(4, false);
			break;
		case 3:
			applyDirection(8, false);
			break;
		case 4:
			applyDirection(1, false);
			// Releasing left or right starts a sprint from tutorial step 3 on.
			if (inputLocked || tutorialStep < 3) {
				break;
			}
			focusPlayer.startSprint();
			break;
		case 5:
			applyDirection(2, false);
			if (inputLocked || tutorialStep < 3) {
				break;
			}
			focusPlayer.startSprint();
			break;
		default:
			break;
		}
		return handled;
	}

	/**
	 * Per-frame entry. When a subscreen menu closes it returns to play, restarting first if a game
	 * was loaded. While loading it does nothing, and while an overlay is up it runs only that
	 * state's logic. An exit request tears the match down into the next menu; otherwise it runs
	 * tick.
	 */
	public final boolean update(int now) throws IOException {
		if (overlayActive && subscreenOpen && GameCanvas.isMenuClosed()) {
			if (GameCanvas.isGameLoaded()) {
				restart(now);
				GameCanvas.setGameLoaded(false);
			}
			changeState(-1);
			subscreenOpen = false;
		}
		if (loading) {
			return true;
		}
		// Caps a long stall: a 400 ms gap advances the game only 150 ms.
		frameDelta = Math.min(now - lastFrameMs, 150);
		lastFrameMs = now;
		frameStep = Utility.fixedMul(Utility.intToFixed(frameDelta), 66);
		// Queued hints are not flushed while a hint menu is already showing.
		if (!overlayActive || state != 8) {
			flushEvents();
		}
		if (overlayActive) {
			switch (state) {
			case 2:
				if (!bestPicked) {
					bestPicked = true;
					// pick the best player of the winning team
					boolean firstWon = teams[0].score > teams[1].score;
					int bestValue = -1;
					for (int index = firstWon ? 0 : 3; index < (firstWon ? 3 : 6); index++) {
						// Counts columns 0..2 ten times and columns 3..5 once, for example 2
						// dunks, 1 basket, 5 points and 1 assist give 20 + 10 + 50 + 1 = 81.
						// Strict > keeps the lower row on ties.
						int value = 0;
						for (int j = 0; j < 6; j++) {
							if (j > 2) {
								value += stats[index][j];
							} else {
								value += stats[index][j] * 10;
							}
						}
						if (value > bestValue) {
							bestValue = value;
							bestPlayer = index;
						}
					}
				}
				break;
			case 6:
				// After 800 ms the covered screen switches to the target state, snaps the camera,
				// then enters state 7 to uncover; state 7 applies the target again after its own
				// 800 ms.
				if (Utility.elapsedMillis() - stateStart >= 800) {
					pendingState = nextState;
					nextState = -1;
					changeState(pendingState);
					updateCamera(0, false);
					changeState(7);
				}
				break;
			case 7:
				if (Utility.elapsedMillis() - stateStart >= 800) {
					changeState(pendingState);
				}
				break;
			default:
				break;
			}
			return true;
		}
		if (exitRequested) {
			int mode = GameCanvas.getSaveSlot();
			boolean won = teams[playerSide].won;
			GameCanvas.clearGame();
			GameCanvas.stopMusic();
			GameCanvas.setMusicPlaying(false);
			GameCanvas.musicTimer = -1;
			GameScreen screen = new GameScreen(host, gameData);
			// A career match not confirmed through exitConfirmed goes to the win or loss menu;
			// every other exit goes to menu 8192.
			if (mode == 1 && !exitConfirmed) {
				if (won) {
					screen.openMenu(28832, false);
				} else {
					screen.openMenu(28736, false);
				}
			} else {
				screen.openMenu(8192, false);
			}
			GameCanvas.setActiveMenu(screen);
			releaseResources();
			return true;
		}
		if (!overlayActive) {
			tick();
		}
		return true;
	}

	/**
	 * Returns the digit's frame width plus a one-pixel gap.
	 */
	private static int drawDigit(Surface g, IconSet digits, int digit, int x, int y) {
		digits.drawFrame(g, x, y, digit);
		return digits.frameWidth(digit) + 1;
	}

	/**
	 * Text must contain only characters '0'..'9'. Each digit's value is used as a frame index.
	 */
	private static int numberWidth(IconSet digits, String text) {
		if (text == null) {
			return 0;
		}
		int length = text.length();
		int width = 0;
		for (int i = 0; i < length; i++) {
			width += digits.frameWidth(text.charAt(i) - '0');
		}
		return width;
	}

	/**
	 * Draws the digits left to right, advancing by each frame's width with no gap; null draws
	 * nothing.
	 */
	private void drawNumber(Surface g, IconSet digits, String text, int x, int y) {
		if (text == null) {
			return;
		}
		int length = text.length();
		for (int i = 0; i < length; i++) {
			int digit = text.charAt(i) - '0';
			drawDigit(g, digits, digit, x, y);
			x += digits.frameWidth(digit);
		}
	}

	/**
	 * Draws a centred panel panelWidth by panelHeight. An open tutorial dialog draws only its box,
	 * title (text 232 + step), close hint and scrolling text. Modes 2 and 3 fill the screen, then
	 * draw the header, the title bar and either the best player's top stats or the final scores.
	 */
	private void paintPanel(Surface g, int mode) {
		tmpRect.setBounds(0, 0, panelWidth, panelHeight);
		tmpRect.x = GameCanvas.screenWidth - tmpRect.width >> 1;
		tmpRect.y = GameCanvas.screenHeight - tmpRect.height >> 1;
		if (tutorialDialog) {
			int top = tmpRect.y + 8;
			Rect box;
			(box = Utility.takeRect()).copyFrom(callout.bounds);
			if (callout.canScroll()) {
				box.width += scrollIcon.getWidth();
			}
			box.y = top;
			box.height = box.height + top + font.height;
			box.inset(-1, -1);
			g.fillGradient(box, -7767721, -7064020);
			box.inset(-1, -1);
			g.drawRect(box, -1);
			g.drawLine(box.x + 1, box.y + box.height, box.x + box.width, box.y + box.height, -11382209);
			g.drawLine(box.x + box.width, box.y, box.x + box.width, box.y + box.height, -11382209);
			labelText = GameCanvas.getText(232 + tutorialStep);
			int textWidth = font.textWidth(labelText);
			int textX = GameCanvas.screenWidth - textWidth >> 1;
			font.draw(g, labelText, textX, top);
			font.draw(g, GameCanvas.getText(154),
					box.x + ((box.width >> 1) - (font.textWidth(GameCanvas.getText(154)) >> 1)),
					box.y + (box.height - font.height));
			callout.draw(g);
			Utility.returnRect(box);
			return;
		}
		if (mode == 2 || mode == 3) {
			Rect screen;
			(screen = Utility.takeRect(0, 0, 0, 0)).setBounds(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.fillRect(screen, -4223691);
			Utility.returnRect(screen);
		}
		g.drawImage(headerImage, GameCanvas.screenWidth - headerImage.getWidth() >> 1, 0);
		g.drawImage(titleBar, 0, headerImage.getHeight());
		if (titleText != -1) {
			labelText = GameCanvas.getText(titleText);
			int titleWidth = titleFont.textWidth(labelText);
			int titleX = GameCanvas.screenWidth - titleWidth >> 1;
			titleFont.draw(g, labelText, titleX,
					headerImage.getHeight() + ((titleBar.getHeight() >> 1) - (titleFont.height >> 1)) - 1);
		}
		switch (mode) {
		case 2: {
			nameText = GameScreen.buildLabel(teams[bestPlayer / 3].getSlot(bestPlayer % 3).profile,
					GameCanvas.screenWidth - 16, font);
			int nameWidth = nameFont.textWidth(nameText);
			int nameY = headerImage.getHeight() + nameFont.height + (nameFont.height >> 1);
			int nameX = GameCanvas.screenWidth - nameWidth >> 1;
			nameFont.draw(g, nameText, nameX, nameY);
			tmpRect.y = (GameCanvas.screenHeight >> 1) - 20;
			tmpRect.height = portraitImage.getHeight() - 20;
			g.fillRect(tmpRect, -7064020);
			g.drawLine(tmpRect.x + tmpRect.width, tmpRect.y + 1, tmpRect.x + tmpRect.width,
					tmpRect.y + tmpRect.height, -11382209);
			g.drawLine(tmpRect.x + 1, tmpRect.y + tmpRect.height, tmpRect.x + tmpRect.width,
					tmpRect.y + tmpRect.height, -11382209);
			g.drawImage(portraitImage, (GameCanvas.screenWidth >> 1) - (portraitImage.getWidth() + 5),
					tmpRect.y - (portraitImage.getHeight() - tmpRect.height >> 1));
			// order the stat columns from highest to lowest value
			int[] order = new int[6];
			for (int i = 0; i < 6; i++) {
				order[i] = -1;
			}
			for (int i = 0; i < 6; i++) {
				int value = stats[bestPlayer][i];
				int rank = 6;
				for (int j = 0; j < 6; j++) {
					if (value >= stats[bestPlayer][j]) {
						rank--;
					}
				}
				for (; order[rank] != -1; rank++) {
				}
				order[rank] = i;
			}
			int labelX = (GameCanvas.screenWidth >> 1) + 5;
			int valueRight = GameCanvas.screenWidth - 10;
			// Splits the box height left after the margins and three text lines into even gaps
			// between the lines.
			int gap = tmpRect.height - (10 + font.height * 3) >> 1;
			int y = tmpRect.y + 5;
			for (int i = 0; i < 3; i++) {
				font.draw(g, GameCanvas.getText(50 + order[i]), labelX, y);
				String value = Integer.toString(stats[bestPlayer][order[i]]);
				Text valueText = new Text(value);
				font.draw(g, valueText, valueRight - font.textWidth(valueText), y);
				y += font.height + gap;
			}
			paintFooter(g);
			return;
		}
		case 3: {
			g.fillRect(tmpRect, -7064020);
			g.drawLine(tmpRect.x + tmpRect.width, tmpRect.y + 1, tmpRect.x + tmpRect.width,
					tmpRect.y + tmpRect.height, -11382209);
			g.drawLine(tmpRect.x + 1, tmpRect.y + tmpRect.height, tmpRect.x + tmpRect.width,
					tmpRect.y + tmpRect.height, -11382209);
			int rowA = tmpRect.y + 10;
			// Each team row shows its logo, its label, and its score right-aligned 8 pixels from
			// the edge.
			g.drawImage(teamLogoA, 8, rowA);
			font.draw(g, teams[0].card.label, 8 + teamLogoA.getWidth() + 1, rowA + (font.height >> 1));
			String scoreA = Integer.toString(teams[0].score);
			int widthA = numberWidth(digitSprite, scoreA);
			int xA = GameCanvas.screenWidth - widthA - 8;
			drawNumber(g, digitSprite, scoreA, xA, rowA + (teamLogoB.getHeight() - digitSprite.frameHeight(0) >> 1));
			int rowB = rowA + (teamLogoB.getHeight() + 10);
			g.drawImage(teamLogoB, 8, rowB);
			font.draw(g, teams[1].card.label, 8 + teamLogoB.getWidth() + 1, rowB + (font.height >> 1));
			String scoreB = Integer.toString(teams[1].score);
			int widthB = numberWidth(digitSprite, scoreB);
			int xB = GameCanvas.screenWidth - widthB - 8;
			int yB = rowB + (teamLogoA.getHeight() - digitSprite.frameHeight(0) >> 1);
			drawNumber(g, digitSprite, scoreB, xB, yB);
			paintFooter(g);
			break;
		}
		default:
			break;
		}
	}

	private void paintFooter(Surface g) {
		footerImage.getHeight();
		footerImage.getWidth();
		font.textWidth(GameCanvas.getText(231));
		Rect band = Utility.takeRect();
		// extra is footer height + 1, so the band starts 6 pixels above the footer's top and
		// reaches the bottom of the screen; text 231 is centred in footerRect.
		int extra = GameCanvas.screenHeight - (GameCanvas.screenHeight - footerImage.getHeight() - 1);
		band.setBounds(0, GameCanvas.screenHeight - footerImage.getHeight() - 1 - 5, GameCanvas.screenWidth,
				footerImage.getHeight() + 5 + extra);
		g.fillRect(band, -4223691);
		g.fillRect(footerRect, -7064020);
		int offset = (footerRect.width >> 1) - (font.textWidth(GameCanvas.getText(231)) >> 1);
		font.draw(g, GameCanvas.getText(231), footerRect.x + offset, footerRect.y);
		Utility.returnRect(band);
	}

	/**
	 * Builds an "F.Lastname" label and places it above a screen point. The label is centred over
	 * the arrow width; its left edge goes to 0 when the point is too close to the left and is
	 * right-aligned past the view width, then shifted to stay on screen. For example, a 60-pixel
	 * label over a 20-pixel arrow at x 10 ends at x 0. The top never rises above the HUD height +
	 * 4.
	 */
	private Text nameLabel(CourtPlayer player, int frame, Vector2i point, int[] out) {
		int pointX = Utility.fixedToInt(point.x);
		int pointY = Utility.fixedToInt(point.y);
		int lineHeight = font.height;
		String name = new StringBuffer().append(player.profile.firstName.slice(0, 1).toString()).append(".")
				.append(player.profile.lastName.toString()).toString();
		Text label = new Text(name);
		int arrowHeight = arrowIcon.frameHeight(frame);
		int arrowWidth = arrowIcon.frameWidth(frame);
		int labelWidth = font.textWidth(label);
		int offset = arrowWidth - labelWidth >> 1;
		int left;
		if (pointX >= 0 && pointX - (arrowWidth >> 1) >= 0) {
			if (pointX + arrowWidth >= viewRect.width) {
				left = GameCanvas.screenWidth - arrowWidth;
			} else {
				left = pointX - (arrowIcon.frameWidth(frame) >> 1);
			}
		} else {
			left = 0;
		}
		if (left + offset < 0) {
			offset = -left;
		} else if (left + offset + labelWidth > GameCanvas.screenWidth) {
			offset -= left + offset + labelWidth - GameCanvas.screenWidth;
		}
		if (pointY - lineHeight < 0) {
			pointY = lineHeight;
		} else if (pointY + arrowHeight >= GameCanvas.screenHeight) {
			pointY = GameCanvas.screenHeight - arrowHeight;
		}
		int minY = hudImage.getHeight() + 4;
		out[0] = left + offset;
		out[1] = pointY - lineHeight;
		if (out[1] < minY) {
			out[1] = minY;
		}
		return label;
	}

	/**
	 * Chooses the arrow frame by the larger axis of the point's offset from the screen centre: 1
	 * right, 3 left, 2 down, 0 up. The tip is placed at the point, kept on screen along the other
	 * axis, and moved by a 1-pixel bounce that flips every 8 ms of matchTime.
	 */
	private void paintArrow(Surface g, Vector2i point) {
		int pointX = Utility.fixedToInt(point.x);
		int pointY = Utility.fixedToInt(point.y);
		int dirX = Utility.intToFixed(pointX - (GameCanvas.screenWidth >> 1)) / (GameCanvas.screenWidth >> 1);
		int dirY = Utility.intToFixed(pointY - (GameCanvas.screenHeight >> 1)) / (GameCanvas.screenHeight >> 1);
		int bounce = matchTime >> 3 & 1;
		int frame;
		int x;
		int y;
		if (Math.abs(dirX) > Math.abs(dirY)) {
			if (dirX > 0) {
				frame = 1;
				x = pointX - (arrowIcon.frameWidth(1) - bounce);
			} else {
				frame = 3;
				x = pointX + bounce;
			}
			if ((y = pointY - (arrowIcon.frameHeight(frame) >> 1)) > GameCanvas.screenHeight - arrowIcon.frameHeight(frame)) {
				y = GameCanvas.screenHeight - arrowIcon.frameHeight(frame);
			}
		} else {
			if (dirY > 0) {
				frame = 2;
				y = pointY - (arrowIcon.frameHeight(2) - bounce);
			} else {
				frame = 0;
				y = pointY + bounce;
			}
			if ((x = pointX - (arrowIcon.frameWidth(frame) >> 1)) > GameCanvas.screenWidth - arrowIcon.frameWidth(frame)) {
				x = GameCanvas.screenWidth - arrowIcon.frameWidth(frame);
			}
		}
		arrowIcon.drawFrame(g, x, y, frame);
	}

	/**
	 * HUD. During the power move, only black letterbox bars (1/8 screen height each) are drawn.
	 * Otherwise: markers, off-screen arrow, charge bars, scores, boost icon, shot meter, status
	 * line, clock and message.
	 */
	private void paintHud(Surface g) {
		if (powerMove) {
			// letterbox bars during the power move
			Rect top = Utility.takeRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight >> 3);
			Rect bottom = Utility.takeRect(0, GameCanvas.screenHeight - (GameCanvas.screenHeight >> 3), GameCanvas.screenWidth,
					GameCanvas.screenHeight >> 3);
			g.fillRect(top, -16777216);
			g.fillRect(bottom, -16777216);
			Utility.releaseRects(2);
			return;
		}
		// When the focus carries, the first rising teammate in mode 8 gets a marker at head
		// height.
		if (focusPlayer == ball.carrier) {
			for (int i = 0; i < teamSize; i++) {
				CourtPlayer mate;
				if ((mate = teams[focusPlayer.side].getSlot(i)).mode == 8 && mate != focusPlayer && mate.rising) {
					worldPoint.copyFrom(mate.position);
					worldPoint.y = mate.height + 131072;
					if (!toScreen(worldPoint, screenPoint)) {
						toScreenClamped(worldPoint, screenPoint);
					}
					nameTag = nameLabel(mate, 0, screenPoint, labelPos);
					g.drawImage(markerImage, labelPos[0] - 1, labelPos[1] - 1);
					worldPoint.copyFrom(focusPlayer.position);
					worldPoint.y = focusPlayer.height + 131072;
					if (!toScreen(worldPoint, screenPoint)) {
						toScreenClamped(worldPoint, screenPoint);
					}
					nameTag = nameLabel(mate, 0, screenPoint, labelPos);
					g.drawImage(markerImage, labelPos[0] - 1, labelPos[1] - 1);
					break;
				}
			}
		}
		if (nameTagTimer > 0) {
			paintNameTag(g, teams[focusPlayer.side].getSlot(nameTagSlot));
		}
		if (rivalNameTagTimer > 0) {
			paintNameTag(g, teams[playerSide == 0 ? 1 : 0].getSlot(rivalNameTagSlot));
		}
		if (focusPlayer != null) {
			Vector3i pos = Utility.takeVec3();
			focusPlayer.copyPosition(pos);
			// The arrow aims at the focus's head, its height plus profile.ratio; it is drawn only
			// when that point is off screen.
			pos.y = focusPlayer.height + focusPlayer.profile.ratio;
			// point an arrow at the controlled player when off screen
			if (!toScreen(pos, screenPoint)) {
				if (toScreenClamped(pos, screenPoint)) {
					paintArrow(g, screenPoint);
				} else {
					screenPoint.set(Utility.intToFixed(GameCanvas.screenWidth) >> 1, Utility.intToFixed(GameCanvas.screenHeight));
					paintArrow(g, screenPoint);
				}
			}
			Utility.returnVec3(pos);
		}
		tmpRect.setBounds(panelX, 0, hudImage.getWidth(), panelBottom);
		g.save();
		if (g.clip(tmpRect)) {
			g.drawImage(hudImage, panelX, panelY);
			// Left x of the two charge bars; the left bar fills from its left edge and the right
			// bar from its right edge.
			int[] barX = { 101, 169 };
			g.drawImage(teamLogoA, panelX, panelY);
			g.drawImage(teamLogoB, logoBX, panelY);
			// The boost follows the ball: when the side shown has a boost and the other side gets
			// the ball, the boost moves to that side. This runs while painting, so it happens once
			// per drawn frame.
			if (ballSide != -1) {
				if (isBoosted(chargeSide)) {
					speedScale[chargeSide] = 65536;
					speedScale[ballSide] = 81920;
				}
				if (chargeSide != ballSide) {
					host.updateAchievement(GameCanvas.getSaveSlot(), 0, 0, true);
				}
				chargeSide = ballSide;
			}
			for (int side = 0; side < 2; side++) {
				Image bar = side == 0 ? barLeft : barRight;
				Image fill = side == 0 ? barFillLeft : barFillRight;
				if (side == chargeSide && pendingCharge > 0) {
					int max = isBoosted(chargeSide) ? boostChargeMax : 50000;
					int total;
					int width;
					int x;
					// Pending charge sits on top of the banked charge unless boosted. For example,
					// 25000 of 50000 on a 60-pixel fill gives 30 pixels; on the right bar x is 169
					// + 30.
					if ((total = (isBoosted(chargeSide) ? 0 : powerCharge[side]) + pendingCharge) < max) {
						width = total * fill.getWidth() / max;
						if (side == 0) {
							x = barX[side];
						} else {
							x = barX[side] + (fill.getWidth() - width);
						}
					} else {
						x = barX[side];
						width = fill.getWidth();
					}
					tmpRect.setBounds(x, 8, width, fill.getHeight());
					g.save();
					if (g.clip(tmpRect)) {
						g.drawImage(fill, barX[side], 8);
					}
					g.restore();
				}
				if (!isBoosted(chargeSide)) {
					int width;
					int x;
					if (powerCharge[side] < 50000) {
						width = powerCharge[side] * bar.getWidth() / 50000;
						if (side == 0) {
							x = barX[side];
						} else {
							x = barX[side] + (bar.getWidth() - width);
						}
					} else {
						x = barX[side];
						width = bar.getWidth();
					}
					tmpRect.setBounds(x, 8, width, bar.getHeight());
					g.save();
					if (g.clip(tmpRect)) {
						// A full bar flashes between its two images every 512 ms.
						if (isCharged(side) && (Utility.elapsedMillis() >> 9 & 1) != 0) {
							g.drawImage(fill, barX[side], 8);
						} else {
							g.drawImage(bar, barX[side], 8);
						}
					}
					g.restore();
				}
			}
			if (isBoosted(chargeSide)) {
				g.drawLine(112, 10, 112, 15, -16777216);
				g.drawLine(127, 16, 127, 21, -16777216);
				g.drawLine(GameCanvas.screenWidth - 112, 10, GameCanvas.screenWidth - 112, 15, -16777216);
				g.drawLine(GameCanvas.screenWidth - 127, 16, GameCanvas.screenWidth - 127, 21, -16777216);
				boostFx.update(matchTime);
				boostFx.draw(g, GameCanvas.screenWidth >> 1, panelY + hudImage.getHeight());
			}
			for (int side = 0; side < 2; side++) {
				String score = Integer.toString(teams[side].score);
				if (side == 0) {
					int width = numberWidth(digitSprite, score);
					// Scores sit 15 pixels either side of the centre, team 0 right-aligned.
					drawNumber(g, digitSprite, score, (GameCanvas.screenWidth >> 1) - 15 - width, 2);
				} else {
					drawNumber(g, digitSprite, score, (GameCanvas.screenWidth >> 1) + 15, 2);
				}
			}
			if (boostLevel > 0) {
				int iconY = 22 + (boostIcon.getHeight() >> 1);
				int iconX;
				if (chargeSide == 0) {
					iconX = barX[0] - (boostIcon.getWidth() >> 1);
				} else {
					iconX = barX[1] + barRight.getWidth() - (boostIcon.getWidth() >> 1);
				}
				// Frame boostLevel - 1, so levels 1..3 use frames 0..2.
				boostIcon.drawFrame(g, iconX, iconY, boostLevel - 1);
			}
			// The shot meter shows only for the player's side, while the focus carries in mode 6
			// (not animation 19) or while the move status timer (meterTimer) runs.
			if (chargeSide == playerSide && (ball.carrier != null || meterTimer > 0) && !meterFlashing
					&& (ball.carrier == focusPlayer && focusPlayer.mode == 6 && focusPlayer.anim != 19
							|| meterTimer > 0)) {
				g.drawImage(meterFrame, meterX, meterY);
				// The fill is shotMeter percent of the fill image width, clipped.
				int fillWidth = shotMeter * meterFill.getWidth() / 100;
				tmpRect.setBounds(meterX + 1, meterY + 1, fillWidth, meterFill.getHeight());
				g.save();
				if (g.clip(tmpRect)) {
					g.drawImage(meterFill, meterX, meterY);
				}
				g.restore();
				if (meterTimer > 0) {
					meterTimer -= frameDelta;
				}
			}
			if (meterFlashing) {
				g.drawImage(meterFlash, meterX, meterY);
				// The flash stays until the focus leaves modes 13 and 6.
				if (focusPlayer.mode != 13 && focusPlayer.mode != 6) {
					meterFlashing = false;
				}
			}
			g.restore();
			if (actionController.locked && !actionController.isLooping() || statusTimer > 0) {
				Text message = new Text("");
				if (statusTimer > 0) {
					message = GameCanvas.getText(statusText);
				} else if (!actionController.isLooping()) {
					message = actionController.getText();
				}
				int x = (GameCanvas.screenWidth >> 1) - (statusFont.textWidth(message) >> 1);
				int y = GameCanvas.screenHeight - statusFont.height;
				statusFont.draw(g, message, x, y);
			}
		}
		// For example, 24000 shows "2" and "4". Under 10 s only the ones digit blinks every 512
		// ms, 7400 giving a blinking 7, and under 1000 ms nothing is drawn.
		int tens = timeLeft / 10000;
		countdownDigit = timeLeft % 10000 / 1000;
		// the last seconds blink
		if (timeLeft < 10000 && countdownDigit > 0 && !overlayActive) {
			if ((Utility.elapsedMillis() >> 9 & 1) != 0) {
				drawDigit(g, timerDigits, countdownDigit, clockX, clockY);
			}
		} else if (tens > 0) {
			drawDigit(g, timerDigits, tens, clockX - (digitSprite.frameWidth(0) >> 1), clockY);
			drawDigit(g, timerDigits, countdownDigit, clockX + (digitSprite.frameWidth(0) >> 1), clockY);
		}
		// Messages of kind 4 set a deadline but are not drawn.
		if (matchTime < messageDeadline && messageKind != 4) {
			messageLine = GameCanvas.getText(messageText);
			int width = messageFont.textWidth(messageLine);
			int x = GameCanvas.screenWidth - width >> 1;
			int y = GameCanvas.screenHeight - messageFont.height - statusFont.height;
			messageFont.draw(g, messageLine, x, y);
		}
	}

	/**
	 * Frame 0, plus 4 when the side is boosted, plus 1 for a rival, plus 2 for a carrier whose
	 * chooseShotMode is 6; a boosted rival carrier in dunk mode gets 7.
	 */
	private int markerFrame(CourtPlayer player) {
		int frame = isBoosted(player.side) ? 4 : 0;
		if (player.side != playerSide) {
			frame++;
		}
		if (player == ball.carrier && player.chooseShotMode() == 6) {
			frame += 2;
		}
		return frame;
	}

	/**
	 * Draws the players on one side of z 14981, front selecting z below it; paintCourt draws that
	 * group before the goals and the rest after. An insertion sort orders them by z, smallest
	 * first. Pass 0 draws ground markers and pass 1 the sprites, so every marker lies under every
	 * body.
	 */
	private void paintPlayers(Surface g, boolean front) {
		for (int i = 0; i < playerCount; i++) {
			sortOrder[i] = -1;
		}
		int count = 0;
		// depth-sort the players on this half of the court
		for (int side = 0; side < 2; side++) {
			for (int slot = 0; slot < teamSize; slot++) {
				int pos = 0;
				CourtPlayer player;
				if ((player = teams[side].getSlot(slot)).position.z < 14981 == front) {
					count++;
					for (; sortOrder[pos] > -1 && sortDepth[pos] < player.position.z; pos++) {
					}
					for (int k = 5; k > pos; k--) {
						sortOrder[k] = sortOrder[k - 1];
						sortDepth[k] = sortDepth[k - 1];
					}
					sortOrder[pos] = side * 3 + slot;
					sortDepth[pos] = player.position.z;
				}
			}
		}
		Rect pooled = Utility.takeRect(0, 0, 0, 0);
		for (int pass = 0; pass < 2; pass++) {
			for (int n = 0; n < count; n++) {
				int side = sortOrder[n] / 3;
				CourtPlayer player = teams[side].getSlot(sortOrder[n] % 3);
				int marker = -1;
				if (pass == 0) {
					// Markers go only to the focus, to a rival carrier, and to the pass target
					// (frame 8) while the focus carries; the focus's marker is hidden while input
					// is locked.
					if (player != focusPlayer && (player != ball.carrier || ball.carrier.side == playerSide)) {
						if (focusPlayer != ball.carrier || player != getPassTarget()) {
							continue;
						}
						marker = 8;
					} else {
						marker = markerFrame(player);
					}
				}
				worldPoint.set(player.position.x, player.height, player.position.z);
				toScreen(worldPoint, screenPoint);
				int screenX = Utility.fixedToInt(screenPoint.x);
				int screenY = Utility.fixedToInt(screenPoint.y);
				int heading = player.facingAngle;
				boolean flipped;
				if (player.mode != 6 && player.mode != 8) {
					flipped = heading >= 102944 && heading < 308831;
				} else {
					flipped = !player.attacksRight;
				}
				int anim = player.anim;
				sprites[side][anim].setFlip(flipped);
				// A mode 11 player on animation 0 holds its first frame instead of animating.
				if (player.mode == 11 && anim == 0) {
					sprites[side][anim].showFrame(0);
				} else {
					sprites[side][anim].setFrame(0, player.animStart);
					sprites[side][anim].update(matchTime);
				}
				FrameData frames;
				int offsetX = (frames = sprites[side][anim].frameData).offsetX[sprites[side][anim].frame] - 71;
				int offsetY = frames.offsetY[sprites[side][anim].frame] - 90;
				if (flipped) {
					offsetX *= -1;
				}
				if (pass == 0) {
					if (player != focusPlayer || !inputLocked) {
						sprites[side][anim].place(tmpRect, screenX + offsetX, screenY + offsetY);
						int centerX = tmpRect.x + (tmpRect.width >> 1);
						player.copyPosition(worldPoint);
						worldPoint.y = 0;
						toScreen(worldPoint, screenPoint);
						int groundY = Utility.fixedToInt(screenPoint.y);
						groundMarkers.drawFrame(g, centerX, groundY, marker);
					}
				} else if (player == ball.carrier) {
					sprites[side][anim].draw(g, screenX + offsetX, screenY + offsetY);
					// A carrier frame with a non-zero x offset also draws the ball at the frame
					// data's first anchor.
					if (frames.offsetX[sprites[side][anim].frame] != 0) {
						g.drawImage(ballImage, screenX + offsetX - frames.anchorX[0], screenY + offsetY - frames.anchorY[0]);
					}
					if (anim == 18) {
						ballSprite.setFrame(0, player.animStart);
						ballSprite.update(matchTime);
						FrameData ballFrames;
						int attachX = (ballFrames = ballSprite.frameData).attachX[ballSprite.frame];
						short attachY = ballFrames.attachY[ballSprite.frame];
						if (flipped) {
							attachX = -attachX;
						}
						// Animation 18 places the ball by the ball sprite's attach point, mirrored
						// when flipped; a zero attach point means no ball is drawn.
						if (attachX == 0 && attachY == 0) {
							ballPos.set(0, 0);
						} else {
							ballPos.set(screenX + offsetX + attachX, screenY + offsetY + attachY);
							g.drawImage(ballImage, ballPos.x, ballPos.y);
						}
					}
				} else {
					sprites[side][anim].draw(g, screenX + offsetX, screenY + offsetY);
				}
			}
		}
		Utility.returnRect(pooled);
	}

	/**
	 * States 2 and 3 draw their panel, and 6 and 7 the wipe; menu states draw nothing here, since
	 * their GameScreen draws them.
	 */
	private void paintOverlay(Surface g) {
		switch (state) {
		case 0:
		case 1:
		case 4:
		case 11:
			return;
		case 2:
		case 3:
			paintPanel(g, state);
			return;
		case 6:
		case 7: {
			// wipe transition
			int halfWidth = GameCanvas.screenWidth >> 1;
			int halfHeight = GameCanvas.screenHeight >> 1;
			int wipeX = GameCanvas.screenWidth - wipeImage.getWidth() >> 1;
			int wipeStartY = -(wipeImage.getHeight() + (wipeImage.getHeight() >> 1));
			// State 6 runs elapsed 0..600 and then holds. State 7 starts from 800 - 400, clamped
			// at 600, so the screen stays covered for 200 ms and then opens by 800 ms.
			int elapsed = (state == 7 ? 800 : 0) + Utility.elapsedMillis() - stateStart;
			if (state == 6) {
				if (elapsed > 600) {
					elapsed = 600;
				}
			} else {
				elapsed -= 400;
				if (elapsed < 600) {
					elapsed = 600;
				}
			}
			tmpRect.setBounds(-GameCanvas.screenWidth - halfWidth, 0, halfWidth << 1, halfHeight << 1);
			tmpRect2.setBounds(GameCanvas.screenWidth + halfWidth, 0, halfWidth << 1, halfHeight << 1);
			// Two screen-wide white bars slide toward each other at 4 screen widths per 1200 ms.
			// At elapsed 600 the left bar covers 0.5W..1.5W and the right bar -0.5W..0.5W, so
			// together they cover the screen and the wipe image is centred; by 1200 both have
			// left.
			int slide = (GameCanvas.screenWidth << 2) * elapsed / 1200;
			int drop = (GameCanvas.screenHeight + (wipeImage.getHeight() << 1)) * elapsed / 1200;
			tmpRect.x += slide;
			tmpRect2.x -= slide;
			int wipeY = wipeStartY + drop;
			g.fillRect(tmpRect, -1);
			g.fillRect(tmpRect2, -1);
			g.drawImage(wipeImage, wipeX, wipeY);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Nothing is drawn while loading until the first step has finished. After that, court, HUD,
	 * tutorial panel and overlay are drawn in that order, each on top of the last.
	 */
	public final void paint(Surface g) {
		if (loading) {
			if (loadProgress > 0) {
				paintLoading(g, loadProgress, dialogDirty);
			}
			return;
		}
		paintCourt(g);
		paintHud(g);
		if (GameCanvas.getSaveSlot() == 2 && tutorialDialog) {
			paintPanel(g, -1);
		}
		if (overlayActive) {
			paintOverlay(g);
		}
	}

	/**
	 * Draws the ground one buffer row at a time from the bottom, each row shifted by cameraX
	 * scaled by its height, so upper rows slide more as the camera pans. Then it draws the crowd,
	 * the centre shadow, the first player group, a loose ball, both goals with their pointers, and
	 * the second player group.
	 */
	private void paintCourt(Surface g) {
		int width = groundBuffer.getWidth();
		int height = groundBuffer.getHeight();
		int left = scrollRect.x;
		int groundTop = scrollRect.y + scrollRect.height - height;
		int rowStep = Utility.fixedDiv(1, height - 1);
		int skew = Utility.fixedDiv(cameraX, 317);
		int shift = 0;
		// draw the ground row by row with a perspective skew
		for (int row = 0; row < height; row++) {
			tmpRect.setBounds(0, height - 1 - row, width, 1);
			tmpRect2.setBounds(left, scrollRect.y + scrollRect.height - 1 - row, width, 1);
			shift = Utility.fixedMul(Utility.fixedMul(skew, row * rowStep), 102);
			tmpRect2.x = left + shift;
			g.drawRegion(groundBuffer, tmpRect2.x, tmpRect2.y, tmpRect2.width, tmpRect2.height, tmpRect.x, tmpRect.y);
		}
		// The crowd moves by parallaxScale times the camera offset less the top row's shift.
		int crowdX = (GameCanvas.screenWidth - crowdBuffer.getWidth() >> 1)
				- Utility.fixedMul(parallaxScale[variant][0], cameraX - shift);
		g.drawImage(crowdBuffer, crowdX, groundTop - crowdBuffer.getHeight());
		int shadowWidth = shadowImage.getWidth();
		int shadowHeight = shadowImage.getHeight();
		int shadowStep = Utility.fixedDiv(1, shadowHeight - 1);
		// The centre shadow shows only while the side with the ball is charged and not yet
		// boosted.
		if (!isBoosted(ballSide) && isCharged(ballSide)) {
			int shadowShift = Utility.fixedMul(Utility.fixedMul(skew, 10 * (shadowHeight >> 4) * shadowStep), 102);
			int shadowX = scrollRect.x + shadowShift + (groundBuffer.getWidth() >> 1) - (shadowWidth >> 1);
			tmpRect.setBounds(0, 0, shadowWidth, shadowHeight);
			tmpRect2.setBounds(shadowX,
					scrollRect.y + scrollRect.height - shadowHeight - (groundBuffer.getHeight() >> 1) + (shadowHeight >> 2),
					shadowWidth, shadowHeight);
			g.drawRegion(shadowImage, tmpRect2.x, tmpRect2.y, tmpRect2.width, tmpRect2.height, tmpRect.x, tmpRect.y);
		}
		paintPlayers(g, true);
		if (ball.carrier == null) {
			toScreen(ball.position, screenPoint);
			g.drawImage(ballImage, Utility.fixedToInt(screenPoint.x) - (ballImage.getWidth() >> 1),
					Utility.fixedToInt(screenPoint.y) - (ballImage.getHeight() >> 1));
		}
		pointerIcon.update(matchTime);
		int goalWidth = goalImage.getWidth();
		int goalHeight = goalImage.getHeight();
		for (int side = 0; side < 2; side++) {
			// Goals stand at ±goalRight at height 199753; side 0's is mirrored and its pointer
			// flipped.
			worldPoint.set(side == 0 ? goalRight : goalLeft, 199753, 0);
			toScreen(worldPoint, screenPoint);
			int x = screenPoint.x >> 16;
			int y = screenPoint.y >> 16;
			y -= 22;
			if (side == 0) {
				x -= goalWidth - 1 - 37;
			} else {
				x -= 37;
			}
			tmpRect.setBounds(0, 0, goalWidth, goalHeight);
			tmpRect2.setBounds(x, y, goalWidth, goalHeight);
			if (side == 0) {
				g.drawRegionFlags(goalImage, tmpRect2.x, tmpRect2.y, tmpRect2.width, tmpRect2.height, tmpRect.x,
						tmpRect.y, Integer.MIN_VALUE);
				pointerIcon.setFlip(true);
				pointerIcon.draw(g, tmpRect2.x + tmpRect.width + (goalImage.getWidth() - tmpRect.width) - 32,
						tmpRect2.y + 23);
			} else {
				g.drawRegion(goalImage, tmpRect2.x, tmpRect2.y, tmpRect2.width, tmpRect2.height, tmpRect.x, tmpRect.y);
				pointerIcon.setFlip(false);
				pointerIcon.draw(g, tmpRect2.x - (goalImage.getWidth() - tmpRect.width) + 32, tmpRect2.y + 23);
			}
		}
		paintPlayers(g, false);
	}

	private void paintNameTag(Surface g, CourtPlayer player) {
		int[] pos = new int[2];
		worldPoint.copyFrom(player.position);
		// Projects a point below floor level as the label anchor, then clamps it on screen.
		worldPoint.y = -65536;
		if (!toScreen(worldPoint, screenPoint)) {
			toScreenClamped(worldPoint, screenPoint);
		}
		nameTag = nameLabel(player, 0, screenPoint, pos);
		font.draw(g, nameTag, pos[0] - 1, pos[1] - 1);
	}

	/**
	 * Applies one direction bit change (1 left, 2 right, 4 up, 8 down). A press engages the
	 * focused player. A hold over 500 ms starts a shot when carrying, or bumps the first reachable
	 * rival when not. It then moves the focus toward one unit in the held direction. tick() calls
	 * it with bit 0 each frame so hold timing and movement stay current.
	 */
	private void applyDirection(int bit, boolean pressed) throws IOException {
		if (bit != 0 && pressed) {
			focusPlayer.controlEngaged = true;
		}
		// Before the focus is engaged, a release still clears its bit, so a key let go in that
		// time does not stay held.
		if (!focusPlayer.controlEngaged) {
			if (bit != 0 && !pressed) {
				direction &= ~bit;
			}
			return;
		}
		if (pressed) {
			direction |= bit;
		} else {
			direction &= ~bit;
		}
		// holding the action key: shoot with the ball, bump a rival without it
		if (pressTime > 0 && matchTime - pressTime > 500) {
			if (focusPlayer.mode != 6 && focusPlayer.mode != 4) {
				if (ball.carrier != null && ball.carrier == focusPlayer) {
					// In the tutorial the hold starts a dunk only at step 6 and another shot only
					// at step 2.
					if (getGameMode() != 2 || tutorialStep == 6 && focusPlayer.chooseShotMode() == 6
							|| tutorialStep == 2 && focusPlayer.chooseShotMode() != 6) {
						if (getGameMode() == 2 && focusPlayer.chooseShotMode() != 6) {
							shotDone = true;
						}
						focusPlayer.notifyEvents(1, matchTime, true, null);
						shotStart = matchTime;
						shotMeter = 0;
					}
				} else if (matchTime - pressTime > 500 && getGameMode() != 2) {
					Team rivals = teams[focusPlayer.side == 0 ? 1 : 0];
					bumpTarget = null;
					for (int i = 0; i < teamSize; i++) {
						if (focusPlayer.isNear(rivals.getSlot(i))) {
							bumpTarget = rivals.getSlot(i);
							break;
						}
					}
					if (bumpTarget != null) {
						focusPlayer.notifyEvents(65536, matchTime, true, bumpTarget);
					}
				}
			}
			// Clearing pressTime makes the hold action fire once; tutorial step 1 keeps it.
			if (tutorialStep != 1) {
				pressTime = 0;
			}
		}
		if (!inputLocked) {
			if (direction != 0) {
				// The target is one world unit from the focus: left wins over right and up over
				// down, with left lowering x and up lowering z. With no direction held, event 32
				// is sent with false.
				Vector3i leftStep = Utility.takeVec3();
				Vector3i upStep = Utility.takeVec3();
				leftStep.x = -65536;
				leftStep.y = 0;
				leftStep.z = 0;
				upStep.x = 0;
				upStep.y = 0;
				upStep.z = -65536;
				Vector3i target;
				(target = Utility.takeVec3()).copyFrom(focusPlayer.position);
				if ((direction & 0x51) != 0) {
					target.add(leftStep);
				} else if ((direction & 0xa2) != 0) {
					target.subtract(leftStep);
				}
				if ((direction & 0x34) != 0) {
					target.add(upStep);
				} else if ((direction & 0xc8) != 0) {
					target.subtract(upStep);
				}
				focusPlayer.setDestination(target);
				focusPlayer.notifyEvents(32, matchTime, true, null);
				Utility.returnVec3(leftStep);
				Utility.returnVec3(upStep);
				Utility.returnVec3(target);
				return;
			}
			focusPlayer.notifyEvents(32, matchTime, false, null);
		}
	}

	/**
	 * While no end is pending, it checks the scores only when a goal set checkEnd. When a side
	 * reaches its limit it frees the ball, finishes all units, stops the clock, grants
	 * achievements and starts a 2000 ms countdown, which opens panel 3 when it runs out.
	 */
	private void checkMatchEnd(int elapsed) throws IOException {
		if (endTimer < 0) {
			if (checkEnd) {
				int limitA = 0;
				int limitB = 0;
				switch (matchRule) {
				case 0:
				case 1:
				case 2:
				case 3:
					limitA = limitB = targetScore;
					break;
				case 4:
					// Rule 4 is relative: a side must reach the other's score plus the target,
					// capped at 99. For example, 5 to 3 with target 4 gives limits 7 and 9.
					limitA = teams[1].score + targetScore;
					limitB = teams[0].score + targetScore;
					if (limitA > 99) {
						limitA = 99;
					}
					if (limitB > 99) {
						limitB = 99;
					}
					break;
				default:
					break;
				}
				if (teams[0].score >= limitA || teams[1].score >= limitB) {
					endTimer = 2000;
					if (ball.carrier != null) {
						ball.release(ball.carrier, 0);
					}
					ball.setSides(false, false, null, null);
					ball.resetVelocity();
					teams[0].finishUnits(matchTime);
					teams[1].finishUnits(matchTime);
					clockStopped = true;
					int mode = GameCanvas.getSaveSlot();
					int scoreA = teams[0].score;
					int scoreB = teams[1].score;
					// The player wins when team 0 leads and the player is side 0, or otherwise; a
					// tie with the player on side 1 passes this test.
					if ((scoreA > scoreB) == (playerSide == 0)) {
						if ((playerSide == 0 && scoreB == 0 || playerSide != 0 && scoreA == 0) && !host.hasAchievement(16)) {
							host.unlockAchievement(16);
						}
						if (mode == 0) {
							if (!host.hasAchievement(4096)) {
								int total = 0;
								// Sums dunk column 0 over rows 0..2, team 0's players.
								for (int i = 0; i < teamSize; i++) {
									total += stats[i][0];
								}
								if (total == 0) {
									host.unlockAchievement(4096);
								}
							}
							host.countWin();
						} else if (gameData.save.level + 1 >= 10) {
							if (!host.hasAchievement(1)) {
								host.unlockAchievement(1);
							}
							if (!gameData.save.finished && !host.hasAchievement(2)) {
								host.unlockAchievement(2);
							}
							if (!gameData.save.dirty && !host.hasAchievement(8)) {
								host.unlockAchievement(8);
							}
							boolean allBeaten = true;
							// Every one of the four unlock flags except index cardIndex - 30 must
							// be set.
							for (int i = 0; i < 4; i++) {
								if (gameData.save.cardIndex - 30 != i && !gameData.save.unlocked[i]) {
									allBeaten = false;
									break;
								}
							}
							if (allBeaten) {
								host.unlockAchievement(4);
							}
						}
					}
				}
				checkEnd = false;
				return;
			}
		} else {
			endTimer -= elapsed;
			if (endTimer <= 0) {
				changeState(3);
			}
		}
	}

	/**
	 * One simulation step. It applies a queued state and updates hints and tutorial progress. It
	 * advances timers and clock (slowed during the player's dunk). It moves and collides both
	 * teams, picks the pass target, updates the ball, and handles shot-clock expiry and match end.
	 */
	public final void tick() throws IOException {
		// A queued state change waits while result panel 2 or 3 is showing.
		if (stateQueued && state != 2 && state != 3) {
			changeState(queuedState);
			stateQueued = false;
			queuedState = -1;
		}
		int elapsed = frameDelta;
		int step = frameStep;
		// Queues the pass hint once, when the ball leaves a focus that had it and no trick hint
		// was shown; a trick resets this tracking.
		if (GameCanvas.getSetting(3) != 0 && ball.carrier != null && !passHintDone) {
			if (ball.carrier == focusPlayer) {
				hadBall = true;
			} else if (ball.carrier != focusPlayer && hadBall && !hintShown) {
				queueEvent(8);
				passHintDone = true;
			} else if (ball.carrier != focusPlayer && hintShown) {
				hadBall = false;
				hintShown = false;
			}
		}
		// Tutorial step 6 finishes once the dunk happened and dunk mode 6 is over. The next
		// step opens its dialog once stepDelay has run out.
		if (tutorialStep == 6 && dunkDone && focusPlayer.mode != 6) {
			stepDone = true;
		}
		if (getGameMode() == 2) {
			// The tutorial waits out stepDelay, then opens the next step's dialog. Step 7 gets a
			// full charge so the power move can be tried.
			if (stepDelay > 0) {
				stepDelay -= frameDelta;
			} else if (stepDone) {
				tutorialStep++;
				tutorialDialog = true;
				stepDone = false;
				direction = 0;
				if (tutorialStep == 7) {
					powerCharge[focusPlayer.side] = 50000;
				}
				callout.setText(GameCanvas.getText(241 + tutorialStep), false);
			}
		}
		if (statusTimer > 0) {
			statusTimer -= frameDelta;
		}
		if (passCooldown > 0) {
			passCooldown -= frameDelta;
		}
		// slow motion while the controlled player is dunking
		if (ball.carrier == focusPlayer && focusPlayer.mode == 6) {
			// 42598/65536 ≈ 0.65 speed while the player winds up a dunk.
			elapsed = Utility.fixedMul(elapsed, 42598);
			step = Utility.fixedMul(step, 42598);
		}
		// Tap windows and name tags count down with the slowed time, so they last longer during
		// the dunk slow motion.
		if (rightTapTimer > 0) {
			rightTapTimer -= elapsed;
		}
		if (leftTapTimer > 0) {
			leftTapTimer -= elapsed;
		}
		matchTime += elapsed;
		// A looping action by the carrier stops the shot clock.
		if (ball.carrier != null && actionController.locked && actionController.isLooping()) {
			clockStopped = true;
		}
		if (actionController.locked) {
			// Once the ball is loose and its owner is out of mode 6, the locked action is
			// cancelled and the owner's mode reset.
			if (ball.carrier == null && ball.owner != null && ball.owner.mode != 6) {
				actionController.unlock();
				ball.owner.resetMode(matchTime);
			}
			actionController.advance(elapsed);
		}
		// The tutorial never runs the shot clock; elsewhere it stops at 0.
		if (GameCanvas.getSaveSlot() != 2 && !clockStopped) {
			timeLeft = Math.max(timeLeft - elapsed, 0);
		}
		// Each side's step is scaled by its speed, so a boosted side moves 1.25×: a step of 1000
		// becomes 1250.
		int stepA = Utility.fixedMul(step, speedScale[0]);
		int stepB = Utility.fixedMul(step, speedScale[1]);
		if (!powerMove) {
			teams[0].computeCosts();
			teams[1].computeCosts();
			teams[0].recordMove(focusPlayer, ball, matchTime, elapsed, stepA);
			teams[1].recordMove(focusPlayer, ball, matchTime, elapsed, stepB);
			teams[0].advanceAll(matchTime, stepA);
			teams[1].advanceAll(matchTime, stepB);
			collide(matchTime, step);
			// Runs only while side 0 has the ball. A mode 8 teammate wins at once; otherwise the
			// nearest teammate ahead of the focus's facing wins within flat distance 3355862. A
			// teammate behind is used only until one ahead is found. If nothing qualifies,
			// receiverSlot keeps its old value.
			if (ballSide == 0) {
				// pick the teammate to pass to, preferring those ahead
				int foundAhead = 0;
				int bestDistance = 3355862;
				for (int i = 0; i < teamSize; i++) {
					CourtPlayer mate;
					if ((mate = teams[ballSide].getSlot(i)) != focusPlayer && mate.mode != 13 && mate.mode != 12
							&& mate.mode != 6) {
						if (mate.mode == 8) {
							receiverSlot = i;
							break;
						}
						int ahead;
						if ((ahead = Utility.sideOf(focusPlayer.facing, mate.position) >= 0 ? 1 : 0) != 0
								|| foundAhead == 0) {
							Vector3i offset;
							(offset = Utility.takeVec3()).setDifference(mate.position, focusPlayer.position);
							int distance;
							if ((distance = offset.flatLength()) < bestDistance) {
								bestDistance = distance;
								receiverSlot = i;
							} else if (foundAhead == 0 && ahead != 0) {
								bestDistance = distance;
								receiverSlot = i;
							}
							foundAhead = ahead;
							Utility.returnVec3(offset);
						}
					}
				}
			}
		} else if (ball.carrier != null) {
			// During the power move, only the frozen update runs, and only while someone carries
			// the ball.
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < teamSize; j++) {
					teams[i].getSlot(j).update(focusPlayer, matchTime, elapsed,
							teams[i].getSlot(j).side == 0 ? stepA : stepB);
				}
			}
		}
		// The ball uses the unscaled step, so boosts do not speed it up.
		ball.step(matchTime, step);
		// When a teammate catches the ball, the focus moves to that teammate, and the receiver is
		// moved off it with wrap-around. In tutorial step 1 this catch completes the pass step.
		if (ball.notifyFlag) {
			CourtPlayer carrier;
			if ((carrier = ball.carrier) != null && carrier != focusPlayer && carrier.side == focusPlayer.side) {
				selectedSlot = carrier.slot;
				if (receiverSlot == selectedSlot && --receiverSlot < 0) {
					receiverSlot += 3;
				}
				if (getGameMode() == 2 && tutorialStep == 1 && passDone) {
					stepDone = true;
				}
				focusPlayer = carrier;
				selectedSlot = focusPlayer.slot;
			}
		}
		if (nameTagTimer > 0) {
			nameTagTimer -= elapsed;
		}
		if (rivalNameTagTimer > 0) {
			rivalNameTagTimer -= elapsed;
		}
		// For example, with shotDuration 700, 350 ms after shotStart the meter reads 50, capped at
		// 100.
		if (shotDuration > 0 && shotStart > 0 && focusPlayer.mode == 6) {
			shotMeter = Math.min((matchTime - shotStart) * 100 / shotDuration, 100);
		}
		// shot clock expired
		if (timeLeft == 0 && (ball.carrier != null && ball.carrier.mode != 6 && ball.carrier.mode != 8
				|| ball.carrier == null && ball.state != 0)) {
			CourtPlayer carrier = ball.carrier;
			actionController.unlock();
			if (carrier != null) {
				carrier.resetMode(matchTime);
			}
			// The ball restarts for the side that did not last have it, with message kind 6.
			resetPositions(1 - lastBallSide, carrier);
			showMessage(6, matchTime);
		}
		checkMatchEnd(elapsed);
		// A bit-0 call keeps hold timing and the movement target current even without new key
		// events.
		applyDirection(0, true);
		updateCamera(frameStep, true);
	}

	/**
	 * Restart with the ball for the given side. It drops the ball, resets clock and charge, and
	 * moves focus off the restart takers. It sends that side's unit 0 and wing to position and lets
	 * its centre take the ball after 2500 ms. Input locks while the player's side restarts.
	 */
	private void resetPositions(int side, CourtPlayer previous) throws IOException {
		CourtPlayer carrier;
		if ((carrier = ball.carrier) != null) {
			carrier.requestDrop();
		}
		clockStopped = true;
		resetClock(true);
		setBallSide(-1);
		CourtPlayer[] restartTakers = new CourtPlayer[2];
		for (int i = 0; i < 2; i++) {
			restartTakers[i] = teams[i].resolveChoice(side == i, matchTime);
		}
		skipFocus(restartTakers[0], restartTakers[1], restartTakers[playerSide] != null);
		receiverSlot = -1;
		Team team;
		CourtPlayer backPlayer;
		// Unit 0 runs to 131072 inside the end at courtHalfLength away from its attack direction,
		// at z 327680; the wing runs to ±sideOffset on the centre line.
		int backX = (backPlayer = (team = teams[side]).getUnit(0)).attacksRight ? -courtHalfLength + 131072
				: courtHalfLength - 131072;
		Vector3i backTarget;
		(backTarget = Utility.takeVec3()).set(backX, 0, 327680);
		backPlayer.ai.runTo(backTarget, matchTime);
		if (side == playerSide) {
			inputLocked = true;
		}
		CourtPlayer wing = team.getUnit(2);
		Vector3i wingTarget;
		(wingTarget = Utility.takeVec3()).set(backPlayer.attacksRight ? sideOffset : -sideOffset, 0, 0);
		wing.ai.runTo(wingTarget, matchTime);
		CourtPlayer center = team.getUnit(1);
		restartTakers[0] = null;
		restartTakers[1] = null;
		restartTakers[side] = center;
		// Only the restarting side's entry is filled, with its centre, and the ball waits 2500 ms
		// before it can be taken.
		ball.startHold(2500, false, false, restartTakers[0], restartTakers[1]);
		Utility.returnVec3(backTarget);
		Utility.returnVec3(wingTarget);
		// If the scorer or carrier is still the focus, it loses engagement, so it stops following
		// held keys until the next press.
		if (focusPlayer == previous && previous != null) {
			previous.controlEngaged = false;
		}
	}

	/**
	 * Writes a point 131072 beyond the court end on the side away from the player's attack
	 * direction, at z 262144 and y 65536.
	 */
	public static void goalPosition(CourtPlayer player, Vector3i out) {
		out.x = !player.attacksRight ? courtHalfLength + 131072 : -courtHalfLength - 131072;
		out.z = 262144;
		out.y = 65536;
	}

	/**
	 * Compares squared distances over the other slots of the same team; ties keep the lower slot.
	 */
	public final CourtPlayer nearestTeammate(CourtPlayer player) {
		Team team = teams[player.side];
		CourtPlayer nearest = null;
		int nearestDistance = 0;
		for (int i = 0; i < teamSize; i++) {
			CourtPlayer mate;
			if ((mate = team.getSlot(i)) != player) {
				int distance = player.squaredDistanceTo(mate.position);
				if (nearest == null || distance < nearestDistance) {
					nearest = mate;
					nearestDistance = distance;
				}
			}
		}
		return nearest;
	}

	/**
	 * A new possession (or forceReset) tells both teams. The pass receiver becomes the slot after
	 * the carrier when it is the focus's team. The shot clock runs again.
	 */
	public final void onPossession(Ball source, CourtPlayer carrier, int time) throws IOException {
		int side = carrier.side;
		// A side that keeps the ball keeps its turn unless forceReset is set.
		if (ballSide == -1 || side != ballSide || forceReset) {
			teams[side].beginTurn(source, carrier, time);
			teams[1 - side].endTurn(time);
			setBallSide(side);
			forceReset = false;
		}
		if (side == focusPlayer.side) {
			// For example, a carrier in slot 2 makes slot 0 the receiver.
			receiverSlot = (carrier.slot + 1) % 3;
		} else {
			receiverSlot = -1;
		}
		clockStopped = false;
		scored = false;
		ball.setSides(true, true, null, null);
	}

	/**
	 * messageText is a random variant from the kind's first text id, for example kind 0 picks from
	 * 16 + randomInt(3). Kind 4 keeps the previous text.
	 */
	public final void showMessage(int kind, int time) {
		// first text id and number of random variants per message kind
		int[][] texts = { { 16, 3 }, { 19, 1 }, { 20, 2 }, { 22, 1 }, { 15, 0 }, { 23, 1 }, { 24, 1 } };
		this.messageKind = kind;
		messageDeadline = time + 2000;
		if (kind != 4) {
			messageText = texts[kind][0] + Utility.randomInt(texts[kind][1]);
		}
	}

	/**
	 * Restores the 24000 ms shot clock; clearCharge also discards the possession's pending charge
	 * and boost level.
	 */
	public final void resetClock(boolean clearCharge) {
		timeLeft = 24000;
		attemptLimit = 6;
		if (clearCharge) {
			pendingCharge = 0;
			boostLevel = 0;
		}
	}

	public static void settle(CourtPlayer player) {
		Vector3i tmp = Utility.takeVec3();
		player.fillBasketDelta(true, tmp);
		Utility.returnVec3(tmp);
	}

	/**
	 * Any score at tutorial step 2 completes that step.
	 */
	public final void addScore(CourtPlayer scorer, int points, int kind, int time) {
		if (!isBoosted(scorer.side) && kind == 0) {
			Utility.randomInt(100);
		}
		teams[scorer.side].addPoints(points);
		if (getGameMode() == 2 && tutorialStep == 2) {
			stepDone = true;
		}
		showMessage(kind, time);
	}

	/**
	 * Scores at most once until onPossession or resetMatch clears scored. Kind 4 (dunk) earns combo
	 * × comboFactor, kind 1 bonusPoints, kinds 0 and 5 basicPoints. A boosted scorer adds one point
	 * per boost level, then loses the boost, and the other team is penalized by 1. Otherwise the
	 * pending charge is banked, and rule 3 scores it 0. After a basket the opponent restarts.
	 */
	public final void onGoal(Ball ball, CourtPlayer scorer, int kind, int time) throws IOException {
		if (scored) {
			return;
		}
		// Scoring while charged but not boosted queues hint event 9.
		if (isCharged(scorer.side) && !isBoosted(scorer.side) && GameCanvas.getSetting(3) != 0) {
			queueEvent(9);
		}
		int index = scorer.side * 3 + scorer.slot;
		int points = 0;
		// A dunk earns the controller's combo count times comboFactor, for example 3 × 1 = 3. Kind
		// 1 earns bonusPoints plus 4000 charge, and kinds 0 and 5 earn basicPoints plus 2000.
		if (kind == 4) {
			points = actionController.comboCount * comboFactor;
		} else if (kind != 0 && kind != 5) {
			if (kind == 1 && (points = bonusPoints) > 0) {
				addCharge(4000, 1);
			}
		} else if ((points = basicPoints) > 0) {
			addCharge(2000, 0);
		}
		if (points > 0) {
			int side = scorer.side;
			if (isBoosted(side)) {
				if (side == playerSide && pendingCharge >= boostChargeMax) {
					host.unlockAchievement(2048);
				}
				// Each boost level adds a point, for example pending 12000 gives 12000 / 6000 = 2
				// extra.
				points += pendingCharge / (boostChargeMax / 3);
				speedScale[side] = 65536;
				boostUsed[side] = true;
				teams[scorer.side == 0 ? 1 : 0].removePoints(1);
			} else {
				// Banking happens only while below 50000, so the total can go past it, for example
				// 45000 + 12000 = 57000.
				if (powerCharge[side] < 50000) {
					powerCharge[side] += pendingCharge;
				}
				if (matchRule == 3) {
					points = 0;
				}
				boostUsed[side] = false;
			}
			stats[index][2] += points;
			if (kind == 4) {
				stats[index][0]++;
			} else {
				stats[index][1]++;
			}
		}
		addScore(scorer, points, kind, time);
		resetPointer(time);
		if (scorer.side == playerSide) {
			switch (kind) {
			case 1:
				host.updateAchievement(GameCanvas.getSaveSlot(), 2, 1, true);
				break;
			case 4:
				host.updateAchievement(GameCanvas.getSaveSlot(), 3, 1, true);
				break;
			default:
				break;
			}
			if (actionController.stateIndex == 12) {
				host.updateAchievement(GameCanvas.getSaveSlot(), 4, 1, true);
			}
			// Scoring with under 2000 ms on the shot clock unlocks achievement 1024.
			if (timeLeft < 2000 && !host.hasAchievement(1024)) {
				host.unlockAchievement(1024);
			}
		}
		scored = true;
		// The other side restarts, then the next checkMatchEnd tests the new score.
		resetPositions(1 - scorer.side, scorer);
		checkEnd = true;
		if (scorer.side != playerSide) {
			controlEnabled = false;
		}
	}

	/**
	 * Tests each pair once, i < j. The first player must be able to collide, be standing, not be
	 * knocked down in the goal by tryKnockDownInGoal, and be the carrier, the focus or a player
	 * without flag 0x20. The second must be standing and meet the same carrier, focus or flag
	 * test.
	 */
	private void collide(int time, int step) throws IOException {
		CourtPlayer carrier = ball.carrier;
		for (int i = 0; i < playerCount; i++) {
			CourtPlayer first;
			if ((first = getPlayer(i)).canCollide() && !first.isKnockedDown()
					&& (first == carrier || first == focusPlayer || (first.flags & 0x20) == 0) && !first.tryKnockDownInGoal(time)) {
				for (int j = i + 1; j < playerCount; j++) {
					CourtPlayer second;
					if (!(second = getPlayer(j)).isKnockedDown()
							&& (second == carrier || second == focusPlayer || (second.flags & 0x20) == 0)) {
						first.collideWith(second, time);
					}
				}
			}
		}
	}

	public final CourtPlayer readPlayer(DataInputStream in) throws IOException {
		int id;
		// 0 means none, positive ids are team 0, negative team 1
		if ((id = in.readInt()) == 0) {
			return null;
		}
		if (id > 0) {
			return teams[0].getSlot(id - 1);
		}
		return teams[1].getSlot(-id - 1);
	}

	/**
	 * Encodes slot+1, negated for team 1, with 0 for null. For example, team 1 slot 0 is -1.
	 * readPlayer decodes it.
	 */
	public static void writePlayer(CourtPlayer player, DataOutputStream out) throws IOException {
		int id;
		if (player == null) {
			id = 0;
		} else if (player.side == 0) {
			id = player.slot + 1;
		} else {
			id = -(player.slot + 1);
		}
		out.writeInt(id);
	}

	/**
	 * Must read exactly what writeState writes, in the same order; a saved state 9 comes back as
	 * -1, play.
	 */
	public final int readState(DataInputStream in) throws IOException {
		focusPlayer = readPlayer(in);
		teams[0].readState(in);
		teams[1].readState(in);
		ball.readState(in);
		actionController.readState(in);
		for (int i = 0; i < playerCount; i++) {
			for (int j = 0; j < 6; j++) {
				stats[i][j] = in.readInt();
			}
		}
		bestPlayer = in.readInt();
		matchRule = in.readInt();
		boostUsed[0] = in.readBoolean();
		boostUsed[1] = in.readBoolean();
		speedScale[0] = in.readInt();
		speedScale[1] = in.readInt();
		powerCharge[0] = in.readInt();
		powerCharge[1] = in.readInt();
		pendingCharge = in.readInt();
		boostLevel = in.readInt();
		shotMeter = in.readInt();
		shotStart = in.readInt();
		shotDuration = in.readInt();
		chargeSide = in.readInt();
		shotMissed = in.readBoolean();
		matchTime = in.readInt();
		selectedSlot = in.readInt();
		receiverSlot = in.readInt();
		timeLeft = in.readInt();
		endTimer = in.readInt();
		ballSide = in.readInt();
		forceReset = in.readBoolean();
		clockStopped = in.readBoolean();
		scored = in.readBoolean();
		powerMove = in.readBoolean();
		playerSide = in.readInt();
		messageKind = in.readInt();
		messageDeadline = in.readInt();
		messageText = in.readInt();
		statusTimer = in.readInt();
		meterTimer = in.readInt();
		statusText = in.readShort();
		statusCharge = in.readInt();
		attemptLimit = in.readInt();
		comboFactor = in.readInt();
		basicPoints = in.readInt();
		bonusPoints = in.readInt();
		targetScore = in.readInt();
		bestPicked = in.readBoolean();
		nameTagTimer = in.readInt();
		nameTagSlot = in.readInt();
		rivalNameTagTimer = in.readInt();
		rivalNameTagSlot = in.readInt();
		state = in.readInt();
		if (state == 9) {
			state = -1;
		}
		returnState = in.readInt();
		stateStart = in.readInt();
		overlayActive = in.readBoolean();
		pressTime = in.readInt();
		rightTapTimer = in.readInt();
		leftTapTimer = in.readInt();
		difficulty = in.readInt();
		queuedEvents = in.readInt();
		handledEvents = in.readInt();
		lastEvent = in.readInt();
		loadedOnce = in.readBoolean();
		return 0;
	}

	/**
	 * Team, ball and controller state go first, then the match fields; any field added here must
	 * be added to readState at the same position.
	 */
	public final void writeState(DataOutputStream out) throws IOException {
		writePlayer(focusPlayer, out);
		teams[0].writeState(out);
		teams[1].writeState(out);
		ball.writeState(out);
		actionController.writeState(out);
		for (int i = 0; i < playerCount; i++) {
			for (int j = 0; j < 6; j++) {
				out.writeInt(stats[i][j]);
			}
		}
		out.writeInt(bestPlayer);
		out.writeInt(matchRule);
		out.writeBoolean(boostUsed[0]);
		out.writeBoolean(boostUsed[1]);
		out.writeInt(speedScale[0]);
		out.writeInt(speedScale[1]);
		out.writeInt(powerCharge[0]);
		out.writeInt(powerCharge[1]);
		out.writeInt(pendingCharge);
		out.writeInt(boostLevel);
		out.writeInt(shotMeter);
		out.writeInt(shotStart);
		out.writeInt(shotDuration);
		out.writeInt(chargeSide);
		out.writeBoolean(shotMissed);
		out.writeInt(matchTime);
		out.writeInt(selectedSlot);
		out.writeInt(receiverSlot);
		out.writeInt(timeLeft);
		out.writeInt(endTimer);
		out.writeInt(ballSide);
		out.writeBoolean(forceReset);
		out.writeBoolean(clockStopped);
		out.writeBoolean(scored);
		out.writeBoolean(powerMove);
		out.writeInt(playerSide);
		out.writeInt(messageKind);
		out.writeInt(messageDeadline);
		out.writeInt(messageText);
		out.writeInt(statusTimer);
		out.writeInt(meterTimer);
		out.writeShort(statusText);
		out.writeInt(statusCharge);
		out.writeInt(attemptLimit);
		out.writeInt(comboFactor);
		out.writeInt(basicPoints);
		out.writeInt(bonusPoints);
		out.writeInt(targetScore);
		out.writeBoolean(bestPicked);
		out.writeInt(nameTagTimer);
		out.writeInt(nameTagSlot);
		out.writeInt(rivalNameTagTimer);
		out.writeInt(rivalNameTagSlot);
		// during a wipe transition save the state it leads to
		if (state != 6 && state != 7) {
			out.writeInt(state);
		} else {
			out.writeInt(state == 6 ? nextState : pendingState);
		}
		out.writeInt(returnState);
		out.writeInt(stateStart);
		out.writeBoolean(overlayActive);
		out.writeInt(pressTime);
		out.writeInt(rightTapTimer);
		out.writeInt(leftTapTimer);
		out.writeInt(difficulty);
		out.writeInt(queuedEvents);
		out.writeInt(handledEvents);
		out.writeInt(lastEvent);
		out.writeBoolean(loadedOnce);
	}

	/**
	 * Runs when a loaded game closes the menu: clears units, win flags and clocks, then sets up a
	 * fresh match with resetMatch.
	 */
	private void restart(int now) throws IOException {
		teams[0].resetUnits();
		teams[1].resetUnits();
		teams[0].won = false;
		teams[1].won = false;
		lastFrameMs = now;
		frameDelta = 0;
		matchTime = 0;
		exitRequested = false;
		bestPicked = false;
		powerMove = false;
		pressTime = 0;
		resetMatch();
	}

	/**
	 * Queues a hint only when setting 3 is on and the event was never handled; for example event 8
	 * sets bit 256.
	 */
	public final void queueEvent(int event) {
		if (GameCanvas.getSetting(3) != 0 && (handledEvents & 1 << event) == 0) {
			queuedEvents |= 1 << event;
		}
	}

	/**
	 * Each queued bit is marked handled and cleared, recorded as lastEvent, and opens state 8 with
	 * that event's menu.
	 */
	private void flushEvents() throws IOException {
		for (int i = 0; i < 10; i++) {
			if ((queuedEvents & 1 << i) != 0) {
				handledEvents |= 1 << i;
				queuedEvents &= ~(1 << i);
				lastEvent = i;
				changeState(8);
			}
		}
	}

	/**
	 * Runs on the loader thread. The host starts or restores the match before loading is cleared,
	 * so the UI thread shows the loading screen until the match is ready.
	 */
	public final void finishLoading() {
		loadedOnce = true;
		if (!started) {
			started = true;
		}
		splashImage = null;
		loadingPanel = null;
		iconUp = null;
		iconDown = null;
		host.startOrRestoreMatch();
		loading = false;
	}

	/**
	 * Maps a world point to pixels in the 707-pixel court image. Depth from z is mapped to screen
	 * y by two linear pieces that meet at depth 32768. The horizontal scale blends the near and
	 * far factors by depth, x is centred on 353, and x takes the same camera skew as paintCourt's
	 * ground rows. Height then moves y up.
	 */
	private void project(Vector3i point, Rect out) {
		int rowStep = Utility.fixedDiv(1, 139);
		int skew = Utility.fixedDiv(cameraX, 317);
		int nearScale = 14876672;
		int farScale = 20054016;
		int depth;
		int screenY;
		if ((depth = Utility.fixedMul(point.z + courtDepth, 4300)) > 32768) {
			screenY = Utility.fixedMul(depth - 32768 << 1, 37095) + 28440;
		} else {
			screenY = Utility.fixedMul(depth << 1, 28440);
		}
		int scale = Utility.fixedMul(Utility.fixedMul(nearScale, 65536 - depth) + Utility.fixedMul(farScale, depth),
				5119);
		out.x = 353 + Utility.fixedToIntRounded(Utility.fixedMul(point.x, scale));
		out.y = 16 + Utility.fixedToIntRounded(Utility.fixedMul(screenY, 7012352));
		out.width = 4;
		out.height = 4;
		int shift = Utility.fixedMul(Utility.fixedMul(skew, (140 - out.y) * rowStep), 102);
		out.x += shift;
		out.y -= Utility.fixedToIntRounded(Utility.fixedMul(point.y, 1247081));
	}

	/**
	 * Converts to screen pixels through the view offset, the camera and a 97-row offset, stores
	 * them in fixed point, and reports whether the point lands on screen.
	 */
	private boolean toScreen(Vector3i point, Vector2i out) {
		project(point, projRect);
		int x = projRect.x + viewRect.x - cameraX;
		int y = projRect.y + (viewRect.y + 97);
		out.x = x << 16;
		out.y = y << 16;
		if (x >= 0 && y >= 0 && x < GameCanvas.screenWidth && y < GameCanvas.screenHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Same projection, but clamped to the screen edges, and it always returns true.
	 */
	private boolean toScreenClamped(Vector3i point, Vector2i out) {
		project(point, projRect);
		int x = projRect.x + viewRect.x - cameraX;
		int y = projRect.y + (viewRect.y + 97);
		out.x = Utility.clamp(x, 0, GameCanvas.screenWidth - 1) << 16;
		out.y = Utility.clamp(y, 0, GameCanvas.screenHeight - 1) << 16;
		return true;
	}

	/**
	 * The save slot doubles as the mode: slot 1 has career rounds and slot 2 is the tutorial.
	 */
	public final int getGameMode() {
		return GameCanvas.getSaveSlot();
	}

	/**
	 * Shows the tag for 1000 ms, using the player or rival timer by side.
	 */
	public final void showNameTag(CourtPlayer player) {
		if (player.side == playerSide) {
			nameTagTimer = 1000;
			nameTagSlot = player.slot;
			return;
		}
		rivalNameTagTimer = 1000;
		rivalNameTagSlot = player.slot;
	}

	/**
	 * Steals go to column 4; in tutorial step 3 a steal completes the step after a 1000 ms delay.
	 */
	public final void countSteal(CourtPlayer player) {
		stats[player.side * 3 + player.slot][4]++;
		if (getGameMode() == 2 && tutorialStep == 3) {
			stepDone = true;
			stepDelay = 1000;
		}
	}

	/**
	 * Assists go to column 3, and the player's assists also update achievement category 1.
	 */
	public final void countAssist(CourtPlayer player) {
		stats[player.side * 3 + player.slot][3]++;
		if (player.side == playerSide) {
			host.updateAchievement(GameCanvas.getSaveSlot(), 1, 1, true);
		}
	}

	public final void addStat(int index, int column, int amount) {
		stats[index][column] += amount;
	}

	public final void startPassCooldown() {
		passCooldown = 1000;
	}

	/**
	 * True beyond goalLine - 16384 along x, that is past 717606, and within goalHalfWidth of the
	 * centre line along z.
	 */
	public static boolean isInGoal(Vector3i point) {
		if (Math.abs(point.x) > goalLine - 16384 && Math.abs(point.z) < goalHalfWidth) {
			return true;
		}
		return false;
	}

	public final void setBallSide(int side) {
		this.ballSide = side;
		if (side != -1) {
			lastBallSide = side;
		}
	}

	public final EventQueue getAnimEvents(int anim) {
		return animEvents[anim];
	}

	public final Team getOpponents(CourtPlayer player) {
		return teams[1 - player.side];
	}

	public final Team getTeam(CourtPlayer player) {
		return teams[player.side];
	}

	public final Team getTeamAt(int side) {
		return teams[side];
	}

	public final Team getPlayerTeam() {
		return teams[playerSide];
	}

	/**
	 * Indices 0..2 are team 0's slots and 3..5 team 1's, matching the stats rows.
	 */
	public final CourtPlayer getPlayer(int index) {
		int side;
		int slot;
		if (index < 3) {
			side = 0;
			slot = index;
		} else {
			side = 1;
			slot = index - 3;
		}
		return teams[side].getSlot(slot);
	}

	public final void setExit(boolean exitRequested, boolean exitConfirmed) {
		this.exitRequested = exitRequested;
		this.exitConfirmed = exitConfirmed;
	}

	public final boolean hasWinner() {
		if (!teams[0].won && !teams[1].won) {
			return false;
		}
		return true;
	}

	public final void onHide() throws IOException {
		GameCanvas.stopMusic();
	}

	/**
	 * Returning to the screen during play opens the pause overlay.
	 */
	public final void onShow() throws IOException {
		if (!loading && state == -1 || !loading && !overlayActive) {
			changeState(0);
		}
	}
}
