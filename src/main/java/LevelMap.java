/**
 * The board of a round: a grid of cells, each holding a card type and a state. Types 1 to 18 are
 * pictures and 19 to 23 animated objects; states are 0 covered, 1 face up and 2 gone.
 */
public final class LevelMap extends Stage {
    public int columns;
    public int rows;
    public int cellCount;
    public int markerCell;
    public int cursorCell;
    public int[] pathFrom = new int[2];
    public int[] pathTo = new int[2];
    public boolean bonusFound;
    public boolean secretFound;
    int[] types;
    int[] states;

    /** Deals shuffled pairs, taking a random set of the 23 types, and puts the marker on a random cell. */
    public LevelMap(final int columns, final int rows) {
        this.columns = columns;
        this.rows = rows;
        cellCount = columns * rows;
        types = new int[cellCount];
        states = new int[cellCount];
        // The 23 types 1 to 23, shuffled so that each board takes a different set.
        final int[] kinds = new int[23];
        for (int i = 0; i < kinds.length; ++i) {
            kinds[i] = i + 1;
        }
        shuffle(kinds);
        for (int i = 0; i < cellCount; ++i) {
            // i >> 1 gives each two neighbouring cells the same type: cells 0 and 1 get kinds[0],
            // and cells 2 and 3 get kinds[1]. Boards with more than 46 cells wrap round and reuse
            // types.
            types[i] = kinds[(i >> 1) % kinds.length];
        }
        // Shuffling the cells afterwards scatters the pairs over the board.
        shuffle(types);
        markerCell = BorderRenderer.nextRandom() % cellCount;
    }

    private static void shuffle(final int[] values) {
        // Each pass swaps a random one of the first i values into slot i - 1, so every order is
        // equally likely.
        for (int i = values.length; i > 1; --i) {
            final int j = BorderRenderer.nextRandom() % i;
            final int swap = values[i - 1];
            values[i - 1] = values[j];
            values[j] = swap;
        }
    }

    public int cellIndex(final int column, final int row) {
        return row * columns + column;
    }

    /** Writes the cell's column and row to coords[0] and coords[1]. */
    public void getCoords(final int[] coords, final int cell) {
        // Row-major, the inverse of cellIndex: with 4 columns, cell 9 is column 1 and row 2.
        coords[0] = cell % columns;
        coords[1] = cell / columns;
    }

    public int getTileType(final int cell) {
        return types[cell];
    }

    public int getCellState(final int cell) {
        return states[cell];
    }

    /** An object cell that has been turned up. */
    public boolean isAnimated(final int cell) {
        return types[cell] >= 19 && states[cell] != 0;
    }

    /** Fills from and to with the moves that swap cells a and b, and returns their count. */
    public int findPath(final int[] from, final int[] to, final int a, final int b) {
        // Always two moves, a to b and b to a.
        from[0] = a;
        to[0] = b;
        from[1] = b;
        to[1] = a;
        return 2;
    }

    /** The first cell from start on that holds the type and is no longer covered, or -1. */
    public int findObject(final int start, final int type) {
        // A start at or past cellCount returns -1 at once.
        for (int cell = start; cell < cellCount; ++cell) {
            if (types[cell] == type && states[cell] != 0) {
                return cell;
            }
        }
        return -1;
    }
}
