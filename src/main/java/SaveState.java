/*
 * Keeps the progress of one owner through a fixed table of 41 entries: the five equipped slots,
 * per-round flags and per-tag counts. It also draws a layered sprite image from that state. Points
 * sent to addPoints pay off the current entry's segment cost. Each entry paid off raises a pending
 * counter, and advanceIndex moves on to the next costed, named entry until the index becomes -1
 * past the table's end. State moves in three ways: binary save/load, key-tagged Hashtables through
 * exportTo/importFrom, and mergeFrom, mergeProgress and mergeScore with another instance. The
 * name-status cache, the cached height and the entry bit flags are static, so every instance
 * shares them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SaveState {
    /**
     * Entry index equipped in each of the five slots. The constructor fills each slot with the
     * first table row whose slot column matches.
     */
    private int[] slotIndex;
    /**
     * Copy of slotIndex taken by snapshot and compared by isChanged. It stays null until the first
     * snapshot.
     */
    private int[] savedSlots;
    /**
     * Points still owed before the current entry completes. It includes the costs of any zero-cost
     * or unnamed entries skipped to reach it.
     */
    public int segmentCost;
    /**
     * Backward cost sum set by computeCachedCost after an import or merge. countCostAhead returns
     * it while it is positive, and advanceIndex resets it to 0.
     */
    public int cachedCost;
    /**
     * Entry being paid for, or -1 once the table is used up. It holds its default 0 until the
     * constructor's advanceIndex moves it.
     */
    private int currentIndex;
    /**
     * Indexed by sprite id, with a mirrored sprite at id + 1. draw paints nothing while this is
     * null.
     */
    public Sprite[] sprites;
    public int type;
    public Stage level;
    public String name;
    /**
     * Picks the innermost index of layerSprites, whose innermost arrays hold two ids, so it must
     * be 0 or 1.
     */
    public int variant;
    public int totalMoved;
    public boolean changed;
    /**
     * Indices 0 to 4 are set by initFlags each round. Indices 5 and up are set through setFlag and
     * are the only ones persisted.
     */
    private int[] flags;
    public String label;
    /**
     * Shared by all instances and filled lazily by isEntryNamed, one byte row per entry.
     */
    private static byte[][] statusCache;
    /**
     * Cleared by importFrom when the type or a slot entry is rejected. While it is false, draw
     * paints nothing.
     */
    private boolean valid = true;
    /**
     * Number of entries completed since the last clearPending. listNames and markRemainingFlags
     * read it to walk back from currentIndex.
     */
    private int pendingCount;
    private boolean manual;
    /**
     * Accumulated by addElapsed. Divided by wobblePeriod and flickPeriod, it times the layer-5
     * animation.
     */
    private long elapsedTicks;
    private int wobblePeriod;
    private int flickPeriod;
    private short offsetY;
    private short offsetX;
    private int flickPhase;
    private int wobbleDir;
    private int wobbleStep;
    /**
     * Maps an Integer tag to an Integer count. Keys come from incrementCount, load, importFrom and
     * mergeProgress.
     */
    private Hashtable counts;
    /**
     * Marks flags already returned by pickRandomFlag this round. prepareRound creates it, so it is
     * null until then.
     */
    private boolean[] usedFlags;
    public static final int[] frameIds;
    public int score;
    public int points;
    public int bonusPoints;
    public int rank;
    public int tally;
    /**
     * Static, so the first getSpriteHeight call fixes the value for every instance.
     */
    private static int cachedHeight;
    /**
     * Indexed as [group][type][variant] to give a sprite id. Groups 0, 1 and 2 become draw layers
     * 0, 3 and 5.
     */
    private static final int[][][] layerSprites;
    private static final int flagWords;
    /**
     * Static bit set with one bit per table entry, shared by all instances. It is read and written
     * only through isFlagged, setFlagged and clearFlags.
     */
    private static int[] flagBits;
    /**
     * Text ids looked up by getTextById, which takes an index from 0 to 4.
     */
    private static final int[] textIds;
    private static final int[][] entries;

    static {
        layerSprites = new int[][][] {
            { {63, 65}, {155, 157} },
            { {59, 61}, {151, 153} },
            { {55, 57}, {147, 149} }
        };
        textIds = new int[] {203, 204, 201, 202, 205};
        // Columns per row: 0 tier, 1 cost, then for type 0 the text id, sprite id, slot and
        // weight in 2 to 5, and the same four for type 1 in 6 to 9.
        entries = new int[][] {
            {1, 0, 246, 0, 0, 1, 246, 0, 0, 2},
            {1, 0, 226, 71, 1, 3, 267, 163, 1, 3},
            {1, 0, 206, 97, 2, 3, 247, 189, 2, 1},
            {1, 0, 216, 81, 3, 1, 257, 173, 3, 3},
            {1, 0, 231, 117, 4, 3, 272, 209, 4, 1},
            {1, 0, 236, 127, 0, 1, 236, 219, 0, 1},
            {1, 315, 208, 101, 2, 1, 249, 193, 2, 1},
            {1, 315, 215, 79, 3, 2, 256, 171, 3, 1},
            {1, 400, 229, 77, 1, 1, 270, 169, 1, 3},
            {1, 400, 230, 115, 4, 2, 271, 207, 4, 1},
            {1, 400, 239, 133, 0, 1, 239, 225, 0, 1},
            {1, 400, 211, 107, 2, 3, 252, 199, 2, 3},
            {1, 400, 219, 87, 3, 1, 260, 179, 3, 1},
            {2, 530, 227, 73, 1, 2, 268, 161, 1, 2},
            {2, 530, 233, 121, 4, 1, 274, 213, 4, 3},
            {2, 673, 221, 91, 3, 2, 262, 183, 3, 3},
            {2, 673, 241, 137, 0, 2, 241, 229, 0, 2},
            {2, 673, 210, 105, 2, 3, 251, 197, 2, 2},
            {2, 673, 245, 145, 0, 2, 245, 237, 0, 2},
            {2, 673, 217, 83, 3, 3, 258, 175, 3, 2},
            {3, 660, 237, 129, 0, 3, 237, 221, 0, 3},
            {3, 660, 228, 75, 1, 1, 269, 159, 1, 1},
            {3, 842, 214, 113, 2, 2, 255, 205, 2, 1},
            {3, 842, 222, 93, 3, 2, 263, 185, 3, 2},
            {3, 842, 243, 141, 0, 3, 243, 233, 0, 3},
            {3, 842, 209, 103, 2, 2, 250, 195, 2, 2},
            {3, 842, 232, 119, 4, 3, 273, 211, 4, 3},
            {4, 1320, 225, 69, 1, 2, 266, 165, 1, 2},
            {4, 1320, 238, 131, 0, 2, 238, 223, 0, 2},
            {4, 1685, 212, 109, 2, 2, 253, 201, 2, 3},
            {4, 1685, 234, 123, 4, 2, 275, 215, 4, 2},
            {4, 1685, 218, 85, 3, 1, 259, 177, 3, 1},
            {4, 1685, 224, 67, 1, 3, 265, 167, 1, 1},
            {4, 1685, 240, 135, 0, 2, 240, 227, 0, 2},
            {5, 2640, 207, 99, 2, 1, 248, 191, 2, 3},
            {5, 2640, 235, 125, 4, 1, 276, 217, 4, 2},
            {5, 3370, 220, 89, 3, 3, 261, 181, 3, 3},
            {5, 3370, 242, 139, 0, 1, 242, 231, 0, 1},
            {5, 3370, 223, 95, 3, 3, 264, 187, 3, 2},
            {5, 3370, 213, 111, 2, 1, 254, 203, 2, 2},
            {5, 3370, 244, 143, 0, 3, 244, 235, 0, 3}
        };
        // one bit per entry, packed into 32-bit words
        flagWords = (SaveState.entries.length >> 5) + 1;
        // With 41 entries, (41 >> 5) + 1 gives 2 words, which is room for 64 bits.
        flagBits = new int[flagWords];
        frameIds = new int[] {
            529, 530, 531, 532, 533, 489, 491, 493, 495, 497,
            499, 501, 503, 505, 507, 509, 511, 513, 515, 517,
            519, 521, 523, 525, 527
        };
    }

    /**
     * Rolls random animation timings, equips the first entry of each slot for this type, then
     * searches forward from entry 0 for the first entry to pay for. advanceIndex runs before
     * counts and flags exist; this works because it reads only the static table and the name
     * cache.
     */
    public SaveState(String name, int type, boolean manual) {
        int slotColumn;
        this.name = name;
        this.type = type;
        this.slotIndex = new int[5];
        this.manual = manual;
        // For non-negative random values, wobblePeriod falls in 1500..2999 and flickPeriod in
        // 200..2199. The & 2 mask makes flickPhase 0 or 2, and the & 1 masks make wobbleDir and
        // wobbleStep 0 or 1.
        this.wobblePeriod = BorderRenderer.nextRandom() % 1500 + 1500;
        this.flickPeriod = BorderRenderer.nextRandom() % 2000 + 200;
        this.flickPhase = BorderRenderer.nextRandom() & 2;
        this.wobbleDir = BorderRenderer.nextRandom() & 1;
        this.wobbleStep = BorderRenderer.nextRandom() & 1;
        this.variant = 0;
        // the slot column of an entry depends on the type
        if(type == 0) {
            slotColumn = 4;
        }
        else {
            slotColumn = 8;
        }

        int index;
        for(index = 0; index < this.slotIndex.length; ++index) {
            // -1 marks a slot that is still empty, so the next loop keeps only the first match.
            // For both types this gives slots 0 to 4 entries 0 to 4.
            this.slotIndex[index] = -1;
        }

        // each slot starts with the first entry that belongs to it
        for(index = 0; index < SaveState.entries.length; ++index) {
            int slot = SaveState.entries[index][slotColumn];
            if(this.slotIndex[slot] == -1) {
                this.slotIndex[slot] = index;
            }
        }

        this.advanceIndex();
        this.counts = new Hashtable();
        this.flags = new int[25];
        // Default label. importFrom may later replace it with null, which getLabel turns into an
        // empty string.
        this.label = ImageLoader.getText(432);
    }

    /**
     * Unnamed, type 0, manual state.
     */
    public SaveState() {
        this(null, 0, true);
    }

    /**
     * Writes fields in a fixed order that load reads back the same way. Round flags 0 to 4 are not
     * stored. Counts are written in Hashtable enumeration order, which is not fixed. An
     * IOException stops writing silently, so the stream may end partway through.
     */
    public final void save(DataOutputStream dob) {
        try {
            dob.writeInt(this.type);
            dob.writeInt(this.score);
            dob.writeInt(this.points);
            dob.writeInt(this.bonusPoints);
            dob.writeUTF(this.label);
            dob.writeBoolean(this.manual);
            dob.writeInt(this.currentIndex);
            dob.writeInt(this.segmentCost);
            dob.writeInt(this.cachedCost);
            // The full length is written, but only the values from index 5 follow. A 25-long array
            // therefore writes 20 values, and load rebuilds the same length.
            dob.writeInt(this.flags.length);

            int index;
            for(index = 5; index < this.flags.length; ++index) {
                dob.writeInt(this.flags[index]);
            }

            dob.writeUTF(this.name);
            dob.writeInt(this.variant);

            for(index = 0; index < 5; ++index) {
                dob.writeInt(this.slotIndex[index]);
            }

            // Null counts are written as size 0, which load reads back as an empty table.
            if(this.counts != null) {
                dob.writeInt(this.counts.size());
                Enumeration keys = this.counts.keys();

                while(keys.hasMoreElements()) {
                    Integer tag = (Integer)keys.nextElement();
                    Integer count = (Integer)this.counts.get(tag);
                    dob.writeInt(tag.intValue());
                    dob.writeInt(count.intValue());
                }
            } else {
                dob.writeInt(0);
            }
        } catch (IOException ignored) {
        }

    }

    /**
     * Reads the layout written by save. On an IOException, fields read so far stay replaced and
     * the rest keep their old values. slotIndex is filled in place, so it must already hold five
     * elements, as the constructor makes it.
     */
    public final void load(DataInputStream doi) {
        try {
            this.type = doi.readInt();
            this.score = doi.readInt();
            this.points = doi.readInt();
            this.bonusPoints = doi.readInt();
            this.label = doi.readUTF();
            this.manual = doi.readBoolean();
            this.currentIndex = doi.readInt();
            this.segmentCost = doi.readInt();
            this.cachedCost = doi.readInt();
            int flagLen = doi.readInt();
            // A fresh array leaves round flags 0 to 4 at 0 until initFlags runs again.
            this.flags = new int[flagLen];

            int index;
            for(index = 5; index < this.flags.length; ++index) {
                this.flags[index] = doi.readInt();
            }

            this.name = doi.readUTF();
            this.variant = doi.readInt();

            for(index = 0; index < 5; ++index) {
                this.slotIndex[index] = doi.readInt();
            }

            int countSize = doi.readInt();
            // Replaces the counts entirely rather than merging into them.
            this.counts = new Hashtable(countSize);

            for(index = 0; index < countSize; ++index) {
                int tag = doi.readInt();
                int count = doi.readInt();
                this.counts.put(new Integer(tag), new Integer(count));
            }
        } catch (IOException ignored) {
        }

    }

    /**
     * Registers every sprite draw can use. Each id is registered together with id + 1, because
     * draw adds one when mirrored.
     */
    public static void addSpriteIds(Assets assets) {
        int index;
        for(index = 0; index < SaveState.layerSprites.length; ++index) {
            for(int inner = 0; inner < SaveState.layerSprites[index].length; ++inner) {
                assets.addSpriteId(SaveState.layerSprites[index][inner][1]);
                assets.addSpriteId(SaveState.layerSprites[index][inner][1] + 1);
                assets.addSpriteId(SaveState.layerSprites[index][inner][0]);
                assets.addSpriteId(SaveState.layerSprites[index][inner][0] + 1);
            }
        }

        for(index = 0; index < SaveState.entries.length; ++index) {
            // Ids 0 and -1 mean no sprite. Entry 0 has sprite 0 in both sprite columns.
            if(SaveState.entries[index][3] != 0 && SaveState.entries[index][3] != -1) {
                assets.addSpriteId(SaveState.entries[index][3]);
                assets.addSpriteId(SaveState.entries[index][3] + 1);
            }

            if(SaveState.entries[index][7] != 0 && SaveState.entries[index][7] != -1) {
                assets.addSpriteId(SaveState.entries[index][7]);
                assets.addSpriteId(SaveState.entries[index][7] + 1);
            }
        }

    }

    /**
     * Paints eight layers at (x, y) shifted by the offsets, then an optional marker above them.
     * type selects the table's sprite column, and variant selects the layerSprites id. Layers 0, 3
     * and 5 are fixed layerSprites; layers 1, 2, 4, 6 and 7 show the entries of slots 4, 3, 2, 1
     * and 0.
     */
    public final void draw(Graphics graphics, int x, int y, boolean mirrored, boolean selected, boolean hideMarker) {
        if(this.valid && this.sprites != null) {
            int spriteColumn;
            int screenWidth = ImageLoader.getWidth();
            int screenHeight = ImageLoader.getHeight();
            int drawX = x + this.offsetX;
            int drawY = y + this.offsetY;
            if(this.type == 0) {
                spriteColumn = 3;
            }
            else {
                spriteColumn = 7;
            }

            // layers are drawn back to front; unset slots fall back to a default sprite
            for(int layer = 0; layer < 8; ++layer) {
                int spriteId = 0;
                switch(layer) {
                    case 0:
                        spriteId = SaveState.layerSprites[0][this.type][this.variant];
                        break;
                    case 1:
                    default:
                        spriteId = SaveState.entries[this.slotIndex[4]][spriteColumn];
                        if(spriteId == -1) {
                            spriteId = this.type == 0?121:213;
                        }
                        break;
                    case 2:
                        spriteId = SaveState.entries[this.slotIndex[3]][spriteColumn];
                        if(spriteId == -1) {
                            spriteId = this.type == 0?79:171;
                        }
                        break;
                    case 3:
                        spriteId = SaveState.layerSprites[1][this.type][this.variant];
                        break;
                    case 4:
                        spriteId = SaveState.entries[this.slotIndex[2]][spriteColumn];
                        if(spriteId == -1) {
                            spriteId = this.type == 0?101:193;
                        }
                        break;
                    case 5:
                        spriteId = SaveState.layerSprites[2][this.type][this.variant];
                        break;
                    case 6:
                        spriteId = SaveState.entries[this.slotIndex[1]][spriteColumn];
                        if(spriteId == -1) {
                            spriteId = this.type == 0?69:161;
                        }
                        break;
                    case 7:
                        spriteId = SaveState.entries[this.slotIndex[0]][spriteColumn];
                        if(spriteId == -1) {
                            spriteId = this.type == 0?127:221;
                        }
                }

                if(spriteId != 0 && spriteId != -1) {
                    // While slot 0 holds any entry other than 0, slot-1 sprites 77, 73, 69 and 75
                    // are drawn as 71. The check runs before the mirror step, so a mirrored draw
                    // ends on 72.
                    if(layer == 6 && (spriteId == 77 || spriteId == 73 || spriteId == 69 || spriteId == 75) && this.slotIndex[0] != 0) {
                        spriteId = 71;
                    }

                    // mirrored sprites follow their normal ones
                    if(mirrored) {
                        ++spriteId;
                    }

                    Sprite sprite;
                    // A sprite that is not loaded skips only its own layer; later layers still
                    // draw.
                    if((sprite = this.sprites[spriteId]) == null) {
                        continue;
                    }

                    // The wobble shift changes drawX and drawY themselves, so layers 6, 7 and the
                    // marker move with layer 5.
                    if(layer == 5) {
                        if((this.elapsedTicks / this.wobblePeriod & 1L) == 0L) {
                            if(!mirrored) {
                                drawY += this.wobbleStep;
                                drawX += this.wobbleDir;
                            }
                            else {
                                drawY += this.wobbleStep;
                                drawX -= this.wobbleDir;
                            }
                        }

                        // The flick frame shows only in windows where elapsedTicks / flickPeriod
                        // is a multiple of 3. Every other draw re-rolls the period and phase, so
                        // the window moves until one is hit.
                        if(this.elapsedTicks / this.flickPeriod % 3L == 0L) {
                            sprite.setFrame(this.flickPhase);
                        }
                        else {
                            this.flickPeriod = BorderRenderer.nextRandom() % 3000 + 1000;
                            this.flickPhase = BorderRenderer.nextRandom() & 3;
                            sprite.setFrame(0);
                        }
                    }

                    // ~w + 1 equals -w, so a sprite paints only when its top-left corner lies
                    // within (-width, screen size). For example, a width-20 sprite draws for left
                    // edges from -19 to screenWidth - 1.
                    if(drawX - sprite.getAnchorX() < screenWidth && drawY - sprite.getAnchorY() < screenHeight && drawX - sprite.getAnchorX() > ~sprite.getWidth() + 1 && drawY - sprite.getAnchorY() > ~sprite.getHeight() + 1) {
                        sprite.paint(graphics, drawX, drawY);
                    }
                }
            }

            // The selected marker takes precedence over the automatic one. With neither, no marker
            // is drawn.
            if(!hideMarker) {
                Sprite marker = null;
                if(selected) {
                    marker = this.sprites[253];
                }
                else if(this.isAutomatic()) {
                    marker = this.sprites[254];
                }

                if(marker != null) {
                    // drawY already carries any layer-5 wobble. The marker sits 2 pixels above the
                    // top of sprite 55 as placed by its anchor.
                    drawY = drawY - this.sprites[55].getAnchorY() - 2;
                    int markerX;
                    if(mirrored) {
                        // The horizontal offset from sprite 55's centre to its anchor flips sign
                        // when mirrored, so the marker stays over the centre.
                        markerX = drawX + this.sprites[55].getAnchorX() - (this.sprites[55].getWidth() >> 1);
                    }
                    else {
                        markerX = drawX - this.sprites[55].getAnchorX() + (this.sprites[55].getWidth() >> 1);
                    }

                    if(markerX - marker.getAnchorX() < screenWidth && drawY - marker.getAnchorY() < screenHeight && markerX - marker.getAnchorX() > ~marker.getWidth() + 1 && drawY - marker.getAnchorY() > ~marker.getHeight() + 1) {
                        marker.paint(graphics, markerX, drawY);
                    }
                }
            }

        }
    }

    public final void addElapsed(int ticks) {
        this.elapsedTicks += ticks;
    }

    /**
     * Moves currentIndex forward to the next entry that has a non-zero cost and a name.
     * segmentCost becomes the sum of the costs passed on the way, including the landing entry.
     * Past the table's end, the index becomes -1 with cost 0. If the index is already -1, only
     * cachedCost is reset.
     */
    private void advanceIndex() {
        this.cachedCost = 0;
        if(this.currentIndex != -1) {
            int cost = 0;

            // skip entries that cost nothing or have no name
            do {
                // The index moves before it is tested, so the entry it starts on is never selected
                // again. Every skipped entry adds its cost to the new segment. Starting at 0,
                // entries 1 to 5 cost nothing, so a fresh state lands on entry 6 with
                // segmentCost 315 if that entry is named.
                ++this.currentIndex;
                if(this.currentIndex < SaveState.entries.length) {
                    cost += SaveState.entries[this.currentIndex][1];
                }
            } while(this.currentIndex < SaveState.entries.length && (SaveState.entries[this.currentIndex][1] == 0 || !this.isEntryNamed(this.currentIndex)));

            // For example, from entry 12, entry 13 costs 530, so if it is named, segmentCost
            // becomes 530. Leaving entry 40 ends at -1.
            if(this.currentIndex < SaveState.entries.length) {
                this.segmentCost = cost;
            } else {
                this.currentIndex = -1;
                this.segmentCost = 0;
            }
        }
    }

    /**
     * Also resets the pending counter, so names completed before the snapshot are no longer
     * listed.
     */
    public final void snapshot() {
        this.clearPending();
        if(this.savedSlots == null) {
            this.savedSlots = new int[5];
        }

        for(int index = 0; index < 5; ++index) {
            this.savedSlots[index] = this.slotIndex[index];
        }

    }

    /**
     * Reads savedSlots, which exists only after snapshot has run once.
     */
    public final boolean isChanged() {
        for(int index = 0; index < 5; ++index) {
            if(this.savedSlots[index] != this.slotIndex[index]) {
                return true;
            }
        }

        return false;
    }

    public final boolean isFlagSet(int index) {
        if(index >= 0 && index < this.flags.length && this.flags[index] != 0) {
            return true;
        }
        return false;
    }

    public final void setFlag(int index, int value) {
        // Indices below 5 are ignored here; those belong to initFlags.
        if(index >= 5 && index < this.flags.length) {
            this.flags[index] = value;
        }
    }

    public final int getFlag(int index) {
        if(index >= 0 && index < this.flags.length) {
            return this.flags[index];
        }
        return 0;
    }

    public final String getLabel() {
        if(this.label == null) {
            return "";
        }

        return this.label;
    }

    public final void setSlot(int slot, int entry) {
        if(slot >= 0 && slot < 5) {
            this.slotIndex[slot] = entry;
        }
    }

    /**
     * The first call stores the anchor Y of the group-2 layer sprite for its own type and variant,
     * and all instances share that value. An anchor of 0 is re-read on every call.
     */
    public final int getSpriteHeight() {
        if(cachedHeight == 0) {
            int spriteId = SaveState.layerSprites[2][this.type][this.variant];
            cachedHeight = this.sprites[spriteId].getAnchorY();
        }

        return cachedHeight;
    }

    public final int getSlot(int slot) {
        return this.slotIndex[slot];
    }

    /**
     * Reads the weight column of the equipped entry: column 5 for type 0, column 9 for type 1.
     */
    public final int getSlotWeight(int slot) {
        int column;
        if(this.type == 0) {
            column = 5;
        }
        else {
            column = 9;
        }

        return SaveState.entries[this.slotIndex[slot]][column];
    }

    public final String getEntryName(int entry) {
        int column;
        if(this.type == 0) {
            column = 2;
        }
        else {
            column = 6;
        }

        return ImageLoader.getText(SaveState.entries[entry][column]);
    }

    public static String getTextById(int index) {
        return ImageLoader.getText(SaveState.textIds[index]);
    }

    /**
     * Returns the names of the pendingCount most recently completed named entries, newest first.
     * For example, with currentIndex 9, pendingCount 2 and entries 8 and 7 named, the result is
     * the names of 8 and then 7.
     */
    public final String[] listNames() {
        String[] names = new String[this.pendingCount];
        int remaining = this.pendingCount;
        int position = 0;
        int entry = this.currentIndex != -1?this.currentIndex:SaveState.entries.length;

        // walk backwards from the current entry, collecting named entries only
        while(remaining > 0) {
            // Unnamed entries are skipped without using up one of the names.
            if(!this.isEntryNamed(entry - 1) && entry > 0) {
                --entry;
            }
            else {
                names[position] = this.getEntryName(entry - 1);
                ++position;
                --remaining;
                --entry;
            }
        }

        return names;
    }

    public final boolean hasPending() {
        return this.pendingCount > 0;
    }

    public final void clearPending() {
        this.pendingCount = 0;
    }

    public final int getTotalScore() {
        return this.points + this.bonusPoints + this.score;
    }

    /**
     * Spends amount on the current segment, possibly finishing several entries in one call.
     * Whatever cannot progress an entry still counts as points. level must be set whenever an
     * entry is active with a positive segmentCost.
     */
    public final void addPoints(int amount) {
        while(true) {
            if(amount > 0) {
                // When the table is finished, the segment is 0, or the entry's tier is above the
                // level's tier, the points are added without any progress.
                if(this.currentIndex != -1 && this.segmentCost > 0 && SaveState.entries[this.currentIndex][0] <= this.level.tier) {
                    if(SaveState.entries[this.currentIndex][0] == this.level.tier) {
                        // Same tier: with segmentCost 315 and amount 500, points rise by 315 and
                        // the remaining 185 goes on to the next entry.
                        if(amount >= this.segmentCost) {
                            this.points += this.segmentCost;
                            amount -= this.segmentCost;
                            ++this.pendingCount;
                            this.advanceIndex();
                            continue;
                        }

                        this.segmentCost -= amount;
                        this.points += amount;
                        amount = 0;
                        continue;
                    }

                    // entries below the current tier progress twice as fast
                    if(SaveState.entries[this.currentIndex][0] < this.level.tier) {
                        // Lower tier: each point removes two from the segment. With segmentCost
                        // 315 and amount 200, 400 >= 315, so points rise by 157 and 43 carries on.
                        // An odd segment thus costs one point less than half.
                        if(amount << 1 >= this.segmentCost) {
                            this.points += this.segmentCost >> 1;
                            amount -= this.segmentCost >> 1;
                            ++this.pendingCount;
                            this.advanceIndex();
                            continue;
                        }

                        this.segmentCost -= amount << 1;
                        this.points += amount;
                        amount = 0;
                        continue;
                    }

                    this.points += amount;
                    amount = 0;
                    continue;
                }

                this.points = amount + this.points;
                amount = 0;
                continue;
            }

            return;
        }
    }

    public final boolean isAutomatic() {
        return !this.manual;
    }

    public final void setAutomatic(boolean automatic) {
        this.manual = !automatic;
    }

    /**
     * Returns cachedCost if it is positive. Otherwise it sums the current entry's cost (if the
     * entry is named) and the costs of the unnamed entries directly before it, stopping at the
     * first named predecessor.
     */
    public final int countCostAhead() {
        if(this.currentIndex != -1) {
            if(this.cachedCost > 0) {
                return this.cachedCost;
            }

            int cost = 0;
            int back = 1;
            if(this.isEntryNamed(this.currentIndex)) {
                cost = SaveState.entries[this.currentIndex][1];
            }

            for(; !this.isEntryNamed(this.currentIndex - back); ++back) {
                cost += SaveState.entries[this.currentIndex - back][1];
            }

            return cost;
        }

        return 0;
    }

    /**
     * Writes the state under short keys that importFrom reads back. Slots go under keys ordered
     * from slot 4 down to slot 0.
     */
    public final void exportTo(Hashtable table, boolean withLabel) {
        table.put("gen", new Integer(this.type));
        table.put("cig", new Integer(this.currentIndex));
        table.put("sfg", new Integer(this.segmentCost));
        table.put("sc", new Integer(this.variant));
        if(withLabel) {
            table.put("gr", this.label);
        }

        table.put("ta", this.packFlags());
        table.put("ss", new Integer(this.slotIndex[4]));
        table.put("ps", new Integer(this.slotIndex[3]));
        table.put("st", new Integer(this.slotIndex[2]));
        table.put("hr", new Integer(this.slotIndex[1]));
        table.put("ht", new Integer(this.slotIndex[0]));
    }

    /**
     * Adds one Hashtable per tag with a positive count, holding "tag", "used" = 1 and "count".
     * importFrom reads the tag and count back.
     */
    public final void exportTags(Vector target) {
        Enumeration keys = this.counts.keys();

        while(keys.hasMoreElements()) {
            Integer tag = (Integer)keys.nextElement();
            Integer count;
            if((count = (Integer)this.counts.get(tag)).intValue() > 0) {
                Hashtable item;
                (item = new Hashtable()).put("tag", tag);
                item.put("used", new Integer(1));
                item.put("count", count);
                target.addElement(item);
            }
        }

    }

    /**
     * Concatenates the decimal values of flags 5 and up with no separator. For example, flags 1,
     * 0, 2 become "102".
     */
    private String packFlags() {
        String packed = "";

        for(int index = 5; index < this.flags.length; ++index) {
            packed = new StringBuffer().append(packed).append(this.flags[index]).toString();
        }

        return packed;
    }

    /**
     * Parses one character per flag, so "102" gives an array of length 8 with flags 5 to 7 set to
     * 1, 0 and 2. An empty string resets to 25 zero flags.
     */
    private void unpackFlags(String packed) {
        if(packed.length() > 0) {
            this.flags = new int[5 + packed.length()];
            int index = 5;

            for(int position = 0; index < this.flags.length; ++position) {
                this.flags[index] = Integer.parseInt(String.valueOf(packed.charAt(position)));
                ++index;
            }
        } else {
            this.flags = new int[25];

            for(int index = 0; index < this.flags.length; ++index) {
                this.flags[index] = 0;
            }
        }

    }

    /**
     * Loads type, progress, variant and score from a table shaped like exportTo's output, plus
     * optional slots and tags. Bad slot data clears valid instead of throwing. Afterwards the
     * index is moved onto a named entry and cachedCost is rebuilt.
     */
    public final void importFrom(Hashtable table, Vector tags, boolean withSlots) {
        int entry = 0;
        int storedScore = 0;
        // A missing "gen" gives -1, and any type other than 0 or 1 marks the state invalid so that
        // draw paints nothing.
        this.type = table.get("gen") != null?((Integer)table.get("gen")).intValue():-1;
        if(this.type != 0 && this.type != 1) {
            this.valid = false;
        }

        this.currentIndex = (Integer)table.get("cig");
        this.segmentCost = (Integer)table.get("sfg");
        this.variant = (Integer)table.get("sc");
        // The stored score is compared with the old score before this.score is overwritten.
        storedScore = (Integer)table.get("scr");
        if(DCAmnesia.useBonus) {
            // When the score rose by at least the bonus, the bonus is dropped; otherwise it is
            // moved to points.
            if(storedScore - this.score >= this.bonusPoints) {
                this.bonusPoints = 0;
            }
            else {
                this.points += this.bonusPoints;
                this.bonusPoints = 0;
            }
        }

        this.score = storedScore;
        if(withSlots) {
            int slotColumn;
            int spriteColumn;
            if(this.type == 1) {
                slotColumn = 8;
                spriteColumn = 7;
            }
            else {
                slotColumn = 4;
                spriteColumn = 3;
            }

            // an entry is accepted only if it belongs to the slot and has a usable sprite
            entry = table.get("ss") != null?((Integer)table.get("ss")).intValue():-1;
            if(entry > -1) {
                // For example, with type 0 and "ss" = 4, entries[4] has slot 4 and sprite 117, so
                // it is equipped. "ss" = 3 names a slot-3 entry, so valid is cleared and the slot
                // is kept.
                if(SaveState.entries[entry][slotColumn] == 4 && SaveState.entries[entry][spriteColumn] > 0 && SaveState.entries[entry][spriteColumn] < 272) {
                    this.setSlot(4, entry);
                }
                else {
                    this.valid = false;
                }
            }

            entry = table.get("ps") != null?((Integer)table.get("ps")).intValue():-1;
            if(entry > -1) {
                if(SaveState.entries[entry][slotColumn] == 3 && SaveState.entries[entry][spriteColumn] > 0 && SaveState.entries[entry][spriteColumn] < 272) {
                    this.setSlot(3, entry);
                }
                else {
                    this.valid = false;
                }
            }

            entry = table.get("st") != null?((Integer)table.get("st")).intValue():-1;
            if(entry > -1) {
                if(SaveState.entries[entry][slotColumn] == 2 && SaveState.entries[entry][spriteColumn] > 0 && SaveState.entries[entry][spriteColumn] < 272) {
                    this.setSlot(2, entry);
                }
                else {
                    this.valid = false;
                }
            }

            entry = table.get("hr") != null?((Integer)table.get("hr")).intValue():-1;
            if(entry > -1) {
                if(SaveState.entries[entry][slotColumn] == 1 && SaveState.entries[entry][spriteColumn] > 0 && SaveState.entries[entry][spriteColumn] < 272) {
                    this.setSlot(1, entry);
                }
                else {
                    this.valid = false;
                }
            }

            entry = table.get("ht") != null?((Integer)table.get("ht")).intValue():-1;
            if(entry > -1) {
                if(SaveState.entries[entry][slotColumn] == 0 && SaveState.entries[entry][spriteColumn] > 0 && SaveState.entries[entry][spriteColumn] < 272) {
                    this.setSlot(0, entry);
                }
                else {
                    this.valid = false;
                }
            }
        }

        // A missing "gr" leaves the label null; getLabel returns an empty string for it.
        this.label = (String)table.get("gr");
        // Replaces the whole flag array, so round flags 0 to 4 go back to 0.
        this.unpackFlags((String)table.get("ta"));
        if(tags != null) {
            for(int index = 0; index < tags.size(); ++index) {
                Hashtable item;
                if((item = (Hashtable)tags.elementAt(index)) != null && !item.isEmpty()) {
                    Integer tag = (Integer)item.get("tag");
                    Integer count = (Integer)item.get("count");
                    // put overwrites any existing count for the same tag; it does not add to it.
                    this.counts.put(tag, count);
                }
            }
        }

        // An imported index that names an unnamed entry is moved on to the next named one before
        // the cached cost is computed.
        if(this.currentIndex != -1) {
            if(!this.isEntryNamed(this.currentIndex)) {
                this.advanceIndex();
            }

            this.cachedCost = this.computeCachedCost();
        }

    }

    public final String getLevelName() {
        if(this.level != null) {
            return this.level.title;
        }
        return null;
    }

    /**
     * Returns -1 when the table is finished or when the current entry's tier is above the level's
     * tier.
     */
    public final int getActiveIndex() {
        if(this.currentIndex == -1) {
            return -1;
        }
        return SaveState.entries[this.currentIndex][0] > this.level.tier?-1:this.currentIndex;
    }

    public final int getEntrySlot(int entry) {
        int column;
        if(this.type == 0) {
            column = 4;
        }
        else {
            column = 8;
        }

        return SaveState.entries[entry][column];
    }

    /**
     * Equips the occurrence-th table entry (counted from 0) whose slot column matches. For
     * example, for type 0, slot 0 with occurrence 1 gives entry 5. If there is no such occurrence,
     * the slot is left unchanged.
     */
    public final void assignSlot(int slot, int occurrence) {
        int seen = 0;
        int column;
        if(this.type == 0) {
            column = 4;
        }
        else {
            column = 8;
        }

        // pick the n-th entry that belongs to the slot
        for(int entry = 0; entry < SaveState.entries.length; ++entry) {
            int entrySlot = SaveState.entries[entry][column];
            if(entrySlot == slot && seen == occurrence) {
                this.slotIndex[slot] = entry;
                break;
            }
            if(entrySlot == slot) {
                ++seen;
            }
        }
    }

    /**
     * When the table is finished, this gives the last entry, 40; otherwise it gives the entry
     * before the current one.
     */
    public final int getPreviousIndex() {
        return this.currentIndex == -1?SaveState.entries.length - 1:this.currentIndex - 1;
    }

    /**
     * Out-of-range indices count as unnamed. A name counts when its text is non-empty, and the
     * result is cached in the shared table.
     */
    private boolean isEntryNamed(int entry) {
        if(entry >= 0 && entry < SaveState.entries.length) {
            if(SaveState.statusCache == null) {
                SaveState.statusCache = new byte[SaveState.entries.length][];
            }

            if(SaveState.statusCache[entry] == null) {
                // Each row is as long as a table row, but only column 2 or 6 is used, so the two
                // types are cached separately.
                SaveState.statusCache[entry] = new byte[SaveState.entries[entry].length];
            }

            int column;
            if(this.type == 0) {
                column = 2;
            }
            else {
                column = 6;
            }

            // 0 = not checked yet, 1 = no name, 2 = has a name
            if(SaveState.statusCache[entry][column] == 0) {
                SaveState.statusCache[entry][column] = 1;
                if(this.getEntryName(entry).length() > 0) {
                    SaveState.statusCache[entry][column] = 2;
                }
            }

            if(SaveState.statusCache[entry][column] == 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A missing tag starts at 0, so its first call stores 1.
     */
    public final void incrementCount(int tag) {
        Integer current;
        int count;
        if((current = (Integer)this.counts.get(new Integer(tag))) != null) {
            count = current.intValue();
        }
        else {
            count = 0;
        }

        ++count;
        this.counts.put(new Integer(tag), new Integer(count));
    }

    /**
     * Must run before pickRandomFlag or allFlagsUsed, which read usedFlags. It also re-rolls round
     * flags 0 to 4 against other.
     */
    public final void prepareRound(SaveState other) {
        this.usedFlags = new boolean[25];
        this.initFlags(other);
    }

    /**
     * Returns -1 once every set flag has been handed out. Otherwise it draws random indices 0 to
     * 24 until it finds one that is set and unused, then marks it used.
     */
    public final int pickRandomFlag() {
        if(this.allFlagsUsed()) {
            return -1;
        }
        else {
            int index;
            do {
                index = BorderRenderer.nextRandom() % 25;
            } while(!this.isFlagSet(index) || this.usedFlags[index]);

            this.usedFlags[index] = true;
            return index;
        }
    }

    /**
     * Each step is worth 25 points, so 4 steps feed 100 points to addPoints.
     */
    public final void advance(int steps) {
        this.addPoints(steps * 25);
        this.totalMoved += steps;
        this.changed = true;
    }

    public final boolean allFlagsUsed() {
        for(int index = 0; index < this.usedFlags.length; ++index) {
            if(!this.usedFlags[index] && this.isFlagSet(index)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns -1 when no zero flag exists in the range. Otherwise it retries random indices until
     * one is unset: 0 to 24 when includeFixed is true, 5 to 24 when it is false.
     */
    public final int pickRandomIndex(boolean includeFixed) {
        int index;
        int start = 0;
        if(includeFixed) {
            start = 0;
        }
        else {
            start = 5;
        }

        boolean hasFree = false;

        for(int position = start; position < this.flags.length; ++position) {
            if(this.flags[position] == 0) {
                hasFree = true;
            }
        }

        if(!hasFree) {
            return -1;
        }

        do {
            if(includeFixed) {
                index = BorderRenderer.nextRandom() % 25;
            }
            else {
                index = BorderRenderer.nextRandom() % 20 + 5;
            }
        } while(this.isFlagSet(index));

        return index;
    }

    /**
     * Every round flag is set to 1 or 2, so all five count as set for isFlagSet and
     * pickRandomFlag.
     */
    private void initFlags(SaveState other) {
        // Flag 0 is 1 only when some counts exist, not every name is counted yet, and a coin flip
        // comes up 1. It is then forced to 1 once every name is counted.
        this.flags[0] = this.getTotalCounts() > 0 && this.counts.size() < DCAmnesia.names.size() && (BorderRenderer.nextRandom() & 1) == 1?1:2;
        if(DCAmnesia.names.size() == this.counts.size()) {
            this.flags[0] = 1;
        }

        this.flags[1] = (BorderRenderer.nextRandom() & 1) == 1?1:2;
        this.flags[2] = this.getTotalScore() > other.getTotalScore()?1:2;
        this.flags[3] = (BorderRenderer.nextRandom() & 1) == 1?1:2;
        this.flags[4] = this.getTotalCounts() > other.getTotalCounts()?1:2;
    }

    /**
     * Sums every stored count and returns 0 when counts is null.
     */
    public final int getTotalCounts() {
        if(this.counts == null) {
            return 0;
        }
        else {
            Enumeration keys = this.counts.keys();
            int total = 0;
            Integer tag = null;

            while(keys.hasMoreElements()) {
                tag = (Integer)keys.nextElement();
                total += ((Integer)this.counts.get(tag)).intValue();
            }

            return total;
        }
    }

    public final int getCount(int tag) {
        if(this.counts == null) {
            return 0;
        }
        else {
            Integer count;
            return(count = (Integer)this.counts.get(new Integer(tag))) == null?0:count.intValue();
        }
    }

    /**
     * Looks for a name from this slot's entries other than the equipped one. It starts at the
     * random occurrence pick (0 to 4); each time the occurrence at pick is unnamed or equipped,
     * pick moves one further. If nothing qualifies, it falls back to the first named, unequipped
     * entry, or to entry 0.
     */
    public final String findAltName(int slot) {
        int pick = BorderRenderer.nextRandom() % 5;
        int column;
        if(this.type == 0) {
            column = 4;
        }
        else {
            column = 8;
        }

        int fallback = 0;
        int seen = 0;

        // try a random entry of the slot other than the current one, else the first such entry
        for(int entry = 0; entry < SaveState.entries.length; ++entry) {
            if(SaveState.entries[entry][column] == slot) {
                if(fallback == 0 && entry != this.getSlot(slot) && this.isEntryNamed(entry)) {
                    fallback = entry;
                }

                if(seen == pick) {
                    if(entry != this.getSlot(slot) && this.isEntryNamed(entry)) {
                        return this.getEntryName(entry);
                    }

                    ++pick;
                }

                ++seen;
            }
        }

        return this.getEntryName(fallback);
    }

    public final String getSlotName(int slot) {
        return this.getEntryName(this.getSlot(slot));
    }

    /**
     * With fromOwned, it picks a random counted tag by enumeration position. Otherwise it picks a
     * random uncounted name, returning an empty string when every name is counted. The result is
     * element 0 of that tag's Vector.
     */
    public final String pickRandomName(boolean fromOwned) {
        String result = "";
        int target = 0;
        int position = 0;
        if(fromOwned) {
            target = BorderRenderer.nextRandom() % this.counts.size();
            Enumeration keys = this.counts.keys();

            for(position = 0; keys.hasMoreElements() && position <= target; ++position) {
                Integer tag = (Integer)keys.nextElement();
                if(position == target) {
                    Vector item = (Vector)DCAmnesia.names.get(tag);
                    result = (String)item.elementAt(0);
                    break;
                }
            }
        }
        else if(DCAmnesia.names.size() == this.counts.size()) {
            result = "";
        }
        else {
            // pick among the names not counted yet
            target = BorderRenderer.nextRandom() % (DCAmnesia.names.size() - this.counts.size());
            Enumeration keys = DCAmnesia.names.keys();

            for(position = 0; keys.hasMoreElements() && position <= target; ++position) {
                Integer tag = (Integer)keys.nextElement();
                if(this.getCount(tag.intValue()) > 0) {
                    ++target;
                }
                else if(position == target) {
                    Vector item = (Vector)DCAmnesia.names.get(tag);
                    result = (String)item.elementAt(0);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Fills only this instance's zero flags from other, optionally copies the label, then merges
     * progress and counts.
     */
    public final void mergeFrom(SaveState other) {
        if(other != null) {
            for(int index = 0; index < this.flags.length; ++index) {
                if(this.flags[index] == 0) {
                    this.flags[index] = other.getFlag(index);
                }
            }

            if(DCAmnesia.copyLabel) {
                this.label = other.label;
            }

            this.mergeProgress(other);
        }
    }

    /**
     * Applies the same bonus rule as importFrom. The new score is other's full total, which is
     * points plus bonus plus score.
     */
    public final void mergeScore(SaveState other) {
        int otherTotal = other.getTotalScore();
        if(other.score - this.score >= this.bonusPoints) {
            this.bonusPoints = 0;
        }
        else {
            this.points += this.bonusPoints;
            this.bonusPoints = 0;
        }

        this.score = otherTotal;
    }

    /**
     * Takes other's index when it is further along, and becomes finished when other is finished.
     * Only tags listed in DCAmnesia.names are merged.
     */
    public final void mergeProgress(SaveState other) {
        if(this.currentIndex != -1 && other.currentIndex != -1 && this.currentIndex < other.currentIndex) {
            this.currentIndex = other.currentIndex;
            this.segmentCost = other.segmentCost;
            this.cachedCost = this.computeCachedCost();
        }
        else if(this.currentIndex != -1 && other.currentIndex == -1) {
            this.currentIndex = -1;
            this.segmentCost = 0;
            this.cachedCost = 0;
        }

        // keep the higher count of every known tag
        Enumeration keys = DCAmnesia.names.keys();

        while(keys.hasMoreElements()) {
            Integer tag = (Integer)keys.nextElement();
            Integer otherCount = new Integer(other.getCount(tag.intValue()));
            // An existing tag is replaced only by a higher count. A new tag is added only when
            // other's count is positive.
            if(this.counts.containsKey(tag)) {
                if(this.getCount(tag.intValue()) < other.getCount(tag.intValue())) {
                    this.counts.remove(tag);
                    this.counts.put(tag, otherCount);
                }
            }
            else if(other.getCount(tag.intValue()) > 0 && otherCount.intValue() > 0) {
                this.counts.put(tag, otherCount);
            }
        }

    }

    public static int getEntryCount() {
        return SaveState.entries.length;
    }

    public static boolean isFlagged(int entry) {
        // entry >> 5 picks the word and entry & 31 the bit. For example, entry 37 is word 1, bit
        // 5.
        if((SaveState.flagBits[entry >> 5] & 1 << (entry & 31)) != 0) {
            return true;
        }

        return false;
    }

    public static void setFlagged(int entry, boolean flagged) {
        if(flagged) {
            SaveState.flagBits[entry >> 5] |= 1 << (entry & 31);
        } else {
            SaveState.flagBits[entry >> 5] &= ~(1 << (entry & 31));
        }
    }

    public static void clearFlags() {
        for(int index = 0; index < SaveState.flagBits.length; ++index) {
            SaveState.flagBits[index] = 0;
        }

    }

    /**
     * Sets the shared bit for each named entry among the pendingCount entries just before
     * currentIndex. Unlike listNames, unnamed entries use up a place. For example, currentIndex 10
     * with pendingCount 2 checks entries 8 and 9.
     */
    public final void markRemainingFlags() {
        int remaining;
        int end;
        for(remaining = this.pendingCount, end = this.currentIndex != -1?this.currentIndex:SaveState.entries.length; remaining > 0; --remaining) {
            if(this.isEntryNamed(end - remaining)) {
                setFlagged(end - remaining, true);
            }
        }

    }

    /**
     * Unlike getTotalScore, this leaves out score.
     */
    public final int getTotalPoints() {
        return this.points + this.bonusPoints;
    }

    /**
     * Returns 0 unless segmentCost exceeds the current entry's own cost. In that case it sums
     * costs backward from the current entry until the sum reaches segmentCost or entry 0 is
     * reached. For example, at entry 8 with segmentCost 715, it adds 400 then 315 and returns 715.
     */
    private int computeCachedCost() {
        int cost = 0;
        if(this.currentIndex != -1) {
            int entry = this.currentIndex;
            if(this.segmentCost > SaveState.entries[this.currentIndex][1]) {
                for(; this.segmentCost > cost && entry > 0; --entry) {
                    cost += SaveState.entries[entry][1];
                }
            }
        }

        return cost;
    }
}
