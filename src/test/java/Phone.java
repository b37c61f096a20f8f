/*
 * Gives all tests one shared emulator: the first test class to run starts the MIDlet, and later
 * ones reuse Main.instance, so the game's state and the record store carry from test to test. All
 * work goes through onPhone, which queues a step on the event thread with Display.callSerially,
 * waits for it and rethrows its failure in the test. press, paint and the polling loop until build
 * on it, and the navigation helpers build on those, reading mode numbers the tests show: 1 splash,
 * 13 title, 3 main menu, 4 story, 2 battle, 5 defeat, 6 victory.
 */
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the real MIDlet once per test JVM through MicroEmulator Headless and plays
 * it as a phone would, with keyPressed and paint on an offscreen 128x128 screen.
 */
public abstract class Phone
{
  /**
   * 53 is the MIDP key code of the 5 key, which the game takes as fire; the negative codes are the
   * soft keys and the arrows.
   */
  static final int FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
  static GameCanvas game;
  static Image screen;
  /**
   * Set by the first queued step, so later calls from that thread run at once.
   */
  static Thread eventThread;

  @BeforeClass
  public static void startPhone () throws Exception
  {
    // Main.instance lives on between test classes in one JVM, so Headless starts the MIDlet only
    // once. The memory record store means every JVM begins with no saves, and the system class
    // loader gives the tests the same GameCanvas class the MIDlet runs.
    if (Main.instance == null)
      Headless.main (new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
    game = Main.instance.game;
    // The tests paint into this offscreen image; the emulator paints its own display on its own.
    screen = Image.createImage (128, 128);
  }

  /**
   * Runs the step on the phone's event thread, where the emulator paints the canvas by itself
   * too, so that keys and paints come one at a time as on the phone.
   */
  static void onPhone (Runnable step)
  {
    // A step already on the event thread, such as a press inside an until condition, must run
    // directly; queued, it would wait on itself until the timeout.
    if (Thread.currentThread () == eventThread)
    {
      step.run ();
      return;
    }
    CountDownLatch done = new CountDownLatch (1);
    Throwable[] failure = { null };
    Main.display.callSerially (() -> {
      eventThread = Thread.currentThread ();
      try
      {
        step.run ();
      }
      catch (Throwable t)
      {
        failure[0] = t;
      }
      // Reached after a failure too, so a thrown step never leaves the test waiting.
      done.countDown ();
    });
    try
    {
      if (!done.await (10, TimeUnit.SECONDS))
        fail ("the phone's event thread is stuck");
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException (e);
    }
    // Errors, JUnit's AssertionError among them, pass through unchanged so that a failed assert
    // inside a step reports as a failure; other throwables are wrapped.
    if (failure[0] instanceof Error)
      throw (Error) failure[0];
    if (failure[0] != null)
      throw new RuntimeException (failure[0]);
  }

  static void paint ()
  {
    onPhone (() -> game.paint (screen.getGraphics ()));
  }

  static void press (int keyCode)
  {
    onPhone (() -> {
      game.keyPressed (keyCode);
      // One paint follows each key, as a phone repaints, before the test reads any state.
      game.paint (screen.getGraphics ());
    });
  }

  /** Paints frames until the condition holds, letting the game thread load between them. */
  static void until (String what, BooleanSupplier condition)
  {
    // 3000 rounds of a check, a paint and a sleep bound the wait; in mode 0 each sleep is 20 ms,
    // which makes about a minute before the named failure.
    for (int i = 0; i < 3000; i++)
    {
      boolean[] holds = { false };
      // The condition is read on the event thread, so it sees the state between two steps, never
      // halfway through one.
      onPhone (() -> holds[0] = condition.getAsBoolean ());
      if (holds[0])
        return;
      paint ();
      try
      {
        Thread.sleep (GameCanvas.mode == 0 ? 20 : 1);
      }
      catch (InterruptedException e)
      {
        throw new RuntimeException (e);
      }
    }
    fail ("never reached: " + what);
  }

  /** A field of the canvas that the player sees but the code keeps private (message, menuPage). */
  static Object seen (String name) throws Exception
  {
    // getDeclaredField finds only fields declared on GameCanvas itself.
    Field f = GameCanvas.class.getDeclaredField (name);
    f.setAccessible (true);
    return f.get (game);
  }

  /** The banner text that the key brings up, or null when it shows none. */
  static String messageAfter (int keyCode) throws Exception
  {
    Field f = GameCanvas.class.getDeclaredField ("message");
    f.setAccessible (true);
    // Clearing message first means any text found afterwards was set by this key.
    f.set (game, "");
    press (keyCode);
    return "".equals (f.get (game)) ? null : (String) f.get (game);
  }

  /** A value in the phone's record store, as the game reads it. */
  static String stored (String store, String key) throws Exception
  {
    // The static SaveData reads work on the store opened here, so open, read and close keep this
    // order.
    SaveData s = new SaveData ();
    s.open (store);
    String value = SaveData.getValue (key);
    s.close ();
    return value;
  }

  /** Writes a value into the phone's record store, as the game writes it. */
  static void store (String store, String key, String value) throws Exception
  {
    SaveData s = new SaveData ();
    s.open (store);
    s.put (key, value);
    s.close ();
  }

  /** From the start to the main menu: splash, then the title screen, then any key. */
  static void toMainMenu ()
  {
    // The splash may already be over when this runs, so either the title or the main menu ends the
    // wait.
    until ("the title screen", () -> GameCanvas.mode == 13 || GameCanvas.mode == 3);
    if (GameCanvas.mode == 13)
      press (FIRE);
    until ("the main menu", () -> GameCanvas.mode == 3);
  }

  /** Picks a main menu item, 0 新游戏 to 5 退出游戏. */
  static void choose (int item)
  {
    // The UPs come first so that the DOWNs are counted from the top item, wherever the cursor was
    // left.
    for (int i = 0; i < 6; i++)
      press (UP);
    for (int i = 0; i < item; i++)
      press (DOWN);
    press (FIRE);
  }

  /** 新游戏 from the start, through the story and chapter 0's cutscene into the battle. */
  static void newGame ()
  {
    toMainMenu ();
    choose (0);
    // Mode 9 is the overwrite prompt, shown when a save exists; FIRE accepts it.
    if (GameCanvas.mode == 9)
      press (FIRE);
    toBattle ();
  }

  /** Pause menu, 结束任务, then 5: back to the main menu. */
  static void endBattle ()
  {
    // The pause items run 继续游戏, 帮助, 设置, 结束任务, so three DOWNs reach the last; the first FIRE picks
    // it and the second confirms.
    press (LEFT_SOFT);
    for (int i = 0; i < 3; i++)
      press (DOWN);
    press (FIRE);
    press (FIRE);
    until ("the main menu", () -> GameCanvas.mode == 3);
  }

  static boolean inPlayerMenu ()
  {
    // State 0 is the unit's top command menu; all five checks together mean the player can act.
    return GameCanvas.mode == 2 && GameCanvas.screenMode == 4 && !GameCanvas.dialogMode
        && game.state == 0 && !GameCanvas.paused;
  }

  /** Reads the story and the cutscene with the 5 key until an ally's menu opens. */
  static void toBattle ()
  {
    until ("an ally's menu", () -> {
      // Already on the event thread, keys go straight to keyPressed, without the paint that press
      // adds.
      if (GameCanvas.mode == 4 || GameCanvas.mode == 2 && GameCanvas.screenMode == 3)
        game.keyPressed (FIRE);
      return inPlayerMenu ();
    });
  }

  /** Plays on until the given ally's menu is open. */
  static void untilTurnOf (Unit ally)
  {
    until ("the turn of " + ally.kind, () -> inPlayerMenu () && game.currentUnit == ally);
  }

  static Unit ally (int kind)
  {
    // null when no ally of that kind is left, as after one falls.
    for (Object u : game.allyUnits)
      if (((Unit) u).kind == kind)
        return (Unit) u;
    return null;
  }

  static Unit enemy ()
  {
    // In chapter 0 the first entry is the skeleton, as MoveTest's focusUnit shows.
    return (Unit) game.units.elementAt (0);
  }

  /**
   * Wins the battle: the enemies are left with 1 hp, then each player phase attacks with 行 攻
   * when an enemy stands next to the unit, else ends the phase (停) so that the enemies come.
   * Tells whether the level-up screen (等级上升!) showed on the way.
   */
  static boolean winBattle ()
  {
    boolean[] levelUp = { false };
    // Every entry drops to 1 hp, so any hit kills.
    for (Object u : game.units)
      ((Unit) u).hp = 1;
    until ("the victory screen", () -> {
      // Sampled every round, since the level-up screen (screenMode 6) comes and goes while the
      // loop waits.
      levelUp[0] |= GameCanvas.screenMode == 6;
      if (inPlayerMenu ())
      {
        press (UP);
        press (UP);
        // State 7 after 行 攻 means a target was found and the cursor is on it. Otherwise the 行 menu
        // stays open, so DOWN is 返 and RIGHT is 停.
        if (game.state == 7)
          press (FIRE);
        else
        {
          press (DOWN);
          press (RIGHT);
        }
      }
      return GameCanvas.mode == 6;
    });
    return levelUp[0];
  }
}
