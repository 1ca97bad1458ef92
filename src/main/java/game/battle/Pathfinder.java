package game.battle;

import java.util.Vector;

// Breadth-first path search over the map's walkable tiles.
final class Pathfinder {
    Vector pathResult = new Vector(), openSet = new Vector(), closedSet = new Vector();
    private final GameContext context;

    Pathfinder(GameContext c) {
        context = c;
    }

    void markBlocked(int x, int y) {
    }

    void clearBlocked(int x, int y) {
    }

    void findPath(short sx, short sy, short tx, short ty, byte[][] dirs) {
    }
}
