import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Simulates two track cars: one driven through nearestTrackIndex and rivalProgress, the other
 * through lastSound and opponentProgress. Both steer along mapData nodes while stepping through
 * trackData records of 9 shorts each.
 */
public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    int screenState;
    public LeMansMidletMerged midlet;
    public int[] carStates;
    public int[] carSpeeds;
    public int viewLeft;
    public int viewTop;
    public int viewWidth;
    protected boolean running = true;
    boolean stopped = false;
    protected long lastTick;
    boolean needsRepaint;
    public static int lastState = -1;
    public static String statusText = "";
    boolean dirty;
    boolean dirty2;
    public int pendingActions;
    public int frameCount2;
    protected int elapsedTime;
    public Player[] players;
    public static int currentTrack = -1;
    public int[] blockHeader;
    public int blockId;
    public int blockArg;
    public int[] menuItems;
    public int[] carSprites;
    public int itemCount;
    public int[] listValues;
    public int[] hudValues;
    static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
            0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    static final byte[] pngIend = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96,
            -126};
    static final byte[] pngTrns = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26,
            -40, 102};
    static GameScreen instance;
    public static int[] colorTable;
    public static Image[][] images;
    public static int[][] spriteFrames;
    static int colorIdx;

    public static int newCamera = 0;
    public static int[] mapData;
    public static short[] trackData;
    public static int[] carParams;
    static int projectedSide;
    static int projectedDepth;

    /**
     * Indexed by the same locale number as mapDataLengths, so the two arrays must stay the same
     * length.
     */
    static final String[] languageCodes = { "en", "fr", "it", "de", "es" };
    static final int[] mapDataLengths = {503, 814, 814, 814, 814};
    static int mapDataLength = 503;
    static int[] cardIds;
    static int[] bumpTable;
    static int[] mapCardValues;
    /**
     * Saved and loaded in index order by saveSlot and loadSlot, so reordering slots breaks stored
     * blocks.
     */
    static final int[] counters = new int[15];
    static int[] cardPoints;
    static int currentGear;
    static int nextGear;
    static int currentTarget;
    static int lapCount;
    static int frameCount;
    static int lapTimeMs;
    static int lineTens;
    static int lineOnes;
    static int carSpawnX;
    static int carSpawnY;
    static int carSpawnZ;
    static int nearestTrackIndex = -1;
    static int dirX;
    static int dirY;
    static int carLane;
    static int carBlock;
    static int cooldown;
    static int cursorOffset;
    static int tileRow;
    static int turnStage;
    static int rivalProgress;
    static int accel;
    static int targetSpeed;
    static int opponentX;
    static int opponentY;
    static int enemyX;
    static int lastSound = -1;
    static int opponentDirX;
    static int opponentDirY;
    static int opponentLane;
    static int opponentBlock;
    static int frameTicks;
    static int opponentTurn;
    static int opponentProgress;
    static int opponentAccel;
    static int opponentTargetSpeed;
    static int checkpointFrame;
    static int checkpointOffset;
    static boolean debugMode2 = false;
    public static int[] mapIndexTable;
    static int mapCardsCount;
    static int lastMediaType = -1;
    static int bonusPoints;
    static int[] gearRatios;
    static int keyMenuIndex;
    static int gridY;
    static int[][] blockingTable = (int[][]) null;
    static int[] activeBuffer;
    static int activeCount = 0;
    static int[] screenBuffer;
    static int[] offscreenBuffer = new int[1024];
    static int carMaxSpeed;
    static int bonusLaps;
    static int bonusTime;
    static int heading;
    static int boostLevel = 0;
    static int scoreCount = 0;
    static int elapsedMs2;
    static int highlightC;
    static int highlightD;
    final boolean pointerSupported;
    static int introStage;
    long startTime;
    int[] hintCoords;
    static int selectedCourse = -1;
    boolean initialized;
    public int currentSegment;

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
     * Ignored entirely while blockingTable is set. The low 8 bits carry an argument, read by the
     * 0xA00 and 0xB00 cases; the switch masks them off.
     */
    public void dispatchCommand(int command) {
        if (blockingTable != null)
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
            counters[3] = cardPoints[counters[2]];
            executeOp(0x400D8);
            break;
        case 1073742336:
            destroyGame();
            counters[3] = cardPoints[counters[2]];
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
            setMode(lastMediaType);
            activeBuffer = screenBuffer;
            break;
        case 1073743616:
            counters[1] = blockArg;
            executeOp(0x400CC);
            break;
        case 1073743872:
            // counters[13] is a bitmask of table values already used; a value whose bit is set
            // drops to 0. Shifts use only the low 5 bits, so values must stay below 32 to get
            // distinct bits.
            currentGear = mapIndexTable[counters[1]];
            nextGear = 0;
            if ((counters[13] & 1 << currentGear) != 0)
                currentGear = 0;
            if ((counters[13] & 1 << nextGear) != 0)
                nextGear = 0;
            if (currentGear == 0) {
                currentGear = nextGear;
                nextGear = 0;
            }
            // No usable value, or counters[12] above 3, hands over to the layout built by the
            // 0xC00 case.
            if (currentGear <= 0 || counters[12] > 3) {
                dispatchCommand(1073744896);
                break;
            }
            // nextGear is 0 here, so bit 0 is set as well.
            counters[13] |= 1 << currentGear;
            counters[13] |= 1 << nextGear;
            popBuffer(false);
            clearElements(screenBuffer, activeCount, false);
            enterBlock(320);
            break;
        case 1073744128:
            // A non-positive slot 4 on the key menu element ends at intro stage 4; otherwise save
            // slot 0 is reloaded.
            if (screenBuffer[keyMenuIndex + 4] <= 0) {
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
            int flag = command & 0xff;
            if (midlet.getSetting(flag) > 0) {
                midlet.setSetting(flag, 0);
            } else {
                midlet.setSetting(flag, 1);
            }

            if (midlet.getSetting(flag) > 0) {
                switch (flag) {
                case 0:
                    if (!isPaused()) {
                        startCourse(222, -1);
                        break;
                    }
                    selectCourse(228);
                    break;
                case 2:
                    vibrate2(800L);
                    break;
                }
            }
            drawOption(blockArg);
            break;
        case 1073744896:
            setMode(0x3006);
            mapCardsCount = 0;
            int i3 = 0;
            // Fields 5 and 6 of the second 9-short track record.
            trackData[9 + 5] = 0;
            trackData[9 + 6] = 0;
            prepareTrack();

            keyMenuIndex = addElement(screenBuffer, 2, 320, 1);
            // The old end of screenBuffer; loadLayout appends after it, and the loop below visits
            // only the new elements.
            int currentElementIndex = screenBuffer[0];
            loadLayout(screenBuffer, 249);

            // Runs at least once, so loadLayout must append at least one element. Each element's
            // length sits in the high 16 bits of its first slot. Slot 2 becomes a running offset:
            // elements with slot 2 of 0 and slot 8 of 10 and 20 land at 0 and 10, leaving 30.
            do {
                screenBuffer[currentElementIndex + 5] += keyMenuIndex;
                screenBuffer[currentElementIndex + 2] += i3;
                i3 = screenBuffer[currentElementIndex + 2]
                        + screenBuffer[currentElementIndex + 8];
                screenBuffer[currentElementIndex + 4] = 1;
                currentElementIndex += screenBuffer[currentElementIndex] >> 16;
            } while (currentElementIndex < screenBuffer[0]);

            // The stacked total, 30 in the example above, is stored on the key menu element.
            screenBuffer[keyMenuIndex + 8] = i3;
            lapCount = 0;
            highlightC = 12;
            bumpTable = new int[cardIds.length];
            for (int i = 0; i < bumpTable.length; i++)
                bumpTable[i] = 0;

            checkpointFrame = 0;
            checkpointOffset = 0;
            initOpponentPosition();
            colorIdx = 0;
            activeBuffer = screenBuffer;
            clearElements(offscreenBuffer, 0, false);
            break;
        case 1073745152:
            if ((getMode() & 0xfff) != 2)
                debugMode2 = true;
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
     * Spawns the car 16 track records ahead of elapsedMs2 once cooldown runs out, aimed at the
     * nearest mapData node in front. With no node found, nearestTrackIndex stays -1 and
     * updateCarPosition retries next call.
     */
    public void initCarPosition() {
        int nearestWorld = Integer.MAX_VALUE;
        // With highlightD below 256 this subtracts 0 and cooldown never runs out.
        if (cooldown > 0) {
            cooldown -= highlightD >> 8;
            return;
        }

        tileRow = elapsedMs2 + 16;
        int il;
        // Wraps by repeated subtraction: length 900 and tileRow 105 give 945, then 45. A negative
        // tileRow is not wrapped.
        for (il = tileRow * 9; il >= trackData.length; il -= trackData.length) ;

        cooldown = 0;
        carSpawnX = trackData[il + 0] << 5;
        carSpawnZ = trackData[il + 2] << 5;
        cursorOffset = il;
        dirX = 0;
        dirY = 1;
        carLane = 0;
        carBlock = 2;
        turnStage = 0;
        accel = 0;
        targetSpeed = 512;

        // Each node is x, z, speed and the step to the next node; that step must be positive or
        // this loop never ends.
        for (int i = 0; i < mapData.length; i += mapData[i + 3]) {
            projectVertex(mapData[i], mapData[i + 1], il);
            projectedDepth = -projectedDepth;
            // Only nodes in front (positive depth after the negation) and within 2444 sideways
            // count; the nearest wins.
            if (projectedSide > -2444 && projectedSide < 2444 && projectedDepth > 0 && projectedDepth < nearestWorld) {
                nearestTrackIndex = i;
                nearestWorld = projectedDepth;
            }
        }

        if (nearestTrackIndex < 0)
            return;

        int deltaX = mapData[nearestTrackIndex] - carSpawnX;
        int deltaY = mapData[nearestTrackIndex + 1] - carSpawnZ;
        int magnitude = fixedSqrt(deltaX * deltaX + deltaY * deltaY);
        // Unit direction in 8.8 fixed point: a node straight along x gives dirX 256 and dirY 0.
        dirX = (deltaX << 8) / magnitude;
        dirY = (deltaY << 8) / magnitude;
        targetSpeed = mapData[nearestTrackIndex + 2] << 8;
        rivalProgress = targetSpeed;

        // Cap the starting speed
        int currentSegmentLeft = 20480;
        if (currentSegmentLeft < 0)
            currentSegmentLeft = 0;
        // The cap is max(highlightD - 20480, 24576): highlightD 60000 gives 39520, 30000 gives
        // 24576.
        int maxSpeedLockLimit = highlightD - currentSegmentLeft;
        if (maxSpeedLockLimit < 24576)
            maxSpeedLockLimit = 24576;
        if (rivalProgress > maxSpeedLockLimit)
            rivalProgress = maxSpeedLockLimit;
    }

    public void updateCarPosition() {
        if (nearestTrackIndex < 0) {
            initCarPosition();
            return;
        }

        // Keep car progress within bounds
        if (rivalProgress < 0) {
            rivalProgress = 0;
        } else if (rivalProgress > 131072) {
            rivalProgress = 131072;
        }

        // tileRow is never wrapped, so this difference stays valid across laps.
        int i5 = tileRow - elapsedMs2;

        if (i5 >= 0 && i5 <= 16) {
            // The multiply happens before the shift: dirX 256 at progress 65536 moves 256 units.
            carSpawnX += dirX * rivalProgress >> 16;
            carSpawnY = interpolateTrack(carSpawnX, carSpawnZ, cursorOffset);
            carSpawnZ += dirY * rivalProgress >> 16;
            setCameraYawTrig(heading);

            carParams[0] = carSpawnX;
            carParams[1] = carSpawnY;
            carParams[2] = carSpawnZ;
            carParams[8] = 1;

            // Steps the cursor record by record until the car is no more than 1024 behind it,
            // wrapping at the track end.
            for (; projectVertex(carSpawnX, carSpawnZ, cursorOffset) < -1024; ) {
                cursorOffset += 9;
                tileRow++;
                if (cursorOffset >= trackData.length)
                    cursorOffset -= trackData.length;
            }

            int distToNode = mapData[nearestTrackIndex] - carSpawnX;
            int distToNode2 = mapData[nearestTrackIndex + 1] - carSpawnZ;

            // Within 256 on both axes the node counts as reached and the car is re-aimed at the
            // next one.
            if (abs(distToNode) < 256 && abs(distToNode2) < 256) {
                nearestTrackIndex += mapData[nearestTrackIndex + 3];

                if (nearestTrackIndex >= mapData.length)
                    nearestTrackIndex -= mapData.length;

                int nextDx = mapData[nearestTrackIndex] - carSpawnX;
                int nextDy = mapData[nearestTrackIndex + 1] - carSpawnZ;
                targetSpeed = mapData[nearestTrackIndex + 2] << 8;
                int magnitude = fixedSqrt(nextDx * nextDx + nextDy * nextDy);
                dirX = (nextDx << 8) / magnitude;
                dirY = (nextDy << 8) / magnitude;
            }

            int distLeft = 20480;
            if (distLeft < 0) {
                distLeft = 0;
            }
            int maxAllowedSpeed = highlightD - distLeft;
            if (maxAllowedSpeed < 24576) {
                maxAllowedSpeed = 24576;
            }

            boolean coasting = (targetSpeed < rivalProgress || rivalProgress > maxAllowedSpeed);

            // accel drops to 0 first, then by 10 per call until it reaches -260. Each call adds
            // accel * 8 to progress, e.g. -80 at accel -10.
            if (coasting) {
                // Coasting: decelerate car
                if (accel > 0) {
                    accel = 0;
                } else if (accel > -256) {
                    accel -= 10;
                }
                rivalProgress += accel * 2048 >> 8;
                if (rivalProgress < 0) {
                    rivalProgress = 0;
                }
            } else {
                // Normal accelerating/cruising
                accel = 256;
            }

            // gearRatios has rows of 16 per turnStage, indexed by progress >> 13; this car gets
            // 160/256 of the entry, so 200 gives 125.
            int i9 = gearRatios[(turnStage << 4) + (rivalProgress >> 13)] * 160 >> 8;
            if (accel > 0) {
                // A zero entry means the stage is used up, so it shifts up, at most to stage 5.
                if (i9 == 0 && turnStage < 5) {
                    turnStage++;
                }
            } else if (accel < 0 && turnStage > 0) {
                if (gearRatios[((turnStage - 1) << 4) + (rivalProgress >> 13)] >= i9) {
                    turnStage--;
                }
            }

            if (accel > 0) {
                rivalProgress += i9;
            }
        } else {
            nearestTrackIndex = -1;
            // counters[2] of 5 gives a base of 70 before the random part, all scaled by 256.
            cooldown = ((80 - 2 * counters[2]) + LeMansMidletMerged.randomInt(80)) << 8;
            carParams[8] = 0;
        }
    }

    /**
     * With highlightC of 1 or less there is no opponent and lastSound stays -1.
     */
    public void initOpponentPosition() {
        int bestDist = Integer.MAX_VALUE;
        if (highlightC <= 1) {
            lastSound = -1;
            return;
        }

        // Entries hold the frame shifted left by 8: 5120 is frame 20.
        checkpointFrame = bumpTable[highlightC - 2] >> 8;
        checkpointOffset = carMaxSpeed;

        int il;
        for (il = checkpointFrame * 9; il >= trackData.length; il -= trackData.length) ;

        opponentX = trackData[il] << 5;
        enemyX = trackData[il + 2] << 5;
        frameTicks = il;
        opponentDirX = 0;
        opponentDirY = 1;
        opponentLane = 0;
        opponentBlock = 2;
        opponentTurn = 0;
        opponentProgress = highlightD;
        opponentAccel = 0;
        opponentTargetSpeed = 512;

        int curX = opponentX;
        int curZ = enemyX;

        for (int i = 0; i < mapData.length; i += mapData[i + 3]) {
            projectVertex(mapData[i], mapData[i + 1], il);
            projectedDepth = -projectedDepth;
            if (projectedSide > -4888 && projectedSide < 4888 && projectedDepth > 0 && projectedDepth < bestDist) {
                lastSound = i;
                bestDist = projectedDepth;
            }
        }

        if (lastSound < 0)
            return;

        int deltaX = mapData[lastSound] - curX;
        int deltaY = mapData[lastSound + 1] - curZ;
        int magnitude = fixedSqrt(deltaX * deltaX + deltaY * deltaY);
        opponentDirX = (deltaX << 8) / magnitude;
        opponentDirY = (deltaY << 8) / magnitude;
        opponentTargetSpeed = mapData[lastSound + 2] << 8;
        opponentProgress = opponentTargetSpeed;

        // highlightC 12 gives 31400, so the cap is max(highlightD - 31400, 32768).
        int currentSegmentLeft = 5000 + 2200 * highlightC;
        if (currentSegmentLeft < 0)
            currentSegmentLeft = 0;
        int maxSpeedLockLimit = highlightD - currentSegmentLeft;
        if (maxSpeedLockLimit < 32768)
            maxSpeedLockLimit = 32768;
        if (opponentProgress > maxSpeedLockLimit)
            opponentProgress = maxSpeedLockLimit;
        setCameraYawTrig(trackData[il + 4]);
    }

    public void updateOpponentPosition() {
        if (highlightC < 2 || lastSound < 0) {
            lastSound = -1;
            carParams[22] = 0;
            return;
        }

        boolean coast = false;

        projectVertex(opponentX, enemyX, newCamera);
        projectedDepth = -projectedDepth;

        // Visible while 0 to 17920 in front of the newCamera record.
        if (projectedDepth >= 0 && projectedDepth <= 17920) {
            carParams[22] = 1;
        } else {
            carParams[22] = 0;
        }

        opponentX += opponentDirX * opponentProgress >> 16;
        enemyX += opponentDirY * opponentProgress >> 16;
        opponentY = interpolateTrack(opponentX, enemyX, frameTicks);

        for (; projectVertex(opponentX, enemyX, frameTicks) < -1024; ) {
            frameTicks += 9;
            if (frameTicks >= trackData.length)
                frameTicks -= trackData.length;
            checkpointFrame++;
            checkpointOffset = carMaxSpeed;
        }

        // Written back each step so initOpponentPosition can restore the position.
        bumpTable[highlightC - 2] = checkpointFrame << 8;

        setCurrentSegment(frameTicks / 9);
        carParams[14] = opponentX;
        carParams[15] = opponentY;
        carParams[16] = enemyX;

        int distToNode = mapData[lastSound] - opponentX;
        int distToNode2 = mapData[lastSound + 1] - enemyX;

        if (abs(distToNode) < 256 && abs(distToNode2) < 256) {
            int oldTarget = lastSound + mapData[lastSound + 3];
            if (oldTarget >= mapData.length)
                oldTarget -= mapData.length;

            lastSound += mapData[lastSound + 3];
            if (lastSound >= mapData.length)
                lastSound -= mapData.length;

            int nextDx = mapData[lastSound] - opponentX;
            int nextDy = mapData[lastSound + 1] - enemyX;
            opponentTargetSpeed = mapData[lastSound + 2] << 8;
            int magnitude = fixedSqrt(nextDx * nextDx + nextDy * nextDy);
            opponentDirX = (nextDx << 8) / magnitude;
            opponentDirY = (nextDy << 8) / magnitude;
        }

        // When it sees the car ahead, a close opponent jumps 4 entries along a node with a long
        // step, at top target speed. It also coasts inside a gap that grows with its speed
        // advantage: 40000 against 32000 gives 768 + 2000 = 2768.
        if (nearestTrackIndex >= 0 && testVisible(opponentX, enemyX, opponentDirX, opponentDirY, carSpawnX, carSpawnZ, 512)) {
            if (projectedDepth < 5000 && mapData[lastSound + 3] > 4) {
                lastSound += 4;
                int nextDx = mapData[lastSound] - opponentX;
                int nextDy = mapData[lastSound + 1] - enemyX;
                opponentTargetSpeed = 131072;
                int magnitude = fixedSqrt(nextDx * nextDx + nextDy * nextDy);
                opponentDirX = (nextDx << 8) / magnitude;
                opponentDirY = (nextDy << 8) / magnitude;
            }

            if (projectedDepth < 768 + (opponentProgress - rivalProgress >> 2)) {
                coast = true;
            }
        }

        int currentSegmentLeft = 5000 + 2200 * highlightC;
        if (currentSegmentLeft < 0)
            currentSegmentLeft = 0;
        int maxSpeedLockLimit = highlightD - currentSegmentLeft;
        if (maxSpeedLockLimit < 32768) {
            maxSpeedLockLimit = 32768;
        }

        boolean coasting = coast || (opponentTargetSpeed < opponentProgress || opponentProgress > maxSpeedLockLimit);

        if (coasting) {
            // Coasting: decelerate car
            if (opponentAccel > 0) {
                opponentAccel = 0;
            } else if (opponentAccel > -256) {
                opponentAccel -= 10;
            }

            opponentProgress += opponentAccel * 2048 >> 8;
            if (opponentProgress < 0) {
                opponentProgress = 0;
            }
        } else {
            opponentAccel = 256;
        }

        // Same gear logic as the car, with 190/256 of the table entry.
        int i9 = gearRatios[(opponentTurn << 4) + (opponentProgress >> 13)] * 190 >> 8;
        if (opponentAccel > 0) {
            if (i9 == 0 && opponentTurn < 5) {
                opponentTurn++;
            }
        } else if (opponentAccel < 0 && opponentTurn > 0) {
            if (gearRatios[((opponentTurn - 1) << 4) + (opponentProgress >> 13)] >= i9) {
                opponentTurn--;
            }
        }

        if (opponentAccel > 0) {
            opponentProgress += i9;
        }
    }

    /**
     * Walks from the last entry back, so each entry sees the already adjusted next one. A positive
     * entry must stay at least cardIds[i] above the next: next 1000, cardIds 300 and entry 1100
     * give 1300. Entries below 1 become -1.
     */
    public void clampSegmentTimes() {
        for (int i = bumpTable.length - 1; i >= 0; i--) {
            if (i < bumpTable.length - 1 && bumpTable[i] > 0 && bumpTable[i] - bumpTable[i + 1] < cardIds[i]) {
                bumpTable[i] = bumpTable[i + 1] + cardIds[i];
            }

            if (bumpTable[i] < 1)
                bumpTable[i] = -1;
        }
    }

    /**
     * True once no actions are pending and the mode's top nibble is neither 0 nor 1.
     */
    public boolean isRaceFinished() {
        pollState();
        int mode = getMode();
        int modeType = mode & 0xf0000000;
        if (pendingActions == 0 && modeType != 0 && modeType != 0x10000000) {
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
                        setPaused(false);
                        hideMessage(screenBuffer, gridY);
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
        resetRecords();
    }

    public void drawSprite(int xPos, int yPos, int spriteId, int entityIdx) {
        pushRecord(xPos, yPos, spriteId, entityIdx);
    }

    /**
     * hintCoords holds element offsets into hud; slot 4 shows or hides an element and slot 13
     * takes extra flag bits.
     */
    public void paintHud(int[] hud) {
        if (hintCoords != null && hud[0] > 1) {
            if (hudValues[7] != 0 && hudValues[4] > 0) {
                hud[hintCoords[2] + 13] |= 24;
                hud[hintCoords[2] + 4] = 1;
                setText(hud, hintCoords[2], getMessage(hudValues[4]));
            } else {
                hud[hintCoords[2] + 4] = 0;
            }

            if (hudValues[11] != 0 && hudValues[8] > 0) {
                hud[hintCoords[1] + 13] |= 20;
                hud[hintCoords[1] + 4] = 1;
                setText(hud, hintCoords[1], getMessage(hudValues[8]));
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

        bumpTable = new int[cardIds.length];
        for (int i = 0; i < cardIds.length; i++)
            bumpTable[i] = cardIds[i];

        for (int i = 0; i < cardIds.length; i++) {
        }

        for (int i = 0; i < mapCardValues.length; i++) {
        }
    }

    public void captureGameState() {
        counters[4] = elapsedMs2;
        counters[5] = boostLevel;
        counters[6] = scoreCount;
        counters[7] = highlightD;
        counters[8] = bonusPoints;
        counters[9] = bonusLaps;
        counters[10] = bonusTime;
        counters[11] = heading;
        counters[12] = highlightC;
        // Two digits packed as one number: 4 and 7 give 47.
        counters[14] = lineTens * 10 + lineOnes;
    }

    /**
     * Block layout is a byte 17, the 15 counters, then bumpTable, each int as 4 big-endian bytes;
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

                for (int i = 0; i < bumpTable.length; i++) {
                    dos.writeInt(bumpTable[i]);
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
     * Returns false unless the first byte is 17 and exactly counters.length + cardIds.length ints
     * were read. Counters are overwritten in place, so a short block leaves them partly replaced
     * even though false is returned.
     */
    boolean loadSlot(int id) {
        int len = 0;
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
                len++;
            }

            // Sized from cardIds, not from the block.
            bumpTable = new int[cardIds.length];
            for (int i = 0; i < bumpTable.length; i++) {
                bumpTable[i] = dis.readInt();
                len++;
            }
        } catch (Exception e) {
        }

        try {
            dis.close();
            bais.close();
        } catch (Exception e) {
        }

        // Any exception above, including a missing block, leaves len short and so returns false.
        if (len != counters.length + cardIds.length)
            return false;
        return true;
    }

    /**
     * Level 50 gives 40, or 118 on offscreenBuffer.
     */
    public void setVolume(int level) {
        if (currentTarget > 0 && activeBuffer != null) {
            if (activeBuffer != offscreenBuffer) {
                activeBuffer[currentTarget + 7] = level * 80 / 100;
            } else {
                activeBuffer[currentTarget + 7] = level * 236 / 100;
            }
        }

        setPhase(level);
    }

    public void resetSelection() {
        selectedCourse = -1;
        stopAllSounds();
    }

    void updateBestCourse(int courseId, int lapTime, int times) {
        if (courseId < 0)
            return;

        // && binds first: replaced once frameCount reaches times, or after 2 frames if lapTime
        // beats lapTimeMs.
        if (frameCount >= times || frameCount >= 2 && lapTime < lapTimeMs) {
            selectedCourse = courseId;
            play(1, courseId);
            frameCount = 0;
            lapTimeMs = lapTime;
        }
    }

    void selectCourse(int courseId) {
        if (courseId >= 0) {
            selectedCourse = courseId;
            play(1, courseId);
        }
    }

    void startCourse(int courseId, int soundId) {
        if (courseId >= 0) {
            selectedCourse = courseId;
            playSound(1, courseId, soundId, false);
        }
    }

    public int loadRecord(int idx) {
        if (idx >= 0) {
            try {
                return loadSound(idx);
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
        mapDataLength = mapDataLengths[locale];
        byte[] map = new byte[1];
        map[0] = (byte) locale;
        this.midlet.setBlock(4, map, true);
    }

    public int loadLocale() {
        byte[] map = this.midlet.getBlock(4);
        return map == null ? -1 : map[0];
    }

    protected void pointerPressed(int x, int y) {
    }

    public void keyPressed(int key) {
        onKeyPressed(key);
    }

    public void keyReleased(int key) {
        onKeyReleased(key);
    }

    public void keyRepeated(int key) {
        onKeyRepeated(key);
    }

    /**
     * GameCanvas(false) keeps key events flowing to keyPressed, keyReleased and keyRepeated.
     */
    public GameScreen(LeMansMidletMerged midlet) throws IOException {
        super(false);
        pointerSupported = false;
        startTime = 0L;
        initialized = false;
        currentSegment = -1;
        initialize(midlet);

    }
}
