/**
 * Holds a grabbed enemy (kind 17) and turns the player's input into what happens to it. start sets
 * a grip timer of 15 steps for a summoner-type held unit and 30 otherwise; each step ends the hold
 * if the held unit is gone, dead or no longer in kind 6 or 36. Fire runs a three-blow combo
 * through comboStep, key 256 lifts, and the two direction keys either throw (41) or go to the
 * player's own move (28 for the first, 53 for the second). Handing the unit on clears heldUnit, so
 * the hold companion does not release it.
 */
public final class GrabHoldState extends Task {

    public GrabHoldState() {
        super(17, 1);
    }

    public final void start() {
        // heldUnit is read here without a check, so this task must only be entered with a unit
        // held.
        if (this.host.game.heldUnit.isSummonerType()) {
            this.host.game.attackTimer = 15;
        } else {
            this.host.game.attackTimer = 30;
        }
        this.host.game.stopMotion();
    }

    public final void stop() {
    }

    public final Task step() {
        if (this.host.game.heldUnit == null) return this.host.find(1);
        if (this.host.game.heldUnit.dead) return this.host.find(1);

        // Input counts only while the held unit is held (6) or hurt while held (36); any other
        // state ends the hold.
        switch (this.host.game.heldUnit.getStateId()) {
        case 6:
        case 36:
            if (SoftKeys.isActive(16)) {
                // Three presses make the combo: comboStep 1 or less goes to 2 and 2 goes to 3,
                // each a 40-damage blow into 18; at 3 a 50-damage blow into 19 resets it to 1.
                if (this.host.game.comboStep <= 1) {
                    this.host.game.comboStep = 2;
                    this.host.game.heldUnit.lastAttacker = this.host.game;
                    this.host.game.heldUnit.tryAction(17);
                    this.host.game.heldUnit.takeHit(this.host.game, 40);
                    return this.host.find(18);
                }
                if (this.host.game.comboStep == 2) {
                    this.host.game.comboStep = 3;
                    this.host.game.heldUnit.lastAttacker = this.host.game;
                    this.host.game.heldUnit.tryAction(17);
                    this.host.game.heldUnit.takeHit(this.host.game, 40);
                    return this.host.find(18);
                }
                if (this.host.game.comboStep == 3) {
                    this.host.game.comboStep = 1;
                    this.host.game.heldUnit.lastAttacker = this.host.game;
                    this.host.game.heldUnit.tryAction(22);
                    this.host.game.heldUnit.takeHit(this.host.game, 50);
                    return this.host.find(19);
                }
            } else if (SoftKeys.isHeld(256)) {
                // The lift happens only if the held unit accepts action 3; the unit then moves
                // from heldUnit to grabbed for the lift tasks.
                if (this.host.game.heldUnit.tryAction(3) != 0) {
                    this.host.game.grabbed = this.host.game.heldUnit;
                    this.host.game.heldUnit = null;
                    return this.host.find(24);
                }
            } else if (this.host.game.facing == 0) {
                if (SoftKeys.isHeld(64)) {
                    if (this.host.game.isFirstPlayer()) return this.host.find(28);
                    if (this.host.game.isSecondPlayer()) return this.host.find(53);
                } else if (SoftKeys.isHeld(32)) {
                    this.host.game.thrownUnit = this.host.game.heldUnit;
                    this.host.game.heldUnit = null;
                    return this.host.find(41);
                }
            } else if (SoftKeys.isHeld(32)) {
                if (this.host.game.isFirstPlayer()) return this.host.find(28);
                if (this.host.game.isSecondPlayer()) return this.host.find(53);
            } else if (SoftKeys.isHeld(64)) {
                this.host.game.thrownUnit = this.host.game.heldUnit;
                this.host.game.heldUnit = null;
                return this.host.find(41);
            }
            // With no input the timer counts down; once it runs out, action 15 is tried on every
            // step until the held unit accepts it.
            if (--this.host.game.attackTimer >= 0) break;
            if (this.host.game.heldUnit.tryAction(15) != 0) return this.host.find(1);
            break;
        default:
            return this.host.find(1);
        }
        return null;
    }
}
