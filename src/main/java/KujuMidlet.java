/*
 * Drives the application lifecycle. The constructor shows the intro canvas, starts its timer and
 * loads saved settings. After that, every menu is a List or Form whose commands come back to
 * commandAction, which chooses its action by screen title and selected index. Games run on one
 * TargetCanvas, created on the first start and then reused. Pausing stops its timer and notes the
 * time, and resuming shifts the game clock by the time spent away. The sound flag and three
 * per-mode high scores persist as one record in the record store JOHNNY.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class KujuMidlet extends MIDlet implements CommandListener {
   public IntroCanvas introCanvas;
   public TargetCanvas gameScreen;
   public Display display;
   /**
    * Best score per game mode, indexed like the mode menu (0 to 2); updateScore only raises them.
    */
   public int[] scores;
   /**
    * Score screen patterns; formatMessage fills {0} with the score.
    */
   public String[] scoreFormats;
   public int[] unusedSlots = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   /**
    * commandAction handles BACK on its own and treats any other command on a List as a selection.
    */
   public Command okCommand = new Command("确定", Command.OK, 2);
   public Command backCommand = new Command("返回", Command.BACK, 1);
   /**
    * Static and saved as the first byte of the record; playSound does nothing while it is false.
    */
   public static boolean soundOn;
   /**
    * Set by a pause taken while the game screen is current and cleared when a game starts or the
    * main menu appears; while set, startApp and BACK from the help menu lead to the pause menu.
    */
   public boolean resumable;
   /**
    * Level used by a new game from the main menu; the mode menu always starts at level 1.
    */
   public int level;
   public int mode;
   /**
    * Time in milliseconds at which the game was paused, or -1 when there is no pause to make up.
    */
   long pausedAt;
   public String[] labels;
   public boolean skipHidePause = false;
   /**
    * The player of the last sound played, closed before the next one starts.
    */
   MidiPlayer sound;

   public KujuMidlet() {
      System.getProperty("microedition.platform");
      this.labels = null;
      this.display = Display.getDisplay(this);
      this.introCanvas = new IntroCanvas(this);
      this.skipHidePause = true;
      // From here the intro runs itself and calls showMainMenu when it ends.
      this.display.setCurrent(this.introCanvas);
      this.introCanvas.startTimer();
      this.scores = new int[3];
      this.scoreFormats = new String[3];
      this.scoreFormats[0] = "故事 {0}\n";
      this.scoreFormats[1] = "射击 {0}\n";
      this.scoreFormats[2] = "打靶 {0}\n";
      this.level = 1;
      this.mode = 0;
      this.pausedAt = -1L;
      this.loadScores();
   }

   public void startApp() {
      // On the first start nothing is shown here; after a pause taken on the game screen, the
      // pause menu reopens.
      if(this.resumable && this.gameScreen != null) {
         this.showPauseMenu();
      }

   }

   public void pauseApp() {
      this.pauseGame(true);
   }

   public void pauseGame(boolean notify) {
      // The game timer stops on every call, but the pause is recorded and the menu shown only when
      // the game screen is current, so a pause from a menu keeps the earlier pausedAt.
      if(this.gameScreen != null) {
         this.gameScreen.stopTimer();
      }
      if(this.display.getCurrent() instanceof TargetCanvas) {
         this.resumable = true;
         this.pausedAt = System.currentTimeMillis();
         this.showPauseMenu();
      }

      // notifyPaused is called for a system pause, not for BACK on the game screen.
      if(notify) {
         this.notifyPaused();
      }

   }

   public void destroyApp(boolean unconditional) {
      // Scores are written before the MIDlet reports itself destroyed.
      this.saveScores();
      this.notifyDestroyed();
   }

   public void startGame(boolean newGame, int startLevel, int gameMode, boolean unusedFlag) {
      this.skipHidePause = true;
      // The first game start frees the intro's timer and images; later calls skip this.
      if(this.introCanvas != null) {
         this.introCanvas.stopTimer();
         this.introCanvas.releaseImages();
         this.introCanvas = null;
         System.gc();
      }

      // Created once and kept, so a resume continues with the same state.
      if(this.gameScreen == null) {
         this.gameScreen = new TargetCanvas(this);
      }

      // Only a new game resets commands, mode and level; a resume leaves the screen as it was.
      if(newGame) {
         this.gameScreen.clearCommands();
         this.gameScreen.setMode(gameMode);
         this.gameScreen.startGame(startLevel);
      }

      this.display.setCurrent(this.gameScreen);
      // shift the game clock by the time spent paused; a new game drops the pause of the old one
      if(!newGame && this.pausedAt > -1L) {
         this.gameScreen.addTime(System.currentTimeMillis() - this.pausedAt);
      }
      // Reset either way, so a later resume cannot add the same pause twice.
      this.pausedAt = -1L;

      this.resumable = false;
      // The timer starts last, after the clock is adjusted and the screen is current.
      this.gameScreen.startTimer();
   }

   public void showMainMenu() {
      this.resumable = false;
      // Choosing an item of an IMPLICIT list fires a command at once.
      List list = new List("主菜单", List.IMPLICIT);
      list.append("新游戏", null);
      list.append("模式", null);
      list.append("高分", null);
      list.append("帮助", null);
      list.append("退出", null);
      list.addCommand(this.okCommand);
      list.setCommandListener(this);
      this.display.setCurrent(list);
   }

   public void showPauseMenu() {
      List list = new List("菜单", List.IMPLICIT);
      list.append("继续", null);
      list.append("帮助", null);
      list.append("结束游戏", null);
      // The item carries a trailing star while sound is on; the menu is rebuilt after each toggle
      // to update it.
      list.append("声音" + (soundOn ? " *" : ""), null);
      list.addCommand(this.okCommand);
      list.setCommandListener(this);

      this.display.setCurrent(list);
   }

   public void showModeMenu() {
      List list = new List("模式选择", List.IMPLICIT);
      list.append("故事", null);
      list.append("射击", null);
      list.append("打靶", null);
      list.addCommand(this.backCommand);
      list.addCommand(this.okCommand);
      list.setCommandListener(this);
      this.display.setCurrent(list);
   }

   public void showScores() {
      Form form = new Form("高分");
      String[] args = new String[1];

      for(int i = 0; i < 3; ++i) {
         // One line per mode: a score of 120 fills {0} with "120".
         args[0] = "" + this.scores[i];
         form.append(formatMessage(this.scoreFormats[i], args));
      }

      form.addCommand(this.backCommand);
      form.setCommandListener(this);
      this.display.setCurrent(form);
   }

   public void showHelp() {
      List list = new List("帮助", List.IMPLICIT);
      list.append("游戏介绍", null);
      list.append("控制", null);
      list.append("客服信息", null);
      list.addCommand(this.backCommand);
      list.addCommand(this.okCommand);
      list.setCommandListener(this);

      this.display.setCurrent(list);
   }

   public void showGameIntro() {
      Form form = new Form("游戏介绍");
      form.append("故事模式\n给你三次机会,在限定时间内用你的枪射杀敌人,避免射杀无辜和被敌人打伤,否则会减少生命值.\n射击模式\n在射击场训练你的射击技巧,三个不同的场景意味着你将准备面临各种情况.\n打靶模式\n射倒一个目标触发下一个,不要漏掉目标否则游戏结束.");
      form.addCommand(this.backCommand);
      form.setCommandListener(this);

      this.display.setCurrent(form);
   }

   public void showControls() {
      Form form = new Form("控制");
      form.append("游戏控制\n点击屏幕指定区域射击目标");
      form.addCommand(this.backCommand);
      form.setCommandListener(this);
      this.display.setCurrent(form);
   }

   public void showContact() {
      Form form = new Form("客服信息");
      form.append("客服电话:\n010-00000000\n客服邮箱:\nhelp@support.example");
      form.addCommand(this.backCommand);
      form.setCommandListener(this);
      this.display.setCurrent(form);
   }

   void updateScore(int modeIndex, int score) {
      // Out-of-range modes and scores that do not beat the best are ignored; a best of 50 raised
      // to 80 is saved at once, while 50 again does nothing.
      if(modeIndex >= 0 && modeIndex < this.scores.length && this.scores[modeIndex] < score) {
         this.scores[modeIndex] = score;
         this.saveScores();
      }

   }

   /**
    * Screens are told apart by title alone, so each title string here must match the one set by
    * its show method.
    */
   public void commandAction(Command command, Displayable displayable) {
      String title = "";
      if(displayable instanceof List) {
         title = displayable.getTitle();
      }

      if(displayable instanceof Form) {
         title = displayable.getTitle();
      }

      if(command.getCommandType() == Command.BACK) {
         // BACK leads from a help page to the help menu and from other Lists and Forms to the main
         // menu; the help menu is the exception and returns to the pause menu while a game is
         // resumable.
         if(!(displayable instanceof TargetCanvas) && (!title.equals("帮助") || !this.resumable)) {
            if(title.equals("游戏介绍") || title.equals("控制") || title.equals("客服信息")) {
               this.showHelp();
            } else {
               this.showMainMenu();
            }
         } else if(displayable instanceof TargetCanvas) {
            // pauseGame stops the clock and marks the game resumable before showing the menu.
            this.pauseGame(false);
         } else {
            this.showPauseMenu();
         }
      } else if(displayable instanceof List) {
         int selectedIndex = ((List)displayable).getSelectedIndex();
         if(title.equals("主菜单")) {
            switch(selectedIndex) {
            case 0:
               this.startGame(true, this.level, this.mode, false);
               break;
            case 1:
               this.showModeMenu();
               break;
            case 2:
               this.showScores();
               break;
            case 3:
               this.showHelp();
               break;
            case 4:
               // Exit saves the scores through destroyApp.
               this.destroyApp(true);
               this.notifyDestroyed();
            }
         } else if(title.equals("菜单")) {
            switch(selectedIndex) {
            case 0:
               // Resume passes newGame as false, so only the paused time is added and the timer
               // restarted.
               this.startGame(false, this.level, this.mode, false);
               break;
            case 1:
               this.showHelp();
               break;
            case 2:
               // Ending a game just leaves for the main menu; the stopped game screen is kept and
               // set up again by the next new game.
               this.showMainMenu();
               break;
            case 3:
               soundOn = !soundOn;
               this.showPauseMenu();
            }
         } else if(title.equals("模式选择")) {
            // The mode is kept for later new games, and this game starts at level 1.
            this.mode = selectedIndex;
            this.startGame(true, 1, selectedIndex, false);
         } else if(title.equals("帮助")) {
            switch(selectedIndex) {
            case 0:
               this.showGameIntro();
               break;
            case 1:
               this.showControls();
               break;
            case 2:
               this.showContact();
            }
         }
      }

   }

   public void loadScores() {
      RecordStore store = null;

      try {
         // Opened without creating it; a missing store throws and falls through to the defaults.
         store = RecordStore.openRecordStore("JOHNNY", false);
         if(store != null && store.getNumRecords() > 0) {
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            // Only the first record returned by the enumeration is read.
            ByteArrayInputStream input = new ByteArrayInputStream(enumeration.nextRecord());
            this.readState(new DataInputStream(input));
         } else {
            this.resetScores();
         }
      } catch (Exception e) {
         this.resetScores();
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            ;
         }

      }

   }

   /**
    * Same layout as writeState: one byte (1 means sound on), then one int per score. Defaults are
    * set first, so a record that ends after the sound byte leaves the scores at 0.
    */
   public void readState(DataInputStream input) throws IOException {
      this.resetScores();

      try {
         soundOn = input.readByte() == 1;

         for(int i = 0; i < this.scores.length; ++i) {
            this.scores[i] = input.readInt();
         }
      } catch (EOFException e) {
         ;
      }

   }

   public void resetScores() {
      soundOn = true;

      for(int i = 0; i < this.scores.length; ++i) {
         this.scores[i] = 0;
      }

   }

   /**
    * Serialises before opening the store, then overwrites the first record, or adds one if the
    * store is empty; with three scores the record is 13 bytes. Any failure, a full store included,
    * is dropped and the scores stay only in memory.
    */
   public void saveScores() {
      RecordStore store = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         this.writeState(output);
         output.flush();
         byte[] data = bytes.toByteArray();
         store = RecordStore.openRecordStore("JOHNNY", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         if(store.getNumRecords() > 0) {
            store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
      } catch (RecordStoreFullException e) {
         ;
      } catch (Exception e) {
         ;
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            ;
         }

      }

   }

   public void writeState(DataOutputStream output) throws IOException {
      output.writeByte(soundOn?1:0);

      for(int i = 0; i < this.scores.length; ++i) {
         output.writeInt(this.scores[i]);
      }

   }

   /**
    * Replaces every {i} with args[i], index by index, searching from the start again after each
    * replacement; placeholders with no matching argument stay. "a {0} b" with {"7"} gives "a 7 b".
    */
   public static String formatMessage(String pattern, String[] args) {
      StringBuffer buffer = new StringBuffer(pattern);

      for(int i = 0; i < args.length; ++i) {
         String placeholder = "{" + i + "}";

         int index;
         for(index = buffer.toString().indexOf(placeholder); index >= 0; index = buffer.toString().indexOf(placeholder)) {
            buffer.delete(index, index + placeholder.length());
            buffer.insert(index, args[i]);
         }
      }

      return buffer.toString();
   }

   public void playSound(int soundId) {
      // With sound off the call returns before touching the current player.
      if(!soundOn) {
         return;
      }

      try {
         if(this.sound != null) {
            this.sound.close();
         }

         // Sound ids become resource names, so id 3 loads /3.mid; load or play failures are
         // ignored.
         this.sound = new MidiPlayer("/" + soundId + ".mid");
         this.sound.play();
      } catch (Exception e) {
         ;
      }
   }
}
