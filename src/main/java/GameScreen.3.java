import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    int tickDelay;
    public LeMansMidletMerged midlet;
    public int[] data;
    public int viewWidth;
    public int viewHeight;
    public int viewX;
    public int viewY;
    protected boolean running = true;
    int mode;
    boolean dirty;
    public int state;
    long heldKeys;
    long lastTick;
    long elapsed;
    public int sessionFlags;
    public int lastBlockId;
    static GameScreen instance;
    private static Font[] fonts;
    private static int fontCount;
    private static String[] fontTexts;
    private static int textCount;
    // Resource descriptor table; each element starts at its index and holds type, resource id, flags, slots and a reference count.
    public static int[] palette;
    public static Image[][] images;
    public static int[][] frameOffsets;
    static String[] labels;
    static int frameIndex;
    static boolean[] enabledFrames = null;
    int pendingAction = -1;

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
        // While pendingAction is positive, each checkpoint passes its value to setVolume and
        // advances it by one. A value of -1 or 0 keeps these calls off.
        if (pendingAction > 0) {
            setVolume(pendingAction++);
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
            if (pendingAction > 0) {
                setVolume(pendingAction++);
            }
            for (int frame = 0; frame < count; frame++) {
                // This fires where 3 * frame is a multiple of count. With 30 frames that is frames
                // 0, 10 and 20; with 7 frames it is only frame 0.
                if (3 * frame % count == 0 && pendingAction > 0) {
                    setVolume(pendingAction++);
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
                            frames[frameCount] = decodeImage(frameWidth, frameHeight, 8, pixels,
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
        int slot = findFreeSlot2();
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
            frames[index] = decodeImage(scaledWidth >> 8, scaledHeight >> 8, 8, scaled, out, fadedPalette, 255, flags);
            index++;
            // Only flags 0x80 and 0x100 shrink width and height between steps. Without either,
            // every step keeps the full size and only the palette changes.
            if ((flags & 0x80) != 0) {
                scaledWidth -= stepX;
            }
            if ((flags & 0x100) != 0) {
                scaledHeight -= stepY;
            }
            if (scaledWidth < 1) {
                scaledWidth = 1;
            }
            if (scaledHeight < 1) {
                scaledHeight = 1;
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

    public void activate(LeMansMidletMerged merged) {
        bindMidlet(merged);
        instance = this;
    }

    public static void allocFonts(int count) {
        fonts = new Font[count];
        fontTexts = new String[count];
        fontCount = 0;
        textCount = 0;
    }

    /**
     * Font 0 or below uses the Graphics' current font. Only anchor bits 1 (HCENTER) and 8 (RIGHT)
     * move bitmap text; glyphs are always drawn top-left (20), with y moved by each glyph's own
     * offset. Every non-space character must be in the charset, because indexOf returning -1
     * indexes glyphs out of range.
     */
    public static void drawText(int font, Graphics graphics, String text, int x, int y, int anchor) {
        if (font <= 0) {
            graphics.drawString(text, x, y, anchor);
            return;
        }
        if ((palette[font + 3] & 0x100) == 0) {
            // After loadElement, +1 holds an index into fonts.
            graphics.setFont(fonts[palette[font + 1]]);
            graphics.drawString(text, x, y + 0, anchor);
            return;
        }
        // bitmap font: glyph images with the character set stored as text
        int slot = palette[font + 8];
        int fontFlags = palette[font + 3];
        int advance = palette[font + 5] & 0xffff;
        // The low half of +7 holds twice the space width; the high half holds the line height.
        int spaceWidth = (palette[font + 7] & 0xffff) >> 1;
        Image[] glyphs = images[slot];
        int[] offsets = frameOffsets[slot];
        String charset = fontTexts[palette[font + 6]];
        if ((anchor & 1) != 0) {
            x -= measureText(font, text) >> 1;
        }
        if ((anchor & 8) != 0) {
            x -= measureText(font, text);
        }
        for (int n = 0; n < text.length(); n++) {
            int width;
            if (text.charAt(n) != ' ') {
                int glyph = charset.indexOf(text.charAt(n));
                graphics.drawImage(glyphs[glyph], x, y + offsets[(glyph << 1) + 1], 20);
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
        if ((palette[font + 3] & 0x100) == 0) {
            return fonts[palette[font + 1]].stringWidth(text);
        }
        int total = 0;
        int slot = palette[font + 8];
        int fontFlags = palette[font + 3];
        int advance = palette[font + 5] & 0xffff;
        int spaceWidth = (palette[font + 7] & 0xffff) >> 1;
        Image[] glyphs = images[slot];
        String charset = fontTexts[palette[font + 6]];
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
        if ((palette[font + 3] & 0x100) == 0) {
            int height = palette[font + 7] >> 16;
            if (height < 0) {
                height = fonts[palette[font + 1]].getHeight();
            }
            return height;
        }
        return palette[font + 7] >> 16;
    }

    /**
     * Packs the Font.getFont arguments: face in bits 0x60, style in 0x07, size in 0x18. fonts must
     * still have room from allocFonts.
     */
    public static int createFont(int style) {
        fonts[fontCount] = Font.getFont(style & 0x60, style & 7, style & 0x18);
        return fontCount++;
    }

    /**
     * A bitmap font reads its charset from resource resourceId - 1. A system font overwrites +1
     * with its fonts index, so the resource id is gone after this. Bit 1 in +3 marks the element
     * loaded.
     */
    public void loadElement(int element, int extraFlags) {
        if (element < 0) {
            return;
        }
        int resourceId = palette[element + 1];
        int flags = palette[element + 3] | extraFlags;
        if ((flags & 0x100) != 0) {
            int slot = loadImageSet(resourceId, palette[element + 2], 1, flags);
            palette[element + 8] = slot;
            DataInputStream stream = LeMansMidletMerged.openDataById(resourceId - 1);
            try {
                fontTexts[textCount] = stream.readUTF();
                palette[element + 6] = textCount++;
                stream.close();
            } catch (Exception e) {
            }
        } else {
            palette[element + 1] = createFont(resourceId);
        }
        palette[element + 3] |= 1;
    }

    public void init() {
        allocImageSlots(80);
        palette = LeMansMidletMerged.readIntArray(251);
    }

    public static void allocImageSlots(int count) {
        frameOffsets = new int[count][];
        images = new Image[count][];
    }

    public static int findFreeSlot2() {
        for (int n = 0; n < images.length; n++) {
            if (images[n] == null) {
                return n;
            }
        }
        return -1;
    }

    public void reattach(LeMansMidletMerged merged) {
        activate(merged);
    }

    /**
     * Counts a reference at +9 on every call, even when already loaded, so each call needs a
     * matching unload. Bit 1 of the flags skips loading.
     */
    public void ensureLoaded(int element, int extraFlags) {
        if (element < 0) {
            return;
        }
        int type = palette[element];
        int resourceId = palette[element + 1];
        int flags = palette[element + 3] | extraFlags;
        palette[element + 9]++;
        if ((flags & 1) != 0) {
            return;
        }
        switch (type) {
            // The high half 0xA gives a 10-int descriptor. +6 holds the step count, and the slot
            // goes to both +7 and +8.
            case 655872: {
                // image set
                int slot = loadImageSet(resourceId, palette[element + 2], palette[element + 6], flags);
                palette[element + 3] |= 1;
                palette[element + 7] = slot;
                palette[element + 8] = slot;
                break;
            }
            case 655873:
                // font
                loadElement(element, extraFlags);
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
        int type = palette[element];
        int flags = palette[element + 3];
        if (palette[element + 9] >= 1) {
            int references = --palette[element + 9];
            if (force) {
                palette[element + 9] = 0;
                references = 0;
            }
            if (references > 0 || (flags & 1) == 0 || (flags & 4) != 0) {
                return;
            }
            switch (type) {
                case 655872: {
                    int slot = palette[element + 7];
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
                    palette[element + 7] = 0;
                    palette[element + 8] = 0;
                    palette[element + 3] = palette[element + 3] & ~1;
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
        int slot = palette[element + 7];
        return images[slot][frame];
    }

    public void setImage(int element, int frame, Image image) {
        ensureLoaded(element, 0);
        int slot = palette[element + 7];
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
        int resourceId = palette[element + 1];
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

    public void attachTo(LeMansMidletMerged merged) {
        reattach(merged);
    }

    void reset2() {
        frameIndex = 0;
    }

    // The upper 16 bits of the node type give the node's size in ints; nodes[0] holds the next free index.
    int allocBlock(int[] nodes, int type) {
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
            int node = allocBlock(nodes, type);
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
                    nodes[node + 7] = palette[element + 4] & 0xffff;
                    nodes[node + 8] = palette[element + 4] >> 16;
                    nodes[node + 12] = palette[element + 5];
                    nodes[node + 13] = palette[element + 7];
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

    int addSpriteNode(int[] nodes, int x, int y, int parent, int width, int height, int frame, int flags) {
        int node = allocBlock(nodes, 655618);
        nodes[node + 1] = x;
        nodes[node + 2] = y;
        nodes[node + 5] = parent;
        nodes[node + 7] = width;
        nodes[node + 8] = height;
        nodes[node + 9] = frame;
        nodes[node + 4] = flags;
        return node;
    }

    int addImageNode(int[] nodes, int x, int y, int parent, int width, int height, int flags) {
        int node = allocBlock(nodes, 590085);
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
        int node = allocBlock(nodes, 917764);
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
}
