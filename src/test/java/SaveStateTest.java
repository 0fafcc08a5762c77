/*
 * JUnit tests that drive SaveState through progression, byte-stream saving, Hashtable/Vector
 * export and import, merging, per-round random picks, slots and avatar drawing. Each test builds
 * fresh profiles with the profile helper, so no profile state carries between tests. Progress is
 * read back through the active and previous indexes, segmentCost, points and countCostAhead. Tests
 * that switch on a static DCAmnesia option switch it back off before returning.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The player's profile: progression, storage, export and merge, round picks and the avatar. */
public class SaveStateTest {

    /**
     * Runs before every test, so each one starts after Game.canvas() has been called.
     */
    @Before
    public void start() throws Exception {
        // The object names come from the started MIDlet.
        Game.canvas();
    }

    /**
     * Builds a profile named "Ann" whose level is a new Stage with the given tier; the tests use
     * tier to decide which entries may progress.
     */
    private static SaveState profile(final int tier) {
        final SaveState state = new SaveState("Ann", 0, true);
        state.level = new Stage();
        state.level.tier = tier;
        return state;
    }

    @Test
    public void pointsFinishNamedEntriesAndSkipUnnamedOnes() {
        final SaveState state = profile(1);
        // A new profile passes the free entries 1 to 5 and waits on entry 6, which costs 315.
        assertEquals(6, state.getActiveIndex());
        // At tier 1 the 100 points count once, so entry 6's 315 drops to 215 without finishing it,
        // and nothing is pending yet.
        state.addPoints(100);
        assertEquals(215, state.segmentCost);
        assertFalse(state.hasPending());
        state.advance(10);
        // 215 finish entry 6; unnamed entry 7 is passed and its cost joins entry 8's: 315 + 400 - 35.
        assertEquals(350, state.points);
        assertEquals(680, state.segmentCost);
        // Index 7 is the passed unnamed entry, while listNames below holds only the named entry
        // that was finished.
        assertEquals(7, state.getPreviousIndex());
        assertArrayEquals(new String[] { "Item 208" }, state.listNames());
        assertEquals(10, state.totalMoved);
        // Clearing the pending state leaves hasPending false again.
        state.clearPending();
        assertFalse(state.hasPending());
    }

    @Test
    public void entriesAboveTheLevelsTierWaitAndThoseBelowGoTwiceAsFast() {
        // At tier 0, entry 6 sits above the level's tier, so points are kept but its cost does not
        // move and no entry is active.
        final SaveState state = profile(0);
        state.addPoints(100);
        assertEquals(315, state.segmentCost);
        assertEquals(-1, state.getActiveIndex());
        // Raising the tier to 2 puts entry 6 below it, so 100 points take 200 off its cost: 315
        // becomes 115.
        state.level.tier = 2;
        state.addPoints(100);
        assertEquals(115, state.segmentCost);
        // The rest of entry 6 takes 57 points, and the other 43 count twice toward entry 8.
        state.addPoints(100);
        // Points keep the raw sum of the three calls, 300, whatever rate the costs moved at.
        assertEquals(300, state.points);
        assertEquals(715 - 86, state.segmentCost);
        // Tier 5 with a large sum finishes every entry: nothing is active, entry 40 is the last
        // one passed, and no cost is left ahead.
        state.level.tier = 5;
        state.addPoints(100000);
        assertEquals(-1, state.getActiveIndex());
        assertEquals(40, state.getPreviousIndex());
        assertEquals(0, state.countCostAhead());
    }

    @Test
    public void saveAndLoadKeepTheProfile() throws Exception {
        final SaveState state = profile(1);
        state.advance(20);
        state.incrementCount(20);
        state.setFlag(7, 3);
        state.setSlot(2, 6);
        // Prepares round flags before saving, so the unset flag 0 after loading shows they are
        // left out of the stream.
        state.prepareRound(profile(1));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        state.save(new DataOutputStream(bytes));
        // Loads into a profile made with the no-argument constructor; every asserted value has to
        // come from the bytes.
        final SaveState loaded = new SaveState();
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(state.getTotalScore(), loaded.getTotalScore());
        assertEquals(state.segmentCost, loaded.segmentCost);
        assertEquals("Ann", loaded.name);
        assertEquals(state.getLabel(), loaded.getLabel());
        assertEquals(1, loaded.getCount(20));
        assertEquals(3, loaded.getFlag(7));
        assertEquals(6, loaded.getSlot(2));
        // The per-round flags are not stored.
        assertFalse(loaded.isFlagSet(0));
    }

    /**
     * Exports a profile into a table, then overwrites its "scr" entry; importFrom reads that entry
     * back as the score.
     */
    private static Hashtable exported(final SaveState state, final int score) {
        final Hashtable table = new Hashtable();
        state.exportTo(table, true);
        table.put("scr", new Integer(score));
        return table;
    }

    @Test
    public void importTakesAnExportedProfile() {
        final SaveState source = profile(1);
        source.advance(20);
        source.setSlot(1, 8);
        source.setFlag(6, 1);
        source.incrementCount(19);
        source.label = "Label";
        // exportTags fills this Vector, which is passed beside the table so the import also
        // receives the tags.
        final Vector tags = new Vector();
        source.exportTags(tags);
        final SaveState target = profile(1);
        target.importFrom(exported(source, 40), tags, true);
        assertEquals(8, target.getSlot(1));
        assertEquals(1, target.getFlag(6));
        assertEquals(1, target.getCount(19));
        assertEquals("Label", target.getLabel());
        // Score comes from the "scr" value 40, not from the source profile.
        assertEquals(40, target.score);
        assertEquals(source.countCostAhead(), target.countCostAhead());
        assertEquals(source.getPreviousIndex(), target.getPreviousIndex());
    }

    @Test
    public void importSettlesTheBonusWhenAsked() {
        // Turns the bonus option on; it is turned off again at the end of the test.
        DCAmnesia.useBonus = true;
        final SaveState state = profile(1);
        state.bonusPoints = 10;
        // The 10 bonus points move into points and the bonus empties, so the total is the imported
        // score 5 plus 10, which is 15.
        state.importFrom(exported(profile(1), 5), null, false);
        assertEquals(10, state.points);
        assertEquals(0, state.bonusPoints);
        assertEquals(15, state.getTotalScore());
        // A second import, with score 30 and a new 10-point bonus, again empties the bonus and
        // totals 40.
        state.bonusPoints = 10;
        state.importFrom(exported(profile(1), 30), null, false);
        assertEquals(0, state.bonusPoints);
        assertEquals(40, state.getTotalScore());
        DCAmnesia.useBonus = false;
    }

    @Test
    public void mergeAdoptsFurtherProgressHigherCountsAndMissingFlags() {
        final SaveState ahead = profile(1);
        ahead.advance(20);
        ahead.incrementCount(19);
        ahead.setFlag(9, 4);
        ahead.label = "Other";
        final SaveState state = profile(1);
        state.incrementCount(20);
        DCAmnesia.copyLabel = true;
        // copyLabel is on only around this call, so the label "Other" is taken here and no later
        // merge picks up labels.
        state.mergeFrom(ahead);
        DCAmnesia.copyLabel = false;
        assertEquals(ahead.getPreviousIndex(), state.getPreviousIndex());
        // After adopting the further progress, 715 is left ahead and the previous index matches
        // the other profile's.
        assertEquals(715, state.countCostAhead());
        assertEquals(1, state.getCount(19));
        assertEquals(1, state.getCount(20));
        assertEquals(4, state.getFlag(9));
        assertEquals("Other", state.getLabel());
        // Less progress is not taken; a finished profile finishes this one.
        state.mergeProgress(profile(1));
        assertEquals(7, state.getPreviousIndex());
        final SaveState done = profile(5);
        done.addPoints(100000);
        state.mergeProgress(done);
        assertEquals(-1, state.getActiveIndex());
        // With no other profile there is nothing to merge.
        state.mergeFrom(null);
        assertEquals(-1, state.getActiveIndex());
    }

    @Test
    public void roundPicksUseEachSetFlagOnceAndOnlyFreeIndexesAndNames() {
        final SaveState state = profile(1);
        state.prepareRound(profile(1));
        int picked = 0;
        // Five picks must cover flags 0 to 4; OR-ing one bit per pick and expecting 0x1F proves no
        // flag came up twice.
        for (int i = 0; i < 5; ++i) {
            final int flag = state.pickRandomFlag();
            assertTrue(flag >= 0 && flag < 5);
            picked |= 1 << flag;
        }
        assertEquals(0x1F, picked);
        assertTrue(state.allFlagsUsed());
        // After all five flags are used, another pick returns -1.
        assertEquals(-1, state.pickRandomFlag());
        // Index picks come from 5 upward and skip set flags; once indexes 5 to 24 are set, both
        // modes return -1.
        final int index = state.pickRandomIndex(false);
        assertTrue(index >= 5 && !state.isFlagSet(index));
        for (int i = 5; i < 25; ++i) {
            state.setFlag(i, 1);
        }
        assertEquals(-1, state.pickRandomIndex(false));
        assertEquals(-1, state.pickRandomIndex(true));
        state.incrementCount(19);
        state.incrementCount(20);
        state.incrementCount(21);
        // With 19, 20 and 21 counted, "Lamp" is the only uncounted name and false picks it, while
        // true picks among the counted names.
        assertEquals("Lamp", state.pickRandomName(false));
        assertTrue("Clock Bell Key".indexOf(state.pickRandomName(true)) >= 0);
        state.incrementCount(22);
        state.incrementCount(22);
        // Counts 1 + 1 + 1 + 2 give 5; with every name counted, the uncounted pick returns "".
        assertEquals(5, state.getTotalCounts());
        assertEquals("", state.pickRandomName(false));
        // With every name counted, flag 0 is always 1.
        state.prepareRound(profile(1));
        assertEquals(1, state.getFlag(0));
    }

    @Test
    public void slotsTakeTheirOwnEntriesAndReportChanges() {
        final SaveState state = profile(1);
        // Assigning slot 2 yields entry 6, and a second request for 99 leaves it at 6.
        state.assignSlot(2, 1);
        assertEquals(6, state.getSlot(2));
        state.assignSlot(2, 99);
        assertEquals(6, state.getSlot(2));
        assertEquals("Item 208", state.getSlotName(2));
        assertEquals(1, state.getSlotWeight(2));
        // snapshot sets the baseline for isChanged: setting slot 5 to 1 reports no change, and
        // setting slot 3 to 7 does.
        state.snapshot();
        assertFalse(state.isChanged());
        state.setSlot(5, 1);
        assertFalse(state.isChanged());
        state.setSlot(3, 7);
        assertTrue(state.isChanged());
        // Repeated because findAltName is random; every result must be non-empty and differ from
        // slot 0's name.
        for (int i = 0; i < 20; ++i) {
            final String name = state.findAltName(0);
            assertTrue(name.length() > 0 && !name.equals(state.getSlotName(0)));
        }
    }

    // The pixel above the avatar's anchor after drawing it on a white screen.
    private static int avatarPixel(final SaveState state) {
        final Assets assets = new Assets();
        // Registers SaveState's sprite ids before createSprites, so the sprites the profile draws
        // are built from them.
        SaveState.addSpriteIds(assets);
        state.sprites = assets.createSprites();
        final Image image = Image.createImage(240, 320);
        state.draw(image.getGraphics(), 120, 200, false, false, true);
        final int[] pixel = new int[1];
        // Reads the single pixel at (120, 190), 10 above the anchor (120, 200); masking drops the
        // alpha byte so white compares as 0xFFFFFF.
        image.getRGB(pixel, 0, 1, 120, 190, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void theAvatarIsDrawnUnlessAnImportWasRejected() {
        // A plain profile draws something other than white at that pixel.
        assertTrue(avatarPixel(profile(1)) != 0xFFFFFF);
        final SaveState state = profile(1);
        final Hashtable table = exported(profile(1), 0);
        // Entry 0 belongs to slot 0, not to slot 4.
        table.put("ss", new Integer(0));
        state.importFrom(table, null, true);
        assertEquals(4, state.getSlot(4));
        // After the rejected import, slot 4 keeps 4 and the pixel stays white: the avatar was not
        // drawn.
        assertEquals(0xFFFFFF, avatarPixel(state));
    }
}
