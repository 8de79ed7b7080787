/**
 * The first player's tasks (type 0). Every task falls back (Task.companion) on a shared hit table;
 * the hold (17, 18, 19, 41, and 53 for the second player) shares HoldLinkState instead, which links
 * the held enemy on entry and lets it go on exit, and the lift (24, 33, 35) shares ReleaseState.
 */
public final class FirstPlayerStates extends StateMachine {

    /**
     * Tasks are registered before switchTo, so the start task can be found by its id.
     */
    public FirstPlayerStates(GameUnit unit, int start, int size) {
        super(unit, size);
        addPlayerTasks(this, new FirstPlayerSpecialState(), null);
        switchTo(start);
    }

    /**
     * Registers the tasks both players share, with their special (22) and, for the second
     * player, the hold task 53.
     */
    static void addPlayerTasks(StateMachine machine, Task special, Task holdExtra) {
        Task hits = new HitTable();
        Task hold = new HoldLinkState();
        // The hold and lift companions answer hits 22 and 23 themselves, so held and lifted tasks
        // never reach the hit table. Only the hold also maps 16 to 6.
        hold.put(22, 9);
        hold.put(23, 10);
        hold.put(16, 6);
        Task lift = new ReleaseState();
        lift.put(22, 9);
        lift.put(23, 10);
        // Registered only so that their host is set; nothing switches to 31 or 32.
        machine.add(hold);
        machine.add(lift);
        // The special sits among the plain tasks and gets the hit table as its companion like the
        // rest.
        Task[] plain = { new PlayerIdle(), new PunchTask(), new HurtState(0), new KnockdownState(), new DashTask(), special,
                new PickupTask(), new KickTask(), new FinisherTask(), new WeaponAttackState(), new DashAttackState(), new BreakFreeTask(),
                new JumpAttackTask(), new JumpState(), new BoomerangTask(), new CompanionAimState() };
        // holdExtra is null for the first player. The loop below skips null entries.
        Task[] held = { new GrabHoldState(), new HoldHitState(18), new HoldHitState(19), new ThrowBackState(), holdExtra };
        Task[] lifted = { new LiftUpState(), new CarryState(), new CarryThrowState() };
        for (int i = 0; i < plain.length; i++) {
            plain[i].companion = hits;
            machine.add(plain[i]);
        }
        for (int i = 0; i < held.length; i++) {
            if (held[i] != null) {
                held[i].companion = hold;
                machine.add(held[i]);
            }
        }
        for (int i = 0; i < lifted.length; i++) {
            lifted[i].companion = lift;
            machine.add(lifted[i]);
        }
        // Carried by the heavy; breaking free (24) kicks off from it (37, BreakFreeTask).
        Task carried = new CarriedState();
        carried.put(24, 37);
        machine.add(carried);
    }
}
