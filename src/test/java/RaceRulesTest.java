/*
 * Checks the race rules by calling GameScreen methods directly on one race that is set up once for
 * the class and held in its pause menu. The race tests hold the screen's lock while they set
 * statics and call, so they never interleave with other code locked on the same screen. place puts
 * the car on a chosen record and restores the setup's counters, so each case starts from the same
 * state.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a race rests on, run on a race loaded from the game's data and held in its pause menu. */
public class RaceRulesTest {
    static GameScreen g;
    /**
     * The counters as they stood right after the race started; they are copied back so one test's
     * edits don't reach the next.
     */
    static int[] counters;

    @BeforeClass
    public static void race() throws Exception {
        RaceFixture.begin();
        RaceFixture.newRace();
        // -6 opens the pause menu, block 276, as in SaveQuitTest.
        Emu.press(RaceFixture.m, -6);
        RaceFixture.menu(276);
        g = RaceFixture.g;
        counters = GameScreen.counters.clone();
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stop(RaceFixture.m);
    }

    /** The car standing on the centre of record r, facing along it, alone on the track. */
    static void place(int r) {
        // Each record is 9 shorts, so segment is a short index: record 20 starts at 180.
        int seg = r * 9;
        GameScreen.segment = seg;
        // Stored words are scaled up: x and z by 32 (a stored 32 is 1024) and the heading by 8, so
        // a full turn of heading is 262144.
        GameScreen.carX = GameScreen.trackRecords[seg] << 5;
        GameScreen.carZ = GameScreen.trackRecords[seg + 2] << 5;
        GameScreen.carYaw = GameScreen.trackRecords[seg + 4] << 3;
        GameScreen.racePosition = 1;
        // No rival is on the track, and the cooldown cannot run out, so none spawns during a case.
        GameScreen.obstacleId = GameScreen.secondObstacleId = -1;
        GameScreen.cooldown = Integer.MAX_VALUE;
        GameScreen.steering = GameScreen.drift = GameScreen.driftAngle = GameScreen.tyreWear = 0;
        g.autoPilot = false;
        System.arraycopy(counters, 0, GameScreen.counters, 0, counters.length);
    }

    /** The rule: the car's acceleration times the gear's torque at the speed band, less a quarter of the damage. */
    static int push(int gear, int speed, int damage) {
        int car = GameScreen.counters[1];
        // Row gear*16, column speed>>13: each gear has 16 bands of 8192 speed. The damage factor
        // is 256 - damage/4, so 0 gives 256 and 512 gives 128, half the push. * binds tighter than
        // >>, so the whole product is divided by 65536.
        return GameScreen.carAcceleration[car] * (GameScreen.torqueTable[(gear << 4) + (speed >> 13)] * (256 - (damage >> 2))) >> 16;
    }

    @Test
    public void updateCarAcceleratesByTheGearTableAndShifts() {
        synchronized (g) {
            place(20);
            GameScreen.speed = GameScreen.gear = GameScreen.throttle = GameScreen.damage = 0;
            // 0x40000 is UP, the bit getKeyMask gives key -1 in RulesTest; one tick sets the
            // throttle to 256 and adds one push.
            g.updateCar(40, 0x40000, 0x40000);              // UP
            assertEquals(256, GameScreen.throttle);
            assertEquals(push(0, 0, 0), GameScreen.speed);
            g.updateCar(40, 0, 0);                          // the throttle stays on
            assertEquals(2 * push(0, 0, 0), GameScreen.speed);
            place(20);
            GameScreen.speed = 0;
            GameScreen.damage = 512;                        // a wrecked car pushes half as hard
            g.updateCar(40, 0, 0);
            assertEquals(push(0, 0, 0) / 2, GameScreen.speed, 1);
            // Finds the first band where first gear has zero torque; the scan assumes the table
            // holds such a zero.
            int band = 0;
            while (GameScreen.torqueTable[band] != 0) band++;
            place(20);
            GameScreen.damage = 0;
            GameScreen.speed = band << 13;                  // first gear has no more push here
            g.updateCar(40, 0, 0);
            assertEquals(1, GameScreen.gear);
            assertEquals(band << 13, GameScreen.speed);     // the shifting tick adds nothing
            place(20);
            GameScreen.gear = 3;
            GameScreen.speed = 8192;                        // a lower gear pushes harder: shift down
            g.updateCar(40, 0, 0);
            assertEquals(2, GameScreen.gear);
            place(20);
            GameScreen.speed = 200000;
            g.updateCar(40, 0x80000, 0x80000);              // DOWN: the throttle goes off, then brakes
            assertEquals(0, GameScreen.throttle);
            assertEquals(131071, GameScreen.speed);
            // '7' (0x80) sets the throttle to -10, which is scaled by 2900>>8: -29000>>8 rounds
            // down to -114, so speed ends at 130957.
            g.updateCar(40, 0x80, 0);                       // '7'
            assertEquals(-10, GameScreen.throttle);
            assertEquals(131071 + (-10 * 2900 >> 8), GameScreen.speed);
        }
    }

    @Test
    public void projectVertexMeasuresAlongAndAcrossARecord() {
        synchronized (g) {
            for (int r : new int[] { 0, 20, 40, 100, 170 }) {
                int seg = r * 9;
                // The heading in radians, 262144 to a turn; sin gives the x part and cos the z
                // part of the record's direction.
                double h = (GameScreen.trackRecords[seg + 4] << 3) * Math.PI * 2 / 262144;
                int x = GameScreen.trackRecords[seg] << 5, z = GameScreen.trackRecords[seg + 2] << 5;
                // A point 1000 ahead projects to -1000: projectOntoSegment returns the distance
                // along the record, negative ahead, and leaves the sideways offset in
                // lateralOffset. Delta 15 covers the truncated offsets.
                assertEquals(-1000, g.projectOntoSegment(x + (int) (1000 * Math.sin(h)), z + (int) (1000 * Math.cos(h)), seg), 15);
                assertEquals(0, GameScreen.lateralOffset, 15);
                // A point 500 to the right at a right angle has no distance along the record, and
                // its lateralOffset is -500.
                g.projectOntoSegment(x + (int) (500 * Math.cos(h)), z - (int) (500 * Math.sin(h)), seg);   // to the right
                assertEquals(0, GameScreen.probeResult, 15);
                assertEquals(-500, GameScreen.lateralOffset, 15);
            }
        }
    }

    @Test
    public void interpolateTrackBlendsHeightAndPitch() {
        synchronized (g) {
            short[] track = GameScreen.trackRecords;
            try {   // two records 1024 apart along z: heights 0 and 320, pitches 0 and 8000
                // Word 1 is height (10 becomes 320), word 2 is z (32 becomes 1024), word 3 is
                // pitch (1000 becomes 8000); record 0 is all zero.
                GameScreen.trackRecords = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 32, 1000, 0, 0, 0, 0, 0 };
                assertEquals(0, g.interpolateTrack(0, 0, 0));
                assertEquals(0, GameScreen.currentSurface);
                assertEquals(160, g.interpolateTrack(0, 512, 0));
                assertEquals(4000, GameScreen.currentSurface);
                assertEquals(320, g.interpolateTrack(0, 1024, 0));
                assertEquals(8000, GameScreen.currentSurface);
                // Shifted, 32700 is 261600 and 100 is 800; the short way between them is +1344
                // across 262144, and three quarters of it at z 768 gives 262608, wrapped to 464.
                GameScreen.trackRecords[3] = 32700;            // across the zero of the circle, the short way
                GameScreen.trackRecords[12] = 100;
                g.interpolateTrack(0, 768, 0);
                assertEquals(262608 - 262144, GameScreen.currentSurface);
                // The other way: 800 - 1008 = -208, wrapped to 262144 - 208.
                GameScreen.trackRecords[3] = 100;
                GameScreen.trackRecords[12] = 32700;
                g.interpolateTrack(0, 768, 0);
                assertEquals(262144 - 208, GameScreen.currentSurface);
            } finally {
                // Puts the game's track back even when an assertion fails.
                GameScreen.trackRecords = track;
            }
        }
    }

    @Test
    public void rivalsSpawnAheadAndFollowThePathNodes() {
        synchronized (g) {
            int[] path = GameScreen.pathData;
            place(30);
            // The car stands on record 30 with 50 records passed and the spawn wait over, so a
            // rival spawns at once.
            GameScreen.cooldown = 0;
            GameScreen.segmentsPassed = 50;
            GameScreen.speed = 0;
            g.initObstaclePosition();
            // The rival starts on record 66, 16 past the 50 passed, wrapped by the track's length.
            int seg = 66 * 9 % GameScreen.trackRecords.length;
            assertEquals(GameScreen.trackRecords[seg] << 5, GameScreen.obstacleX);
            assertEquals(GameScreen.trackRecords[seg + 2] << 5, GameScreen.obstacleZ);
            int node = GameScreen.obstacleId;
            // Path nodes are 4 ints each; path[node + 3] is the step to the next node.
            assertEquals(0, node % 4);
            assertTrue(-g.projectOntoSegment(path[node], path[node + 1], seg) > 0);
            // dirX and dirY form a unit vector at 256 = 1.0, so their squares sum to 65536.
            assertEquals(65536, GameScreen.dirX * GameScreen.dirX + GameScreen.dirY * GameScreen.dirY, 1500);
            assertTrue(GameScreen.obstacleSpeed <= 24576);
            GameScreen.segmentsPassed += 8;                 // the player has come near
            // Up to 200 updates run until the rival reaches its node; each must bring it nearer
            // while it still heads there, and obstacleSegment stays at most 16 past
            // segmentsPassed.
            for (int i = 0; i < 200 && GameScreen.obstacleId == node; i++) {
                int x = GameScreen.obstacleX, z = GameScreen.obstacleZ;
                g.updateObstaclePosition();
                if (GameScreen.obstacleId == node)          // heading for the node
                    assertTrue(Math.abs(path[node] - GameScreen.obstacleX) + Math.abs(path[node + 1] - GameScreen.obstacleZ)
                            < Math.abs(path[node] - x) + Math.abs(path[node + 1] - z));
                assertTrue(GameScreen.obstacleSegment - GameScreen.segmentsPassed <= 16);
            }
            assertEquals((node + path[node + 3]) % path.length, GameScreen.obstacleId);
            GameScreen.segmentsPassed = GameScreen.obstacleSegment + 1;    // passed: it drops out and waits
            g.updateObstaclePosition();
            assertEquals(-1, GameScreen.obstacleId);
            // A rival that has been passed leaves a wait between 80<<8 and 160<<8.
            assertTrue(GameScreen.cooldown >= 80 << 8 && GameScreen.cooldown < 160 << 8);
            int wait = GameScreen.cooldown;
            GameScreen.speed = 100 << 8;
            g.updateObstaclePosition();
            // The wait shrinks by speed>>8 per update: speed 25600 takes off 100.
            assertEquals(wait - 100, GameScreen.cooldown);
            assertEquals(-1, GameScreen.obstacleId);
        }
    }

    @Test
    public void clampSegmentTimesKeepsTheRivalsApart() {
        synchronized (g) {
            int[] gaps = GameScreen.rivalGaps;
            int n = gaps.length;
            GameScreen.rivalProgress = new int[n];
            Arrays.fill(GameScreen.rivalProgress, 1);
            GameScreen.rivalProgress[0] = 1 << 20;              // far enough ahead already
            GameScreen.rivalProgress[n - 3] = 0;                // none there
            // keepRivalGaps keeps each place at least rivalGaps[i] ahead of the next and turns a 0
            // into -1: b[n-1] stays 1, b[n-2] rises to 1 + gaps[n-2], b[n-3] becomes -1, and b[0],
            // already far ahead, is left alone.
            g.keepRivalGaps();
            int[] b = GameScreen.rivalProgress;
            assertEquals(1, b[n - 1]);
            assertEquals(1 + gaps[n - 2], b[n - 2]);
            assertEquals(-1, b[n - 3]);
            assertEquals(gaps[n - 4] - 1, b[n - 4]);         // one gap on from the empty place's -1
            for (int i = 1; i < n - 4; i++)
                assertEquals(b[i + 1] + gaps[i], b[i]);
            assertEquals(1 << 20, b[0]);
        }
    }

    @Test
    public void saveSlotAndLoadSlotRoundTrip() throws Exception {
        synchronized (g) {
            int[] c = GameScreen.counters;
            int n = GameScreen.rivalGaps.length;
            // Distinct values, 100 + i and -1000 - i, so a swapped or shifted int shows.
            for (int i = 0; i < c.length; i++) c[i] = 100 + i;
            GameScreen.rivalProgress = new int[n];
            for (int i = 0; i < n; i++) GameScreen.rivalProgress[i] = -1000 - i;
            g.saveSlot(0);
            int[] s = RaceFixture.slot(0);
            // All counters, then one int per rival place, after the byte 17.
            assertEquals(c.length + n, s.length);
            assertArrayEquals(c, Arrays.copyOf(s, c.length));
            Arrays.fill(c, 0);
            GameScreen.rivalProgress = null;
            assertTrue(g.loadSlot(0));
            assertArrayEquals(Arrays.copyOf(s, c.length), c);
            assertArrayEquals(Arrays.copyOfRange(s, c.length, s.length), GameScreen.rivalProgress);
            byte[] b = Emu.savedBlock(0);
            Arrays.fill(c, 0);
            RaceFixture.m.setBlock(0, Arrays.copyOf(b, 1 + 7 * 4 + 2), false);   // short: 7 counters and a half
            // loadSlot fails, yet the counters read before the end stay: counter 6 holds 106 and
            // counter 7 is untouched.
            assertFalse(g.loadSlot(0));
            assertEquals(106, c[6]);
            assertEquals(0, c[7]);
            // A leading byte other than 17 fails before any counter is read.
            b[0] = 16;
            Arrays.fill(c, 0);
            RaceFixture.m.setBlock(0, b, false);
            assertFalse(g.loadSlot(0));
            assertEquals(0, c[0]);
            RaceFixture.m.setBlock(0, null, false);
            assertFalse(g.loadSlot(0));
            System.arraycopy(counters, 0, c, 0, c.length);
        }
    }

    @Test
    public void nextRandomStaysBelowItsBound() {
        // An 81st bucket catches any result equal to the bound; 2^20 draws must reach each of
        // 0..79.
        int[] seen = new int[81];
        for (int i = 0; i < 1 << 20; i++) seen[LeMansMidletMerged.nextRandom(80)]++;
        assertEquals(0, seen[80]);
        for (int i = 0; i < 80; i++) assertTrue(seen[i] > 0);
        // With a bound past 16 bits, no result reaches it either.
        for (int i = 0; i < 1000; i++) assertEquals(0, LeMansMidletMerged.nextRandom(6553600) / 6553600);
    }

    @Test
    public void sinFixedAndCosFixedFollowTheCircle() {
        for (int a = -11520; a <= 11520; a += 5) {    // 5760 a turn, 1024 = 1.0
            double r = a * Math.PI * 2 / 5760;
            // Two turns each way in steps of 5, each within 2 of the true value scaled by 1024.
            assertEquals("sin " + a, 1024 * Math.sin(r), g.sinFixed(a), 2);
            assertEquals("cos " + a, 1024 * Math.cos(r), g.cosFixed(a), 2);
        }
    }
}
