import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
int mode;
public LeMansMidletMerged midlet;
public int[] workTable;
public int[] tempTable;
public int areaWidth;
public int areaHeight;
public int areaX;
public int areaY;
protected boolean running = true;
int cameraX3;
int frameCount;
boolean paused = false;
protected long lastTime;
boolean blocked;
boolean ready;
boolean hidden;
public static int selectedIndex = -1;
public static String statusText = "";
boolean dirty;
boolean dirty2;
long heldKeys;
long lastTick;
long elapsed;
boolean enabled;
static final String[] fileExtensions = {
    "mid", "wav", "amr", "mmf", "spf", "mp3", "bin"
};
static final String[] mimeTypes = {
    "audio/midi",
    "audio/x-wav",
    "audio/amr",
    "audio/mmf",
    "audio/x-smaf",
    "audio/mpeg"
};
public Player[] players;
private InputStream[] streams;
private int[] typeIndex;
private short[] soundIds;
private short[] playCounts;
private boolean[] loopFlags;
private int totalBytes;
private int currentPlayingId = -1;
private int volume = 100;
private int loopCount;
private boolean playing;

/**
 * initSlotMap reads only the first 11 entries; the trailing -1s are never loaded.
 */
private int[] soundIdTable
        = {220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, -1, -1};
private int[] slotIds;
public static int currentTrack = -1;
public int[] blockHeader;
public int blockId;
public int blockArg;
public int[] menuItems;
public int[] carSprites;
public int carCount;
public int[] hiScoreSlots;
public int[] pageTable;
static final byte[] pngIend = {
    0, 0, 0, 0,
    'I', 'E', 'N', 'D',
    (byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82
};
static final byte[] pngTrns = {
    0, 0, 0, 1,
    't', 'R', 'N', 'S',
    0, (byte) 0x40, (byte) 0xE6, (byte) 0xD8,
    0x66
};
static GameScreen current = null;
static String[] labels;
public static int counter2;
String lastTimestamp = "";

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
    int paletteEnd
            = putIntBE(
                    png,
                    putIntBE(
                            png,
                            putIntBE(png, 29, crc32(png, 29, 17)),
                            palette.length),
                    0x504C5445);
    System.arraycopy(palette, 0, png, paletteEnd, palette.length);
    int afterPalette = paletteEnd + palette.length;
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
        pngEnd = putIntBE(png, dataEnd, crc32(png, dataEnd, 8 + dataSize));
    } else {
        // The IDAT length counts 2 zlib header bytes, 5 stored-block header bytes, the data and
        // the 4-byte Adler-32.
        int pos4 = putIntBE(png, putIntBE(png, idatPos, dataSize + 11), 0x49444154);
        // zlib header followed by a single stored (uncompressed) deflate block
        png[pos4++] = 0x78;
        png[pos4++] = (byte) 0xDA;
        // BFINAL set with BTYPE 0, a single stored block. LEN and NLEN follow little-endian, so
        // dataSize must fit in 16 bits.
        png[pos4++] = 0x1;
        png[pos4++] = (byte) dataSize;
        png[pos4++] = (byte) (dataSize >> 8);
        png[pos4++] = (byte) ~dataSize;
        png[pos4++] = (byte) (~dataSize >> 8);
        for (int row = 0; row < height; row++) {
            png[pos4++] = 0x0;
            System.arraycopy(data, row * rowBytes, png, pos4, rowBytes);
            pos4 += rowBytes;
        }
        // Adler-32 covers the uncompressed stream, filter bytes included.
        int adler = adler32(png, pos4, dataSize);
        adler = putIntBE(png, pos4, adler);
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
    this.playWithVolume(kind, soundId, loops, looping, this.volume);
}

public void playWithVolume(int kind,
        int soundId,
        int loops,
        boolean looping,
        int vol) {
    // Kind 0 plays only while rightHeld is set, kind 1 and up only while leftHeld is set, and any
    // other kind needs at least one.
    if (kind == 0 && !this.midlet.rightHeld
            || kind >= 1 && !this.midlet.leftHeld
            || !this.midlet.rightHeld && !this.midlet.leftHeld) {
        return;
    }
    if (this.hidden) {
        return;
    }
    if (vol <= 0) {
        return;
    }
    this.lastTimestamp = "" + System.currentTimeMillis();
    try {
        // Every player is stopped first, so only one sound plays at a time.
        this.stop2();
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
        if (vol < 100) {
            try {
                VolumeControl vc
                        = (VolumeControl) ((Controllable) this.players[idx]).getControl("VolumeControl");
                vc.setLevel(vol);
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
        if (this.paused) {
            this.paused = false;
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

public void stop2() {
    this.stopAll(0);
}

public void setVolume2(int vol) {
    this.volume = vol;
}

public void playerUpdate(Player player, String event, Object obj) {
    int idx = this.indexOfPlayer(player);
    // Event names are the MMAPI PlayerListener constant values.
    if (idx != -1 && event.equals("started")) {
        this.currentPlayingId = this.soundIds[idx];
    }
    if (event.equals("endOfMedia")
            || event.equals("stopped")
            || event.equals("deviceUnavailable")
            || event.equals("closed")) {
        if (idx != -1) {
            this.currentPlayingId = -1;
            // loopCount is one shared counter, which works because only one player runs at a time.
            // At -1 (endless), end of media is ignored. Otherwise each stop-type event counts
            // down, and at 0 the flag is cleared and the sound stopped.
            if (this.loopFlags[idx]) {
                if (event.equals("endOfMedia") && this.loopCount == -1) {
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
            int ext;
            if (data == null) {
                for (ext = 0; ext < fileExtensions.length; ext++) {
                    data = LeMansMidletMerged.readResourceBytes(
                            LeMansMidletMerged.resourcePath(soundId, fileExtensions[ext]));
                    if (data != null) {
                        break;
                    }
                }
                if (data == null) {
                    throw new IOException();
                }
            } else {
                // Here the type is getGameState() minus 3. It must land in 0..6 to index mimeTypes
                // or select the tone path.
                ext = this.midlet.getGameState() - 3;
            }
            int length = data.length;
            stream = new ByteArrayInputStream(data);
            this.typeIndex[idx] = ext;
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
    this.menuItems = new int[8];
    this.carSprites = new int[8];
}

protected void initGame() {
    this.init();
    this.hiScoreSlots = LeMansMidletMerged.readIntArray(250);
    this.clearMenuState();
    this.setEnabled(true);
}

public void pushRecord(int type, int arg1, int arg2, int arg3) {
    // [2] counts records, and a non-zero [5] puts the new record at 8. Twelve ints hold two
    // records, so later pushes overwrite the second.
    int count = this.pageTable[2];
    int offset = 4;
    if (this.pageTable[5] != 0) {
        offset += 4;
    }
    this.pageTable[offset++] = type;
    this.pageTable[offset++] = arg1;
    this.pageTable[offset++] = arg2;
    this.pageTable[offset++] = arg3;
    this.pageTable[2]++;
    // The two records swap places when [5] is 1 or [9] is 2.
    if (this.pageTable[5] == 1 || this.pageTable[9] == 2) {
        int[] tmp = new int[4];
        System.arraycopy(this.pageTable, 4, tmp, 0, 4);
        System.arraycopy(this.pageTable, 8, this.pageTable, 4, 4);
        System.arraycopy(tmp, 0, this.pageTable, 8, 4);
    }
}

public void resetRecords() {
    if (this.pageTable == null) {
        this.pageTable = new int[12];
    } else {
        for (int i = 0; i < this.pageTable.length; i++) {
            this.pageTable[i] = 0;
        }
    }
}

public boolean tryJump(int index) {
    // Acts only when the top mode nibble is 2.
    if ((this.mode & 0xF0000000) != 536870912) {
        return false;
    }
    // The fourth int of a record is its command, and 0 means none.
    int target = this.pageTable[4 + index * 4 + 3];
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
    this.elapsed = 0L;
    this.lastTick = 0L;
    this.heldKeys = 0L;
    // Entering from outside block mode starts a fresh history; inside it, only menu state is
    // cleared. block must stay below 8192 to keep clear of the 0x2000 mode bits.
    if ((this.mode & 0xF000) != 0x2000) {
        this.resetDepth();
        this.setMode(8192 | block);
    } else {
        this.clearMenuState();
        this.setMode(8192 | block);
    }
    this.blockId = block;
    this.blockHeader = this.readBlock(block);
    // Header: [1] flags, [2] record count, [3] default argument, then 4-int records from 4.
    this.blockArg = this.blockHeader[3];
    int flags = this.blockHeader[1];
    int count = this.blockHeader[2];
    // Blocks with 0x1000 are not pushed, so exitBlock never returns to them. menuItems holds 8,
    // capping the depth.
    if ((flags & 0x1000) == 0) {
        this.menuItems[this.carCount++] = block;
    }
    // The last arguments 1048576 and 524288 equal executeOp's codes for callBlock and exitBlock.
    // The default case adds the exit one only when there is a previous block; case 3 always adds
    // it.
    if ((flags & 0xF00) == 256) {
        switch (flags & 0xFF) {
            case 3:
                this.drawSprite(12, 2, 0, 524288);
                break;
            default:
                if (this.carCount > 1) {
                    this.drawSprite(44, 1, 0, 1048576);
                    this.drawSprite(12, 2, 0, 524288);
                    break;
                }
                this.drawSprite(44, 1, 0, 1048576);
        }
    } else if ((flags & 0xF00) == 512) {
        // The two extra entries sit right after the records, matching the 8 ints readBlock adds
        // for flag 0x200.
        int off1 = 4 + count * 4;
        int off2 = off1 + 4;
        this.drawSprite(
                this.blockHeader[off1 + 0],
                this.blockHeader[off1 + 1],
                this.blockHeader[off1 + 2],
                this.blockHeader[off1 + 3]);
        this.drawSprite(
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
    if (this.carCount > 1) {
        // Pops the current block and its parent, then enterBlockAt pushes the parent again. Depth
        // 3 becomes 2, with the parent's saved argument restored.
        this.carCount--;
        this.carCount--;
        this.enterBlockAt(this.menuItems[this.carCount], this.carSprites[this.carCount]);
    }
}

public void resetDepth() {
    this.carCount = 0;
}

public void executeOp(int op) {
    // High bits pick the action and the low 16 bits are its operand. A value with two action bits
    // set matches no case.
    switch (op & ~0xFFFF) {
        case 65536:
            this.midlet.useDefaults = (op & 0xFF) == 1;
            this.lastTime = 0L;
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
            if (!this.blocked) {
                if (this.isBonusActive()) {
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
                this.shutdown();
            }
            break;
        case 16777216:
            if (this.isBonusActive() || this.blocked) {
                // 262232 is 0x40000 | 88, the enter-block code with operand 88; 2097152 is the
                // 0x200000 code.
                this.dispatchCommand(262232);
            } else {
                this.dispatchCommand(2097152);
            }
            break;
        case 33554432:
            if (this.blocked) {
                this.finishRound();
            }
            this.midlet.resetSaves();
            this.resetDepth();
            this.handleSelection();
            break;
        case 67108864: {
            // Bits 8–15 pick the setting, bits 0–7 give the value.
            int index = (op & 0xFF00) >> 8;
            this.midlet.setSetting(index, this.midlet.settingClear(index, op & 0xFF));
            break;
        }
    }
}

public void callBlock(int index) {
    if ((this.blockHeader[1] & 0x1000) == 0) {
        // Remembers the chosen record at the current depth, so exitBlock can restore it.
        this.carSprites[this.carCount - 1] = index;
    }
    this.dispatchCommand(this.blockHeader[4 + index * 4 + 3]);
}

public int[] readBlock(int block) {
    int remaining = 0;
    // hiScoreSlots is a flat int table with block as an offset. Count 3 with flag 0x200 gives 4 +
    // 12 + 8 = 24 ints.
    int count = this.hiScoreSlots[block + 2];
    int flags = this.hiScoreSlots[block + 1];
    int size = count * 4 + 4;
    if ((this.hiScoreSlots[block + 1] & 0x200) != 0) {
        size += 8;
    }
    int[] result = new int[size];
    // Clipped at the table end; the remainder stays zero.
    System.arraycopy(
            this.hiScoreSlots, block,
            result, 0,
            Math.min(size, this.hiScoreSlots.length - block));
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
}
