import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas
        implements PlayerListener, Runnable, CommandListener {

    int mode;

    public LeMansMidletMerged midlet;

    public int[] carStates;

    public int[] carSpeeds;

    public int cameraX2;

    int cameraX3;

    boolean blocked;

    boolean loaded;

    boolean hidden;

    public int flags;

    int focusSprite = -1;

    static final String[] mimeTypes = {
        "audio/midi",
        "audio/x-wav",
        "audio/amr",
        "audio/mmf",
        "audio/x-smaf",
        "audio/mpeg"
    };
    public static int currentTrack = -1;
    public int blockId;
    public int blockArg;
    public int[] menuItems;
    public int[] hiScoreSlots;
    public int[] pageTable;
    static final byte[] headerBytes = {
        0, 0, 0, 1, 116, 82, 78, 83, 0, 64,
        -26, -40, 102
    };
    static GameScreen instance;
    public static int[] palette;
    static int frameIndex;
    public static int frameCounter;
    public static int hudSceneIndex;
    public static int hudSprite;
    public static int distance = 0;
    public static int prevMapPos = 0;
    public static int mapPosB = 0;
    public static short[] heightMap;
    public static int[] cameraState;
    public static int camX;
    public static int camY;
    public static int camZ;
    public static int cameraY;
    public static int cameraX;
    public static int projX;
    public static int coinCount;
    static int probeResult;
    static int pauseCount;
    static boolean debugMode = false;
    static int blinkPhase = 500;
    static boolean gameOver = false;
    static int[] bumpTable;
    static final int[] counters = new int[15];
    static int playerSlot;
    static int coinSlot;
    static int centerSlot;
    static int bulletSlotA;
    static int bulletSlotB;
    static int bulletSlotC;
    static int[] hudCoords;
    static int animFrame;
    static int brakeTimer;
    static int fireAccum;
    static int markerD;
    static int bannerTimer;
    static short[] cellTable;
    static int stageTimer;
    static int clockTicks;
    static int levelOnes;
    static int scoreTens;
    static int minuteOnes;
    static int bonusTens;
    static int lineTens;
    static int lineOnes;
    static int opponentX;
    static int enemyX;
    static int frameTicks;
    static int opponentProgress;
    static int enemyBase;
    static int[] enemyColors = {15200767, 11193336, 11193336, 10071495};
    static int[] enemyLimitX;
    static int[] enemyOffsetX;
    static int[] enemyTimers;
    static int savedSlotY;
    static int hudSlot;
    static int hudSlotB;
    static int hudSlotC;
    static int frameIndex2 = 14;
    static int loopIndex;
    static int menuIndex = 0;
    static short[] animTable;
    static short[] animLimits;
    static int bonusCount;
    static int[] trackChannels;
    static int[] eventScript = null;
    static int eventIndex = 0;
    static int lastChoice;
    static int rootSprite;
    static int[] trackPosition;
    static int[] trackStep;
    public static int[] menuSprites;
    static int levelNumber;
    static int lastFlags = 0;
    static int cameraShift;
    static int keyMenuIndex;
    static int lastScoreA;
    static int lastScoreB;
    static int dialogSlot;
    static int gridY;
    static boolean introShown = false;
    static int lastCameraY = 0;
    static int lastCameraX = 0;
    static int[][] dialogTable = (int[][]) null;
    boolean exitRequested = false;

    static boolean musicEnabled = false;
    private static boolean needsRedraw = false;
    static int[] activeBuffer;

    static int[] screenBuffer;
    public static boolean decoding = false;
    static int carMaxSpeed;
    static int bonusLaps;
    static int playerZ;
    static int bonusTime;
    static int heading;
    static int lastDrawState;
    static int gameState = 0;
    static int boostLevel = 0;
    static int scoreCount = 0;
    static int elapsedMs2;
    static int highlightC;
    static int highlightD;
    static boolean pausedThisFrame = false;
    static int introStage;
    static int spawnDX;
    static int spawnDY;
    static int spawnDZ;
    static int spawnVX;
    static int spawnVY;
    int[] hintCoords;
    public static byte[] imageData;
    public static byte[][] imageFrames;
    static int[] hudRows;
    public static int frameSkip2 = 0;

    // Per-frame update: input handling, race timing, HUD and weather updates,
    // and the camera and track state. The low 12 bits of state select the phase.
    public void updateFrame(long elapsedMs, int state, long pressedKeys, long heldKeys) {
        final int[] L_screenBuffer = screenBuffer;
        int phase = state & 0xFFF;

        carMaxSpeed++;
        lastFlags = state;
        // Only phase 2 sets this, and it suspends the countdown and the banner blink.
        pausedThisFrame = false;
        switch (phase) {
            case 0:
            case 1: {
                if (gameState == 2 && elapsedMs2 > 1000) {
                    if ((heldKeys & 2048L) != 0L) {
                        this.dispatchCommand(1073745152);
                    }

                    if (musicEnabled) {
                    }

                    // Two calls advance the message twice in one frame.
                    if (L_screenBuffer[dialogSlot + 1] > 2) {
                        animateMessage(L_screenBuffer, gridY);
                        animateMessage(L_screenBuffer, gridY);
                    }
                } else {
                    if (needsRedraw) {
                        hideMessage(L_screenBuffer, gridY);
                        needsRedraw = false;
                    }

                    if (animateMessage(L_screenBuffer, gridY)) {
                        hideMessage(L_screenBuffer, gridY);
                        if (gameOver) {
                            finishRound();
                            // Returning here skips the car update and everything after it for this
                            // frame.
                            enterBlock(180);
                            return;
                        }
                    }
                }

                updateCar(elapsedMs, pressedKeys, heldKeys);

                // Debug: step backwards/forwards through the HUD messages 500..538
                if (debugMode && (heldKeys & 1024L) != 0L) {
                    // Stepping back changes the id before showing it, while stepping forward shows
                    // it first, so the two keys do not mirror each other.
                    blinkPhase--;
                    if (blinkPhase < 500) {
                        blinkPhase = 538;
                    }

                    hideMessage(L_screenBuffer, gridY);
                    showHudById(L_screenBuffer, blinkPhase);
                }

                if (debugMode && (heldKeys & 1L) != 0L) {
                    hideMessage(L_screenBuffer, gridY);
                    showHudById(L_screenBuffer, blinkPhase);
                    ++blinkPhase;
                    if (blinkPhase > 538) {
                        blinkPhase = 500;
                    }
                }

                // Each branch from bit 128 on, except bit 2, clears all of flags, so later bits
                // set in the same frame are dropped.
                if (flags != 0) {
                    if ((flags & 128) != 0) {
                        flags = 0;
                        debugMode = true;
                        blinkPhase = 500;
                    }

                    if ((flags & 64) != 0) {
                        flags = 0;
                        hideMessage(L_screenBuffer, gridY);
                        showMessage(L_screenBuffer, "Used: "
                                + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
                                + "Free: " + Runtime.getRuntime().freeMemory());
                    }

                    if ((flags & 2) != 0) {
                        ++pauseCount;
                        this.setPaused(false);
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
                        highlightC = 1;
                    }

                    if ((flags & 16) != 0) {
                        flags = 0;
                        highlightC = 2;
                    }

                    if ((flags & 32) != 0) {
                        flags = 0;
                        highlightC = 3;
                    }

                    if ((flags & 4) != 0) {
                        flags = 0;
                        this.setPaused(false);
                        this.captureGameState();
                        this.destroyGame();
                        this.setMode(12291);
                        return;
                    }
                }

                cameraX = heading;
                cameraY = lastDrawState;
                updateTrig();
                // The camera sits 448 above the player, matching the 448 added over the track
                // height in phase 3.
                setCamera(bonusLaps, playerZ + 448, bonusTime, 512);
                L_screenBuffer[playerSlot + 4] = 1;
                prevMapPos = distance;

                // Scroll the track window until the probe lies within range
                while (true) {
                    // The window moves in steps of 9 until the probe is within -1024..1024. Going
                    // forward, the segment at the old mapPosB is emitted before advancing; going
                    // back, both positions are stepped first and the segment at the new distance
                    // is emitted. Each wrap subtracts or adds the length only once, so the step
                    // must stay shorter than heightMap.
                    projectVertex(camX, camZ, distance);
                    if (probeResult < -1024) {
                        distance += 9;
                        emitTrackSegment(mapPosB, 0);
                        mapPosB += 9;
                        if (distance >= heightMap.length) {
                            distance -= heightMap.length;
                        }

                        if (mapPosB >= heightMap.length) {
                            mapPosB -= heightMap.length;
                        }
                        continue;
                    }

                    if (probeResult <= 1024) {
                        break;
                    }

                    distance -= 9;
                    mapPosB -= 9;
                    if (distance < 0) {
                        distance += heightMap.length;
                    }

                    if (mapPosB < 0) {
                        mapPosB += heightMap.length;
                    }

                    emitTrackSegment(distance, 1);
                }

                boolean checkpointPassed = false;
                // Crossings are tested as ranges because distance moves in steps of 9 and rarely
                // lands on a checkpoint. Only a forward move within one frame counts. A wrap past
                // the end makes distance smaller, so it does not trigger.
                if (distance >= 234 && prevMapPos < 234) {
                    for (int bump = 0; bump < bumpTable.length; ++bump) {
                    }

                    checkpointPassed = true;
                }

                if (distance >= 3294 && prevMapPos < 3294 || distance >= 6588 && prevMapPos < 6588) {
                    checkpointPassed = true;
                }

                if (checkpointPassed) {
                    updateBestCourse(-1, 60, 10);
                    // The bonus is 72 minus twice the level, added to the remaining time and
                    // capped at 99. For example, 15 left at level 3 gives 15 + 72 - 6 = 81, stored
                    // as tens 8 and ones 1.
                    int timeLeft = lineTens * 10 + lineOnes + 72 - 2 * counters[2];
                    if (timeLeft > 99) {
                        timeLeft = 99;
                    }

                    lineOnes = timeLeft % 10;
                    lineTens = timeLeft / 10;
                    showHudById(L_screenBuffer, 531 + LeMansMidletMerged.nextRandom(4));
                    bannerTimer = 50;
                }
                break;
            }
            case 2: {
                pausedThisFrame = true;
                // This breaks out of the case but still runs the shared code below.
                if (dialogTable != null) {
                    break;
                }

                int slot = savedSlotY;
                L_screenBuffer[slot + 9] = frameIndex >> 0 & 1;
                L_screenBuffer[slot + 14 + 4] = frameIndex >> 0 & 1;
                L_screenBuffer[hudRows[6] + 4] = 0;
                L_screenBuffer[hudRows[4] + 4] = 0;
                // This scales by a 16-bit fraction. The multiply happens before the shift, so
                // 40000 times 16384, shifted right by 16, gives 10000. Large products overflow
                // int.
                L_screenBuffer[hudSlot + 7] = scoreCount * (palette[685] & 0xffff) >> 16;
                if ((heldKeys & 1048608L) != 0L) {
                    scoreCount -= 1024;
                    if (scoreCount < 0) {
                        scoreCount = 0;
                    }
                }

                L_screenBuffer[hudSlotB + 9] = animTable[frameIndex2];
                L_screenBuffer[hudSlotC + 9] = animTable[frameIndex2 + 1];
                // carMaxSpeed grows by one every call, so this runs on every fifth frame. Entries
                // come in pairs, and the table must close each loop with -1 before running off the
                // end.
                if (carMaxSpeed % 5 == 0) {
                    if (scoreCount < menuIndex >> 1 && frameIndex2 < animLimits[0]) {
                        frameIndex2 = animLimits[0];
                    }

                    if (scoreCount <= 0 && frameIndex2 < animLimits[1] && frameIndex2 >= animLimits[0]) {
                        frameIndex2 = animLimits[1];
                    }

                    frameIndex2 += 2;
                    // -1 marks a loop back, -2 marks a new loop start
                    if (animTable[frameIndex2] == -1) {
                        frameIndex2 = loopIndex;
                    }

                    if (animTable[frameIndex2] == -2) {
                        frameIndex2 += 2;
                        loopIndex = frameIndex2;
                    }
                }

                // The phase ends once scoreCount is drained and the animation is past
                // animLimits[2], or when a key in 262148 is pressed.
                if (scoreCount == 0 && frameIndex2 > animLimits[2] || (pressedKeys & 262148L) != 0L) {
                    clearElements(L_screenBuffer, savedSlotY, false);
                    setModeBits(1);
                    activeBuffer = L_screenBuffer;
                    cameraShift = 256;
                    L_screenBuffer[hudRows[6] + 4] = 1;
                    L_screenBuffer[hudRows[4] + 4] = 1;
                }

                updateOpponentPosition();
                break;
            }
            case 3:
                if (!introShown) {
                    if (counters[12] <= 3) {
                        selectCourse(224);
                    } else {
                        selectCourse(225);
                    }

                    introShown = true;
                }

                playerSlot = -1;
                // At 8 per frame, a start of -800 reaches 0 after 100 frames, and then the block
                // switches.
                if (camX < 0) {
                    camX += 8;
                    camY = interpolateTrack(camX, camZ, distance) + 448;
                    updateTrig();
                    frameSkip2 = 0;
                    break;
                }

                enterBlock(304);
                return;
            case 4: {
                long remaining = elapsedMs;
                boolean skipScript = false;
                if ((heldKeys & 1048608L) != 0L) {
                    lastChoice = -1;
                    skipScript = true;
                    this.stop2();
                }

                // Run the scripted animation, advancing channel positions in 1/16 units
                do {
                    if (lastChoice >= 0) {
                        long step = remaining;
                        if (remaining > lastChoice) {
                            step = lastChoice;
                        }

                        for (int channel = 0; channel < trackChannels.length; ++channel) {
                            // The product is taken in long so a large per-second step times a long
                            // frame cannot overflow. trackStep is in 1/16 units per second; for
                            // example, 160 over a 50 ms step adds 8, which is half a unit once
                            // shifted down by 4.
                            trackPosition[channel << 1] = (int) ((long) trackPosition[channel << 1] + ((long) trackStep[channel << 1] * step / 1000L));
                            trackPosition[(channel << 1) + 1] = (int) ((long) trackPosition[(channel << 1) + 1] + ((long) trackStep[(channel << 1) + 1] * step / 1000L));
                            activeBuffer[trackChannels[channel] + 1] = trackPosition[channel << 1] >> 4;
                            activeBuffer[trackChannels[channel] + 2] = trackPosition[(channel << 1) + 1] >> 4;
                        }

                        remaining -= step;
                        lastChoice = (int) ((long) lastChoice - step);
                    }

                    // Opcodes are 0 (channel, x step, y step, value for +4), 1 (wait N ms), 2
                    // (layout id, or -1 to finish) and 3 (set the root element's +4). Only opcode
                    // 1 leaves this loop, so every batch must end in a wait or in a finishing
                    // opcode 2.
                    if (lastChoice <= 0) {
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
                                    activeBuffer[trackChannels[channel] + 4] = eventScript[eventIndex++] * 1;
                                    break;
                                }
                                case 1:
                                    lastChoice = eventScript[eventIndex++];
                                    break;
                                case 2: {
                                    clearElements(activeBuffer, bonusCount, false);
                                    int layout = eventScript[eventIndex++];
                                    if (layout != -1 && !skipScript) {
                                        trackChannels = loadLayout(activeBuffer, layout);
                                        trackPosition = new int[trackChannels.length * 2];
                                        trackStep = new int[trackChannels.length * 2];

                                        for (int channel = 0; channel < trackChannels.length; ++channel) {
                                            trackPosition[channel << 1] = activeBuffer[trackChannels[channel] + 1] << 4;
                                            trackPosition[(channel << 1) + 1] = activeBuffer[trackChannels[channel] + 2] << 4;
                                        }
                                        break;
                                    }

                                    setMode(12288);
                                    this.unloadGroup(152, true);
                                    activeBuffer = L_screenBuffer;
                                    activeBuffer[rootSprite + 4] = 1;
                                    return;
                                }
                                case 3:
                                    activeBuffer[rootSprite + 4] = 1;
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
                highlightD = 131072;
                switch (introStage) {
                    case 0: {
                        int slot = hudRows[0];
                        int height = L_screenBuffer[slot + 8];
                        height -= 13;
                        L_screenBuffer[slot + 2] += 12;
                        if (height <= 0) {
                            clearElements(L_screenBuffer, slot, false);
                            ++introStage;
                            hudRows = loadLayout(L_screenBuffer, 232);
                            hintCoords = hudRows;
                            refreshLayout();
                            drawSprite(222, 2, -1, 1073744384);
                            drawSprite(221, 1, -1, 1073744385);
                            paintHud(L_screenBuffer);
                            break;
                        }

                        L_screenBuffer[slot + 8] = height;
                        break;
                    }
                    case 1:
                        break;
                    case 2:
                        clearElements(L_screenBuffer, keyMenuIndex, false);
                        refreshLayout();
                        drawSprite(43, 2, 0, 1073744128);
                        drawSprite(43, 1, 0, 1073744128);
                        ++introStage;
                        selectCourse(-1);
                        stageTimer = 0;
                        hudRows = loadLayout(L_screenBuffer, 233);
                        L_screenBuffer[keyMenuIndex + 14 + 4] = 1;
                        break;
                    case 3:
                        // The timer is tested before it is advanced, so the element goes off one
                        // frame after 2000 ms.
                        if (stageTimer >= 2000) {
                            L_screenBuffer[keyMenuIndex + 14 + 4] = 0;
                        }

                        stageTimer = (int) ((long) stageTimer + elapsedMs);
                        if (camX < 0) {
                            camX += 4;
                            break;
                        }

                        // Stage 3 goes straight to 5, and stages 1 and 4 are only left from
                        // elsewhere.
                        introStage = 5;
                        opponentProgress = 102400;
                        selectCourse(228);
                        L_screenBuffer[keyMenuIndex + 14 + 4] = 0;
                        stageTimer = 0;
                        break;
                    case 4:
                        opponentProgress = 102400;
                        if (levelNumber <= 0) {
                            camX = 0;
                        }

                        ++introStage;
                        L_screenBuffer[keyMenuIndex + 4] = 1;
                        stageTimer = 1950;
                        L_screenBuffer[keyMenuIndex + 14 + 4] = 0;
                        break;
                    default:
                        stageTimer = (int) ((long) stageTimer + elapsedMs);
                        updateOpponentPosition();
                        L_screenBuffer[keyMenuIndex + 14 + 14 + 4] = frameIndex >> 3 & 1;
                        // Camera keyframes: 11 values each, the sixth one is the start tick
                        if (levelNumber < menuSprites.length) {
                            int startTick = menuSprites[levelNumber + 5];
                            if (frameTicks >= startTick) {
                                camX = menuSprites[levelNumber++];
                                camY = menuSprites[levelNumber++] >> 0;
                                camZ = menuSprites[levelNumber++];
                                cameraY = menuSprites[levelNumber++];
                                cameraX = menuSprites[levelNumber++];
                                distance = menuSprites[levelNumber++];
                                spawnDX = menuSprites[levelNumber++];
                                spawnDY = menuSprites[levelNumber++] >> 0;
                                spawnDZ = menuSprites[levelNumber++];
                                spawnVX = menuSprites[levelNumber++];
                                spawnVY = menuSprites[levelNumber++];
                                prepareTrack();
                                updateTrig();
                            } else {
                                camX += spawnDX;
                                camY += spawnDY;
                                camZ += spawnDZ;
                            }
                        }

                        if (stageTimer >= 1950 && !introShown) {
                            selectCourse(220);
                            introShown = true;
                        }

                        // At 20 s the element is switched on, and at 28 s the round is finished
                        // and slot 0 is loaded.
                        if (stageTimer >= 20000) {
                            L_screenBuffer[keyMenuIndex + 4] = 1;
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
                    stop2();
                    selectCourse(221);
                    introShown = true;
                }

                playerSlot = -1;
                if (L_screenBuffer[keyMenuIndex + 2] + L_screenBuffer[keyMenuIndex + 8] > -5
                        && (pressedKeys & 49152L) == 0L) {
                    // The position is kept in 1/16 units. A height of 2250 adds 32 per frame, so
                    // the element moves 2 pixels left. The scroll ends once its right edge is at
                    // -5 or less, or when a key in 49152 is pressed.
                    bannerTimer += ((L_screenBuffer[keyMenuIndex + 8] << 4) / 1125) * 1;
                    L_screenBuffer[keyMenuIndex + 2] = 320 - (bannerTimer >> 4);
                    updateOpponentPosition();
                    cameraState[8] = 0;
                    if (levelNumber < menuSprites.length) {
                        int startTick = menuSprites[levelNumber + 5];
                        if (frameTicks >= startTick) {
                            camX = menuSprites[levelNumber++];
                            camY = menuSprites[levelNumber++] >> 0;
                            camZ = menuSprites[levelNumber++];
                            cameraY = menuSprites[levelNumber++];
                            cameraX = menuSprites[levelNumber++];
                            distance = menuSprites[levelNumber++];
                            spawnDX = menuSprites[levelNumber++];
                            spawnDY = menuSprites[levelNumber++] >> 0;
                            spawnDZ = menuSprites[levelNumber++];
                            spawnVX = menuSprites[levelNumber++];
                            spawnVY = menuSprites[levelNumber++];
                            prepareTrack();
                            updateTrig();
                        }
                    }
                    break;
                }

                exitRequested = true;
                dispatchCommand(1073742592);
                return;
            default:
                break;
        }

        if (imageFrames != null) {
            // A new blend step starts only after the previous decode has finished. After 256 steps
            // the frames are dropped. Case 3 resets frameSkip2 every frame, which holds the blend
            // at its first step while the camera pans.
            if (!decoding) {
                ++frameSkip2;
                if (frameSkip2 > 256) {
                    imageFrames = (byte[][]) null;
                    frameSkip2 = 0;
                } else {
                    interpolateBytes(imageFrames[0], imageFrames[1], imageData, frameSkip2);
                    loadHeader();
                    decoding = true;
                }
            } else {
                decodeBufferChunk();
            }
        }

        setViewTransform(bonusLaps, playerZ, bonusTime);

        // playerSlot is -1 during phases 3 and 6, which skips the car's flame and alignment block.
        if (playerSlot >= 0) {
            if (gameState != 1) {
                fireAccum = 0;
                L_screenBuffer[centerSlot + 4] = 0;
                if (brakeTimer > 1 && brakeTimer < 4) {
                    --coinCount;
                }
            } else {
                // With highlightD at 131072, the flame frame advances by one each frame and wraps
                // at 3. highlightD then decays by 512 per frame until it reaches 32768, which
                // takes 192 frames.
                fireAccum += highlightD;
                brakeTimer = -1;
                L_screenBuffer[coinSlot + 4] = 0;
                int flameFrame = fireAccum >> 17;
                if ((flameFrame & 1) != 0) {
                    --coinCount;
                }

                if (flameFrame >= 3) {
                    flameFrame = 0;
                    fireAccum = 0;
                }

                L_screenBuffer[centerSlot + 1] = hudCoords[4] + cellTable[animFrame << 1];
                L_screenBuffer[centerSlot + 2] = hudCoords[5] + cellTable[(animFrame << 1) + 1];
                L_screenBuffer[centerSlot + 9] = flameFrame;
                L_screenBuffer[centerSlot + 4] = highlightD > 0 && animFrame >= 2 && animFrame <= 6 ? 1 : 0;
                if (highlightD >= 32768) {
                    highlightD -= 512;
                }
            }

            alignElement(L_screenBuffer, playerSlot, projX, coinCount, 20);
        }

        // The clock advances a fixed 40 per frame whatever elapsedMs is, so one clock second is 25
        // frames. The carries are 9, 5 and 9 (bonusTens into minuteOnes into scoreTens into
        // levelOnes), which makes a minutes and seconds display.
        if (lastScoreA != lastScoreB) {
            clockTicks += 40;
            if (clockTicks >= 1000) {
                clockTicks = 0;
                if (bonusTens >= 9) {
                    bonusTens = 0;
                    if (minuteOnes >= 5) {
                        minuteOnes = 0;
                        if (scoreTens >= 9) {
                            ++levelOnes;
                            scoreTens = 0;
                        } else {
                            ++scoreTens;
                        }

                        // The shift binds after the addition, so the limit is (counters[2] + 1) *
                        // 2 on the leading clock digits; with counters[2] = 2 the round ends when
                        // they reach 6. It is checked only when minuteOnes rolls over.
                        if (scoreTens + levelOnes * 10 >= counters[2] + 1 << 1) {
                            if ((phase & 0xfff) == 2) {
                                scoreCount -= 16384;
                                if (scoreCount < 0) {
                                    scoreCount = 0;
                                }
                            }

                            this.setPaused(false);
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
                        ++minuteOnes;
                    }
                } else {
                    ++bonusTens;
                }

                // Count down the remaining time once per second
                if (!pausedThisFrame && !gameOver && !debugMode) {
                    if (lineOnes <= 0) {
                        lineOnes = 9;
                        if (lineTens > 0) {
                            --lineTens;
                            if (lineTens == 1) {
                                showHudById(L_screenBuffer, 527 + LeMansMidletMerged.nextRandom(4));
                                bannerTimer = 500;
                            }
                        } else {
                            hideMessage(L_screenBuffer, gridY);
                            showHudById(L_screenBuffer, 535 + LeMansMidletMerged.nextRandom(4));
                            gameOver = true;
                            resetGameState();
                            lineOnes = 0;
                            lineTens = 0;
                            updateBestCourse(225, 1, 80);
                        }
                    } else {
                        --lineOnes;
                    }
                }
            }

            int clockRow = hudRows[7];
            L_screenBuffer[clockRow + 9] = levelOnes;
            clockRow += 14;
            L_screenBuffer[clockRow + 9] = scoreTens;
            clockRow += 28;
            L_screenBuffer[clockRow + 9] = minuteOnes;
            clockRow += 14;
            L_screenBuffer[clockRow + 9] = bonusTens;
            int timeRow = hudRows[9];
            L_screenBuffer[timeRow + 9] = lineOnes;
            timeRow += 14;
            L_screenBuffer[timeRow + 9] = lineTens;
            if (!pausedThisFrame && bannerTimer > 0) {
                L_screenBuffer[timeRow + 4] = frameIndex >> 2 & 1;
                timeRow -= 14;
                L_screenBuffer[timeRow + 4] = frameIndex >> 2 & 1;
                --bannerTimer;
            } else {
                L_screenBuffer[timeRow + 4] = 1;
                timeRow -= 14;
                L_screenBuffer[timeRow + 4] = 1;
            }

            int playerMarker = hudRows[1];
            // Each marker maps 131072 world units to 28 pixels, so bonusTime 131072 places it at
            // 26 - 28 = -2.
            L_screenBuffer[playerMarker + 1] = 26 - ((bonusTime >> 9) * 28 >> 8);
            L_screenBuffer[playerMarker + 2] = 35 - ((bonusLaps >> 9) * 28 >> 8);
            int rivalMarker = hudRows[2];
            L_screenBuffer[rivalMarker + 1] = 26 - ((enemyX >> 9) * 28 >> 8);
            L_screenBuffer[rivalMarker + 2] = 35 - ((opponentX >> 9) * 28 >> 8);
            if (highlightC <= 1) {
                L_screenBuffer[rivalMarker + 4] = 0;
            }

            int positionRow = hudRows[10];
            L_screenBuffer[positionRow + 9] = highlightC / 10;
            positionRow += 14;
            L_screenBuffer[positionRow + 9] = highlightC % 10;
            positionRow += 14;
            // Positions 1 to 3 use suffixes 11 to 13, and position 4 and above all share 14.
            int suffix = 10 + highlightC;
            if (suffix > 14) {
                suffix = 14;
            }

            L_screenBuffer[positionRow + 9] = suffix;
        }

        if (phase != 6) {
            int weather = counters[3];
            // Bit 29 (lightning) and the sign bit are exclusive through else-if.
            if ((weather & 536870912) != 0) {
                // Lightning
                if (markerD < 0) {
                    if (LeMansMidletMerged.nextRandom(100) > 90) {
                        markerD = 0;
                        L_screenBuffer[bulletSlotB + 1] = LeMansMidletMerged.nextRandom(240);
                        L_screenBuffer[bulletSlotB + 2] = L_screenBuffer[frameCounter + 2] - 10 - (LeMansMidletMerged.nextRandom(4) << 2);
                        L_screenBuffer[bulletSlotB + 9] = 0;
                        L_screenBuffer[bulletSlotB + 4] = 1;
                        L_screenBuffer[bulletSlotC + 4] = 1;
                        setAmbientLevel(16777215);
                    }
                } else {
                    if (markerD == 0) {
                        L_screenBuffer[bulletSlotC + 4] = 0;
                    }

                    ++markerD;
                    if (markerD < 12) {
                        L_screenBuffer[bulletSlotB + 9] = markerD >> 2;
                    } else {
                        this.loadHeader();
                        L_screenBuffer[bulletSlotB + 4] = 0;
                        if (markerD > 40) {
                            markerD = -1;
                        }
                    }
                }
            } else if ((weather & Integer.MIN_VALUE) != 0) {
                // Three elements are placed at x, 2x - 120 and 3x - 240. For example, x = 150
                // gives 150, 180 and 210, and x = 120 puts all three together.
                weather = 240 - (L_screenBuffer[frameCounter + 7] * (cameraX >> 9) >> 8);
                L_screenBuffer[bulletSlotA + 1] = weather;
                L_screenBuffer[bulletSlotA + 2] = L_screenBuffer[frameCounter + 2];
                L_screenBuffer[bulletSlotA + 4] = 1;
                int spacing = weather - 120;
                L_screenBuffer[bulletSlotB + 1] = weather + spacing;
                L_screenBuffer[bulletSlotB + 2] = L_screenBuffer[frameCounter + 2];
                L_screenBuffer[bulletSlotB + 4] = 1;
                L_screenBuffer[bulletSlotC + 1] = weather + (spacing << 1);
                L_screenBuffer[bulletSlotC + 2] = L_screenBuffer[frameCounter + 2];
                L_screenBuffer[bulletSlotC + 4] = 1;
            }

            if ((weather & 1073741824) != 0 && enemyBase > 0) {
                // Rain: 30 drops, 10 ints per element
                int drop = enemyBase;

                // Needs 30 consecutive 10-int elements from enemyBase and at least 30 entries in
                // each enemy array. For size 0, 1 and 2, the fall speed is 15, 14 and 13, the
                // height is 18, 16 and 14, and the respawn limit is 0, 8 and 16.
                for (int index = 0; index < 30; ++index) {
                    int dropY = L_screenBuffer[drop + 2] + enemyOffsetX[index];
                    enemyTimers[index]--;
                    if (dropY > enemyLimitX[index] && enemyTimers[index] <= 0) {
                        int size = LeMansMidletMerged.nextRandom(3);
                        enemyTimers[index] = LeMansMidletMerged.nextRandom(40);
                        enemyOffsetX[index] = 12 + (3 - size);
                        enemyLimitX[index] = size << 3;
                        L_screenBuffer[drop + 9] = enemyColors[size];
                        L_screenBuffer[drop + 8] = 12 + (3 - size << 1);
                        L_screenBuffer[drop + 2] = -16;
                    } else {
                        L_screenBuffer[drop + 2] = dropY;
                    }

                    drop += 10;
                }
            }

            // lastCameraY and lastCameraX hold the previous frame's scoreCount and boostLevel, so
            // each message fires only on the frame a threshold is crossed upward, and at most one
            // per group.
            if (lastCameraY < 32768 && scoreCount >= 32768) {
                showHudById(L_screenBuffer, 515 + LeMansMidletMerged.nextRandom(4));
            } else if (lastCameraY < 52428 && scoreCount >= 52428) {
                showHudById(L_screenBuffer, 519 + LeMansMidletMerged.nextRandom(4));
            }

            if (lastCameraX < 51 && boostLevel >= 51) {
                showHudById(L_screenBuffer, 503 + LeMansMidletMerged.nextRandom(4));
            } else if (lastCameraX < 256 && boostLevel >= 256) {
                showHudById(L_screenBuffer, 507 + LeMansMidletMerged.nextRandom(4));
            } else if (lastCameraX < 409 && boostLevel >= 409) {
                showHudById(L_screenBuffer, 511 + LeMansMidletMerged.nextRandom(4));
            }

            if (phase == 1 || phase == 2 || phase == 0) {
                // Gauge colour: green to yellow, then yellow to red
                int gauge = hudRows[3];
                // Below level 128 green stays at 255 and red rises as scoreCount >> 7, so 16384
                // gives 0x80FF00. Above that red is 255 and green falls by 2 per level, so level
                // 192 gives green 127. The result stays in range only while scoreCount < 65536.
                int level = scoreCount >> 8;
                if (level < 128) {
                    L_screenBuffer[gauge + 9] = (scoreCount >> 7) << 16 | 65280;
                } else {
                    L_screenBuffer[gauge + 9] = 16711680 | (255 - (level - 128 << 1)) << 8;
                }
            }

            lastCameraY = scoreCount;
            lastCameraX = boostLevel;
        }

        updateSpriteLayout();
    }

}
