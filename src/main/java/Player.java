/** The players of a round and the state of the HUD that shows them. */
public final class Player {
    /** Shows the other player's label in place of the hidden one. */
    public static boolean revealNames;
    public int playerId;
    // -1 while both players share this device.
    public int remoteId = -1;
    public int turn;
    public int[] scores = new int[2];
    public int maxTime;
    // 2 sizes the board by formationId, any other mode by formationIndex in GameConfig.formationSizes.
    public int formationMode;
    public int formationIndex;
    public int formationId;
    public int statusFrame;
    public int hintFrame;
    public int markerFrame;
    public int cursorFrame;
    public int badgeFrame;
    // The last card turned up.
    int cell;

    /** The cell the ring follows. */
    public int getCell() {
        return cell;
    }

    /** The columns and rows of formation id, packed as columns << 8 | rows. */
    public static int[] formationSize(final int id) {
        // Each part is 0 to 255: 0x0604 gives 6 columns and 4 rows.
        return new int[] { id >> 8, id & 0xFF };
    }
}
