import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements
        PlayerListener, Runnable, CommandListener {

    int stateId;
    public LeMansMidletMerged midlet;
    public int[] carStates;
    public int[] carSpeeds;
    public int cameraX2;
    public int cameraZ;
    protected boolean running = true;
    int tickCount;
    int subState;
    boolean paused = false;
    protected long lastTime;
    boolean blocked;
    boolean dirty;
    public int score;
    long elapsed;
    public int menuIndex;
    protected int nextState;
    int selectedIndex = -1;
    boolean repaintPending;

    // =========================================================================
    // STRING TABLE
    // =========================================================================
    // storeText(String[] lines) кладёт массив строк в labels[] (глобальный пул
    // строк), занимая первый подходящий свободный диапазон; при нехватке места
    // пул расширяется. Возвращает индекс первой строки.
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
        int el = allocBlock(list, 590080);
        list[el + 1] = x;
        list[el + 2] = y;
        return el;
    }

    // выравнивание элемента относительно опорной точки / экрана по флагам anchor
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

    // выравнивание элемента относительно другого элемента target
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
        loadResource(resId, 0);
        int el = allocBlock(list, type);
        list[el + 6] = resId;
        switch (type) {
            case 852256:
                list[el] = 852256;
                list[el + 4] = flags;
                // For 852256 the size comes from the high halves of two palette words. For 917761
                // and 917762 it comes from the low and high halves of a single word.
                list[el + 7] = palette[resId + 4] >> 16;
                list[el + 8] = palette[resId + 6] >> 16;
                list[el + 11] = palette[resId + 7];
                break;
            case 917761:
            case 917762:
                list[el] = type;
                list[el + 4] = flags;
                list[el + 7] = palette[resId + 4] & 0xffff;
                list[el + 8] = palette[resId + 4] >> 16;
                list[el + 12] = palette[resId + 5];
                list[el + 13] = palette[resId + 7];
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
        list[element + 1] = x;
        list[element + 2] = y;
        list[element + 9] = frame;
        list[element + 5] = parent;
        return element;
    }

    // обнуляет элементы списка начиная со start, освобождая их ресурсы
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
                    releaseText(list[ptr + 11], list[ptr + 12]);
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
    // Обход списка элементов. Каждый элемент: тип, x, y, ..., флаги,
    // смещение родителя (его x/y добавляются к своим), id ресурса, ширина, высота,
    // далее поля, зависящие от типа.
    void paintElements(Graphics g, int[] list) {
        int active = 1;
        if (list != null) {
            int ptr = 1;
            while (active != 0) {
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
                int transformOffset = list[ptr++] + 1;
                if (transformOffset > 1) {
                    tx += list[transformOffset++];
                    ty += list[transformOffset];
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
                            paintCustom(g);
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
                                    + frameOffsets[set][(index << 1) + 1], 20);
                        }
                        continue;
                    }
                    case 917762: {
                        int index = list[ptr++];
                        ptr++;
                        int shift = list[ptr++];
                        ptr++;
                        int pan = list[ptr++];
                        int x = tx >> shift;
                        int y = ty >> shift;
                        if ((flags & 1) != 0) {
                            if ((flags & 0x20) != 0) {
                                // повторяющийся по горизонтали фон
                                int panX = -x;
                                if (panX > 0) {
                                    panX = 0 - panX;
                                }
                                // The horizontal tile starts at -|x| and repeats every w pixels up
                                // to 240 wide. w must be positive, or this loop never ends.
                                do {
                                    g.drawImage(images[pan][index], panX
                                            + frameOffsets[pan][index << 1], y
                                            + frameOffsets[pan][(index << 1) + 1], 20);
                                    panX += w;
                                } while (panX < 240);
                                continue;
                            }
                            g.drawImage(images[pan][index], x + frameOffsets[pan][index << 1], y
                                    + frameOffsets[pan][(index << 1) + 1], 20);
                        }
                        continue;
                    }
                    case 917764:
                        if ((flags & 1) != 0) {
                            int col = list[ptr++];
                            int font = list[ptr++];
                            int li = list[ptr++];
                            int nStr = list[ptr++];
                            int halign = list[ptr++];
                            // The do-while draws a row even when the count is 0. Null rows are
                            // skipped but still advance ty by a line.
                            do {
                                String row = labels[li++];
                                if (row != null) {
                                    g.setColor(col);
                                    drawText(font, g, row, tx, ty, halign & 0x3F);
                                }
                                ty += getTextHeight(font);
                            } while (--nStr > 0);
                            continue;
                        }
                        // The block is hidden, so its five text fields are skipped unread.
                        ptr += 5;
                        continue;
                    default:
                        frameIndex++;
                        active = 0;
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
        bindMidlet(m);
    }

    // =========================================================================
    // SCREEN SETUP / RELEASE
    // =========================================================================
    // setupScreen — заполняет таблицы sin/cos (256 шагов) и размеры экрана.
    final void setupScreen(int w, int h) {
        int i = 0;
        int a = 0;
        for (; i < 256; i++) {
            // a advances 90 per step, and a >> 4 spans 0..1434, so the 256 entries cover one
            // quarter turn. The >> 2 rescales 1024 to 256; for example, i = 128 gives
            // sinFixed(720) >> 2 = 181.
            sinTable[i] = (sinFixed(a >> 4) >> 2);
            cosTable[i] = (cosFixed(a >> 4) >> 2);
            a += 90;
        }
        // These set the quarter-turn endpoints to exact values; index 256 lies outside the loop.
        sinTable[256] = 256;
        cosTable[256] = 0;
        sinTable[0] = 0;
        cosTable[0] = 256;
        screenWidth = w;
        screenHeight = h;
        centerX = w >> 1;
        bottomBound = h - 64;
        bgSpriteIndex = 0;
        hudSpriteIndex = 0;
    }

    final void setCenter(int x, int z) {
        centerX = x;
        bottomBound = z;
    }

    final void setupHud(int headerSize, int footerSize) {
        headerOffset = headerSize;
        footerOffset = footerSize;
        hudSprite = allocBlock(displayList, 655618);
        displayList[hudSprite + 7] = 240;
        displayList[hudSprite + 8] = 320;
        // Slot 9 is what paintElements reads as the rectangle colour, so headerSize becomes the
        // fill colour until updateSpriteLayout replaces it with footerOffset.
        displayList[hudSprite + 9] = headerOffset;
        displayList[hudSprite + 4] = 1;
    }

    final void setDisplayList(int[] newList) {
        displayList = newList;
    }

    final void releaseAll() {
        unload(hudSpriteIndex, true);
        unload(bgSpriteIndex, true);
        if (cameraState != null) {
            // cameraState holds 14 ints per entry, with the resource id in slot 7.
            for (int i = 0; i < listSize; i += 14)
                unload(cameraState[i + 7], true);
        }
        listSize = 0;
        spriteOffsets = null;
        spriteIds = null;
        pathData = null;
        heightMap = null;
        shapeTable = null;
        spriteOffsets = null;
        spriteIds = null;
        displayList = null;
        cameraState = null;
        extraList = null;
    }

    public void prepareTrack() {
        if (sinTable == null)
            return;
        updateTrig();
        System.gc();
        resetDragOffsets();
        int pos = distance;
        int segsDone = 0;
        while (segsDone < 18) { // 18 сегментов трассы вперёд
            emitTrackSegment(pos, 0);
            pos += 9; // один сегмент занимает 9 ячеек
            if (pos >= heightMap.length)
                pos -= heightMap.length;
            segsDone++;
        }
        // This wraps only once, so distance must already be less than heightMap.length.
        mapPosB = distance + 9 * 18;
        if (mapPosB >= heightMap.length)
            mapPosB -= heightMap.length;
    }

    // ставит камеру в точку и отодвигает её назад вдоль направления взгляда
    final void setCameraPosition(int x, int y, int z, int dist) {
        camX = x;
        camY = y;
        camZ = z;
        // Only the horizontal part of the pull-back is spread over x and z; the pitch part moves
        // y.
        int back = camCosPitch * dist >> 8;
        camX -= camSinYaw * back >> 8;
        camY -= camSinPitch * back >> 8;
        camZ -= camSinRoll * back >> 8;
    }

    // синус в фиксированной точке: полный оборот = 5760, 1.0 = 1024 (ряд Тейлора)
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

    // косинус в фиксированной точке: полный оборот = 5760, 1.0 = 1024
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
        short accumA = 0;
        short accumB = 0;
        short accumC = 0;
        // Any read failure is swallowed, leaving the arrays partly zero-filled. If the stream
        // could not be opened, close throws and is caught in the same way.
        try {
            System.gc();
            trkStream = LeMansMidletMerged.openDataById(128);
            int numSegments = trkStream.readShort();
            // --- Heightmap ---
            System.gc();
            heightMap = new short[(numSegments) * 9 / 1];
            int segsRemaining = numSegments;
            int heightmapIdx = 0;
            while (segsRemaining > 0) {
                // The first three fields are stored as deltas and accumulated in shorts, which
                // wrap in 16 bits. The other six fields are stored as they are.
                accumA += trkStream.readShort();
                accumB += trkStream.readShort();
                accumC += trkStream.readShort();
                heightMap[heightmapIdx++] = accumA;
                heightMap[heightmapIdx++] = (short) (accumB >> 0);
                heightMap[heightmapIdx++] = accumC;
                short burst = trkStream.readShort();
                heightMap[heightmapIdx++] = burst;
                heightMap[heightmapIdx++] = trkStream.readShort();
                heightMap[heightmapIdx++] = trkStream.readShort();
                heightMap[heightmapIdx++] = trkStream.readShort();
                heightMap[heightmapIdx++] = trkStream.readShort();
                heightMap[heightmapIdx++] = trkStream.readShort();
                segsRemaining--;
            }
            // --- Paths ---
            int numPathEntries = trkStream.readShort();
            pathData = new int[numPathEntries * 4];
            try {
                int segsRemaining2 = numPathEntries;
                int pathIdx = 0;
                while (segsRemaining2 > 0) {
                    // Path x and y are scaled by 32 to match heightMap << 5 world units, and y is
                    // negated.
                    pathData[pathIdx++] = trkStream.readShort() << 5;
                    pathData[pathIdx++] = -trkStream.readShort() << 5;
                    pathData[pathIdx++] = trkStream.readShort();
                    pathData[pathIdx++] = trkStream.readShort();
                    segsRemaining2--;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
        try {
            trkStream.close();
            Object trkStreamWrapper = null;
            System.gc();
        } catch (Exception e) {
        }
        spriteOffsets = LeMansMidletMerged.readIntArray(75);
        spriteIds = LeMansMidletMerged.readIntArray(76);
    }

    // проекция мировой точки на экран: projX/projY, глубина и масштаб
    public static void setViewTransform(int worldX, int worldY, int worldZ) {
        int dx = worldX - camX;
        int dy = worldY - camY;
        int dz = worldZ - camZ;
        int rx = ((dz * camSinYaw) - (dx * camSinRoll)) >> 8;
        int ry = ((dz * camSinRoll) + (dx * camSinYaw)) >> 8;
        int px = rx * 64;
        int py = (((dy * camCosPitch) - (ry * camSinPitch)) >> 8) * 64;
        int pz = (((dy * camSinPitch) + (ry * camCosPitch)) >> 8) * 64;
        int tmp = py;
        // 65280 + pz is the distance to the projection plane. A non-positive value is reflected to
        // 65536 - depth, so the divide below never sees zero. At pz = 0, oneOverZ = 16777216 /
        // 65280 = 257, and rx = 100 lands 25 pixels left of centerX.
        int depth = 65280 + pz;
        if (depth <= 0)
            depth = 65536 - depth;
        int oneOverZ = 16777216 / depth;
        projX = centerX - ((px * oneOverZ) >> 16);
        projY = bottomBound - ((tmp * oneOverZ) >> 16);
        projDepth = pz >> 8;
        projScale = oneOverZ;
    }

    // расставляет фоновые слои (небо, горизонт, флаги) по текущей камере
    final void updateSpriteLayout() {
        final int fpUnit = 4096;
        int depth = fpUnit * camSinPitch;
        int depth2 = 65280 + fpUnit;
        if (depth2 <= 0)
            depth2 = 65536 - depth2;
        // The depth here is a constant 69376, so oneOverZ is 241. With camSinPitch = 256, projY =
        // bottomBound + (4096 * 256 * 241 >> 22) = bottomBound + 60.
        int oneOverZ = 16777216 / depth2;

        projY = bottomBound + ((depth * oneOverZ) >> 22);

        int centerBarH = projY - displayList[frameCounter + 8];
        int skyX = displayList[frameCounter + 7] * (cameraX >> 9);
        displayList[frameCounter + 1] = skyX >> 8;
        displayList[frameCounter + 2] = centerBarH;

        // This layer scrolls at half the rate of the others (cameraX >> 10 instead of >> 9), which
        // gives the parallax.
        skyX = displayList[overlaySceneIndex + 7] * (cameraX >> 10);
        displayList[overlaySceneIndex + 1] = skyX >> 8;
        displayList[overlaySceneIndex + 2] = centerBarH
                - displayList[overlaySceneIndex + 8];
        displayList[hudSceneIndex + 1] = 0;
        displayList[hudSceneIndex + 2] = 0;
        displayList[hudSceneIndex + 8] = centerBarH
                + (displayList[frameCounter + 8] >> 2);
        displayList[hudSceneIndex + 4] = 1;

        int borderX = displayList[bgSceneIndex + 7] * (cameraX >> 9);
        int centerH = projY - displayList[bgSceneIndex + 8];
        displayList[bgSceneIndex + 1] = borderX >> 8;
        displayList[bgSceneIndex + 2] = centerH;

        int flagX;
        // The start is stepped right by one background width at a time until the flag is no longer
        // fully off the left edge. The background width must be positive, or the loop never ends.
        for (flagX = 259 - (borderX >> 8); flagX < -displayList[counter2 + 7];
                flagX += displayList[bgSceneIndex + 7]) {
        }
        displayList[counter2 + 1] = flagX;
        displayList[counter2 + 2] = centerH + 0;
        displayList[counter2 + 4] = 1;

        int rightFlagX;
        for (rightFlagX = 303 - (borderX >> 8); rightFlagX < -displayList[rightFlagSprite + 7];
                rightFlagX += displayList[bgSceneIndex + 7]) {
        }
        displayList[rightFlagSprite + 1] = rightFlagX;
        displayList[rightFlagSprite + 2] = centerH + 7;
        displayList[rightFlagSprite + 4] = 1;

        // Flag frames advance only on every fourth paint, because frameIndex is counted in
        // paintElements. The two sprites cycle through 3 and 5 frames respectively.
        if ((frameIndex & 3) == 0) {
            int frame = displayList[counter2 + 9];
            if (++frame >= 3)
                frame = 0;
            displayList[counter2 + 9] = frame;
            frame = displayList[rightFlagSprite + 9];
            if (++frame >= 5)
                frame = 0;
            displayList[rightFlagSprite + 9] = frame;
        }

        int horizon = projY;
        // The HUD rectangle now fills from the horizon to the bottom of the 320-pixel screen in
        // the footer colour.
        displayList[hudSprite + 2] = horizon;
        displayList[hudSprite + 8] = 320 - horizon;
        displayList[hudSprite + 9] = footerOffset;
        displayList[hudSprite + 4] = 1;
    }

    public int projectVertex(int x, int y, int z) {
        // z is a heightMap record index, a multiple of 9. Only fields 0 and 2 are used, so the
        // test is planar. The results are the offset across the segment and the distance along its
        // heading.
        int vx = (heightMap[z + 0] << 5) - x;
        int vy = (heightMap[z + 2] << 5) - y;
        setCameraYawTrig((heightMap[z + 4] & 0xffff) << 3);
        lateralOffset = ((((cosAngle * vx)) - ((sinAngle * vy))) >> 8);
        probeResult = ((((sinAngle * vx)) + ((cosAngle * vy))) >> 8);
        objIndex = z;
        return probeResult;
    }


    public boolean testVisible(int px, int py, int sinY, int cosY, int vx,
                               int vy, int maxHalf) {
        int dx = vx - px;
        int dy = vy - py;
        int cz = ((((dx * cosY)) - ((dy * sinY))) >> 8);
        int cx = ((((dx * sinY)) + ((dy * cosY))) >> 8);
        // Results are stored only on success; on failure the previous probeResult and
        // lateralOffset are kept.
        if (cx > 0 && cz > -maxHalf && cz < maxHalf) {
            probeResult = cx;
            lateralOffset = cz;
            return true;
        }
        return false;
    }

    // добавляет в кольцевой буфер drawCommands 11 объектов (по 4 ячейки)
    // для сегмента трассы: 7 барьеров, 2 необязательных объекта и 2 столба
    public void emitTrackSegment(int heightmapIdx, int chunkIdx) {
        // Each segment writes 11 blocks of 4 ints, 44 in all, and the 792-int ring holds exactly
        // 18 of them, the count that prepareTrack emits.
        int segmentIdx = heightmapIdx / 9;
        int sx = heightMap[heightmapIdx + 0] << 5;
        int sy = heightMap[heightmapIdx + 1] << 5;
        int sz = heightMap[heightmapIdx + 2] << 5;
        int yaw = (heightMap[heightmapIdx + 4] & 0xffff) << 3;
        int type = 0;
        setCameraYawTrig(yaw);
        int clipOld;
        if (chunkIdx == 0) {
            if (dragY < 792)
                dragY += 44;
            clipOld = dragX;
            dragX += 44;
            if (dragX >= 792)
                dragX -= 792;
        } else {
            // Writes a segment before the buffered ones instead of after them. When the ring is
            // full (dragY == 792) this is dragX - 44, the newest block, which is overwritten;
            // dragX then steps back so the new block becomes the oldest.
            for (clipOld = dragX - dragY - 44; clipOld < 0; clipOld += 792)
                ;
            if (dragY >= 792) {
                dragX -= 44;
                if (dragX < 0)
                    dragX += 792;
            }
        }
        // Later rules override earlier ones, so segment 26 uses set 7 even though it lies in
        // 11..33. Each set is 7 consecutive entries of spriteIds and spriteOffsets.
        if (segmentIdx > 10 && segmentIdx < 34)
            type = 14;
        if (segmentIdx == 26)
            type = 7;
        if (segmentIdx >= 186)
            type = 21;
        if (segmentIdx == 366 || segmentIdx == 732)
            type = 28;
        for (int i = 0; i < 7; ++i) {
            drawCommands[clipOld++] = 0x8000000 | spriteIds[type + i];
            drawCommands[clipOld++] = sx - ((spriteOffsets[type + i] * cosAngle) >> 8);
            drawCommands[clipOld++] = sy;
            drawCommands[clipOld++] = sz + ((spriteOffsets[type + i] * sinAngle) >> 8);
        }
        int col = (heightMap[heightmapIdx + 5] & 0xffff);
        if (col != 0) {
            int strip = heightMap[heightmapIdx + 6];
            col = (col) | 0x48000000;
            drawCommands[clipOld++] = (col);
            drawCommands[clipOld++] = (sx + ((strip * cosAngle) >> 8));
            drawCommands[clipOld++] = (sy);
            drawCommands[clipOld++] = (sz - ((strip * sinAngle) >> 8));
        } else {
            // An absent object only zeroes its id word; the other three ints keep whatever the
            // ring held before, so readers must test the first word.
            drawCommands[clipOld] = (0);
            clipOld += 4;
        }

        int fommId = (heightMap[heightmapIdx + 7] & 0xffff);
        if (fommId != 0) {
            int f = heightMap[heightmapIdx + 8];
            fommId = (fommId) | 0x48000000;
            drawCommands[clipOld++] = (fommId);
            drawCommands[clipOld++] = (sx + ((f * cosAngle) >> 8));
            drawCommands[clipOld++] = (sy);
            drawCommands[clipOld++] = (sz - ((f * sinAngle) >> 8));
        } else {
            drawCommands[clipOld] = (0);
            clipOld += 4;
        }

        fommId = 0x02000023;
        if ((segmentIdx & 1) != 0)
            fommId = 0x02000028;
        // This test is > 186, while the barrier set above switches at >= 186.
        if (segmentIdx > 186)
            fommId = 0x02000055;

        drawCommands[clipOld++] = (0x18000000 | fommId);
        // The two poles stand 2700 world units either side of the segment centre.
        drawCommands[clipOld++] = (sx + ((2700 * cosAngle) >> 8));
        drawCommands[clipOld++] = (sy);
        drawCommands[clipOld++] = (sz - ((2700 * sinAngle) >> 8));
        drawCommands[clipOld++] = (0x18000000 | fommId);
        drawCommands[clipOld++] = (sx + ((-2700 * cosAngle) >> 8));
        drawCommands[clipOld++] = (sy);
        drawCommands[clipOld++] = (sz - (((-2700) * sinAngle) >> 8));
    }

    public static int[] palette;
    public static Image[][] images;
    public static int[][] frameOffsets;
    static String[] labels;
    static int frameIndex;
    public static int frameCounter;
    public static int bgSceneIndex;
    public static int hudSceneIndex;
    public static int hudSprite;
    public static int overlaySceneIndex;
    public static int counter2;
    public static int rightFlagSprite;
    static int headerOffset;
    static int footerOffset;
    public static int distance = 0;
    public static int mapPosB = 0;
    public static int[] pathData;
    public static short[] heightMap;
    public static int[] shapeTable;
    public static int[] spriteOffsets;
    public static int[] spriteIds;
    public static int[] displayList;
    public static int[] cameraState;
    public static int[] extraList;
    public static int listSize;
    public static final int[] sinTable = new int[257];
    public static final int[] cosTable = new int[257];
    public static int camSinPitch, camSinYaw, camCosPitch, camSinRoll;
    public static int camX, camY, camZ;
    public static int cameraX, centerX, bottomBound;
    public static int screenWidth, screenHeight;
    static int bgSpriteIndex;
    static int hudSpriteIndex;
    public static int[] drawCommands = new int[792];
    public static int dragX = 0;
    public static int dragY = 0;
    public static int cosAngle, sinAngle;
    public static int projX;
    public static int projY;
    public static int projDepth, projScale;
    static int lateralOffset, probeResult, objIndex;

}
