import java.io.DataInputStream;

/**
 * The sprite bank: reads the sprite sets (shapes, frames, sequences, layers) and loads the tile
 * images their layers use.
 */
public final class SpriteBank
{
    private static short[] regionSizes;               // tile id count per region
    private static byte[][] mergeBlocks;               // byte blocks merged into tile data, per tile type
    private static short[] tileIds;                    // unique tile id table
    private static Sprite[] tiles;                     // loaded sprite cache
    private static byte[] tileTypes;                   // per-tile type code
    private static short[] tileIndexes;                // per-position tile index
    private static byte[] tileFlags;                   // per-position flags
    private static byte[] tileOrientations;            // per-position orientation
    static int[] objectColors;                    // object colours, -1 for none
    private static short[] objectWidths;               // object tile widths
    private static short[] objectHeights;              // object heights
    private static byte[] objectOrientations;         // object orientations
    private static short[] groupSizes;                // group counts
    static short[][] groupKeys;
    static short[][] groupTiles;
    static short[][] groupShiftX;
    static short[][] groupShiftY;

    private static boolean[] setLoaded;                // set load flags
    private static short[] shapeCounts;               // shapes per set
    static byte[][] shapeCellCounts;
    static short[][][] shapeCellIds;
    static int[][][] shapeCellOffsets;
    private static short[] frameCounts;               // frames per set
    static byte[][] framePartCounts;
    static short[][][] framePartShapes;
    static int[][][] framePartOffsets;
    private static short[] sequenceCounts;            // sequences per set
    private static short[][] sequenceFrameCounts;
    static short[][][] sequenceFrames;
    static int[][][] frameLengths;
    private static byte[] layerCounts;                // layers per set
    private static boolean[][] layerLoaded;           // layer loaded flags
    private static byte[][][] layerMasks;             // tile bitsets per layer
    static byte[][] layerGroups;

    // Reads the bank's tables from the archive
    public static void loadTables()
    {
        // Runs once: a non-null setLoaded marks the tables as read, so later calls return at
        // once. It is assigned only after every table read succeeds, so a failed read leaves it
        // null and the next call starts over.
        if (setLoaded != null)
            return;
        try
        {
            // These scratch buffers are made inside the once-only guard, so a retry after a failed
            // load makes them again.
            SpriteRenderer.scratchRows = new short[1][3];
            SpriteRenderer.collisionRect = new int[5];
            SpriteRenderer.markerBox1 = new int[5];
            SpriteRenderer.markerBox2 = new int[5];
            SpriteRenderer.markerBox3 = new int[5];
            SpriteRenderer.markerBox4 = new int[5];
            SpriteRenderer.markerBox5 = new int[5];
            SpriteRenderer.bounds = new int[6];
            // The stream is released from the archive as soon as it is opened, so the resource is
            // read only through this one stream.
            DataInputStream stream = ArchiveLoader.openStream(50332307);
            ArchiveLoader.removeCached(50332307);
            // Each of the 49 merge blocks is a short length followed by that many bytes, read in
            // order and in full.
            mergeBlocks = new byte[49][];
            for (int i = 0; i < 49; i++)
            {
                // The length is a signed short, so a value above 32767 reads as negative. The
                // allocation then throws, and setLoaded stays null.
                mergeBlocks[i] = new byte[stream.readShort()];
                stream.readFully(mergeBlocks[i]);
            }

            // regionSizes holds how many tile ids each of the 24 regions spans; encodeLocation
            // walks it to find the region a tile id falls in.
            regionSizes = new short[24];
            for (int i = 0; i < 24; i++)
                regionSizes[i] = stream.readShort();

            // These counts are fixed in code and must equal those in the resource. Any mismatch
            // shifts every later read.
            int tileIdCount = 1062;
            tileIds = new short[tileIdCount];
            tileTypes = new byte[tileIdCount];
            tiles = new Sprite[tileIdCount];
            for (int i = 0; i < tileIdCount; i++)
            {
                tileIds[i] = stream.readShort();
                tileTypes[i] = stream.readByte();
            }

            // One record for each of the 2424 positions: a short index into tileIds, then a flag
            // byte, then an orientation byte. Index values 2424 and above are objects.
            int positionCount = 2424;
            tileIndexes = new short[positionCount];
            tileFlags = new byte[positionCount];
            tileOrientations = new byte[positionCount];
            for (int i = 0; i < positionCount; i++)
            {
                // These indexes select slots in tileIds, tileTypes and tiles, so they must stay
                // below 1062.
                tileIndexes[i] = stream.readShort();
                tileFlags[i] = stream.readByte();
                tileOrientations[i] = stream.readByte();
            }

            // Objects sit after the tile positions, so object i is addressed by index 2424 + i.
            int objectCount = 54;
            objectColors = new int[objectCount];
            objectWidths = new short[objectCount];
            objectHeights = new short[objectCount];
            objectOrientations = new byte[objectCount];
            for (int i = 0; i < objectCount; i++)
            {
                objectColors[i] = stream.readInt();
                objectWidths[i] = stream.readShort();
                objectHeights[i] = stream.readShort();
                objectOrientations[i] = stream.readByte();
            }

            // Each group is a short count followed by that many four-short records (x, y, z, t). A
            // negative count makes the array allocation throw.
            int groupCount = 32;
            groupSizes = new short[groupCount];
            groupKeys = new short[groupCount][];
            groupTiles = new short[groupCount][];
            groupShiftX = new short[groupCount][];
            groupShiftY = new short[groupCount][];
            for (short group = 0; group < groupCount; group++)
            {
                short size = stream.readShort();
                groupSizes[group] = size;
                groupKeys[group] = new short[size];
                groupTiles[group] = new short[size];
                groupShiftX[group] = new short[size];
                groupShiftY[group] = new short[size];
                for (int i = 0; i < size; i++)
                {
                    groupKeys[group][i] = stream.readShort();
                    groupTiles[group][i] = stream.readShort();
                    groupShiftX[group][i] = stream.readShort();
                    groupShiftY[group][i] = stream.readShort();
                }
            }

            // Only the per-set outer arrays are made here. buildLayer fills a set the first
            // time it is used, and releaseSet drops it again.
            int setCount = 98;
            setLoaded = new boolean[setCount];
            shapeCounts = new short[setCount];
            shapeCellCounts = new byte[setCount][];
            shapeCellIds = new short[setCount][][];
            shapeCellOffsets = new int[setCount][][];
            frameCounts = new short[setCount];
            framePartCounts = new byte[setCount][];
            framePartShapes = new short[setCount][][];
            framePartOffsets = new int[setCount][][];
            sequenceCounts = new short[setCount];
            sequenceFrameCounts = new short[setCount][];
            sequenceFrames = new short[setCount][][];
            frameLengths = new int[setCount][][];
            layerCounts = new byte[setCount];
            layerLoaded = new boolean[setCount][];
            layerMasks = new byte[setCount][][];
            layerGroups = new byte[setCount][];
            // Closed only on success. A failed read leaves the stream unclosed.
            stream.close();
        }
        catch (Exception e)
        {
        }
    }

    // Reads a set on its first use and loads the tile images of one of its layers
    public static void buildLayer(int set, int layer)
    {
        // The value -1 means no set or no layer, and nothing is loaded for it.
        if (set == -1 || layer == -1)
            return;
        try
        {
            // Until loadTables succeeds, setLoaded is null. This lookup then throws, and the catch
            // returns without loading.
            if (!setLoaded[set])
            {
                // The flag is set before reading and cleared again if the read fails, so the set
                // is read anew on its next use.
                setLoaded[set] = true;
                DataInputStream stream = ArchiveLoader.openStream(set + 50332308);
                ArchiveLoader.removeCached(set + 50332308);
                short shapeCount = stream.readShort();
                shapeCounts[set] = shapeCount;
                shapeCellCounts[set] = new byte[shapeCount];
                shapeCellIds[set] = new short[shapeCount][];
                shapeCellOffsets[set] = new int[shapeCount][];
                for (int shape = 0; shape < shapeCount; shape++)
                {
                    // Cell, part and entry counts are signed bytes. A count above 127 reads as
                    // negative, and the set fails to load.
                    byte cellCount = stream.readByte();
                    shapeCellCounts[set][shape] = cellCount;
                    shapeCellIds[set][shape] = new short[cellCount];
                    shapeCellOffsets[set][shape] = new int[cellCount];
                    for (int cell = 0; cell < cellCount; cell++)
                    {
                        shapeCellIds[set][shape][cell] = stream.readShort();
                        // Two signed shorts are packed into one int: the first in the high 16
                        // bits, the second masked to the low 16 bits. For example, 1 and -1 pack
                        // to 0x0001FFFF.
                        shapeCellOffsets[set][shape][cell] = stream.readShort() << 16 | 0xFFFF & stream.readShort();
                    }
                }

                short frameCount = stream.readShort();
                frameCounts[set] = frameCount;
                framePartCounts[set] = new byte[frameCount];
                framePartShapes[set] = new short[frameCount][];
                framePartOffsets[set] = new int[frameCount][];
                for (int frame = 0; frame < frameCount; frame++)
                {
                    byte partCount = stream.readByte();
                    framePartCounts[set][frame] = partCount;
                    framePartShapes[set][frame] = new short[partCount];
                    framePartOffsets[set][frame] = new int[partCount];
                    for (int part = 0; part < partCount; part++)
                    {
                        framePartShapes[set][frame][part] = stream.readShort();
                        framePartOffsets[set][frame][part] = stream.readShort() << 16 | 0xFFFF & stream.readShort();
                    }
                }

                short sequenceCount = stream.readShort();
                sequenceCounts[set] = sequenceCount;
                sequenceFrameCounts[set] = new short[sequenceCount];
                sequenceFrames[set] = new short[sequenceCount][];
                frameLengths[set] = new int[sequenceCount][];
                for (int sequence = 0; sequence < sequenceCount; sequence++)
                {
                    byte entryCount = stream.readByte();
                    sequenceFrameCounts[set][sequence] = entryCount;
                    sequenceFrames[set][sequence] = new short[entryCount];
                    frameLengths[set][sequence] = new int[entryCount];
                    for (int entry = 0; entry < entryCount; entry++)
                    {
                        sequenceFrames[set][sequence][entry] = stream.readShort();
                        // Frame lengths are stored scaled down by ten. A stored 25 becomes 250.
                        frameLengths[set][sequence][entry] = 10 * stream.readShort();
                    }
                }

                byte layerCount = stream.readByte();
                layerCounts[set] = layerCount;
                layerLoaded[set] = new boolean[layerCount];
                layerMasks[set] = new byte[layerCount][];
                layerGroups[set] = new byte[layerCount];
                for (int i = 0; i < layerCount; i++)
                {
                    // The count is unsigned, so bit counts run from 0 to 65535.
                    int bitCount = stream.readUnsignedShort();
                    // Layout: a two-byte bit-count header written by BitBufferWriter, then the bit
                    // bytes. For example, 20 bits need (20+7)/8 = 3 bytes.
                    byte[] mask = new byte[bitCount + 4];
                    BitBufferWriter.writeShort(mask, 0, (short)bitCount);
                    // The third argument of readFully is a length, not an end offset, so 2 +
                    // (bitCount+7)/8 bytes are read starting at offset 2. This stays inside the
                    // bitCount+4 buffer.
                    stream.readFully(mask, 2, 2 + (bitCount + 7) / 8);
                    layerMasks[set][i] = mask;
                    layerGroups[set][i] = stream.readByte();
                }

                stream.close();
            }
        }
        catch (Exception e)
        {
            // Without its tables (loadTables failed) there is no flag to clear.
            if (setLoaded != null)
                setLoaded[set] = false;
            return;
        }

        // This lookup sits outside the try, so a layer number outside the set throws to the
        // caller.
        if (layerLoaded[set][layer])
            return;
        // Marked before loading, so an exception in the passes below leaves the layer marked as
        // loaded.
        layerLoaded[set][layer] = true;
        // A pending set of tile ids: 869 bits with a header at the front, so bit b sits at byte 4
        // + b/8. The 113 bytes give 4 + 109 bytes of bits.
        byte[] pending = new byte[113];
        BitBufferWriter.writeShort(pending, 0, (short)869);
        int[] resourceIds = null;
        // first pass collects the resources still missing, second pass loads them
        for (int pass = 0; pass < 2; pass++)
        {
            for (int index = 0; index < 2424; index++)
            {
                if (BitSet.get(layerMasks[set][layer], index))
                {
                    short tileId = tileIds[tileIndexes[index]];
                    // create is true, so each queued position already owns a sprite for pass 1 to
                    // fill.
                    Sprite tile = getTile(index, true);
                    byte flag = tileFlags[index];
                    // Bit 24+flag marks the tile as already loaded for this flag, so that position
                    // is skipped in both passes.
                    if ((tile.flags & 1 << flag + 24) != 0)
                        continue;
                    if (pass == 0)
                    {
                        // A tile that already holds an image only registers the new flag, which
                        // also makes pass 1 skip this position.
                        if (tile.image == null)
                        {
                            int added = 0;
                            int offset = 4 + tileId / 8;
                            byte current = pending[offset];
                            if (!BitSet.get(pending, tileId))
                            {
                                // tileId % 8 picks the bit within the byte: tile id 13 sets bit 5
                                // of byte 5.
                                pending[offset] = (byte)(current | 1 << tileId % 8);
                                added = 1;
                            }
                            // The count in bytes 2-3 is rewritten on every pending id. It adds one
                            // when the bit was newly set, because it is computed from the
                            // cardinality of the buffer.
                            BitBufferWriter.writeShort(pending, 2, (short)(BitSet.cardinality(pending) + added));
                        }
                        else
                            tile.loadImage(null, flag);
                    }
                    else
                    {
                        // Each position loads on its own. A later position with the same tile and
                        // flag is skipped, because loadImage has already set that flag bit.
                        byte[] data = ArchiveLoader.loadBytes(encodeLocation(tileId));
                        // The block is merged into data both before and after loadImage, so
                        // loadImage sees the data after one merge.
                        if (tileTypes[tileIndexes[index]] != -1)
                            ByteMerger.merge(data, mergeBlocks[tileTypes[tileIndexes[index]]]);
                        tile.loadImage(data, flag);
                        if (tileTypes[tileIndexes[index]] != -1)
                            ByteMerger.merge(data, mergeBlocks[tileTypes[tileIndexes[index]]]);
                    }
                }
            }
            if (pass == 0)
            {
                // The ids still missing are collected and handed to the archive as a single batch
                // before pass 1 loads them one by one. removeAll drops that batch after pass 1.
                resourceIds = new int[BitSet.cardinality(pending)];
                int count = 0;
                for (int bit = 0; bit < 869; bit++)
                    if (BitSet.get(pending, bit))
                        resourceIds[count++] = encodeLocation(bit);
                ArchiveLoader.loadAll(resourceIds);
            }
            else
                ArchiveLoader.removeAll(resourceIds);
        }
    }

    // Releases one layer of a set, and the set once none of its layers is loaded
    public static void releaseLayer(int set, int layer)
    {
        if (!setLoaded[set])
            return;
        if (!layerLoaded[set][layer])
            return;
        // Cleared before the scan below, so this layer no longer counts as holding its tiles.
        layerLoaded[set][layer] = false;
        for (int index = 0; index < 2424; index++)
        {
            Sprite tile;
            // Positions with no cached sprite have nothing to release.
            if ((tile = getTile(index, false)) == null)
                continue;
            boolean inUse = false;
            // A tile stays cached while any loaded layer of any set still has its position set
            // in that layer's mask.
            for (int other = 0; other < 98 && !inUse; other++)
                if (setLoaded[other])
                {
                    for (int otherLayer = 0; otherLayer < layerCounts[other]; otherLayer++)
                        if (layerLoaded[other][otherLayer] && BitSet.get(layerMasks[other][otherLayer], index))
                        {
                            inUse = true;
                            break;
                        }
                }
            if (inUse)
                continue;
            byte flag = tileFlags[index];
            // Clears this flag's loaded bit. The image is dropped only when no other flag bit is
            // still held.
            tile.flags &= ~(1 << flag + 24);
            if (!tile.hasFlag())
                tile.image = null;
            // Once the cache entry is dropped, the next getTile with create makes a new sprite.
            if (!tile.hasFlag())
                setTile(index, null);
        }

        boolean anyLoaded = false;
        for (int i = 0; i < layerCounts[set]; i++)
            if (layerLoaded[set][i])
            {
                anyLoaded = true;
                break;
            }
        if (!anyLoaded)
            releaseSet(set);
    }

    public static void releaseAll()
    {
        // Clears every cached sprite first, then each set's tables. releaseSet skips sets that are
        // not loaded.
        for (int i = 0; i < 2424; i++)
            setTile(i, null);
        for (int i = 0; i < 98; i++)
            releaseSet(i);
    }

    public static int getOrientation(int index)
    {
        if (isTileIndex(index))
            return tileOrientations[index];
        // Object indexes start at 2424, so index 2430 reads object 6.
        return objectOrientations[index - 2424];
    }

    // Width in the high 16 bits, height in the low 16 bits
    static int getPackedSize(int index)
    {
        int width;
        int height;
        if (isTileIndex(index))
        {
            Sprite tile = getTile(index, false);
            // When the flag has bit value 4, the reported sides swap: a 16 by 8 image reports
            // width 8 and height 16.
            if ((tileFlags[index] & 4) == 0)
            {
                // A tile with no cached sprite reports a size of zero.
                width = tile == null ? 0 : tile.getWidth();
                height = tile == null ? 0 : tile.getHeight();
            }
            else
            {
                width = tile == null ? 0 : tile.getHeight();
                height = tile == null ? 0 : tile.getWidth();
            }
        }
        else
        {
            width = objectWidths[index - 2424];
            height = objectHeights[index - 2424];
        }
        // Packs width into the high 16 bits and height into the low 16 bits. For example, a width
        // of 3 and height of 2 give 0x00030002.
        return width << 16 | height;
    }

    static boolean isTileIndex(int index)
    {
        return index < 2424;
    }

    static boolean isObjectIndex(int index)
    {
        return index >= 2424;
    }

    private static void releaseSet(int set)
    {
        if (!setLoaded[set])
            return;
        setLoaded[set] = false;
        shapeCellCounts[set] = null;
        shapeCellIds[set] = null;
        shapeCellOffsets[set] = null;
        framePartCounts[set] = null;
        framePartShapes[set] = null;
        framePartOffsets[set] = null;
        sequenceFrameCounts[set] = null;
        sequenceFrames[set] = null;
        frameLengths[set] = null;
        layerLoaded[set] = null;
        layerMasks[set] = null;
        layerGroups[set] = null;
    }

    private static void setTile(int index, Sprite tile)
    {
        // Positions reach tile slots through tileIndexes, so clearing one position clears the slot
        // for every position that shares it.
        tiles[tileIndexes[index]] = tile;
    }

    static Sprite getTile(int index, boolean create)
    {
        // Positions that share a tileIndexes entry share one cached sprite.
        Sprite tile = tiles[tileIndexes[index]];
        if (create && tile == null)
        {
            tile = new Sprite();
            setTile(index, tile);
        }
        return tile;
    }

    static byte getTileFlags(int index)
    {
        return tileFlags[index];
    }

    // Turns a tile id into its archive resource id
    private static int encodeLocation(int tileId)
    {
        // With regionSizes starting 10, 20, tile id 25 passes region 0 (25 - 10 = 15) and stops in
        // region 1, giving the base + 65536 + 25. The full tile id is added, not the remainder.
        int region = 0;
        // Subtracts region sizes until the remainder fits, giving the region that holds the tile
        // id. An id past the total size runs off the end of regionSizes and throws.
        for (int remaining = tileId; remaining >= regionSizes[region]; remaining -= regionSizes[region], region++)
        {
        }
        // The resource id is a base value plus the region shifted into the upper bits plus the raw
        // tile id.
        return 570950390 + (region << 16) + tileId;
    }
}
