/*
 * Checks that 新游戏 writes record and plan 0 before the story starts. A second 新游戏 while a save
 * exists shows the overwrite prompt (mode 9), which the right soft key cancels and FIRE accepts.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewGameTest extends Phone
{
  @Test
  public void aNewGameIsSavedAtOnceAndLaterAsksBeforeOverwritingIt () throws Exception
  {
    toMainMenu ();
    choose (0);
    until ("the story", () -> GameCanvas.mode == 4);
    assertEquals (0, game.chapter);
    assertEquals ("0", stored ("rms", "record"));
    assertEquals ("0", stored ("rms", "plan"));
    toBattle ();
    endBattle ();

    choose (0);
    assertEquals (9, GameCanvas.mode); // 游戏记录会被删除，是否继续？
    press (RIGHT_SOFT);
    assertEquals (3, GameCanvas.mode);
    choose (0);
    press (FIRE);
    until ("the story", () -> GameCanvas.mode == 4);
  }
}
