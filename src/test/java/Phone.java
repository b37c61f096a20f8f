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
  static final int FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
  static GameCanvas game;
  static Image screen;

  @BeforeClass
  public static void startPhone () throws Exception
  {
    if (Main.instance == null)
      Headless.main (new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
    game = Main.instance.game;
    screen = Image.createImage (128, 128);
  }

  static void paint ()
  {
    game.paint (screen.getGraphics ());
  }

  static void press (int keyCode)
  {
    game.keyPressed (keyCode);
    paint ();
  }

  /** Paints frames until the condition holds, letting the game thread load between them. */
  static void until (String what, BooleanSupplier condition)
  {
    for (int i = 0; i < 3000; i++)
    {
      if (condition.getAsBoolean ())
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

  /** From the start to the main menu: splash, then the title screen, then any key. */
  static void toMainMenu ()
  {
    until ("the title screen", () -> GameCanvas.mode == 13);
    press (FIRE);
    until ("the main menu", () -> GameCanvas.mode == 3);
  }

  static boolean inPlayerMenu ()
  {
    return GameCanvas.mode == 2 && GameCanvas.screenMode == 4 && !GameCanvas.dialogMode
        && game.state == 0 && !GameCanvas.paused;
  }

  /** Reads the story and the cutscene with the 5 key until an ally's menu opens. */
  static void toBattle ()
  {
    until ("an ally's menu", () -> {
      if (GameCanvas.mode == 4 || GameCanvas.mode == 2 && GameCanvas.screenMode == 3)
        game.keyPressed (FIRE);
      return inPlayerMenu ();
    });
  }

  /**
   * Wins the battle: the enemies are left with 1 hp, then each player phase attacks with 行 攻
   * when an enemy stands next to the unit, else ends the phase (停) so that the enemies come.
   */
  static void winBattle ()
  {
    for (Object u : game.units)
      ((Unit) u).hp = 1;
    until ("the victory screen", () -> {
      if (inPlayerMenu ())
      {
        press (UP);
        press (UP);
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
  }
}
