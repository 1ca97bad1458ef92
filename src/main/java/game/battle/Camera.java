package game.battle;

// Follows a unit with the view and shakes it.
final class Camera {
    int x, y, mode, target;
    short offsetX;
    byte offsetY;
    boolean locked, snapping, easing;
    int snapTime;
    BattleUnit followed;

    void follow(BattleUnit u) {
        followed = u;
    }

    void update(GameContext c) {
        // Mode 3 shakes the drawing offset for 8 ticks (set on a critical hit).
        if (mode == 3) {
            target++;
            x = (target & 1) == 0 ? 2 : -2;
            y = -x;
            if (target >= 8) {
                mode = target = x = y = 0;
            }
        }
        // offsetX 30000 means the view stays where it is.
        if (!locked && followed != null && offsetX != 30000 && followed.stats != null) {
            c.scrollTo(followed.stats[0] + offsetX, followed.stats[1] + offsetY, false, false);
        }
    }
}
