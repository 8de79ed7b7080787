public final class MonsterBrain extends StateMachine {

    /**
     * Builds the task list. Each put(a, b) maps an event id to a target task id. The machine
     * starts in task 1.
     */
    public MonsterBrain(GameUnit host, int banana) {
        super(host, 14);

        this.add(new CounterAction());
        this.add(new CoastState());

        Task lb; (lb = new ActiveState(5)).put(12, 10); lb.put(3, 5); lb.put(2, 6); lb.put(22, 9); lb.put(23, 10); this.add(lb);
        (lb = new PickupState()).put(12, 10); lb.put(22, 9); lb.put(23, 10); this.add(lb);
        (lb = new CatchState()).put(12, 10); lb.put(22, 9); lb.put(23, 10); this.add(lb);
        (lb = new StunState()).put(13, 37); lb.put(15, 37); lb.put(17, 36); lb.put(3, 5); lb.put(22, 9); lb.put(23, 10); this.add(lb);
        this.add(new RespawnTask());
        (lb = new ItemDropAction()).put(13, 11); lb.put(15, 11); lb.put(14, 10); this.add(lb);
        this.add(new DiveState());
        this.add(new Game());
        this.add(new ArmedState());
        this.add(new TurnState());

        (lb = new Actor(3)).put(12, 10); lb.put(22, 9); lb.put(23, 10); this.add(lb);
        this.add(new WaitState());

        this.switchTo(1);
    }
}
