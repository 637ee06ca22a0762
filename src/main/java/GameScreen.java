import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas
    implements PlayerListener, Runnable, CommandListener
{
    int mode;
    public LeMansMidletMerged midlet;
    private Graphics graphics;
    public int viewportPixels[];
    public int viewportBuffer[];
    public int viewWidth;
    public int viewHeight;
    public int viewX;
    public int viewY;
    protected boolean renderEnabled = true;
    int auxMode;
    int previousMode;
    boolean resumeSoundPending = false;
    private Thread thread;
    private long lastTickTime;
    protected long totalTime;
    boolean blocked;
    boolean running;
    boolean hidden;
    public static int selectedOption = -1;
    public static String statusText = "";
    boolean soundReady;
    boolean soundLoading;
    public int lapCount;
    /**
     * Bit i here pairs with keyMaskCodes[i], so both arrays must stay the same length, 26 entries,
     * and stay in the same order.
     */
    private static final int bitMasks[] = {
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512,
        1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288,
        1048576, 2097152, 4194304, 8388608, 16777216, 33554432
    };
    /**
     * Some codes appear twice, such as 42, 48, 35, -5 and 0. Such a key sets both matching bits.
     * For example, 42 gives 1024 | 4194304.
     */
    private int keyMaskCodes[] = {
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
        42, 35, 0, -12, -7, -6, -3, -4, -1, -2,
        -5, -5, 42, 48, 35, 0
    };
    /**
     * Each entry is one bit or an OR of bits from getKeyMask. For example, 327680 = 262144 |
     * 65536, the masks for codes -1 and -3.
     */
    private int extraKeyMasks1[] = {
        8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
        4194304, 16777216
    };
    long upSteer;
    long lastTick;
    long elapsed;
    private int keyBuffer;
    private int keyCodes[];
    private int keyCodeCount;
    public int flags;
    protected int lastLap;
    private int pendingSound = -1;
    int focusSprite = -1;
    boolean enabled;
    static final byte pngTemplate[] = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
        0, 13, 73, 72, 68, 82, 0, 0, 0, 0,
        0, 0, 0, 0, 8, 3, 0, 0, 0, 0,
        0, 0, 0, 73, 69, 78, 68, -82, 66, 96,
        -126, 0, 0, 0, 1, 116, 82, 78, 83, 0,
        64, -26, -40, 102
    };
    static final String fileExtensions[] = {
        "mid", "wav", "amr", "mmf", "spf", "mp3", "bin"
    };
    /**
     * These pair by index with fileExtensions. The seventh extension has no entry in this array.
     */
    static final String mimeTypes[] = {
        "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"
    };
    public Player players[];
    private InputStream streams[];
    private int typeIndex[];
    private short soundIds[];
    private short playCounts[];
    private boolean loopFlags[];
    private int soundCount;
    private int currentPlayingId = -1;
    private int vol = 100;
    private int loopCount;
    private boolean playing;
    private int soundIdTable[] = {
        220, 221, 222, 223, 224, 225, 226, 227, 228, 229,
        230, -1, -1
    };
    private int slotIds[];
    public static int currentTrack = -1;
    public int menuItems[];
    public int menuCount;
    public int menuIndex;
    public int menuIcons[];
    public int menuValues[];
    public int menuOffset;
    public int menuPositionsX[];
    public int menuPositionsY[];
    static final byte pngHeader[] = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
        0, 13, 73, 72, 68, 82, 0, 0, 0, 0,
        0, 0, 0, 0, 8, 3, 0, 0, 0
    };
    static final byte pngIend[] = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66,
        96, -126
    };
    static final byte pngTrnsChunk[] = {
        0, 0, 0, 1, 116, 82, 78, 83, 0, 64,
        -26, -40, 102
    };
    static GameScreen instance;
    private static Font fonts[];
    private static int fontCount;
    private static String textLines[];
    private static int textLineCount;
    public static int imageIds[];
    public static Image images[][];
    public static int imageOffsets[][];
    static GameScreen activeScreen = null;
    static String strings[];
    static int stringCount;
    public static boolean stringsLoaded;
    public static int screenMinX;
    public static int screenMinY;
    public static int screenMaxX;
    public static int screenMaxY;
    public static int centerX;
    public static int centerY;
    public static int horizonY;
    static int cursorX;
    static int cursorY;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int scrollSpeedX = 0;
    public static int scrollSpeedY = 0;
    public static int segmentData[];
    public static short segmentHeights[];
    public static int segmentX[];
    public static int segmentY[];
    public static int segmentZ[];
    public static int segmentCurve[];
    public static int segmentSlope[];
    public static int segmentWidth[];
    public static int segmentCount;
    public static final int sineTable[] = new int[257];
    public static final int cosineTable[] = new int[257];
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int cameraAngle;
    public static int cameraPitch;
    public static int cameraRoll;
    public static int cameraSpeed;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraTargetZ;
    public static int cameraDistance;
    public static int cameraHeight;
    public static int cameraSegment;
    static int projectionScale;
    static int projectionOffset;
    public static int projectedPoints[] = new int[792];
    public static int projectedCount = 0;
    public static int visibleStart = 0;
    public static int visibleEnd = 0;
    static int drawStart = 0;
    static int drawEnd = 0;
    static boolean segmentVisible[] = null;
    public static int roadLeft;
    public static int roadRight;
    public static int spriteCount = 0;
    public static int spriteData[] = new int[3168];
    public static int spriteMinX = 0;
    public static int spriteMinY = 0;
    public static int spriteMaxX = 0;
    public static int spriteMaxY = 0;
    static int frameCounter = 0;
    static int frameTime = 0;
    static int frameRate = 0;
    static int lastFrameIndex = -1;
    static boolean soundMuted = false;
    static boolean vibrationMuted = false;
    static boolean replayMode = false;
    static boolean demoMode = false;
    public static int carX;
    public static int carY;
    public static int carZ;
    public static int carSpeed;
    static int carAngle;
    static int carLane;
    static int carGear;
    public int raceTime = 0;
    static int raceLap;
    public static long lapTimes[];
    public static long bestLapTimes[];
    public static long sectorTimes[];
    public int position;
    public int lapsDone;
    public int totalLaps;
    String lastTimestamp = "";
    int errorCount = 0;
    int errorLine = -1;
    static boolean languageLoaded = false;
    static int textBufferSize = 500;
    static boolean textLoaded = false;
    static final String languageCodes[] = {
        "en", "fr", "it", "de", "es"
    };
    /**
     * These pair by index with languageCodes. textCount starts at the first entry, 503.
     */
    static final int languageTextCounts[] = {
        503, 814, 814, 814, 814
    };
    static int textCount = 503;
    static int textOffsets[];
    static int textLengths[];
    static int wrapStarts[];
    static int wrapEnds[];
    static int wrapWidths[];
    static final int fontHeights[] = new int[15];
    public static int glyphOffsets[];
    public static int glyphWidths[];
    static int glyphMap[];
    static int glyphCount;
    static int glyphHeight;
    /**
     * These are getKeyMask results. For example, 262144 is bit 18, the mask for code -1.
     */
    static final int menuKeyMasks[] = {
        262144, 65536, 1048576, 131072, 524288
    };
    static final int powersOfTwo[] = {
        2, 4, 8, 16, 32, 64, 128, 256, 512
    };
    static int menuStack[];
    static int menuDepth;
    static int menuSelection;
    static int menuScroll;
    static int menuTop;
    static int menuItemCount;
    static int menuTitle;
    static int menuTimer;
    static int menuEntries[];
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    static int popupText;
    static int popupTimer;
    static int popupStyle;
    static int popupResult;
    static int dialogX;
    static int dialogY;
    static int dialogWidth;
    static int dialogHeight;
    static int dialogText;
    static int dialogTimer;
    static int dialogStyle;
    static int dialogResult;
    static short dialogLines[];
    public static int pointerX;
    public static int pointerY;
    static int hudSpeed;
    static int hudGear;
    static int hudRpm;
    static int hudPosition;
    static int hudLap;
    static int hudTime;
    static int hudBestTime;
    static int hudFlash;
    static int hudMessage;
    static int hudMessageTimer;
    static int hudArrow;
    static int hudHighlight = -1;
    static int resultPosition;
    static int resultTime;
    static int resultBestLap;
    static int resultPoints;
    static int resultScroll;
    static int resultPage;
    static int resultTimer;
    static int resultState;
    static int rankingIndex;
    static int rankingScroll;
    static int rankingPage;
    static int rankingTimer;
    static int rankingState;
    static int rankingNew;
    static int rankingHighlight = -1;
    static int selectCar;
    static int selectTrack;
    static int selectMode;
    static int selectDifficulty;
    static int selectRotation;
    static int selectTimer;
    static int selectState;
    static int selectPrevious;
    static int selectScroll;
    static int selectCount;
    static int selectLocked;
    static int selectAnimation;
    static int skyColors[] = {
        15200767, 11193336, 11193336, 10071495
    };
    static int paletteRed[];
    static int paletteGreen[];
    static int paletteBlue[];
    static int paletteIndex = 0;
    static int fadeLevel;
    static int fadeStep;
    static int fadeTarget;
    static int fadeColor;
    static int fadeTimer;
    static int lineHeight = 14;
    static int textWidth;
    static int textScroll = 0;
    static boolean textWrapped = false;
    static short opponentSpeeds[];
    static short opponentLanes[];
    static int opponentCount;
    static int opponentPositions[];
    static int opponentOrder[] = null;
    static int leaderIndex = 0;
    static int playerRank;
    static int playerGap;
    static int rankTable[];
    static int gapTable[];
    public static int carPosX[];
    public static int carPosY[];
    public static int carPosZ[];
    public static int carSpeeds[];
    public static int carAngles[];
    public static int carLanes[];
    public static int carSegments[];
    public static int carLaps[];
    public static int carStates[];
    static int carCount;
    static int followedCar = -1;
    static int cameraMode = 0;
    static boolean cameraLocked = false;
    static int particleX[];
    static int particleY[];
    static int particleLife[];
    static int particleType[];
    static int particleCount;
    static int particleNext;
    static int skidMarks[];
    static int skidCount;
    static int skidNext;
    static int weatherType;
    static int weatherTimer;
    static int dayTime;
    static int dayPhase;
    static boolean showHud = true;
    static boolean showMap = false;
    boolean inputLocked = false;
    int touchX;
    int touchY;
    int touchState;
    int touchTimer = 0;
    int dragX;
    int dragY;
    int dragState;
    static int dragThreshold;
    int softKeyLabels[];
    int softKeyLeft;
    int softKeyRight;
    int softKeyTimer = 0;
    int softKeyX;
    int softKeyY;
    static int statRaces = 0;
    static int statWins = 0;
    static int statPodiums = 0;
    static int statBestLap = 0;
    static int statDistance = 0;
    static int statPoints = 0;
    static int statTable[][] = null;
    boolean statsLoaded = false;
    boolean statsDirty;
    boolean statsSaving;
    static boolean recordsLoaded = false;
    private static boolean recordsDirty = false;
    static long recordTime = 0L;
    LeMansMidletMerged parentMidlet;
    public static final int menuTextIds[] = {
        257, -1, -1, 259, 260, 262, -1, -1
    };
    static int menuTextCount;
    static int menuTextIndex;
    static int menuTextOffsets[];
    static int loadStep = 0;
    static int loadTotal;
    static int loadProgress;
    static int loadPhase = 1;
    static int resourceOffsets[];
    static int resourceSizes[];
    static int resourceTypes[];
    static int resourceBuffer[] = new int[1024];
    static int resourceCount;
    static int resourceIndex;
    static int packIndex = 0;
    static int packCount = 1;
    public static boolean packLoaded = false;
    static int packSize;
    static int packOffset;
    boolean loadingDone = false;
    static long loadStartTime = 0L;
    static int loadFrame = 0;
    static int loadDots = 0;
    boolean introShown = false;
    static boolean introSkipped = false;
    static int introStep = 0;
    static int introTimer = 0;
    static int logoX;
    static int logoY;
    static int logoAlpha;
    static int logoTimer;
    static int logoState;
    static int logoIndex;
    static int replayFrame = 0;
    static int replayLength = 0;
    static int replayPosition = 0;
    static int replayCamera = 0;
    static int replaySpeed = 0;
    static int replayTimer = 0;
    static int replayState = 0;
    static int replayCar = -1;
    static int ghostX;
    static int ghostY;
    static int ghostZ;
    static int ghostAngle;
    static int ghostSpeed;
    static int ghostSegment;
    static int ghostLap;
    static int ghostTime;
    static int ghostFrame;
    static int ghostLength;
    static int ghostState;
    final boolean touchSupported;
    static int pauseSelection = 0;
    static boolean pauseMenuOpen = false;
    static int pauseX;
    static int pauseY;
    static int pauseWidth;
    static int pauseHeight;
    static int pauseScroll;
    static int pauseTimer;
    long pauseStartTime;
    static int pauseCount = 0;
    int pauseItems[];
    int pauseValues[];
    static int pauseItemCount;
    public static byte dataBuffer[];
    public static byte compressedBuffer[];
    public static byte dataChunks[][];
    public static int chunkSizes[];
    public Image backBuffer;
    static int bufferPixels[];
    public static int bufferWidth = 0;
    public static int bufferHeight = 0;
    static int musicDelay = 0;
    static int requestedMusic = -1;
    static int musicLoops = 0;
    boolean musicStarted;
    static int musicIds[];
    public static int unlockRequirements[] = {
        0, 0, 0, 0, 1, 0, 1, 1, 1, 2,
        0, 50, 0, 45, 0, 95, 0, 90, 1, 3,
        1, 4, 1, 5, 0, 100, 0, 105
    };
    private static Graphics3D graphics3d;
    static FigureLayout figureLayout;
    static FigureLayout backgroundLayout;
    static Effect3D effect;
    static Light light;
    public static Texture textures[];
    public static int textureCount;
    public static Figure figures[];
    public static int figureCount;
    static int figureIds[];
    static int figureIndex;
    static AffineTrans cameraTransform;
    static AffineTrans viewTransform;
    static AffineTrans worldTransform;
    static AffineTrans rotationTransform;
    static AffineTrans tempTransform;
    static int transformCount;
    public int renderMode;

    public void setMidlet(LeMansMidletMerged midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Width and height are fixed at 240x320 whatever the device reports, matching the viewport set
     * in initDisplay.
     */
    public int getHeight()
    {
        return 320;
    }

    public int getWidth()
    {
        return 240;
    }

    protected void initDisplay()
    {
        setFullScreenMode(true);
        setViewport(0, 0, 240, 320);
        graphics = getGraphics();
    }

    public void setFullScreenMode(boolean fullScreen)
    {
        super.setFullScreenMode(fullScreen);
    }

    /**
     * Draws the current mode and flushes to the screen once per tick.
     */
    void renderFrame()
    {
        try
        {
            drawFrame(graphics, mode);
            flushGraphics();
        }
        catch(Exception e)
        {
            // After a drawing failure the graphics context is fetched again so the next frame can
            // still draw.
            graphics = getGraphics();
        }
    }

    public void paint(Graphics g)
    {
        super.paint(g);
    }

    public void setViewport(int x, int y, int width, int height)
    {
        viewX = x;
        viewY = y;
        // buffers sized for the old viewport are dropped when the size changes
        if(width != viewWidth || height != viewHeight)
        {
            viewportBuffer = null;
            viewportPixels = null;
        }
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * The duration is cast to int. Any failure, including a missing display, is ignored.
     */
    public void vibrate(long duration)
    {
        try
        {
            if(midlet.vibrationEnabled)
                Display.getDisplay(midlet).vibrate((int)duration);
        }
        catch(Exception e) { }
    }

    public void setOption(int option, boolean value)
    {
    }

    public Image createImage(int width, int height, int i2, byte pngPixel1[], int i4, byte pngPixel2[], int glyphsPerRow, int mono)
    {
        return makePngImage(width, height, i2, pngPixel1, i4, pngPixel2, glyphsPerRow, mono);
    }

    public void attach(LeMansMidletMerged merged)
    {
        setMidlet(merged);
    }

    /**
     * Sets up the display first. Then it registers the key sequences that handleKeyPress matches.
     */
    protected void init()
    {
        initDisplay();
        LeMansMidletMerged.setStage(1);
        keyCodeCount = 0;
        // Room for 10 sequences. keyCodeCount, 8 here, limits the search, so unused slots are
        // never compared.
        keyCodes = new int[10];
        // key sequences, one hex digit per key, that set a bit in flags
        keyCodes[keyCodeCount++] = 176576037;
        keyCodes[keyCodeCount++] = 680856;
        keyCodes[keyCodeCount++] = 41827;
        keyCodes[keyCodeCount++] = 10700664;
        keyCodes[keyCodeCount++] = 175318627;
        keyCodes[keyCodeCount++] = 11027571;
        keyCodes[keyCodeCount++] = 1126646567;
        keyCodes[keyCodeCount++] = 930383462;
    }

    /**
     * Only one game thread is created, and only while the field is null. Priority 1 is
     * Thread.MIN_PRIORITY.
     */
    void startThread()
    {
        if(thread == null)
        {
            thread = new Thread(this);
            thread.setPriority(1);
            thread.start();
        }
    }

    /**
     * gameLoop checks this field at the top of each pass, so the loop ends after its current
     * iteration.
     */
    public void stopThread()
    {
        thread = null;
    }

    /**
     * The same Runnable serves two threads. The game thread runs the loop. Any other thread, the
     * one started by startLoading, runs the load once.
     */
    public final void run()
    {
        if(Thread.currentThread() == thread)
        {
            gameLoop();
        }else{
            running = false;
            try
            {
                // An IOException from the load is ignored. The state below is still reset.
                handleCommand(lapCount);
            }
            catch(IOException ioexception) { }
            // Setting lastLap to 101 and lapCount to 0 marks the load as done. reset() then
            // switches the mode flags to 0x20000000.
            lastLap = 101;
            lapCount = 0;
            reset();
        }
    }

    /**
     * Returning true makes gameLoop skip input and drawing for this tick.
     */
    public boolean handleKeys(int i, long l)
    {
        // A pending focus sprite is tried once and then cleared, whatever the result.
        if(focusSprite != -1)
        {
            tryJump(focusSprite);
            focusSprite = -1;
        }
        // 0x4000 and 0x8000 are bits 14 and 15, the masks for key codes -7 and -6.
        if((l & 0x4000L) != 0L && enabled)
            return tryJump(0);
        if((l & 0x8000L) != 0L && enabled)
            return tryJump(1);
        else
            return false;
    }

    private final void gameLoop()
    {
        lastTickTime = System.currentTimeMillis();
        int frameCount = 0;
        int skipCount = 0;
        int slowCount = 0;
        while(thread != null)
        {
            try
            {
                if(resumeSoundPending)
                    if(currentTrack == 222)
                        startCourse(222, -1);
                    else
                        selectCourse(currentTrack);
                long currentTime = System.currentTimeMillis();
                // The difference is cast to int before being widened back to long.
                long delta = (int)(currentTime - lastTickTime);
                lastTickTime = currentTime;
                totalTime += delta;
                // Keys released since the last tick are dropped from the held set here. lastTick
                // is then cleared so each release counts once.
                upSteer &= ~lastTick;
                lastTick = 0L;
                // continue skips sleep and drawing for this pass.
                if(running && isRaceFinished())
                {
                    running = false;
                    continue;
                }
                // A negative delta or one of 9999 ms or more skips input for this tick. The frame
                // is still drawn. totalTime above has already taken the delta.
                if(delta >= 0L && delta < 9999L)
                {
                    try
                    {
                        // l holds the keys still held. l1 holds every key pressed since the last
                        // tick. A tap that was pressed and released within one tick shows up only
                        // in l1.
                        long l = upSteer;
                        long l1 = elapsed;
                        elapsed = 0L;
                        if(handleKeys(mode, l1))
                            continue;
                        if(!hidden)
                            processInput(delta, mode, l, l1);
                    }
                    catch(Exception exception)
                    {
                        continue;
                    }
                }
                if(!hidden)
                    renderFrame();
                // A 5 ms pause per pass lets other threads run.
                sleep(5L);
            }
            catch(Exception exception)
            {
                // Any failure is kept as text in lastTimestamp and the loop keeps going.
                lastTimestamp = new StringBuffer().append("").append(exception).toString();
                repaint();
                serviceRepaints();
            }
        }
    }

    public final void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(Exception e) { }
    }

    public void setLastLap(int lastLap)
    {
        this.lastLap = lastLap;
    }

    public void resetTimer()
    {
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * The top 4 bits are flag bits. When they are zero, nothing is called. setActive gets true
     * only when they equal 0x20000000, the flag reset() sets, and false for any other flag, such
     * as 0x10000000 from startLoading.
     */
    public void onModeChange(int screen, int newMode)
    {
        if((newMode & 0xf0000000) != 0)
            setActive((newMode & 0xf0000000) == 536870912);
    }

    public void onScreenEvent(int screen, int event)
    {
    }

    public final int getMode()
    {
        return mode;
    }

    /**
     * changeScreen sees the old mode before it is replaced.
     */
    public final void setMode(int i)
    {
        clearPending();
        changeScreen(mode, i);
        previousMode = mode;
        // Masking with 0xfffffff clears the top 4 flag bits of both the old mode and the argument.
        mode = i & 0xfffffff;
        handleScreenChange(previousMode, mode);
    }

    /**
     * Replaces the low 12 bits. For example, mode 0x3005 with i = 0x7 becomes 0x3007. Bits of i
     * above 0xfff are OR-ed in, not masked.
     */
    public final void setModeBits(int i)
    {
        setMode(mode & ~0xfff | i);
    }

    // keeps the low mode bits and replaces the top flag bits
    private final void setModeFlags(int i)
    {
        previousMode = mode;
        mode = mode & 0xfffffff | i;
        handleScreenChange(previousMode, mode);
    }

    /**
     * Unlike setMode, this does not call clearPending or changeScreen.
     */
    public void reset()
    {
        clearKeys();
        setModeFlags(536870912);
    }

    public void onKeysPressed(long mask)
    {
    }

    public void onKeysReleased(long mask)
    {
    }

    /**
     * Every index is checked, so a code listed twice returns the OR of all its bits. An unknown
     * code returns 0.
     */
    final int getKeyMask(int keyCode)
    {
        int mask = 0;
        int codes[] = this.keyMaskCodes;
        int masks[] = bitMasks;
        for(int index = codes.length - 1; index >= 0; index--)
            if(keyCode == codes[index])
                mask |= masks[index];

        return mask;
    }

    /**
     * Keypad digits, * and # are pushed into keyBuffer one 4-bit digit at a time. The last 8 keys
     * fit in the int, and older ones shift out.
     */
    public void handleKeyPress(int keyCode)
    {
        int digit = 0;
        switch(keyCode)
        {
        case 35:
            digit = 11;
            break;
        case 42:
            digit = 10;
            break;
        case 48:
            digit = 0;
            break;
        case 49:
            digit = 1;
            break;
        case 50:
            digit = 2;
            break;
        case 51:
            digit = 3;
            break;
        case 52:
            digit = 4;
            break;
        case 53:
            digit = 5;
            break;
        case 54:
            digit = 6;
            break;
        case 55:
            digit = 7;
            break;
        case 56:
            digit = 8;
            break;
        case 57:
            digit = 9;
            break;
        default:
            // Any other key clears the buffer. The 0 appended below then leaves it at 0.
            keyBuffer = 0;
            break;
        }
        keyBuffer = keyBuffer << 4 | digit;
        // ANDing with ~0 leaves the value as it is.
        int sequence = keyBuffer & ~0;
        // A match sets bit index of flags and starts a new sequence.
        for(int index = 0; index < keyCodeCount; index++)
            if(keyCodes[index] == sequence)
            {
                flags |= 1 << index;
                keyBuffer = 0;
                break;
            }

        // A press marks the key as held and as pressed this tick. It also cancels a release of the
        // same key that is still pending.
        int mask = getKeyMask(keyCode);
        upSteer |= (long)mask;
        elapsed |= (long)mask;
        lastTick &= (long)~mask;
        if(mask != 0)
            onKeysPressed((long)mask);
    }

    protected void handleKeyRepeat(int keyCode)
    {
        super.keyRepeated(keyCode);
    }

    public void handleKeyRelease(int keyCode)
    {
        int mask = getKeyMask(keyCode);
        // The release takes effect only at the next tick in gameLoop. Until then the key still
        // counts as held.
        lastTick |= (long)mask;
        if(mask != 0)
            onKeysReleased((long)mask);
    }

    public void clearKeys()
    {
        lastTick = 0L;
        elapsed = 0L;
        upSteer = 0L;
    }

    protected void pointerReleased(int x, int y)
    {
    }

    protected void pointerDragged(int x, int y)
    {
    }

    /**
     * Clears blocked and deactivates before the midlet is destroyed.
     */
    public void exit()
    {
        blocked = false;
        setActive(false);
        midlet.destroyApp(true);
    }

    /**
     * The game loop restarts music on its next pass because resumeSoundPending is set.
     */
    public void showNotify()
    {
        midlet.pauseRequested = false;
        hidden = false;
        resumeSoundPending = true;
    }

    public void hideNotify()
    {
        // A repeated hide returns here, so the track saved on the first call is kept.
        if(hidden)
            return;
        // The playing track is saved before stopMusic so showNotify can restart it.
        currentTrack = currentPlayingId;
        midlet.pauseRequested = false;
        hidden = true;
        stopMusic();
        // 0x3000 in bits 12 to 15 is the only mode that sets running here.
        if((mode & 0xf000) == 12288)
            running = true;
    }

    /**
     * Loading runs on its own thread. run() sends it to handleCommand because it is not the game
     * thread.
     */
    public final void startLoading(int lapCount)
    {
        this.lapCount = lapCount;
        lastLap = 0;
        // 0x10000000 flags loading. run() replaces it through reset() when loading ends.
        setModeFlags(268435456);
        Thread loader = new Thread(this);
        // Priority 5 is Thread.NORM_PRIORITY, above the game thread's priority of 1.
        loader.setPriority(5);
        loader.start();
    }

    public String getMessage(int i)
    {
        return midlet.getText(i);
    }

    public void pause()
    {
        blocked = true;
    }

    public void resume()
    {
        blocked = false;
    }

    public boolean isPaused()
    {
        return blocked;
    }

    /**
     * Returns a mutable copy of the same size, drawn from the source.
     */
    public static Image copyImage(Image srcimage)
    {
        Image dstimage = Image.createImage(srcimage.getWidth(), srcimage.getHeight());
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the copy aligns at 0,0.
        dstimage.getGraphics().drawImage(srcimage, 0, 0, 20);
        return dstimage;
    }
}
