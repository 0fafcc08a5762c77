/*
 * Each test starts from the shared headless canvas with AchievementManager.unlockedMask zeroed, a
 * fresh 3 by 2 board and no open panel; because the mask is static and the canvas is shared, this
 * reset is what keeps the tests apart. The tests call isAchievementUnlocked with a group number
 * and the board, then read which bits of the mask the call set and which panel it opened.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Achievements unlock one a call, in their order, and each only once. */
public class AchievementManagerTest {
    private GameConfig game;
    private LevelMap map;

    @Before
    public void clear() throws Exception {
        game = Game.canvas();
        AchievementManager.unlockedMask = 0;
        map = new LevelMap(3, 2);
        GameConfig.showPanel(null);
    }

    @Test
    public void unlocksOnePerCallInOrderAndEachOnce() {
        // The first call in group 1 sets bit 0 and opens panel 17 as the overlay.
        assertTrue(AchievementManager.isAchievementUnlocked(1, map));
        assertEquals(1, AchievementManager.unlockedMask);
        assertSame(game.panels[17], GameConfig.overlay);
        assertTrue(AchievementManager.isAchievementUnlocked(1, map));
        assertTrue(AchievementManager.isAchievementUnlocked(1, map));
        // Three calls set bits 0, 1 and 2 (mask 7), so a fourth call in group 1 finds nothing
        // left.
        assertEquals(7, AchievementManager.unlockedMask);
        assertFalse(AchievementManager.isAchievementUnlocked(1, map));
        // 0x17 is 7 plus 0x10, so group 2's first unlock is bit 4 and bit 3 stays clear.
        assertTrue(AchievementManager.isAchievementUnlocked(2, map));
        assertEquals(0x17, AchievementManager.unlockedMask);
        assertFalse(AchievementManager.isAchievementUnlocked(2, map));
        assertFalse(AchievementManager.isAchievementUnlocked(2, null));
    }

    @Test
    public void foundObjectsComeBeforeTheMarkerAndTheSecret() {
        // 0x3F marks bits 0 to 5 as already unlocked.
        AchievementManager.unlockedMask = 0x3F;
        map.types[0] = 21;
        map.bonusFound = true;
        map.secretFound = true;
        // A covered object does not count.
        map.states[0] = 0;
        assertTrue(AchievementManager.isAchievementUnlocked(3, map));
        assertEquals(0x7F, AchievementManager.unlockedMask);
        map.states[0] = 1;
        // Once the object is face up, bit 10 (0x400) unlocks before bit 7.
        assertTrue(AchievementManager.isAchievementUnlocked(3, map));
        assertEquals(0x47F, AchievementManager.unlockedMask);
        // Bit 7 (0x80) follows, and then nothing in group 3 remains.
        assertTrue(AchievementManager.isAchievementUnlocked(3, map));
        assertEquals(0x4FF, AchievementManager.unlockedMask);
        assertFalse(AchievementManager.isAchievementUnlocked(3, map));
    }
}
