import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    protected boolean running = true;
    public LeMansMidletMerged midlet;
    public int flags;
    public int blockArg;
    int mode;
    public int cameraX2;
    public int cameraY2;
    public int cameraZ;
    public int[] carStates;
    public int cameraYaw;
    public int[] hiScoreSlots;
    public int pageTable[];
    static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    static final byte[] pngIend = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    // PNG tRNS chunk
    static final byte[] pngTrns = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
    static GameScreen instance;
    public static int[] palette;
    public static Image[][] images;
    static GameScreen current = null;
    static String[] labels;
    static int frameIndex;
    public static boolean debug;
    public static int frameCounter;
    public static int bgSceneIndex;
    public static int hudSceneIndex;
    public static int hudSprite;
    public static int distance = 0;
    public static int[] cameraState;
    public static int listSize;
    public static int camSinPitch;
    public static int camSinYaw;
    public static int camCosPitch;
    public static int camSinRoll;
    public static int camX;
    public static int camY;
    public static int camZ;
    public static int cameraY;
    public static int cameraX;
    public static int centerX;
    public static int[] drawCommands = new int[792];
    public static int dragX = 0;
    public static int cosAngle;
    public static int sinAngle;
    public static int visibleCount = 0;
    public static int drawnObjects = 0;
    public static int projX;
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean decoding = false;
    public static byte[] indexData;
    public static byte[] imageData;
    public static byte[][] imageFrames;
    public static int[] decodedData;
    public Image bufferImage;
    public static int decodeOffset = 0;
    static int renderMode = 0;
    boolean spritesEnabled;
    static int[] uvTable;
    public static int[] spriteTable = {0, 0, 0, 0, 1, 0, 1, 1, 1, 2, 0, 50, 0, 45, 0, 95, 0, 90, 1, 3, 1, 4, 1, 5, 0, 100, 0, 105};
    private static Graphics3D renderer;
    static FigureLayout worldLayout;
    static FigureLayout carLayout;
    static Effect3D effect;
    static Light light;
    public static Texture[] textures;
    public static int textureCount;
    public static Figure[] figures;
    public static int figureCount;
    static int[] commandList;
    static int commandCount;
    static AffineTrans scaleTrans;
    static AffineTrans cameraTrans;
    static AffineTrans worldTrans;
    static AffineTrans carTrans;
    static AffineTrans dollyTrans;
    static int ambientLevel;
    public int focusIndex;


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
        setVolume(11);
        worldLayout = new FigureLayout();
        worldLayout.setAffineTrans(worldTrans);
        // The world and car layouts share the same perspective and centre (120, 231) so figures
        // line up with the command-list geometry.
        worldLayout.setPerspective(256, 4096, 960 * 1024, 1280 * 1024);
        worldLayout.setCenter(40 * 2 + 40, 200 + 31);
        setVolume(12);
        carLayout = new FigureLayout();
        carLayout.setAffineTrans(carTrans);
        carLayout.setPerspective(256, 4096, 960 * 1024, 1280 * 1024);
        carLayout.setCenter(40 * 2 + 40, 200 + 31);
        setVolume(13);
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
        setVolume(14);
        scaleTrans.setIdentity();
        scaleTrans.m00 = 1024;
        // A negative y scale flips the vertical axis. Because mul(a, b) stores a times b, the
        // dolly's z offset of 256 is kept after the scale.
        scaleTrans.m11 = -1024;
        scaleTrans.m22 = 1024;
        dollyTrans.mul(dollyTrans, scaleTrans);
        uvTable = LeMansMidletMerged.readIntArray(64);
        setVolume(15);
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
        byte[] data = readPalette(palette[index + 2]);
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
        int offA = dragX - 44;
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
                int idxA = cursorA;
                int idxA4 = idxA + 4;
                int idxB = cursorB;
                int idxB4 = idxB + 4;
                // The mask clears the top 4 bits, including the 0x10000000 wall bit. Bit 0x2000000
                // is kept, and in drawTexturedQuad it selects the textured path.
                int color = drawCommands[idxA] & 0xFFFFFFF;
                drawTexturedQuad(graphics,
                        drawCommands[idxA + 1] - camX,
                        drawCommands[idxA + 2] - camY,
                        drawCommands[idxA + 3] - camZ,
                        drawCommands[idxA4 + 1] - camX,
                        drawCommands[idxA4 + 2] - camY,
                        drawCommands[idxA4 + 3] - camZ,
                        drawCommands[idxB4 + 1] - camX,
                        drawCommands[idxB4 + 2] - camY,
                        drawCommands[idxB4 + 3] - camZ,
                        drawCommands[idxB + 1] - camX,
                        drawCommands[idxB + 2] - camY,
                        drawCommands[idxB + 3] - camZ,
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
                        // low 4 bits choose a pair in spriteTable: a first value of 0 means a
                        // billboard with that uv index, anything else means a figure index.
                        int spriteIdx = cmd >> 4;
                        int spriteOff = (cmd & 0xf) << 1;
                        if (spritesEnabled) {
                            if (spriteTable[spriteOff] == 0) {
                                drawQuad(
                                        graphics,
                                        sx,
                                        sy,
                                        sz,
                                        3048,
                                        3048,
                                        spriteTable[spriteOff + 1],
                                        1);
                            } else {
                                buildObjectTransform(sx, sy, sz, spriteIdx << 6);
                                renderFigure(graphics, spriteTable[spriteOff + 1]);
                            }
                        }
                    } else {
                        int base = cursorA;
                        int baseB = cursorB;
                        int color = drawCommands[base] & 0xFFFFFFF;
                        drawTexturedQuad(
                                graphics,
                                drawCommands[baseB + 1] - camX,
                                drawCommands[baseB + 2] + 300 - camY,
                                drawCommands[baseB + 3] - camZ - 1,
                                drawCommands[base + 1] - camX,
                                drawCommands[base + 2] + 300 - camY,
                                drawCommands[base + 3] - camZ - 1,
                                drawCommands[base + 1] - camX,
                                drawCommands[base + 2] - camY,
                                drawCommands[base + 3] - camZ - 1,
                                drawCommands[baseB + 1] - camX,
                                drawCommands[baseB + 2] - camY,
                                drawCommands[baseB + 3] - camZ - 1,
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
        // cameraState holds 14 ints per object. Field 8 nonzero means the object is drawn, and
        // field 6 is its uv entry.
        while (i < cameraState.length) {
            if (cameraState[i + 8] != 0) {
                setViewTransform(cameraState[i + 0], cameraState[i + 1], cameraState[i + 2]);
                int sx = cameraState[i + 0] - camX;
                int sy = cameraState[i + 1] - camY;
                int sz = cameraState[i + 2] - camZ;
                projX -= centerX;
                int tilt = 0;
                // Objects more than 30 from centreX use the uv entry 5 ints before or after the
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
                    if (uvTable[cameraState[i + 6] + 2] < 180) {
                        if ((getMode() & 0xFFF) != 5) {
                            if ((getMode() & 0xFFF) != 6) {
                                drawQuad(graphics, sx, sy + 256, sz - 16, 512, 256, 110, 0);
                            }
                        }
                    }
                }
                drawQuad(graphics, sx, sy, sz - 16, 512, 256, cameraState[i + 6] + tilt, 0);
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
        trans.setRotationY(-cameraX >> 6);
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
        trans.setRotationY(-cameraX >> 6);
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
            cameraState = new int[10 * 7];
        }
        cameraState[listSize + 0] = x;
        cameraState[listSize + 1] = y;
        cameraState[listSize + 2] = z;
        int cellW = 64 - 5;
        int cellH = 30;
        // Cells are 59 by 30 texels. Slot bit 0 picks the column pair and the remaining bits the
        // row. Slot 3 gives baseX 118, baseY 30.
        int baseX = (slot & 1) * ((64 - 5) * 2);
        int baseY = (slot >> 1) * 30;
        // Each object owns three 5-int uv entries starting at 55 + 15 per object.
        int uvBase = 55 + (listSize / 14) * 15;
        cameraState[listSize + 6] = uvBase + 5;
        cameraState[listSize + 4] = cellW;
        cameraState[listSize + 5] = cellH;
        cameraState[listSize + 7] = -1;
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
        // the cosine of cameraX.
        camSinRoll = Util3D.cos(cameraX >> 6) >> 4;
        camSinYaw = Util3D.sin(cameraX >> 6) >> 4;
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
