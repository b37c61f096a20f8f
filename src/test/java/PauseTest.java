/*
 * Pauses the battle both by hideNotify and by the left soft key, then walks the pause menu. 帮助 and
 * 设置 open mode 8 on pages 1 and 2, and the right soft key brings back the paused menu. 结束任务 asks
 * first, cancelling keeps the pause, and two FIREs reach the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PauseTest extends Phone
{
  @Test
  public void thePauseMenuResumesShowsHelpAndSettingsAndEndsTheBattle () throws Exception
  {
    newGame ();
    game.hideNotify (); // the phone hides the screen
    assertTrue (GameCanvas.paused);
    press (FIRE); // 继续游戏
    assertFalse (GameCanvas.paused);

    press (LEFT_SOFT);
    assertTrue (GameCanvas.paused);
    press (DOWN);
    press (FIRE); // 帮助
    assertEquals (8, GameCanvas.mode);
    assertEquals ((byte) 1, seen ("menuPage"));
    press (RIGHT_SOFT);
    assertEquals (2, GameCanvas.mode);
    // The pause menu keeps its selection on 帮助, so one more DOWN reaches 设置.
    press (DOWN);
    press (FIRE); // 设置
    assertEquals ((byte) 2, seen ("menuPage"));
    press (RIGHT_SOFT);
    press (DOWN);
    press (FIRE); // 结束任务
    assertEquals (7, GameCanvas.mode); // 确定要退出战斗?
    press (RIGHT_SOFT);
    assertEquals (2, GameCanvas.mode);
    assertTrue (GameCanvas.paused);
    // The first FIRE picks 结束任务 again, still selected; the second confirms it.
    press (FIRE);
    press (FIRE);
    until ("the main menu", () -> GameCanvas.mode == 3);
  }
}
