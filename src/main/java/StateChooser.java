/**
 * Puts a unit into one of three movement styles, picked at random. Each choice clears the unit's
 * still ticks. The third also picks random values for the shared static choiceA and choiceB.
 */
public final class StateChooser {

    static int choiceA;
    static int choiceB;

    public static void chooseState(GameUnit unit) {
        // The remainder by 3 picks one of the three cases.
        switch (RandomUtil.randomPercent() % 3) {
            case 0:
                enterDefault(unit);
                break;
            case 1:
                unit.moveStyle = 3;
                unit.clearStillTicks();
                unit.actionPending = true;
                break;
            case 2:
                unit.moveStyle = 1;
                unit.clearStillTicks();
                choiceA = 1;
                if (RandomUtil.coinFlip()) choiceA = 0;
                choiceB = 3;
                if (RandomUtil.coinFlip()) choiceB = 2;
                break;
        }
    }

    public static void enterDefault(GameUnit unit) {
        unit.moveStyle = 2;
        unit.clearStillTicks();
    }
}
