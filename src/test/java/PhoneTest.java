import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts KujuMidlet in the phone emulator without a window, with an empty record store, and steps
 * it as a player does: keys and taps on the canvases, soft keys and list picks on the screens.
 */
public abstract class PhoneTest {
   KujuMidlet midlet;

   interface Condition {
      boolean holds() throws Exception;
   }

   @Before
   public void startPhone() {
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--device", "org/microemu/device/large/device.xml", "KujuMidlet"});
      midlet = (KujuMidlet) MIDletBridge.getCurrentMIDlet();
   }

   @After
   public void stopTimers() {
      if (midlet.gameScreen != null) midlet.gameScreen.stopTimer();
      if (midlet.introCanvas != null) midlet.introCanvas.stopTimer();
   }

   static void waitFor(String what, Condition condition) throws Exception {
      long end = System.currentTimeMillis() + 30000;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
         Thread.sleep(10);
      }
   }

   Displayable current() {
      return midlet.display.getCurrent();
   }

   void waitForScreen(final String title) throws Exception {
      waitFor(title, () -> current() != null && title.equals(current().getTitle()));
   }

   /** Skips the intro with a key press. */
   void toMainMenu() throws Exception {
      midlet.introCanvas.keyPressed('5');
      waitForScreen("主菜单");
   }

   /** Picks an item of the list on screen, which fires the list's select command. */
   void choose(String item) {
      List list = (List) current();
      for (int i = 0; i < list.size(); i++) {
         if (list.getString(i).equals(item)) {
            list.setSelectedIndex(i, true);
            midlet.commandAction(List.SELECT_COMMAND, list);
            return;
         }
      }
      fail(item + " is not in " + list.getTitle());
   }

   Command softKey(String label) {
      Command found = null;
      for (Object ui : display().getCurrentUI().getCommandsUI().toArray()) {
         Command command = ((CommandUI) ui).getCommand();
         if (command.getLabel().equals(label)) found = command;
      }
      return found;
   }

   /** Presses the soft key with this label on the screen shown. */
   void press(String label) {
      Command command = softKey(label);
      assertNotNull(label, command);
      display().commandAction(command, display().getCurrent());
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   TargetCanvas game() {
      return midlet.gameScreen;
   }

   /** From the main menu, starts a game in this mode and waits for the level's briefing. */
   void startMode(String item) throws Exception {
      if (item == null) {
         choose("新游戏");
      } else {
         choose("模式");
         waitForScreen("模式选择");
         choose(item);
      }
      waitForBriefing();
   }

   void waitForBriefing() throws Exception {
      waitFor("briefing", () -> current() == game() && game().state == 7 && softKey("开始") != null);
   }

   /** Presses 开始 on the briefing and waits for play. */
   void play() throws Exception {
      waitForBriefing();
      press("开始");
      waitFor("play", () -> game().state == 5 && softKey("菜单") != null);
   }

   Target[] targets() throws Exception {
      Field field = TargetCanvas.class.getDeclaredField("targets");
      field.setAccessible(true);
      return (Target[]) field.get(game());
   }

   /** Waits for a target that is fully up, innocent or hostile, and gives its slot. */
   int upTarget(final boolean innocent) throws Exception {
      final int[] slot = {-1};
      waitFor("a target", () -> {
         Target[] targets = targets();
         for (int i = 0; i < targets.length; i++) {
            if (targets[i].isAlive() && targets[i].state == 3 && targets[i].innocent == innocent) slot[0] = i;
         }
         return slot[0] >= 0 || game().state != 5;
      });
      return slot[0];
   }

   /** Shoots hostile targets with the number keys until the round ends. */
   void killUntilRoundEnds() throws Exception {
      while (game().state == 5) {
         int slot = upTarget(false);
         if (slot >= 0) game().keyPressed('1' + slot);
      }
   }

   /** Waits for the result screen with its last soft key. */
   void waitForResult() throws Exception {
      waitFor("result screen", () -> game().state == 8 && (softKey("确定") != null || softKey("重玩") != null || softKey("重试") != null));
   }
}
