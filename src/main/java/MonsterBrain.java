public final class MonsterBrain extends StateMachine {

    /**
     * Builds the task list. Each put(a, b) maps an event id to a target task id. The machine
     * starts in task 1.
     */
    public MonsterBrain(GameUnit unit, int id) {
        super(unit, 14);

        this.add(new CounterAction());
        this.add(new CoastState());

        Task task; (task = new ActiveState(5)).put(12, 10); task.put(3, 5); task.put(2, 6); task.put(22, 9); task.put(23, 10); this.add(task);
        (task = new PickupState()).put(12, 10); task.put(22, 9); task.put(23, 10); this.add(task);
        (task = new CatchState()).put(12, 10); task.put(22, 9); task.put(23, 10); this.add(task);
        (task = new StunState()).put(13, 37); task.put(15, 37); task.put(17, 36); task.put(3, 5); task.put(22, 9); task.put(23, 10); this.add(task);
        this.add(new RespawnTask());
        (task = new ItemDropAction()).put(13, 11); task.put(15, 11); task.put(14, 10); this.add(task);
        this.add(new DiveState());
        this.add(new Game());
        this.add(new ArmedState());
        this.add(new TurnState());

        (task = new Actor(3)).put(12, 10); task.put(22, 9); task.put(23, 10); this.add(task);
        this.add(new WaitState());

        this.switchTo(1);
    }
}
