/*
 * Plays TargetCanvas rounds through PhoneTest to check how they end. Some tests set fields
 * directly (timeLeft, hitSound, the random source r) to force an outcome without waiting for real
 * play. The rounds checked are a story level that is won and one lost to the clock, the replay and
 * retry offers, the loss of lives, the shooting mode's level set, and the reaction mode, which
 * shows one target at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class TargetCanvasTest extends PhoneTest {

   @Test
   public void storyLevelIsWonThenTheNextIsLostToTheClock() throws Exception {
      toMainMenu();
      startMode(null);
      assertEquals("级别 1", game().title);
      assertNotNull(softKey("退出"));
      play();
      // The goal reached while the held clock shows 0 still wins.
      game().addTime(60000);
      game().timeLeft = 0;
      killUntilRoundEnds();
      waitForResult();
      assertTrue(game().isWon());
      int score = game().score;
      assertTrue(score > 0);
      press("确定");
      waitFor("level 2", () -> game().state == 7 && "级别 2".equals(game().title));
      // The score carries over from level 1 into level 2.
      assertEquals(score, game().score);
      play();
      // A zero clock with no kills loses the round.
      game().timeLeft = 0;
      waitForResult();
      assertFalse(game().isWon());
      // A loss after level 1 offers 重试 (retry). A loss at level 1 offers 重玩 (replay), as the next
      // test shows.
      assertNotNull(softKey("重试"));
      assertNull(softKey("重玩"));
   }

   @Test
   public void timeOutAtLevelOneOffersAReplay() throws Exception {
      toMainMenu();
      startMode(null);
      play();
      // As when the hit sound failed to load.
      game().hitSound = null;
      game().timeLeft = 0;
      waitForResult();
      assertNotNull(softKey("重玩"));
      assertNull(softKey("重试"));
      press("重玩");
      waitFor("level 1", () -> game().state == 7 && "级别 1".equals(game().title));
   }

   @Test
   public void innocentsAndFourHitsCostALifeAndTheLastEndsTheRound() throws Exception {
      toMainMenu();
      startMode(null);
      // With every draw 0, the last sprite type of level 1, an innocent, comes up.
      game().r = new Random() {
         public int nextInt() {
            return 0;
         }
      };
      play();
      game().keyPressed('1' + upTarget(true));
      // Shooting one innocent costs one life, leaving 2.
      assertEquals(2, game().lives);
      // Four hits on the player cost one life. Four more take the last life and end the round.
      for (int i = 0; i < 4; i++) game().consumeShot();
      assertEquals(1, game().lives);
      for (int i = 0; i < 4; i++) game().consumeShot();
      waitForResult();
      assertFalse(game().isWon());
   }

   @Test
   public void shootingModePlaysItsOwnThreeLevels() throws Exception {
      toMainMenu();
      startMode("射击");
      // The shooting mode has 3 levels and its own description.
      assertEquals(3, game().levelCount);
      assertEquals("在限定时间内,射中尽可能多的目标.", game().description);
      play();
      game().keyPressed('1' + upTarget(false));
      assertTrue(game().score > 0);
   }

   @Test
   public void reactionKillBringsTheNextTargetAndAMissOrAnEscapeEndsTheRound() throws Exception {
      toMainMenu();
      startMode("打靶");
      play();
      int slot = upTarget(false);
      // A tap in the middle of the target's grid cell.
      game().pointerPressed(80 + slot % 3 * 40, 120 + slot / 3 * 40);
      assertEquals(1, game().hits);
      waitFor("the next target", () -> game().spawns == 2);
      // The slot after the new target is empty, so the tap below is a miss.
      int empty = (upTarget(false) + 1) % 9;
      game().pointerPressed(80 + empty % 3 * 40, 120 + empty / 3 * 40);
      waitForResult();

      press("重玩");
      play();
      // The target is left alone until it escapes, which ends the round with 0 hits.
      upTarget(false);
      waitForResult();
      assertEquals(0, game().hits);
   }
}
