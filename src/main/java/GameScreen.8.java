import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas for the race and its menus. Most state is static and shared with the midlet; lists
 * such as screenBuffer keep their next free position in word 0, and the sprite entries added here
 * lie 14 ints apart.
 */
public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	int mode;
	public LeMansMidletMerged midlet;

	public int[] carStates;
	public int[] carSpeeds;
	public int cameraX2;
	public int cameraZ;
	public int cameraYaw;

    protected boolean running = true;
    int cameraX3;
    int cameraY3;
    boolean paused = false;
    protected long lastTime;
    boolean blocked;
    boolean loaded;
    public static String statusText = "";
    boolean dirty;
	public int frameCount2;
	long elapsed;

	public int flags;
	int focusSprite = -1;

	/**
	 * Matched to mimeTypes by index; the last extension has no MIME type entry.
	 */
	static final String[] fileExtensions = { "mid", "wav", "amr", "mmf", "spf", "mp3", "bin" };
	static final String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf",
		"audio/mpeg" };
	public Player[] players;
	public static int currentTrack = -1;
	public int[] blockHeader;
	public int blockId;
	public int blockArg;
	public int[] menuItems;
	public int[] carSprites;
	public int carCount;
	public int[] pageTable;
	static final byte[] trnsChunk = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
	static GameScreen instance;
	public static int[] palette;
	public static Image[][] images;
	static int frameIndex;
	public static int frameCounter;
	public static int bgSceneIndex;
	public static int hudSceneIndex;
	public static int overlaySceneIndex;
	public static int counter2;
	public static int rightFlagSprite;
	static int headerOffset;
	static int footerOffset;
	public static int distance = 0;
	public static int[] pathData;
	public static short[] heightMap;
	public static int[] displayList;
	public static int camX;
	public static int camY;
	public static int camZ;
	public static int cameraY;
	public static int cameraX;
	public static int bottomBound;
	static int bgSpriteIndex;
	static int hudSpriteIndex;
	static boolean soundLocked = false;
	public static int projX;
	public static int coinCount;
	static int probeResult;
	int pendingAction = -1;

	static boolean gameOver = false;
	static int textWidth = 503;
	/**
	 * Indexes 0 to 14 are read in this class; loadGame and drawState rely on that fixed layout.
	 */
	static final int[] counters = new int[15];
	public static int[] sceneOffsets;
	public static int[] bonuses;
	static int playerSlot;
	static int coinSlot;
	static int rightBrakeSlot;
	static int centerSlot;
	static int bulletSlotA;
	static int bulletSlotB;
	static int bulletSlotC;
	static int[] hudCoords;
	static int iconSpriteA;
	static int iconSpriteB;
	static int brakeTimer;
	static int markerB;
	static int fireAccum;
	static int markerD;
	static int markerE;
	static int bannerTimer;
	static int frameCount;
	static short[] cellTable;
	public static int bufferWidth;
	public static int bufferHeight;
	static int clockTicks;
	static int levelOnes;
	static int scoreTens;
	static int minuteOnes;
	static int bonusTens;
	static int lineTens;
	static int lineOnes;
	static int carSpawnX;
	static int carSpawnY;
	static int carSpawnZ;
	static int enemyBase;
	static int[] enemyLimitX;
	static int[] enemyOffsetX;
	static int[] enemyTimers;
	static boolean debugMode2 = false;
	static short[] animTable;
	static short[] animLimits;
	static int rootSprite;
	public static int[] spriteSetA;
	public static int[] spriteSetB;
	public static int[] spriteSetC;
	public static int[] engineSounds;
	public static int[] imageIds;
	public static int[] dashFrames;
	public static int[] layoutB;
	public static int[] menuSprites;
	static int lastAction = -1;
	static boolean active = false;
	static int[] accelTable;
	static int[] animTableB;
	static int[] animTableC;
	static int[] effectTable;
	static int cameraShift;
	static int bonusPoints;
	static int[] gearRatios;
	static int coinCount2;
	static int lastScoreA;
	static int lastScoreB;
	static int dialogSlot;
	static int gridY;
	boolean autoPilot = false;
	int frameSkip = 0;
	int nextSegment;
	int stepY;
	static int autoPilotTimer;
	int introState = 0;
	int buttonIdA;
	int buttonIdB;
	boolean exitRequested = false;
	LeMansMidletMerged host;
	static int[] activeBuffer;
	static int activeCount = 0;
	static int frontBuffer;
	static int menuEnd;
	static int nestLevel = 1;
	static int[] activeBuffer2;
	static int[] mainBuffer;
	static int[] screenBuffer;
	static int[] offscreenBuffer = new int[1024];
	public static boolean decoding = false;
	boolean redrawNeeded = false;
	static int drawMode = 0;
	static int carMaxSpeed;
	static int bonusLaps;
	static int playerZ;
	static int bonusTime;
	static int heading;
	static int gameState = 0;
	static int boostLevel = 0;
	static int scoreCount = 0;
	static int selectionD = 0;
	static int lastSurfaceType = -1;
	static int elapsedMs2;
	static int highlightB;
	static int highlightC;
	static int highlightD;
	static int highlightE;
	static int highlightF;
	static int highlightG;
	static int highlightH;
	static int highlightI;
	static int highlightJ;
	static int highlightK;
	static int shiftPhase = 0;
	int[] hudIndices;
	int[] hintCoords;
	static int levelSprite;
	public static byte[] indexData;
	public static byte[] imageData;
	public static byte[][] imageFrames;
	public static int[] decodedData;
	public Image bufferImage;
	static int[] hudRows;
	public static int decodeOffset = 0;
	public static int frameSkip2 = 0;

	public static void setPaused(boolean on) {
		// An empty HUD range (showHud was false in loadGame) returns here without touching
		// soundLocked, and the do-while below needs at least one entry.
		if (lastScoreA == lastScoreB) {
			return;
		}
		soundLocked = !on;
		if (screenBuffer == null) {
			return;
		}
		// Walks only the entries added between lastScoreA and lastScoreB. Each entry's upper 16
		// bits give its length, so a zero length would stop the walk from advancing.
		int pos = lastScoreA;
		do {
			int size = screenBuffer[pos];
			if (on) {
				screenBuffer[pos + 4] |= 1;
			} else {
				screenBuffer[pos + 4] &= ~1;
			}
			pos += size >> 16;
		} while (pos < lastScoreB);
	}

	int interpolateTrack(int x, int y, int index) {
		// heightMap holds 9-short records, so index must be a record start. The last record pairs
		// with the first one.
		int next = index + 9;
		if (next >= heightMap.length) {
			next = 0;
		}
		locateOnTrack(x, y, next);
		int slope = (heightMap[next + 1] - heightMap[index + 1]) << 5;
		// Turns probeResult into a 0..256 weight when probeResult is 0..1024. For example, 512
		// gives 128, half of the slope.
		int scale = (1024 - probeResult) >> 2;
		int result = (heightMap[index + 1] << 5) + (slope * scale >> 8);
		// Angles are 16-bit values shifted into an 18-bit circle of 262144 units, so 131072 is
		// half a turn.
		int baseAngle = (heightMap[index + 3] & 0xFFFF) << 3;
		int angleDiff = ((heightMap[next + 3] & 0xFFFF) << 3) - baseAngle;
		// take the shorter way around the full circle
		if (angleDiff < 0) {
			// For example, base 250000 and next 10000 give -240000, which becomes +22144, the
			// forward path across zero.
			if (angleDiff <= -131072) {
				angleDiff = -(-262144 - angleDiff);
			}
		} else if (angleDiff >= 131072) {
			angleDiff = -(262144 - angleDiff);
		}
		// + binds tighter than &, so the whole sum is wrapped into 0..0x3FFFF. This also sets
		// shiftPhase as a side result.
		shiftPhase = baseAngle + (angleDiff * scale >> 8) & 0x3FFFF;
		return result;
	}

	void loadHeader() {
		// Reads 24-bit big-endian values at fixed offsets, so imageData must hold at least 105
		// bytes.
		screenBuffer[hudSceneIndex + 9] = ((imageData[99] & 0xFF) << 16 | (imageData[100] & 0xFF) << 8 | imageData[101] & 0xFF);
		footerOffset = ((imageData[0] & 0xFF) << 16 | (imageData[1] & 0xFF) << 8 | imageData[2] & 0xFF);
		headerOffset = ((imageData[102] & 0xFF) << 16 | (imageData[103] & 0xFF) << 8 | imageData[104] & 0xFF);
		int colour = (imageData[66] & 0xFF) << 16 | (imageData[67] & 0xFF) << 8 | imageData[68] & 0xFF;
		setAmbientLevel(colour);
		int green = colour >> 8 & 0xFF;
		// The fourth sprite added under the player in loadGame.
		int slot = playerSlot + 42;
		if (green < 160) {
			screenBuffer[slot + 4] = 1;
		} else {
			screenBuffer[slot + 4] = 0;
		}
	}

	public void setupScreen() {
		resetStage();
		if (!isPaused()) {
			unloadGroup(177, true);
			reloadStage();
			loadGroup(219);
			if (mainBuffer == null) {
				// Built once. Word 0 starts at 1 because it holds the list's next free position.
				mainBuffer = new int[768];
				mainBuffer[0] = 1;
			}
			activeBuffer2 = mainBuffer;
			frontBuffer = activeBuffer2[0];
			resetList(activeBuffer2, 0, false);
			loadLayout(activeBuffer2, 236);
			startCourse(222, -1);
		} else {
			activeBuffer2 = screenBuffer;
			frontBuffer = activeBuffer2[0];
		}
		activeCount = activeBuffer2[0];
	}

	public void showMenu() {
		unloadGroup(219, true);
	}

	public void drawState(int state, int[] info) {
		int flags = info[1];
		// A top-level state drops nested menus back to the base layout. After the pop, nestLevel
		// is 0 and then becomes 1 below.
		if ((flags & 0x10000) == 0 && nestLevel > 0) {
			nestLevel = 1;
			popBuffer(false);
		}
		nestLevel++;
		if ((flags & 0x40000000) != 0) {
			hudIndices = loadLayout(activeBuffer2, info[0]);
		}
		if ((flags & 3) != 0) {
			int textY = info[4];
			// Message id is offset by counters[12] - 1, capped at +3.
			if (blockId == 304) {
				if (counters[12] > 3) {
					textY += 3;
				} else {
					textY += counters[12] - 1;
				}
			}
			addText(activeBuffer2, 0, 0, hudIndices[3], getMessage(textY), 16777215, 1, 0, 1);
			addClip(activeBuffer2, 0, 0, 0, 240, 320, 1);
		}
		if ((flags & 0x20000) != 0) {
			menuEnd = addBox(activeBuffer2, 0, 0, hudIndices[3], 240, getTextHeight(1) + 4, 2264063, 1);
			int y = 2;
			int spare = 0;
			// Each row uses 4 ints from offset 4: message, flags, list position of the row label,
			// and setting index. drawOption depends on slot base+2 being filled before the label
			// is added.
			for (int row = 0; row < blockHeader[2]; row++) {
				int base = 4 + row * 4;
				blockHeader[base + 2] = activeBuffer2[0];
				int align = 20;
				int x = 2;
				if ((blockHeader[base + 1] & 0x10000) != 0) {
					align = 17;
					x = 100;
				}
				addText(activeBuffer2, x, y, hudIndices[3], getMessage(blockHeader[base + 0]), 16777215, 1, align, 1);
				if ((blockHeader[base + 1] & 0x20000) != 0) {
					addText(activeBuffer2, 201, y, hudIndices[3], getMessage(602), 16777215, 1, 24, 1);
					drawOption(row);
				}
				y += getTextHeight(1);
				y += 4;
			}
		}
		if ((flags & 0x10000) == 0 && nestLevel > 0) {
			hintCoords = loadLayout(activeBuffer2, 234);
		}
		refreshList(activeBuffer2);
		coinCount2 = 401;
		redrawNeeded = true;
		switch (state) {
			case 148:
				exitRequested = true;
				break;
			case 216:
				int slot = hudIndices[6];
				// Hides each of 12 rows whose bit in counters[13] is clear. The row entries lie 14
				// ints apart.
				for (int n = 0; n < 12; n++) {
					if ((counters[13] & (1 << n)) == 0) {
						activeBuffer2[slot + 9] = 0;
						blockHeader[4 + 4 * n + 3] = 0;
					}
					slot += 14;
				}
				break;
			case 292:
				// Prints the stage as two digits, a colon, then two more digits, as set in
				// loadGame.
				setText(activeBuffer2, hudIndices[0],
						new StringBuffer().append(getMessage(411)).append(" ").append(Integer.toString(levelOnes))
								.append(Integer.toString(scoreTens)).append(":").append(Integer.toString(minuteOnes))
								.append(Integer.toString(bonusTens)).toString());
				setText(activeBuffer2, hudIndices[1], new StringBuffer().append(getMessage(413)).append(highlightC).toString());
				setText(activeBuffer2, hudIndices[2],
						new StringBuffer().append(elapsedMs2 * textWidth >> 16).append(" ").append(getMessage(414))
								.toString());
				setText(activeBuffer2, hudIndices[3],
						new StringBuffer().append(elapsedMs2 * 9 / heightMap.length).append(" ").append(getMessage(415))
								.toString());
				if (counters[2] < 12) {
				} else {
					resetStage();
					showPopup(13, 1, 0, 1073742336);
					refreshList(activeBuffer2);
				}
				break;
			case 320:
				gridY = activeCount;
				dialogSlot = hudIndices[3];
				selectCourse(226);
				markList(activeBuffer2, activeCount);
				addTrigger(activeBuffer2, 427);
				highlightK = 0;
				playerSlot = addSprite(activeBuffer2, 0, 0, 0, 0, 991, 917761, 0);
		}
		activeBuffer = activeBuffer2;
		resetList(offscreenBuffer, 0, false);
	}

	public void popBuffer(boolean on) {
		// true clears the whole list from frontBuffer; false keeps the base layout up to
		// activeCount.
		if (on) {
			resetList(activeBuffer2, frontBuffer, false);
		} else {
			resetList(activeBuffer2, activeCount, false);
		}
		// nestLevel never goes below 0.
		if (nestLevel < 1) {
			return;
		}
		nestLevel--;
	}

	public void loadGame(boolean showHud, boolean placeSprites, boolean restoreState) {
		int level = counters[2];
		mainBuffer = null;
		setVolume(5);
		host.unloadAll();
		if (level < 12 && LeMansMidletMerged.nextRandom(10) > 7) {
			// Both replacement values set 0x40000000, which later adds the enemy nodes. A low
			// nibble of 2 stays 2; anything else becomes 4 with 0x20000000 also set.
			if ((counters[3] & 15) == 2) {
				counters[3] = 1073741826;
			} else {
				counters[3] = 1610612740;
			}
		}
		levelSprite = engineSounds[counters[1]];
		if (restoreState) {
			// pendingAction is 5 only while ensureLoaded runs.
			pendingAction = 5;
			ensureLoaded(levelSprite, 0);
			pendingAction = -1;
		}
		stop2();
		resetSelection();
		setVolume(9);
		dashFrames = LeMansMidletMerged.readIntArray(84);
		layoutB = LeMansMidletMerged.readIntArray(85);
		spriteSetB = LeMansMidletMerged.readIntArray(124);
		spriteSetA = LeMansMidletMerged.readIntArray(125);
		spriteSetC = LeMansMidletMerged.readIntArray(126);
		cellTable = LeMansMidletMerged.readShortArray(9);
		debugMode2 = false;
		setVolume(10);
		loadTrackData();
		setVolume(15);
		menuSprites = LeMansMidletMerged.readIntArray(129);
		gameOver = false;
		carMaxSpeed = 0;
		drawMode = 1;
		effectTable = LeMansMidletMerged.readIntArray(50);
		accelTable = LeMansMidletMerged.readIntArray(78);
		animTableB = LeMansMidletMerged.readIntArray(79);
		animTableC = LeMansMidletMerged.readIntArray(80);
		gearRatios = LeMansMidletMerged.readIntArray(81);
		highlightE = 0;
		cameraShift = 0;
		bonusPoints = 0;
		highlightF = 0;
		highlightG = 0;
		highlightH = 0;
		highlightI = 0;
		setVolume(18);
		screenBuffer = new int[4500];
		resetList(screenBuffer, 0, false);
		setVolume(19);
		initList(screenBuffer);
		setupHud(16777215, 0);
		onShow();
		setVolume(25);
		if (placeSprites) {
			if (counters[2] == 14) {
				placeObjects(-1);
			} else {
				placeObjects(-1);
			}
		}
		setVolume(30);
		loadLevel(counters[3]);
		setVolume(40);
		if ((getMode() & 0xFFF) != 5) {
			int sprite1 = displayList[bgSceneIndex + 6];
			int sprite2 = displayList[counter2 + 6];
			int sprite3 = displayList[rightFlagSprite + 6];
			int startX = -100;
			int element = addSprite(offscreenBuffer, startX, 161, 0, 0, sprite1, 917761, 1);
			addSprite(offscreenBuffer, startX + offscreenBuffer[element + 7], 161, 0, 0, sprite1, 917761, 1);
			buttonIdA = addSprite(offscreenBuffer, 259, 0, element, 0, sprite2, 917761, 1);
			buttonIdB = addSprite(offscreenBuffer, 303, 7, element, 0, sprite3, 917761, 1);
			introState = 1;
			// wait until the intro state is changed elsewhere
			while (introState == 1) {
				Thread.yield();
			}
		}
		setVolume(45);
		// For example, stage 7 gives 14, split into the digits 1 and 4.
		int score = counters[2] * 2;
		levelOnes = score / 10;
		scoreTens = score % 10;
		minuteOnes = 0;
		bonusTens = 0;
		clockTicks = 0;
		int bonus = counters[14];
		lineTens = bonus / 10;
		lineOnes = bonus % 10;
		setCenter(120, 231);
		setVolume(47);
		if (level < 12 && restoreState) {
			boostLevel = counters[5];
			scoreCount = counters[6];
			gameState = 0;
			lastSurfaceType = -1;
			elapsedMs2 = counters[4];
			highlightB = 0;
			highlightC = counters[12];
			highlightD = counters[7];
			bonusPoints = counters[8];
			// Returns to a record index inside heightMap. It lands on a record start only if the
			// length is a multiple of 9.
			selectionD = elapsedMs2 * 9;
			while (selectionD >= heightMap.length) {
				selectionD -= heightMap.length;
			}
			bonusLaps = counters[9];
			playerZ = interpolateTrack(bonusLaps, bonusTime, selectionD);
			bonusTime = counters[10];
			heading = counters[11];
			distance = selectionD;
			cameraX = heading;
			cameraY = shiftPhase;
			updateCamera();
			setCamera(bonusLaps, playerZ + 448, bonusTime, 512);
		} else {
			distance = 0;
			camX = 0;
			camY = 0;
			camZ = 0;
			cameraY = 0;
			cameraX = 0;
			updateCamera();
		}
		setVolume(50);
		buildScene();
		int bannerSlot = addNode(screenBuffer, 590144);
		screenBuffer[bannerSlot + 4] = 1;
		rootSprite = bannerSlot;
		setVolume(60);
		// playerSlot -1 marks "no player car". The check at the end of this method skips player
		// setup for it.
		if (!restoreState || (counters[3] & 0x8000000) != 0) {
			playerSlot = -1;
		} else {
			// These four sprites must be added in this order: loadHeader and the end of this
			// method address them as playerSlot, +14, +28 and +42.
			playerSlot = addSprite(screenBuffer, 0, 0, 0, 10, levelSprite, 917761, 1);
			addSprite(screenBuffer, 0, 0, playerSlot, 0, levelSprite, 917761, 1);
			addSprite(screenBuffer, 0, 0, playerSlot, 20, levelSprite, 917761, 1);
			addSprite(screenBuffer, 0, 0, playerSlot, dashFrames[4], 251, 917761, 0);
			clearBarriers(boostLevel);
			coinSlot = addSprite(screenBuffer, 0, 0, playerSlot, 0, 261, 917761, 0);
			anchorElement(screenBuffer, coinSlot, 0, screenBuffer[coinSlot + 8] >> 1, playerSlot, 84);
			rightBrakeSlot = addSprite(screenBuffer, 0, 0, playerSlot, 0, 271, 917761, 0);
			anchorElement(screenBuffer, rightBrakeSlot, 0, screenBuffer[rightBrakeSlot + 8] >> 1, playerSlot, 84);
			centerSlot = addSprite(screenBuffer, 0, 0, playerSlot, 0, 281, 917761, 0);
			anchorElement(screenBuffer, centerSlot, 0, 0, playerSlot, 84);
			hudCoords = new int[] { screenBuffer[coinSlot + 1], screenBuffer[coinSlot + 2], screenBuffer[rightBrakeSlot + 1],
					screenBuffer[rightBrakeSlot + 2], screenBuffer[centerSlot + 1], screenBuffer[centerSlot + 2] };
			iconSpriteA = addSprite(screenBuffer, 0, 0, 0, 0, 291, 917761, 0);
			iconSpriteB = addSprite(screenBuffer, 0, 0, 0, 0, 291, 917761, 0);
		}
		setVolume(70);
		loadGroup(140);
		setVolume(75);
		int stage = counters[2];
		if (stage < 12) {
			saveSlot(0);
			if (counters[1] >= 4) {
				drawPair(spriteSetB[counters[12] - 1], spriteSetC[counters[12] - 1]);
			} else {
				drawPair(spriteSetA[counters[12] - 1], spriteSetC[counters[12] - 1]);
			}
		} else if (stage == 14) {
			drawPair(imageIds[counters[1]], imageIds[counters[1]]);
		} else {
			drawPair(imageIds[LeMansMidletMerged.nextRandom(8)], imageIds[LeMansMidletMerged.nextRandom(8)]);
		}
		setVolume(85);
		carSpawnX = pathData[12];
		carSpawnY = 0;
		carSpawnZ = pathData[13];
		initOpponentPosition();
		setVolume(87);
		// lastScoreA and lastScoreB bracket the HUD rows so setPaused can toggle just those.
		lastScoreA = screenBuffer[0];
		if (showHud) {
			hudRows = loadLayout(screenBuffer, 246);
		}
		lastScoreB = screenBuffer[0];
		setVolume(90);
		if ((counters[3] & 0x40000000) != 0) {
			enemyTimers = new int[30];
			enemyLimitX = new int[30];
			enemyOffsetX = new int[30];
			for (int k = 0; k < 30; k++) {
				enemyTimers[k] = LeMansMidletMerged.nextRandom(20);
			}
			enemyBase = screenBuffer[0];
			int spawnY = 24;
			// Y steps 24, 48 ... 240 and then wraps to 24, so the 30 nodes share 10 rows.
			for (int j = 0; j < 30; j++) {
				int slot2 = addNode(screenBuffer, 655619);
				screenBuffer[slot2 + 7] = 0;
				screenBuffer[slot2 + 2] = 321;
				screenBuffer[slot2 + 1] = spawnY;
				screenBuffer[slot2 + 4] = 1;
				spawnY += 24;
				if (spawnY > 240) {
					spawnY = 24;
				}
				enemyLimitX[j] = 320;
			}
		} else {
			enemyBase = 0;
		}
		setVolume(95);
		initSlotMap();
		setVolume(96);
		cameraShift = 0;
		highlightE = 0;
		brakeTimer = -1;
		markerB = -1;
		fireAccum = 0;
		markerE = -1;
		highlightJ = -1;
		bannerTimer = -1;
		frameCount = 0;
		setVolume(97);
		loadHeader();
		setVolume(98);
		gridY = screenBuffer[0];
		dialogSlot = loadLayout(screenBuffer, 239)[3];
		setVolume(100);
		updateSpriteLayout();
		active = true;
		autoPilotTimer = 75;
		frameSkip = 3;
		nextSegment = selectionD + 9;
		stepY = 4;
		autoPilot = true;
		addTrigger(screenBuffer, 501);
		updateCarPosition();
		// Not run when playerSlot is -1.
		if (playerSlot > 0) {
			screenBuffer[playerSlot + 9] = 10 + dashFrames[4];
			setViewTransform(bonusLaps, playerZ, bonusTime);
			moveElement(screenBuffer, playerSlot, projX, coinCount, 20);
			screenBuffer[playerSlot + 14 + 9] = dashFrames[4];
			screenBuffer[playerSlot + 28 + 9] = dashFrames[4];
			screenBuffer[playerSlot + 42 + 9] = dashFrames[4];
		}
		resetList(offscreenBuffer, 0, false);
		host.unloadAll();
	}

	public void drawPair(int first, int second) {
		// second is added before first.
		addTrackObject(second, 0, 0, 0, 0);
		addTrackObject(first, 0, 0, 0, 0);
	}

	void loadLevel(int index) {
		int[] info = loadLayout(displayList, sceneOffsets[index & 7]);
		hudSceneIndex = info[0];
		frameCounter = info[1];
		bgSpriteIndex = displayList[frameCounter + 6];
		bgSceneIndex = info[2];
		hudSpriteIndex = displayList[bgSceneIndex + 6];
		counter2 = info[3];
		rightFlagSprite = info[4];
		overlaySceneIndex = info[5];
		setVolume(33);
		if ((index & 0x4000000) != 0) {
			// Sets fields 5 and 6 of the second height record. The value is 13 when counters[12]
			// exceeds 3, otherwise 12.
			short len = 12;
			if (counters[12] > 3) {
				len++;
			}
			int base = 9;
			heightMap[base + 5] = len;
			heightMap[base + 6] = 0;
		}
		if ((index & 0x10000000) != 0) {
			// Clears the +4 word of every entry from info[5] to the list end.
			for (int pos = info[5]; pos < displayList[0]; pos += displayList[pos] >> 16) {
				displayList[pos + 4] = 0;
			}
			bufferImage = copyImage(getImage(displayList[frameCounter + 6], 0));
			setImage(displayList[frameCounter + 6], 0, bufferImage);
			indexData = readData(41, 0);
			decodedData = new int[indexData.length - 4];
			// palette[45] packs the width in the low 16 bits and the height in the high 16 bits.
			bufferWidth = palette[45] & 0xFFFF;
			bufferHeight = palette[45] >> 16;
			System.gc();
			// & binds looser than +, so the second index is (index+1)&3. For example, low bits 3
			// select palettes 3 and 0.
			loadPalettes(bonuses[index & 3], bonuses[index + 1 & 3]);
			frameSkip2 = 0;
			decodeOffset = 0;
			decoding = false;
		} else {
			loadPalettes(bonuses[index & 7], bonuses[index & 7]);
			// Keeps only the first frame and drops the rest.
			imageData = imageFrames[0];
			imageFrames = (byte[][]) null;
			if ((index & 0x20000000) != 0) {
				bulletSlotB = info[6];
				bulletSlotC = info[7];
				markerD = -1;
			}
			// Bit 31 makes index negative; the & 7 masks above still give 0..7.
			if ((index & 0x80000000) != 0) {
				bulletSlotA = info[6];
				bulletSlotB = info[7];
				bulletSlotC = info[8];
			}
		}
		// The difference is shifted left by 8, not just bottomBound.
		displayList[frameCounter + 2] = bottomBound - displayList[frameCounter + 8] << 8;
		displayList[bgSceneIndex + 2] = displayList[bgSceneIndex + 8] - displayList[bgSceneIndex + 8] << 8;
	}

	void releaseBuffers() {
		indexData = null;
		decodedData = null;
		bufferImage = null;
		imageData = null;
		imageFrames = (byte[][]) null;
	}

	/**
	 * Lists are reset before their arrays are nulled. unloadGroup(140) pairs with loadGroup(140)
	 * in loadGame, and active is cleared last.
	 */
	public synchronized void destroyGame() {
		hudRows = null;
		hudIndices = null;
		unload(levelSprite, true);
		lastAction = -1;
		activeBuffer = null;
		resetList(screenBuffer, 0, false);
		disableSprites();
		resetSelection();
		menuSprites = null;
		accelTable = null;
		animTableB = null;
		animTableC = null;
		gearRatios = null;
		screenBuffer = null;
		releaseAll();
		menuSprites = null;
		releaseBuffers();
		hudRows = null;
		onHide();
		dashFrames = null;
		layoutB = null;
		spriteSetB = null;
		spriteSetA = null;
		spriteSetC = null;
		cellTable = null;
		animTable = null;
		animLimits = null;
		unloadGroup(140, true);
		active = false;
	}

	public void drawOption(int index) {
		int base = 4 + index * 4;
		int slot = blockHeader[base + 2];
		// The on/off text is the entry right after the row label.
		slot += 14;
		activeBuffer2[slot + 4] = 0;
		// Setting index is the low 4 bits of the row's fourth int. A value of 0 shows message 603,
		// anything else shows 602, the text the row was built with.
		setText(activeBuffer2, slot, getMessage(midlet.getSetting(blockHeader[base + 3] & 15) == 0 ? 603 : 602));
		activeBuffer2[slot + 4] = 1;
	}

}
