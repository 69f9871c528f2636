import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet under the emulator's own class loader, as its window does, which swaps
 * java.util.Timer for the emulator's timer. The MIDlet's classes are then not the test's, so the
 * test reaches them only through the phone's interfaces.
 */
public class EmulatorTimerTest {

   @Test
   public void stoppedTimersStayStoppedAfterTheIntroAndAcrossPauses() throws Exception {
      Headless.main(new String[]{"--rms", "memory", "KujuMidlet"});
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      Display display = Display.getDisplay(midlet);
      PhoneTest.waitFor("the intro", () -> display.getCurrent() != null);
      PhoneTest.display().keyPressed('5');
      PhoneTest.waitFor("the main menu", () -> display.getCurrent() instanceof List);
      List menu = (List) display.getCurrent();
      Thread.sleep(300);
      assertSame(menu, display.getCurrent());

      ((CommandListener) midlet).commandAction(List.SELECT_COMMAND, menu);
      PhoneTest.waitFor("the game", () -> !(display.getCurrent() instanceof List));
      Object game = display.getCurrent();
      for (int i = 0; i < 5; i++) {
         MIDletBridge.getMIDletAccess().pauseApp();
         PhoneTest.waitFor("the pause menu", () -> display.getCurrent() instanceof List);
         assertEquals("菜单", display.getCurrent().getTitle());
         ((CommandListener) midlet).commandAction(List.SELECT_COMMAND, display.getCurrent());
         PhoneTest.waitFor("the game", () -> display.getCurrent() == game);
      }
      // The briefing scrolls one step a tick, every 50 ms at most.
      Field scroll = game.getClass().getDeclaredField("scroll");
      scroll.setAccessible(true);
      int before = scroll.getInt(game);
      Thread.sleep(1000);
      assertTrue(scroll.getInt(game) - before <= 20);
      MIDletBridge.getMIDletAccess().pauseApp();
   }
}
