/**
 * The captain (199): its entry (13), its route (1), hurt (9), knock-down (10), its moves by level
 * (65, 62, 63, 64) and its defeat (15).
 */
public final class CaptainStates extends StateMachine {

   public CaptainStates(GameUnit unit, int type) {
      // Nine tasks are added below. Active, hurt and each move map 12 and 23 to knock-down (10),
      // and 22 to hurt (9).
      super(unit, 9);
      add(new DescendState());
      Task task;
      (task = new ActiveState(3)).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      add(task);
      (task = new HurtState(3)).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      add(task);
      add(new KnockdownState());
      (task = new CaptainRushState()).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      add(task);
      (task = new CaptainLightStrikeState()).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      add(task);
      (task = new BarrageState()).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      add(task);
      (task = new CaptainHeavyStrikeState()).put(12, 10);
      task.put(22, 9);
      task.put(23, 10);
      add(task);
      add(new DefeatState());
      // Starts in task 1 once every task is registered.
      switchTo(1);
   }
}
