/**
 * State machine of nine slots; the constructor's add order fixes each task's slot, so reordering
 * the adds changes what switchTo(1) and later lookups select.
 */
public final class ShieldAction extends StateMachine {

   public ShieldAction(GameUnit unit, int type) {
      super(unit, 9);
      StateMachine machine;
      (machine = this).add(new CounterAction());
      Task task;
      (task = new ActiveState(3)).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      machine.add(task);
      (task = new Actor(3)).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      machine.add(task);
      machine.add(new WaitState());
      (task = new ScanState()).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      machine.add(task);
      (task = new RestBehavior()).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      machine.add(task);
      (task = new BarrageState()).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      machine.add(task);
      (task = new CutsceneAction()).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      machine.add(task);
      machine.add(new ExitBehavior());
      // Starts in slot 1, the second task added, once every task is registered.
      machine.switchTo(1);
   }
}
