/*
 * Loads numbered binary resources and strings, either from classpath files named by the hex of an
 * id's low 15 bits or from group archives that pack many entries behind one header, and keeps the
 * results in a shared Hashtable keyed by id. loadIndex has to run first, because fileIds and
 * languageGroups feed id indirection and the resolution of group 255. openStream does the actual
 * opening: loadBytes, getIntArray and loadGroup call it, and getString reaches it through
 * loadBytes. It reports back through the static fields entryData and streamLength, so callers read
 * those right after the call. A group archive is read forward only: streamOffset tracks the
 * position, and the group is reopened when an earlier entry is wanted.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ArchiveLoader {

	/**
	 * Set by openStream to the byte length of data served from the cache, or to -1 when the length
	 * is unknown, as for classpath streams and grouped entries.
	 */
	private static int streamLength;

	public static boolean testLocalisation;

	public static boolean discardAfterRead;

	private static int loadCounter;

	public static boolean loadingLocked;

	/**
	 * Low 15 bits of the group whose header is held in groupIds and groupOffsets; loadGroup sets
	 * it before reopening the group file.
	 */
	private static int currentGroup;

	/**
	 * Byte position reached in groupStream, counted from the start of the group file including its
	 * header; openStream skips forward from here.
	 */
	private static int streamOffset;
	/**
	 * Full resource ids of the loaded group's entries: the entry id, ORed with the group number
	 * shifted left 16 and with bit 0x20000000, so getIntArray can hand them straight to
	 * openStream.
	 */
	private static int[] groupIds;
	/**
	 * Start offset of each entry plus one closing end offset, so entry i spans groupOffsets[i] up
	 * to groupOffsets[i + 1].
	 */
	private static int[] groupOffsets;
	private static DataInputStream groupStream;
	/**
	 * Set by openStream to a grouped entry's bytes and to null otherwise; loadBytes returns it
	 * directly instead of reading the stream.
	 */
	private static byte[] entryData;
	private static byte[] readBuffer = new byte[128];
	/**
	 * Maps Integer ids to byte[] data or, after getString, to the decoded String.
	 */
	private static Hashtable cache = new Hashtable();
	public static String[] localeCodes;
	public static String[] displayNames;
	/**
	 * For each language, an int whose low 15 bits name the string group used when an id's group
	 * field is 255.
	 */
	public static int[] languageGroups;
	public static int[] fileIds;
	public static int languageIndex;

	/**
	 * Layout: an int count and that many file ids, then an unsigned byte language count. Each
	 * language then has a locale code, a display name and an int whose low 15 bits select its
	 * string group.
	 */
	public static void loadIndex() {

		try {

			// Any IOException ends the load silently, and the arrays assigned so far stay in
			// place.
			DataInputStream idx = openStream(538968341);
			fileIds = new int[idx.readInt()];

			for (int i = 0; i < fileIds.length; i++) {
				fileIds[i] = idx.readInt();
			}

			int langCount = idx.readUnsignedByte();
			localeCodes = new String[langCount];
			displayNames = new String[langCount];
			languageGroups = new int[langCount];

			for (int i = 0; i < langCount; i++) {
				localeCodes[i] = idx.readUTF();
				displayNames[i] = idx.readUTF();
				languageGroups[i] = idx.readInt();
			}

			idx.close();

		} catch (IOException e) {
		}
	}

	/**
	 * An unknown code falls back to index 0, and "multi" sets -1. The cache is cleared because
	 * cached strings belong to the old language.
	 */
	public static void selectLanguage(String target) {
		languageIndex = 0;

		if (!"multi".equals(target)) {
			for (int i = 0; i < localeCodes.length; i++) {
				if (localeCodes[i].equals(target)) {
					languageIndex = i;
					break;
				}
			}
		} else {
			languageIndex = -1;
		}

		cache.clear();
	}

	/**
	 * Returns an entry's bytes from the cache when a byte[] is stored under the id, otherwise by
	 * opening the entry. With discardAfterRead set, the id is removed from the cache before
	 * returning, so the data is not kept. Returns null if nothing could be opened or read.
	 */
	public static byte[] loadBytes(int resourceId) {

		// Ids whose bits under mask 0x1F000000 match this tag are indices into fileIds by their
		// low 15 bits; for example, low bits 3 become fileIds[3].
		if ((resourceId & 0x1F000000) == 100663296) {
			resourceId = fileIds[resourceId & 0x7FFF];
		}

		byte[] result = null;

		Integer cacheKey = new Integer(resourceId);
		Object cached = cache.get(cacheKey);
		if (cached instanceof byte[]) {
			result = (byte[]) cached;
		}

		DataInputStream is = null;
		// openStream is only called on a cache miss, and its side effects on entryData and
		// streamLength must be read before any other openStream call.
		if (result == null && (is = openStream(resourceId)) != null) {
			try {
				// openStream sets entryData for grouped entries already in memory, or streamLength
				// to the length of cached data. -1 means unknown length, read in 128-byte chunks.
				if (entryData != null) {
					result = entryData;
					is.close();
				} else if (streamLength >= 0) {
					result = Buffer.readBytes(is, streamLength);
				} else {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int read = 0;
					while ((read = is.read(readBuffer)) != -1) {
						baos.write(readBuffer, 0, read);
					}
					result = baos.toByteArray();
					baos.close();
					is.close();
				}

				if (result != null) {
					cache.put(cacheKey, result);
				}
			} catch (IOException e) {
			}
		}
		if (discardAfterRead) {
			cache.remove(cacheKey);
		}

		return result;
	}

	/**
	 * Returns a stream over one resource, or null when a classpath file is missing or an
	 * IOException occurs. streamLength and entryData are reset first, so values from the previous
	 * call never carry over.
	 */
	public static DataInputStream openStream(int resourceId) {

		if ((resourceId & 0x1F000000) == 100663296) {
			resourceId = fileIds[resourceId & 0x7FFF];
		}

		streamLength = -1;
		entryData = null;

		try {

			Integer key = new Integer(resourceId);
			byte[] cachedData = null;
			// Ids with this tag skip the cache lookup.
			// getString keeps a String under the same id, which is not data.
			if ((resourceId & 0x1F000000) != (16777216) && cache.get(key) instanceof byte[]) {
				cachedData = (byte[]) cache.get(key);
			}
			// With discardAfterRead set, cached bytes are dropped right after being taken, so this
			// read is served but not kept.
			if (discardAfterRead) {
				cache.remove(key);
			}

			if (cachedData != null) {

				streamLength = cachedData.length;
				return new DataInputStream(new ByteArrayInputStream(cachedData));

			} else if ((resourceId & 0x20000000) != 0) {

				// Grouped ids carry the group in bits 16 to 23 and the entry in the low 15 bits;
				// group 255 stands for the selected language's string group.
				int group = resourceId >>> 16 & 0xFF;
				int id = resourceId & 0x7FFF;

				if (group == 255) {
					group = languageGroups[languageIndex] & 0x7fff;
				}

				if (group != currentGroup) {
					loadGroup(group);
				}

				int i;
				for (i = 0; i < groupIds.length; i++) {
					if ((groupIds[i] & 0x7FFF) == id) {
						break;
					}
				}

				int offset = groupOffsets[i];
				// The size is the gap to the next offset; for example, offsets 40 and 52 give a
				// 12-byte entry at position 40.
				int size = groupOffsets[i + 1] - offset;

				// groupStream only moves forward, so an entry before the current position needs
				// the group reopened, which resets streamOffset to the end of the header.
				if (offset < streamOffset) {
					loadGroup(group);
				}

				int skip;
				if ((skip = offset - streamOffset) > 0) {
					// skip may pass fewer bytes than asked; these are read in full or throw.
					Buffer.readBytes(groupStream, skip);
				}

				// An empty entry becomes a single zero byte, which getString turns into an empty
				// string.
				if (size == 0) {
					entryData = new byte[1];
				} else {
					entryData = Buffer.readBytes(groupStream, size);
				}

				DataInputStream ds = new DataInputStream(new ByteArrayInputStream(entryData));
				// Keeps streamOffset equal to the number of bytes consumed from groupStream: the
				// skipped gap plus the entry.
				streamOffset += skip + size;
				return ds;

			} else {

				// Other ids name a file at the classpath root, written as the hex of the low 15
				// bits; for example, low bits 26 give "/1a".
				String path = new StringBuffer().append("/").append(Integer.toHexString(resourceId & 0x7FFF))
						.toString();
				InputStream stream = path.getClass().getResourceAsStream(path);
				if (stream == null) {
					return null;
				}
				return new DataInputStream(stream);
			}

		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reopens the group file from its start and parses the header, leaving groupStream just after
	 * it. The header holds unsigned short flags (0x8000 means the ids run consecutively from a
	 * start id, 0x4000 means the offsets are ints) and an unsigned short count. The optional start
	 * id comes next, then an optional id and an offset for each entry, then a closing int end
	 * offset.
	 */
	private static void loadGroup(int groupId) {
		try {
			if (groupStream != null) {
				groupStream.close();
			}

			groupStream = openStream(currentGroup = groupId & 32767);

			int flags = groupStream.readUnsignedShort();
			boolean hasSequential = (flags & 0x8000) != 0;
			boolean wideOffsets = (flags & 0x4000) != 0;

			int count = groupStream.readUnsignedShort();
			groupIds = new int[count];
			groupOffsets = new int[count + 1];
			// Header size before the optional parts: flags, count, short offsets and the closing
			// int. For example, 3 entries with short offsets give 2 + 2 + 6 + 4 = 14, plus 6 when
			// the ids are listed, for 20 in total.
			streamOffset = 2 + 2 + (count << 1) + 4;

			if (wideOffsets) {
				// Int offsets take two more bytes each.
				streamOffset += count << 1;
			}

			int startId = 0;
			if (hasSequential) {
				startId = groupStream.readUnsignedShort();
				streamOffset += 2;
			}

			for (int i = 0; i < count; i++) {
				if (hasSequential) {
					groupIds[i] = startId + i;
				} else {
					groupIds[i] = groupStream.readUnsignedShort();
					streamOffset += 2;
				}
				// Tags each id into a full grouped resource id that openStream can resolve.
				groupIds[i] |= currentGroup << 16 | 0x20000000;
				groupOffsets[i] = wideOffsets ? groupStream.readInt() : groupStream.readUnsignedShort();
			}

			groupOffsets[count] = groupStream.readInt();
		} catch (IOException e) {
		}
	}

	/**
	 * Decodes an entry as UTF-8 and caches the String under the id, replacing the bytes loadBytes
	 * stored there. Ids 0 and 32767 give null. Any failure, including a null byte array from
	 * loadBytes, also gives null through the catch.
	 */
	public static String getString(int resourceId) {
		// With testLocalisation set, language-group ids return their number as text instead of loading.
		if (testLocalisation && (resourceId & 0x20000000) != 0 && ((resourceId >> 16) & 0xFF) == 255) {
			return String.valueOf(resourceId);
		}
		if (resourceId == 0 || resourceId == 32767) {
			return null;
		}

		try {

			String result = null;
			byte[] raw = null;

			Integer key = new Integer(resourceId);

			Object cached = cache.get(key);
			if (cached instanceof String) {
				return (String) cached;
			}

			raw = (byte[]) cached;
			if (raw == null) {
				raw = loadBytes(resourceId);
			}

			if (raw.length == 1 && raw[0] == 0) {
				result = "";
			} else {
				result = new String(raw, "UTF-8");
			}

			// With discardAfterRead set, neither the bytes nor the String are kept.
			if (discardAfterRead) {
				cache.remove(key);
			} else {
				cache.put(key, result);
			}

			return result;

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Turns an id into a list. One tag reads a short count and then that many ints from the entry.
	 * Another tag loads a group and returns its full entry ids. Anything else, including a failed
	 * read of the first kind, returns the id alone in a one-element array.
	 */
	public static int[] getIntArray(int resourceId) {

		if ((resourceId & 0x1F000000) == (83886080)) {
			try {
				DataInputStream is = openStream(resourceId);
				int[] r = new int[is.readShort()];
				for (int i = 0; i < r.length; i++) {
					r[i] = is.readInt();
				}
				is.close();
				return r;
			} catch (Exception e) {
			}
		}

		if ((resourceId & 0x1F000000) == (134217728)) {
			loadGroup(resourceId);
			// loadGroup builds a new array each time, so later loads do not change the returned
			// one.
			return groupIds;
		}

		return new int[] { resourceId };
	}

	/**
	 * loadCounter is static, so progress can be read while loading runs. Each load waits in 100 ms
	 * sleeps while loadingLocked is set, and the thread yields at indices 0, 5, 10 and so on.
	 */
	public static byte[][] loadAll(int resourceIds[]) {
		byte[][] result = new byte[resourceIds.length][];

		for (loadCounter = 0; loadCounter < resourceIds.length; loadCounter++) {
			while (loadingLocked) {
				MathUtil.sleep(100L);
			}

			result[loadCounter] = loadBytes(resourceIds[loadCounter]);
			if (loadCounter % 5 == 0) {
				Thread.yield();
			}
		}
		return result;
	}

	public static void removeAll(int resourceIds[]) {
		for (int i = 0; i < resourceIds.length; i++) {
			// Ids with bit 0x40000000 set stay cached.
			if ((resourceIds[i] & 0x40000000) == 0) {
				removeCached(resourceIds[i]);
			}
		}
	}

	public static void removeCached(int resourceId) {
		cache.remove(new Integer(resourceId));
	}
}
