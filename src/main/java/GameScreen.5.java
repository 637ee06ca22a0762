import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	int status;
	public LeMansMidletMerged midlet;

	public int[] carStates;
	public int[] carSpeeds;
	public int cameraX;
	public int cameraX2;
	public int cameraY2;
	int cameraY3;
	boolean paused = false;
	protected long lastTime;
	boolean loaded;
	boolean hidden;
	public static int currentSoundId = -1;
	boolean dirty2;
	public int frameCount2;
	long lastTick;
	long elapsed;
	public int flags;
	boolean enabled;
	static final String[] fileExtensions = { "mid", "wav", "amr", "mmf", "spf", "mp3", "bin" };
	static final String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg" };
	public Player[] players;
	public static int currentTrack = -1;
	public int[] blockHeader;
	public int blockId;
	public int blockArg;
	public int[] menuItems;
	public int[] carSprites;
	public int carCount;

	static final byte[] pngTrnsChunk = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
	static GameScreen instance;

	public static int[][] frameOffsets;
	static GameScreen current = null;
	static int frameIndex;
	public static int camX;
	public static int camY;
	public static int camZ;
	public static int dragX = 0;
	public static int dragY = 0;
	public static long[] timers;
	public static long[] deadlines;
	public static long[] periods;
	public int fadeStep;
	public int fadeTarget;
	public int fadeCount;
	static int[] cardIds;
	static int[] bumpTable;
	static int[] cardPoints;
	static int[] cardFlags;
	static int[] cardSlots;
	static final int[] counters = new int[15];
	public static int[] sceneOffsets;
	public static int[] bonuses;
	static int[] costs;
	static int currentGear;
	static int nextGear;
	/**
	 * These are bits 18, 16, 20, 17 and 19, while the second row uses bits 1 to 9. Both rows test
	 * the same difficulty word.
	 */
	static final int[] firstRowMasks = { 2 << 17, 2 << 15, 2 << 19, 2 << 16, 2 << 18 };
	static final int[] secondRowMasks = { 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7, 1 << 8, 1 << 9 };
	static int[] difficulty;
	static int playerSlot;
	static int currentTarget;
	static int frameCount;
	static int nearestTrackIndex = -1;
	static int lastSound = -1;
	static int checkpointFrame;
	static int checkpointOffset;
	static int frameIndex2 = 14;
	static int menuIndex = 0;
	static int bonusCount;
	static int[] eventScript = null;
	static int eventIndex = 0;
	static int lastChoice;
	public static int[] mapIndexTable;
	public static int[] engineSounds;
	public static int[] imageIds;
	static int levelNumber;
	static int lastAction = -1;
	static int lastFlags = 0;
	static boolean active = false;
	static int coinCount2;
	static int keyMenuIndex;
	static int dialogSlot;
	static int gridY;
	static boolean introShown = false;
	int[] stageData;
	int stageWidth;
	int elapsedMs;
	int introState = 0;
	static int fadeCounter = 0;
	static int fadeDirection = 0;
	static int fadeDelay = 0;
	static int fadeTicks = 0;
	static int[][] dialogTable = (int[][]) null;
	boolean exitRequested = false;
	boolean flipRows;
	boolean flipCols;
	LeMansMidletMerged host;

	public static final int[] keyMap = { 257, -1, -1, 259, 260, 262, -1, -1 };

	static int spriteBase;
	static int spriteMode;
	static int[] activeBuffer;
	static int activeCount = 0;
	static int frontBuffer;
	static int menuEnd;
	static int[] activeBuffer2;
	static int[] mainBuffer;
	static int[] screenBuffer;
	static int[] offscreenBuffer = new int[1024];
	static int stageOffsetA;
	static int stageOffsetB;
	static int stageLength;
	static int stageCursor;
	static long frameDeadline = 0L;
	static int skipFrames = 0;
	boolean redrawNeeded = false;
	static boolean frameSkipping = false;
	static int highlightC;
	static int highlightK;
	int[] hudIndices;
	public static byte[] imageData;
	public static byte[][] imageFrames;
	static int[] hudRows;

	public void resetDragOffsets() {
		dragX = 0;
		dragY = 0;
	}

	public void initialize(LeMansMidletMerged midlet)
			throws IOException {
		startWith(midlet);
		this.host = midlet;
		timers = new long[4];
		deadlines = new long[4];
		periods = new long[4];
		fadeStep = 0;
		fadeTarget = 0;
		fadeCount = 0;
	}

	public boolean isBonusActive() {
		// Cases 259 and 262 set counters[2] to 14 and 15, which turns this off.
		if (counters[4] > 0 && counters[2] < 12) {
			return true;
		}
		return false;
	}

	void loadPalettes(int first, int second) {
		imageFrames = new byte[2][];
		int[] ids = { first, second };
		for (int idx = 0; idx < ids.length; idx++) {
			System.gc();
			InputStream stream = LeMansMidletMerged.openResource(ids[idx]);
			try {
				// The first byte holds the entry count minus one, at 3 bytes per entry. A byte of
				// 255 gives 768 bytes, the size of imageData.
				int size = (stream.read() + 1) * 3;
				imageFrames[idx] = new byte[size];
				stream.read(imageFrames[idx], 0, size);
				stream.close();
			} catch (Exception e) {
			}
		}
		imageData = new byte[768];
		System.gc();
	}

	void interpolateBytes(byte[] from, byte[] to, byte[] out, int t) {
		for (int idx = 0; idx < out.length; idx++) {
			int a = from[idx] & 0xff;
			out[idx] = (byte) (a + ((a - (to[idx] & 0xff)) * t >> 8) * 255);
		}
	}

	public void changeScreen(int d, int s) {
		int screenClass = d & 0xf000;
		int previousClass = s & 0xf000;
		if (screenClass > 4096 && previousClass != 12288
				&& isPaused() == false && exitRequested == false) {
			// A screen id is taken only when the previous class is 8192. Ids 64, 76 and 48 skip
			// the transition and set exitRequested, which suppresses it on the next change as
			// well.
			int screenId = previousClass == 8192 ? s & 4095 : -1;
			if (screenId != 64 && screenId != 76 && screenId != 48) {
				// The new 4x5 grid starts all zero, so nothing shows until fadeDelay reaches 1 and
				// the first diagonal is seeded.
				dialogTable = new int[4][5];
				flipRows = LeMansMidletMerged.nextRandom(65536) > 32768;
				flipCols = LeMansMidletMerged.nextRandom(65536) > 32768;
				fadeCounter = 0;
				fadeDelay = 0;
			} else {
				exitRequested = true;
			}
		} else {
			exitRequested = false;
		}
		if (previousClass != screenClass) {
			if (screenClass == 8192) {
				popBuffer(true);
				setPaused(true);
				resetTimers();
			} else if (screenClass == 12288) {
				lastAction = d;
			}
		}
		onAction(d, s);
	}

	public void handleScreenChange(int d, int s) {
		int p = s & 0xf0000000;
		int b = s & 0xf000;
		int r = d & 0xf000;
		flags = 0;
		if (b == 12288) {
			if (r == 8192) {
				showMenu();
			}
			resetTimers();
			if ((s & 4095) != 5 && (s & 4095) != 3
					&& (s & 4095) != 6) {
				drawSprite(43, 2, 0, 1073742848);
				drawSprite(43, 1, 0, 1073742848);
			}
		} else if (p == 0 && b == 8192 && r != 8192) {
			if ((s & 4095) == 148) {
				activeBuffer2 = mainBuffer;
				frontBuffer = activeBuffer2[0];
				loadLayout(mainBuffer, 235);
				activeCount = activeBuffer2[0];
			} else {
				setupScreen2();
			}
		}
		if (p == 0) {
			currentTarget = -1;
			activeBuffer = null;
			frameDeadline = System.currentTimeMillis();
			skipFrames = 0;
		}
		if (s == 536883204) {
			selectCourse(223);
		}
		frameIndex = 0;
		introShown = false;
		handleFlags(d, s);
	}

	public void handleCommand(int i) throws IOException {
		switch (i) {
		case -5:
			nearestTrackIndex = -1;
			lastSound = -1;
			frameIndex2 = 14;
			menuIndex = 0;
			eventScript = null;
			eventIndex = 0;
			lastAction = -1;
			lastFlags = 0;
			active = false;
			screenBuffer = null;
			skipFrames = 0;
			frameSkipping = false;
			clearElements(mainBuffer, 0, true);
			int[] layout = loadLayout(mainBuffer, 231);
			stageOffsetA = layout[1];
			stageOffsetB = layout[2];
			// Slot 5 in dispatchInput later jumps to stageLength.
			stageLength = currentTarget = layout[4];
			spriteBase = mainBuffer[stageOffsetA + 8];
			spriteMode = 1;
			lastTime = 0L;
			activeBuffer = mainBuffer;
			setVolume(10);
			clearElements(offscreenBuffer, 0, false);
			initScene();
			break;
		case -1:
			initGame();
			reset2();
			initTables();
			allocFonts(4);
			mainBuffer = new int[420];
			mainBuffer[0] = 1;
			// Full-screen white node, 0xFFFFFF. The node at 294 is red, 0xFF0000.
			addSpriteNode(mainBuffer, 0, 0, 0, 240, 320, 16777215, 1);
			int textNode = addSpriteNode(mainBuffer, 78, 154, 0, 84, 11, 0, 3);
			currentTarget = addSpriteNode(mainBuffer, 2, 2, textNode, 40, 8, 16711680, 1);
			activeBuffer = mainBuffer;
			setVolume(33);
			host.loadSection(1, 1);
			midlet.loadAssets();
			setVolume(66);
			ensureLoaded(1, 0);
			setVolume(100);
			break;
		case -2:
			setVolume(1);
			loadGroup(218);
			ensureLoaded(11, 0);
			engineSounds = LeMansMidletMerged.loadInts(122);
			imageIds = LeMansMidletMerged.loadInts(123);
			mapIndexTable = LeMansMidletMerged.loadInts(127);
			int[] table = LeMansMidletMerged.loadInts(12);
			// readIntArray advances stageCursor, so it must start at 0. The eight reads below must
			// follow the order the runs are stored in.
			stageCursor = 0;
			cardIds = readIntArray(table);
			cardPoints = readIntArray(table);
			cardFlags = readIntArray(table);
			cardSlots = readIntArray(table);
			sceneOffsets = readIntArray(table);
			bonuses = readIntArray(table);
			costs = readIntArray(table);
			difficulty = readIntArray(table);
			resetGameState();
			setupScreen(240, 320);
			setVolume(2);
			break;
		case 257:
			if (isBonusActive() == false) {
				resetGameState();
			}
			loadGame(true, true, true);
			activeBuffer = screenBuffer;
			clearElements(offscreenBuffer, 0, false);
			break;
		case 259:
			counters[2] = 14;
			counters[3] = costs[14];
			loadGame(false, true, false);
			camX = -2048;
			activeBuffer = screenBuffer;
			clearElements(offscreenBuffer, 0, false);
			loadHeader();
			break;
		case 260:
			eventScript = LeMansMidletMerged.loadInts(151);
			eventIndex = 0;
			lastChoice = -1;
			if (isBonusActive() == false) {
				resetGameState();
			}
			loadGame(true, true, true);
			loadGroup(152);
			bonusCount = screenBuffer[0];
			loadLayout(screenBuffer, 149);
			activeBuffer = screenBuffer;
			try {
				loadRecord(223);
			} catch (Exception e) {
			}
			break;
		case 262:
			counters[2] = 15;
			counters[3] = 2;
			loadGame(false, false, false);
			camX = -1280;
			camY = 448;
			camZ = 0;
			levelNumber = 0;
			while (lastTime < 4000L) {
			}
			keyMenuIndex = screenBuffer[0];
			hudRows = loadLayout(screenBuffer, 231);
			activeBuffer = screenBuffer;
			clearElements(mainBuffer, 0, true);
			loadHeader();
			highlightC = 12;
			// Sized from cardIds, so case -2 must have run first.
			bumpTable = new int[cardIds.length];
			for (int idx = 0; idx < bumpTable.length; idx++) {
				bumpTable[idx] = 0;
			}
			checkpointFrame = 0;
			checkpointOffset = 0;
			setRenderMode();
			frameIndex = 0;
			introShown = false;
		}
	}

	// reads a length-prefixed run from src, starting at stageCursor
	int[] readIntArray(int[] src) {
		int count = src[stageCursor++];
		int[] result = new int[count];
		for (int idx = 0; idx < count; idx++) {
			result[idx] = src[stageCursor];
			stageCursor++;
		}
		return result;
	}

	public synchronized void drawFrame(Graphics graphics, int d) {
		// While skipping, every other paint is dropped. The first call bumps skipFrames to 1, and
		// the next one paints and clears it.
		if (frameSkipping && skipFrames < 1) {
			skipFrames++;
		} else {
			Graphics g = graphics;
			skipFrames = 0;
			if (activeBuffer != null
					&& (dialogTable == null || fadeDirection == 1)) {
				paintElements(g, activeBuffer);
			} else if (dialogTable != null) {
				// tiled transition: each cell is drawn scaled by its fade level
				g.setClip(0, 0, 240, 320);
				for (int row = 0; row < 4; row++) {
					for (int col = 0; col < 5; col++) {
						// Mirroring the lookup makes the diagonal sweep start from a random
						// corner.
						int value = dialogTable[flipRows ? 3 - row : row][flipCols ? 4 - col : col];
						// (row+col)&1 gives a checkerboard. The colour is a blue-only int that
						// scales with the cell value: at 5 the two shades are 81 and 56.
						g.setColor(((row + col & 1) == 0 ? 98 : 68) * value / 6);
						// Each cell grows about its centre: value 5 fills 60x64, and value 3 gives
						// 36x38 at offsets 12 and 13. Here row is the horizontal index: 4x60
						// covers 240 and 5x64 covers 320.
						int w = 60 * value / 5;
						int h = 64 * value / 5;
						g.fillRect(row * 60 + (60 - w >> 1), col * 64
								+ (64 - h >> 1), w, h);
					}
				}
			}
		}
	}

	public synchronized void processInput(long now, int flags, long a,
			long b) {
		dispatchInput(now, flags, a, b);
		int p = flags & 0xf0000000;
		// keeps a 40 ms frame pace, skipping a paint when behind
		if (frameCount2 == 0 && p != 0 && p != 268435456) {
			long currentTimeMillis = System.currentTimeMillis();
			// The deadline advances 40 ms per call. After a skipped paint it is pulled back to
			// now, so lag does not pile up.
			frameDeadline += 40L;
			if (skipFrames >= 1) {
				frameDeadline = currentTimeMillis;
			}
			// Within 5 ms of the deadline, or past it, the next paint is skipped. Otherwise the
			// thread sleeps until 5 ms before the deadline: deadline 1000 at now 980 sleeps 15 ms.
			if (currentTimeMillis > frameDeadline - 5L) {
				frameSkipping = true;
			} else if (currentTimeMillis < frameDeadline - 5L) {
				try {
					Thread
							.sleep(frameDeadline - currentTimeMillis
									- 5L);
				} catch (Exception e) {
				}
			}
		} else {
			frameDeadline = System.currentTimeMillis();
			skipFrames = 0;
			frameSkipping = false;
		}
	}

	public synchronized void dispatchInput(long now, int flags, long a,
			long b) {
		frameCount++;
		int high = flags & 0xf0000000;
		int group = flags & 0xf000;
		int low = flags & 0xfff;
		if (high == 268435456) {
			tickIntro(now, flags, a, b);
		}
		if (group == 12288) {
			switch (high) {
			case 0:
				if (active == false) {
					pause();
					// low must be below 8 or this indexes past keyMap. A -1 entry means there is
					// no mapped command, so it resets instead.
					int mapped = keyMap[low];
					if (mapped >= 0) {
						if (low != 5) {
							reloadStage();
						} else {
							// Key slot 5 jumps straight to the stage end instead of reloading the
							// stage.
							currentTarget = stageLength;
							activeBuffer = mainBuffer;
						}
						start2(mapped);
					} else {
						reset();
					}
				} else {
					reset();
				}
				return;
			// For class 12288 with a nonzero top nibble, processing goes past this switch only
			// while a tiled transition is running.
			case 536870912:
				updateMenu(now, flags, a, b);
				if (dialogTable == null) {
					return;
				}
			default:
				if (dialogTable == null) {
					return;
				}
			}
		}
		switch (flags & 0xf000) {
		case 4096:
			switch (low | high) {
			case 0:
				start2(-1);
				return;
			case 2:
				start2(-5);
				break;
			case 4:
				start2(-2);
				return;
			case 536870912:
				int slot = loadLocale();
				if (slot < 0) {
					enterBlock(148);
				} else {
					setLocale(slot);
					getMessage(308);
					setMode(4098);
				}
				return;
			case 536870914:
				setMode(4100);
				return;
			case 536870916:
				setMode(12293);
			}
			return;
		case 8192:
			switch (flags & 0xf0000000) {
			case 0:
				if (low == 88 && isBonusActive() == false) {
					enterBlock(216);
					return;
				}
				drawState(blockId, blockHeader);
				reset();
				break;
			case 536870912:
				if (blockId == 104) {
					saveSlot(0);
					resetDepth();
					enterBlock(180);
					return;
				}
				if ((blockHeader[1] & 3) != 0) {
					updateFrame(now, flags, a, b);
				}
				// These bits hand off to command 1048576 and skip the rest of this frame's menu
				// handling.
				if ((b & 0x100020L) != 0L) {
					dispatchCommand(1048576);
					return;
				}
				if (blockId == 216) {
					if ((this.flags & 1) != 0) {
						// 4095 sets bits 0 to 11, so every entry's text shows below.
						counters[13] = 4095;
					}
					// The first pair of masks moves by 4 and the second pair by 1, all wrapping
					// within blockHeader[2] entries. With 12 entries, 2 minus 4 wraps to 10.
					if ((b & 0x40004L) != 0L) {
						blockArg -= 4;
						if (blockArg < 0) {
							blockArg += blockHeader[2];
						}
						redrawNeeded = true;
					} else if ((b & 0x80100L) != 0L) {
						blockArg += 4;
						if (blockArg >= blockHeader[2]) {
							blockArg -= blockHeader[2];
						}
						redrawNeeded = true;
					}
					if ((b & 0x10010L) != 0L) {
						if (blockArg > 0) {
							blockArg--;
						} else {
							blockArg = blockHeader[2] - 1;
						}
						redrawNeeded = true;
					} else if ((b & 0x20040L) != 0L) {
						if (blockArg + 1 >= blockHeader[2]) {
							blockArg = 0;
						} else {
							blockArg++;
						}
						redrawNeeded = true;
					}
					if (redrawNeeded) {
						int src = hudIndices[7];
						// HUD nodes are 14 ints apart. This copies fields 1 and 2 of the selected
						// entry's node onto the marker node.
						int dst = hudIndices[6] + blockArg * 14;
						activeBuffer[src + 1] = activeBuffer[dst + 1];
						activeBuffer[src + 2] = activeBuffer[dst + 2];
						// Each entry owns three message ids from 430. Entries whose counters[13]
						// bit is clear show the texts after 466 instead.
						int textId = 430 + blockArg * 3;
						if ((counters[13] & 1 << blockArg) == 0) {
							textId = 466;
						}
						int target = hudIndices[8];
						setText(activeBuffer2, target, getMessage(textId + 1));
						target += 14;
						setText(activeBuffer2, target, getMessage(textId + 2));
					}
				} else if ((b & 0x40004L) != 0L) {
					if (blockArg > 0) {
						blockArg--;
					} else {
						blockArg = blockHeader[2] - 1;
					}
					redrawNeeded = true;
				} else if ((b & 0x80100L) != 0L) {
					if (blockArg + 1 >= blockHeader[2]) {
						blockArg = 0;
					} else {
						blockArg++;
					}
					redrawNeeded = true;
				}
				if (blockId == 320 && highlightK < 2
						&& animateMessage(activeBuffer2, activeCount)) {
					if (highlightK == 0) {
						int textId = 430 + currentGear * 3;
						setText(activeBuffer2, dialogSlot,
								new StringBuffer().append(getMessage(textId + 1)).append(" ").append(getMessage(textId + 2)).toString());
						activeBuffer2[dialogSlot + 1] = 290;
						activeBuffer2[playerSlot + 9] = currentGear + 1;
						activeBuffer2[playerSlot + 1] = -activeBuffer2[playerSlot + 7] - 2;
						activeBuffer2[playerSlot + 5] = dialogSlot;
						activeBuffer2[playerSlot + 2] = -1;
						activeBuffer2[playerSlot + 4] = 1;
					} else if (highlightK == 1 && nextGear > 0) {
						int textId = 430 + nextGear * 3;
						setText(activeBuffer2, dialogSlot,
								new StringBuffer().append(getMessage(textId)).append(" ").append(getMessage(textId + 1)).append(" ").append(getMessage(textId + 2)).toString());
						activeBuffer2[playerSlot + 9] = nextGear + 1;
						activeBuffer2[playerSlot + 1] = -activeBuffer2[playerSlot + 7] - 2;
						activeBuffer2[playerSlot + 5] = gridY;
						activeBuffer2[playerSlot + 2] = -1;
						activeBuffer2[playerSlot + 4] = 1;
						activeBuffer2[dialogSlot + 1] = 290;
					} else {
						hideMessage(activeBuffer2, activeCount);
					}
					highlightK++;
				}
				if (blockId == 204) {
					int sprite = hudIndices[4];
					activeBuffer[sprite + 1] -= 2;
					// The node slides left 2 per frame. Once field 1 plus field 7 reaches 0 or
					// below, it restarts at 240.
					if (activeBuffer[sprite + 1] + activeBuffer[sprite + 7] <= 0) {
						coinCount2++;
						// coinCount2 cycles over message ids 401 to 403. It also picks difficulty
						// entries 0 to 2.
						if (coinCount2 > 403) {
							coinCount2 = 401;
						}
						setText(activeBuffer, sprite, getMessage(coinCount2));
						activeBuffer[sprite + 1] = 240;
					}
					int bit = 0;
					int slotIdx = hudIndices[1];
					while (bit < firstRowMasks.length) {
						if ((firstRowMasks[bit] & difficulty[coinCount2 - 401]) != 0
								&& (frameIndex >> 3 & 1) == 1) {
							activeBuffer[slotIdx + 9] = activeBuffer[slotIdx + 9] | 1;
						} else {
							activeBuffer[slotIdx + 9] = activeBuffer[slotIdx + 9] & ~1;
						}
						bit++;
						slotIdx += 14;
					}
					int bitB = 0;
					int slotB = hudIndices[2];
					while (bitB < secondRowMasks.length) {
						if ((secondRowMasks[bitB] & difficulty[coinCount2 - 401]) != 0
								&& (frameIndex >> 3 & 1) == 1) {
							activeBuffer[slotB + 9] = activeBuffer[slotB + 9] | 1;
						} else {
							activeBuffer[slotB + 9] = activeBuffer[slotB + 9] & ~1;
						}
						bitB++;
						slotB += 14;
					}
				}
				if (blockId == 148) {
				}
				if (blockId == 180 || blockId == 276) {
					int slotA = hudIndices[blockHeader[2] * 2];
					int slotB = hudIndices[blockHeader[2] * 2 + 1];
					// Eases the selected node toward 21 with an arithmetic shift. A delta of 10
					// gives a step of 3, and a delta of -10 gives a step of -4.
					int delta = activeBuffer[hudIndices[blockArg] + 1] - 21;
					int step;
					if (delta != 0) {
						if (delta > 0) {
							step = 1 + (delta >> 2);
						} else {
							step = -1 + (delta >> 2);
						}
						for (int idx = 0; idx < blockHeader[2]; idx++) {
							activeBuffer[hudIndices[idx] + 4] = 0;
						}
						int cur = hudIndices[blockArg];
						activeBuffer[cur + 1] -= step;
						activeBuffer[cur + 2] -= step;
						activeBuffer[slotA + 4] = 0;
					} else {
						activeBuffer[slotA + 4] = 1;
						activeBuffer[slotB + 4] = 1;
					}
					activeBuffer[hudIndices[blockArg] + 4] = 1;
					int cur = hudIndices[blockArg];
					int prevIdx = blockArg - 1;
					if (prevIdx < 0) {
						prevIdx = blockHeader[2] - 1;
					}
					int prevSlot = hudIndices[prevIdx];
					// Neighbours sit 76 before and after the selection on both fields, wrapping at
					// the ends of the list.
					activeBuffer[prevSlot + 1] = activeBuffer[cur + 1] - 76;
					activeBuffer[prevSlot + 2] = activeBuffer[cur + 2] - 76;
					activeBuffer[prevSlot + 4] = 1;
					int nextIdx = blockArg + 1;
					if (nextIdx >= blockHeader[2]) {
						nextIdx = 0;
					}
					int nextSlot = hudIndices[nextIdx];
					activeBuffer[nextSlot + 1] = activeBuffer[cur + 1] + 76;
					activeBuffer[nextSlot + 2] = activeBuffer[cur + 2] + 76;
					activeBuffer[nextSlot + 4] = 1;
					// The second half of hudIndices mirrors the visibility of the first.
					for (int idx = 0; idx < blockHeader[2]; idx++) {
						activeBuffer[hudIndices[idx + blockHeader[2]] + 4] = activeBuffer[hudIndices[idx] + 4];
					}
					if (redrawNeeded) {
						// blockHeader holds 4 ints per entry from index 4. The first is the label
						// message and the third is the node used for the selection at 728.
						int pos = 4 + 4 * blockArg;
						activeBuffer[slotB + 4] = 0;
						setText(activeBuffer, slotB, getMessage(blockHeader[pos + 0]));
						redrawNeeded = false;
						// Centres the label under slotA. With field 2 at 100 and width 60 the
						// centre is 130, so a 40-wide label starts at 110.
						int centre = activeBuffer[slotA + 2]
								+ (activeBuffer[slotA + 8] >> 1);
						activeBuffer[slotB + 2] = centre
								- (activeBuffer[slotB + 8] >> 1);
					}
				}
				if (blockId == 48 || blockId == 148 || blockId == 24) {
					if (redrawNeeded || (b & 0x100020L) != 0L) {
						int menuSlot = menuEnd;
						int sel = blockHeader[4 + blockArg * 4 + 2];
						int pos2 = activeBuffer2[sel + 2] + (activeBuffer2[sel + 8] >> 1);
						activeBuffer2[menuSlot + 2] = pos2 - (activeBuffer2[menuSlot + 8] >> 1);
						redrawNeeded = false;
					}
				}
			}
		}
		if (dialogTable != null) {
			fadeTicks++;
			fadeDelay++;
			if (fadeTicks >= 1) {
				int sum = 0;
				for (int row = 0; row < 4; row++) {
					for (int col = 0; col < 5; col++) {
						int cell = dialogTable[row][col];
						sum += cell;
						if (fadeDirection == 0) {
							// Only seeded cells move, meaning values strictly between 0 and 5.
							// Cells still at 0 or already at 5 stay put.
							if (cell > 0 && cell < 5) {
								dialogTable[row][col]++;
							}
						} else if (cell < 5 && cell > 0) {
							dialogTable[row][col]--;
						}
					}
				}
				fadeTicks = 0;
				// The sum is taken before this tick's changes. 100 means all 20 cells had reached
				// 5, so the fade reverses.
				if (sum == 100 && fadeDirection == 0) {
					fadeDirection = 1 - fadeDirection;
					fadeCounter = 0;
					fadeDelay = 0;
				} else if (sum == 0 && fadeDirection == 1) {
					// Dropping the grid ends the transition, and drawFrame goes back to painting
					// activeBuffer.
					fadeDirection = 0;
					dialogTable = (int[][]) null;
				}
			}
			if (fadeDelay == 1) {
				// seed the next diagonal of cells
				int cnt = fadeCounter;
				int row = 0;
				while (cnt >= 0 && row < 4) {
					if (cnt < 5) {
						// Seeds cells whose row+col equals fadeCounter. A seed of 1 is then raised
						// to 5 (fade in). A seed of 4 is then lowered to 0 (fade out).
						dialogTable[row][cnt] = fadeDirection == 0 ? 1 : 4;
					}
					cnt--;
					row++;
				}
				// fadeCounter steps 0, 2, 4, 6, 8, 1, 3, 5, 7 and back to 0, so each diagonal gets
				// seeded once per cycle. The pass at 8 seeds nothing because no cell has row+col
				// of 8. Once the counter returns to 0, fadeDelay is not reset, so seeding stops
				// until the direction flips.
				fadeCounter = (fadeCounter + 2) % 9;
				if (fadeCounter != 0) {
					fadeDelay = 0;
				}
			}
		}
	}

	public void reloadStage() {
		introState = 0;
		clearElements(offscreenBuffer, 0, false);
		stageData = loadLayout(offscreenBuffer, 243);
		currentTarget = stageData[3];
		elapsedMs = 0;
		stageWidth = stageData[0];
		addImageNode(offscreenBuffer, 0, 0, 0, 240, 320, 1);
		activeBuffer = offscreenBuffer;
	}
}
