import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for a 3x3 shooting gallery. run() is one game tick driven by RepeatingTask; commands
 * owned by this canvas are handled here and the rest go to userListener.
 */
public class TargetCanvas extends Canvas implements CommandListener,
		Runnable {

	/** Random number generator */
	Random r = new Random();

	/** Sprite sheet for the HUD digits */
	SpriteSheet digitFont;

	/** Frame width of the digit font */
	int digitWidth;

	/** Level data of the current game mode */
	short[] levelData = null;

	/** Level data of all 3 game modes */
	short[][] levelTable = null;

	/** Offset of the current level in the level data */
	int levelOffset;

	/** Offset of the sprite definitions of the current level */
	int spriteBase;

	/** Number of sprite types in the current level */
	int spriteCount;

	/** Sum of the spawn weights of all sprite types */
	int totalWeight;

	/** Sprite sheets of the current level */
	SpriteSheet[] sprites;

	private KujuMidlet midlet;

	private CommandListener userListener;

	// Commands

	private Command exitCommand = new Command("退出", Command.EXIT, 1);

	private Command startCommand = new Command("开始", Command.OK, 2);

	private Command menuCommand = new Command("菜单", Command.EXIT, 2);

	private Command okCommand = new Command("确定", Command.OK, 2);

	private Command retryCommand = new Command("重试", Command.SCREEN, 3);

	private Command replayCommand = new Command("重玩", Command.SCREEN, 3);

	private boolean resultShown;

	/** MIDI sound played when a target is hit */
	MidiPlayer hitSound;

	/** Repaint request flag */
	boolean dorepaint;

	/** HUD dirty flag (needs redraw) */
	boolean updated;

	/** Background images dirty flag (needs redraw) */
	boolean bgchanged;

	/** Whole screen needs to be cleared */
	boolean screenChanged;

	/** The 9 target slots */
	private Target[] targets;

	/** Number of levels in the current mode */
	int levelCount;

	/** Player score */
	int score;

	/** Digits of the score shown in the HUD */
	int[] scoreDigits;

	/** Number of target slots in use */
	int targetSlots;

	/** Game state */
	int state;

	/** Current level number (1-based) */
	int level;

	/** Remaining tries */
	int tries;

	/** Currently selected game mode (0=Story, 1=Time Trial, 2=Reaction) */
	int mode;

	/** First target of a reaction round has been spawned */
	boolean spawnDone;

	private long nextSpawnTime;

	private RepeatingTask timer;

	private static final int TITLE = 6;

	private static final int INTERMISSION = 8;

	private static final int BRIEFING = 7;

	private static final int PLAYING = 5;

	private static final long LONG_INTERVAL = 1000;

	private static final int SHORT_INTERVAL = 50;

	// Images

	/** Level background image */
	Image background;

	/** HUD bar image */
	Image hudImage;

	/** Life or target icon shown in the HUD */
	Image lifeIcon;

	Image cover;

	/** Image shown when the player gets hit */
	Image hitEffect;

	/** Remaining frames of the hit effect */
	int hitFlash;

	/** Frames before the first target may spawn */
	int spawnCooldown;

	Image unusedImage;

	/** Image above the level background */
	Image topBar;

	/** Remaining level time in seconds */
	int timeLeft;

	/** Deadline of the current timer step */
	long deadline;

	/** Current difficulty level */
	int difficulty;

	/** Number of killed targets this level */
	int hits;

	/** Number of spawned hostile targets */
	int spawns;

	/** Number of successful shots */
	int hitCount;

	/** Total shots fired (including misses, used for accuracy) */
	int shotCount;

	/** Kill goal for the current level */
	int targetGoal;

	/** Seconds allocated per level */
	int timeLimit;

	/** Length of the briefing in milliseconds */
	long briefingMillis;

	/** Maximum time in milliseconds between target spawns */
	int spawnInterval;

	int bonusTime;

	/** Remaining lives shown in the HUD */
	int lives;

	/** Hits the player may take before losing a life */
	int hitsLeft;

	int pendingShots;

	boolean paused;

	Runtime runtime;

	/** Main game display font */
	Font font;

	/** Scroll position of the briefing text */
	int scroll;

	/** Wrapped lines of title, description and hint */
	char[][][] wrappedText;

	/** Level title */
	String title;

	/** Level description */
	String description;

	/** Level hint */
	String hint;

	/** Briefing text is ready to be drawn */
	boolean ready = false;

	long then = 0;

	String drawsetuptext = null;

	public TargetCanvas(KujuMidlet m) {

		midlet = m;

		runtime = Runtime.getRuntime();

		// 4 matches no state constant, so run() and paint() do nothing until startGame sets TITLE.
		state = 4;

		targets = new Target[9];
		for (int i = 0; i < 9; i++)
			targets[i] = new Target(i);

		wrappedText = new char[3][][];

		System.gc();

		// Must run before setMode(0), which reads levelTable.
		loadLevelData();

		try {

			digitFont = new SpriteSheet(Image.createImage("/font1.png"), 1,
					11, false);
			digitWidth = digitFont.frameWidth;

			for (int i = 0; i < 3; i++) {
				Target.effectImages[i] = Image.createImage("/bullet" + (i + 1) + ".png");
			}
		} catch (Exception exception) {
		}

		scoreDigits = new int[7];
		setMode(0);
		// Registers this canvas as the real listener; the overridden setCommandListener only
		// stores the fallback.
		super.setCommandListener(this);

	}

	/**
	 * Select the level data for the given mode
	 * 
	 * @param modeIndex
	 *            mode index (0=Story, 1=Time Trial, 2=Reaction)
	 */
	void setMode(int modeIndex) {
		mode = modeIndex;
		levelData = levelTable[mode];
	}

	private void resetState() {
		try {
			if (hitSound == null) {
				hitSound = new MidiPlayer("/9.mid");
			}
		} catch (Exception ex) {
		}
		resultShown = false;

		dorepaint = true;
		updated = true;
		bgchanged = true;
		screenChanged = true;
		deadline = System.currentTimeMillis() + LONG_INTERVAL;
		timeLeft = timeLimit;
		hits = 0;
		spawns = 0;
		hitCount = 0;
		shotCount = 0;
		hitFlash = 0;
		// 20 ticks must pass before the first timed spawn.
		spawnCooldown = 20;
		paused = false;
	}

	/**
	 * Initializes a new game at the given level number.
	 */
	void startGame(int startLevel) {

		level = startLevel;
		score = 0;
		// Tries are only refilled on a fresh start, so a retry at a higher level keeps the count
		// endRound lowered.
		if (startLevel == 1)
			tries = 3;
		for (int j = 0; j < 7; j++)
			scoreDigits[j] = 0;

		lives = 3;
		hitsLeft = 4;
		difficulty = 0;
		clearText();
		resetState();

		// TITLE makes the next tick load the level and its briefing.
		state = TITLE;
	}

	public void addCommand(Command cmd) {
		super.addCommand(cmd);
	}

	public void removeCommand(Command cmd) {
		super.removeCommand(cmd);
	}

	void clearCommands() {
		removeCommand(exitCommand);
		removeCommand(startCommand);
		removeCommand(okCommand);
		removeCommand(retryCommand);
		removeCommand(replayCommand);
		removeCommand(menuCommand);
	}

	public void commandAction(Command ev, Displayable d) {

		if (d == this) {
			// Start skips the rest of the briefing; it is ignored in other states.
			if (ev == startCommand && (state == TITLE || state == BRIEFING)) {
				startPlaying();
				return;
			} else if (ev == exitCommand) {

				stopTimer();
				clearCommands();
				state = 3;

				midlet.showMainMenu();
				return;
			} else if (ev == okCommand) {

				clearCommands();
				// After a win, level was already advanced by endRound, so TITLE loads the next
				// level.
				state = TITLE;
				resumeGame();
				return;
			} else if (ev == retryCommand) {
				clearCommands();
				startGame(level);
				resumeGame();
				return;
			} else if (ev == replayCommand) {
				clearCommands();
				startGame(1);
				resumeGame();
				return;
			} else if (ev == menuCommand) {
				dorepaint = true;
				updated = true;
				bgchanged = true;
				screenChanged = true;
				midlet.pauseGame(false);
				return;
			}
		}

		if (userListener == null)
			return;
		userListener.commandAction(ev, d);

	}

	public void setCommandListener(CommandListener l) {
		userListener = l;
	}

	protected void pointerPressed(int x, int y) {
		int key = pointerToKey(x, y);
		if (key > -100)
			keyPressed(key);
	}

	/**
	 * Maps a touch position on the 3x3 grid to the key code of '1'..'9', or
	 * -100 if the position is outside the grid.
	 */
	protected int pointerToKey(int x, int y) {
		int key = -100;
		// Cells are 40 px squares from (60,100); bounds are strict, so points on a cell border map
		// to no key. (110,150) gives '5'.
		if (isInside(x, y, 60, 100, 40, 40))
			key = KEY_NUM1;
		else if (isInside(x, y, 100, 100, 40, 40))
			key = KEY_NUM2;
		else if (isInside(x, y, 140, 100, 40, 40))
			key = KEY_NUM3;
		else if (isInside(x, y, 60, 140, 40, 40))
			key = KEY_NUM4;
		else if (isInside(x, y, 100, 140, 40, 40))
			key = KEY_NUM5;
		else if (isInside(x, y, 140, 140, 40, 40))
			key = KEY_NUM6;
		else if (isInside(x, y, 60, 180, 40, 40))
			key = KEY_NUM7;
		else if (isInside(x, y, 100, 180, 40, 40))
			key = KEY_NUM8;
		else if (isInside(x, y, 140, 180, 40, 40))
			key = KEY_NUM9;
		return key;
	}

	protected boolean isInside(int x, int y, int left, int top, int width,
			int height) {
		if (x > left && x < left + width && y > top && y < top + height)
			return true;
		return false;
	}

	public void keyRepeated(int key) {
		keyPressed(key);
	}

	public void keyPressed(int key) {

		// Input is ignored while the timer is stopped, i.e. from endRound until resumeGame.
		if (timer == null)
			return;

		onKey(key);

	}

	/**
	 * Fires at the target slot of the pressed key '1'..'9'.
	 */
	void onKey(int key) {
		if (state != PLAYING)
			return;
		if (key < '1' || key > '9')
			return;
		if (paused)
			return;

		pendingShots--;
		updated = true;
		shotCount++;
		// key - '1' is the slot index. A false result is a miss, which ends a reaction round.
		if (targets[key - '1'].shoot()) {
			if (KujuMidlet.soundOn) {
				try {
					hitSound.play();
				} catch (Exception exception1) {
				}
			}
			// Hits on innocent targets do not count for accuracy, and killing one costs a life
			// instead of scoring.
			if (!targets[key - '1'].innocent) {
				hitCount++;
			}
			if (targets[key - '1'].shotsLeft <= 0) {

				if (targets[key - '1'].innocent) {
					loseLife();
					midlet.playSound(4);
				} else {
					addScore(targets[key - '1'].getPoints());
					// Checked only on kills, so difficulty rises when a kill lands on a hitCount
					// that is a multiple of 5.
					if (mode == 2 && hitCount % 5 == 0)
						difficulty++;
				}
			}
		} else if (mode == 2)
			endRound();
	}

	public void keyReleased(int key) {
		if (key == '#') {
			paused = false;
			bgchanged = true;
		}
	}

	void consumeShot() {
		if (paused)
			return;
		// Every 4 hits taken cost one life; hitFlash shows the hit image for 3 ticks.
		hitsLeft--;

		midlet.playSound(5);

		if (hitsLeft <= 0) {

			loseLife();
		}
		hitFlash = 3;
	}

	void loseLife() {
		lives--;
		hitsLeft = 4;

		if (lives <= 0) {
			endRound();
			dorepaint = true;
			updated = true;
			repaint();
		}
	}

	/**
	 * Ends the current level, shows the result screen and sets up the
	 * matching commands.
	 */
	public void endRound() {
		// hitSound stays null when resetState failed to load it.
		if (hitSound != null)
			hitSound.close();
		hitSound = null;
		stopTimer();
		state = INTERMISSION;
		clearCommands();
		resultShown = true;
		stopTimer();
		// level is advanced here, before paint runs. A wrap to 1 marks the end of the game, and
		// the result screen shows completion on that basis.
		if (isWon()) {
			midlet.playSound(1);
			level++;
			if (level > levelCount) {
				level = 1;
				addCommand(exitCommand);
				addCommand(replayCommand);
				midlet.updateScore(mode, score);
			} else {
				addCommand(exitCommand);
				addCommand(okCommand);
			}
		} else {
			midlet.playSound(2);
			tries--;
			addCommand(exitCommand);
			// Retry is offered only past level 1 with tries left; otherwise the game restarts from
			// level 1.
			if (level > 1 && tries > 0)
				addCommand(retryCommand);
			else
				addCommand(replayCommand);
			midlet.updateScore(mode, score);
		}
		// serviceRepaints makes the result screen appear before this returns.
		repaint();
		serviceRepaints();
	}

	void resumeGame() {
		dorepaint = true;
		updated = true;
		bgchanged = true;
		screenChanged = true;
		resultShown = false;
		// The full frame is painted before the timer restarts ticks.
		repaint();
		serviceRepaints();
		startTimer();
	}

	public synchronized void startTimer() {
		midlet.skipHidePause = false;
		// Idempotent: a running timer is kept, so repeated resumes never start two tasks.
		if (timer != null)
			return;
		timer = new RepeatingTask(this, SHORT_INTERVAL);
	}

	public synchronized void stopTimer() {
		if (timer == null)
			return;
		timer.cancelTimer();
		timer = null;
	}

	protected void hideNotify() {
		// One hide event is ignored after skipHidePause is set; any other hide pauses the game.
		if (midlet.skipHidePause) {
			midlet.skipHidePause = false;
		} else {
			dorepaint = true;
			updated = true;
			bgchanged = true;
			screenChanged = true;
			paused = false;
			midlet.pauseGame(false);
		}
	}

	protected void showNotify() {
	}

	/**
	 * Main game update step. State machine: TITLE -> BRIEFING -> PLAYING ->
	 * INTERMISSION.
	 */
	public void run() {
		try {
			if (state == TITLE) {

				loadLevel(level);
				// briefingMillis is the briefing length; the briefing auto-starts play when it
				// passes.
				deadline = System.currentTimeMillis() + briefingMillis;
				wrapText(title, 0);
				wrapText(description, 1);
				wrapText(hint, 2);
				ready = true;
				state = BRIEFING;

				clearCommands();
				addCommand(exitCommand);
				addCommand(startCommand);
				repaint();
			} else if (state == BRIEFING) {
				if (System.currentTimeMillis() > deadline) {
					startPlaying();
				}
				// The text moves up 2 px per tick, see paintBriefing.
				scroll++;
				repaint();
			} else if (state == INTERMISSION) {
				if (System.currentTimeMillis() > deadline) {
					clearText();
					resetState();
					state = TITLE;
				}
				scroll++;
				repaint();
			} else if (state == PLAYING) {
				hitFlash--;
				spawnCooldown--;

				long now = System.currentTimeMillis();
				if (now >= deadline) {
					// Keeps the one-second steps on schedule despite late ticks. With deadline
					// 5000 and now 5030, the next deadline is 6000.
					deadline = now
							+ (LONG_INTERVAL - (now - deadline));
					// Compares the value before the decrement, so the round ends one second after
					// 0 is shown, with timeLeft at -1. In mode 2 the count keeps going and the
					// result screen shows timeLimit - timeLeft as elapsed time.
					if (timeLeft-- <= 0 && mode != 2)
						endRound();
					dorepaint = true;
					updated = true;
				}

				// Update all targets
				int lastState = 0;
				int activeCount = 0;
				int totalTargets = 0;
				for (int i = 0; i < targetSlots; i++) {
					if (mode == 2 && targets[i].isAlive()) {
						totalTargets++;
						lastState = targets[i].state;
					}
					if (targets[i].advanceAnimation()) {
						dorepaint = true;
						if (targets[i].hitRoll) {
							targets[i].hitRoll = false;
							consumeShot();
						}
					}
					if (targets[i].isAlive())
						activeCount++;
				}

				// Handle spawning based on mode
				if (mode == 2) {
					// Reaction mode: spawn when previous target is gone
					if (totalTargets > 0 && activeCount == 0) {
						if (lastState <= 3 && lastState > 0)
							endRound();
						else {
							spawnTarget();
							dorepaint = true;
						}
					} else if (!spawnDone) {
						spawnTarget();
						dorepaint = true;
						spawnDone = true;
					}
				} else {
					// Other modes: spawn on timer
					if (now > nextSpawnTime) {
						if (activeCount < targetSlots && spawnCooldown <= 0)
							if (spawnTarget())
								dorepaint = true;
						// Shifting right by one makes the random value non-negative so the
						// remainder lies in 0..spawnInterval-1, which needs spawnInterval to be
						// positive. The 50 ms floor stops back-to-back spawns.
						int delay = r.nextInt() >>> 1;
						delay = delay % spawnInterval;
						if (delay < 50)
							delay = 50;
						nextSpawnTime = now + delay;
					}
				}

				if (dorepaint) {
					repaint();
					dorepaint = false;
				}
			}// END PLAY

			Thread.sleep(SHORT_INTERVAL);

		} catch (Exception ex) {
		}
	}

	/**
	 * Selects a random sprite type by weight and a random valid side, and
	 * spawns it if that slot is free.
	 * 
	 * @return true if something spawned
	 */
	private boolean spawnTarget() {
		// Pick random sprite type by weight
		boolean spawned = false;
		// The pick scans types from the last down and type 0 is never tested, so it takes whatever
		// weight is left. With weights 2,3,5 (total 10), picks 0..4 give type 2, 5..7 give type 1,
		// and 8..9 give type 0. totalWeight must be positive.
		int pick = r.nextInt() >>> 1;
		pick = pick % totalWeight;
		int sum = 0;
		int i = spriteCount - 1;
		while (i > 0) {
			int w = levelData[spriteBase + i * 35 + 8];
			if (sum <= pick && sum + w > pick)
				break;
			sum += w;
			i--;
		}
		int sizeType = levelData[spriteBase + i * 35 + 9];
		int sideType = levelData[spriteBase + i * 35 + 10];

		// Pick a valid side (left/middle/right)
		int side;
		do {
			side = r.nextInt() >>> 1;
			side = side % 3;
		} while (((1 << side) & sideType) >> side == 0);

		// sizeType 0..2 times 3 plus side 0..2 gives slots 0..8. If that slot is busy, nothing
		// spawns and there is no second try.
		int slot = sizeType * 3 + side;
		if (!targets[slot].isAlive()) {
			targets[slot].spawn(i, difficulty, sprites);
			if (!targets[slot].innocent)
				spawns++;
			spawned = true;
		}
		return spawned;
	}

	public void paint(Graphics g) {
		if (font == null) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
		}
		g.setFont(font);
		try {
			if (state == TITLE) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 240, 240);
			}
			if (state == BRIEFING) {
				paintBriefing(g);
			} else if (state == INTERMISSION) {
				// Result screen
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 240, 240);
				g.setColor(0);
				int x = 120;
				int y = 15;
				String[] args = { "" + score };
				g.drawString(KujuMidlet.formatMessage("分数:{0}", args), x, y,
						Graphics.TOP | Graphics.HCENTER);
				y += 30;
				if (mode != 2) {
					args[0] = "" + targetGoal;
					g.drawString(KujuMidlet.formatMessage("目标:{0}", args), x,
							y, Graphics.TOP | Graphics.HCENTER);
					y += 30;
				}
				String[] hitArgs = { "" + hits, "" + spawns };
				g.drawString(KujuMidlet.formatMessage("击中:{0}/{1}", hitArgs),
						x, y, Graphics.TOP | Graphics.HCENTER);
				y += 30;
				if (mode == 2) {
					args[0] = "" + (timeLimit - timeLeft);
					g.drawString(KujuMidlet.formatMessage("时间:{0}", args), x,
							y, Graphics.TOP | Graphics.HCENTER);
				} else {
					args[0] = "" + getAccuracy();
					g.drawString(KujuMidlet.formatMessage("准确率:{0}%", args),
							x, y, Graphics.TOP | Graphics.HCENTER);
				}
				y += 30;
				if (isWon()) {
					if (level == 1)
						g.drawString("游戏完成", x, y, Graphics.TOP
								| Graphics.HCENTER);
					else
						g.drawString("成功", x, y, Graphics.TOP
								| Graphics.HCENTER);
				} else {
					g.drawString("游戏结束", x, y, Graphics.TOP
							| Graphics.HCENTER);
				}
			} else if (state == PLAYING) {
				if (updated) {
					if (screenChanged) {
						g.setColor(0x990000);
						g.fillRect(0, 0, 240, 240);
						screenChanged = false;
					}
					if (mode != 2) {
						g.drawImage(hudImage, 0, 220, Graphics.TOP
								| Graphics.LEFT);
						int x = 45;
						int y = 224;
						for (int i = 0; i < lives; i++) {
							g.drawImage(lifeIcon, x, y, Graphics.TOP
									| Graphics.LEFT);
							x += 10;
						}
						for (int i = 0; i < scoreDigits.length; i++)
							digitFont.drawFrame(scoreDigits[i], g,
									160 + i * 10, 222);
						// Two digits only: 47 draws as 4 and 7.
						int tens = timeLeft / 10;
						digitFont.drawFrame(tens, g, 8, 222);
						digitFont.drawFrame(timeLeft - tens * 10, g, 17, 222);
					} else {
						g.setColor(0x990000);
						g.fillRect(0, 220, 240, 20);
					}
					updated = false;
				}
				if (bgchanged) {
					g.drawImage(topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
					// The background repaint also erases the hit image of the previous frame,
					// which is why the flash sets bgchanged.
					g.drawImage(background, 0, 100, Graphics.TOP
							| Graphics.LEFT);
					bgchanged = false;
				}
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				for (int i = 0; i < targetSlots; i++)
					targets[i].draw(g, sprites);
				// Restores the clip in case the targets changed it.
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				if (hitFlash > 0) {
					g.drawImage(hitEffect, 100, 140, Graphics.TOP
							| Graphics.LEFT);
					bgchanged = true;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws the scrolling briefing text of the level.
	 */
	public void paintBriefing(Graphics g) {
		if (!ready)
			return;
		if (font == null) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
		}
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 240, 240);
		g.setColor(0);
		// Text scrolls up from y = 120 inside the top 120 px; lines below the clip are not drawn.
		g.setClip(0, 0, 240, 120);
		int x = 2;
		int y = 120 - scroll * 2;
		int height = font.getHeight();
		if (wrappedText != null) {
			for (int i = 0; i < wrappedText.length; i++) {
				char[][] lines = wrappedText[i];
				if (lines != null) {
					for (int j = 0; j < lines.length; j++) {
						char[] line = lines[j];
						if (line == null || y > 120 + height)
							break;
						g.drawChars(line, 0, line.length, x, y,
								Graphics.TOP | Graphics.LEFT);
						y += height + 1;
					}
				}
				y += 5;
			}
		}
		g.setClip(0, 0, 240, 240);
	}

	private void loadLevelData() {
		// Load level data files and build level table
		try {
			levelTable = new short[3][];
			for (int i = 0; i < 3; i++) {
				InputStream is = getClass().getResourceAsStream(
						"/metadata/leveldata.dat" + i);
				DataInputStream dis = new DataInputStream(is);
				// File layout: a short count, one skipped byte, then count big-endian shorts.
				int count = dis.readShort();
				dis.readByte(); // skip
				levelData = new short[count];
				byte[] buf = new byte[count << 1];
				dis.readFully(buf);
				dis.close();
				System.gc();
				ByteArrayInputStream bais = new ByteArrayInputStream(buf);
				DataInputStream dis2 = new DataInputStream(bais);
				for (int j = 0; j < count; j++) {
					levelData[j] = dis2.readShort();
				}
				// levelData is left pointing at the last file until setMode selects a mode.
				levelTable[i] = levelData;
				dis2.close();
				System.gc();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the data of level {levelNum}, loads its background and sprite
	 * images and sets up the briefing text.
	 */
	private void loadLevel(int levelNum) {
		clearText();
		System.gc();

		// Read level header
		levelCount = levelData[0];
		// Skip to current level's offset
		int offset = 1;
		// Level records follow levelData[0] (the level count), each a 16-short header plus
		// spriteCount records of 35 shorts. If level 1 has 3 sprites, level 2 starts at 1 + 16 +
		// 105 = 122.
		for (int i = 1; i < levelNum; i++) {
			spriteCount = levelData[offset + 0];
			offset += 16 + spriteCount * 35;
		}
		levelOffset = offset;

		// Parse level configuration
		spawnDone = false;
		spriteCount = levelData[offset++];
		int bgIdx = levelData[offset++];
		targetSlots = 9;
		targetGoal = levelData[offset++]; // kill goal
		timeLimit = levelData[offset++]; // timeLimit
		spawnInterval = levelData[offset++]; // spawnInterval
		bonusTime = levelData[offset++]; // bonusTime
		briefingMillis = levelData[offset++] * 1000; // briefing time in ms

		// Move to sprite definitions
		spriteBase = levelOffset + 7 + 9;
		// Calculate total weight
		totalWeight = 0;
		for (int i = 0; i < spriteCount; i++)
			totalWeight += levelData[spriteBase + i * 35 + 8];

		try {
			// Load sprites
			if (sprites != null) {
				for (int i = sprites.length - 1; i >= 0; i--)
					sprites[i] = null;
			}
			sprites = null;
			sprites = new SpriteSheet[spriteCount];
			System.gc();

			// flush images
			background = null;
			topBar = null;
			hudImage = null;
			lifeIcon = null;
			cover = null;
			hitEffect = null;
			unusedImage = null;
			System.gc();

			// Load the images for this level
			background = Image.createImage("/bg" + bgIdx + ".png");
			topBar = Image.createImage("/bgtop.png");
			hudImage = Image.createImage("/hud.png");
			String life;
			if (mode == 0)
				life = "/life.png";
			else
				life = "/target.png";
			lifeIcon = Image.createImage(life);
			cover = Image.createImage("/cover.png");
			hitEffect = Image.createImage("/hit.png");

			for (int i = 0; i < spriteCount; i++) {
				// Sprite record fields used: +7 image type, +8 spawn weight, +9 size (0 small, 1
				// medium, otherwise big), +10 side bit mask.
				int type = levelData[spriteBase + i * 35 + 7]; // type holds
																// sprite type
																// index
				int size = levelData[spriteBase + i * 35 + 9];
				System.gc();
				String file;
				switch (size) {
				case 0:
					file = "/sprite" + type + "small.png";
					break;
				case 1:
					file = "/sprite" + type + "med.png";
					break;
				default:
					file = "/sprite" + type + "big.png";
					break;
				}
				sprites[i] = new SpriteSheet(Image.createImage(file), 1, 5,
						true);
			}

		} catch (Exception ex) {
		}

		// Reset all targets for this level
		for (int i = 0; i < 9; i++)
			targets[i].reset(levelData, levelOffset, background);

		level = levelNum;

		// Set title text based on mode and level
		String[] levelArgs = { "" + level };
		scroll = 0;
		switch (mode) {
		case 0:
			title = KujuMidlet.formatMessage("级别 {0}", levelArgs);

			switch (level) {
			case 1:
				description = "彭尼,你的使命如下.经过停车场的路进入秘密办公室.前进中你需要至少杀死{0}个敌人.";
				hint = "避免伤及无辜人员.";
				break;
			case 2:
				description = "你已成功到达敌人办公室.首先你必须射杀至少{0}个有威胁的敌人代表,然后找到实验室的位置.";
				hint = "当心茶女士.";
				break;
			case 3:
				description = "进入实验室,你必须劝降{0}个对方人员来获取蓝图.";
				hint = "一些科学家能加倍我方的实力,因此不能伤害他们.";
				break;
			case 4:
				description = "你被邀请参加一个会议.谣传有敌人伏兵出现在会议上,作为佩带武器的代表,轮到你来维持次序.";
				hint = "不要杀死茶女士玛丽.";
				break;
			case 5:
				description = "位置:鸡尾酒聚会.彭尼,穿上你最敏捷的衣服,不列颠情报显示敌人计划绑架客人作为人质.";
				hint = "保持身体向下来避免伤害内部人员,不要瞄准人质.";
				break;
			case 6:
				description = "快点,彭尼!向怪异房子行进,社会上比较优秀的人员在那被当做人质,解救他们.";
				hint = "我们不需要提醒你时间的重要性.";
				break;
			case 7:
				description = "到达仓库位置后,尽力破坏你看见的每一个箱子,一定不要让敌人使用秘密技术.";
				hint = "如果你已经完成了这个使命,你就被欢呼成为不列颠英雄.";
				break;
			default:
				description = " ";
				hint = " ";
				break;
			}
			break;
		case 1:

			title = KujuMidlet.formatMessage("级别 {0}", levelArgs);

			switch (level) {
			case 1:
				description = "在限定时间内,射中尽可能多的目标.";
				hint = " ";
				break;
			case 2:
				description = "位置:停车场.使命:射击匪徒,不要伤害人质,你需要很好的精确率.";
				hint = " ";
				break;
			case 3:
				description = "位置:仓库.使命:在限定时间内射杀尽可能多的敌人.";
				hint = " ";
				break;
			default:
				description = " ";
				hint = " ";
				break;
			}
			break;
		case 2:
			title = "彭尼,这是一个射击能力和反应时间测试.";
			description = "射击每一个出现的目标,不要错过或者让它消失.";
			hint = "当你射中一个目标,又出现一个新目标.好运,彭尼!";
			break;
		}

		String[] goalArgs = { targetGoal + "" };
		// Replaces {0} in the story texts with the kill goal.
		description = KujuMidlet.formatMessage(description, goalArgs);
		hint = KujuMidlet.formatMessage(hint, goalArgs);
	}

	void clearText() {
		ready = false;
		title = null;
		description = null;
		hint = null;
	}

	public void wrapText(String s, int index) {
		// wrap the string s around the width of one screen line.
		int lineIndex = 0;
		int start = 0;
		int slen = s.length();
		int length = 5;
		int maxwidth = 238;

		// create the font
		if (font == null) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
		}

		char[] chars = s.toCharArray();
		// One row per 238 px of total text width plus 3 spare. For example, 600 px of text gives 5
		// rows. Unused rows stay null, and paintBriefing stops at the first null.
		char[][] lines = new char[3 + font.charsWidth(chars, 0, slen)
				/ maxwidth][];

		while (start < slen) {
			if (length + start > slen) {
				length = slen - start;
			}
			while (font.charsWidth(chars, start, length) < maxwidth) {
				length += 5;
				if (length + start > slen) {
					length = slen - start;
					break;
				}
			}

			boolean pad = false;
			boolean lastline = false;

			while (true) {
				if (font.charsWidth(chars, start, length) >= maxwidth) {
					int i = start + length - 1;
					boolean endofline = true;
					while (i > start) {
						// Find a space near the end of the line, so break
						// there instead
						if (chars[i] == ' ') {
							length = i - start;
							endofline = true;
							break;
						} else if (chars[i] == ' ' && i != start + length - 1) {
							length = i - start + 1;
							pad = true;
							endofline = true;
							break;
						}
						endofline = false;
						i--;
					}

					// No space was found, so the line is cut at the widest prefix that still
					// leaves room for a space.
					if (!endofline) {
						length = slen - start;

						// break line, so that we dont have to pad
						if (font.charsWidth(chars, start, length) >= maxwidth) {

							// get the maximum number of chars that will fit
							// this line
							for (i = length - 1; i > 0; i--) {
								if (font.charsWidth(chars, start, i) < maxwidth
										- font.charWidth(' ')) {
									length = i + 1;
									lastline = true;
									break;
								}
							}
						}
						break;
					}
				} else {
					break;
				}
			}

			lines[lineIndex] = new char[length];
			System.arraycopy(chars, start, lines[lineIndex], 0, length);

			// The last character of a forced break becomes a space
			if (lastline) {
				// The overwritten character is not lost. start advances by length - 1, so it
				// starts the next line.
				lines[lineIndex][length - 1] = ' ';
			}
			if (pad) {
				start += length;
			} else if (lastline) {
				start += length - 1;
			} else {
				// A normal break skips the space it broke at.
				start += length + 1;
			}

			length = 5;
			lineIndex++;
		}
		wrappedText[index] = lines;

	}

	/**
	 * @return accuracy in percent (0-100)
	 */
	public int getAccuracy() {
		if (shotCount == 0)
			return 0;
		// 16-bit fixed point keeps the fraction through the integer division. 3 hits of 4 shots
		// gives 196608 / 4 * 100 >> 16 = 75. hitCount above 32767 overflows the shift.
		int percent = (hitCount << 16) / shotCount * 100 >> 16;
		if (percent > 100)
			percent = 100;
		return percent;
	}

	public boolean isWon() {
		// Reaction mode always counts as a win. Other modes need the goal reached before the clock
		// runs out; a goal reached while it shows 0 wins, and a time-out, which leaves timeLeft at
		// -1, is a loss.
		if (timeLeft >= 0 && hits >= targetGoal)
			return true;
		else if (mode == 2)
			return true;

		return false;
	}

	/**
	 * Awards score for a hit, checks the win condition, and refreshes the
	 * on-screen score digits.
	 */
	public void addScore(int points) {
		// Only positive awards count as hits; negative awards just lower the score.
		if (points > 0)
			hits++;
		score += points;

		int s = score;
		// Splits the score into 7 decimal digits, most significant first: 1234 gives
		// 0,0,0,1,2,3,4. Scores above 9999999 give a first digit above 9.
		int c = 1000000;
		for (int j = 0; j < 7; j++) {
			scoreDigits[j] = s / c;
			s -= scoreDigits[j] * c;
			c /= 10;
		}

		dorepaint = true;
		updated = true;
		if (hits >= targetGoal && mode != 2) {
			endRound();
		}
	}

	void startPlaying() {

		clearText();
		state = PLAYING;

		resetState();

		clearCommands();
		addCommand(menuCommand);
		resumeGame();
	}

	public void addTime(long ms) {
		// Pushes back the next one-second step, holding the clock for ms.
		deadline += ms;
	}

} // end of class
