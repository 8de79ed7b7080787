/**
 * The captain (199): its entry (13), its route (1), hurt (9), knock-down (10), its moves by level
 * (65, 62, 63, 64) and its defeat (15).
 */
public final class ShieldAction extends StateMachine {

   public ShieldAction(GameUnit unit, int type) {
      super(unit, 9);
      add(new CounterAction());
      Task task;
      (task = new ActiveState(3)).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      add(task);
      (task = new Actor(3)).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      add(task);
      add(new WaitState());
      (task = new ScanState()).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      add(task);
      (task = new RestBehavior()).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      add(task);
      (task = new BarrageState()).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      add(task);
      (task = new CutsceneAction()).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      add(task);
      add(new ExitBehavior());
      // Starts in task 1 once every task is registered.
      switchTo(1);
   }
}
