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
    }
}
