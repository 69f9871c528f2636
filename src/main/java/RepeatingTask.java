/*
 * Calls a Runnable every period milliseconds on its own Timer, starting at once; cancelTimer stops
 * the task and its timer thread, and repeat calls do nothing.
 */
import java.util.Timer;
import java.util.TimerTask;

public class RepeatingTask extends TimerTask {
   private Runnable task;
   private Timer timer;

   public RepeatingTask(Runnable task, int period) {
      this.task = task;
      this.timer = new Timer();
      this.timer.schedule(this, 0L, period);
   }

   public void run() {
      this.task.run();
   }

   public void cancelTimer() {
      if(this.timer == null) {
         return;
      }
      this.cancel();
      this.timer.cancel();
      this.timer = null;
   }
}
