import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
  int gameState;
  public LeMansMidletMerged midlet;
  public int[] workBuffer;
  public int[] auxBuffer;
  public int screenWidth;
  public int screenHeight;
  int tick;
  protected int displayMode;
  int selectedIndex = -1;
  static final String[] MEDIA_EXTENSIONS = {
      "mid", "wav", "amr", "mmf", "spf", "mp3", "bin"
  };
  public int[] sceneData;
  public int sceneCount;
  public int[] frameOffsets;
  public int[] frameSizes;
  public static int[] resourceTable;
  static int frameCount;
  public static short[] trackData;
  static int lastHeadingAngle = 0;
  static int lockedSteer = 0;
  public static int directionZ;
  public static int directionX;
  static int lateralPosition;
  static boolean debugEnabled = false;
  static int debugMessageId = 500;
  static boolean effectsDisabled = false;
  static int[] checkpoints;
  static int[] carAcceleration;
  static int[] carMaxTurn;
  static final int[] selections = new int[15];
  static int carSpriteIndex;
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
  static int obstacleId = -1;
  static int obstacleImpact;
  static int secondObstacleX;
  static int secondObstacleZ;
  static int secondObstacleId = -1;
  static int secondObstacleImpact;
  static int finishSegment;
  static int finishOffset;
  static int elementCount;
  static int resultPanelIndex;
  static int damageBarIndex;
  static int leftGaugeIndex;
  static int rightGaugeIndex;
  static int gaugeStep = 14;
  static int damageSnapshot = 0;
  static boolean resetPending = false;
  static short[] resetTable;
  static short[] resetFrames;
  public static int[] engineSounds;
  public static int[] steerFrames;
  static int[] steerRate;
  static int[] steerReturn;
  static int[] steerBySpeed;
  static int[] turnBonus;
  static int throttle;
  static int gear;
  static int[] torqueTable;
  static int messageIndex;
  static int messagePanelIndex;
  boolean autoPilot = false;
  int autoStepX;
  int autoStepZ;
  int autoStepYaw;
  int autoStep = 0;
  int autoTargetSegment;
  int autoSteerFrame;
  int autoSteerTarget;
  static int autoPilotTicks;
  int introTitleIndex;
  int introTime;
  int introState = 0;
  int introFlagIndex;
  int introLightIndex;
  static int resultRow = 0;
  static int resultColumn = 0;
  static int[][] resultGrid = (int[][]) null;
  boolean keepResults = false;
  boolean firstCoinFlip;
  boolean secondCoinFlip;
  static int[] activeElements;
  static int[] menuElements;
  static int[] raceElements;
  static int[] introElements = new int[1024];
  static int speedoMode = 0;
  static int segmentOffset;
  static int carX;
  static int carLateral;
  static int carZ;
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
  static int lapsRemaining;
  static int speed;
  static int steering;
  static int driftAngle;
  static int drift;
  static int maxDrift;
  static int driftRecovery;
  static int messageTimer;
  static int currentSurface = 0;
  int[] menuLayout;
  static int[] hudIndices;

  public synchronized void tickIntro(long elapsed, int state, long keysHeld, long keysPressed) {
    if (introState >= 1) {
      introTime = (int) (introTime + elapsed);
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
    int acceleration = carAcceleration[selections[1]] * (torqueTable[(gear << 4) + (speed >> 13)] * (256 - (damage >> 2))) >> 16;
    // Shift up when this gear gives no more push. Shift down in the lower bands when the lower
    // gear pushes at least as hard. Each shift restarts the backfire effect.
    if (acceleration == 0 && gear < 5) {
      gear++;
      backfireTimer = 0;
    } else if (gear > 0 && speed >> 13 < 10
        && carAcceleration[selections[1]] * (torqueTable[(gear - 1 << 4) + (speed >> 13)] * (256 - (damage >> 2))) >> 16 >= acceleration) {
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
    speed -= absolute(driftAngle) >> 5;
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
    int bonusIndex = absolute(driftAngle) >> 11;
    if (bonusIndex > 8) {
      bonusIndex = 8;
    }
    int baseTurn = carMaxTurn[selections[1]];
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
    int headingDiff = (trackData[segment + 4] << 3) - carYaw;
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
    int frameIndex = steerFrame - (driftAngle >> 11);
    if (driftAngle >> 11 < -2 || driftAngle >> 11 > 2) {
      updateBestCourse(230, 50, 40);
    }
    setCameraYawTrig(carYaw);
    int dirZ = directionZ;
    int dirX = directionX;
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
        raceElements[leftDebrisIndex + 2] = carScreenY - ((-sineOf(480) + sineOf(480 + 300 * debrisTimer)) * leftDebrisHeight >> 10);
        raceElements[rightDebrisIndex + 2] = carScreenY - ((-sineOf(480) + sineOf(480 + 300 * debrisTimer)) * rightDebrisHeight >> 10);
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
          frameIndex--;
        } else {
          pushStep = 8 + (pushVelocity >> 1);
          pushVelocity -= pushStep;
          if (pushVelocity < 0) {
            pushVelocity = 0;
          }
          frameIndex++;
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
        frameIndex = autoSteerFrame;
      }
      if (frameIndex < 0) {
        frameIndex = 0;
      } else if (frameIndex >= steerFrames.length) {
        frameIndex = steerFrames.length - 1;
      }
      // The four car sprite elements are 14 ints apart. Their frames use the same steer frame with
      // base offsets 10, 0, 20 and 0.
      raceElements[spriteIndex + 9] = 10 + steerFrames[frameIndex];
      spriteIndex += 14;
      raceElements[spriteIndex + 9] = steerFrames[frameIndex];
      spriteIndex += 14;
      raceElements[spriteIndex + 9] = 20 + steerFrames[frameIndex];
      spriteIndex += 14;
      raceElements[spriteIndex + 9] = steerFrames[frameIndex];
      spriteIndex += 14;
    }
    int needleIndex = hudIndices[5];
    if (speedoMode == 2) {
      // The needle stays within 0 to 65 because speed is below 131072.
      raceElements[needleIndex + 7] = 66 * speed >> 17;
    } else {
      raceElements[needleIndex + 7] = 66 * speed >> 17;
    }
    int wearIndex = hudIndices[3];
    int wearLevel = tyreWear >> 8;
    // wear colour fades from green through yellow to red
    if (wearLevel < 128) {
      // Below wear level 128, red rises as tyreWear >> 7 with green full. Above it, red is full
      // and green falls 2 per level.
      raceElements[wearIndex + 9] = tyreWear >> 7 << 16 | 0xff00;
    } else {
      raceElements[wearIndex + 9] = 0xff0000 | 255 - (wearLevel - 128 << 1) << 8;
    }
    // Segments are 9-short records in trackData, with x at +0, z at +2 and heading at +4, and the
    // index wraps at the end of the table. While autopilot is on, this loop also jumps straight to
    // the autopilot's target segment.
    while (distanceAlongSegment(carX, carZ, segment) < -1024 || autoPilot && autoStep >= 3 && segment != autoTargetSegment) {
      segment += 9;
      if (segment >= trackData.length) {
        segment -= trackData.length;
      }
      segmentsPassed++;
      offsetSnapshot = segmentOffset;
      // A lap counts only once segmentsPassed is past finishSegment, or equal to it with the
      // offset past finishOffset, and while more than one lap remains.
      if (segmentsPassed <= finishSegment && (segmentsPassed != finishSegment || offsetSnapshot > finishOffset) || lapsRemaining <= 1) {
        continue;
      }
      lapsRemaining--;
      for (int checkpoint = 0; checkpoint < checkpoints.length; checkpoint++) {}
      onLapComplete();
      showHudById(raceElements, 523 + (LeMansMidletMerged.nextRandom(65536) >> 14));
      if (LeMansMidletMerged.nextRandom(2) > 0) {
        updateBestCourse(228, 55, 30);
        continue;
      }
      updateBestCourse(229, 55, 30);
    }
    if (segment >= 0 && segment < 270) {
      zone = 2;
    } else if (absolute(lateralPosition) > 1024 && (lateralPosition >= -1024 || segment < 90 || segment > 306)) {
      zone = 1;
    } else {
      zone = 0;
    }
    int step = speed >> 8;
    carX += dirX * step >> 8;
    // This is computed after X has moved but before Z has, so reordering these lines changes
    // carLateral.
    carLateral = lateralOffset(carX, carZ, segment);
    carZ += dirZ * step >> 8;
    surfaceSnapshot = currentSurface;
    if (autoPilot) {
      // 87381 is two thirds of the speed cap of 131072.
      speed = 87381;
      gear = 3;
      if (autoStep >= 3) {
        autoTargetSegment = segment + 9;
        if (autoTargetSegment >= trackData.length) {
          autoTargetSegment = 0;
        }
        autoStep = 0;
        autoStepZ = trackData[autoTargetSegment + 2] - trackData[segment + 2] << 5;
        autoStepX = trackData[autoTargetSegment + 0] - trackData[segment + 0] << 5;
        autoStepYaw = (trackData[autoTargetSegment + 4] << 3) - (trackData[segment + 4] << 3);
        if (autoStepYaw >= 65536) {
          autoStepYaw -= 262144;
        }
        if (autoStepYaw <= -65536) {
          autoStepYaw += 262144;
        }
      }
      // interpolate towards the next segment in three steps
      carX = ((trackData[segment + 0] << 5) * 3 + (autoStep + 1) * autoStepX) / 3;
      carZ = ((trackData[segment + 2] << 5) * 3 + (autoStep + 1) * autoStepZ) / 3;
      carYaw = ((trackData[segment + 4] << 3) * 3 + (autoStep + 1) * autoStepYaw) / 3 & 0x3ffff;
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
    if (lateralPosition < -2444) {
      overshoot = lateralPosition + 2444 - 16;
    } else if (lateralPosition > 2444) {
      overshoot = lateralPosition - 2444 + 16;
    }
    // hitting the track edge pushes the car back and turns it along the track
    if (overshoot != 0 && speed > 0) {
      if (!effectsDisabled) {
        updateBestCourse(227, 25, 20);
      }
      vibrate2(1500L);
      // This sets directionX and directionZ to the track heading, so the push-back below is across
      // the track.
      setCameraYawTrig((trackData[segment + 4] & 0xffff) << 3);
      carX += overshoot * directionZ >> 8;
      carZ -= overshoot * directionX >> 8;
      int yaw = carYaw;
      if (yaw > 131072) {
        yaw -= 262144;
      }
      int trackYaw = (trackData[segment + 4] & 0xffff) << 3;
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
        correction = 65536;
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
        clearBarriers(damage);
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
    if (obstacleId >= 0 && absolute(carX - obstacleX) < 384 && obstacleZ - carZ < 512 && obstacleZ - carZ > -64) {
      int impact = speed - obstacleImpact >> 2;
      if (impact < 8192) {
        impact = 8192;
      }
      pushVelocity = (impact >> 8) * (obstacleX - carX) >> 5;
      speed -= impact;
      obstacleImpact += impact;
      if (!effectsDisabled) {
        updateBestCourse(227, 25, 20);
      }
      vibrate2(1000L);
    }
    if (secondObstacleId >= 0 && absolute(carX - secondObstacleX) < 384 && secondObstacleZ - carZ < 512 && secondObstacleZ - carZ > -64) {
      int impact = speed - secondObstacleImpact >> 2;
      if (impact < 8192) {
        impact = 8192;
      }
      pushVelocity = (impact >> 8) * (secondObstacleX - carX) >> 5;
      speed -= impact;
      secondObstacleImpact += impact;
      if (!effectsDisabled) {
        updateBestCourse(227, 25, 20);
      }
      vibrate2(1000L);
    }
    if (previousZone != zone && zone == 2 && segmentsPassed > 1000) {
      hideMessage(raceElements, messagePanelIndex);
      showHudById(raceElements, 700);
    }
    previousZone = zone;
    if (resetPending) {
      resetPending = false;
      if (!keepResults) {
        resultGrid = new int[4][5];
        firstCoinFlip = LeMansMidletMerged.nextRandom(65536) > 32768;
        secondCoinFlip = LeMansMidletMerged.nextRandom(65536) > 32768;
        resultRow = 0;
        resultColumn = 0;
      }
      // keepResults spares the result grid for one reset only.
      keepResults = false;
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
      int[] indices = layoutIndices(raceElements, 244);
      damageBarIndex = indices[3];
      resultPanelIndex = indices[0];
      autoPilot = false;
      if (tyreWear == 0) {
        tyreWear = 1024;
      }
      raceElements[damageBarIndex + 7] = tyreWear * (resourceTable[685] & 0xffff) >> 16;
      resetTable = LeMansMidletMerged.loadShortTable(138);
      resetFrames = LeMansMidletMerged.loadShortTable(139);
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
      int sound = engineSounds[selections[1]];
      int carScreenX = raceElements[carSpriteIndex + 1];
      int carScreenY = raceElements[carSpriteIndex + 2];
      int elementId = createPositionedElement(raceElements, carScreenX, carScreenY, 0, steerFrames[4] + 10, sound, 917761, 1);
      createPositionedElement(raceElements, 0, 0, elementId, 4, sound, 917761, 1);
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
    updateCarPosition();
    clampSegmentTimes();
    updateOpponentPosition();
  }

  /**
   * Damage 128 hides the car element 28 ints on, and damage 384 hides the one 14 ints on. Each
   * also restarts debris, so every hit past 128 restarts it.
   */
  public void clearBarriers(int damageLevel) {
    if (damageLevel >= 128) {
      raceElements[carSpriteIndex + 28 + 4] = 0;
      debrisTimer = 0;
    }
    if (damageLevel >= 384) {
      raceElements[carSpriteIndex + 14 + 4] = 0;
      debrisTimer = 0;
    }
  }

  public void updateMenu(long elapsed, int state, long keysHeld, long keysPressed) {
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

  public void showMessage(int[] elements, String s) {
    if (messageTimer >= 0) {
      return;
    }
    messageTimer = 0;
    setText(elements, messageIndex, s);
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
}
