/*
 * Drives KujuMidlet through the PhoneTest helpers, each test starting from the phone booted before
 * it. The tests cover skipping or waiting out the intro, holding the clock while the pause menu is
 * open, opening that menu when the canvas is hidden or the MIDlet is paused, and keeping the saved
 * score and sound setting across a fresh KujuMidlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class KujuMidletTest extends PhoneTest {

   @Test
   public void introSkippedByAKeyLandsOnTheMainMenu() throws Exception {
      waitFor("the intro", () -> current() == midlet.introCanvas);
      toMainMenu();
   }

   @Test
   public void introShowsItsImagesAndReachesTheMainMenuByItself() throws Exception {
      assertEquals(60, midlet.introCanvas.logoImage.getWidth());
      assertNotNull(midlet.introCanvas.splashImage);
      waitForScreen("主菜单");
   }

   @Test
   public void pauseMenuResumesTheGameWithTheClockHeld() throws Exception {
      toMainMenu();
      startMode(null);
      play();
      press("菜单");
      waitForScreen("菜单");
      long deadline = game().deadline;
      int timeLeft = game().timeLeft;
      Thread.sleep(1500);
      choose("继续");
      // The deadline must move forward by at least the 1500 ms spent in the menu, and timeLeft
      // must stay the same, so the pause costs no play time.
      assertTrue(game().deadline - deadline >= 1500);
      assertEquals(timeLeft, game().timeLeft);
      waitFor("the game", () -> current() == game());
      // State 5 is the state that play() waits for.
      assertEquals(5, game().state);
   }

   @Test
   public void hidingTheGameOrPausingTheMidletOpensThePauseMenu() throws Exception {
      toMainMenu();
      startMode(null);
      play();
      // What the phone calls when a screen of its own covers the canvas.
      game().hideNotify();
      waitForScreen("菜单");
      choose("继续");
      waitFor("the game", () -> current() == game());
      MIDletBridge.getMIDletAccess().pauseApp();
      waitForScreen("菜单");
      MIDletBridge.getMIDletAccess().startApp();
      waitForScreen("菜单");
      // Both pauseApp and the following startApp leave the pause menu on screen with the game
      // marked as resumable.
      assertTrue(midlet.resumable);
   }

   @Test
   public void finishedGameScoreIsKeptSavedAndShown() throws Exception {
      toMainMenu();
      startMode("打靶");
      play();
      // Number key '1' plus a slot shoots that slot, so slot 0 is '1' and slot 8 is '9'.
      game().keyPressed('1' + upTarget(false));
      waitFor("the next target", () -> game().spawns == 2);
      // This aims at the slot after the target, wrapping with % 9 (a target at slot 8 gives slot
      // 0, key '1'), so the shot misses and the round ends.
      game().keyPressed('1' + (upTarget(false) + 1) % 9);
      waitForResult();
      int score = game().score;
      assertTrue(score > 0);
      assertEquals(score, midlet.scores[2]);
      press("退出");
      waitForScreen("主菜单");

      // The new MIDlet can only show the score by reading it back from the in-memory record store.
      midlet = new KujuMidlet();
      toMainMenu();
      choose("高分");
      waitForScreen("高分");
      assertEquals("打靶 " + score + "\n", ((StringItem) ((Form) current()).get(2)).getText());
   }

   @Test
   public void soundToggleIsSavedAndReadAtTheNextStart() throws Exception {
      toMainMenu();
      startMode(null);
      play();
      // A hit on the player plays its sound while sound is on, and none after the toggle.
      game().consumeShot();
      MidiPlayer hitSound = midlet.sound;
      assertNotNull(hitSound);
      press("菜单");
      waitForScreen("菜单");
      choose("声音 *");
      // The toggle drops the " *" mark from item 3 once sound is off.
      waitFor("the mark to go", () -> ((List) current()).getString(3).equals("声音"));
      assertFalse(KujuMidlet.soundOn);
      game().consumeShot();
      // With sound off, the hit creates no new player, so the field still holds the earlier one.
      assertSame(hitSound, midlet.sound);
      choose("结束游戏");
      waitForScreen("主菜单");
      choose("退出");

      // soundOn is forced to true first, so the assertion below proves the constructor read the
      // saved off setting.
      KujuMidlet.soundOn = true;
      midlet = new KujuMidlet();
      assertFalse(KujuMidlet.soundOn);
   }
}
