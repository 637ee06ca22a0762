/*
 * Runs the game as a MIDlet: on first start it builds the GameScreen canvas, makes it current and
 * starts its thread, and on destroy it saves state and exits. Settings and other save blocks sit
 * in a seven-slot array that is written to RMS as one count-prefixed record, and the settings
 * array is itself one of those slots. Localized strings come from an sr*.ini resource picked by
 * device locale and are read one bucket at a time into a ring cache. Game data is fetched by
 * object id through a table that maps each id to a packed res*.raw file or to a loose file, and
 * the static helpers go through the instance stored by startApp.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class LeMansMidletMerged extends MIDlet {

	/**
	 * Read by applyDefaults: true forces one of settings 0 and 1 on, false forces both off.
	 */
	boolean useDefaults = true;
	private String altStoreName;

	private String saveStoreName;

	public void init() {
	}

	/**
	 * The lookup uses the String argument's class, so names starting with "/" resolve from the
	 * root of the application's resources.
	 */
	public static InputStream openResource(String name) {
		return name.getClass().getResourceAsStream(name);
	}

	public void initGame() {
		init();
	}

	/**
	 * skip may move past fewer bytes than asked, so it keeps asking for the remainder until the
	 * running total matches.
	 */
	public static void skipFully(InputStream in, long bytesToSkip) throws IOException {
		long skipped = 0L;
		while (skipped != bytesToSkip) {
			skipped += in.skip(bytesToSkip - skipped);
		}
	}

	/**
	 * Runs from the last index so setting 0 is applied after 1; if both are stored as on, setting 0
	 * wins and setting 1 is cleared.
	 */
	public void applySettings(byte[] stateArray) {
		for (int i = stateArray.length - 1; i >= 0; i--) {
			this.setSetting(i, stateArray[i]);
		}
	}

	/**
	 * The raw value is stored first, so it is kept even for types with no side effect. Types 0, 1,
	 * 3 and 4 call into gameCanvas, which must already be set.
	 */
	public void setSetting(int type, int val) {
		this.settings[type] = (byte) val;
		boolean on = val != 0;
		switch (type) {
			case 0:
				this.soundOn = on;
				// Settings 0 and 1 are exclusive. The nested call sets the other to 0, so it
				// recurses only once.
				if (on && this.altSoundOn) {
					this.setSetting(1, 0);
				}
				if (!on) {
					this.gameCanvas.stopAll(1);
				}
				break;
			case 1:
				this.altSoundOn = on;
				if (on && this.soundOn) {
					this.setSetting(0, 0);
				}
				if (!on) {
					this.gameCanvas.stopAll(0);
				}
				break;
			case 2:
				this.vibrateOn = on;
				break;
			case 3:
				this.musicOn = on;
				this.gameCanvas.setOption(0, on);
				break;
			case 4:
				this.gameCanvas.setVolume2(val);
				break;
		}
	}

	public final int getSetting(int type) {
		return this.settings[type];
	}

	public byte defaultSetting(int type) {
		// Type 4 gives 100, types 0 and 1 give 0, types 2 and 3 give 1, and any higher type gives
		// 0.
		return type == 4 ? 100 : type == 0 || type == 1 ? 0 : type < 5 ? (byte) 1 : 0;
	}

	/**
	 * val is ignored: the result is the flip of the stored value, 1 when it is 0 and 0 otherwise.
	 */
	public int toggledSetting(int type, int val) {
		return this.getSetting(type) == 0 ? 1 : 0;
	}

	/**
	 * For example, id 255 with ext "raw" gives "/_FF.raw".
	 */
	public static final String resourcePath(int id, String ext) {
		return "/_" + Integer.toHexString(id).toUpperCase() + "." + ext;
	}

	/**
	 * Opens and closes the stream only to probe for the resource, and returns the name so callers
	 * can assign and test in one expression.
	 */
	String findResource(String name) {
		InputStream in = this.openResourceStream(name);
		if (in == null) {
			return null;
		}
		try {
			in.close();
		} catch (IOException e) {
		}
		return name;
	}

	/**
	 * The cache is cleared because it holds strings from the previous file. locale is left
	 * unchanged, so the language block inside the new file is still chosen by the device locale.
	 */
	public void setLanguage(String langCode) {
		this.stringsPath = langCode.equals("en") ? "/sr.ini" : "/sr_" + langCode + ".ini";
		this.clearCache();
	}

	// Tries the full locale, then its two-letter language, then the default file
	protected void loadLanguageFile() {
		// If all three probes fail, stringsPath stays null and the next getString call tries
		// again.
		if ((this.stringsPath = this.findResource("/sr_" + this.locale + ".ini")) == null) {
			if (this.locale.length() <= 2 || (this.stringsPath = this.findResource("/sr_" + this.locale.substring(0, 2) + ".ini")) == null) {
				if ((this.stringsPath = this.findResource("/sr.ini")) == null) {
					return;
				}
			}
		}
	}

	/**
	 * cachedKeys entries of -1 mark slots never written. The cache lookup uses them to wrap early
	 * while the ring is only partly filled.
	 */
	public void initCache(int cacheSize, int stringCount) {
		this.cacheSize = cacheSize;
		this.cacheBucket = stringCount;
		this.cachedStrings = new String[cacheSize];
		this.cachedKeys = new short[cacheSize];
		for (int i = 0; i < this.cachedKeys.length; i++) {
			this.cachedKeys[i] = -1;
		}

		this.cacheHead = 0;
		this.cachedCount = 0;
	}

	/**
	 * Keys keep their old values, but with cachedCount at zero the lookup loop skips them until
	 * the slots are refilled.
	 */
	public void clearCache() {
		for (int i = 0; i < this.cachedCount; i++) {
			this.cachedStrings[i] = null;
		}

		this.cacheHead = 0;
		this.cachedCount = 0;
	}

	public String getString(int stringId) {
		if (this.locale == null) {
			if ((this.locale = System.getProperty("microedition.locale")) == null) {
				this.locale = "";
			}

			this.locale = this.locale.toLowerCase();
			// 50 slots with buckets of 25 ids hold two full buckets.
			this.initCache(50, 25);
		}

		if (this.stringsPath == null) {
			this.loadLanguageFile();
		}

		// Check cache for string
		int keyIdx = this.cachedCount == this.cacheSize ? (this.cacheHead + this.cacheSize - this.cacheBucket) % this.cacheSize : 0;
		for (int i = 0; i < this.cachedCount; i++) {
			if (this.cachedKeys[keyIdx] == stringId) {
				return this.cachedStrings[keyIdx];
			}

			keyIdx++;
			if (keyIdx >= this.cacheSize || this.cachedKeys[keyIdx] == -1) {
				keyIdx = 0;
			}
		}

		try {
			// The file starts with a language count, then for each language a UTF code and an int
			// that is an absolute offset from the start of the file.
			DataInputStream d = new DataInputStream(this.getClass().getResourceAsStream(this.stringsPath));
			int nLangs = d.readInt();
			int skipped = 4;
			int langIdx = 0;
			String lang;
			int langBlockSize;
			// Stops at the first code the locale starts with, so "de" matches "de_at". If none
			// matches, the last language read is used.
			do {
				lang = d.readUTF();
				langBlockSize = d.readInt();
				// Tallies the bytes consumed: the int, plus readUTF's two-byte length and one byte
				// per character, which holds for ASCII codes.
				skipped += 4 + lang.length() + 2;
			} while (++langIdx < nLangs && !this.locale.startsWith(lang));

			// Subtracting what was already read turns the absolute offset into a skip from the
			// current position.
			skipFully(d, langBlockSize - skipped);

			// The block starts with the string count and a second int that is read and ignored.
			int nStrings = d.readInt();
			d.readInt();

			// Load the whole bucket of strings around the requested id
			int startIdx = stringId / this.cacheBucket * this.cacheBucket;
			int endIdx = startIdx + this.cacheBucket - 1;

			int numStringsCached = 0;
			int cacheIdxStart = 0;
			int cacheIdxEnd = -1;
			int stringOffset;
			// Entries must be sorted by id: the first id past endIdx ends the scan, and ids below
			// startIdx are still read so the stream moves forward.
			for (stringOffset = 0; stringOffset < nStrings; stringOffset++) {
				int foundId = d.readInt();
				if (foundId > endIdx) {
					break;
				}

				String foundStr = d.readUTF();
				if (foundId >= startIdx) {
					this.cachedStrings[this.cacheHead] = foundStr;
					this.cachedKeys[this.cacheHead] = (short) foundId;
					if (foundId == stringId) {
						cacheIdxEnd = this.cacheHead;
					}

					this.cacheHead++;
					// Once the ring is full, each new entry overwrites the oldest slot at the
					// head.
					if (this.cachedCount < this.cacheSize) {
						this.cachedCount++;
					} else {
						cacheIdxStart++;
					}

					if (this.cacheHead == this.cacheSize) {
						this.cacheHead = 0;
					}

					numStringsCached++;
				}
			}

			d.close();
			// Null when the requested id is not in the file.
			return cacheIdxEnd != -1 ? this.cachedStrings[cacheIdxEnd] : null;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Both store names are set here, so saveAll and resetSaves need this call first. It also reads
	 * gameCanvas, which must already exist.
	 */
	public void loadSaveData() {
		this.savedBlocks = new byte[7][];
		this.altStoreName = "RSHS" + 7;
		this.saveStoreName = "RSAD" + 8;
		try {
			DataInputStream d = this.openRecord(this.saveStoreName);
			if (d != null) {
				int saveCount = d.readInt();
				// Blocks with size 0 stay null. A count above seven throws and is caught, keeping
				// the blocks read so far.
				for (int i = 0; i < saveCount; i++) {
					int saveSize = d.readInt();
					if (saveSize > 0) {
						byte[] saveBlock = new byte[saveSize];
						d.readFully(saveBlock, 0, saveBlock.length);
						this.savedBlocks[i] = saveBlock;
					}
				}
			}
		} catch (Exception ex) {
		}

		byte[] savedBytes = this.getBlock(-2);
		if (savedBytes != null) {
			// The low byte comes first and the high byte is sign-extended, so 0x34, 0x12 gives
			// 4660. shutdown writes the bytes in the same order.
			this.gameCanvas.cameraX3 = savedBytes[0] & 255 | (savedBytes[1] << 8);
		}

		byte[] settings = null;
		this.settings = settings = this.getBlock(-1);
		if (this.settings == null) {
			this.settings = settings = new byte[5];
			for (int i = 0; i < settings.length; i++) {
				settings[i] = this.defaultSetting(i);
			}
		}

		// Stores the same array object, so later setSetting writes reach storage on the next
		// saveAll without another setBlock.
		this.setBlock(-1, settings, false);

		// Stored values go in first so applyDefaults decides the final state of settings 0 and 1.
		this.applySettings(settings);
		this.applyDefaults();
	}

	public void applyDefaults() {
		if (this.useDefaults) {
			// Ensures one of settings 0 and 1 is on, defaulting to 0.
			if (this.getSetting(0) != 1 && this.getSetting(1) != 1) {
				this.setSetting(0, 1);
			}
		} else {
			this.setSetting(0, 0);
			this.setSetting(1, 0);
		}
	}

	/**
	 * Ids -2 to 4 map to slots 0 to 6.
	 */
	public void setBlock(int id, byte[] data, boolean saveAll) {
		this.savedBlocks[id + 2] = data;
		if (saveAll) {
			this.saveAll();
		}
	}

	public byte[] getBlock(int id) {
		return this.savedBlocks[id + 2];
	}

	/**
	 * Names are cut to 32 characters, the RMS limit. The store is opened without being created, so
	 * a missing store throws and returns null. Only the first enumerated record is read.
	 */
	public byte[] readRecord(String recordStoreName) {
		if (recordStoreName.length() > 32) {
			recordStoreName = recordStoreName.substring(0, 32);
		}

		try {
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			byte[] recordData;
			if (re.hasNextElement()) {
				recordData = re.nextRecord();
				rs.closeRecordStore();
				return recordData;
			} else {
				rs.closeRecordStore();
				return null;
			}
		} catch (Exception ex) {
			return null;
		}
	}

	public DataInputStream openRecord(String name) {
		byte[] data = this.readRecord(name);
		return data != null ? new DataInputStream(new ByteArrayInputStream(data)) : null;
	}

	public void writeRecord(String name, byte[] data) {
		if (name.length() > 32) {
			name = name.substring(0, 32);
		}

		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(name, true);
			int recordID = -1;
			if (rs.getNumRecords() > 0) {
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				recordID = re.nextRecordId();
				re.destroy();
			}

			// The new record is added before the old one is deleted, so a failed add leaves the
			// previous save in place. dirty is cleared only after success.
			rs.addRecord(data, 0, data.length);
			if (recordID != -1) {
				rs.deleteRecord(recordID);
			}

			rs.closeRecordStore();
			this.dirty = false;
		} catch (Exception ex) {
			// On failure the store is closed quietly and nothing is reported.
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException rse) {
			}
		}
	}

	/**
	 * Both stores are deleted and the blocks cleared in memory. Nothing is written again until
	 * saveAll.
	 */
	public void resetSaves() {
		try {
			RecordStore.deleteRecordStore(this.saveStoreName);
		} catch (Exception ex) {
		}

		try {
			RecordStore.deleteRecordStore(this.altStoreName);
		} catch (Exception ex) {
		}

		int i;
		for (i = this.savedBlocks.length - 1; i >= 0; i--) {
			this.savedBlocks[i] = null;
		}

		for (i = this.settings.length - 1; i >= 0; i--) {
			// Settings are reset inside the same array, so other holders of it see the defaults.
			this.settings[i] = this.defaultSetting(i);
		}

		// Needed because the loop above nulled every slot, including the settings slot.
		this.setBlock(-1, this.settings, false);

		this.applySettings(this.settings);
		this.applyDefaults();
	}

	/**
	 * Splits on '\n' only and keeps '\r'. "a\n\nb\n" gives "a", "", "b" with no trailing empty
	 * entry, and "" gives an empty array.
	 */
	public static String[] splitLines(String input) {
		Vector parts = new Vector();
		int inputLength = input.length();

		int newlineIdx;
		for (int startIdx = 0; startIdx < inputLength; startIdx = newlineIdx + 1) {
			newlineIdx = input.indexOf('\n', startIdx);
			if (newlineIdx == -1) {
				newlineIdx = inputLength;
			}

			parts.addElement(input.substring(startIdx, newlineIdx));
		}

		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public void saveAll() {
		try {
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteArray);
			// Mirrors loadSaveData: a count, then a length and the bytes for each slot. Null and
			// empty blocks are both written as 0 and read back as null.
			dataOut.writeInt(this.savedBlocks.length);

			for (int i = 0; i < this.savedBlocks.length; i++) {
				byte[] block = this.savedBlocks[i];
				if (block == null) {
					dataOut.writeInt(0);
				} else {
					dataOut.writeInt(block.length);
					dataOut.write(block);
				}
			}

			this.writeRecord(this.saveStoreName, byteArray.toByteArray());
		} catch (Exception ex) {
		}
	}

	// ".raw" files start with their length; anything else is read to the end
	public static byte[] readResourceBytes(String resourceName) {
		try {
			// Any Throwable, including a resource that cannot be opened, returns null.
			DataInputStream d = new DataInputStream(openResourceStream(resourceName));
			if (resourceName.endsWith(".raw")) {
				// The length prefix is a big-endian int read by DataInputStream.
				byte[] data = new byte[d.readInt()];
				d.readFully(data);
				d.close();
				return data;
			}

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int readByte;
			while ((readByte = d.read()) != -1) {
				buffer.write(readByte);
			}

			d.close();
			return buffer.toByteArray();
		} catch (Throwable t) {
			return null;
		}
	}

	public static InputStream openResourceStream(String name) {
		return openResource(name);
	}

	/**
	 * resetGame calls initGame, which calls init. All three are empty here.
	 */
	public LeMansMidletMerged() {
		this.resetGame();
	}

	/**
	 * destroyApp later uses canvasRef to release the canvas's resources.
	 */
	public GameScreen createCanvas() throws IOException {
		GameScreen canvas = new GameScreen(this);
		this.canvasRef = canvas;
		return canvas;
	}
	/**
	 * Seeded from the clock in the static initializer and advanced by nextRandom.
	 */
	static long randomSeed;

	/**
	 * Shared across instances. shutdown nulls it so a later startApp builds a new canvas.
	 */
	protected static GameScreen gameCanvas;
	/**
	 * Set in startApp. The static data helpers below call through it.
	 */
	protected static LeMansMidletMerged midlet;
	protected boolean paused;
	boolean dirty;
	public static Display display;
	/**
	 * Set by findEntry to the type byte of the entry last found.
	 */
	protected static int resourceType;

	static int maxLevel;
	public GameScreen canvasRef;
	static {
		System.gc();
		randomSeed = System.currentTimeMillis();
		maxLevel = 255;
	}

	public String locale;
	public String stringsPath;
	int cacheSize;
	int cacheBucket;
	String[] cachedStrings;
	short[] cachedKeys;
	int cachedCount;
	int cacheHead;
	byte[] settings;
	private byte[][] savedBlocks;
	boolean vibrateOn;
	boolean musicOn;
	boolean altSoundOn;

	int getResourceType() {
		return resourceType;
	}

	/**
	 * The pack most recently read from a file, which is unloaded when another pack is requested.
	 */
	private int lastResource;
	private DataInputStream[] resourceStreams = new DataInputStream[5];
	/**
	 * Five slots indexed by pack id minus one, so ids run from 1 to 5.
	 */
	private byte[][] resourceData = new byte[5][];
	/**
	 * Bit 1 pins a pack against non-forced unloading. Bits are only ever added.
	 */
	private int[] resourceFlags = new int[5];
	private byte[] tableData;
	private int currentResource;
	/**
	 * Set by findEntry and read by its callers right after the call.
	 */
	private int resourceLength;
	boolean soundOn;
	public static void preloadResource(int id) {
		midlet.loadResource(id);
	}

	public static DataInputStream openDataById(int id) {
		return midlet.openData(id);
	}

	public static short[] readShortArray(int id) {
		byte[] data = readBytes(id);
		if (data == null) {
			return null;
		} else {
			// Big-endian pairs, read from the end. An odd trailing byte is ignored, and 0x01, 0x02
			// gives 258.
			short[] values = new short[data.length >> 1];

			for (int i = values.length - 1, j = values.length - 1 << 1; i >= 0; j -= 2) {
				values[i] = (short) ((data[j] & 255) << 8 | data[j + 1] & 255);
				--i;
			}

			return values;
		}
	}

	public static int[] readIntArray(int id) {
		byte[] data = readBytes(id);
		if (data == null) {
			return null;
		} else {
			// Four big-endian bytes per value. One to three trailing bytes are ignored.
			int[] values = new int[data.length >> 2];

			for (int i = values.length - 1, j = values.length - 1 << 2; i >= 0; j -= 4) {
				values[i] = (data[j] & 255) << 24 | (data[j + 1] & 255) << 16 | (data[j + 2] & 255) << 8 | data[j + 3] & 255;
				--i;
			}

			return values;
		}
	}

	public static byte[] readBytes(int id) {
		return midlet.readData(id);
	}

	public static int nextRandom(int max) {
		randomSeed = randomSeed * 1091289595L + 2542161L;
		// Takes bits 16 to 31 of the seed as r in 0..65535 and scales it to 0..max-1 for positive
		// max. For example, r = 32768 with max 10 gives 5.
		return (int) ((randomSeed >> 16 & 65535L) * max / 65536L);
	}

	@Override
	public void startApp() {
		// Resuming with an existing canvas
		if (this.gameCanvas != null) {
			this.paused = true;
			this.gameCanvas.startThread();
			this.gameCanvas.showNotify();
		} else {
			try {
				// midlet is set only after createCanvas returns, so the static helpers do not work
				// inside the GameScreen constructor. If creation fails, no display is set.
				this.gameCanvas = this.createCanvas();
				midlet = this;
			} catch (Exception ex) {
				return;
			}

			display = Display.getDisplay(this);
			display.setCurrent(this.gameCanvas);
			this.gameCanvas.startThread();
			this.gameCanvas.setMode(4096);
		}
	}

	@Override
	public void pauseApp() {
		if (this.gameCanvas != null) {
			this.paused = true;
			this.gameCanvas.hideNotify();
			this.gameCanvas.clearSound();
		}

	}

	public void shutdown(boolean unconditional) {
		this.gameCanvas.hideNotify();
		this.gameCanvas.stopThread();
		try {
			// cameraX3 is stored low byte first in block -2 before saveAll, matching the read in
			// loadSaveData. Any failure here is ignored so the exit still happens.
			this.setBlock(-2, new byte[] { (byte) (this.gameCanvas.cameraX3 & 255), (byte) (this.gameCanvas.cameraX3 >> 8 & 255) }, false);
			this.saveAll();
			this.gameCanvas.stopAllPlayers();
		} catch (Exception ex) {
		}
		gameCanvas = null;
		this.notifyDestroyed();
	}

	public void resetGame() {
		this.initGame();
	}

	@Override
	public void destroyApp(boolean unconditional) {
		// Resources are released before shutdown stops the thread and saves.
		this.canvasRef.releaseResources();
		this.shutdown(unconditional);
	}

	public void loadResource(int id) {
		this.loadResourceWithFlags(id, 0);
	}

	public void loadResourceWithFlags(int id, int flags) {
		// Switching packs frees lastResource unless the requested pack is pinned, and
		// unloadResource also keeps lastResource if that pack is pinned. Before any pack is
		// loaded, currentResource is 0, so unloadResource returns before indexing with id 0.
		if (this.currentResource != id && (this.resourceFlags[id - 1] & 1) == 0) {
			this.unloadResource(this.lastResource, false);
		}

		this.currentResource = id;
		// Pack 1 is "/res.raw" and pack 3 is "/res3.raw".
		String name = id == 1 ? "/res.raw" : "/res" + id + ".raw";
		if (this.resourceData[id - 1] == null) {
			this.resourceData[id - 1] = readResourceBytes(name);
			this.lastResource = id;
		}

		// Flags are ORed in, so a pinned pack stays pinned. loadResource passes 0.
		this.resourceFlags[id - 1] |= flags;
		System.gc();
	}

	public void unloadAll() {
		// Non-forced, so pinned packs survive.
		for (int i = 0; i < 5; i++) {
			this.unloadResource(i + 1, false);
		}

	}

	public void unloadResource(int id, boolean force) {
		// Returns early until some pack has been requested.
		if (this.currentResource <= 0) {
			return;
		}

		if (force || (this.resourceFlags[id - 1] & 1) == 0) {
			this.resourceData[id - 1] = null;
		}

		System.gc();
	}

	public int lookupPack(int id) {
		byte result = 1;
		// The table is read once and kept.
		if (this.tableData == null) {
			this.tableData = readResourceBytes("/table.raw");
		}

		// Pairs of object id, compared unsigned, and pack id. The first match wins, an unknown id
		// defaults to pack 1, and pack 0 means a loose file in openData.
		for (int i = 0; i < this.tableData.length; i += 2) {
			if ((this.tableData[i] & 255) == id) {
				result = this.tableData[i + 1];
				break;
			}
		}

		return result;
	}

	// Scans the 10-byte index entries of a resource pack; returns the data offset or -1
	private int findEntry(int resId, int objectId) throws IOException {
		byte[] resData = this.resourceData[resId - 1];
		if (resData == null) {
			return -1;
		}
		// Header: an entry count byte, then entries of id, type, four-byte offset and four-byte
		// length, all big-endian.
		int count = resData[0] & 255;
		int pos = 1;
		int iterations = 0;

		int id, type, offset, length;
		// The do-while reads the first entry even when the count is 0.
		do {
			id = resData[pos] & 255;
			type = resData[pos + 1] & 255;
			offset = (resData[pos + 2] & 255) << 24 | (resData[pos + 3] & 255) << 16 |
					(resData[pos + 4] & 255) << 8 | resData[pos + 5] & 255;
			length = (resData[pos + 6] & 255) << 24 | (resData[pos + 7] & 255) << 16 |
					(resData[pos + 8] & 255) << 8 | resData[pos + 9] & 255;
			++iterations;
			pos += 10;
		} while (iterations < count && objectId != id);

		if (objectId != id) {
			return -1;
		} else {
			// resourceType and resourceLength are results handed back through fields.
			resourceType = type;
			this.resourceLength = length;
			// pos plus the entries left is the end of the index, 1 + count * 10. For example,
			// count 3 with a match at the second entry gives 21 + 10 + offset = 31 + offset.
			return pos + ((count - iterations) * 10 + offset);
		}
	}

	public DataInputStream openData(int objectId) {
		try {
			int resourceId = this.lookupPack(objectId);
			if (resourceId == 0) {
				DataInputStream in = new DataInputStream(openResource(resourcePath(objectId, "raw")));
				// Loose .raw files carry the same four-byte length prefix that readResourceBytes
				// reads. It is dropped so the stream starts at the data.
				in.read();
				in.read();
				in.read();
				in.read();
				return in;
			} else {
				this.loadResourceWithFlags(resourceId, 0);
				int startIndex = this.findEntry(resourceId, objectId);
				// The stream is limited to this entry's bytes within the shared pack array.
				return new DataInputStream(new ByteArrayInputStream(this.resourceData[resourceId - 1], startIndex, this.resourceLength));
			}
		} catch (Exception ex) {
		}

		return null;
	}

	public byte[] readData(int objectId) {
		int resId = this.lookupPack(objectId);
		try {
			this.loadResourceWithFlags(resId, 0);
			int startIndex = this.findEntry(resId, objectId);
			// Copies the slice, so the caller gets its own array apart from the cached pack.
			byte[] result = new byte[this.resourceLength];
			System.arraycopy(this.resourceData[resId - 1], startIndex, result, 0, this.resourceLength);
			return result;
		} catch (Exception e) {
			// A missing entry returns -1, which makes arraycopy throw, as does an unloaded pack.
			// Either way the loose "/_<hex id>.raw" file is read instead.
			return readResourceBytes(resourcePath(objectId, "raw"));
		}
	}

	public String getText(int stringId) {
		return this.getString(stringId);
	}
}
