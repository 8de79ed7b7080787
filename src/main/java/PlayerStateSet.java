public final class PlayerStateSet extends StateMachine {

    public PlayerStateSet(GameUnit owner, int id) {
        // Tasks are added in order; the first added is expected to be task id 1, which switchTo(1)
        // starts.
        super(owner, 6);
        Task idle = new IdleState2();
        idle.put(21, 9);
        add(idle);
        Task attack = new AttackState2();
        attack.put(21, 9);
        add(attack);
        add(new Behavior3());
        Task move = new MoveState();
        move.put(21, 9);
        add(move);
        add(new EmptyTask());
        switchTo(1);
    }
}
