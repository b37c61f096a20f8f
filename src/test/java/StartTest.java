/*
 * Checks that the splash (mode 1) comes first, that the title (13) follows by itself, and that any
 * key, here RIGHT, opens the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends Phone
{
  @Test
  public void splashThenTitleThenAnyKeyOpensTheMainMenu ()
  {
    assertEquals (1, GameCanvas.mode);
    until ("the title screen", () -> GameCanvas.mode == 13);
    press (RIGHT);
    assertEquals (3, GameCanvas.mode);
  }
}
