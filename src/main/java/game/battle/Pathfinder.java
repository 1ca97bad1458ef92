package game.battle;

import java.util.Vector;

// Breadth-first path search over the map's walkable tiles.
final class Pathfinder {
    Vector pathResult = new Vector(), openSet = new Vector(), closedSet = new Vector();
    private final GameContext context;
    // Tiles marked for the next search, [row][column], resized to the map's tiles.
    private boolean[][] marked = new boolean[0][0];

    Pathfinder(GameContext c) {
        context = c;
    }

    void markBlocked(int x, int y) {
        setMark(x, y, true);
    }

    void clearBlocked(int x, int y) {
        setMark(x, y, false);
    }

    private void setMark(int x, int y, boolean on) {
        byte[][] tiles = context.tiles;
        if (tiles == null) {
            return;
        }
        int rows = tiles.length;
        int cols = rows > 0 ? tiles[0].length : 0;
        if (marked.length != rows || (rows > 0 && marked[0].length != cols)) {
            marked = new boolean[rows][cols];
        }
        if (y >= 0 && y < rows && x >= 0 && x < cols) {
            marked[y][x] = on;
        }
    }

    private boolean walkable(byte[][] tiles, int x, int y) {
        if (y < 0 || y >= tiles.length || x < 0 || x >= tiles[y].length || tiles[y][x] != 0) {
            return false;
        }
        return !(y < marked.length && x < marked[y].length && marked[y][x]);
    }

    /**
     * Shortest path from (sx, sy) to (tx, ty) by the steps in dirs ({dx, dy} per direction). The
     * result holds short[]{tx, ty} per step, start excluded, target included; empty when the
     * target is unreachable or equals the start. openSet is the BFS queue and closedSet holds the
     * visited tiles as short[]{x, y, parentIndex}.
     */
    void findPath(short sx, short sy, short tx, short ty, byte[][] dirs) {
        pathResult.removeAllElements();
        openSet.removeAllElements();
        closedSet.removeAllElements();
        byte[][] tiles = context.tiles;
        if (tiles == null || tiles.length == 0 || dirs == null || (sx == tx && sy == ty)
                || !walkable(tiles, tx, ty)) {
            return;
        }
        int rows = tiles.length;
        int cols = tiles[0].length;
        if (sx < 0 || sy < 0 || sx >= cols || sy >= rows) {
            return;
        }
        boolean[][] seen = new boolean[rows][cols];
        seen[sy][sx] = true;
        closedSet.addElement(new short[] { sx, sy, -1 });
        openSet.addElement(new Integer(0));
        int found = -1;
        while (openSet.size() > 0 && found < 0) {
            int index = ((Integer) openSet.elementAt(0)).intValue();
            openSet.removeElementAt(0);
            short[] node = (short[]) closedSet.elementAt(index);
            for (int d = 0; d < dirs.length; d++) {
                int nx = node[0] + dirs[d][0];
                int ny = node[1] + dirs[d][1];
                if (ny < 0 || ny >= rows || nx < 0 || nx >= cols || seen[ny][nx] || !walkable(tiles, nx, ny)) {
                    continue;
                }
                seen[ny][nx] = true;
                closedSet.addElement(new short[] { (short) nx, (short) ny, (short) index });
                if (nx == tx && ny == ty) {
                    found = closedSet.size() - 1;
                    break;
                }
                openSet.addElement(new Integer(closedSet.size() - 1));
            }
        }
        // Walk back from the target to the start (excluded), inserting at the front.
        for (int i = found; i > 0;) {
            short[] node = (short[]) closedSet.elementAt(i);
            pathResult.insertElementAt(new short[] { node[0], node[1] }, 0);
            i = node[2];
        }
    }
}
