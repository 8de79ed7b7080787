/**
 * Picks the ball boss's next style. A first percent roll below 50 gives default style 1. Otherwise
 * a second roll below 60 gives style 2, else style 3, and both of these set actionPending.
 */
public final class BallBossAi {
    public static void choose(GameUnit unit) {
        if (RandomUtil.randomPercent() < 50) {
            setBallDefault(unit);
        } else if (RandomUtil.randomPercent() < 60) {
            unit.moveStyle = 2;
            unit.stillTicks = 0;
            unit.actionPending = true;
        } else {
            unit.moveStyle = 3;
            unit.stillTicks = 0;
            unit.actionPending = true;
        }
    }

    public static void setBallDefault(GameUnit unit) {
        unit.moveStyle = 1;
        unit.stillTicks = 0;
    }
}
