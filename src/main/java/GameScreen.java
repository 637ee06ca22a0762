import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

class GameScreen extends GameCanvas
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
    int cameraX3;
    int previousMode;
    boolean resumeSoundPending = false;
    private Thread thread;
    private long lastTickTime;
    protected volatile long totalTime;
    boolean gamePaused;
    boolean pausePending;
    boolean hidden;
    public static int selectedOption = -1;
    public static String statusText = "";
    boolean soundReady;
    boolean soundLoading;
    public int loadCommand;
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
    long heldKeys;
    long releasedKeys;
    // Guards heldKeys, pressedKeys and releasedKeys between the key events and the game loop.
    private final Object keyLock = new Object();
    long pressedKeys;
    private int keyBuffer;
    private int keySequences[];
    private int keySequenceCount;
    public int flags;
    protected int loadPercent;
    private int pendingSound = -1;
    int pendingSoftKey = -1;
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
    public int blockStack[];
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
    static GameScreen instance = null;
    private static Font fonts[];
    private static int fontCount;
    private static String textLines[];
    private static int textLineCount;
    public static int imageIds[];
    public static Image images[][];
    public static int imageOffsets[][];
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
    public static int cameraYaw;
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
    static int skyLayer = 0;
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
     * These pair by index with languageCodes. distanceScale starts at the first entry, 503.
     */
    static final int distanceScales[] = {
        503, 814, 814, 814, 814
    };
    static int distanceScale = 503;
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
    int fadeStep;
    int fadeTarget;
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
    int blockDepth;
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
    static int segmentRingHead = 0;
    static int segmentRingFill = 0;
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
    static boolean introShown = false;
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
    public static int renderMode = 0;
    boolean dirty;
    boolean dirty2;
    private int totalBytes;
    public int[] blockHeader;
    public int blockId;
    public int blockArg;
    public int[] blockArgStack;
    public int[] blockTable;
    public int[] softKeys;
    static String[] labels;
    public static int leftFlagSprite;
    private static String[] fontTexts;
    // Resource descriptor table; each element starts at its index and holds type, resource id, flags, slots and a reference count.
    public static int[] resourceTable;
    public static int[][] frameOffsets;
    static int frameIndex;
    static boolean[] enabledFrames = null;
    int imageLoadProgress = -1;
    public static int bgSceneIndex;
    public static int hudSceneIndex;
    public static int groundRect;
    public static int overlaySceneIndex;
    public static int rightFlagSprite;
    static int screenColor;
    static int groundColor;
    public static int distance = 0;
    public static int mapPosB = 0;
    public static int[] pathData;
    public static short[] trackRecords;
    public static int[] shapeTable;
    public static int[] spriteOffsets;
    public static int[] spriteIds;
    public static int[] displayList;
    public static int[] trackObjects;
    public static int[] extraList;
    public static int listSize;
    public static int camSinPitch;
    public static int camSinYaw;
    public static int camCosPitch;
    public static int camCosYaw;
    public static int camX;
    public static int camY;
    public static int camZ;
    public static int projectionCenterY;
    public static int screenWidth;
    public static int screenHeight;
    static int bgSpriteIndex;
    static int hudSpriteIndex;
    public static int[] drawCommands = new int[792];
    public static int cosAngle;
    public static int sinAngle;
    public static int projX;
    public static int projY;
    public static int projDepth;
    public static int projScale;
    static int lateralOffset;
    static int probeResult;
    static int objIndex;
    public static long[] timers;
    public static long[] deadlines;
    public static long[] periods;
    public int fadeCount;
    static int[] rivalGaps;
    static int[] rivalProgress;
    static int[] cardPoints;
    static int[] carAcceleration;
    static int[] carMaxTurn;
    static final int[] counters = new int[15];
    public static int[] sceneOffsets;
    public static int[] scenePalettes;
    static int[] stageLevels;
    static int unlockedCar;
    static int secondUnlockedCar;
    /**
     * These are bits 18, 16, 20, 17 and 19, while the second row uses bits 1 to 9. Both rows test
     * the same helpKeyMasks word.
     */
    static final int[] firstRowMasks = { 2 << 17, 2 << 15, 2 << 19, 2 << 16, 2 << 18 };
    static final int[] secondRowMasks = { 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7, 1 << 8, 1 << 9 };
    static int[] helpKeyMasks;
    static int carSpriteIndex;
    static int progressBarNode;
    static int frameCount;
    static int obstacleId = -1;
    static int secondObstacleId = -1;
    static int finishSegment;
    static int finishOffset;
    static int gaugeStep = 14;
    static int damageSnapshot = 0;
    static int bonusCount;
    static int[] eventScript = null;
    static int eventIndex = 0;
    static int scriptWait;
    public static int[] carUnlocks;
    public static int[] carSpriteIds;
    static int keyframePos;
    static int lastAction = -1;
    static int lastFlags = 0;
    static boolean active = false;
    static int helpTextId;
    static int keyMenuIndex;
    static int messageIndex;
    static int messagePanelIndex;
    int[] stageData;
    int introTitleIndex;
    int elapsedMs;
    int introState = 0;
    static int fadeDiagonal = 0;
    static int fadeDirection = 0;
    static int fadeDelay = 0;
    static int fadeTicks = 0;
    static int[][] fadeGrid = null;
    boolean skipNextFade = false;
    boolean mirrorRows;
    boolean mirrorColumns;

    static int spriteBase;
    static int spriteMode;
    static int[] activeElements;
    static int activeCount = 0;
    static int frontBuffer;
    static int menuEnd;
    static int[] menuElements;
    static int[] mainBuffer;
    static int[] raceElements;
    static int[] introElements = new int[1024];
    static int stageOffsetA;
    static int stageOffsetB;
    static int splashBarNode;
    static int stageCursor;
    static long frameDeadline = 0L;
    static int skipFrames = 0;
    boolean redrawNeeded = false;
    static boolean frameSkipping = false;
    static int racePosition;
    static int unlockMessageStep;
    int[] menuLayout;
    public static byte[] imageData;
    public static byte[][] imageFrames;
    static int[] hudRows;
    static int lastHeadingAngle = 0;
    static int lockedSteer = 0;
    static boolean debugEnabled = false;
    static int debugMessageId = 500;
    static boolean timeUp = false;
    static int smokeSpriteIndex;
    static int backfireSpriteIndex;
    static int extraSpriteIndex;
    static int[] effectOffsets;
    static int carFrame;
    static int leftDebrisIndex;
    static int rightDebrisIndex;
    static int leftDebrisDx;
    static int leftDebrisHeight;
    static int rightDebrisDx;
    static int rightDebrisHeight;
    static int smokeTimer;
    static int backfireTimer;
    static int debrisTimer;
    static short[] carFrameOffsets;
    static int obstacleX;
    static int obstacleZ;
    static int obstacleSpeed;
    static int secondObstacleX;
    static int secondObstacleZ;
    static int secondObstacleSpeed;
    static int elementCount;
    static int resultPanelIndex;
    static int damageBarIndex;
    static int leftGaugeIndex;
    static int rightGaugeIndex;
    static boolean pitStopPending = false;
    static short[] resetTable;
    static short[] resetFrames;
    public static int[] steerFrames;
    static int[] steerRate;
    static int[] steerReturn;
    static int[] steerBySpeed;
    static int[] turnBonus;
    static int throttle;
    static int gear;
    static int[] torqueTable;
    boolean autoPilot = false;
    int autoStepX;
    int autoStepZ;
    int autoStepYaw;
    int autoStep = 0;
    int autoTargetSegment;
    int autoSteerFrame;
    int autoSteerTarget;
    static int autoPilotTicks;
    int introTime;
    int introFlagIndex;
    int introLightIndex;
    static int speedoMode = 0;
    static int segmentOffset;
    static int carElevation;
    /**
     * Heading in 0 to 0x3ffff, where 262144 is a full turn. Track headings are converted with << 3.
     */
    static int carYaw;
    static int surfaceSnapshot;
    static int pushVelocity = 0;
    static int zone = 0;
    static int damage = 0;
    static int tyreWear = 0;
    static int segment = 0;
    static int previousZone = -1;
    static int segmentsPassed;
    static int offsetSnapshot;
    static int speed;
    static int steering;
    static int driftAngle;
    static int drift;
    static int maxDrift;
    static int driftRecovery;
    static int messageTimer;
    static int currentSurface = 0;
    public static int prevMapPos = 0;
    static int bulletSlotA;
    static int bulletSlotB;
    static int bulletSlotC;
    static int fireAccum;
    static int lightningTimer;
    static int bannerTimer;
    static int stageTimer;
    static int clockTicks;
    static int clockHourTens;
    static int clockHourOnes;
    static int clockMinuteTens;
    static int clockMinuteOnes;
    static int timeLeftTens;
    static int timeLeftOnes;
    static int opponentRecord;
    static int rainDropBase;
    static int[] rainDropLimits;
    static int[] rainDropSpeeds;
    static int[] rainDropTimers;
    static int loopIndex;
    static int[] trackChannels;
    static int rootSprite;
    static int[] trackPosition;
    static int[] trackStep;
    public static int[] cameraKeyframes;
    static int hudRowsStart;
    static int hudRowsEnd;
    static int lastTyreWear = 0;
    static int lastDamage = 0;

    static boolean musicEnabled = false;
    private static boolean needsRedraw = false;
    public static boolean decoding = false;
    static boolean pausedThisFrame = false;
    static int introStage;
    static int spawnDX;
    static int spawnDY;
    static int spawnDZ;
    static int spawnVX;
    static int spawnVY;
    int[] hintCoords;
    public static int blendStep = 0;
    static boolean soundLocked = false;
    static int obstacleY;
    public static int[] spriteSetA;
    public static int[] spriteSetB;
    public static int[] spriteSetC;
    public static int[] layoutB;
    static int nestLevel = 1;
    static int carSpriteResource;
    public static byte[] indexData;
    public static int[] decodedData;
    public Image bufferImage;
    public static int decodeOffset = 0;
    static int currentSoundPriority;
    static int dirX;
    static int dirY;
    static int carBlock;
    static int cooldown;
    static int cursorOffset;
    static int obstacleSegment;
    static int obstacleGear;
    static int accel;
    static int targetSpeed;
    static int opponentY;
    static int opponentDirX;
    static int opponentDirY;
    static int opponentLane;
    static int opponentBlock;
    static int opponentGear;
    static int opponentAccel;
    static int opponentTargetSpeed;
    long startTime;
    static int currentSound = -1;
    boolean initialized;
    public int focusIndex;
    public static boolean debug;
    public static int visibleCount = 0;
    public static int drawnObjects = 0;
    boolean spritesEnabled;
    static int[] uvTable;
    private static Graphics3D renderer;
    static FigureLayout worldLayout;
    static FigureLayout carLayout;
    static int[] commandList;
    static int commandCount;
    static AffineTrans scaleTrans;
    static AffineTrans cameraTrans;
    static AffineTrans worldTrans;
    static AffineTrans carTrans;
    static AffineTrans dollyTrans;
    static int ambientLevel;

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
            if(midlet.vibrateOn)
                Display.getDisplay(midlet).vibrate((int)duration);
        }
        catch(Exception e) { }
    }

    public void setOption(int option, boolean value)
    {
    }

    public Image createImage(int width, int height, int bitDepth, byte pixelData[], int dataLen, byte paletteBytes[], int alphaValue, int pngFlags)
    {
        return makePngImage(width, height, bitDepth, pixelData, dataLen, paletteBytes, alphaValue, pngFlags);
    }

    public void attach(LeMansMidletMerged owner)
    {
        setMidlet(owner);
    }

    /**
     * Sets up the display first. Then it registers the key sequences that handleKeyPress matches.
     */
    protected void init()
    {
        initDisplay();
        LeMansMidletMerged.preloadResource(1);
        keySequenceCount = 0;
        // Room for 10 sequences. keySequenceCount, 8 here, limits the search, so unused slots are
        // never compared.
        keySequences = new int[10];
        // key sequences, one hex digit per key, that set a bit in flags
        keySequences[keySequenceCount++] = 176576037;
        keySequences[keySequenceCount++] = 680856;
        keySequences[keySequenceCount++] = 41827;
        keySequences[keySequenceCount++] = 10700664;
        keySequences[keySequenceCount++] = 175318627;
        keySequences[keySequenceCount++] = 11027571;
        keySequences[keySequenceCount++] = 1126646567;
        keySequences[keySequenceCount++] = 930383462;
    }

    /**
     * Only one game thread is created, and only while the field is null. It runs at the lowest
     * priority.
     */
    void startThread()
    {
        if(thread == null)
        {
            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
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
            pausePending = false;
            try
            {
                // An IOException from the load is ignored. The state below is still reset.
                handleCommand(loadCommand);
            }
            catch(IOException ioexception) { }
            // Setting loadPercent to 101 and loadCommand to 0 marks the load as done. reset() then
            // switches the mode flags to 0x20000000.
            loadPercent = 101;
            loadCommand = 0;
            reset();
        }
    }

    /**
     * Returning true makes gameLoop skip input and drawing for this tick.
     */
    public boolean handleKeys(int currentMode, long pressed)
    {
        // A pending focus sprite is tried once and then cleared, whatever the result.
        if(pendingSoftKey != -1)
        {
            pressSoftKey(pendingSoftKey);
            pendingSoftKey = -1;
        }
        // 0x4000 and 0x8000 are bits 14 and 15, the masks for key codes -7 and -6.
        if((pressed & 0x4000L) != 0L && enabled)
            return pressSoftKey(0);
        if((pressed & 0x8000L) != 0L && enabled)
            return pressSoftKey(1);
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
                {
                    resumeSoundPending = false;
                    if(currentTrack == 222)
                        startSound(222, -1);
                    else
                        playSound(currentTrack);
                }
                long currentTime = System.currentTimeMillis();
                // The difference is cast to int before being widened back to long.
                long delta = (int)(currentTime - lastTickTime);
                lastTickTime = currentTime;
                totalTime += delta;
                // Keys released since the last tick are dropped from the held set here. releasedKeys
                // is then cleared so each release counts once.
                synchronized(keyLock)
                {
                    heldKeys &= ~releasedKeys;
                    releasedKeys = 0L;
                }
                // continue skips sleep and drawing for this pass.
                if(pausePending && pauseIfReady())
                {
                    pausePending = false;
                    continue;
                }
                // A negative delta or one of 9999 ms or more skips input for this tick. The frame
                // is still drawn. totalTime above has already taken the delta.
                if(delta >= 0L && delta < 9999L)
                {
                    try
                    {
                        // held has the keys still held. pressed has every key pressed since the last
                        // tick. A tap that was pressed and released within one tick shows up only
                        // in pressed.
                        long held = heldKeys;
                        long pressed;
                        synchronized(keyLock)
                        {
                            pressed = pressedKeys;
                            pressedKeys = 0L;
                        }
                        if(handleKeys(mode, pressed))
                            continue;
                        if(!hidden)
                            processInput(delta, mode, held, pressed);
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

    public void setLoadPercent(int loadPercent)
    {
        this.loadPercent = loadPercent;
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
            setEnabled((newMode & 0xf0000000) == 536870912);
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
    public final void setMode(int newMode)
    {
        clearPending();
        changeScreen(mode, newMode);
        previousMode = mode;
        // Masking with 0xfffffff clears the top 4 flag bits of both the old mode and the argument.
        mode = newMode & 0xfffffff;
        handleScreenChange(previousMode, mode);
    }

    /**
     * Replaces the low 12 bits: mode 0x3005 with lowBits 0x7 becomes 0x3007. Bits of lowBits
     * above 0xfff are OR-ed in, not masked.
     */
    public final void setModeBits(int lowBits)
    {
        setMode(mode & ~0xfff | lowBits);
    }

    // keeps the low mode bits and replaces the top flag bits
    private final void setModeFlags(int flagBits)
    {
        previousMode = mode;
        mode = mode & 0xfffffff | flagBits;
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
        case KEY_POUND:
            digit = 11;
            break;
        case KEY_STAR:
            digit = 10;
            break;
        case KEY_NUM0:
            digit = 0;
            break;
        case KEY_NUM1:
            digit = 1;
            break;
        case KEY_NUM2:
            digit = 2;
            break;
        case KEY_NUM3:
            digit = 3;
            break;
        case KEY_NUM4:
            digit = 4;
            break;
        case KEY_NUM5:
            digit = 5;
            break;
        case KEY_NUM6:
            digit = 6;
            break;
        case KEY_NUM7:
            digit = 7;
            break;
        case KEY_NUM8:
            digit = 8;
            break;
        case KEY_NUM9:
            digit = 9;
            break;
        default:
            // Any other key clears the buffer. The 0 appended below then leaves it at 0.
            keyBuffer = 0;
            break;
        }
        keyBuffer = keyBuffer << 4 | digit;
        int sequence = keyBuffer;
        // A match sets bit index of flags and starts a new sequence.
        for(int index = 0; index < keySequenceCount; index++)
            if(keySequences[index] == sequence)
            {
                flags |= 1 << index;
                keyBuffer = 0;
                break;
            }

        // A press marks the key as held and as pressed this tick. It also cancels a release of the
        // same key that is still pending.
        int mask = getKeyMask(keyCode);
        synchronized(keyLock)
        {
            heldKeys |= (long)mask;
            pressedKeys |= (long)mask;
            releasedKeys &= (long)~mask;
        }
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
        synchronized(keyLock)
        {
            releasedKeys |= (long)mask;
        }
        if(mask != 0)
            onKeysReleased((long)mask);
    }

    public void clearKeys()
    {
        releasedKeys = 0L;
        pressedKeys = 0L;
        heldKeys = 0L;
    }

    protected void pointerReleased(int x, int y)
    {
    }

    protected void pointerDragged(int x, int y)
    {
    }

    /**
     * Clears gamePaused and deactivates before the midlet is destroyed.
     */
    public void exit()
    {
        gamePaused = false;
        setEnabled(false);
        midlet.destroyApp(true);
    }

    /**
     * The game loop restarts music on its next pass because resumeSoundPending is set.
     */
    public void showNotify()
    {
        midlet.paused = false;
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
        midlet.paused = false;
        hidden = true;
        stopAllPlayers();
        // 0x3000 in bits 12 to 15 is the only mode that sets pausePending here.
        if((mode & 0xf000) == 12288)
            pausePending = true;
    }

    /**
     * Loading runs on its own thread. run() sends it to handleCommand because it is not the game
     * thread.
     */
    public final void startLoading(int loadCommand)
    {
        this.loadCommand = loadCommand;
        loadPercent = 0;
        // 0x10000000 flags loading. run() replaces it through reset() when loading ends.
        setModeFlags(268435456);
        Thread loader = new Thread(this);
        // The loader runs above the game thread, which has Thread.MIN_PRIORITY.
        loader.setPriority(Thread.NORM_PRIORITY);
        loader.start();
    }

    public String getMessage(int textId)
    {
        return midlet.getText(textId);
    }

    public void pause()
    {
        gamePaused = true;
    }

    public void resume()
    {
        gamePaused = false;
    }

    public boolean isPaused()
    {
        return gamePaused;
    }

    /**
     * Returns a mutable copy of the same size, drawn from the source.
     */
    public static Image copyImage(Image srcimage)
    {
        Image dstimage = Image.createImage(srcimage.getWidth(), srcimage.getHeight());
        dstimage.getGraphics().drawImage(srcimage, 0, 0, Graphics.TOP | Graphics.LEFT);
        return dstimage;
    }
    /**
     * Drops a focus sprite that was queued for the old mode, so it is not tried in the new one.
     */
    private void clearPending()
    {
        pendingSoftKey = -1;
    }


// Builds an indexed-colour PNG in memory (IHDR, PLTE, optional tRNS, IDAT, IEND).
// Bit 1 of flags: data is already a compressed IDAT payload; otherwise it is stored uncompressed.
// Bit 4 of flags: palette entry 0 is transparent.
public static Image makePngImage(int width, int height, int bitDepth,
        byte[] data, int dataLen, byte[] palette, int alphaValue, int flags) {
    // Bytes per scanline, rounded up: width 10 at 4 bits is 40 bits, so 5 bytes.
    int rowBytes = (width * bitDepth + 7) >> 3;
    // Each stored row gets a leading filter byte, so 5-byte rows over 8 lines take 48 bytes.
    int dataSize = (flags & 1) != 0 ? dataLen : (rowBytes + 1) * height;
    int entries = palette.length / 3;
    // 80 bytes cover the signature, the IHDR, PLTE, IDAT and IEND framing, and the 11 bytes of
    // zlib and stored-block overhead.
    int size = 80 + dataSize + palette.length;
    // A tRNS chunk adds 12 bytes of framing plus one alpha per palette entry, or a single entry
    // when only entry 0 is transparent.
    if ((flags & 4) != 0 || alphaValue < 0xFF) {
        size += 12;
        if (alphaValue < 0xFF) {
            size += entries;
        } else {
            size++;
        }
    }
    byte[] png = new byte[size];
    // The first 29 bytes are the signature plus IHDR. Only the low 16 bits of width and height are
    // written, so both must stay below 65536.
    System.arraycopy(pngTemplate, 0, png, 0, 29);
    png[18] = (byte) (width >> 8);
    png[19] = (byte) width;
    png[22] = (byte) (height >> 8);
    png[23] = (byte) height;
    png[24] = (byte) bitDepth;
    // Each putIntBE returns the next position, so the nesting writes the IHDR CRC (type plus 13
    // data bytes), then the PLTE length and type.
    int paletteStart
            = putIntBE(
                    png,
                    putIntBE(
                            png,
                            putIntBE(png, 29, crc32(png, 29, 17)),
                            palette.length),
                    0x504C5445);
    System.arraycopy(palette, 0, png, paletteStart, palette.length);
    int afterPalette = paletteStart + palette.length;
    int idatPos = putIntBE(png, afterPalette, crc32(png, afterPalette, palette.length + 4));
    if (alphaValue < 0xFF) {
        // With per-entry alpha, entry 0 gets 0 when flag 4 is set, and every other entry gets
        // alphaValue.
        int trnsPos = putIntBE(png, putIntBE(png, idatPos, entries), 0x74524E53);
        if ((flags & 4) != 0) {
            png[trnsPos++] = 0;
        } else {
            png[trnsPos++] = (byte) alphaValue;
        }
        for (int idx = 1; idx < entries; idx++) {
            png[trnsPos++] = (byte) alphaValue;
        }
        idatPos = putIntBE(png, trnsPos, crc32(png, trnsPos, entries + 4));
    } else if ((flags & 4) != 0) {
        // Fills the 13 bytes reserved above: chunk framing plus one alpha entry.
        System.arraycopy(pngTemplate, 41, png, idatPos, 13);
        idatPos += 13;
    }
    int pngEnd;
    if ((flags & 1) != 0) {
        int dataPos = putIntBE(png, putIntBE(png, idatPos, dataLen), 0x49444154);
        System.arraycopy(data, 0, png, dataPos, dataLen);
        int dataEnd = dataPos + dataLen;
        pngEnd = putIntBE(png, dataEnd, crc32(png, dataEnd, 4 + dataSize));
    } else {
        // The IDAT length counts 2 zlib header bytes, 5 stored-block header bytes, the data and
        // the 4-byte Adler-32.
        int writePos = putIntBE(png, putIntBE(png, idatPos, dataSize + 11), 0x49444154);
        // zlib header followed by a single stored (uncompressed) deflate block
        png[writePos++] = 0x78;
        png[writePos++] = (byte) 0xDA;
        // BFINAL set with BTYPE 0, a single stored block. LEN and NLEN follow little-endian, so
        // dataSize must fit in 16 bits.
        png[writePos++] = 0x1;
        png[writePos++] = (byte) dataSize;
        png[writePos++] = (byte) (dataSize >> 8);
        png[writePos++] = (byte) ~dataSize;
        png[writePos++] = (byte) (~dataSize >> 8);
        for (int row = 0; row < height; row++) {
            png[writePos++] = 0x0;
            System.arraycopy(data, row * rowBytes, png, writePos, rowBytes);
            writePos += rowBytes;
        }
        // Adler-32 covers the uncompressed stream, filter bytes included.
        int adler = adler32(png, writePos, dataSize);
        adler = putIntBE(png, writePos, adler);
        // The CRC spans the chunk type, zlib data and checksum: 4 + 2 + 5 + dataSize + 4.
        pngEnd = putIntBE(png, adler, crc32(png, adler, 15 + dataSize));
    }
    System.arraycopy(pngTemplate, 29, png, pngEnd, 12);
    return Image.createImage(png, 0, png.length);
}

// Adler-32 over the length bytes that end at end.
private static int adler32(byte[] data, int end, int length) {
    int s1 = 1;
    int s2 = 0;
    for (int pos = end - length; pos < end; pos++) {
        s1 = (s1 + (data[pos] & 0xFF)) % 65521;
        s2 = (s2 + s1) % 65521;
    }
    // s1 is below 65536, so adding it after the shift equals OR-ing it in.
    return (s2 << 16) + s1;
}

// CRC-32 over the length bytes that end at end.
private static int crc32(byte[] data, int end, int length) {
    // Bitwise CRC-32 with the reflected polynomial, starting at all ones and complemented at the
    // end, without a table.
    int crc = -1;
    for (int pos = end - length; pos < end; pos++) {
        // The mask drops the byte's sign extension.
        int value = (crc ^ data[pos]) & 0xff;
        for (int bit = 0; bit < 8; bit++) {
            if ((value & 1) == 1) {
                value = 0xEDB88320 ^ value >>> 1;
            } else {
                value >>>= 1;
            }
        }
        crc = value ^ crc >>> 8;
    }
    return ~crc;
}

/**
 * These writers return the position after the last byte, so calls can be chained.
 */
public static final int putShortLE(byte[] data, int pos, int value) {
    data[pos++] = (byte) value;
    data[pos++] = (byte) (value >> 8);
    return pos;
}

public static final int putIntBE(byte[] data, int pos, int value) {
    data[pos++] = (byte) (value >> 24);
    data[pos++] = (byte) (value >> 16);
    data[pos++] = (byte) (value >> 8);
    data[pos++] = (byte) value;
    return pos;
}

public static final int putIntLE(byte[] data, int pos, int value) {
    data[pos++] = (byte) value;
    data[pos++] = (byte) (value >> 8);
    data[pos++] = (byte) (value >> 16);
    data[pos++] = (byte) (value >> 24);
    return pos;
}

public void init(LeMansMidletMerged midlet) {
    this.attach(midlet);
    this.midlet = midlet;
    this.players = new Player[11];
    this.soundIds = new short[11];
    this.loopFlags = new boolean[11];
    this.playCounts = new short[11];
    this.streams = new InputStream[11];
    this.typeIndex = new int[11];
    this.slotIds = new int[11];
}

public void initSlotMap() {
    for (int i = 0; i < 11; i++) {
        try {
            // A failed load is skipped, so that id never enters slotIds and playWithVolume will
            // not find it.
            this.slotIds[this.loadSound(this.soundIdTable[i])] = this.soundIdTable[i];
        } catch (Exception ex) {
        }
    }
}

public void playOnce(int kind, int soundId) {
    this.play(kind, soundId, 1, false);
}

public void play(int kind, int soundId, int loops, boolean looping) {
    this.playWithVolume(kind, soundId, loops, looping, this.vol);
}

public void playWithVolume(int kind,
        int soundId,
        int loops,
        boolean looping,
        int volume) {
    // Kind 0 plays only while altSoundOn is set, kind 1 and up only while soundOn is set, and any
    // other kind needs at least one.
    if (kind == 0 && !this.midlet.altSoundOn
            || kind >= 1 && !this.midlet.soundOn
            || !this.midlet.altSoundOn && !this.midlet.soundOn) {
        return;
    }
    if (this.hidden) {
        return;
    }
    if (volume <= 0) {
        return;
    }
    this.lastTimestamp = "" + System.currentTimeMillis();
    try {
        // Every player is stopped first, so only one sound plays at a time.
        this.stopAllPlayers();
        int idx = -1;
        if (soundId == -1) {
            return;
        }
        // Without a break, the last matching slot wins. An id not in slotIds leaves idx at -1, and
        // the outer catch swallows the index exception, so nothing plays.
        for (int i = 0; i < 11; i++) {
            if (this.slotIds[i] == soundId) {
                idx = i;
            }
        }
        this.loopFlags[idx] = looping;
        this.loopCount = loops;
        this.players[idx].setLoopCount(loops);
        if (volume < 100) {
            try {
                VolumeControl vc
                        = (VolumeControl) ((Controllable) this.players[idx]).getControl("VolumeControl");
                vc.setLevel(volume);
            } catch (Exception ex) {
            }
        }
        try {
            // A player that cannot seek starts from its current position.
            this.players[idx].setMediaTime(0L);
        } catch (Exception ex) {
        }
        this.players[idx].start();
        this.playCounts[idx]++;
        if (this.resumeSoundPending) {
            this.resumeSoundPending = false;
        }
        this.playing = true;
    } catch (Exception ex) {
    }
}

public void stopAll(int ignored) {
    for (int i = 0; i < 11; i++) {
        if (this.players[i] != null) {
            try {
                if (this.players[i].getState() == Player.STARTED) {
                    this.players[i].stop();
                }
            } catch (MediaException ex) {
            }
        }
    }
    this.currentPlayingId = -1;
}

public void stopAllPlayers() {
    this.stopAll(0);
}

public void setVolume2(int vol) {
    this.vol = vol;
}

public void playerUpdate(Player player, String event, Object eventData) {
    int idx = this.indexOfPlayer(player);
    if (idx != -1 && event.equals(PlayerListener.STARTED)) {
        this.currentPlayingId = this.soundIds[idx];
    }
    if (event.equals(PlayerListener.END_OF_MEDIA)
            || event.equals(PlayerListener.STOPPED)
            || event.equals(PlayerListener.DEVICE_UNAVAILABLE)
            || event.equals(PlayerListener.CLOSED)) {
        if (idx != -1) {
            this.currentPlayingId = -1;
            // loopCount is one shared counter, which works because only one player runs at a time.
            // At -1 (endless), end of media is ignored. Otherwise each stop-type event counts
            // down, and at 0 the flag is cleared and the sound stopped.
            if (this.loopFlags[idx]) {
                if (event.equals(PlayerListener.END_OF_MEDIA) && this.loopCount == -1) {
                    return;
                }
                if (--this.loopCount > 0) {
                    return;
                }
                this.loopFlags[idx] = false;
                this.stopSound(this.soundIds[idx]);
            }
        }
        // Cleared for any stop-type event, even from a player outside the slots.
        this.playing = false;
    }
}

public int loadSound(int soundId) throws IOException {
    return this.loadPlayer(soundId);
}

public int loadPlayer(int soundId) throws IOException {
    int idx;
    // Reuses the slot holding this id, else the first slot with id 0. With all 11 taken, idx is -1
    // and the array access throws.
    if ((idx = this.indexOfSound(soundId)) == -1) {
        idx = this.findFreeSlot();
    }
    if (this.players[idx] == null) {
        InputStream stream = this.streams[idx];
        if (stream == null) {
            // readBytes is tried first, then resources in fileExtensions order. The index of the
            // first hit becomes the type.
            byte[] data = LeMansMidletMerged.readBytes(soundId);
            int type;
            if (data == null) {
                for (type = 0; type < fileExtensions.length; type++) {
                    data = LeMansMidletMerged.readResourceBytes(
                            LeMansMidletMerged.resourcePath(soundId, fileExtensions[type]));
                    if (data != null) {
                        break;
                    }
                }
                if (data == null) {
                    throw new IOException();
                }
            } else {
                // Here the type is getResourceType() minus 3. It must land in 0..6 to index mimeTypes
                // or select the tone path.
                type = this.midlet.getResourceType() - 3;
            }
            int length = data.length;
            stream = new ByteArrayInputStream(data);
            this.typeIndex[idx] = type;
            this.totalBytes += length;
        }
        // Rewinds a cached stream so a recreated player reads the whole clip.
        stream.reset();
        try {
            // Type 6 ("bin") has no MIME type. Its bytes are a tone sequence for ToneControl,
            // which is only obtainable after realize.
            if (this.typeIndex[idx] == 6) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int value;
                while ((value = stream.read()) != -1) {
                    buffer.write(value);
                }
                this.players[idx] = Manager.createPlayer("device://tone");
                this.players[idx].realize();
                ToneControl tc
                        = (ToneControl) ((Controllable) this.players[idx]).getControl("ToneControl");
                tc.setSequence(buffer.toByteArray());
            } else {
                this.players[idx]
                        = Manager.createPlayer(stream, mimeTypes[this.typeIndex[idx]]);
                this.players[idx].realize();
                this.players[idx].prefetch();
            }
        } catch (MediaException ex) {
            // Callers see one IOException type for missing data and for player failures.
            throw new IOException(ex.toString());
        }
        this.streams[idx] = stream;
        this.players[idx].addPlayerListener(this);
    }
    this.soundIds[idx] = (short) soundId;
    this.playCounts[idx] = 0;
    this.resetTimer();
    return idx;
}

public void stopSound(int soundId) {
    int idx;
    if ((idx = this.indexOfSound(soundId)) != -1) {
        try {
            this.stopPlayer(idx);
        } catch (Exception ex) {
        }
    }
}

private void stopPlayer(int idx) {
    if (this.players[idx].getState() == Player.STARTED) {
        try {
            this.players[idx].stop();
        } catch (Exception ex) {
        }
    }
}

public void stopAllSounds() {
    for (int i = 0; i < this.soundIds.length; i++) {
        if (this.soundIds[i] != 0) {
            this.stopSound(this.soundIds[i]);
        }
    }
}

private final int indexOfPlayer(Player player) {
    for (int i = 0; i < 11; i++) {
        if (this.players[i] == player) {
            return i;
        }
    }
    return -1;
}

private final int indexOfSound(int soundId) {
    for (int i = 0; i < 11; i++) {
        if (this.soundIds[i] == soundId) {
            return i;
        }
    }
    return -1;
}

/**
 * Id 0 marks a free slot, so 0 cannot serve as a sound id.
 */
private final int findFreeSlot() {
    return this.indexOfSound(0);
}

public void setEnabled(boolean on) {
    this.enabled = on;
}

public void setup(LeMansMidletMerged midlet) {
    this.init(midlet);
    this.blockStack = new int[8];
    this.blockArgStack = new int[8];
}

protected void initGame() {
    this.init();
    this.blockTable = LeMansMidletMerged.readIntArray(250);
    this.clearSoftKeys();
    this.setEnabled(true);
}

public void pushSoftKey(int textId, int side, int arg2, int command) {
    // [2] counts records, and a non-zero [5] puts the new record at 8. Twelve ints hold two
    // records, so later pushes overwrite the second.
    int count = this.softKeys[2];
    int offset = 4;
    if (this.softKeys[5] != 0) {
        offset += 4;
    }
    this.softKeys[offset++] = textId;
    this.softKeys[offset++] = side;
    this.softKeys[offset++] = arg2;
    this.softKeys[offset++] = command;
    this.softKeys[2]++;
    // The two records swap places when [5] is 1 or [9] is 2.
    if (this.softKeys[5] == 1 || this.softKeys[9] == 2) {
        int[] tmp = new int[4];
        System.arraycopy(this.softKeys, 4, tmp, 0, 4);
        System.arraycopy(this.softKeys, 8, this.softKeys, 4, 4);
        System.arraycopy(tmp, 0, this.softKeys, 8, 4);
    }
}

public void clearSoftKeys() {
    if (this.softKeys == null) {
        this.softKeys = new int[12];
    } else {
        for (int i = 0; i < this.softKeys.length; i++) {
            this.softKeys[i] = 0;
        }
    }
}

public boolean pressSoftKey(int index) {
    // Acts only when the top mode nibble is 2.
    if ((this.mode & 0xF0000000) != 536870912) {
        return false;
    }
    // The fourth int of a record is its command, and 0 means none.
    int target = this.softKeys[4 + index * 4 + 3];
    if (target == 0) {
        return false;
    }
    this.dispatchCommand(target);
    return true;
}

public void commandAction(Command command, Displayable displayable) {
}

public int enterBlockAt(int block, int arg) {
    this.enterBlock(block);
    this.blockArg = arg;
    return block;
}

public int enterBlock(int block) {
    this.pressedKeys = 0L;
    this.releasedKeys = 0L;
    this.heldKeys = 0L;
    // Entering from outside block mode starts a fresh history; inside it, only menu state is
    // cleared. block must stay below 8192 to keep clear of the 0x2000 mode bits.
    if ((this.mode & 0xF000) != 0x2000) {
        this.resetDepth();
        this.setMode(8192 | block);
    } else {
        this.clearSoftKeys();
        this.setMode(8192 | block);
    }
    this.blockId = block;
    this.blockHeader = this.readBlock(block);
    // Header: [1] flags, [2] record count, [3] default argument, then 4-int records from 4.
    this.blockArg = this.blockHeader[3];
    int blockFlags = this.blockHeader[1];
    int count = this.blockHeader[2];
    // Blocks with 0x1000 are not pushed, so exitBlock never returns to them. blockStack holds 8,
    // capping the depth.
    if ((blockFlags & 0x1000) == 0) {
        this.blockStack[this.blockDepth++] = block;
    }
    // The last arguments 1048576 and 524288 equal executeOp's codes for callBlock and exitBlock.
    // The default case adds the exit one only when there is a previous block; case 3 always adds
    // it.
    if ((blockFlags & 0xF00) == 256) {
        switch (blockFlags & 0xFF) {
            case 3:
                this.addSoftKey(12, 2, 0, 524288);
                break;
            default:
                if (this.blockDepth > 1) {
                    this.addSoftKey(44, 1, 0, 1048576);
                    this.addSoftKey(12, 2, 0, 524288);
                    break;
                }
                this.addSoftKey(44, 1, 0, 1048576);
        }
    } else if ((blockFlags & 0xF00) == 512) {
        // The two extra entries sit right after the records, matching the 8 ints readBlock adds
        // for flag 0x200.
        int off1 = 4 + count * 4;
        int off2 = off1 + 4;
        this.addSoftKey(
                this.blockHeader[off1 + 0],
                this.blockHeader[off1 + 1],
                this.blockHeader[off1 + 2],
                this.blockHeader[off1 + 3]);
        this.addSoftKey(
                this.blockHeader[off2 + 0],
                this.blockHeader[off2 + 1],
                this.blockHeader[off2 + 2],
                this.blockHeader[off2 + 3]);
    }
    if ((this.mode & 0xF0000000) == 536870912) {
        this.setEnabled(true);
    }
    return block;
}

public void exitBlock() {
    if (this.blockDepth > 1) {
        // Pops the current block and its parent, then enterBlockAt pushes the parent again. Depth
        // 3 becomes 2, with the parent's saved argument restored.
        this.blockDepth--;
        this.blockDepth--;
        this.enterBlockAt(this.blockStack[this.blockDepth], this.blockArgStack[this.blockDepth]);
    }
}

public void resetDepth() {
    this.blockDepth = 0;
}

public void executeOp(int op) {
    // High bits pick the action and the low 16 bits are its operand. A value with two action bits
    // set matches no case.
    switch (op & ~0xFFFF) {
        case 65536:
            this.midlet.useDefaults = (op & 0xFF) == 1;
            this.totalTime = 0L;
            this.setMode(4098);
            break;
        case 131072:
            this.setMode(op & 0xFFFF);
            break;
        case 262144:
            this.enterBlock(op & 0xFFFF);
            break;
        case 1048576: {
            // An operand of 0 keeps the current blockArg.
            if ((op & 0xFFFF) > 0) {
                this.blockArg = op & 0xFFFF;
            }
            this.callBlock(this.blockArg);
            break;
        }
        case 524288:
            this.exitBlock();
            break;
        case 2097152:
            this.dirty = true;
            this.cameraX3 = 0;
            this.setMode(12288);
            break;
        case 4194304:
            if (!this.gamePaused) {
                if (this.hasSavedRace()) {
                    this.dirty2 = true;
                } else {
                    this.dirty = true;
                }
            }
            this.setMode(12288);
            break;
        case 8388608:
            if (this.isPaused()) {
                this.finishRound();
                this.handleSelection();
            } else {
                this.exit();
            }
            break;
        case 16777216:
            if (this.hasSavedRace() || this.gamePaused) {
                // 262232 is 0x40000 | 88, the enter-block code with operand 88; 2097152 is the
                // 0x200000 code.
                this.dispatchCommand(262232);
            } else {
                this.dispatchCommand(2097152);
            }
            break;
        case 33554432:
            if (this.gamePaused) {
                this.finishRound();
            }
            this.midlet.resetSaves();
            this.resetDepth();
            this.handleSelection();
            break;
        case 67108864: {
            // Bits 8–15 pick the setting, bits 0–7 give the value.
            int index = (op & 0xFF00) >> 8;
            this.midlet.setSetting(index, this.midlet.toggledSetting(index, op & 0xFF));
            break;
        }
    }
}

public void callBlock(int index) {
    if ((this.blockHeader[1] & 0x1000) == 0) {
        // Remembers the chosen record at the current depth, so exitBlock can restore it.
        this.blockArgStack[this.blockDepth - 1] = index;
    }
    this.dispatchCommand(this.blockHeader[4 + index * 4 + 3]);
}

public int[] readBlock(int block) {
    int remaining = 0;
    // blockTable is a flat int table with block as an offset. Count 3 with flag 0x200 gives 4 +
    // 12 + 8 = 24 ints.
    int count = this.blockTable[block + 2];
    int flags = this.blockTable[block + 1];
    int size = count * 4 + 4;
    if ((this.blockTable[block + 1] & 0x200) != 0) {
        size += 8;
    }
    int[] result = new int[size];
    // Clipped at the table end; the remainder stays zero.
    System.arraycopy(
            this.blockTable, block,
            result, 0,
            Math.min(size, this.blockTable.length - block));
    return result;
}
public void initMidlet(LeMansMidletMerged midlet) {
    this.setup(midlet);
}

public void reinitMidlet(LeMansMidletMerged midlet) {
    this.initMidlet(midlet);
}

public static int getBmpHeaderSize(byte[] data) {
    // 54 header bytes plus 256 four-byte palette entries; data is not inspected.
    return 1078;
}

// Creates an empty 8-bit top-down BMP with a 256-entry palette.
public static byte[] createBmp(int width, int height) {
    int pos = 0;
    final byte[] header = {
        'B', 'M', -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0x28,
        0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, 1, 0,
        8, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0x30, 0x75, 0, 0, 0x30,
        0x75, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1
    };
    int colors = 256;
    // Rows take width bytes with no padding, while BMP aligns rows to 4 bytes, so width should be
    // a multiple of 4. 16×8 gives 54 + 128 + 1024 = 1206.
    int fileSize = 54 + width * height + colors * 4;
    byte[] bmp = new byte[fileSize];
    System.arraycopy(header, 0, bmp, 0, 54);
    pos += 54;
    putIntLE(bmp, 2, fileSize);
    putIntLE(bmp, 0x12, width);
    // A negative height stores rows top-down.
    putIntLE(bmp, 0x16, -height);
    // Pixel data follows the colour table, at 1078.
    putIntLE(bmp, 0x0a, 54 + colors * 4);
    putIntLE(bmp, 0x2e, colors);
    putIntLE(bmp, 0x32, colors);
    return bmp;
}

// Copies RGB palette entries into the BMP's BGRX colour table, starting at entry index.
public static void writePalette(byte[] bmp, byte[] palette, int index) {
    int pos = 54 + index * 4;
    int length = palette.length;
    // At most 256 entries fit: from index 250, at most 18 bytes, or 6 entries, are copied.
    if (length > 768 - index * 3) {
        length = 768 - index * 3;
    }
    int src = 0;
    while (length > 0) {
        // BMP stores each entry as blue, green, red, reserved.
        bmp[pos++] = palette[src + 2];
        bmp[pos++] = palette[src + 1];
        bmp[pos++] = palette[src];
        bmp[pos++] = 0;
        src += 3;
        length -= 3;
    }
}

public void restartMidlet(LeMansMidletMerged midlet) {
    this.reinitMidlet(midlet);
}

    /**
     * Loads every frame of one image resource into a free slot of images and frameOffsets and
     * returns that slot. Returns -1 if resourceId is negative or reading throws. Without flag
     * 0x10000 each stored frame yields one image. offsets holds an x, y pair per image.
     */
    public int loadImageSet(int resourceId, int paletteId, int steps, int flags) {
        int frameCount = 0;
        byte[] paletteData = null;
        byte[] packed = null;
        if ((flags & 0x10000) == 0) {
            steps = 1;
        }
        if (resourceId < 0) {
            return -1;
        }
        if (paletteId >= 0) {
            DataInputStream stream = new DataInputStream(LeMansMidletMerged.openDataById(paletteId));
            try {
                // The first byte is the colour count minus one, followed by three bytes per
                // colour. For example, 15 gives 16 colours and 48 bytes.
                paletteData = new byte[(stream.read() + 1) * 3];
                stream.read(paletteData, 0, paletteData.length);
            } catch (Exception e) {
            }
            try {
                stream.close();
            } catch (Exception e) {
            }
            stream = null;
        }
        // While imageLoadProgress is positive, each checkpoint passes its value to setLoadProgress and
        // advances it by one. A value of -1 or 0 keeps these calls off.
        if (imageLoadProgress > 0) {
            setLoadProgress(imageLoadProgress++);
        }
        DataInputStream stream = new DataInputStream(LeMansMidletMerged.openDataById(resourceId));
        Image[] frames;
        int[] offsets;
        try {
            // The header holds big-endian 16-bit flags, width and height, then a format byte with
            // depth in the low nibble and storage kind in the high nibble. Frame count and the two
            // shrink bytes follow, each shrink byte scaled by 16.
            int headerFlags = stream.read() << 8 | stream.read();
            int width = stream.read() << 8 | stream.read();
            int height = stream.read() << 8 | stream.read();
            int format = stream.read();
            int depth = format & 0xf;
            stream.read();
            int count = stream.read();
            stream.read();
            int shrinkX = stream.read() << 4;
            int shrinkY = stream.read() << 4;
            stream.read();
            if ((headerFlags & 0x10000) != 0 && enabledFrames != null) {
                int enabledCount = 0;
                for (int n = 0; n < enabledFrames.length; n++) {
                    if (enabledFrames[n]) {
                        enabledCount++;
                    }
                }
                frames = new Image[enabledCount * steps];
            } else {
                frames = new Image[count * steps];
            }
            offsets = new int[frames.length << 1];
            // One full-size buffer is reused for every frame.
            byte[] pixels = new byte[width * height];
            if (imageLoadProgress > 0) {
                setLoadProgress(imageLoadProgress++);
            }
            for (int frame = 0; frame < count; frame++) {
                // This fires where 3 * frame is a multiple of count. With 30 frames that is frames
                // 0, 10 and 20; with 7 frames it is only frame 0.
                if (3 * frame % count == 0 && imageLoadProgress > 0) {
                    setLoadProgress(imageLoadProgress++);
                }
                switch (format & 0xf0) {
                    case 16: {
                        // RLE-packed indexed frame
                        int offsetX = stream.read();
                        int offsetY = stream.read();
                        int frameWidth = width - stream.read();
                        int frameHeight = height - stream.read();
                        int frameRef = stream.read();
                        stream.read();
                        int packedSize = stream.read() << 8 | stream.read();
                        if (packed == null || packed.length < packedSize) {
                            packed = new byte[packedSize];
                        }
                        // The packed bytes are read even for frames skipped below, which keeps the
                        // stream at the next frame header.
                        stream.read(packed, 0, packedSize);
                        // With enabledFrames set, only frames 10 to 20 are decoded. In the scaled
                        // case a frame is decoded only if its frame % 10 entry is true.
                        if (enabledFrames != null && (frame < 10 || frame > 20)) {
                            break;
                        }
                        decompressRle(pixels, 0, packed, depth);
                        if (steps > 1) {
                            if (enabledFrames != null && !enabledFrames[frame % 10]) {
                                break;
                            }
                            frameCount = scaleFrames(frames, offsets, frameCount, width, height, shrinkX, shrinkY, steps,
                                    pixels, paletteData, headerFlags);
                            break;
                        }
                        offsets[frameCount << 1] = offsetX;
                        offsets[(frameCount << 1) + 1] = offsetY;
                        // A frame whose reference differs from its own index keeps a null image
                        // but still takes an offset pair and an index, so positions stay aligned
                        // with file order.
                        if (frameRef == frame) {
                            frames[frameCount] = createImage(frameWidth, frameHeight, 8, pixels,
                                    frameWidth * frameHeight, paletteData, 255, headerFlags);
                        }
                        frameCount++;
                        break;
                    }
                    case 32: {
                        // frame stored as an encoded image file
                        int size = stream.readInt();
                        offsets[frameCount << 1] = 0;
                        offsets[(frameCount << 1) + 1] = 0;
                        if (packed == null || packed.length < size) {
                            packed = new byte[size];
                        }
                        stream.read(packed, 0, size);
                        if (enabledFrames != null && (frame < 10 || frame > 20)) {
                            break;
                        }
                        frames[frameCount] = Image.createImage(packed, 0, size);
                        frameCount++;
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
        int slot = findFreeImageSlot();
        images[slot] = frames;
        frameOffsets[slot] = offsets;
        paletteData = null;
        packed = null;
        offsets = null;
        frames = null;
        return slot;
    }

    /**
     * Builds steps frames from one decoded frame, each smaller and, after the first quarter,
     * darker than the previous one. Returns the index after the last frame written. paletteData
     * must not be null.
     */
    public int scaleFrames(Image[] frames, int[] offsets, int index, int width, int height, int stepX, int stepY,
            int steps, byte[] pixels, byte[] paletteData, int flags) {
        int fade = 0;
        byte[] scaled = new byte[width * height];
        byte[] fadedPalette = new byte[paletteData.length];
        System.arraycopy(paletteData, 0, fadedPalette, 0, paletteData.length);
        int limit = height * width << 8;
        // scaled size in 8.8 fixed point
        int scaledWidth = width << 8;
        int scaledHeight = height << 8;
        // A stored shrink of 0 means shrinking evenly across the steps. For example, width 64 and
        // 8 steps gives 2048, which is 8 pixels less per step.
        if (stepX <= 0) {
            stepX = (width << 8) / steps;
        }
        if (stepY <= 0) {
            stepY = 1 + (height << 8) / steps;
        }
        for (int step = 0; step < steps; step++) {
            // Source step per output pixel in 8.8 fixed point. For example, width 40 shrunk to 20
            // pixels (5120) gives 512, which is two source pixels per output pixel.
            int stepU = (width << 16) / scaledWidth;
            int stepV = (height << 16) / scaledHeight;
            int fracV = 0;
            int rowStart = 0;
            int out = 0;
            int nextRow = width << 8;
            do {
                // Sampling starts half a step into the row, plus 127 for rounding, so each output
                // pixel comes from near the centre of its source span.
                int source = rowStart + (127 + (stepU >> 1));
                for (int x = 0; x < scaledWidth >> 8; x++) {
                    scaled[out++] = pixels[source >> 8];
                    source += stepU;
                }
                int v = fracV + stepV;
                // Advances floor(v / 256) source rows and keeps the remainder in fracV. When v is
                // below 256 the mask gives -256, so next equals the current row start and that row
                // is sampled again.
                int next = nextRow + width * (v - 256 & ~0xff);
                fracV = v & 0xff;
                rowStart = next;
                nextRow = next + (width << 8);
            } while (rowStart < limit);
            // Flag 0x200 centres the shrunken frame by using half the lost width as x offset;
            // without it the frame sits at the right edge.
            if ((flags & 0x200) != 0) {
                offsets[index << 1] = width - (scaledWidth >> 8) >> 1;
            } else {
                offsets[index << 1] = width - (scaledWidth >> 8);
            }
            // Flag 0x400 does the same vertically; without it the frame sits at the bottom edge.
            if ((flags & 0x400) != 0) {
                offsets[(index << 1) + 1] = height - (scaledHeight >> 8) >> 1;
            } else {
                offsets[(index << 1) + 1] = height - (scaledHeight >> 8);
            }
            frames[index] = createImage(scaledWidth >> 8, scaledHeight >> 8, 8, scaled, out, fadedPalette, 255, flags);
            index++;
            // Only flags 0x80 and 0x100 shrink width and height between steps. Without either,
            // every step keeps the full size and only the palette changes.
            if ((flags & 0x80) != 0) {
                scaledWidth -= stepX;
            }
            if ((flags & 0x100) != 0) {
                scaledHeight -= stepY;
            }
            if (scaledWidth < 256) {
                scaledWidth = 256;
            }
            if (scaledHeight < 256) {
                scaledHeight = 256;
            }
            scaledWidth &= ~1;
            // The palette changes only after a frame is decoded, so each change shows up in the
            // next frame. The first pass beyond steps / 4 uses fade 0 and leaves the colours
            // unchanged.
            if (step > steps >> 2) {
                // blend the palette towards the target colour
                int color = 0;
                int p = 0;
                do {
                    fadedPalette[p] = (byte) ((color >> 16 & 0xff) * fade + (paletteData[p] & 0xff) * (256 - fade) >> 8);
                    p++;
                    fadedPalette[p] = (byte) ((color >> 8 & 0xff) * fade + (paletteData[p] & 0xff) * (256 - fade) >> 8);
                    p++;
                    fadedPalette[p] = (byte) ((color & 0xff) * fade + (paletteData[p] & 0xff) * (256 - fade) >> 8);
                    p++;
                } while (p < paletteData.length);
                // With color 0 the blend darkens. For steps 8 this adds 140 / 6 = 23 per step, so
                // the last frame is drawn with 69/256 of the way to black.
                fade += 140 / (steps - (steps >> 2));
            }
        }
        return index;
    }

    /**
     * Op k pairs with run k. Op 0 copies run literal bytes, op 1 repeats one data byte run times,
     * and other ops write nothing. A run of 0 ends decoding, so the run stream must contain a 0.
     * Example: ops 1,0,x with runs 5,2,0 and data 7,3,4 give 7,7,7,7,7,3,4.
     */
    public void decompressRle(byte[] out, int offset, byte[] packed, int depth) {
        int pos = offset;
        // the packed data holds an op stream, a run-length stream of the same size, then the literal data
        int opIndex = 2;
        // packed[0..1] is the big-endian op count N, so runs start at 2 + N and literals at 2 +
        // 2N.
        int lengthIndex = opIndex + ((0xff & packed[0]) << 8 | 0xff & packed[1]);
        int dataIndex = lengthIndex + ((0xff & packed[0]) << 8 | 0xff & packed[1]);
        while (true) {
            int op = packed[opIndex++] & 0xff;
            int run = packed[lengthIndex++] & 0xff;
            if (run <= 0) {
                return;
            }
            switch (op) {
                case 0:
                    for (int n = 0; n < run; n++) {
                        out[pos++] = (byte) (packed[dataIndex++] & 0xff);
                    }
                    continue;
                case 1: {
                    int value = packed[dataIndex++] & 0xff;
                    for (int n = 0; n < run; n++) {
                        out[pos++] = (byte) value;
                    }
                    continue;
                }
                default:
                    continue;
            }
        }
    }

    public void activate(LeMansMidletMerged owner) {
        restartMidlet(owner);
        instance = this;
    }

    public static void allocFonts(int count) {
        fonts = new Font[count];
        fontTexts = new String[count];
        fontCount = 0;
        textLineCount = 0;
    }

    /**
     * Font 0 or below uses the Graphics' current font. Only the anchor bits HCENTER and RIGHT
     * move bitmap text; glyphs are always drawn at TOP | LEFT, with y moved by each glyph's own
     * offset. Every non-space character must be in the charset, because indexOf returning -1
     * indexes glyphs out of range.
     */
    public static void drawText(int font, Graphics graphics, String text, int x, int y, int anchor) {
        if (font <= 0) {
            graphics.drawString(text, x, y, anchor);
            return;
        }
        if ((resourceTable[font + 3] & 0x100) == 0) {
            // After loadFont, +1 holds an index into fonts.
            graphics.setFont(fonts[resourceTable[font + 1]]);
            graphics.drawString(text, x, y, anchor);
            return;
        }
        // bitmap font: glyph images with the character set stored as text
        int slot = resourceTable[font + 8];
        int fontFlags = resourceTable[font + 3];
        int advance = resourceTable[font + 5] & 0xffff;
        // The low half of +7 holds twice the space width; the high half holds the line height.
        int spaceWidth = (resourceTable[font + 7] & 0xffff) >> 1;
        Image[] glyphs = images[slot];
        int[] offsets = frameOffsets[slot];
        String charset = fontTexts[resourceTable[font + 6]];
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureText(font, text) >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureText(font, text);
        }
        for (int n = 0; n < text.length(); n++) {
            int width;
            if (text.charAt(n) != ' ') {
                int glyph = charset.indexOf(text.charAt(n));
                graphics.drawImage(glyphs[glyph], x, y + offsets[(glyph << 1) + 1], Graphics.TOP | Graphics.LEFT);
                width = glyphs[glyph].getWidth();
            } else {
                width = spaceWidth;
            }
            // Flag 0x80 gives proportional spacing, where each glyph advances its width minus 2.
            // Otherwise every character, including space, advances by the fixed width.
            if ((fontFlags & 0x80) != 0) {
                x += width - 2;
            } else {
                x += advance;
            }
        }
    }

    /**
     * Follows the same advance rules as drawText so that centring and right alignment line up. For
     * example, proportional "AB" with glyph widths 8 and 6 measures 6 + 4 + 1 = 11.
     */
    public static int measureText(int font, String text) {
        if ((resourceTable[font + 3] & 0x100) == 0) {
            return fonts[resourceTable[font + 1]].stringWidth(text);
        }
        int total = 0;
        int slot = resourceTable[font + 8];
        int fontFlags = resourceTable[font + 3];
        int advance = resourceTable[font + 5] & 0xffff;
        int spaceWidth = (resourceTable[font + 7] & 0xffff) >> 1;
        Image[] glyphs = images[slot];
        String charset = fontTexts[resourceTable[font + 6]];
        for (int n = 0; n < text.length(); n++) {
            int width;
            if (text.charAt(n) != ' ') {
                width = glyphs[charset.indexOf(text.charAt(n))].getWidth();
            } else {
                width = spaceWidth;
            }
            if ((fontFlags & 0x80) != 0) {
                total += width - 2;
            } else {
                total += advance;
            }
        }
        if ((fontFlags & 0x80) != 0) {
            total++;
        }
        return total;
    }

    /**
     * Line height is the signed high half of +7. For system fonts a negative value falls back to
     * the font's own height; bitmap fonts have no fallback.
     */
    public static int getTextHeight(int font) {
        if ((resourceTable[font + 3] & 0x100) == 0) {
            int height = resourceTable[font + 7] >> 16;
            if (height < 0) {
                height = fonts[resourceTable[font + 1]].getHeight();
            }
            return height;
        }
        return resourceTable[font + 7] >> 16;
    }

    /**
     * Packs the Font.getFont arguments: face in bits 0x60, style in 0x07, size in 0x18. fonts must
     * still have room from allocFonts.
     */
    public static int createFont(int fontSpec) {
        fonts[fontCount] = Font.getFont(fontSpec & 0x60, fontSpec & 7, fontSpec & 0x18);
        return fontCount++;
    }

    /**
     * A bitmap font reads its charset from resource resourceId - 1. A system font overwrites +1
     * with its fonts index, so the resource id is gone after this. Bit 1 in +3 marks the element
     * loaded.
     */
    public void loadFont(int element, int extraFlags) {
        if (element < 0) {
            return;
        }
        int resourceId = resourceTable[element + 1];
        int flags = resourceTable[element + 3] | extraFlags;
        if ((flags & 0x100) != 0) {
            int slot = loadImageSet(resourceId, resourceTable[element + 2], 1, flags);
            resourceTable[element + 8] = slot;
            DataInputStream stream = LeMansMidletMerged.openDataById(resourceId - 1);
            try {
                fontTexts[textLineCount] = stream.readUTF();
                resourceTable[element + 6] = textLineCount++;
                stream.close();
            } catch (Exception e) {
            }
        } else {
            resourceTable[element + 1] = createFont(resourceId);
        }
        resourceTable[element + 3] |= 1;
    }

    public void initTables() {
        allocImageSlots(80);
        resourceTable = LeMansMidletMerged.readIntArray(251);
    }

    public static void allocImageSlots(int count) {
        frameOffsets = new int[count][];
        images = new Image[count][];
    }

    public static int findFreeImageSlot() {
        for (int n = 0; n < images.length; n++) {
            if (images[n] == null) {
                return n;
            }
        }
        return -1;
    }

    public void reattach(LeMansMidletMerged owner) {
        activate(owner);
    }

    /**
     * Counts a reference at +9 on every call, even when already loaded, so each call needs a
     * matching unload. Bit 1 of the flags skips loading.
     */
    public void ensureLoaded(int element, int extraFlags) {
        if (element < 0) {
            return;
        }
        int type = resourceTable[element];
        int resourceId = resourceTable[element + 1];
        int flags = resourceTable[element + 3] | extraFlags;
        resourceTable[element + 9]++;
        if ((flags & 1) != 0) {
            return;
        }
        switch (type) {
            // The high half 0xA gives a 10-int descriptor. +6 holds the step count, and the slot
            // goes to both +7 and +8.
            case 655872: {
                // image set
                int slot = loadImageSet(resourceId, resourceTable[element + 2], resourceTable[element + 6], flags);
                resourceTable[element + 3] |= 1;
                resourceTable[element + 7] = slot;
                resourceTable[element + 8] = slot;
                break;
            }
            case 655873:
                // font
                loadFont(element, extraFlags);
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Drops one reference, or all of them when force is set. Only loaded image sets whose count
     * reaches 0 and that lack flag 4 are freed; fonts are only counted down. Element 0 is ignored
     * here.
     */
    public static void unload(int element, boolean force) {
        if (element <= 0) {
            return;
        }
        int type = resourceTable[element];
        int flags = resourceTable[element + 3];
        if (resourceTable[element + 9] >= 1) {
            int references = --resourceTable[element + 9];
            if (force) {
                resourceTable[element + 9] = 0;
                references = 0;
            }
            if (references > 0 || (flags & 1) == 0 || (flags & 4) != 0) {
                return;
            }
            switch (type) {
                case 655872: {
                    int slot = resourceTable[element + 7];
                    if (slot >= 0) {
                        Image[] frames = images[slot];
                        // Clearing each entry releases the images even where another holder still
                        // has the array.
                        for (int n = 0; n < frames.length; n++) {
                            frames[n] = null;
                        }
                        images[slot] = null;
                        frameOffsets[slot] = null;
                    }
                    resourceTable[element + 7] = 0;
                    resourceTable[element + 8] = 0;
                    resourceTable[element + 3] = resourceTable[element + 3] & ~1;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Every call adds a reference through ensureLoaded.
     */
    public Image getImage(int element, int frame) {
        ensureLoaded(element, 0);
        int slot = resourceTable[element + 7];
        return images[slot][frame];
    }

    public void setImage(int element, int frame, Image image) {
        ensureLoaded(element, 0);
        int slot = resourceTable[element + 7];
        images[slot][frame] = image;
    }

    /**
     * Each listed element gains one reference; unloadGroup with the same id and force false takes
     * them back.
     */
    public int loadGroup(int groupId) {
        int[] elements = LeMansMidletMerged.readIntArray(groupId);
        for (int n = 0; n < elements.length; n++) {
            ensureLoaded(elements[n], 0);
        }
        System.gc();
        return elements.length;
    }

    public int unloadGroup(int groupId, boolean force) {
        int[] elements = LeMansMidletMerged.readIntArray(groupId);
        for (int n = 0; n < elements.length; n++) {
            unload(elements[n], force);
        }
        System.gc();
        return elements.length;
    }

    public byte[] readData(int element, int frame) {
        return decodeFrame(element, frame, null, 0, null);
    }

    /**
     * With target null, returns a new array holding width and height in its first four bytes and
     * pixels from index 4; a 10 by 6 frame gives 64 bytes. Otherwise the result goes into target
     * at offset. Returns null if frame is not below the frame count.
     */
    public byte[] decodeFrame(int element, int frame, byte[] target, int offset, int[] origin) {
        byte[] result = null;
        if (element < 0) {
            return null;
        }
        int resourceId = resourceTable[element + 1];
        DataInputStream stream = new DataInputStream(LeMansMidletMerged.openDataById(resourceId));
        try {
            int headerFlags = stream.read() << 8 | stream.read();
            int width = stream.read() << 8 | stream.read();
            int height = stream.read() << 8 | stream.read();
            int depth = stream.read();
            int paletteSize = stream.read() + 1;
            int count = stream.read();
            stream.read();
            int shrinkX = stream.read() << 4;
            int shrinkY = stream.read() << 4;
            stream.read();
            for (int n = 0; n < count; n++) {
                int offsetX = stream.read();
                int offsetY = stream.read();
                int frameWidth = width - stream.read();
                int frameHeight = height - stream.read();
                stream.read();
                stream.read();
                int packedSize = stream.read() << 8 | stream.read();
                // origin is overwritten for each frame passed, so it ends with the chosen frame's
                // offsets.
                if (origin != null) {
                    origin[0] = offsetX;
                    origin[1] = offsetY;
                }
                if (n == frame) {
                    if (target == null) {
                        // the first four bytes hold the frame's width and height
                        result = new byte[frameWidth * frameHeight + 4];
                        offset = 4;
                    } else {
                        result = target;
                    }
                    byte[] packed = new byte[packedSize];
                    stream.read(packed, 0, packedSize);
                    decompressRle(result, offset, packed, depth);
                    if (target == null) {
                        putShortLE(result, 0, frameWidth);
                        putShortLE(result, 2, frameHeight);
                    }
                    break;
                }
                LeMansMidletMerged.skipFully(stream, packedSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
        return result;
    }

    public static byte[] readPalette(int resourceId) {
        if (resourceId < 0) {
            return null;
        }
        DataInputStream stream = new DataInputStream(LeMansMidletMerged.openDataById(resourceId));
        byte[] colors;
        try {
            colors = new byte[(stream.read() + 1) * 3];
            stream.read(colors, 0, colors.length);
        } catch (Exception e) {
            return null;
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        return colors;
    }

    public void attachTo(LeMansMidletMerged owner) {
        reattach(owner);
    }

    void resetFrameIndex() {
        frameIndex = 0;
    }

    // The upper 16 bits of the node type give the node's size in ints; nodes[0] holds the next free index.
    int allocNode(int[] nodes, int type) {
        // Blocks are only appended. Because nodes[0] is the free index, no node sits at 0, which
        // lets 0 mean "no parent".
        int pos = nodes[0];
        int node = pos;
        nodes[pos++] = type;
        for (int n = 0; n < (type >> 16) - 1; n++) {
            nodes[pos++] = 0;
        }
        nodes[0] = pos;
        return node;
    }

    /**
     * layout[0] is the id count, followed by records: id, type, x, y, parent id, flags, then
     * per-type fields. A parent must come earlier in the list. An id of -1 is not recorded.
     */
    public int[] loadLayout(int[] nodes, int layoutId) {
        int[] layout = LeMansMidletMerged.readIntArray(layoutId);
        int pos = 0;
        int[] nodeIds = new int[layout[pos++]];
        int start = nodes[0];
        do {
            int id = layout[pos++];
            if (id >= 0) {
                nodeIds[id] = nodes[0];
            }
            int type = layout[pos++];
            int node = allocNode(nodes, type);
            nodes[node + 1] = layout[pos++];
            nodes[node + 2] = layout[pos++];
            int parent = layout[pos++];
            if (parent >= 0) {
                nodes[node + 5] = nodeIds[parent];
            } else {
                nodes[node + 5] = 0;
            }
            nodes[node + 4] = layout[pos++];
            switch (type) {
                // The type's high half gives the node size: 9 ints here, 10 for sprites and 14 for
                // image and text nodes.
                case 590085:
                    nodes[node + 7] = layout[pos++];
                    nodes[node + 8] = layout[pos++];
                    break;
                case 655618:
                    nodes[node + 7] = layout[pos++];
                    nodes[node + 8] = layout[pos++];
                    nodes[node + 9] = layout[pos++];
                    break;
                // One ignored int precedes element and frame. Width and height come from the low
                // and high halves of the element's +4.
                case 917761:
                case 917762: {
                    pos++;
                    int element = layout[pos++];
                    ensureLoaded(element, 0);
                    nodes[node + 6] = element;
                    nodes[node + 9] = layout[pos++];
                    nodes[node + 7] = resourceTable[element + 4] & 0xffff;
                    nodes[node + 8] = resourceTable[element + 4] >> 16;
                    nodes[node + 12] = resourceTable[element + 5];
                    nodes[node + 13] = resourceTable[element + 7];
                    nodes[node + 10] = 256;
                    break;
                }
                case 917764:
                    nodes[node + 9] = layout[pos++];
                    nodes[node + 10] = layout[pos++];
                    ensureLoaded(nodes[node + 10], 0);
                    // A message id of 0 or below gives empty text.
                    if (layout[pos] <= 0) {
                        setText(nodes, node, "");
                    } else {
                        setText(nodes, node, getMessage(layout[pos]));
                    }
                    pos++;
                    nodes[node + 13] |= layout[pos++];
                    break;
                default:
                    break;
            }
        } while (pos < layout.length);
        return nodeIds;
    }

    int addRectNode(int[] nodes, int x, int y, int parent, int width, int height, int color, int flags) {
        int node = allocNode(nodes, 655618);
        nodes[node + 1] = x;
        nodes[node + 2] = y;
        nodes[node + 5] = parent;
        nodes[node + 7] = width;
        nodes[node + 8] = height;
        nodes[node + 9] = color;
        nodes[node + 4] = flags;
        return node;
    }

    int addClipNode(int[] nodes, int x, int y, int parent, int width, int height, int flags) {
        int node = allocNode(nodes, 590085);
        nodes[node + 1] = x;
        nodes[node + 2] = y;
        nodes[node + 5] = parent;
        nodes[node + 7] = width;
        nodes[node + 8] = height;
        nodes[node + 4] = flags;
        return node;
    }

    /**
     * The font is loaded before setText measures the text.
     */
    int addTextNode(int[] nodes, int x, int y, int parent, String text, int color, int font, int textFlags, int flags) {
        int node = allocNode(nodes, 917764);
        nodes[node + 1] = x;
        nodes[node + 2] = y;
        nodes[node + 5] = parent;
        nodes[node + 9] = color;
        nodes[node + 10] = font;
        nodes[node + 13] = textFlags;
        nodes[node + 4] = flags;
        ensureLoaded(font, 0);
        setText(nodes, node, text);
        return node;
    }

    /**
     * Width is that of the widest line, and height is line height times line count. The node's old
     * strings are cleared first; a fresh node has count 0, so nothing is cleared.
     */
    synchronized void setText(int[] nodes, int node, String text) {
        int font = nodes[node + 10];
        String[] lines = LeMansMidletMerged.splitLines(text);
        int maxWidth = 0;
        for (int n = 0; n < lines.length; n++) {
            int lineWidth = measureText(font, lines[n]);
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
        }
        nodes[node + 7] = maxWidth;
        nodes[node + 8] = getTextHeight(font) * lines.length;
        clearStrings(nodes[node + 11], nodes[node + 12]);
        nodes[node + 11] = storeText(lines);
        nodes[node + 12] = lines.length;
    }

    void clearStrings(int first, int count) {
        if (count > 0) {
            for (int n = 0; n < count; n++) {
                labels[first + n] = null;
            }
        }
    }

    // =========================================================================
    // STRING TABLE
    // =========================================================================
    // storeText(String[] lines) puts the lines into labels[] (the shared string
    // pool) at the first free range that fits; when there is no room the pool
    // grows. Returns the index of the first line.
    int storeText(String[] lines) {
        int insertAt = 0;
        int len;
        if (labels != null) {
            len = labels.length;
            do {
                if (labels[insertAt] == null) {
                    int gap;
                    for (gap = 0; gap < lines.length && insertAt + gap < len
                            && labels[insertAt + gap] == null; gap++) {
                    }
                    if (gap == lines.length) {
                        for (int i = 0; i < lines.length; i++)
                            labels[insertAt + i] = lines[i];
                        return insertAt;
                    }
                    // The free run found was too short; skip past all of it, since any start
                    // inside it is shorter still.
                    insertAt += gap;
                } else {
                    insertAt++;
                }
            } while (insertAt < len);
        } else {
            len = 0;
        }
        // The array grows by 16 slots, or by 16 + lines.length for longer inputs, and the new
        // lines start at the old length even if free slots precede it. For example, 20 lines
        // stored in a full 16-slot pool give 52 slots, with storage starting at index 16. An empty
        // lines array returns the first null slot, or the old length.
        int grow = 16;
        if (lines.length > grow)
            grow += lines.length;
        String[] extended = new String[len + grow];
        if (labels != null)
            System.arraycopy(labels, 0, extended, 0, len);
        labels = extended;
        for (int i = 0; i < lines.length; i++)
            labels[len + i] = lines[i];
        return len;
    }

    int addNode(int[] list, int x, int y, int reserved) {
        // This node draws nothing. Its x/y can still serve as a parent offset for other elements.
        int el = allocNode(list, 590080);
        list[el + 1] = x;
        list[el + 2] = y;
        return el;
    }

    // aligns an element to a reference point / the screen by the anchor flags
    void alignToScreen(int[] list, int el, int refX, int refY, int anchor) {
        int x = list[el + 1];
        int y = list[el + 2];
        int w = list[el + 7];
        int h = list[el + 8];
        switch (anchor & 7) {
            case 2:
                x = refX - w;
                break;
            case 4:
                x = refX - (w >> 1);
                break;
            default:
                break;
        }
        // Vertical centring always uses a 320-pixel screen height and ignores refY.
        switch (anchor & 0x38) {
            case 16:
                y = refY - h;
                break;
            case 32:
                y = (320 - h) >> 1;
                break;
            default:
                break;
        }
        list[el + 1] = x;
        list[el + 2] = y;
    }

    // aligns an element to another element, target
    void alignToElement(int[] list, int el, int x, int y, int target, int anchor) {
        int w = list[el + 7];
        int h = list[el + 8];
        int targetX;
        int targetY;
        // Flag 0x40 treats the target as if it sat at the origin, while its width and height are
        // still used.
        if ((anchor & 0x40) == 0) {
            targetX = list[target + 1];
            targetY = list[target + 2];
        } else {
            targetX = 0;
            targetY = 0;
        }
        int targetW = list[target + 7];
        int targetH = list[target + 8];
        switch (anchor & 7) {
            case 1:
                x += targetX;
                break;
            case 2:
                x += targetX + targetW - w;
                break;
            case 4:
                x += targetX + ((targetW - w) >> 1);
                break;
            default:
                break;
        }
        switch (anchor & 0x38) {
            case 8:
                y += targetY;
                break;
            case 16:
                y += targetY + targetH - h;
                break;
            case 32:
                y += targetY + ((targetH - h) >> 1);
                break;
            default:
                break;
        }
        list[el + 1] = x;
        list[el + 2] = y;
    }

    int createResourceElement(int[] list, int resId, int reserved, int type, int flags) {
        if (resId < 0) {
            return -1;
        }
        // The resource is loaded before the block is allocated. A negative resId returns -1 before
        // anything is loaded or allocated.
        ensureLoaded(resId, 0);
        int el = allocNode(list, type);
        list[el + 6] = resId;
        switch (type) {
            case 852256:
                list[el] = 852256;
                list[el + 4] = flags;
                // For 852256 the size comes from the high halves of two resourceTable words. For 917761
                // and 917762 it comes from the low and high halves of a single word.
                list[el + 7] = resourceTable[resId + 4] >> 16;
                list[el + 8] = resourceTable[resId + 6] >> 16;
                list[el + 11] = resourceTable[resId + 7];
                break;
            case 917761:
            case 917762:
                list[el] = type;
                list[el + 4] = flags;
                list[el + 7] = resourceTable[resId + 4] & 0xffff;
                list[el + 8] = resourceTable[resId + 4] >> 16;
                list[el + 12] = resourceTable[resId + 5];
                list[el + 13] = resourceTable[resId + 7];
                // Slot 10 is the frame scale that paintElements reads; 256 makes it draw the
                // stored frame unchanged.
                list[el + 10] = 256;
                break;
            default:
                break;
        }
        return el;
    }

    int createResourceElementAt(int[] list, int x, int y, int parent, int frame,
                                int resId, int type, int flags) {
        int element = createResourceElement(list, resId, -1, type, flags);
        if (element < 0) {
            return element;
        }
        list[element + 1] = x;
        list[element + 2] = y;
        list[element + 9] = frame;
        list[element + 5] = parent;
        return element;
    }

    // clears the list's elements from start on, releasing their resources
    void clearElements(int[] list, int start, boolean release) {
        if (list == null) {
            return;
        }
        // Slot 0 is never an element. It is set to start afterwards, so a list cleared from 1 is
        // empty.
        if (start < 1) {
            start = 1;
        }
        int ptr = start;
        while (ptr < list.length) {
            // The high 16 bits of every type word are the block length in ints (590080 >> 16 = 9,
            // 852256 >> 16 = 13, 917761 >> 16 = 14); a zero or negative length marks the end of
            // the list.
            int size = list[ptr] >> 16;
            if (size <= 0) {
                break;
            }
            switch (list[ptr]) {
                case 327936:
                    size = list[ptr + 9];
                    break;
                case 852256:
                case 917761:
                case 917762:
                    // Image and text blocks release their resources before they are zeroed. Text
                    // blocks also free their label rows.
                    unload(list[ptr + 6], release);
                    break;
                case 917764:
                    clearStrings(list[ptr + 11], list[ptr + 12]);
                    unload(list[ptr + 10], release);
                    break;
                default:
                    break;
            }
            for (; size > 0; size--) {
                list[ptr++] = 0;
            }
        }
        list[0] = start;
    }

    // =========================================================================
    // GRAPHICS DISPATCH
    // =========================================================================
    // Walks the element list. Each element: type, x, y, ..., flags,
    // parent offset (its x/y are added to the element's own), resource id, width, height,
    // then the fields of its type.
    void paintElements(Graphics g, int[] list) {
        int painting = 1;
        if (list != null) {
            int ptr = 1;
            while (painting != 0) {
                int type = list[ptr++];
                if (type == 0) {
                    break;
                }
                int tx = list[ptr++];
                int ty = list[ptr++];
                int layer = list[ptr++];
                int flags = list[ptr++];
                // Slot 5 holds the parent element's index, and 0 means no parent. Only the
                // parent's own x/y is added, not those of its ancestors.
                int parentPtr = list[ptr++] + 1;
                if (parentPtr > 1) {
                    tx += list[parentPtr++];
                    ty += list[parentPtr];
                }
                int resId = list[ptr++];
                int w = list[ptr++];
                int h = list[ptr++];
                switch (type) {
                    case 327936:
                        // Java evaluates the left-hand ptr before ptr++, so the increment is
                        // overwritten: ptr ends at element start + the group size held in slot 9,
                        // skipping the whole variable-size group exactly as clearElements does.
                        ptr += list[ptr++] - 9;
                        continue;
                    case 590080:
                        continue;
                    case 590085:
                        // The clip stays set for every element painted after this one.
                        g.setClip(tx, ty, w, h);
                        continue;
                    case 590144:
                        if ((flags & 1) != 0) {
                            paintScene(g);
                        }
                        continue;
                    case 655618: {
                        int color = list[ptr++];
                        if (color + w > 0 && (flags & 1) != 0) {
                            g.setColor(color);
                            if ((flags & 2) != 0) {
                                g.drawRect(tx, ty, w, h);
                                continue;
                            }
                            g.fillRect(tx, ty, w, h);
                        }
                        continue;
                    }
                    case 655619: {
                        int color = list[ptr++];
                        if ((flags & 1) != 0) {
                            g.setColor(color);
                            g.drawLine(tx, ty, tx + w, ty + h);
                        }
                        continue;
                    }
                    case 917761: {
                        int frame = list[ptr++];
                        int scale = list[ptr++];
                        int shift = list[ptr++];
                        int frameCount = list[ptr++];
                        int set = list[ptr++];
                        // scale is in 1/256 steps. With frameCount 8, scale 256 gives index =
                        // frame and scale 128 gives frame + 4; the result is clamped to the last
                        // frame, but a negative frame is not.
                        int index = frame + (frameCount - (scale * frameCount >> 8));
                        if (index >= frameCount) {
                            index = frameCount - 1;
                        }
                        int x = tx >> shift;
                        int y = ty >> shift;
                        if ((flags & 1) != 0) {
                            g.drawImage(images[set][index], x
                                    + frameOffsets[set][index << 1], y
                                    + frameOffsets[set][(index << 1) + 1], Graphics.TOP | Graphics.LEFT);
                        }
                        continue;
                    }
                    case 917762: {
                        int index = list[ptr++];
                        ptr++;
                        int shift = list[ptr++];
                        ptr++;
                        int set = list[ptr++];
                        int x = tx >> shift;
                        int y = ty >> shift;
                        if ((flags & 1) != 0) {
                            if ((flags & 0x20) != 0) {
                                // background repeated horizontally
                                int tileX = -x;
                                if (tileX > 0) {
                                    tileX = 0 - tileX;
                                }
                                // The horizontal tile starts at -|x| and repeats every w pixels up
                                // to 240 wide. w must be positive, or this loop never ends.
                                do {
                                    g.drawImage(images[set][index], tileX
                                            + frameOffsets[set][index << 1], y
                                            + frameOffsets[set][(index << 1) + 1], Graphics.TOP | Graphics.LEFT);
                                    tileX += w;
                                } while (tileX < 240);
                                continue;
                            }
                            g.drawImage(images[set][index], x + frameOffsets[set][index << 1], y
                                    + frameOffsets[set][(index << 1) + 1], Graphics.TOP | Graphics.LEFT);
                        }
                        continue;
                    }
                    case 917764:
                        if ((flags & 1) != 0) {
                            int color = list[ptr++];
                            int font = list[ptr++];
                            int labelIdx = list[ptr++];
                            int rowCount = list[ptr++];
                            int halign = list[ptr++];
                            // The do-while draws a row even when the count is 0. Null rows are
                            // skipped but still advance ty by a line.
                            do {
                                String row = labels[labelIdx++];
                                if (row != null) {
                                    g.setColor(color);
                                    drawText(font, g, row, tx, ty, halign & 0x3F);
                                }
                                ty += getTextHeight(font);
                            } while (--rowCount > 0);
                            continue;
                        }
                        // The block is hidden, so its five text fields are skipped unread.
                        ptr += 5;
                        continue;
                    default:
                        frameIndex++;
                        painting = 0;
                        continue;
                }
            }
            frameIndex++;
        }
    }

    /**
     * Integer.MIN_VALUE stays negative, because its negation overflows.
     */
    public final int abs(int v) { return v < 0 ? 0 - v : v; }

    public void startWith(LeMansMidletMerged m) {
        attachTo(m);
    }

    // =========================================================================
    // SCREEN SETUP / RELEASE
    // =========================================================================
    // setupScreen fills the sin/cos tables (256 steps) and the screen size.
    final void setupScreen(int w, int h) {
        int i = 0;
        int angle = 0;
        for (; i < 256; i++) {
            // angle advances 90 per step, and angle >> 4 spans 0..1434, so the 256 entries cover one
            // quarter turn. The >> 2 rescales 1024 to 256; for example, i = 128 gives
            // sinFixed(720) >> 2 = 181.
            sineTable[i] = (sinFixed(angle >> 4) >> 2);
            cosineTable[i] = (cosFixed(angle >> 4) >> 2);
            angle += 90;
        }
        // These set the quarter-turn endpoints to exact values; index 256 lies outside the loop.
        sineTable[256] = 256;
        cosineTable[256] = 0;
        sineTable[0] = 0;
        cosineTable[0] = 256;
        screenWidth = w;
        screenHeight = h;
        centerX = w >> 1;
        projectionCenterY = h - 64;
        bgSpriteIndex = 0;
        hudSpriteIndex = 0;
    }

    final void setCenter(int x, int baseY) {
        centerX = x;
        projectionCenterY = baseY;
    }

    final void setupGroundRect(int screenFill, int groundFill) {
        screenColor = screenFill;
        groundColor = groundFill;
        groundRect = allocNode(displayList, 655618);
        displayList[groundRect + 7] = 240;
        displayList[groundRect + 8] = 320;
        // Slot 9 is what paintElements reads as the rectangle colour, so screenFill becomes the
        // fill colour until updateSpriteLayout replaces it with groundColor.
        displayList[groundRect + 9] = screenColor;
        displayList[groundRect + 4] = 1;
    }

    final void setDisplayList(int[] newList) {
        displayList = newList;
    }

    final void releaseAll() {
        unload(hudSpriteIndex, true);
        unload(bgSpriteIndex, true);
        if (trackObjects != null) {
            // trackObjects holds 14 ints per entry, with the resource id in slot 7.
            for (int i = 0; i < listSize; i += 14)
                unload(trackObjects[i + 7], true);
        }
        listSize = 0;
        spriteOffsets = null;
        spriteIds = null;
        pathData = null;
        trackRecords = null;
        shapeTable = null;
        spriteOffsets = null;
        spriteIds = null;
        displayList = null;
        trackObjects = null;
        extraList = null;
    }

    public void prepareTrack() {
        if (sineTable == null)
            return;
        updateTrig();
        System.gc();
        resetSegmentRing();
        int pos = distance;
        int segsDone = 0;
        while (segsDone < 18) { // 18 track segments ahead
            emitTrackSegment(pos, 0);
            pos += 9; // one segment takes 9 cells
            if (pos >= trackRecords.length)
                pos -= trackRecords.length;
            segsDone++;
        }
        // This wraps only once, so distance must already be less than trackRecords.length.
        mapPosB = distance + 9 * 18;
        if (mapPosB >= trackRecords.length)
            mapPosB -= trackRecords.length;
    }

    // puts the camera at the point and moves it back along the view direction
    final void setCameraPosition(int x, int y, int z, int dist) {
        camX = x;
        camY = y;
        camZ = z;
        // Only the horizontal part of the pull-back is spread over x and z; the pitch part of the
        // full distance moves y.
        int back = camCosPitch * dist >> 8;
        camX -= camSinYaw * back >> 8;
        camY -= camSinPitch * dist >> 8;
        camZ -= camCosYaw * back >> 8;
    }

    // fixed-point sine: a full turn = 5760, 1.0 = 1024 (Taylor series)
    final int sinFixed(int angle) {
        // These loops bring the angle into [-2880, 2880]. The branches below fold it into [-720,
        // 720] using sin(a) = cos(a - quarter turn) and the half-turn symmetries, so the short
        // series stays accurate.
        for (; angle > 2880; angle -= 5760) {
        }
        for (; angle < -2880; angle += 5760) {
        }
        if (angle > 2160) {
            return sinFixed(2880 - angle);
        }
        if (angle > 720) {
            return cosFixed(angle - 1440);
        }
        if (angle < -2160) {
            return -sinFixed(angle + 2880);
        }
        if (angle < -720) {
            return -cosFixed(angle + 1440);
        }
        // Angle units are 5760 per turn, so 1440 is a quarter turn. 143/128 converts them to
        // radians scaled by 1024. For 720 (45°), rad = 804 and the series gives 724, about 0.7071
        // * 1024.
        int rad = angle * 143 >> 7;
        int base = 0;
        int term1 = rad;
        int sum1 = base + term1;
        int term3 = (term1 * rad >> 11) * rad / 3 >> 10;
        int sum3 = sum1 - term3;
        int term5 = (term3 * rad >> 12) * rad / 5 >> 10;
        return sum3 + term5 - ((term5 * rad / 6 >> 10) * rad / 7 >> 10);
    }

    // fixed-point cosine: a full turn = 5760, 1.0 = 1024
    final int cosFixed(int angle) {
        for (; angle > 2880; angle -= 5760) {
        }
        for (; angle < -2880; angle += 5760) {
        }
        if (angle > 2160) {
            return -cosFixed(2880 - angle);
        }
        if (angle > 720) {
            return sinFixed(1440 - angle);
        }
        if (angle < -2160) {
            return -cosFixed(angle + 2880);
        }
        if (angle < -720) {
            return sinFixed(1440 + angle);
        }
        // This uses the same scaling as sinFixed. The series is 1 - x²/2 + x⁴/24 - x⁶/720, so
        // angle 720 gives 725.
        int rad = angle * 143 >> 7;
        int one = 1024;
        int term2 = rad * rad >> 11;
        int sum2 = one - term2;
        int term4 = (term2 * rad / 3 >> 10) * rad >> 12;
        return sum2 + term4 - ((term4 * rad / 5 >> 10) * rad / 6 >> 10);
    }

    public void loadTrackData() {
        DataInputStream trkStream = null;
        short accumX = 0;
        short accumY = 0;
        short accumZ = 0;
        // Any read failure is swallowed, leaving the arrays partly zero-filled. If the stream
        // could not be opened, close throws and is caught in the same way.
        try {
            System.gc();
            trkStream = LeMansMidletMerged.openDataById(128);
            int numSegments = trkStream.readShort();
            // --- Heightmap ---
            System.gc();
            trackRecords = new short[numSegments * 9];
            int segsRemaining = numSegments;
            int heightmapIdx = 0;
            while (segsRemaining > 0) {
                // The first three fields are stored as deltas and accumulated in shorts, which
                // wrap in 16 bits. The other six fields are stored as they are.
                accumX += trkStream.readShort();
                accumY += trkStream.readShort();
                accumZ += trkStream.readShort();
                trackRecords[heightmapIdx++] = accumX;
                trackRecords[heightmapIdx++] = accumY;
                trackRecords[heightmapIdx++] = accumZ;
                short surfaceAngle = trkStream.readShort();
                trackRecords[heightmapIdx++] = surfaceAngle;
                trackRecords[heightmapIdx++] = trkStream.readShort();
                trackRecords[heightmapIdx++] = trkStream.readShort();
                trackRecords[heightmapIdx++] = trkStream.readShort();
                trackRecords[heightmapIdx++] = trkStream.readShort();
                trackRecords[heightmapIdx++] = trkStream.readShort();
                segsRemaining--;
            }
            // --- Paths ---
            int numPathEntries = trkStream.readShort();
            pathData = new int[numPathEntries * 4];
            try {
                int entriesRemaining = numPathEntries;
                int pathIdx = 0;
                while (entriesRemaining > 0) {
                    // Path x and y are scaled by 32 to match trackRecords << 5 world units, and y is
                    // negated.
                    pathData[pathIdx++] = trkStream.readShort() << 5;
                    pathData[pathIdx++] = -trkStream.readShort() << 5;
                    pathData[pathIdx++] = trkStream.readShort();
                    pathData[pathIdx++] = trkStream.readShort();
                    entriesRemaining--;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
        try {
            trkStream.close();
            System.gc();
        } catch (Exception e) {
        }
        spriteOffsets = LeMansMidletMerged.readIntArray(75);
        spriteIds = LeMansMidletMerged.readIntArray(76);
    }

    // projects a world point to the screen: projX/projY, depth and scale
    public static void projectPoint(int worldX, int worldY, int worldZ) {
        int dx = worldX - camX;
        int dy = worldY - camY;
        int dz = worldZ - camZ;
        int rx = ((dz * camSinYaw) - (dx * camCosYaw)) >> 8;
        int ry = ((dz * camCosYaw) + (dx * camSinYaw)) >> 8;
        int px = rx * 64;
        int py = (((dy * camCosPitch) - (ry * camSinPitch)) >> 8) * 64;
        int pz = (((dy * camSinPitch) + (ry * camCosPitch)) >> 8) * 64;
        // 65280 + pz is the distance to the projection plane. A non-positive value is reflected to
        // 65536 - depth, so the divide below never sees zero. At pz = 0, oneOverZ = 16777216 /
        // 65280 = 257, and rx = 100 lands 25 pixels left of centerX.
        int depth = 65280 + pz;
        if (depth <= 0)
            depth = 65536 - depth;
        int oneOverZ = 16777216 / depth;
        projX = centerX - ((px * oneOverZ) >> 16);
        projY = projectionCenterY - ((py * oneOverZ) >> 16);
        projDepth = pz >> 8;
        projScale = oneOverZ;
    }

    // places the background layers (sky, horizon, flags) for the current camera
    final void updateSpriteLayout() {
        final int fpUnit = 4096;
        int scaledPitch = fpUnit * camSinPitch;
        int depth = 65280 + fpUnit;
        if (depth <= 0)
            depth = 65536 - depth;
        // The depth here is a constant 69376, so oneOverZ is 241. With camSinPitch = 256, projY =
        // projectionCenterY + (4096 * 256 * 241 >> 22) = projectionCenterY + 60.
        int oneOverZ = 16777216 / depth;

        projY = projectionCenterY + ((scaledPitch * oneOverZ) >> 22);

        int skyY = projY - displayList[skyLayer + 8];
        int skyX = displayList[skyLayer + 7] * (cameraYaw >> 9);
        displayList[skyLayer + 1] = skyX >> 8;
        displayList[skyLayer + 2] = skyY;

        // This layer scrolls at half the rate of the others (cameraYaw >> 10 instead of >> 9), which
        // gives the parallax.
        skyX = displayList[overlaySceneIndex + 7] * (cameraYaw >> 10);
        displayList[overlaySceneIndex + 1] = skyX >> 8;
        displayList[overlaySceneIndex + 2] = skyY
                - displayList[overlaySceneIndex + 8];
        displayList[hudSceneIndex + 1] = 0;
        displayList[hudSceneIndex + 2] = 0;
        displayList[hudSceneIndex + 8] = skyY
                + (displayList[skyLayer + 8] >> 2);
        displayList[hudSceneIndex + 4] = 1;

        int bgX = displayList[bgSceneIndex + 7] * (cameraYaw >> 9);
        int bgY = projY - displayList[bgSceneIndex + 8];
        displayList[bgSceneIndex + 1] = bgX >> 8;
        displayList[bgSceneIndex + 2] = bgY;

        int flagX;
        // The start is stepped right by one background width at a time until the flag is no longer
        // fully off the left edge. The background width must be positive, or the loop never ends.
        for (flagX = 259 - (bgX >> 8); flagX < -displayList[leftFlagSprite + 7];
                flagX += displayList[bgSceneIndex + 7]) {
        }
        displayList[leftFlagSprite + 1] = flagX;
        displayList[leftFlagSprite + 2] = bgY + 0;
        displayList[leftFlagSprite + 4] = 1;

        int rightFlagX;
        for (rightFlagX = 303 - (bgX >> 8); rightFlagX < -displayList[rightFlagSprite + 7];
                rightFlagX += displayList[bgSceneIndex + 7]) {
        }
        displayList[rightFlagSprite + 1] = rightFlagX;
        displayList[rightFlagSprite + 2] = bgY + 7;
        displayList[rightFlagSprite + 4] = 1;

        // Flag frames advance only on every fourth paint, because frameIndex is counted in
        // paintElements. The two sprites cycle through 3 and 5 frames respectively.
        if ((frameIndex & 3) == 0) {
            int frame = displayList[leftFlagSprite + 9];
            if (++frame >= 3)
                frame = 0;
            displayList[leftFlagSprite + 9] = frame;
            frame = displayList[rightFlagSprite + 9];
            if (++frame >= 5)
                frame = 0;
            displayList[rightFlagSprite + 9] = frame;
        }

        int horizon = projY;
        // The HUD rectangle now fills from the horizon to the bottom of the 320-pixel screen in
        // the footer colour.
        displayList[groundRect + 2] = horizon;
        displayList[groundRect + 8] = 320 - horizon;
        displayList[groundRect + 9] = groundColor;
        displayList[groundRect + 4] = 1;
    }

    public int projectOntoSegment(int x, int z, int recordIdx) {
        // recordIdx is a trackRecords record index, a multiple of 9. Only fields 0 and 2 are used, so the
        // test is planar. The results are the offset across the segment and the distance along its
        // heading.
        int vx = (trackRecords[recordIdx + 0] << 5) - x;
        int vz = (trackRecords[recordIdx + 2] << 5) - z;
        setCameraYawTrig((trackRecords[recordIdx + 4] & 0xffff) << 3);
        lateralOffset = ((((cosAngle * vx)) - ((sinAngle * vz))) >> 8);
        probeResult = ((((sinAngle * vx)) + ((cosAngle * vz))) >> 8);
        objIndex = recordIdx;
        return probeResult;
    }


    public boolean testVisible(int px, int py, int sinY, int cosY, int vx,
                               int vy, int maxHalf) {
        int dx = vx - px;
        int dy = vy - py;
        int lateral = ((((dx * cosY)) - ((dy * sinY))) >> 8);
        int forward = ((((dx * sinY)) + ((dy * cosY))) >> 8);
        // Results are stored only on success; on failure the previous probeResult and
        // lateralOffset are kept.
        if (forward > 0 && lateral > -maxHalf && lateral < maxHalf) {
            probeResult = forward;
            lateralOffset = lateral;
            return true;
        }
        return false;
    }

    // adds 11 objects (4 cells each) to the drawCommands ring buffer
    // for a track segment: 7 barriers, 2 optional objects and 2 posts
    public void emitTrackSegment(int heightmapIdx, int prepend) {
        // Each segment writes 11 blocks of 4 ints, 44 in all, and the 792-int ring holds exactly
        // 18 of them, the count that prepareTrack emits.
        int segmentIdx = heightmapIdx / 9;
        int sx = trackRecords[heightmapIdx + 0] << 5;
        int sy = trackRecords[heightmapIdx + 1] << 5;
        int sz = trackRecords[heightmapIdx + 2] << 5;
        int yaw = (trackRecords[heightmapIdx + 4] & 0xffff) << 3;
        int barrierSet = 0;
        setCameraYawTrig(yaw);
        int writePos;
        if (prepend == 0) {
            if (segmentRingFill < 792)
                segmentRingFill += 44;
            writePos = segmentRingHead;
            segmentRingHead += 44;
            if (segmentRingHead >= 792)
                segmentRingHead -= 792;
        } else {
            // Writes a segment before the buffered ones instead of after them. When the ring is
            // full (segmentRingFill == 792) this is segmentRingHead - 44, the newest block, which is overwritten;
            // segmentRingHead then steps back so the new block becomes the oldest.
            for (writePos = segmentRingHead - segmentRingFill - 44; writePos < 0; writePos += 792)
                ;
            if (segmentRingFill >= 792) {
                segmentRingHead -= 44;
                if (segmentRingHead < 0)
                    segmentRingHead += 792;
            }
        }
        // Later rules override earlier ones, so segment 26 uses set 7 even though it lies in
        // 11..33. Each set is 7 consecutive entries of spriteIds and spriteOffsets.
        if (segmentIdx > 10 && segmentIdx < 34)
            barrierSet = 14;
        if (segmentIdx == 26)
            barrierSet = 7;
        if (segmentIdx >= 186)
            barrierSet = 21;
        if (segmentIdx == 366 || segmentIdx == 732)
            barrierSet = 28;
        for (int i = 0; i < 7; ++i) {
            drawCommands[writePos++] = 0x8000000 | spriteIds[barrierSet + i];
            drawCommands[writePos++] = sx - ((spriteOffsets[barrierSet + i] * cosAngle) >> 8);
            drawCommands[writePos++] = sy;
            drawCommands[writePos++] = sz + ((spriteOffsets[barrierSet + i] * sinAngle) >> 8);
        }
        int objectId = (trackRecords[heightmapIdx + 5] & 0xffff);
        if (objectId != 0) {
            int objectOffset = trackRecords[heightmapIdx + 6];
            objectId = (objectId) | 0x48000000;
            drawCommands[writePos++] = (objectId);
            drawCommands[writePos++] = (sx + ((objectOffset * cosAngle) >> 8));
            drawCommands[writePos++] = (sy);
            drawCommands[writePos++] = (sz - ((objectOffset * sinAngle) >> 8));
        } else {
            // An absent object only zeroes its id word; the other three ints keep whatever the
            // ring held before, so readers must test the first word.
            drawCommands[writePos] = (0);
            writePos += 4;
        }

        int spriteId = (trackRecords[heightmapIdx + 7] & 0xffff);
        if (spriteId != 0) {
            int spriteOffset = trackRecords[heightmapIdx + 8];
            spriteId = (spriteId) | 0x48000000;
            drawCommands[writePos++] = (spriteId);
            drawCommands[writePos++] = (sx + ((spriteOffset * cosAngle) >> 8));
            drawCommands[writePos++] = (sy);
            drawCommands[writePos++] = (sz - ((spriteOffset * sinAngle) >> 8));
        } else {
            drawCommands[writePos] = (0);
            writePos += 4;
        }

        spriteId = 0x02000023;
        if ((segmentIdx & 1) != 0)
            spriteId = 0x02000028;
        // This test is > 186, while the barrier set above switches at >= 186.
        if (segmentIdx > 186)
            spriteId = 0x02000055;

        drawCommands[writePos++] = (0x18000000 | spriteId);
        // The two poles stand 2700 world units either side of the segment centre.
        drawCommands[writePos++] = (sx + ((2700 * cosAngle) >> 8));
        drawCommands[writePos++] = (sy);
        drawCommands[writePos++] = (sz - ((2700 * sinAngle) >> 8));
        drawCommands[writePos++] = (0x18000000 | spriteId);
        drawCommands[writePos++] = (sx + ((-2700 * cosAngle) >> 8));
        drawCommands[writePos++] = (sy);
        drawCommands[writePos++] = (sz - (((-2700) * sinAngle) >> 8));
    }

	public void resetSegmentRing() {
		segmentRingHead = 0;
		segmentRingFill = 0;
	}

	public void initialize(LeMansMidletMerged midlet)
			throws IOException {
		startWith(midlet);
		this.midlet = midlet;
		timers = new long[4];
		deadlines = new long[4];
		periods = new long[4];
		fadeStep = 0;
		fadeTarget = 0;
		fadeCount = 0;
	}

	public boolean hasSavedRace() {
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
			InputStream stream = LeMansMidletMerged.openDataById(ids[idx]);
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
			int fromByte = from[idx] & 0xff;
			out[idx] = (byte) (fromByte + ((fromByte - (to[idx] & 0xff)) * t >> 8) * 255);
		}
	}

	public void changeScreen(int oldMode, int newMode) {
		int oldClass = oldMode & 0xf000;
		int newClass = newMode & 0xf000;
		if (oldClass > 4096 && newClass != 12288
				&& isPaused() == false && skipNextFade == false) {
			// A screen id is taken only when the new class is 8192. Ids 64, 76 and 48 skip
			// the transition and set skipNextFade, which suppresses it on the next change as
			// well.
			int screenId = newClass == 8192 ? newMode & 4095 : -1;
			if (screenId != 64 && screenId != 76 && screenId != 48) {
				// The new 4x5 grid starts all zero, so nothing shows until fadeDelay reaches 1 and
				// the first diagonal is seeded.
				fadeGrid = new int[4][5];
				mirrorRows = LeMansMidletMerged.nextRandom(65536) > 32768;
				mirrorColumns = LeMansMidletMerged.nextRandom(65536) > 32768;
				fadeDiagonal = 0;
				fadeDelay = 0;
			} else {
				skipNextFade = true;
			}
		} else {
			skipNextFade = false;
		}
		if (newClass != oldClass) {
			if (oldClass == 8192) {
				popBuffer(true);
				setHudVisible(true);
				clearSoftKeys();
			} else if (oldClass == 12288) {
				lastAction = oldMode;
			}
		}
		onScreenEvent(oldMode, newMode);
	}

	public void handleScreenChange(int oldMode, int newMode) {
		int newFlags = newMode & 0xf0000000;
		int newClass = newMode & 0xf000;
		int oldClass = oldMode & 0xf000;
		flags = 0;
		if (newClass == 12288) {
			if (oldClass == 8192) {
				unloadMenuGroup();
			}
			clearSoftKeys();
			if ((newMode & 4095) != 5 && (newMode & 4095) != 3
					&& (newMode & 4095) != 6) {
				addSoftKey(43, 2, 0, 1073742848);
				addSoftKey(43, 1, 0, 1073742848);
			}
		} else if (newFlags == 0 && newClass == 8192 && oldClass != 8192) {
			if ((newMode & 4095) == 148) {
				menuElements = mainBuffer;
				frontBuffer = menuElements[0];
				loadLayout(mainBuffer, 235);
				activeCount = menuElements[0];
			} else {
				setupScreen();
			}
		}
		if (newFlags == 0) {
			progressBarNode = -1;
			activeElements = null;
			frameDeadline = System.currentTimeMillis();
			skipFrames = 0;
		}
		if (newMode == 536883204) {
			playSound(223);
		}
		frameIndex = 0;
		introShown = false;
		onModeChange(oldMode, newMode);
	}

	public void handleCommand(int command) throws IOException {
		switch (command) {
		case -5:
			obstacleId = -1;
			secondObstacleId = -1;
			gaugeStep = 14;
			damageSnapshot = 0;
			eventScript = null;
			eventIndex = 0;
			lastAction = -1;
			lastFlags = 0;
			active = false;
			raceElements = null;
			skipFrames = 0;
			frameSkipping = false;
			clearElements(mainBuffer, 0, true);
			int[] layout = loadLayout(mainBuffer, 231);
			stageOffsetA = layout[1];
			stageOffsetB = layout[2];
			// Slot 5 in dispatchInput later jumps to splashBarNode.
			splashBarNode = progressBarNode = layout[4];
			spriteBase = mainBuffer[stageOffsetA + 8];
			spriteMode = 1;
			totalTime = 0L;
			activeElements = mainBuffer;
			setLoadProgress(10);
			clearElements(introElements, 0, false);
			initScene();
			break;
		case -1:
			initGame();
			resetFrameIndex();
			initTables();
			allocFonts(4);
			mainBuffer = new int[420];
			mainBuffer[0] = 1;
			// Full-screen white node, 0xFFFFFF. The node at 294 is red, 0xFF0000.
			addRectNode(mainBuffer, 0, 0, 0, 240, 320, 16777215, 1);
			int textNode = addRectNode(mainBuffer, 78, 154, 0, 84, 11, 0, 3);
			progressBarNode = addRectNode(mainBuffer, 2, 2, textNode, 40, 8, 16711680, 1);
			activeElements = mainBuffer;
			setLoadProgress(33);
			midlet.loadResourceWithFlags(1, 1);
			midlet.loadSaveData();
			setLoadProgress(66);
			ensureLoaded(1, 0);
			setLoadProgress(100);
			break;
		case -2:
			setLoadProgress(1);
			loadGroup(218);
			ensureLoaded(11, 0);
			carSpriteIds = LeMansMidletMerged.readIntArray(122);
			imageIds = LeMansMidletMerged.readIntArray(123);
			carUnlocks = LeMansMidletMerged.readIntArray(127);
			int[] table = LeMansMidletMerged.readIntArray(12);
			// readIntArray advances stageCursor, so it must start at 0. The eight reads below must
			// follow the order the runs are stored in.
			stageCursor = 0;
			rivalGaps = readIntArray(table);
			cardPoints = readIntArray(table);
			carAcceleration = readIntArray(table);
			carMaxTurn = readIntArray(table);
			sceneOffsets = readIntArray(table);
			scenePalettes = readIntArray(table);
			stageLevels = readIntArray(table);
			helpKeyMasks = readIntArray(table);
			resetGameState();
			setupScreen(240, 320);
			setLoadProgress(2);
			break;
		case 257:
			if (hasSavedRace() == false) {
				resetGameState();
			}
			loadGame(true, true, true);
			activeElements = raceElements;
			clearElements(introElements, 0, false);
			break;
		case 259:
			counters[2] = 14;
			counters[3] = stageLevels[14];
			loadGame(false, true, false);
			camX = -2048;
			activeElements = raceElements;
			clearElements(introElements, 0, false);
			loadHeader();
			break;
		case 260:
			eventScript = LeMansMidletMerged.readIntArray(151);
			eventIndex = 0;
			scriptWait = -1;
			if (hasSavedRace() == false) {
				resetGameState();
			}
			loadGame(true, true, true);
			loadGroup(152);
			bonusCount = raceElements[0];
			loadLayout(raceElements, 149);
			activeElements = raceElements;
			try {
				tryLoadSound(223);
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
			keyframePos = 0;
			while (totalTime < 4000L) {
				sleep(5L);
			}
			keyMenuIndex = raceElements[0];
			hudRows = loadLayout(raceElements, 231);
			activeElements = raceElements;
			clearElements(mainBuffer, 0, true);
			loadHeader();
			racePosition = 12;
			// Sized from rivalGaps, so case -2 must have run first.
			rivalProgress = new int[rivalGaps.length];
			for (int idx = 0; idx < rivalProgress.length; idx++) {
				rivalProgress[idx] = 0;
			}
			finishSegment = 0;
			finishOffset = 0;
			initOpponentPosition();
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

	public synchronized void drawFrame(Graphics g, int currentMode) {
		// While skipping, every other paint is dropped. The first call bumps skipFrames to 1, and
		// the next one paints and clears it.
		if (frameSkipping && skipFrames < 1) {
			skipFrames++;
		} else {
			skipFrames = 0;
			if (activeElements != null
					&& (fadeGrid == null || fadeDirection == 1)) {
				paintElements(g, activeElements);
			}
			if (fadeGrid != null) {
				// tiled transition: each cell is drawn scaled by its fade level
				g.setClip(0, 0, 240, 320);
				for (int row = 0; row < 4; row++) {
					for (int col = 0; col < 5; col++) {
						// Mirroring the lookup makes the diagonal sweep start from a random
						// corner.
						int value = fadeGrid[mirrorRows ? 3 - row : row][mirrorColumns ? 4 - col : col];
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

	public synchronized void processInput(long elapsedTime, int currentMode, long keysHeld,
			long keysPressed) {
		dispatchInput(elapsedTime, currentMode, keysHeld, keysPressed);
		int modeFlags = currentMode & 0xf0000000;
		// keeps a 40 ms frame pace, skipping a paint when behind
		if (loadCommand == 0 && modeFlags != 0 && modeFlags != 268435456) {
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

	public synchronized void dispatchInput(long elapsedTime, int currentMode, long keysHeld,
			long keysPressed) {
		frameCount++;
		int high = currentMode & 0xf0000000;
		int group = currentMode & 0xf000;
		int low = currentMode & 0xfff;
		if (high == 268435456) {
			tickIntro(elapsedTime, currentMode, keysHeld, keysPressed);
		}
		if (group == 12288) {
			switch (high) {
			case 0:
				if (active == false) {
					pause();
					// low must be below 8 or this indexes past menuTextIds. A -1 entry means there is
					// no mapped command, so it resets instead.
					int mapped = menuTextIds[low];
					if (mapped >= 0) {
						if (low != 5) {
							showLoadingScreen();
						} else {
							// Key slot 5 jumps straight to the stage end instead of reloading the
							// stage.
							progressBarNode = splashBarNode;
							activeElements = mainBuffer;
						}
						startLoading(mapped);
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
				updateFrame(elapsedTime, currentMode, keysHeld, keysPressed);
				if (fadeGrid == null) {
					return;
				}
			default:
				if (fadeGrid == null) {
					return;
				}
			}
		}
		switch (currentMode & 0xf000) {
		case 4096:
			switch (low | high) {
			case 0:
				startLoading(-1);
				return;
			case 2:
				startLoading(-5);
				break;
			case 4:
				startLoading(-2);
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
			switch (currentMode & 0xf0000000) {
			case 0:
				if (low == 88 && hasSavedRace() == false) {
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
					updateMenu(elapsedTime, currentMode, keysHeld, keysPressed);
				}
				// These bits hand off to command 1048576 and skip the rest of this frame's menu
				// handling.
				if ((keysPressed & 0x100020L) != 0L) {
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
					if ((keysPressed & 0x40004L) != 0L) {
						blockArg -= 4;
						if (blockArg < 0) {
							blockArg += blockHeader[2];
						}
						redrawNeeded = true;
					} else if ((keysPressed & 0x80100L) != 0L) {
						blockArg += 4;
						if (blockArg >= blockHeader[2]) {
							blockArg -= blockHeader[2];
						}
						redrawNeeded = true;
					}
					if ((keysPressed & 0x10010L) != 0L) {
						if (blockArg > 0) {
							blockArg--;
						} else {
							blockArg = blockHeader[2] - 1;
						}
						redrawNeeded = true;
					} else if ((keysPressed & 0x20040L) != 0L) {
						if (blockArg + 1 >= blockHeader[2]) {
							blockArg = 0;
						} else {
							blockArg++;
						}
						redrawNeeded = true;
					}
					if (redrawNeeded) {
						int markerNode = menuLayout[7];
						// HUD nodes are 14 ints apart. This copies fields 1 and 2 of the selected
						// entry's node onto the marker node.
						int entryNode = menuLayout[6] + blockArg * 14;
						activeElements[markerNode + 1] = activeElements[entryNode + 1];
						activeElements[markerNode + 2] = activeElements[entryNode + 2];
						// Each entry owns three message ids from 430. Entries whose counters[13]
						// bit is clear show the texts after 466 instead.
						int textId = 430 + blockArg * 3;
						if ((counters[13] & 1 << blockArg) == 0) {
							textId = 466;
						}
						int target = menuLayout[8];
						setText(menuElements, target, getMessage(textId + 1));
						target += 14;
						setText(menuElements, target, getMessage(textId + 2));
					}
				} else if ((keysPressed & 0x40004L) != 0L) {
					if (blockArg > 0) {
						blockArg--;
					} else {
						blockArg = blockHeader[2] - 1;
					}
					redrawNeeded = true;
				} else if ((keysPressed & 0x80100L) != 0L) {
					if (blockArg + 1 >= blockHeader[2]) {
						blockArg = 0;
					} else {
						blockArg++;
					}
					redrawNeeded = true;
				}
				if (blockId == 320 && unlockMessageStep < 2
						&& animateMessage(menuElements, activeCount)) {
					if (unlockMessageStep == 0) {
						int textId = 430 + unlockedCar * 3;
						setText(menuElements, messageIndex,
								new StringBuffer().append(getMessage(textId + 1)).append(" ").append(getMessage(textId + 2)).toString());
						menuElements[messageIndex + 1] = 290;
						menuElements[carSpriteIndex + 9] = unlockedCar + 1;
						menuElements[carSpriteIndex + 1] = -menuElements[carSpriteIndex + 7] - 2;
						menuElements[carSpriteIndex + 5] = messageIndex;
						menuElements[carSpriteIndex + 2] = -1;
						menuElements[carSpriteIndex + 4] = 1;
					} else if (unlockMessageStep == 1 && secondUnlockedCar > 0) {
						int textId = 430 + secondUnlockedCar * 3;
						setText(menuElements, messageIndex,
								new StringBuffer().append(getMessage(textId)).append(" ").append(getMessage(textId + 1)).append(" ").append(getMessage(textId + 2)).toString());
						menuElements[carSpriteIndex + 9] = secondUnlockedCar + 1;
						menuElements[carSpriteIndex + 1] = -menuElements[carSpriteIndex + 7] - 2;
						menuElements[carSpriteIndex + 5] = messagePanelIndex;
						menuElements[carSpriteIndex + 2] = -1;
						menuElements[carSpriteIndex + 4] = 1;
						menuElements[messageIndex + 1] = 290;
					} else {
						hideMessage(menuElements, activeCount);
					}
					unlockMessageStep++;
				}
				if (blockId == 204) {
					int sprite = menuLayout[4];
					activeElements[sprite + 1] -= 2;
					// The node slides left 2 per frame. Once field 1 plus field 7 reaches 0 or
					// below, it restarts at 240.
					if (activeElements[sprite + 1] + activeElements[sprite + 7] <= 0) {
						helpTextId++;
						// helpTextId cycles over message ids 401 to 403. It also picks helpKeyMasks
						// entries 0 to 2.
						if (helpTextId > 403) {
							helpTextId = 401;
						}
						setText(activeElements, sprite, getMessage(helpTextId));
						activeElements[sprite + 1] = 240;
					}
					int bit = 0;
					int slotIdx = menuLayout[1];
					while (bit < firstRowMasks.length) {
						if ((firstRowMasks[bit] & helpKeyMasks[helpTextId - 401]) != 0
								&& (frameIndex >> 3 & 1) == 1) {
							activeElements[slotIdx + 9] = activeElements[slotIdx + 9] | 1;
						} else {
							activeElements[slotIdx + 9] = activeElements[slotIdx + 9] & ~1;
						}
						bit++;
						slotIdx += 14;
					}
					int bitB = 0;
					int slotB = menuLayout[2];
					while (bitB < secondRowMasks.length) {
						if ((secondRowMasks[bitB] & helpKeyMasks[helpTextId - 401]) != 0
								&& (frameIndex >> 3 & 1) == 1) {
							activeElements[slotB + 9] = activeElements[slotB + 9] | 1;
						} else {
							activeElements[slotB + 9] = activeElements[slotB + 9] & ~1;
						}
						bitB++;
						slotB += 14;
					}
				}
				if (blockId == 148) {
				}
				if (blockId == 180 || blockId == 276) {
					int slotA = menuLayout[blockHeader[2] * 2];
					int slotB = menuLayout[blockHeader[2] * 2 + 1];
					// Eases the selected node toward 21 with an arithmetic shift. A delta of 10
					// gives a step of 3, and a delta of -10 gives a step of -4.
					int delta = activeElements[menuLayout[blockArg] + 1] - 21;
					int step;
					if (delta != 0) {
						if (delta > 0) {
							step = 1 + (delta >> 2);
						} else {
							step = -1 + (delta >> 2);
						}
						for (int idx = 0; idx < blockHeader[2]; idx++) {
							activeElements[menuLayout[idx] + 4] = 0;
						}
						int cur = menuLayout[blockArg];
						activeElements[cur + 1] -= step;
						activeElements[cur + 2] -= step;
						activeElements[slotA + 4] = 0;
					} else {
						activeElements[slotA + 4] = 1;
						activeElements[slotB + 4] = 1;
					}
					activeElements[menuLayout[blockArg] + 4] = 1;
					int cur = menuLayout[blockArg];
					int prevIdx = blockArg - 1;
					if (prevIdx < 0) {
						prevIdx = blockHeader[2] - 1;
					}
					int prevSlot = menuLayout[prevIdx];
					// Neighbours sit 76 before and after the selection on both fields, wrapping at
					// the ends of the list.
					activeElements[prevSlot + 1] = activeElements[cur + 1] - 76;
					activeElements[prevSlot + 2] = activeElements[cur + 2] - 76;
					activeElements[prevSlot + 4] = 1;
					int nextIdx = blockArg + 1;
					if (nextIdx >= blockHeader[2]) {
						nextIdx = 0;
					}
					int nextSlot = menuLayout[nextIdx];
					activeElements[nextSlot + 1] = activeElements[cur + 1] + 76;
					activeElements[nextSlot + 2] = activeElements[cur + 2] + 76;
					activeElements[nextSlot + 4] = 1;
					// The second half of menuLayout mirrors the visibility of the first.
					for (int idx = 0; idx < blockHeader[2]; idx++) {
						activeElements[menuLayout[idx + blockHeader[2]] + 4] = activeElements[menuLayout[idx] + 4];
					}
					if (redrawNeeded) {
						// blockHeader holds 4 ints per entry from index 4. The first is the label
						// message and the third is the node the selection marker is centred on.
						int pos = 4 + 4 * blockArg;
						activeElements[slotB + 4] = 0;
						setText(activeElements, slotB, getMessage(blockHeader[pos + 0]));
						redrawNeeded = false;
						// Centres the label under slotA. With field 2 at 100 and width 60 the
						// centre is 130, so a 40-wide label starts at 110.
						int centre = activeElements[slotA + 2]
								+ (activeElements[slotA + 8] >> 1);
						activeElements[slotB + 2] = centre
								- (activeElements[slotB + 8] >> 1);
					}
				}
				if (blockId == 48 || blockId == 148 || blockId == 24) {
					if (redrawNeeded || (keysPressed & 0x100020L) != 0L) {
						int menuSlot = menuEnd;
						int sel = blockHeader[4 + blockArg * 4 + 2];
						int centre = menuElements[sel + 2] + (menuElements[sel + 8] >> 1);
						menuElements[menuSlot + 2] = centre - (menuElements[menuSlot + 8] >> 1);
						redrawNeeded = false;
					}
				}
			}
		}
		if (fadeGrid != null) {
			fadeTicks++;
			fadeDelay++;
			if (fadeTicks >= 1) {
				int sum = 0;
				for (int row = 0; row < 4; row++) {
					for (int col = 0; col < 5; col++) {
						int cell = fadeGrid[row][col];
						sum += cell;
						if (fadeDirection == 0) {
							// Only seeded cells move, meaning values strictly between 0 and 5.
							// Cells still at 0 or already at 5 stay put.
							if (cell > 0 && cell < 5) {
								fadeGrid[row][col]++;
							}
						} else if (cell < 5 && cell > 0) {
							fadeGrid[row][col]--;
						}
					}
				}
				fadeTicks = 0;
				// The sum is taken before this tick's changes. 100 means all 20 cells had reached
				// 5, so the fade reverses.
				if (sum == 100 && fadeDirection == 0) {
					fadeDirection = 1 - fadeDirection;
					fadeDiagonal = 0;
					fadeDelay = 0;
				} else if (sum == 0 && fadeDirection == 1) {
					// Dropping the grid ends the transition, and drawFrame goes back to painting
					// activeElements.
					fadeDirection = 0;
					fadeGrid = null;
				}
			}
			if (fadeDelay == 1) {
				// seed the next diagonal of cells
				int col = fadeDiagonal;
				int row = 0;
				while (col >= 0 && row < 4) {
					if (col < 5) {
						// Seeds cells whose row+col equals fadeDiagonal. A seed of 1 is then raised
						// to 5 (fade in). A seed of 4 is then lowered to 0 (fade out).
						fadeGrid[row][col] = fadeDirection == 0 ? 1 : 4;
					}
					col--;
					row++;
				}
				// fadeDiagonal steps 0, 2, 4, 6, 8, 1, 3, 5, 7 and back to 0, so each diagonal gets
				// seeded once per cycle. The pass at 8 seeds nothing because no cell has row+col
				// of 8. Once the counter returns to 0, fadeDelay is not reset, so seeding stops
				// until the direction flips.
				fadeDiagonal = (fadeDiagonal + 2) % 9;
				if (fadeDiagonal != 0) {
					fadeDelay = 0;
				}
			}
		}
	}

	public void showLoadingScreen() {
		introState = 0;
		clearElements(introElements, 0, false);
		stageData = loadLayout(introElements, 243);
		progressBarNode = stageData[3];
		elapsedMs = 0;
		introTitleIndex = stageData[0];
		addClipNode(introElements, 0, 0, 0, 240, 320, 1);
		activeElements = introElements;
	}

  public synchronized void tickIntro(long delta, int state, long keysHeld, long keysPressed) {
    if (introState >= 1) {
      introTime = (int) (introTime + delta);
      if (introState == 1) {
        // slide the title in from both sides
        int titleX = 213 - (introTime * 3200 / 1000 >> 4);
        if (titleX < -20) {
          introState = 2;
          introElements[introTitleIndex + 4] = 0;
          return;
        }
        introElements[introTitleIndex + 2] = titleX;
        introElements[introTitleIndex + 8] = 320 - titleX;
      }
      // Every fourth frame the flag cycles through frames 0 to 2 and the light through 0 to 4.
      if ((frameCount & 3) == 0) {
        int flagFrame = introElements[introFlagIndex + 9];
        if (++flagFrame >= 3) {
          flagFrame = 0;
        }
        introElements[introFlagIndex + 9] = flagFrame;
        int lightFrame = introElements[introLightIndex + 9];
        if (++lightFrame >= 5) {
          lightFrame = 0;
        }
        introElements[introLightIndex + 9] = lightFrame;
      }
    }
  }

  public void updateCar(long delta, long keysHeld, long keysPressed) {
    int steerFrame = 4;
    int unusedLeft = 0;
    int unusedRight = 0;
    if (speed >= 131072) {
      speed = 131071;
    } else if (speed < 0) {
      speed = 0;
    }
    // Speed is capped below 131072, so speed >> 13 is a band from 0 to 15 inside a 16-entry
    // torqueTable row per gear. Damage runs from 0 to 512, so (256 - damage/4) scales torque from
    // full down to half.
    int acceleration = carAcceleration[counters[1]] * (torqueTable[(gear << 4) + (speed >> 13)] * (256 - (damage >> 2))) >> 16;
    // Shift up when this gear gives no more push. Shift down in the lower bands when the lower
    // gear pushes at least as hard. Each shift restarts the backfire effect.
    if (acceleration == 0 && gear < 5) {
      gear++;
      backfireTimer = 0;
    } else if (gear > 0 && speed >> 13 < 10
        && carAcceleration[counters[1]] * (torqueTable[(gear - 1 << 4) + (speed >> 13)] * (256 - (damage >> 2))) >> 16 >= acceleration) {
      gear--;
      backfireTimer = 0;
    }
    if ((keysHeld & 0x40004L) != 0L) {
      if (throttle <= 0) {
        backfireTimer = 0;
      }
      throttle = 256;
    }
    if ((keysHeld & 0x80280L) != 0L) {
      if (throttle > 0) {
        throttle = 0;
      } else if (throttle > -256) {
        throttle -= 10;
      }
      speed += throttle * 2900 >> 8;
    } else if (throttle < 0) {
      throttle = 0;
    }
    if (throttle > 0) {
      speed += acceleration;
    }
    speed -= abs(driftAngle) >> 5;
    if (speed < 0) {
      speed = 0;
    }
    // Steering stays within ±256, so this index runs from 0 to 16. steerRate and steerReturn need
    // 17 entries.
    int steerIndex = steering >> 4;
    if (steerIndex < 0) {
      steerIndex = -steerIndex;
    }
    int speedFactor = steerBySpeed[speed >> 13];
    if ((keysHeld & 0x20040L) != 0L) {
      int step = steerRate[steerIndex] * speedFactor >> 8;
      // Steering against the current sign applies the step twice, so countersteering reverses
      // twice as fast as steering away from centre.
      steering += step;
      if (steering < 0) {
        steering += step;
      }
      if (steering > 256) {
        steering = 256;
      }
    } else if ((keysHeld & 0x10010L) != 0L) {
      int step = steerRate[steerIndex] * speedFactor >> 8;
      steering -= step;
      if (steering > 0) {
        steering -= step;
      }
      if (steering < -256) {
        steering = -256;
      }
    } else if (steering > 0) {
      int step = steerReturn[steerIndex];
      steering -= step;
      if (steering < 0) {
        steering = 0;
      }
    } else if (steering < 0) {
      int step = steerReturn[steerIndex];
      steering += step;
      if (steering > 0) {
        steering = 0;
      }
    }
    int turnScale = 4369;
    // For example, speed 65536 gives 256 * 4369 >> 8 = 4369, and full steering of 256 leaves the
    // turn at 4369.
    int turn = ((speed >> 8) * 4369 >> 8) * steering >> 8;
    int rawTurn = turn;
    // This clamp uses the maxDrift left from the previous tick, because maxDrift is only
    // recomputed below. Moving the recompute above this line changes the handling.
    if (turn < -maxDrift) {
      turn = -maxDrift;
    } else if (turn > maxDrift) {
      turn = maxDrift;
    }
    int targetTurn = rawTurn + driftAngle;
    // Capped at 8, so turnBonus needs 9 entries.
    int bonusIndex = abs(driftAngle) >> 11;
    if (bonusIndex > 8) {
      bonusIndex = 8;
    }
    int baseTurn = carMaxTurn[counters[1]];
    maxDrift = baseTurn + turnBonus[bonusIndex];
    driftRecovery = baseTurn - 220;
    // tyreWear >> 8 is at most 255, so 255 * 84 = 21420 cuts maxDrift and driftRecovery by up to
    // about a third.
    int wearFactor = (tyreWear >> 8) * 84;
    maxDrift -= maxDrift * wearFactor >> 16;
    driftRecovery -= driftRecovery * wearFactor >> 16;
    if (zone == 1) {
      maxDrift -= 450;
      driftRecovery -= 450;
    }
    int yawStep;
    if (targetTurn >= 0) {
      if (targetTurn > maxDrift) {
        targetTurn = maxDrift;
      }
      yawStep = targetTurn;
      if (yawStep >> 9 > 0) {
        steerFrame--;
      }
    } else {
      if (targetTurn < -maxDrift) {
        targetTurn = -maxDrift;
      }
      yawStep = targetTurn;
      if (-yawStep >> 9 > 0) {
        steerFrame++;
      }
    }
    // angle between the car and the track direction, in degrees
    int headingDiff = (trackRecords[segment + 4] << 3) - carYaw;
    int wrappedDiff = headingDiff < 0 ? headingDiff + 262144 : headingDiff;
    int signedDiff = wrappedDiff > 131072 ? wrappedDiff - 262144 : wrappedDiff;
    if (signedDiff < 0) {
      signedDiff = -signedDiff;
    }
    int headingAngle = 360 * (signedDiff < 0 ? -signedDiff : signedDiff) >> 18;
    // Past 55 degrees from the track heading, yaw stops changing except for turns against
    // lockedSteer. lockedSteer records the turn direction on the tick the limit was crossed, so
    // the car can turn back but not further away.
    if (headingAngle >= 55 && targetTurn * lockedSteer >= 0) {
      if (lastHeadingAngle < 55 && targetTurn != 0) {
        lockedSteer = targetTurn;
      }
    } else {
      carYaw = carYaw + yawStep & 0x3ffff;
      if (headingAngle < 55) {
        lockedSteer = 0;
      }
    }
    lastHeadingAngle = headingAngle;
    drift += turn;
    // Drift decays toward zero by driftRecovery and never crosses it. Every tick it stays nonzero
    // wears the tyres by 24, so about 2731 drifting ticks take wear to the cap.
    if (drift > 0) {
      drift -= driftRecovery;
      if (drift < 0) {
        drift = 0;
      } else {
        tyreWear += 24;
      }
    } else if (drift < 0) {
      drift += driftRecovery;
      if (drift > 0) {
        drift = 0;
      } else {
        tyreWear += 24;
      }
    }
    if (tyreWear >= 65536) {
      tyreWear = 65535;
    }
    driftAngle = drift;
    int steerFrameIndex = steerFrame - (driftAngle >> 11);
    if (driftAngle >> 11 < -2 || driftAngle >> 11 > 2) {
      playSoundIfDue(230, 50, 40);
    }
    setCameraYawTrig(carYaw);
    int dirZ = cosAngle;
    int dirX = sinAngle;
    carFrame = raceElements[carSpriteIndex + 9] - 10;
    if (carSpriteIndex >= 0) {
      // Backfire can only start once damage exceeds 384.
      if (backfireTimer < 0 && 384 + LeMansMidletMerged.nextRandom(1024) < damage) {
        backfireTimer = 0;
      }
      if (smokeTimer < 0) {
        if (speed > 76800 && LeMansMidletMerged.nextRandom(2048) <= speed >> 8) {
          smokeTimer = 0;
        } else if (256 + LeMansMidletMerged.nextRandom(512) <= damage) {
          smokeTimer = 0;
        }
      }
      // Timers use -1 for idle. Smoke runs 10 ticks with frames 0 to 4, and backfire runs 8 ticks
      // with frames 0 to 3. Both are placed from effectOffsets plus the carFrameOffsets pair for
      // the current car frame.
      if (smokeTimer >= 0) {
        raceElements[smokeSpriteIndex + 1] = effectOffsets[0] + carFrameOffsets[carFrame << 1];
        raceElements[smokeSpriteIndex + 2] = effectOffsets[1] + carFrameOffsets[(carFrame << 1) + 1];
        smokeTimer++;
        if (smokeTimer >= 10) {
          smokeTimer = -1;
          raceElements[smokeSpriteIndex + 4] = 0;
        } else {
          raceElements[smokeSpriteIndex + 9] = smokeTimer >> 1;
          raceElements[smokeSpriteIndex + 4] = 1;
        }
      }
      if (debrisTimer >= 0) {
        raceElements[leftDebrisIndex + 4] = 1;
        raceElements[rightDebrisIndex + 4] = 1;
        raceElements[leftDebrisIndex + 1] = 120 + (debrisTimer * leftDebrisDx >> 3);
        raceElements[rightDebrisIndex + 1] = 120 + (debrisTimer * rightDebrisDx >> 3);
        int carScreenY = raceElements[carSpriteIndex + 2];
        raceElements[leftDebrisIndex + 2] = carScreenY - ((-sinFixed(480) + sinFixed(480 + 300 * debrisTimer)) * leftDebrisHeight >> 10);
        raceElements[rightDebrisIndex + 2] = carScreenY - ((-sinFixed(480) + sinFixed(480 + 300 * debrisTimer)) * rightDebrisHeight >> 10);
        debrisTimer++;
        if (debrisTimer >= 8) {
          debrisTimer = -1;
          raceElements[leftDebrisIndex + 4] = 0;
          raceElements[rightDebrisIndex + 4] = 0;
        }
      }
      // The push decays by 8 plus half of itself each tick without crossing zero. For example, 100
      // becomes 42, then 13, then 0. Meanwhile the car moves sideways along (dirZ, -dirX) by each
      // step.
      if (pushVelocity != 0) {
        int pushStep;
        if (pushVelocity < 0) {
          pushStep = -8 + (pushVelocity >> 1);
          pushVelocity -= pushStep;
          if (pushVelocity > 0) {
            pushVelocity = 0;
          }
          steerFrameIndex--;
        } else {
          pushStep = 8 + (pushVelocity >> 1);
          pushVelocity -= pushStep;
          if (pushVelocity < 0) {
            pushVelocity = 0;
          }
          steerFrameIndex++;
        }
        carX += pushStep * dirZ >> 8;
        carZ -= pushStep * dirX >> 8;
      }
      if (backfireTimer >= 0) {
        backfireTimer++;
        raceElements[backfireSpriteIndex + 1] = effectOffsets[2] + carFrameOffsets[carFrame << 1];
        raceElements[backfireSpriteIndex + 2] = effectOffsets[3] + carFrameOffsets[(carFrame << 1) + 1];
        if (backfireTimer >= 8) {
          backfireTimer = -1;
          raceElements[backfireSpriteIndex + 4] = 0;
        } else {
          raceElements[backfireSpriteIndex + 9] = backfireTimer >> 1;
          raceElements[backfireSpriteIndex + 4] = 1;
        }
      }
      int spriteIndex = carSpriteIndex;
      if (autoPilot) {
        steerFrameIndex = autoSteerFrame;
      }
      if (steerFrameIndex < 0) {
        steerFrameIndex = 0;
      } else if (steerFrameIndex >= steerFrames.length) {
        steerFrameIndex = steerFrames.length - 1;
      }
      // The four car sprite elements are 14 ints apart. Their frames use the same steer frame with
      // base offsets 10, 0, 20 and 0.
      raceElements[spriteIndex + 9] = 10 + steerFrames[steerFrameIndex];
      spriteIndex += 14;
      raceElements[spriteIndex + 9] = steerFrames[steerFrameIndex];
      spriteIndex += 14;
      raceElements[spriteIndex + 9] = 20 + steerFrames[steerFrameIndex];
      spriteIndex += 14;
      raceElements[spriteIndex + 9] = steerFrames[steerFrameIndex];
      spriteIndex += 14;
    }
    int needleIndex = hudRows[5];
    if (speedoMode == 2) {
      // The needle stays within 0 to 65 because speed is below 131072.
      raceElements[needleIndex + 7] = 66 * speed >> 17;
    } else {
      raceElements[needleIndex + 7] = 66 * speed >> 17;
    }
    int wearIndex = hudRows[3];
    int wearLevel = tyreWear >> 8;
    // wear colour fades from green through yellow to red
    if (wearLevel < 128) {
      // Below wear level 128, red rises as tyreWear >> 7 with green full. Above it, red is full
      // and green falls 2 per level.
      raceElements[wearIndex + 9] = tyreWear >> 7 << 16 | 0xff00;
    } else {
      raceElements[wearIndex + 9] = 0xff0000 | 255 - (wearLevel - 128 << 1) << 8;
    }
    // Segments are 9-short records in trackRecords, with x at +0, z at +2 and heading at +4, and the
    // index wraps at the end of the table. While autopilot is on, this loop also jumps straight to
    // the autopilot's target segment.
    while (projectOntoSegment(carX, carZ, segment) < -1024 || autoPilot && autoStep >= 3 && segment != autoTargetSegment) {
      segment += 9;
      if (segment >= trackRecords.length) {
        segment -= trackRecords.length;
      }
      segmentsPassed++;
      offsetSnapshot = segmentOffset;
      // A lap counts only once segmentsPassed is past finishSegment, or equal to it with the
      // offset past finishOffset, and while more than one lap remains.
      if (segmentsPassed <= finishSegment && (segmentsPassed != finishSegment || offsetSnapshot > finishOffset) || racePosition <= 1) {
        continue;
      }
      racePosition--;
      for (int checkpoint = 0; checkpoint < rivalProgress.length; checkpoint++) {}
      initOpponentPosition();
      showHudById(raceElements, 523 + (LeMansMidletMerged.nextRandom(65536) >> 14));
      if (LeMansMidletMerged.nextRandom(2) > 0) {
        playSoundIfDue(228, 55, 30);
        continue;
      }
      playSoundIfDue(229, 55, 30);
    }
    if (segment >= 0 && segment < 270) {
      zone = 2;
    } else if (abs(lateralOffset) > 1024 && (lateralOffset >= -1024 || segment < 90 || segment > 306)) {
      zone = 1;
    } else {
      zone = 0;
    }
    int step = speed >> 8;
    carX += dirX * step >> 8;
    // This is computed after X has moved but before Z has, so reordering these lines changes
    // carElevation.
    carElevation = interpolateTrack(carX, carZ, segment);
    carZ += dirZ * step >> 8;
    surfaceSnapshot = currentSurface;
    if (autoPilot) {
      // 87381 is two thirds of the speed cap of 131072.
      speed = 87381;
      gear = 3;
      if (autoStep >= 3) {
        autoTargetSegment = segment + 9;
        if (autoTargetSegment >= trackRecords.length) {
          autoTargetSegment = 0;
        }
        autoStep = 0;
        autoStepZ = trackRecords[autoTargetSegment + 2] - trackRecords[segment + 2] << 5;
        autoStepX = trackRecords[autoTargetSegment + 0] - trackRecords[segment + 0] << 5;
        autoStepYaw = (trackRecords[autoTargetSegment + 4] << 3) - (trackRecords[segment + 4] << 3);
        if (autoStepYaw >= 65536) {
          autoStepYaw -= 262144;
        }
        if (autoStepYaw <= -65536) {
          autoStepYaw += 262144;
        }
      }
      // interpolate towards the next segment in three steps
      carX = ((trackRecords[segment + 0] << 5) * 3 + (autoStep + 1) * autoStepX) / 3;
      carZ = ((trackRecords[segment + 2] << 5) * 3 + (autoStep + 1) * autoStepZ) / 3;
      carYaw = ((trackRecords[segment + 4] << 3) * 3 + (autoStep + 1) * autoStepYaw) / 3 & 0x3ffff;
      autoStep++;
      autoPilotTicks--;
      if (autoPilotTicks <= 0) {
        autoPilot = false;
        throttle = 256;
        int resetOffset = 0;
      }
      // Step 4 is the centred steer frame. The autopilot frame moves one step per tick toward 4
      // minus the yaw delta divided by 1000.
      autoSteerTarget = 4 - autoStepYaw / 1000;
      if (autoSteerTarget < autoSteerFrame) {
        autoSteerFrame--;
      }
      if (autoSteerTarget > autoSteerFrame) {
        autoSteerFrame++;
      }
    }
    int overshoot = 0;
    // Beyond ±2444 the car has left the track edge, and the 16 extra push it clear of the edge.
    if (lateralOffset < -2444) {
      overshoot = lateralOffset + 2444 - 16;
    } else if (lateralOffset > 2444) {
      overshoot = lateralOffset - 2444 + 16;
    }
    // hitting the track edge pushes the car back and turns it along the track
    if (overshoot != 0 && speed > 0) {
      if (!timeUp) {
        playSoundIfDue(227, 25, 20);
      }
      vibrate(1500L);
      // This sets sinAngle and cosAngle to the track heading, so the push-back below is across
      // the track.
      setCameraYawTrig((trackRecords[segment + 4] & 0xffff) << 3);
      carX += overshoot * cosAngle >> 8;
      carZ -= overshoot * sinAngle >> 8;
      int yaw = carYaw;
      if (yaw > 131072) {
        yaw -= 262144;
      }
      int trackYaw = (trackRecords[segment + 4] & 0xffff) << 3;
      if (trackYaw > 131072) {
        trackYaw -= 262144;
      }
      int yawDiff = yaw - trackYaw;
      if (yawDiff < -131072) {
        yawDiff = 262144 + yawDiff;
      } else if (yawDiff > 131072) {
        yawDiff -= 262144;
      }
      // The yaw difference is wrapped to a half turn (131072) first. Halving it turns the car
      // partway back toward the track heading.
      int correction = -(yawDiff >> 1);
      if (correction < -65536) {
        correction = -65536;
      } else if (correction > 65536) {
        correction = 65536;
      }
      carYaw = carYaw + correction & 0x3ffff;
      // For example, speed 73728 gives an excess of 65536, so speed drops by 16640 and damage
      // rises by 32, capped at 512.
      int excess = speed - 8192;
      if (excess > 0) {
        speed -= (excess >> 2) + 256;
        int previousDamage = damage;
        damage += excess >> 11;
        if (damage > 512) {
          damage = 512;
        }
        hideDamagedParts(damage);
        if (damage - previousDamage > 5) {
          debrisTimer = 0;
        }
        if (debrisTimer == 0) {
          leftDebrisDx = (LeMansMidletMerged.nextRandom(6553600) >> 16) - 50;
          rightDebrisDx = (LeMansMidletMerged.nextRandom(6553600) >> 16) - 50;
          leftDebrisHeight = LeMansMidletMerged.nextRandom(2621440) >> 16;
          rightDebrisHeight = LeMansMidletMerged.nextRandom(2621440) >> 16;
        }
      }
    }
    // The hit box is 384 either side in X and from -64 to 512 ahead in Z. Impact grows with speed
    // over the obstacle's accumulated impact, at least 8192. Speed may go negative here, and the
    // clamp at the top of the next call restores 0.
    if (obstacleId >= 0 && abs(carX - obstacleX) < 384 && obstacleZ - carZ < 512 && obstacleZ - carZ > -64) {
      int impact = speed - obstacleSpeed >> 2;
      if (impact < 8192) {
        impact = 8192;
      }
      pushVelocity = (impact >> 8) * (obstacleX - carX) >> 5;
      speed -= impact;
      obstacleSpeed += impact;
      if (!timeUp) {
        playSoundIfDue(227, 25, 20);
      }
      vibrate(1000L);
    }
    if (secondObstacleId >= 0 && abs(carX - secondObstacleX) < 384 && secondObstacleZ - carZ < 512 && secondObstacleZ - carZ > -64) {
      int impact = speed - secondObstacleSpeed >> 2;
      if (impact < 8192) {
        impact = 8192;
      }
      pushVelocity = (impact >> 8) * (secondObstacleX - carX) >> 5;
      speed -= impact;
      secondObstacleSpeed += impact;
      if (!timeUp) {
        playSoundIfDue(227, 25, 20);
      }
      vibrate(1000L);
    }
    if (previousZone != zone && zone == 2 && segmentsPassed > 1000) {
      hideMessage(raceElements, messagePanelIndex);
      showHudById(raceElements, 700);
    }
    previousZone = zone;
    if (pitStopPending) {
      pitStopPending = false;
      if (!skipNextFade) {
        fadeGrid = new int[4][5];
        mirrorRows = LeMansMidletMerged.nextRandom(65536) > 32768;
        mirrorColumns = LeMansMidletMerged.nextRandom(65536) > 32768;
        fadeDiagonal = 0;
        fadeDelay = 0;
      }
      // skipNextFade spares the result grid for one reset only.
      skipNextFade = false;
      carX = 7602;
      carZ = 19224;
      // Segments are 9 apart, so this keeps segmentsPassed in step with the jump to segment 180.
      // From segment 270, for example, it drops by 10.
      segmentsPassed += (180 - segment) / 9;
      segment = 180;
      carYaw = 14336;
      raceElements[carSpriteIndex + 9] = 10 + steerFrames[4];
      speed = 0;
      raceElements[smokeSpriteIndex + 4] = 0;
      raceElements[extraSpriteIndex + 4] = 0;
      raceElements[backfireSpriteIndex + 4] = 0;
      elementCount = raceElements[0];
      int[] indices = loadLayout(raceElements, 244);
      damageBarIndex = indices[3];
      resultPanelIndex = indices[0];
      autoPilot = false;
      if (tyreWear == 0) {
        tyreWear = 1024;
      }
      raceElements[damageBarIndex + 7] = tyreWear * (resourceTable[685] & 0xffff) >> 16;
      resetTable = LeMansMidletMerged.readShortArray(138);
      resetFrames = LeMansMidletMerged.readShortArray(139);
      leftGaugeIndex = indices[4];
      rightGaugeIndex = indices[5];
      gaugeStep = 0;
      damageSnapshot = tyreWear;
      raceElements[leftGaugeIndex + 4] = tyreWear > 0 ? 1 : 0;
      raceElements[rightGaugeIndex + 4] = tyreWear > 0 ? 1 : 0;
      int carHeight = raceElements[carSpriteIndex + 8];
      raceElements[leftGaugeIndex + 2] = raceElements[carSpriteIndex + 2] + carHeight - raceElements[leftGaugeIndex + 8];
      raceElements[rightGaugeIndex + 2] = raceElements[carSpriteIndex + 2] + carHeight - raceElements[rightGaugeIndex + 8];
      // The two gauges sit 26 px either side of x 120, level with the bottom of the car sprite.
      raceElements[leftGaugeIndex + 1] = 120 - raceElements[leftGaugeIndex + 7] - 26;
      raceElements[rightGaugeIndex + 1] = 146;
      int carSprite = carSpriteIds[counters[1]];
      int carScreenX = raceElements[carSpriteIndex + 1];
      int carScreenY = raceElements[carSpriteIndex + 2];
      int elementId = createResourceElementAt(raceElements, carScreenX, carScreenY, 0, steerFrames[4] + 10, carSprite, 917761, 1);
      createResourceElementAt(raceElements, 0, 0, elementId, 4, carSprite, 917761, 1);
      damage = 0;
      hideMessage(raceElements, messagePanelIndex);
      setModeBits(2);
      activeElements = raceElements;
    }
    // This check runs after the effects, so it hides smoke and backfire even if they were shown
    // this tick.
    if (carFrame < 2 || carFrame > 6) {
      raceElements[smokeSpriteIndex + 4] = 0;
      raceElements[backfireSpriteIndex + 4] = 0;
    }
    updateObstaclePosition();
    keepRivalGaps();
    updateOpponentPosition();
  }

  /**
   * Damage 128 hides the car element 28 ints on, and damage 384 hides the one 14 ints on. Each
   * also restarts debris, so every hit past 128 restarts it.
   */
  public void hideDamagedParts(int damageLevel) {
    if (damageLevel >= 128) {
      raceElements[carSpriteIndex + 28 + 4] = 0;
      debrisTimer = 0;
    }
    if (damageLevel >= 384) {
      raceElements[carSpriteIndex + 14 + 4] = 0;
      debrisTimer = 0;
    }
  }

  public void updateMenu(long elapsedMs, int state, long keysHeld, long keysPressed) {
    int textIndex = menuLayout[3] + 9;
    int upArrowIndex = menuLayout[1];
    int downArrowIndex = menuLayout[2];
    if (debugEnabled && (keysPressed & 1L) != 0L) {
      debugMessageId++;
      // The id wraps within 310 to 317 both ways. The starting 500 jumps to 310 on the first
      // press.
      if (debugMessageId < 310) {
        debugMessageId = 317;
      }
      if (debugMessageId > 317) {
        debugMessageId = 310;
      }
      setText(menuElements, textIndex, getMessage(debugMessageId));
      menuElements[textIndex + 2] = 0;
    }
    if (debugEnabled && (keysPressed & 0x400L) != 0L) {
      debugMessageId--;
      if (debugMessageId < 310) {
        debugMessageId = 317;
      }
      if (debugMessageId > 317) {
        debugMessageId = 310;
      }
      setText(menuElements, textIndex, getMessage(debugMessageId));
      menuElements[textIndex + 2] = 0;
    }
    int textHeight = menuElements[textIndex + 8];
    int scroll = menuElements[textIndex + 2];
    if ((keysHeld & 0x80100L) != 0L) {
      scroll -= 2;
    }
    if ((keysHeld & 0x40004L) != 0L) {
      scroll += 2;
    }
    // The visible area is 134 px tall (148 - 7 - 7). For example, text 200 tall can scroll to -66.
    if (textHeight < 134) {
      scroll = 0;
    } else {
      if (scroll > 0) {
        scroll = 0;
      }
      if (scroll < -(textHeight - 148 + 7 + 7)) {
        scroll = -(textHeight - 148 + 7 + 7);
      }
    }
    menuElements[textIndex + 2] = scroll;
    if (scroll >= 0) {
      menuElements[upArrowIndex + 4] = 0;
    } else {
      menuElements[upArrowIndex + 4] = 1;
    }
    if (textHeight + scroll > 134) {
      menuElements[downArrowIndex + 4] = 1;
    } else {
      menuElements[downArrowIndex + 4] = 0;
    }
    // The arrows bob 0 to 3 px, cycling every 16 frames.
    menuElements[upArrowIndex + 2] = 49 + ((frameCount & 0xf) >> 2);
    menuElements[downArrowIndex + 2] = 197 + ((frameCount & 0xf) >> 2);
  }

  public void showHudById(int[] elements, int messageId) {
    // A message already on screen (timer 0 or more) blocks new ones until hideMessage sets the
    // timer to -1.
    if (messageTimer >= 0) {
      return;
    }
    messageTimer = 0;
    setText(elements, messageIndex, getMessage(messageId));
    elements[messageIndex + 1] = 240;
    elements[messageIndex + 4] = 1;
  }

  public void showMessage(int[] elements, String text) {
    if (messageTimer >= 0) {
      return;
    }
    messageTimer = 0;
    setText(elements, messageIndex, text);
    elements[messageIndex + 1] = 240;
    elements[messageIndex + 4] = 1;
  }

  public void hideMessage(int[] elements, int panelIndex) {
    messageTimer = -1;
    int index = panelIndex;
    elements[index + 4] = 0;
    index += 10;
    elements[index + 4] = 0;
    index += 10;
    elements[index + 4] = 0;
    elements[messageIndex + 4] = 0;
  }

  public boolean animateMessage(int[] elements, int panelIndex) {
    if (messageTimer < 0) {
      return true;
    }
    int time = messageTimer++;
    // The middle panel slides 32 px per tick and the sides 16 px, both starting at -240. Once the
    // middle one lands, the text moves left 2 px per tick.
    int middleX = (time << 5) - 240;
    int sideX = (time << 4) - 240;
    if (middleX > 0) {
      middleX = 0;
      elements[messageIndex + 1] -= 2;
    }
    if (sideX >= 0) {
      sideX = 0;
    }
    int index = panelIndex;
    elements[index + 1] = sideX;
    elements[index + 4] = 1;
    index += 10;
    elements[index + 1] = middleX;
    elements[index + 4] = 1;
    index += 10;
    elements[index + 1] = sideX;
    elements[index + 4] = 1;
    elements[messageIndex + 4] = 1;
    // done once the text has scrolled off the left edge
    if (elements[messageIndex + 1] + elements[messageIndex + 7] < 0) {
      return true;
    }
    return false;
  }

    // Per-frame update: input handling, race timing, HUD and weather updates,
    // and the camera and track state. The low 12 bits of state select the phase.
    public void updateFrame(long elapsedMs, int state, long keysHeld, long keysPressed) {
        final int[] elements = raceElements;
        int phase = state & 0xFFF;

        segmentOffset++;
        lastFlags = state;
        // Only phase 2 sets this, and it suspends the countdown and the banner blink.
        pausedThisFrame = false;
        switch (phase) {
            case 0:
            case 1: {
                if (zone == 2 && segmentsPassed > 1000) {
                    if ((keysPressed & 2048L) != 0L) {
                        this.dispatchCommand(1073745152);
                    }

                    if (musicEnabled) {
                    }

                    // Two calls advance the message twice in one frame.
                    if (elements[messageIndex + 1] > 2) {
                        animateMessage(elements, messagePanelIndex);
                        animateMessage(elements, messagePanelIndex);
                    }
                } else {
                    if (needsRedraw) {
                        hideMessage(elements, messagePanelIndex);
                        needsRedraw = false;
                    }

                    if (animateMessage(elements, messagePanelIndex)) {
                        hideMessage(elements, messagePanelIndex);
                        if (timeUp) {
                            finishRound();
                            // Returning here skips the car update and everything after it for this
                            // frame.
                            enterBlock(180);
                            return;
                        }
                    }
                }

                updateCar(elapsedMs, keysHeld, keysPressed);

                // Debug: step backwards/forwards through the HUD messages 500..538
                if (debugEnabled && (keysPressed & 1024L) != 0L) {
                    // Stepping back changes the id before showing it, while stepping forward shows
                    // it first, so the two keys do not mirror each other.
                    debugMessageId--;
                    if (debugMessageId < 500) {
                        debugMessageId = 538;
                    }

                    hideMessage(elements, messagePanelIndex);
                    showHudById(elements, debugMessageId);
                }

                if (debugEnabled && (keysPressed & 1L) != 0L) {
                    hideMessage(elements, messagePanelIndex);
                    showHudById(elements, debugMessageId);
                    ++debugMessageId;
                    if (debugMessageId > 538) {
                        debugMessageId = 500;
                    }
                }

                // Each branch from bit 128 on, except bit 2, clears all of flags, so later bits
                // set in the same frame are dropped.
                if (flags != 0) {
                    if ((flags & 128) != 0) {
                        flags = 0;
                        debugEnabled = true;
                        debugMessageId = 500;
                    }

                    if ((flags & 64) != 0) {
                        flags = 0;
                        hideMessage(elements, messagePanelIndex);
                        showMessage(elements, "Used: "
                                + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
                                + "Free: " + Runtime.getRuntime().freeMemory());
                    }

                    if ((flags & 2) != 0) {
                        ++pauseCount;
                        this.setHudVisible(false);
                        // Levels 0 to 11 step by one, and reaching 12 jumps to 14. counters[2] is
                        // written before captureGameState so the capture holds the new level.
                        int nextLevel = counters[2] + 1;
                        if (nextLevel >= 12) {
                            nextLevel = 14;
                        }

                        counters[2] = nextLevel;
                        this.captureGameState();
                        this.enterBlock(292);
                        return;
                    }

                    if ((flags & 8) != 0) {
                        flags = 0;
                        racePosition = 1;
                    }

                    if ((flags & 16) != 0) {
                        flags = 0;
                        racePosition = 2;
                    }

                    if ((flags & 32) != 0) {
                        flags = 0;
                        racePosition = 3;
                    }

                    if ((flags & 4) != 0) {
                        flags = 0;
                        this.setHudVisible(false);
                        this.captureGameState();
                        this.destroyGame();
                        this.setMode(12291);
                        return;
                    }
                }

                cameraYaw = carYaw;
                cameraY = surfaceSnapshot;
                updateTrig();
                // The camera sits 448 above the player, matching the 448 added over the track
                // height in phase 3.
                setCameraPosition(carX, carElevation + 448, carZ, 512);
                elements[carSpriteIndex + 4] = 1;
                prevMapPos = distance;

                // Scroll the track window until the probe lies within range
                while (true) {
                    // The window moves in steps of 9 until the probe is within -1024..1024. Going
                    // forward, the segment at the old mapPosB is emitted before advancing; going
                    // back, both positions are stepped first and the segment at the new distance
                    // is emitted. Each wrap subtracts or adds the length only once, so the step
                    // must stay shorter than trackRecords.
                    projectOntoSegment(camX, camZ, distance);
                    if (probeResult < -1024) {
                        distance += 9;
                        emitTrackSegment(mapPosB, 0);
                        mapPosB += 9;
                        if (distance >= trackRecords.length) {
                            distance -= trackRecords.length;
                        }

                        if (mapPosB >= trackRecords.length) {
                            mapPosB -= trackRecords.length;
                        }
                        continue;
                    }

                    if (probeResult <= 1024) {
                        break;
                    }

                    distance -= 9;
                    mapPosB -= 9;
                    if (distance < 0) {
                        distance += trackRecords.length;
                    }

                    if (mapPosB < 0) {
                        mapPosB += trackRecords.length;
                    }

                    emitTrackSegment(distance, 1);
                }

                boolean checkpointPassed = false;
                // Crossings are tested as ranges because distance moves in steps of 9 and rarely
                // lands on a checkpoint. Only a forward move within one frame counts. A wrap past
                // the end makes distance smaller, so it does not trigger.
                if (distance >= 234 && prevMapPos < 234) {
                    for (int bump = 0; bump < rivalProgress.length; ++bump) {
                    }

                    checkpointPassed = true;
                }

                if (distance >= 3294 && prevMapPos < 3294 || distance >= 6588 && prevMapPos < 6588) {
                    checkpointPassed = true;
                }

                if (checkpointPassed) {
                    playSoundIfDue(-1, 60, 10);
                    // The bonus is 72 minus twice the level, added to the remaining time and
                    // capped at 99. For example, 15 left at level 3 gives 15 + 72 - 6 = 81, stored
                    // as tens 8 and ones 1.
                    int timeLeft = timeLeftTens * 10 + timeLeftOnes + 72 - 2 * counters[2];
                    if (timeLeft > 99) {
                        timeLeft = 99;
                    }

                    timeLeftOnes = timeLeft % 10;
                    timeLeftTens = timeLeft / 10;
                    showHudById(elements, 531 + LeMansMidletMerged.nextRandom(4));
                    bannerTimer = 50;
                }
                break;
            }
            case 2: {
                pausedThisFrame = true;
                // This breaks out of the case but still runs the shared code below.
                if (fadeGrid != null) {
                    break;
                }

                int slot = resultPanelIndex;
                elements[slot + 9] = frameIndex & 1;
                elements[slot + 14 + 4] = frameIndex & 1;
                elements[hudRows[6] + 4] = 0;
                elements[hudRows[4] + 4] = 0;
                // This scales by a 16-bit fraction. The multiply happens before the shift, so
                // 40000 times 16384, shifted right by 16, gives 10000. Large products overflow
                // int.
                elements[damageBarIndex + 7] = tyreWear * (resourceTable[685] & 0xffff) >> 16;
                if ((keysPressed & 1048608L) != 0L) {
                    tyreWear -= 1024;
                    if (tyreWear < 0) {
                        tyreWear = 0;
                    }
                }

                elements[leftGaugeIndex + 9] = resetTable[gaugeStep];
                elements[rightGaugeIndex + 9] = resetTable[gaugeStep + 1];
                // segmentOffset grows by one every call, so this runs on every fifth frame. Entries
                // come in pairs, and the table must close each loop with -1 before running off the
                // end.
                if (segmentOffset % 5 == 0) {
                    if (tyreWear < damageSnapshot >> 1 && gaugeStep < resetFrames[0]) {
                        gaugeStep = resetFrames[0];
                    }

                    if (tyreWear <= 0 && gaugeStep < resetFrames[1] && gaugeStep >= resetFrames[0]) {
                        gaugeStep = resetFrames[1];
                    }

                    gaugeStep += 2;
                    // -1 marks a loop back, -2 marks a new loop start
                    if (resetTable[gaugeStep] == -1) {
                        gaugeStep = loopIndex;
                    }

                    if (resetTable[gaugeStep] == -2) {
                        gaugeStep += 2;
                        loopIndex = gaugeStep;
                    }
                }

                // The phase ends once tyreWear is drained and the animation is past
                // resetFrames[2], or when a key in 262148 is held.
                if (tyreWear == 0 && gaugeStep > resetFrames[2] || (keysHeld & 262148L) != 0L) {
                    clearElements(elements, resultPanelIndex, false);
                    setModeBits(1);
                    activeElements = elements;
                    throttle = 256;
                    elements[hudRows[6] + 4] = 1;
                    elements[hudRows[4] + 4] = 1;
                }

                updateOpponentPosition();
                break;
            }
            case 3:
                if (!introShown) {
                    if (counters[12] <= 3) {
                        playSound(224);
                    } else {
                        playSound(225);
                    }

                    introShown = true;
                }

                carSpriteIndex = -1;
                // At 8 per frame, a start of -800 reaches 0 after 100 frames, and then the block
                // switches.
                if (camX < 0) {
                    camX += 8;
                    camY = interpolateTrack(camX, camZ, distance) + 448;
                    updateTrig();
                    blendStep = 0;
                    break;
                }

                enterBlock(304);
                return;
            case 4: {
                long remaining = elapsedMs;
                boolean skipScript = false;
                if ((keysPressed & 1048608L) != 0L) {
                    scriptWait = -1;
                    skipScript = true;
                    this.stopAllPlayers();
                }

                // Run the scripted animation, advancing channel positions in 1/16 units
                do {
                    if (scriptWait >= 0) {
                        long step = remaining;
                        if (remaining > scriptWait) {
                            step = scriptWait;
                        }

                        for (int channel = 0; channel < trackChannels.length; ++channel) {
                            // The product is taken in long so a large per-second step times a long
                            // frame cannot overflow. trackStep is in 1/16 units per second; for
                            // example, 160 over a 50 ms step adds 8, which is half a unit once
                            // shifted down by 4.
                            trackPosition[channel << 1] = (int) (trackPosition[channel << 1] + (trackStep[channel << 1] * step / 1000L));
                            trackPosition[(channel << 1) + 1] = (int) (trackPosition[(channel << 1) + 1] + (trackStep[(channel << 1) + 1] * step / 1000L));
                            activeElements[trackChannels[channel] + 1] = trackPosition[channel << 1] >> 4;
                            activeElements[trackChannels[channel] + 2] = trackPosition[(channel << 1) + 1] >> 4;
                        }

                        remaining -= step;
                        scriptWait = (int) (scriptWait - step);
                    }

                    // Opcodes are 0 (channel, x step, y step, value for +4), 1 (wait N ms), 2
                    // (layout id, or -1 to finish) and 3 (set the root element's +4). Only opcode
                    // 1 leaves this loop, so every batch must end in a wait or in a finishing
                    // opcode 2.
                    if (scriptWait <= 0) {
                        int opcode;
                        do {
                            // Skipping forces opcode 2 but still consumes the layout word, and
                            // always takes the finishing branch.
                            if (skipScript) {
                                opcode = 2;
                            } else {
                                opcode = eventScript[eventIndex++];
                            }

                            switch (opcode) {
                                case 0: {
                                    int channel = eventScript[eventIndex++];
                                    trackStep[channel << 1] = eventScript[eventIndex++];
                                    trackStep[(channel << 1) + 1] = eventScript[eventIndex++];
                                    activeElements[trackChannels[channel] + 4] = eventScript[eventIndex++];
                                    break;
                                }
                                case 1:
                                    scriptWait = eventScript[eventIndex++];
                                    break;
                                case 2: {
                                    clearElements(activeElements, bonusCount, false);
                                    int layout = eventScript[eventIndex++];
                                    if (layout != -1 && !skipScript) {
                                        trackChannels = loadLayout(activeElements, layout);
                                        trackPosition = new int[trackChannels.length * 2];
                                        trackStep = new int[trackChannels.length * 2];

                                        for (int channel = 0; channel < trackChannels.length; ++channel) {
                                            trackPosition[channel << 1] = activeElements[trackChannels[channel] + 1] << 4;
                                            trackPosition[(channel << 1) + 1] = activeElements[trackChannels[channel] + 2] << 4;
                                        }
                                        break;
                                    }

                                    setMode(12288);
                                    this.unloadGroup(152, true);
                                    activeElements = elements;
                                    activeElements[rootSprite + 4] = 1;
                                    return;
                                }
                                case 3:
                                    activeElements[rootSprite + 4] = 1;
                                    break;
                                default:
                                    break;
                            }
                        } while (opcode != 1);
                    }
                } while (remaining > 0L);
                // Scripted scenes return here, so the crossfade, view transform, HUD and weather
                // code below does not run for them.
                return;
            }
            case 5:
                setAmbientLevel(6316128);
                speed = 131072;
                switch (introStage) {
                    case 0: {
                        int slot = hudRows[0];
                        int height = elements[slot + 8];
                        height -= 13;
                        elements[slot + 2] += 12;
                        if (height <= 0) {
                            clearElements(elements, slot, false);
                            ++introStage;
                            hudRows = loadLayout(elements, 232);
                            hintCoords = hudRows;
                            clearSoftKeys();
                            addSoftKey(222, 2, -1, 1073744384);
                            addSoftKey(221, 1, -1, 1073744385);
                            paintHud(elements);
                            break;
                        }

                        elements[slot + 8] = height;
                        break;
                    }
                    case 1:
                        break;
                    case 2:
                        clearElements(elements, keyMenuIndex, false);
                        clearSoftKeys();
                        addSoftKey(43, 2, 0, 1073744128);
                        addSoftKey(43, 1, 0, 1073744128);
                        ++introStage;
                        playSound(-1);
                        stageTimer = 0;
                        hudRows = loadLayout(elements, 233);
                        elements[keyMenuIndex + 14 + 4] = 1;
                        break;
                    case 3:
                        // The timer is tested before it is advanced, so the element goes off one
                        // frame after 2000 ms.
                        if (stageTimer >= 2000) {
                            elements[keyMenuIndex + 14 + 4] = 0;
                        }

                        stageTimer = (int) (stageTimer + elapsedMs);
                        if (camX < 0) {
                            camX += 4;
                            break;
                        }

                        // Stage 3 goes straight to 5, and stages 1 and 4 are only left from
                        // elsewhere.
                        introStage = 5;
                        secondObstacleSpeed = 102400;
                        playSound(228);
                        elements[keyMenuIndex + 14 + 4] = 0;
                        stageTimer = 0;
                        break;
                    case 4:
                        secondObstacleSpeed = 102400;
                        if (keyframePos <= 0) {
                            camX = 0;
                        }

                        ++introStage;
                        elements[keyMenuIndex + 4] = 1;
                        stageTimer = 1950;
                        elements[keyMenuIndex + 14 + 4] = 0;
                        break;
                    default:
                        stageTimer = (int) (stageTimer + elapsedMs);
                        updateOpponentPosition();
                        elements[keyMenuIndex + 14 + 14 + 4] = frameIndex >> 3 & 1;
                        // Camera keyframes: 11 values each, the sixth one is the start tick
                        if (keyframePos < cameraKeyframes.length) {
                            int startTick = cameraKeyframes[keyframePos + 5];
                            if (opponentRecord >= startTick) {
                                camX = cameraKeyframes[keyframePos++];
                                camY = cameraKeyframes[keyframePos++];
                                camZ = cameraKeyframes[keyframePos++];
                                cameraY = cameraKeyframes[keyframePos++];
                                cameraYaw = cameraKeyframes[keyframePos++];
                                distance = cameraKeyframes[keyframePos++];
                                spawnDX = cameraKeyframes[keyframePos++];
                                spawnDY = cameraKeyframes[keyframePos++];
                                spawnDZ = cameraKeyframes[keyframePos++];
                                spawnVX = cameraKeyframes[keyframePos++];
                                spawnVY = cameraKeyframes[keyframePos++];
                                prepareTrack();
                                updateTrig();
                            } else {
                                camX += spawnDX;
                                camY += spawnDY;
                                camZ += spawnDZ;
                            }
                        }

                        if (stageTimer >= 1950 && !introShown) {
                            playSound(220);
                            introShown = true;
                        }

                        // At 20 s the element is switched on, and at 28 s the round is finished
                        // and slot 0 is loaded.
                        if (stageTimer >= 20000) {
                            elements[keyMenuIndex + 4] = 1;
                        }

                        if (stageTimer >= 28000) {
                            finishRound();
                            loadSlot(0);
                            enterBlock(180);
                            return;
                        }
                        break;
                }
                break;
            case 6:
                if (!introShown) {
                    stopAllPlayers();
                    playSound(221);
                    introShown = true;
                }

                carSpriteIndex = -1;
                if (elements[keyMenuIndex + 2] + elements[keyMenuIndex + 8] > -5
                        && (keysHeld & 49152L) == 0L) {
                    // The position is kept in 1/16 units. A height of 2250 adds 32 per frame, so
                    // the element moves 2 pixels up. The scroll ends once its bottom edge is at
                    // -5 or less, or when a key in 49152 is held.
                    bannerTimer += (elements[keyMenuIndex + 8] << 4) / 1125;
                    elements[keyMenuIndex + 2] = 320 - (bannerTimer >> 4);
                    updateOpponentPosition();
                    trackObjects[8] = 0;
                    if (keyframePos < cameraKeyframes.length) {
                        int startTick = cameraKeyframes[keyframePos + 5];
                        if (opponentRecord >= startTick) {
                            camX = cameraKeyframes[keyframePos++];
                            camY = cameraKeyframes[keyframePos++];
                            camZ = cameraKeyframes[keyframePos++];
                            cameraY = cameraKeyframes[keyframePos++];
                            cameraYaw = cameraKeyframes[keyframePos++];
                            distance = cameraKeyframes[keyframePos++];
                            spawnDX = cameraKeyframes[keyframePos++];
                            spawnDY = cameraKeyframes[keyframePos++];
                            spawnDZ = cameraKeyframes[keyframePos++];
                            spawnVX = cameraKeyframes[keyframePos++];
                            spawnVY = cameraKeyframes[keyframePos++];
                            prepareTrack();
                            updateTrig();
                        }
                    }
                    break;
                }

                skipNextFade = true;
                dispatchCommand(1073742592);
                return;
            default:
                break;
        }

        if (imageFrames != null) {
            // A new blend step starts only after the previous decode has finished. After 256 steps
            // the frames are dropped. Case 3 resets blendStep every frame, which holds the blend
            // at its first step while the camera pans.
            if (!decoding) {
                ++blendStep;
                if (blendStep > 256) {
                    imageFrames = null;
                    blendStep = 0;
                } else {
                    interpolateBytes(imageFrames[0], imageFrames[1], imageData, blendStep);
                    loadHeader();
                    decoding = true;
                }
            } else {
                decodeBufferChunk();
            }
        }

        projectPoint(carX, carElevation, carZ);

        // carSpriteIndex is -1 in phases 3 and 6, skipping the car's flame and alignment block.
        if (carSpriteIndex >= 0) {
            if (zone != 1) {
                fireAccum = 0;
                elements[extraSpriteIndex + 4] = 0;
                if (smokeTimer > 1 && smokeTimer < 4) {
                    --projY;
                }
            } else {
                // With speed at 131072, the flame frame advances by one each frame and wraps
                // at 3. speed then decays by 512 per frame until it reaches 32768, which
                // takes 192 frames.
                fireAccum += speed;
                smokeTimer = -1;
                elements[smokeSpriteIndex + 4] = 0;
                int flameFrame = fireAccum >> 17;
                if ((flameFrame & 1) != 0) {
                    --projY;
                }

                if (flameFrame >= 3) {
                    flameFrame = 0;
                    fireAccum = 0;
                }

                elements[extraSpriteIndex + 1] = effectOffsets[4] + carFrameOffsets[carFrame << 1];
                elements[extraSpriteIndex + 2] = effectOffsets[5] + carFrameOffsets[(carFrame << 1) + 1];
                elements[extraSpriteIndex + 9] = flameFrame;
                elements[extraSpriteIndex + 4] = speed > 0 && carFrame >= 2 && carFrame <= 6 ? 1 : 0;
                if (speed >= 32768) {
                    speed -= 512;
                }
            }

            alignToScreen(elements, carSpriteIndex, projX, projY, 20);
        }

        // The clock advances a fixed 40 per frame whatever elapsedMs is, so one clock minute is 25
        // frames. The carries are 9, 5 and 9 (clockMinuteOnes into clockMinuteTens into clockHourOnes into
        // clockHourTens), which makes an hours and minutes display.
        if (hudRowsStart != hudRowsEnd) {
            clockTicks += 40;
            if (clockTicks >= 1000) {
                clockTicks = 0;
                if (clockMinuteOnes >= 9) {
                    clockMinuteOnes = 0;
                    if (clockMinuteTens >= 5) {
                        clockMinuteTens = 0;
                        if (clockHourOnes >= 9) {
                            ++clockHourTens;
                            clockHourOnes = 0;
                        } else {
                            ++clockHourOnes;
                        }

                        // The shift binds after the addition, so the limit is (counters[2] + 1) *
                        // 2 on the leading clock digits; with counters[2] = 2 the round ends when
                        // they reach 6. It is checked only when clockMinuteTens rolls over.
                        if (clockHourOnes + clockHourTens * 10 >= counters[2] + 1 << 1) {
                            if ((phase & 0xfff) == 2) {
                                tyreWear -= 16384;
                                if (tyreWear < 0) {
                                    tyreWear = 0;
                                }
                            }

                            this.setHudVisible(false);
                            int nextLevel = counters[2] + 1;
                            if (nextLevel >= 12) {
                                nextLevel = 14;
                            }

                            counters[2] = nextLevel;
                            this.captureGameState();
                            this.enterBlock(292);
                            return;
                        }
                    } else {
                        ++clockMinuteTens;
                    }
                } else {
                    ++clockMinuteOnes;
                }

                // Count down the remaining time once per second
                if (!pausedThisFrame && !timeUp && !debugEnabled) {
                    if (timeLeftOnes <= 0) {
                        timeLeftOnes = 9;
                        if (timeLeftTens > 0) {
                            --timeLeftTens;
                            if (timeLeftTens == 1) {
                                showHudById(elements, 527 + LeMansMidletMerged.nextRandom(4));
                                bannerTimer = 500;
                            }
                        } else {
                            hideMessage(elements, messagePanelIndex);
                            showHudById(elements, 535 + LeMansMidletMerged.nextRandom(4));
                            timeUp = true;
                            resetGameState();
                            timeLeftOnes = 0;
                            timeLeftTens = 0;
                            playSoundIfDue(225, 1, 80);
                        }
                    } else {
                        --timeLeftOnes;
                    }
                }
            }

            int clockRow = hudRows[7];
            elements[clockRow + 9] = clockHourTens;
            clockRow += 14;
            elements[clockRow + 9] = clockHourOnes;
            clockRow += 28;
            elements[clockRow + 9] = clockMinuteTens;
            clockRow += 14;
            elements[clockRow + 9] = clockMinuteOnes;
            int timeRow = hudRows[9];
            elements[timeRow + 9] = timeLeftOnes;
            timeRow += 14;
            elements[timeRow + 9] = timeLeftTens;
            if (!pausedThisFrame && bannerTimer > 0) {
                elements[timeRow + 4] = frameIndex >> 2 & 1;
                timeRow -= 14;
                elements[timeRow + 4] = frameIndex >> 2 & 1;
                --bannerTimer;
            } else {
                elements[timeRow + 4] = 1;
                timeRow -= 14;
                elements[timeRow + 4] = 1;
            }

            int playerMarker = hudRows[1];
            // Each marker maps 131072 world units to 28 pixels, so carZ 131072 places it at
            // 26 - 28 = -2.
            elements[playerMarker + 1] = 26 - ((carZ >> 9) * 28 >> 8);
            elements[playerMarker + 2] = 35 - ((carX >> 9) * 28 >> 8);
            int rivalMarker = hudRows[2];
            elements[rivalMarker + 1] = 26 - ((secondObstacleZ >> 9) * 28 >> 8);
            elements[rivalMarker + 2] = 35 - ((secondObstacleX >> 9) * 28 >> 8);
            if (racePosition <= 1) {
                elements[rivalMarker + 4] = 0;
            }

            int positionRow = hudRows[10];
            elements[positionRow + 9] = racePosition / 10;
            positionRow += 14;
            elements[positionRow + 9] = racePosition % 10;
            positionRow += 14;
            // Positions 1 to 3 use suffixes 11 to 13, and position 4 and above all share 14.
            int suffix = 10 + racePosition;
            if (suffix > 14) {
                suffix = 14;
            }

            elements[positionRow + 9] = suffix;
        }

        if (phase != 6) {
            int weather = counters[3];
            // Bit 29 (lightning) and the sign bit are exclusive through else-if.
            if ((weather & 536870912) != 0) {
                // Lightning
                if (lightningTimer < 0) {
                    if (LeMansMidletMerged.nextRandom(100) > 90) {
                        lightningTimer = 0;
                        elements[bulletSlotB + 1] = LeMansMidletMerged.nextRandom(240);
                        elements[bulletSlotB + 2] = elements[skyLayer + 2] - 10 - (LeMansMidletMerged.nextRandom(4) << 2);
                        elements[bulletSlotB + 9] = 0;
                        elements[bulletSlotB + 4] = 1;
                        elements[bulletSlotC + 4] = 1;
                        setAmbientLevel(16777215);
                    }
                } else {
                    if (lightningTimer == 0) {
                        elements[bulletSlotC + 4] = 0;
                    }

                    ++lightningTimer;
                    if (lightningTimer < 12) {
                        elements[bulletSlotB + 9] = lightningTimer >> 2;
                    } else {
                        this.loadHeader();
                        elements[bulletSlotB + 4] = 0;
                        if (lightningTimer > 40) {
                            lightningTimer = -1;
                        }
                    }
                }
            } else if ((weather & Integer.MIN_VALUE) != 0) {
                // Three elements are placed at x, 2x - 120 and 3x - 240. For example, x = 150
                // gives 150, 180 and 210, and x = 120 puts all three together.
                int x = 240 - (elements[skyLayer + 7] * (cameraYaw >> 9) >> 8);
                elements[bulletSlotA + 1] = x;
                elements[bulletSlotA + 2] = elements[skyLayer + 2];
                elements[bulletSlotA + 4] = 1;
                int spacing = x - 120;
                elements[bulletSlotB + 1] = x + spacing;
                elements[bulletSlotB + 2] = elements[skyLayer + 2];
                elements[bulletSlotB + 4] = 1;
                elements[bulletSlotC + 1] = x + (spacing << 1);
                elements[bulletSlotC + 2] = elements[skyLayer + 2];
                elements[bulletSlotC + 4] = 1;
            }

            if ((weather & 1073741824) != 0 && rainDropBase > 0) {
                // Rain: 30 drops, 10 ints per element
                int drop = rainDropBase;

                // Needs 30 consecutive 10-int elements from rainDropBase and at least 30 entries in
                // each enemy array. For size 0, 1 and 2, the fall speed is 15, 14 and 13, the
                // height is 18, 16 and 14, and the respawn limit is 0, 8 and 16.
                for (int index = 0; index < 30; ++index) {
                    int dropY = elements[drop + 2] + rainDropSpeeds[index];
                    rainDropTimers[index]--;
                    if (dropY > rainDropLimits[index] && rainDropTimers[index] <= 0) {
                        int size = LeMansMidletMerged.nextRandom(3);
                        rainDropTimers[index] = LeMansMidletMerged.nextRandom(40);
                        rainDropSpeeds[index] = 12 + (3 - size);
                        rainDropLimits[index] = size << 3;
                        elements[drop + 9] = skyColors[size];
                        elements[drop + 8] = 12 + (3 - size << 1);
                        elements[drop + 2] = -16;
                    } else {
                        elements[drop + 2] = dropY;
                    }

                    drop += 10;
                }
            }

            // lastTyreWear and lastDamage hold the previous frame's tyreWear and damage, so
            // each message fires only on the frame a threshold is crossed upward, and at most one
            // per group.
            if (lastTyreWear < 32768 && tyreWear >= 32768) {
                showHudById(elements, 515 + LeMansMidletMerged.nextRandom(4));
            } else if (lastTyreWear < 52428 && tyreWear >= 52428) {
                showHudById(elements, 519 + LeMansMidletMerged.nextRandom(4));
            }

            if (lastDamage < 51 && damage >= 51) {
                showHudById(elements, 503 + LeMansMidletMerged.nextRandom(4));
            } else if (lastDamage < 256 && damage >= 256) {
                showHudById(elements, 507 + LeMansMidletMerged.nextRandom(4));
            } else if (lastDamage < 409 && damage >= 409) {
                showHudById(elements, 511 + LeMansMidletMerged.nextRandom(4));
            }

            if (phase == 1 || phase == 2 || phase == 0) {
                // Gauge colour: green to yellow, then yellow to red
                int gauge = hudRows[3];
                // Below level 128 green stays at 255 and red rises as tyreWear >> 7, so 16384
                // gives 0x80FF00. Above that red is 255 and green falls by 2 per level, so level
                // 192 gives green 127. The result stays in range only while tyreWear < 65536.
                int level = tyreWear >> 8;
                if (level < 128) {
                    elements[gauge + 9] = (tyreWear >> 7) << 16 | 65280;
                } else {
                    elements[gauge + 9] = 16711680 | (255 - (level - 128 << 1)) << 8;
                }
            }

            lastTyreWear = tyreWear;
            lastDamage = damage;
        }

        updateSpriteLayout();
    }

	public static void setHudVisible(boolean on) {
		// An empty HUD range (showHud was false in loadGame) returns here without touching
		// soundLocked, and the do-while below needs at least one entry.
		if (hudRowsStart == hudRowsEnd) {
			return;
		}
		soundLocked = !on;
		if (raceElements == null) {
			return;
		}
		// Walks only the entries added between hudRowsStart and hudRowsEnd. Each entry's upper 16
		// bits give its length, so a zero length would stop the walk from advancing.
		int pos = hudRowsStart;
		do {
			int size = raceElements[pos];
			if (on) {
				raceElements[pos + 4] |= 1;
			} else {
				raceElements[pos + 4] &= ~1;
			}
			pos += size >> 16;
		} while (pos < hudRowsEnd);
	}

	int interpolateTrack(int x, int y, int index) {
		// trackRecords holds 9-short records, so index must be a record start. The last record pairs
		// with the first one.
		int next = index + 9;
		if (next >= trackRecords.length) {
			next = 0;
		}
		projectOntoSegment(x, y, next);
		int slope = (trackRecords[next + 1] - trackRecords[index + 1]) << 5;
		// Turns probeResult into a 0..256 weight when probeResult is 0..1024. For example, 512
		// gives 128, half of the slope.
		int scale = (1024 - probeResult) >> 2;
		int result = (trackRecords[index + 1] << 5) + (slope * scale >> 8);
		// Angles are 16-bit values shifted into an 18-bit circle of 262144 units, so 131072 is
		// half a turn.
		int baseAngle = (trackRecords[index + 3] & 0xFFFF) << 3;
		int angleDiff = ((trackRecords[next + 3] & 0xFFFF) << 3) - baseAngle;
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
		// currentSurface as a side result.
		currentSurface = baseAngle + (angleDiff * scale >> 8) & 0x3FFFF;
		return result;
	}

	void loadHeader() {
		// Reads 24-bit big-endian values at fixed offsets, so imageData must hold at least 105
		// bytes.
		raceElements[hudSceneIndex + 9] = ((imageData[99] & 0xFF) << 16 | (imageData[100] & 0xFF) << 8 | imageData[101] & 0xFF);
		groundColor = ((imageData[0] & 0xFF) << 16 | (imageData[1] & 0xFF) << 8 | imageData[2] & 0xFF);
		screenColor = ((imageData[102] & 0xFF) << 16 | (imageData[103] & 0xFF) << 8 | imageData[104] & 0xFF);
		int colour = (imageData[66] & 0xFF) << 16 | (imageData[67] & 0xFF) << 8 | imageData[68] & 0xFF;
		setAmbientLevel(colour);
		int green = colour >> 8 & 0xFF;
		// The fourth sprite added under the player in loadGame.
		int slot = carSpriteIndex + 42;
		if (green < 160) {
			raceElements[slot + 4] = 1;
		} else {
			raceElements[slot + 4] = 0;
		}
	}

	public void setupScreen() {
		clearSoftKeys();
		if (!isPaused()) {
			unloadGroup(177, true);
			showLoadingScreen();
			loadGroup(219);
			if (mainBuffer == null) {
				// Built once. Word 0 starts at 1 because it holds the list's next free position.
				mainBuffer = new int[768];
				mainBuffer[0] = 1;
			}
			menuElements = mainBuffer;
			frontBuffer = menuElements[0];
			clearElements(menuElements, 0, false);
			loadLayout(menuElements, 236);
			startSound(222, -1);
		} else {
			menuElements = raceElements;
			frontBuffer = menuElements[0];
		}
		activeCount = menuElements[0];
	}

	public void unloadMenuGroup() {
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
			menuLayout = loadLayout(menuElements, info[0]);
		}
		if ((flags & 3) != 0) {
			int messageId = info[4];
			// Message id is offset by counters[12] - 1, capped at +3.
			if (blockId == 304) {
				if (counters[12] > 3) {
					messageId += 3;
				} else {
					messageId += counters[12] - 1;
				}
			}
			addTextNode(menuElements, 0, 0, menuLayout[3], getMessage(messageId), 16777215, 1, 0, 1);
			addClipNode(menuElements, 0, 0, 0, 240, 320, 1);
		}
		if ((flags & 0x20000) != 0) {
			menuEnd = addRectNode(menuElements, 0, 0, menuLayout[3], 240, getTextHeight(1) + 4, 2264063, 1);
			int y = 2;
			int spare = 0;
			// Each row uses 4 ints from offset 4: message, flags, list position of the row label,
			// and setting index. drawOption depends on slot base+2 being filled before the label
			// is added.
			for (int row = 0; row < blockHeader[2]; row++) {
				int base = 4 + row * 4;
				blockHeader[base + 2] = menuElements[0];
				int align = Graphics.TOP | Graphics.LEFT;
				int x = 2;
				if ((blockHeader[base + 1] & 0x10000) != 0) {
					align = Graphics.TOP | Graphics.HCENTER;
					x = 100;
				}
				addTextNode(menuElements, x, y, menuLayout[3], getMessage(blockHeader[base + 0]), 16777215, 1, align, 1);
				if ((blockHeader[base + 1] & 0x20000) != 0) {
					addTextNode(menuElements, 201, y, menuLayout[3], getMessage(602), 16777215, 1, Graphics.TOP | Graphics.RIGHT, 1);
					drawOption(row);
				}
				y += getTextHeight(1);
				y += 4;
			}
		}
		if ((flags & 0x10000) == 0 && nestLevel > 0) {
			hintCoords = loadLayout(menuElements, 234);
		}
		paintHud(menuElements);
		helpTextId = 401;
		redrawNeeded = true;
		switch (state) {
			case 148:
				skipNextFade = true;
				break;
			case 216:
				int slot = menuLayout[6];
				// Hides each of 12 rows whose bit in counters[13] is clear. The row entries lie 14
				// ints apart.
				for (int n = 0; n < 12; n++) {
					if ((counters[13] & (1 << n)) == 0) {
						menuElements[slot + 9] = 0;
						blockHeader[4 + 4 * n + 3] = 0;
					}
					slot += 14;
				}
				break;
			case 292:
				// Prints the race clock as two hour digits, a colon, then two minute digits, as set in
				// loadGame.
				setText(menuElements, menuLayout[0],
						new StringBuffer().append(getMessage(411)).append(" ").append(Integer.toString(clockHourTens))
								.append(Integer.toString(clockHourOnes)).append(":").append(Integer.toString(clockMinuteTens))
								.append(Integer.toString(clockMinuteOnes)).toString());
				setText(menuElements, menuLayout[1], new StringBuffer().append(getMessage(413)).append(racePosition).toString());
				setText(menuElements, menuLayout[2],
						new StringBuffer().append(segmentsPassed * distanceScale >> 16).append(" ").append(getMessage(414))
								.toString());
				setText(menuElements, menuLayout[3],
						new StringBuffer().append(segmentsPassed * 9 / trackRecords.length).append(" ").append(getMessage(415))
								.toString());
				if (counters[2] < 12) {
				} else {
					clearSoftKeys();
					pushSoftKey(13, 1, 0, 1073742336);
					paintHud(menuElements);
				}
				break;
			case 320:
				messagePanelIndex = activeCount;
				messageIndex = menuLayout[3];
				playSound(226);
				hideMessage(menuElements, activeCount);
				showHudById(menuElements, 427);
				unlockMessageStep = 0;
				carSpriteIndex = createResourceElementAt(menuElements, 0, 0, 0, 0, 991, 917761, 0);
		}
		activeElements = menuElements;
		clearElements(introElements, 0, false);
	}

	public void popBuffer(boolean clearAll) {
		// true clears the whole list from frontBuffer; false keeps the base layout up to
		// activeCount.
		if (clearAll) {
			clearElements(menuElements, frontBuffer, false);
		} else {
			clearElements(menuElements, activeCount, false);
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
		setLoadProgress(5);
		midlet.unloadAll();
		if (level < 12 && LeMansMidletMerged.nextRandom(10) > 7) {
			// Both replacement values set 0x40000000, which later adds the enemy nodes. A low
			// nibble of 2 stays 2; anything else becomes 4 with 0x20000000 also set.
			if ((counters[3] & 15) == 2) {
				counters[3] = 1073741826;
			} else {
				counters[3] = 1610612740;
			}
		}
		carSpriteResource = carSpriteIds[counters[1]];
		if (restoreState) {
			// imageLoadProgress is 5 only while ensureLoaded runs.
			imageLoadProgress = 5;
			ensureLoaded(carSpriteResource, 0);
			imageLoadProgress = -1;
		}
		stopAllPlayers();
		clearSound();
		setLoadProgress(9);
		steerFrames = LeMansMidletMerged.readIntArray(84);
		layoutB = LeMansMidletMerged.readIntArray(85);
		spriteSetB = LeMansMidletMerged.readIntArray(124);
		spriteSetA = LeMansMidletMerged.readIntArray(125);
		spriteSetC = LeMansMidletMerged.readIntArray(126);
		carFrameOffsets = LeMansMidletMerged.readShortArray(9);
		pitStopPending = false;
		setLoadProgress(10);
		loadTrackData();
		setLoadProgress(15);
		cameraKeyframes = LeMansMidletMerged.readIntArray(129);
		timeUp = false;
		segmentOffset = 0;
		speedoMode = 1;
		turnBonus = LeMansMidletMerged.readIntArray(50);
		steerRate = LeMansMidletMerged.readIntArray(78);
		steerReturn = LeMansMidletMerged.readIntArray(79);
		steerBySpeed = LeMansMidletMerged.readIntArray(80);
		torqueTable = LeMansMidletMerged.readIntArray(81);
		steering = 0;
		throttle = 0;
		gear = 0;
		driftAngle = 0;
		drift = 0;
		maxDrift = 0;
		driftRecovery = 0;
		setLoadProgress(18);
		raceElements = new int[4500];
		clearElements(raceElements, 0, false);
		setLoadProgress(19);
		setDisplayList(raceElements);
		setupGroundRect(16777215, 0);
		onShow();
		setLoadProgress(25);
		if (placeSprites) {
			if (counters[2] == 14) {
				enableSprites(-1);
			} else {
				enableSprites(-1);
			}
		}
		setLoadProgress(30);
		loadLevel(counters[3]);
		setLoadProgress(40);
		if ((getMode() & 0xFFF) != 5) {
			int sprite1 = displayList[bgSceneIndex + 6];
			int sprite2 = displayList[leftFlagSprite + 6];
			int sprite3 = displayList[rightFlagSprite + 6];
			int startX = -100;
			int element = createResourceElementAt(introElements, startX, 161, 0, 0, sprite1, 917761, 1);
			createResourceElementAt(introElements, startX + introElements[element + 7], 161, 0, 0, sprite1, 917761, 1);
			introFlagIndex = createResourceElementAt(introElements, 259, 0, element, 0, sprite2, 917761, 1);
			introLightIndex = createResourceElementAt(introElements, 303, 7, element, 0, sprite3, 917761, 1);
			introState = 1;
			// wait until the intro state is changed elsewhere
			while (introState == 1) {
				Thread.yield();
			}
		}
		setLoadProgress(45);
		// For example, stage 7 gives 14, split into the digits 1 and 4.
		int startHour = counters[2] * 2;
		clockHourTens = startHour / 10;
		clockHourOnes = startHour % 10;
		clockMinuteTens = 0;
		clockMinuteOnes = 0;
		clockTicks = 0;
		int timeLeft = counters[14];
		timeLeftTens = timeLeft / 10;
		timeLeftOnes = timeLeft % 10;
		setCenter(120, 231);
		setLoadProgress(47);
		if (level < 12 && restoreState) {
			damage = counters[5];
			tyreWear = counters[6];
			zone = 0;
			previousZone = -1;
			segmentsPassed = counters[4];
			offsetSnapshot = 0;
			racePosition = counters[12];
			speed = counters[7];
			gear = counters[8];
			// Returns to a record index inside trackRecords. It lands on a record start only if the
			// length is a multiple of 9.
			segment = segmentsPassed * 9;
			while (segment >= trackRecords.length) {
				segment -= trackRecords.length;
			}
			carX = counters[9];
			carZ = counters[10];
			carElevation = interpolateTrack(carX, carZ, segment);
			carYaw = counters[11];
			distance = segment;
			cameraYaw = carYaw;
			cameraY = currentSurface;
			updateTrig();
			setCameraPosition(carX, carElevation + 448, carZ, 512);
		} else {
			distance = 0;
			camX = 0;
			camY = 0;
			camZ = 0;
			cameraY = 0;
			cameraYaw = 0;
			updateTrig();
		}
		setLoadProgress(50);
		prepareTrack();
		int bannerSlot = allocNode(raceElements, 590144);
		raceElements[bannerSlot + 4] = 1;
		rootSprite = bannerSlot;
		setLoadProgress(60);
		// carSpriteIndex -1 marks "no player car". The check at the end of this method skips player
		// setup for it.
		if (!restoreState || (counters[3] & 0x8000000) != 0) {
			carSpriteIndex = -1;
		} else {
			// These four sprites must be added in this order: loadHeader and the end of this
			// method address them as carSpriteIndex, +14, +28 and +42.
			carSpriteIndex = createResourceElementAt(raceElements, 0, 0, 0, 10, carSpriteResource, 917761, 1);
			createResourceElementAt(raceElements, 0, 0, carSpriteIndex, 0, carSpriteResource, 917761, 1);
			createResourceElementAt(raceElements, 0, 0, carSpriteIndex, 20, carSpriteResource, 917761, 1);
			createResourceElementAt(raceElements, 0, 0, carSpriteIndex, steerFrames[4], 251, 917761, 0);
			hideDamagedParts(damage);
			smokeSpriteIndex = createResourceElementAt(raceElements, 0, 0, carSpriteIndex, 0, 261, 917761, 0);
			alignToElement(raceElements, smokeSpriteIndex, 0, raceElements[smokeSpriteIndex + 8] >> 1, carSpriteIndex, 84);
			backfireSpriteIndex = createResourceElementAt(raceElements, 0, 0, carSpriteIndex, 0, 271, 917761, 0);
			alignToElement(raceElements, backfireSpriteIndex, 0, raceElements[backfireSpriteIndex + 8] >> 1, carSpriteIndex, 84);
			extraSpriteIndex = createResourceElementAt(raceElements, 0, 0, carSpriteIndex, 0, 281, 917761, 0);
			alignToElement(raceElements, extraSpriteIndex, 0, 0, carSpriteIndex, 84);
			effectOffsets = new int[] { raceElements[smokeSpriteIndex + 1], raceElements[smokeSpriteIndex + 2], raceElements[backfireSpriteIndex + 1],
					raceElements[backfireSpriteIndex + 2], raceElements[extraSpriteIndex + 1], raceElements[extraSpriteIndex + 2] };
			leftDebrisIndex = createResourceElementAt(raceElements, 0, 0, 0, 0, 291, 917761, 0);
			rightDebrisIndex = createResourceElementAt(raceElements, 0, 0, 0, 0, 291, 917761, 0);
		}
		setLoadProgress(70);
		loadGroup(140);
		setLoadProgress(75);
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
		setLoadProgress(85);
		obstacleX = pathData[12];
		obstacleY = 0;
		obstacleZ = pathData[13];
		initOpponentPosition();
		setLoadProgress(87);
		// hudRowsStart and hudRowsEnd bracket the HUD rows so setHudVisible can toggle just those.
		hudRowsStart = raceElements[0];
		if (showHud) {
			hudRows = loadLayout(raceElements, 246);
		}
		hudRowsEnd = raceElements[0];
		setLoadProgress(90);
		if ((counters[3] & 0x40000000) != 0) {
			rainDropTimers = new int[30];
			rainDropLimits = new int[30];
			rainDropSpeeds = new int[30];
			for (int k = 0; k < 30; k++) {
				rainDropTimers[k] = LeMansMidletMerged.nextRandom(20);
			}
			rainDropBase = raceElements[0];
			int spawnY = 24;
			// Y steps 24, 48 ... 240 and then wraps to 24, so the 30 nodes share 10 rows.
			for (int j = 0; j < 30; j++) {
				int enemySlot = allocNode(raceElements, 655619);
				raceElements[enemySlot + 7] = 0;
				raceElements[enemySlot + 2] = 321;
				raceElements[enemySlot + 1] = spawnY;
				raceElements[enemySlot + 4] = 1;
				spawnY += 24;
				if (spawnY > 240) {
					spawnY = 24;
				}
				rainDropLimits[j] = 320;
			}
		} else {
			rainDropBase = 0;
		}
		setLoadProgress(95);
		initSlotMap();
		setLoadProgress(96);
		throttle = 0;
		steering = 0;
		smokeTimer = -1;
		backfireTimer = -1;
		fireAccum = 0;
		debrisTimer = -1;
		messageTimer = -1;
		bannerTimer = -1;
		frameCount = 0;
		setLoadProgress(97);
		loadHeader();
		setLoadProgress(98);
		messagePanelIndex = raceElements[0];
		messageIndex = loadLayout(raceElements, 239)[3];
		setLoadProgress(100);
		updateSpriteLayout();
		active = true;
		autoPilotTicks = 75;
		autoStep = 3;
		autoTargetSegment = segment + 9;
		autoSteerFrame = 4;
		autoPilot = true;
		showHudById(raceElements, 501);
		updateObstaclePosition();
		// Not run when carSpriteIndex is -1.
		if (carSpriteIndex > 0) {
			raceElements[carSpriteIndex + 9] = 10 + steerFrames[4];
			projectPoint(carX, carElevation, carZ);
			alignToScreen(raceElements, carSpriteIndex, projX, projY, 20);
			raceElements[carSpriteIndex + 14 + 9] = steerFrames[4];
			raceElements[carSpriteIndex + 28 + 9] = steerFrames[4];
			raceElements[carSpriteIndex + 42 + 9] = steerFrames[4];
		}
		clearElements(introElements, 0, false);
		midlet.unloadAll();
	}

	public void drawPair(int first, int second) {
		// second is added before first.
		addTrackObject(second, 0, 0, 0, 0);
		addTrackObject(first, 0, 0, 0, 0);
	}

	void loadLevel(int index) {
		int[] info = loadLayout(displayList, sceneOffsets[index & 7]);
		hudSceneIndex = info[0];
		skyLayer = info[1];
		bgSpriteIndex = displayList[skyLayer + 6];
		bgSceneIndex = info[2];
		hudSpriteIndex = displayList[bgSceneIndex + 6];
		leftFlagSprite = info[3];
		rightFlagSprite = info[4];
		overlaySceneIndex = info[5];
		setLoadProgress(33);
		if ((index & 0x4000000) != 0) {
			// Sets fields 5 and 6 of the second height record. The value is 13 when counters[12]
			// exceeds 3, otherwise 12.
			short len = 12;
			if (counters[12] > 3) {
				len++;
			}
			int base = 9;
			trackRecords[base + 5] = len;
			trackRecords[base + 6] = 0;
		}
		if ((index & 0x10000000) != 0) {
			// Clears the +4 word of every entry from info[5] to the list end.
			for (int pos = info[5]; pos < displayList[0]; pos += displayList[pos] >> 16) {
				displayList[pos + 4] = 0;
			}
			bufferImage = copyImage(getImage(displayList[skyLayer + 6], 0));
			setImage(displayList[skyLayer + 6], 0, bufferImage);
			indexData = readData(41, 0);
			decodedData = new int[indexData.length - 4];
			// resourceTable[45] packs the width in the low 16 bits and the height in the high 16 bits.
			bufferWidth = resourceTable[45] & 0xFFFF;
			bufferHeight = resourceTable[45] >> 16;
			System.gc();
			// & binds looser than +, so the second index is (index+1)&3. For example, low bits 3
			// select palettes 3 and 0.
			loadPalettes(scenePalettes[index & 3], scenePalettes[index + 1 & 3]);
			blendStep = 0;
			decodeOffset = 0;
			decoding = false;
		} else {
			loadPalettes(scenePalettes[index & 7], scenePalettes[index & 7]);
			// Keeps only the first frame and drops the rest.
			imageData = imageFrames[0];
			imageFrames = null;
			if ((index & 0x20000000) != 0) {
				bulletSlotB = info[6];
				bulletSlotC = info[7];
				lightningTimer = -1;
			}
			// Bit 31 makes index negative; the & 7 masks above still give 0..7.
			if ((index & 0x80000000) != 0) {
				bulletSlotA = info[6];
				bulletSlotB = info[7];
				bulletSlotC = info[8];
			}
		}
		// The difference is shifted left by 8, not just projectionCenterY.
		displayList[skyLayer + 2] = projectionCenterY - displayList[skyLayer + 8] << 8;
		displayList[bgSceneIndex + 2] = displayList[bgSceneIndex + 8] - displayList[bgSceneIndex + 8] << 8;
	}

	void releaseBuffers() {
		indexData = null;
		decodedData = null;
		bufferImage = null;
		imageData = null;
		imageFrames = null;
	}

	/**
	 * Lists are reset before their arrays are nulled. unloadGroup(140) pairs with loadGroup(140)
	 * in loadGame, and active is cleared last.
	 */
	public synchronized void destroyGame() {
		hudRows = null;
		menuLayout = null;
		unload(carSpriteResource, true);
		lastAction = -1;
		activeElements = null;
		clearElements(raceElements, 0, false);
		disableSprites();
		clearSound();
		cameraKeyframes = null;
		steerRate = null;
		steerReturn = null;
		steerBySpeed = null;
		torqueTable = null;
		raceElements = null;
		releaseAll();
		cameraKeyframes = null;
		releaseBuffers();
		hudRows = null;
		onHide();
		steerFrames = null;
		layoutB = null;
		spriteSetB = null;
		spriteSetA = null;
		spriteSetC = null;
		carFrameOffsets = null;
		resetTable = null;
		resetFrames = null;
		unloadGroup(140, true);
		active = false;
	}

	public void drawOption(int row) {
		int base = 4 + row * 4;
		int slot = blockHeader[base + 2];
		// The on/off text is the entry right after the row label.
		slot += 14;
		menuElements[slot + 4] = 0;
		// Setting index is the low 4 bits of the row's fourth int. A value of 0 shows message 603,
		// anything else shows 602, the text the row was built with.
		setText(menuElements, slot, getMessage(midlet.getSetting(blockHeader[base + 3] & 15) == 0 ? 603 : 602));
		menuElements[slot + 4] = 1;
	}

    /**
     * The screen is set up again only in the 0x2000 mode group.
     */
    synchronized public void finishRound() {
        destroyGame();
        resume();
        if ((getMode() & 0xf000) == 8192) {
            setupScreen();
        }
    }

    /**
     * Ignored entirely while fadeGrid is set. The low 8 bits carry an argument, read by the
     * 0xA00 and 0xB00 cases; the switch masks them off.
     */
    public void dispatchCommand(int command) {
        if (fadeGrid != null)
            return;

        // commands without the 0x40000000 bit are plain operations
        if ((command & 0x40000000) == 0)
            executeOp(command);
        // Every case label has bit 0x40000000 set, so a plain operation handled above never
        // matches a case here.
        switch (command & -256) {
        default:
            break;
        case 1073742080:
            counters[2] = blockArg;
            counters[3] = stageLevels[counters[2]];
            executeOp(0x400D8);
            break;
        case 1073742336:
            destroyGame();
            counters[3] = stageLevels[counters[2]];
            if (counters[2] == 14)
                setMode(0x3003);
            else
                setMode(0x3000);
            break;
        case 1073742592:
            // State is copied into counters before finishRound calls destroyGame.
            captureGameState();
            finishRound();
            enterBlock(104);
            break;
        case 1073742848:
            handleSelection();
            break;
        case 1073743104:
            resetGameState();
            executeOp(0x400D8);
            break;
        case 1073743360:
            setMode(lastAction);
            activeElements = raceElements;
            break;
        case 1073743616:
            counters[1] = blockArg;
            executeOp(0x400CC);
            break;
        case 1073743872:
            // counters[13] is a bitmask of table values already used; a value whose bit is set
            // drops to 0. Shifts use only the low 5 bits, so values must stay below 32 to get
            // distinct bits.
            unlockedCar = carUnlocks[counters[1]];
            secondUnlockedCar = 0;
            if ((counters[13] & 1 << unlockedCar) != 0)
                unlockedCar = 0;
            if ((counters[13] & 1 << secondUnlockedCar) != 0)
                secondUnlockedCar = 0;
            if (unlockedCar == 0) {
                unlockedCar = secondUnlockedCar;
                secondUnlockedCar = 0;
            }
            // No usable value, or counters[12] above 3, hands over to the layout built by the
            // 0xC00 case.
            if (unlockedCar <= 0 || counters[12] > 3) {
                dispatchCommand(1073744896);
                break;
            }
            // secondUnlockedCar is 0 here, so bit 0 is set as well.
            counters[13] |= 1 << unlockedCar;
            counters[13] |= 1 << secondUnlockedCar;
            popBuffer(false);
            clearElements(raceElements, activeCount, false);
            enterBlock(320);
            break;
        case 1073744128:
            // A non-positive slot 4 on the key menu element ends at intro stage 4; otherwise save
            // slot 0 is reloaded.
            if (raceElements[keyMenuIndex + 4] <= 0) {
                introStage = 4;
            } else {
                finishRound();
                loadSlot(0);
                enterBlock(180);
            }
            return;
        case 1073744384:
            if ((command & 0xff) != 0) {
                midlet.setSetting(0, 1);
            } else {
                midlet.setSetting(0, 0);
            }
            introStage++;
            break;
        case 1073744640:
            // The low byte names the setting to toggle; the follow-up actions run only when it has
            // just been turned on.
            int setting = command & 0xff;
            if (midlet.getSetting(setting) > 0) {
                midlet.setSetting(setting, 0);
            } else {
                midlet.setSetting(setting, 1);
            }

            if (midlet.getSetting(setting) > 0) {
                switch (setting) {
                case 0:
                    if (!isPaused()) {
                        startSound(222, -1);
                        break;
                    }
                    playSound(228);
                    break;
                case 2:
                    vibrate(800L);
                    break;
                }
            }
            drawOption(blockArg);
            break;
        case 1073744896:
            setMode(0x3006);
            keyframePos = 0;
            int stackOffset = 0;
            // Fields 5 and 6 of the second 9-short track record.
            trackRecords[9 + 5] = 0;
            trackRecords[9 + 6] = 0;
            prepareTrack();

            keyMenuIndex = addNode(raceElements, 2, 320, 1);
            // The old end of raceElements; loadLayout appends after it, and the loop below visits
            // only the new elements.
            int currentElementIndex = raceElements[0];
            loadLayout(raceElements, 249);

            // Runs at least once, so loadLayout must append at least one element. Each element's
            // length sits in the high 16 bits of its first slot. Slot 2 becomes a running offset:
            // elements with slot 2 of 0 and slot 8 of 10 and 20 land at 0 and 10, leaving 30.
            do {
                raceElements[currentElementIndex + 5] += keyMenuIndex;
                raceElements[currentElementIndex + 2] += stackOffset;
                stackOffset = raceElements[currentElementIndex + 2]
                        + raceElements[currentElementIndex + 8];
                raceElements[currentElementIndex + 4] = 1;
                currentElementIndex += raceElements[currentElementIndex] >> 16;
            } while (currentElementIndex < raceElements[0]);

            // The stacked total, 30 in the example above, is stored on the key menu element.
            raceElements[keyMenuIndex + 8] = stackOffset;
            bannerTimer = 0;
            racePosition = 12;
            rivalProgress = new int[rivalGaps.length];
            for (int i = 0; i < rivalProgress.length; i++)
                rivalProgress[i] = 0;

            finishSegment = 0;
            finishOffset = 0;
            initOpponentPosition();
            frameIndex = 0;
            activeElements = raceElements;
            clearElements(introElements, 0, false);
            break;
        case 1073745152:
            if ((getMode() & 0xfff) != 2)
                pitStopPending = true;
            break;
        case 1073745408:
            setLocale(blockArg);
            if (blockId == 148) {
                setMode(4098);
                break;
            }
            exitBlock();
            break;
        }
    }

    /**
     * Spawns the car 16 track records ahead of segmentsPassed once cooldown runs out, aimed at the
     * nearest pathData node in front. With no node found, obstacleId stays -1 and
     * updateObstaclePosition retries next call.
     */
    public void initObstaclePosition() {
        int nearestDepth = Integer.MAX_VALUE;
        // With speed below 256 this subtracts 0 and cooldown never runs out.
        if (cooldown > 0) {
            cooldown -= speed >> 8;
            return;
        }

        obstacleSegment = segmentsPassed + 16;
        int spawnRecord;
        // Wraps by repeated subtraction: length 900 and obstacleSegment 105 give 945, then 45. A negative
        // obstacleSegment is not wrapped.
        for (spawnRecord = obstacleSegment * 9; spawnRecord >= trackRecords.length; spawnRecord -= trackRecords.length) ;

        cooldown = 0;
        obstacleX = trackRecords[spawnRecord + 0] << 5;
        obstacleZ = trackRecords[spawnRecord + 2] << 5;
        cursorOffset = spawnRecord;
        dirX = 0;
        dirY = 1;
        carLane = 0;
        carBlock = 2;
        obstacleGear = 0;
        accel = 0;
        targetSpeed = 512;

        // Each node is x, z, speed and the step to the next node; that step must be positive or
        // this loop never ends.
        for (int i = 0; i < pathData.length; i += pathData[i + 3]) {
            projectOntoSegment(pathData[i], pathData[i + 1], spawnRecord);
            probeResult = -probeResult;
            // Only nodes in front (positive depth after the negation) and within 2444 sideways
            // count; the nearest wins.
            if (lateralOffset > -2444 && lateralOffset < 2444 && probeResult > 0 && probeResult < nearestDepth) {
                obstacleId = i;
                nearestDepth = probeResult;
            }
        }

        if (obstacleId < 0)
            return;

        int deltaX = pathData[obstacleId] - obstacleX;
        int deltaZ = pathData[obstacleId + 1] - obstacleZ;
        int magnitude = fixedSqrt(deltaX * deltaX + deltaZ * deltaZ);
        // Unit direction in 8.8 fixed point: a node straight along x gives dirX 256 and dirY 0.
        dirX = (deltaX << 8) / magnitude;
        dirY = (deltaZ << 8) / magnitude;
        targetSpeed = pathData[obstacleId + 2] << 8;
        obstacleSpeed = targetSpeed;

        // Cap the starting speed
        int speedMargin = 20480;
        if (speedMargin < 0)
            speedMargin = 0;
        // The cap is max(speed - 20480, 24576): speed 60000 gives 39520, 30000 gives
        // 24576.
        int speedCap = speed - speedMargin;
        if (speedCap < 24576)
            speedCap = 24576;
        if (obstacleSpeed > speedCap)
            obstacleSpeed = speedCap;
    }

    public void updateObstaclePosition() {
        if (obstacleId < 0) {
            initObstaclePosition();
            return;
        }

        // Keep car progress within bounds
        if (obstacleSpeed < 0) {
            obstacleSpeed = 0;
        } else if (obstacleSpeed > 131072) {
            obstacleSpeed = 131072;
        }

        // obstacleSegment is never wrapped, so this difference stays valid across laps.
        int recordsAhead = obstacleSegment - segmentsPassed;

        if (recordsAhead >= 0 && recordsAhead <= 16) {
            // The multiply happens before the shift: dirX 256 at progress 65536 moves 256 units.
            obstacleX += dirX * obstacleSpeed >> 16;
            obstacleY = interpolateTrack(obstacleX, obstacleZ, cursorOffset);
            obstacleZ += dirY * obstacleSpeed >> 16;
            setCameraYawTrig(carYaw);

            trackObjects[0] = obstacleX;
            trackObjects[1] = obstacleY;
            trackObjects[2] = obstacleZ;
            trackObjects[8] = 1;

            // Steps the cursor record by record until the car is no more than 1024 behind it,
            // wrapping at the track end.
            for (; projectOntoSegment(obstacleX, obstacleZ, cursorOffset) < -1024; ) {
                cursorOffset += 9;
                obstacleSegment++;
                if (cursorOffset >= trackRecords.length)
                    cursorOffset -= trackRecords.length;
            }

            int nodeDx = pathData[obstacleId] - obstacleX;
            int nodeDz = pathData[obstacleId + 1] - obstacleZ;

            // Within 256 on both axes the node counts as reached and the car is re-aimed at the
            // next one.
            if (abs(nodeDx) < 256 && abs(nodeDz) < 256) {
                obstacleId += pathData[obstacleId + 3];

                if (obstacleId >= pathData.length)
                    obstacleId -= pathData.length;

                int nextDx = pathData[obstacleId] - obstacleX;
                int nextDz = pathData[obstacleId + 1] - obstacleZ;
                targetSpeed = pathData[obstacleId + 2] << 8;
                int magnitude = fixedSqrt(nextDx * nextDx + nextDz * nextDz);
                dirX = (nextDx << 8) / magnitude;
                dirY = (nextDz << 8) / magnitude;
            }

            int speedMargin = 20480;
            if (speedMargin < 0) {
                speedMargin = 0;
            }
            int speedCap = speed - speedMargin;
            if (speedCap < 24576) {
                speedCap = 24576;
            }

            boolean coasting = (targetSpeed < obstacleSpeed || obstacleSpeed > speedCap);

            // accel drops to 0 first, then by 10 per call until it reaches -260. Each call adds
            // accel * 8 to progress, e.g. -80 at accel -10.
            if (coasting) {
                // Coasting: decelerate car
                if (accel > 0) {
                    accel = 0;
                } else if (accel > -256) {
                    accel -= 10;
                }
                obstacleSpeed += accel * 2048 >> 8;
                if (obstacleSpeed < 0) {
                    obstacleSpeed = 0;
                }
            } else {
                // Normal accelerating/cruising
                accel = 256;
            }

            // torqueTable has rows of 16 per obstacleGear, indexed by progress >> 13; this car gets
            // 160/256 of the entry, so 200 gives 125.
            int torque = torqueTable[(obstacleGear << 4) + (obstacleSpeed >> 13)] * 160 >> 8;
            if (accel > 0) {
                // A zero entry means the stage is used up, so it shifts up, at most to stage 5.
                if (torque == 0 && obstacleGear < 5) {
                    obstacleGear++;
                }
            } else if (accel < 0 && obstacleGear > 0) {
                if (torqueTable[((obstacleGear - 1) << 4) + (obstacleSpeed >> 13)] >= torque) {
                    obstacleGear--;
                }
            }

            if (accel > 0) {
                obstacleSpeed += torque;
            }
        } else {
            obstacleId = -1;
            // counters[2] of 5 gives a base of 70 before the random part, all scaled by 256.
            cooldown = ((80 - 2 * counters[2]) + LeMansMidletMerged.nextRandom(80)) << 8;
            trackObjects[8] = 0;
        }
    }

    /**
     * With racePosition of 1 or less there is no opponent and secondObstacleId is set to -1.
     */
    public void initOpponentPosition() {
        int bestDist = Integer.MAX_VALUE;
        if (racePosition <= 1) {
            secondObstacleId = -1;
            return;
        }

        // Entries hold the segment shifted left by 8: 5120 is segment 20.
        finishSegment = rivalProgress[racePosition - 2] >> 8;
        finishOffset = segmentOffset;

        int recordIdx;
        for (recordIdx = finishSegment * 9; recordIdx >= trackRecords.length; recordIdx -= trackRecords.length) ;

        secondObstacleX = trackRecords[recordIdx] << 5;
        secondObstacleZ = trackRecords[recordIdx + 2] << 5;
        opponentRecord = recordIdx;
        opponentDirX = 0;
        opponentDirY = 1;
        opponentLane = 0;
        opponentBlock = 2;
        opponentGear = 0;
        secondObstacleSpeed = speed;
        opponentAccel = 0;
        opponentTargetSpeed = 512;

        int curX = secondObstacleX;
        int curZ = secondObstacleZ;

        for (int i = 0; i < pathData.length; i += pathData[i + 3]) {
            projectOntoSegment(pathData[i], pathData[i + 1], recordIdx);
            probeResult = -probeResult;
            if (lateralOffset > -4888 && lateralOffset < 4888 && probeResult > 0 && probeResult < bestDist) {
                secondObstacleId = i;
                bestDist = probeResult;
            }
        }

        if (secondObstacleId < 0)
            return;

        int deltaX = pathData[secondObstacleId] - curX;
        int deltaY = pathData[secondObstacleId + 1] - curZ;
        int magnitude = fixedSqrt(deltaX * deltaX + deltaY * deltaY);
        opponentDirX = (deltaX << 8) / magnitude;
        opponentDirY = (deltaY << 8) / magnitude;
        opponentTargetSpeed = pathData[secondObstacleId + 2] << 8;
        secondObstacleSpeed = opponentTargetSpeed;

        // racePosition 12 gives 31400, so the cap is max(speed - 31400, 32768).
        int speedMargin = 5000 + 2200 * racePosition;
        if (speedMargin < 0)
            speedMargin = 0;
        int speedCap = speed - speedMargin;
        if (speedCap < 32768)
            speedCap = 32768;
        if (secondObstacleSpeed > speedCap)
            secondObstacleSpeed = speedCap;
        setCameraYawTrig(trackRecords[recordIdx + 4]);
    }

    public void updateOpponentPosition() {
        if (racePosition < 2 || secondObstacleId < 0) {
            secondObstacleId = -1;
            trackObjects[22] = 0;
            return;
        }

        boolean coast = false;

        projectOntoSegment(secondObstacleX, secondObstacleZ, distance);
        probeResult = -probeResult;

        // Visible while 0 to 17920 in front of trackRecords record distance.
        if (probeResult >= 0 && probeResult <= 17920) {
            trackObjects[22] = 1;
        } else {
            trackObjects[22] = 0;
        }

        secondObstacleX += opponentDirX * secondObstacleSpeed >> 16;
        secondObstacleZ += opponentDirY * secondObstacleSpeed >> 16;
        opponentY = interpolateTrack(secondObstacleX, secondObstacleZ, opponentRecord);

        for (; projectOntoSegment(secondObstacleX, secondObstacleZ, opponentRecord) < -1024; ) {
            opponentRecord += 9;
            if (opponentRecord >= trackRecords.length)
                opponentRecord -= trackRecords.length;
            finishSegment++;
            finishOffset = segmentOffset;
        }

        // Written back each step so initOpponentPosition can restore the position.
        rivalProgress[racePosition - 2] = finishSegment << 8;

        setFocusIndex(opponentRecord / 9);
        trackObjects[14] = secondObstacleX;
        trackObjects[15] = opponentY;
        trackObjects[16] = secondObstacleZ;

        int nodeDx = pathData[secondObstacleId] - secondObstacleX;
        int nodeDz = pathData[secondObstacleId + 1] - secondObstacleZ;

        if (abs(nodeDx) < 256 && abs(nodeDz) < 256) {
            int nextTarget = secondObstacleId + pathData[secondObstacleId + 3];
            if (nextTarget >= pathData.length)
                nextTarget -= pathData.length;

            secondObstacleId += pathData[secondObstacleId + 3];
            if (secondObstacleId >= pathData.length)
                secondObstacleId -= pathData.length;

            int nextDx = pathData[secondObstacleId] - secondObstacleX;
            int nextDy = pathData[secondObstacleId + 1] - secondObstacleZ;
            opponentTargetSpeed = pathData[secondObstacleId + 2] << 8;
            int magnitude = fixedSqrt(nextDx * nextDx + nextDy * nextDy);
            opponentDirX = (nextDx << 8) / magnitude;
            opponentDirY = (nextDy << 8) / magnitude;
        }

        // When it sees the car ahead, a close opponent jumps 4 entries along a node with a long
        // step, at top target speed. It also coasts inside a gap that grows with its speed
        // advantage: 40000 against 32000 gives 768 + 2000 = 2768.
        if (obstacleId >= 0 && testVisible(secondObstacleX, secondObstacleZ, opponentDirX, opponentDirY, obstacleX, obstacleZ, 512)) {
            if (probeResult < 5000 && pathData[secondObstacleId + 3] > 4) {
                secondObstacleId += 4;
                int nextDx = pathData[secondObstacleId] - secondObstacleX;
                int nextDy = pathData[secondObstacleId + 1] - secondObstacleZ;
                opponentTargetSpeed = 131072;
                int magnitude = fixedSqrt(nextDx * nextDx + nextDy * nextDy);
                opponentDirX = (nextDx << 8) / magnitude;
                opponentDirY = (nextDy << 8) / magnitude;
            }

            if (probeResult < 768 + (secondObstacleSpeed - obstacleSpeed >> 2)) {
                coast = true;
            }
        }

        int speedMargin = 5000 + 2200 * racePosition;
        if (speedMargin < 0)
            speedMargin = 0;
        int speedCap = speed - speedMargin;
        if (speedCap < 32768) {
            speedCap = 32768;
        }

        boolean coasting = coast || (opponentTargetSpeed < secondObstacleSpeed || secondObstacleSpeed > speedCap);

        if (coasting) {
            // Coasting: decelerate car
            if (opponentAccel > 0) {
                opponentAccel = 0;
            } else if (opponentAccel > -256) {
                opponentAccel -= 10;
            }

            secondObstacleSpeed += opponentAccel * 2048 >> 8;
            if (secondObstacleSpeed < 0) {
                secondObstacleSpeed = 0;
            }
        } else {
            opponentAccel = 256;
        }

        // Same gear logic as the car, with 190/256 of the table entry.
        int gearAccel = torqueTable[(opponentGear << 4) + (secondObstacleSpeed >> 13)] * 190 >> 8;
        if (opponentAccel > 0) {
            if (gearAccel == 0 && opponentGear < 5) {
                opponentGear++;
            }
        } else if (opponentAccel < 0 && opponentGear > 0) {
            if (torqueTable[((opponentGear - 1) << 4) + (secondObstacleSpeed >> 13)] >= gearAccel) {
                opponentGear--;
            }
        }

        if (opponentAccel > 0) {
            secondObstacleSpeed += gearAccel;
        }
    }

    /**
     * Walks from the last entry back, so each entry sees the already adjusted next one. A positive
     * entry must stay at least rivalGaps[i] above the next: next 1000, rivalGaps 300 and entry 1100
     * give 1300. Entries below 1 become -1.
     */
    public void keepRivalGaps() {
        for (int i = rivalProgress.length - 1; i >= 0; i--) {
            if (i < rivalProgress.length - 1 && rivalProgress[i] > 0 && rivalProgress[i] - rivalProgress[i + 1] < rivalGaps[i]) {
                rivalProgress[i] = rivalProgress[i + 1] + rivalGaps[i];
            }

            if (rivalProgress[i] < 1)
                rivalProgress[i] = -1;
        }
    }

    /**
     * True once no actions are pending and the mode's top nibble is neither 0 nor 1.
     */
    public boolean pauseIfReady() {
        pollState();
        int mode = getMode();
        int modeType = mode & 0xf0000000;
        if (loadCommand == 0 && modeType != 0 && modeType != 0x10000000) {
            if ((mode & 0xf000) == 12288) {
                handleSelection();
            }
            return true;
        }
        return false;
    }

    public void handleSelection() {
        int mode = getMode();
        int modeType = mode & 0xf000;
        int cmdCode = getMode() & 0xfff;
        resetDepth();

        switch (modeType) {
            case 12288: {
                switch (cmdCode) {
                    case 5:
                    case 3:
                    case 4:
                    case 6:
                        break;
                    default:
                        enterBlock(276);
                        setHudVisible(false);
                        hideMessage(raceElements, messagePanelIndex);
                        break;
                }
                break;
            }

            default:
                enterBlock(180);
                break;
        }
    }

    public void refreshRecords() {
        clearSoftKeys();
    }

    public void addSoftKey(int textId, int side, int extra, int command) {
        pushSoftKey(textId, side, extra, command);
    }

    /**
     * hintCoords holds element offsets into hud; slot 4 shows or hides an element and slot 13
     * takes extra anchor bits.
     */
    public void paintHud(int[] hud) {
        if (hintCoords != null && hud[0] > 1) {
            if (softKeys[7] != 0 && softKeys[4] > 0) {
                hud[hintCoords[2] + 13] |= Graphics.TOP | Graphics.RIGHT;
                hud[hintCoords[2] + 4] = 1;
                setText(hud, hintCoords[2], getMessage(softKeys[4]));
            } else {
                hud[hintCoords[2] + 4] = 0;
            }

            if (softKeys[11] != 0 && softKeys[8] > 0) {
                hud[hintCoords[1] + 13] |= Graphics.TOP | Graphics.LEFT;
                hud[hintCoords[1] + 4] = 1;
                setText(hud, hintCoords[1], getMessage(softKeys[8]));
            } else {
                hud[hintCoords[1] + 4] = 0;
            }
        }

        setEnabled(true);
    }

    /**
     * Counters 0, 1 and 13 survive; 13 is only raised to at least 3.
     */
    public void resetGameState() {
        counters[2] = 0;
        counters[3] = 0;
        counters[4] = 0;
        counters[5] = 0;
        counters[6] = 0;
        counters[7] = 0;
        counters[8] = 0;
        counters[9] = 0;
        counters[10] = 0;
        counters[11] = 0;
        counters[12] = 12;
        counters[14] = 90;

        if (counters[13] < 3)
            counters[13] = 3;

        rivalProgress = new int[rivalGaps.length];
        for (int i = 0; i < rivalGaps.length; i++)
            rivalProgress[i] = rivalGaps[i];

        for (int i = 0; i < rivalGaps.length; i++) {
        }

        for (int i = 0; i < cardPoints.length; i++) {
        }
    }

    public void captureGameState() {
        counters[4] = segmentsPassed;
        counters[5] = damage;
        counters[6] = tyreWear;
        counters[7] = speed;
        counters[8] = gear;
        counters[9] = carX;
        counters[10] = carZ;
        counters[11] = carYaw;
        counters[12] = racePosition;
        // Two digits packed as one number: 4 and 7 give 47.
        counters[14] = timeLeftTens * 10 + timeLeftOnes;
    }

    /**
     * Block layout is a byte 17, the 15 counters, then rivalProgress, each int as 4 big-endian bytes;
     * with 10 entries that is 1 + 60 + 40 = 101 bytes.
     */
    void saveSlot(int slotId) {
        byte[] dataBlock;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(
                    counters.length * 4);
            DataOutputStream dos = new DataOutputStream(baos);

            try {
                dos.write(17);

                for (int i = 0; i < counters.length; i++) {
                    dos.writeInt(counters[i]);
                }

                for (int i = 0; i < rivalProgress.length; i++) {
                    dos.writeInt(rivalProgress[i]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stored even if a write above failed, holding whatever was written before it.
            dataBlock = baos.toByteArray();
            midlet.setBlock(slotId, dataBlock, true);

            try {
                dos.close();
                baos.close();
            } catch (Exception ex) {
            }

            baos = null;
            dos = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false unless the first byte is 17 and exactly counters.length + rivalGaps.length ints
     * were read. Counters are overwritten in place, so a short block leaves them partly replaced
     * even though false is returned.
     */
    boolean loadSlot(int id) {
        int intsRead = 0;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            byte data[] = this.midlet.getBlock(id);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            if (dis.read() != 17)
                return false;

            for (int i = 0; i < counters.length; i++) {
                counters[i] = dis.readInt();
                intsRead++;
            }

            // Sized from rivalGaps, not from the block.
            rivalProgress = new int[rivalGaps.length];
            for (int i = 0; i < rivalProgress.length; i++) {
                rivalProgress[i] = dis.readInt();
                intsRead++;
            }
        } catch (Exception e) {
        }

        try {
            dis.close();
            bais.close();
        } catch (Exception e) {
        }

        // Any exception above, including a missing block, leaves intsRead short and returns false.
        if (intsRead != counters.length + rivalGaps.length)
            return false;
        return true;
    }

    /**
     * Percent 50 gives 40, or 118 on introElements.
     */
    public void setLoadProgress(int percent) {
        if (progressBarNode > 0 && activeElements != null) {
            if (activeElements != introElements) {
                activeElements[progressBarNode + 7] = percent * 80 / 100;
            } else {
                activeElements[progressBarNode + 7] = percent * 236 / 100;
            }
        }

        setLoadPercent(percent);
    }

    public void clearSound() {
        currentSound = -1;
        stopAllSounds();
    }

    void playSoundIfDue(int soundId, int priority, int minFrames) {
        if (soundId < 0)
            return;

        // && binds first: replaced once frameCount reaches minFrames, or after 2 frames if priority
        // beats currentSoundPriority.
        if (frameCount >= minFrames || frameCount >= 2 && priority < currentSoundPriority) {
            currentSound = soundId;
            playOnce(1, soundId);
            frameCount = 0;
            currentSoundPriority = priority;
        }
    }

    void playSound(int soundId) {
        if (soundId >= 0) {
            currentSound = soundId;
            playOnce(1, soundId);
        }
    }

    void startSound(int soundId, int loops) {
        if (soundId >= 0) {
            currentSound = soundId;
            play(1, soundId, loops, false);
        }
    }

    public int tryLoadSound(int soundId) {
        if (soundId >= 0) {
            try {
                return loadSound(soundId);
            } catch (Exception e) {
                return -1;
            }
        }

        return -1;
    }

    /**
     * locale must be 0 to 4; it is stored as one byte in block 4 for loadLocale.
     */
    public void setLocale(int locale) {
        midlet.setLanguage(languageCodes[locale]);
        distanceScale = distanceScales[locale];
        byte[] block = new byte[1];
        block[0] = (byte) locale;
        this.midlet.setBlock(4, block, true);
    }

    public int loadLocale() {
        byte[] block = this.midlet.getBlock(4);
        return block == null ? -1 : block[0];
    }

    protected void pointerPressed(int x, int y) {
    }

    public void keyPressed(int key) {
        handleKeyPress(key);
    }

    public void keyReleased(int key) {
        handleKeyRelease(key);
    }

    public void keyRepeated(int key) {
        handleKeyRepeat(key);
    }

    /**
     * GameCanvas(false) keeps key events flowing to keyPressed, keyReleased and keyRepeated.
     */
    public GameScreen(LeMansMidletMerged midlet) throws IOException {
        super(false);
        touchSupported = false;
        startTime = 0L;
        initialized = false;
        focusIndex = -1;
        initialize(midlet);

    }
    /**
     * Nothing is queued to poll: the mode and loadCommand that pauseIfReady reads are kept by
     * setMode and the loader thread.
     */
    void pollState() {
    }



    public void initScene() {
        renderer = new Graphics3D();
        effect = new Effect3D(null, 0, true, null);
        carTrans = new AffineTrans();
        worldTrans = new AffineTrans();
        scaleTrans = new AffineTrans();
        cameraTrans = new AffineTrans();
        dollyTrans = new AffineTrans();
        scaleTrans.setIdentity();
        cameraTrans.setIdentity();
        worldTrans.setIdentity();
        setLoadProgress(11);
        worldLayout = new FigureLayout();
        worldLayout.setAffineTrans(worldTrans);
        // The world and car layouts share the same perspective and centre (120, 231) so figures
        // line up with the command-list geometry.
        worldLayout.setPerspective(256, 4096, 960 * 1024, 1280 * 1024);
        worldLayout.setCenter(40 * 2 + 40, 200 + 31);
        setLoadProgress(12);
        carLayout = new FigureLayout();
        carLayout.setAffineTrans(carTrans);
        carLayout.setPerspective(256, 4096, 960 * 1024, 1280 * 1024);
        carLayout.setCenter(40 * 2 + 40, 200 + 31);
        setLoadProgress(13);
        light = new Light();
        light.setAmbientIntensity(0);
        light.setDirIntensity(0);
        light.setDirection(new Vector3D(0, 4096, 512));
        effect.setLight(light);
        ambientLevel = 4096;
        commandList = new int[5000];
        textures = new Texture[3];
        textureCount = 0;
        figures = new Figure[6];
        figureCount = 0;
        dollyTrans.setIdentity();
        dollyTrans.m23 = 256;
        logTransform("dolly", dollyTrans);
        setLoadProgress(14);
        scaleTrans.setIdentity();
        scaleTrans.m00 = 1024;
        // A negative y scale flips the vertical axis. Because mul(a, b) stores a times b, the
        // dolly's z offset of 256 is kept after the scale.
        scaleTrans.m11 = -1024;
        scaleTrans.m22 = 1024;
        dollyTrans.mul(dollyTrans, scaleTrans);
        uvTable = LeMansMidletMerged.readIntArray(64);
        setLoadProgress(15);
        // Texture slots follow load order: 231 goes to 0, 241 to 1 and 221 to 2. Textures must
        // load before figures, since loadFigure attaches textures[1] or [0].
        loadTexture(231);
        loadTexture(241);
        loadTexture(221);
        loadFigure(53);
        loadFigure(55);
        loadFigure(56);
        loadFigure(57);
        loadFigure(58);
        loadFigure(59);
    }


    public void releaseResources() {
        if (figures != null) {
            for (int i = 0; i < figures.length; i++) {
                // Each dispose is wrapped on its own so that one failure still lets the rest be
                // released.
                try {
                    if (figures[i] != null) {
                        figures[i].dispose();
                    }
                    figures[i] = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            figureCount = 0;
        }
        if (textures != null) {
            for (int i = 0; i < textures.length; i++) {
                try {
                    if (textures[i] != null) {
                        textures[i].dispose();
                    }
                    textures[i] = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            textureCount = 0;
        }
        try {
            renderer.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
        renderer = null;
        effect = null;
        carTrans = null;
        worldTrans = null;
        scaleTrans = null;
        cameraTrans = null;
        dollyTrans = null;
        worldLayout = null;
        carLayout = null;
        light = null;
        commandList = null;
        textures = null;
        figures = null;
        uvTable = null;
    }


    public void setRenderMode(Graphics graphics, int mode) {
        if (renderMode == mode) {
            return;
        }
        // Leaving mode 1 ends the list, draws it with the world layout and releases the Graphics.
        // Calling with the current mode does nothing, so the list is never terminated twice.
        if (renderMode == 1) {
            // End marker of the command list
            commandList[commandCount++] = Integer.MIN_VALUE;
            try {
                renderer.drawCommandList(textures, 0, 0, worldLayout, effect, commandList);
                renderer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                renderer.release(graphics);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        renderMode = mode;
        // Commands may only be added between entering and leaving mode 1. commandList has 5000
        // ints and no bounds check; a textured quad takes 25 ints.
        if (renderMode == 1) {
            commandCount = 0;
            // Command list version header
            commandList[commandCount++] = -33554431;
            renderer.bind(graphics);
        }
    }


    public int loadTexture(int index) {
        byte[] data = readPalette(resourceTable[index + 2]);
        // The 256 by 256 BMP gets its palette first, then the pixels are decoded after its header.
        byte[] buffer = createBmp(256, 256);
        writePalette(buffer, data, 0);
        decodeFrame(index, 0, buffer, getBmpHeaderSize(buffer), null);
        try {
            if (textures[textureCount] != null) {
            }
            textures[textureCount] = new Texture(buffer, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        // The count advances even if the Texture constructor failed. Only 3 slots exist.
        return textureCount++;
    }


    public void onHide() {
    }


    public static void renderFigure(Graphics graphics, int index) {
        // This does nothing until at least one figure has loaded.
        if (figureCount > 0) {
            renderer.renderFigure(figures[index], 0, 0, carLayout, effect);
        }
    }


    public static void drawQuad(Graphics graphics, int x, int y, int z, int w, int h, int index, int options) {
        // A uv entry is 5 ints; a negative first value means the entry has no texture and nothing
        // is emitted.
        if (uvTable[index] < 0) {
            return;
        }
        // Select the texture, then emit a point sprite
        commandList[commandCount++] = 0x86000000 | uvTable[index];
        commandList[commandCount++] = 83963922;
        // Option bit 1 scales the size by the uv rectangle width and height over 256. For example,
        // width 3048 with a 128-texel-wide rect gives 1524.
        if ((options & 1) != 0) {
            w = w * (uvTable[index + 3] - uvTable[index + 1]) >> 8;
            h = h * (uvTable[index + 4] - uvTable[index + 2]) >> 8;
        }
        commandList[commandCount++] = x;
        // This moves the centre by half the height so that y is one edge of the sprite.
        commandList[commandCount++] = y + (h >> 1);
        commandList[commandCount++] = z;
        commandList[commandCount++] = w;
        commandList[commandCount++] = h;
        commandList[commandCount++] = 0;
        commandList[commandCount++] = uvTable[index + 1];
        commandList[commandCount++] = uvTable[index + 2];
        commandList[commandCount++] = uvTable[index + 3];
        commandList[commandCount++] = uvTable[index + 4];
        commandList[commandCount++] = 0;
    }


    public void setAmbientLevel(int level) {
        // This drops the low 16 bits and scales by 16: 200 << 16 becomes 3200. The result is
        // clamped to 800 to 3900.
        ambientLevel = level >> 16 << 4;
        if (ambientLevel < 800) {
            ambientLevel = 800;
        } else if (ambientLevel > 3900) {
            ambientLevel = 3900;
        }
        light.setAmbientIntensity(ambientLevel);
    }


    // Emits an ambient light command
    public static void addFogCommand(int value) {
        commandList[commandCount++] = -1610612736;
        commandList[commandCount++] = value;
    }


    public static void drawTexturedQuad(Graphics graphics, int x0, int y0, int z0, int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3, int flags) {
        if (debug) {
        }
        if ((flags & 0x2000000) != 0) {
            int index = flags & 0xff;
            if (uvTable[index] < 0) {
                return;
            }
            commandList[commandCount++] = 0x86000000 | uvTable[index];
            commandList[commandCount++] = 67187201;
        } else {
            commandList[commandCount++] = 67176961;
        }
        commandList[commandCount++] = x0;
        commandList[commandCount++] = y0;
        commandList[commandCount++] = z0;
        commandList[commandCount++] = x1;
        commandList[commandCount++] = y1;
        commandList[commandCount++] = z1;
        commandList[commandCount++] = x2;
        commandList[commandCount++] = y2;
        commandList[commandCount++] = z2;
        commandList[commandCount++] = x3;
        commandList[commandCount++] = y3;
        commandList[commandCount++] = z3;
        commandList[commandCount++] = 0;
        commandList[commandCount++] = 4096;
        commandList[commandCount++] = 0;
        if ((flags & 0x2000000) != 0) {
            int index = flags & 0xff;
            // The uv corners are listed in vertex order: (u0,v0), (u1,v0), (u1,v1), (u0,v1).
            commandList[commandCount++] = uvTable[index + 1];
            commandList[commandCount++] = uvTable[index + 2];
            commandList[commandCount++] = uvTable[index + 3];
            commandList[commandCount++] = uvTable[index + 2];
            commandList[commandCount++] = uvTable[index + 3];
            commandList[commandCount++] = uvTable[index + 4];
            commandList[commandCount++] = uvTable[index + 1];
            commandList[commandCount++] = uvTable[index + 4];
        } else {
            // Untextured quads carry the flags word itself as their colour.
            commandList[commandCount++] = flags;
        }
    }


    public void renderTrack(Graphics graphics) {
        int i = 0;
        int count = 0;
        int dist = distance;
        setRenderMode(graphics, 1);
        try {
        int rows = 1;
        int rowsDone = rows;
        int offA = segmentRingHead - 44;
        if (offA < 0) {
            offA += 792;
        }
        int offB = offA - 44 * rows;
        if (offB < 0) {
            offB += 792;
        }
        int minLevel = ambientLevel - 2400;
        int rowPos = dist / 9 + 16;
        // drawCommands is a ring of 18 rows, 44 ints each (792 in all). A row holds 11 entries of
        // 4 ints: a flag or colour word, then x, y and z. Each pass draws the strip between row
        // offA and the row before it, offB, wrapping below 0. rowsDone starts at 1 and rows stays
        // 1, so 17 strips are drawn.
        do {
            if (focusIndex >= 0) {
                int offset = rowPos - focusIndex;
                int fog;
                if (offset > 2 && offset < 10) {
                    // Only rows 3 to 9 ahead of focusIndex are lit above the floor. Offset 3 gives
                    // 4096 - 1227 = 2869, and offset 9 gives 415. Any result below minLevel is
                    // raised to minLevel.
                    fog = 4096 - offset * 409;
                    if (fog < minLevel) {
                        fog = minLevel;
                    }
                } else {
                    fog = minLevel;
                }
                addFogCommand(fog);
            } else {
                addFogCommand(minLevel);
            }
            int cursorB = offB;
            int cursorA = offA;
            if (--rows < 1) {
                rows = 1;
            }
            int j;
            // Entries 0 to 6 are ground vertices. Each quad joins entry j and j+1 of both rows, so
            // 6 quads use 7 entries.
            for (j = 0; j < 6; j++) {
                int nextA = cursorA + 4;
                int nextB = cursorB + 4;
                // The mask clears the top 4 bits, including the 0x10000000 wall bit. Bit 0x2000000
                // is kept, and in drawTexturedQuad it selects the textured path.
                int color = drawCommands[cursorA] & 0xFFFFFFF;
                drawTexturedQuad(graphics,
                        drawCommands[cursorA + 1] - camX,
                        drawCommands[cursorA + 2] - camY,
                        drawCommands[cursorA + 3] - camZ,
                        drawCommands[nextA + 1] - camX,
                        drawCommands[nextA + 2] - camY,
                        drawCommands[nextA + 3] - camZ,
                        drawCommands[nextB + 1] - camX,
                        drawCommands[nextB + 2] - camY,
                        drawCommands[nextB + 3] - camZ,
                        drawCommands[cursorB + 1] - camX,
                        drawCommands[cursorB + 2] - camY,
                        drawCommands[cursorB + 3] - camZ,
                        color);
                cursorA += 4;
                cursorB += 4;
            }
            // This skips entry 6, which was used only as a ground vertex. j becomes 7 to match, so
            // entries 7 to 10 are read as roadside objects.
            cursorA += 4;
            cursorB += 4;
            j++;
            for (; j < 11; j++) {
                int cmd = drawCommands[cursorA];
                // Bit 0x8000000 marks an entry as present. Bit 0x10000000 chooses a wall quad
                // instead of a sprite or figure.
                if ((cmd & 0x8000000) != 0) {
                    if ((cmd & 0x10000000) == 0) {
                        int sx = drawCommands[cursorA + 1] - camX;
                        int sy = drawCommands[cursorA + 2] - camY;
                        int sz = drawCommands[cursorA + 3] - camZ;
                        // The upper bits give the figure's yaw (shifted left by 6 when used). The
                        // low 4 bits pick a pair in unlockRequirements: a first value of 0 means a
                        // billboard with that uv index, anything else means a figure index.
                        int yaw = cmd >> 4;
                        int spriteOff = (cmd & 0xf) << 1;
                        if (spritesEnabled) {
                            if (unlockRequirements[spriteOff] == 0) {
                                drawQuad(
                                        graphics,
                                        sx,
                                        sy,
                                        sz,
                                        3048,
                                        3048,
                                        unlockRequirements[spriteOff + 1],
                                        1);
                            } else {
                                buildObjectTransform(sx, sy, sz, yaw << 6);
                                renderFigure(graphics, unlockRequirements[spriteOff + 1]);
                            }
                        }
                    } else {
                        int color = drawCommands[cursorA] & 0xFFFFFFF;
                        drawTexturedQuad(
                                graphics,
                                drawCommands[cursorB + 1] - camX,
                                drawCommands[cursorB + 2] + 300 - camY,
                                drawCommands[cursorB + 3] - camZ - 1,
                                drawCommands[cursorA + 1] - camX,
                                drawCommands[cursorA + 2] + 300 - camY,
                                drawCommands[cursorA + 3] - camZ - 1,
                                drawCommands[cursorA + 1] - camX,
                                drawCommands[cursorA + 2] - camY,
                                drawCommands[cursorA + 3] - camZ - 1,
                                drawCommands[cursorB + 1] - camX,
                                drawCommands[cursorB + 2] - camY,
                                drawCommands[cursorB + 3] - camZ - 1,
                                color);
                    }
                }
                cursorA += 4;
                cursorB += 4;
            }
            // Each row further along raises the fog floor by 225, capped at ambientLevel. With
            // ambient 3200 the floor starts at 800 and reaches 3200 after 11 rows.
            minLevel += 225;
            if (minLevel > ambientLevel) {
                minLevel = ambientLevel;
            }
            offA = offB;
            offB -= 44 * rows;
            rowsDone += rows;
            rowPos -= rows;
            if (offB < 0) {
                offB += 792;
            }
            dist += 9;
        } while (rowsDone < 18);
            debug = false;
        } catch (Exception e) {
            e.printStackTrace();
            ((MIDlet) midlet).notifyDestroyed();
            System.exit(-1);
        }
        // Objects go into the same command list before the mode switch, which terminates, draws
        // and flushes it.
        drawObjects(graphics);
        setRenderMode(graphics, 0);
        cameraTrans.setIdentity();
    }


    public void setFocusIndex(int focusIndex) {
        this.focusIndex = focusIndex;
    }


    public void drawObjects(Graphics graphics) {
        drawnObjects = 0;
        visibleCount = 0;
        int i = 0;
        int objCount = 0;
        // trackObjects holds 14 ints per object. Field 8 nonzero means the object is drawn, and
        // field 6 is its uv entry.
        while (i < trackObjects.length) {
            if (trackObjects[i + 8] != 0) {
                projectPoint(trackObjects[i + 0], trackObjects[i + 1], trackObjects[i + 2]);
                int sx = trackObjects[i + 0] - camX;
                int sy = trackObjects[i + 1] - camY;
                int sz = trackObjects[i + 2] - camZ;
                projX -= centerX;
                int tilt = 0;
                // Objects more than 30 from centerX use the uv entry 5 ints before or after the
                // centre one. addTrackObject stores the first cell, the second cell and a mirrored
                // copy there.
                if (projX > 30) {
                    tilt = 5;
                } else if (projX < -30) {
                    tilt = -5;
                }
                // Object 0 never gets the extra quad below it. Other objects skip it when the
                // cell's v0 is 180 or more, or in mode 5 or 6.
                if (i != 0) {
                    if (uvTable[trackObjects[i + 6] + 2] < 180) {
                        if ((getMode() & 0xFFF) != 5) {
                            if ((getMode() & 0xFFF) != 6) {
                                drawQuad(graphics, sx, sy + 256, sz - 16, 512, 256, 110, 0);
                            }
                        }
                    }
                }
                drawQuad(graphics, sx, sy, sz - 16, 512, 256, trackObjects[i + 6] + tilt, 0);
            }
            i += 14;
            objCount++;
        }
    }


    public static void logTransform(String label, AffineTrans trans) {
    }


    public void paintScene(Graphics graphics) {
        renderTrack(graphics);
    }


    void updateCameraTransform() {
        AffineTrans trans = new AffineTrans();
        cameraTrans.setIdentity();
        trans.setIdentity();
        // Angles are kept 64 times finer than Util3D units. Yaw is applied first, then pitch.
        trans.setRotationY(-cameraYaw >> 6);
        cameraTrans.mul(trans, cameraTrans);
        trans.setIdentity();
        trans.setRotationX(cameraY >> 6);
        cameraTrans.mul(trans, cameraTrans);
        if (debug) {
            logTransform("camera T * S * X * Y", cameraTrans);
        }
        worldTrans.mul(dollyTrans, cameraTrans);
        if (debug) {
            logTransform("Render", worldTrans);
        }
    }


    static void buildObjectTransform(int tx, int ty, int tz, int angle) {
        AffineTrans trans = new AffineTrans();
        cameraTrans.setIdentity();
        trans.setIdentity();
        // Each mul pre-multiplies, so the steps apply in order: object yaw, z flip, move to
        // position, camera yaw, camera pitch, then the dolly and scale.
        trans.setRotationY(-angle >> 6);
        cameraTrans.mul(trans, cameraTrans);
        trans.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, -4096, 0);
        cameraTrans.mul(trans, cameraTrans);
        trans.setIdentity();
        trans.m03 = tx;
        trans.m13 = ty;
        trans.m23 = tz;
        cameraTrans.mul(trans, cameraTrans);
        trans.setIdentity();
        trans.setRotationY(-cameraYaw >> 6);
        cameraTrans.mul(trans, cameraTrans);
        trans.setIdentity();
        trans.setRotationX(cameraY >> 6);
        cameraTrans.mul(trans, cameraTrans);
        if (debug) {
            logTransform("camera T * S * X * Y", cameraTrans);
        }
        carTrans.mul(dollyTrans, cameraTrans);
        if (debug) {
            logTransform("Render", carTrans);
        }
    }


    public int loadFigure(int index) {
        try {
            Figure figure = new Figure(LeMansMidletMerged.readBytes(index));
            figure.setTexture(textures[1]);
            if (index == 59) {
                figure.setTexture(textures[0]);
            }
            figures[figureCount++] = figure;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure the count is not advanced, so this returns the previous figure's index, or
        // -1.
        return figureCount - 1;
    }


    public void onShow() {
    }


    public void enableSprites(int index) {
        spritesEnabled = true;
    }


    public void disableSprites() {
        spritesEnabled = false;
    }


    public int addTrackObject(int slot, int x, int y, int z, int extra) {
        // The first call allocates room for 5 objects of 14 ints. Later calls write past that only
        // if listSize is reset.
        if (listSize == 0) {
            trackObjects = new int[10 * 7];
        }
        trackObjects[listSize + 0] = x;
        trackObjects[listSize + 1] = y;
        trackObjects[listSize + 2] = z;
        int cellW = 64 - 5;
        int cellH = 30;
        // Cells are 59 by 30 texels. Slot bit 0 picks the column pair and the remaining bits the
        // row. Slot 3 gives baseX 118, baseY 30.
        int baseX = (slot & 1) * ((64 - 5) * 2);
        int baseY = (slot >> 1) * 30;
        // Each object owns three 5-int uv entries starting at 55 + 15 per object.
        int uvBase = 55 + (listSize / 14) * 15;
        trackObjects[listSize + 6] = uvBase + 5;
        trackObjects[listSize + 4] = cellW;
        trackObjects[listSize + 5] = cellH;
        trackObjects[listSize + 7] = -1;
        uvTable[uvBase + 1] = baseX;
        uvTable[uvBase + 2] = baseY;
        uvTable[uvBase + 3] = (baseX + cellW) - 1;
        uvTable[uvBase + 4] = (baseY + cellH) - 1;
        uvBase += 5;
        uvTable[uvBase + 1] = baseX + cellW;
        uvTable[uvBase + 2] = baseY;
        uvTable[uvBase + 3] = ((baseX + cellW) + cellW) - 1;
        uvTable[uvBase + 4] = (baseY + cellH) - 1;
        uvBase += 5;
        // Mirrored copy of the first cell
        uvTable[uvBase + 1] = (baseX + cellW) - 1;
        uvTable[uvBase + 2] = baseY;
        uvTable[uvBase + 3] = baseX;
        uvTable[uvBase + 4] = (baseY + cellH) - 1;
        uvBase += 5;
        listSize += 14;
        // This returns the index of the object just added: 0 for the first one.
        return (listSize / 14) - 1;
    }


    public void updateTrig() {
        // Util3D returns 4096 for 1.0, and shifting right by 4 gives a 256 scale. This field holds
        // the cosine of cameraYaw.
        camCosYaw = Util3D.cos(cameraYaw >> 6) >> 4;
        camSinYaw = Util3D.sin(cameraYaw >> 6) >> 4;
        camCosPitch = Util3D.cos(cameraY >> 6) >> 4;
        camSinPitch = Util3D.sin(cameraY >> 6) >> 4;
        updateCameraTransform();
    }


    public static void setCameraYawTrig(int angle) {
        cosAngle = Util3D.cos(angle >> 6) >> 4;
        sinAngle = Util3D.sin(angle >> 6) >> 4;
    }


    public static int fixedSqrt(int value) {
        return Util3D.sqrt(value);
    }


    // Converts up to 2048 palette-indexed pixels per call into the RGB buffer
    void decodeBufferChunk() {
        byte[] src = indexData;
        int[] dst = decodedData;
        byte[] pal = imageData;
        int pos = decodeOffset;
        int n = 0;
        // Converts at most 2048 pixels per call and keeps its place in decodeOffset, so a large
        // image is spread over several calls. Pixel indices start 4 bytes into indexData. Each
        // palette entry is 3 bytes, so index 2 reads bytes 6, 7 and 8. The masks keep the top 5, 6
        // and 5 bits of red, green and blue.
        for (; pos < decodedData.length && n < 2048; pos++, n++) {
            int idx = (src[4 + pos] & 0xff) * 3;
            dst[pos] = 0xFF << 24 | ((pal[idx++] & 0xf8) << 16) | ((pal[idx++] & 0xfc) << 8) | (pal[idx++] & 0xf8);
        }
        // The image is drawn only once every pixel is converted. Then the offset and the decoding
        // flag are reset so the next decode starts from pixel 0.
        if (pos >= decodedData.length) {
            bufferImage.getGraphics().drawRGB(decodedData, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight, false);
            decodeOffset = 0;
            decoding = false;
        } else {
            decodeOffset = pos;
        }
    }
}
