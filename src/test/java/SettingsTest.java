/*
 * Writes both settings into their stores while the splash still shows and checks that the game
 * reads them at the start: vibration off and scheme 2 controls, with UP remapped. It then toggles
 * both back in 设置 and checks that the stores hold 0 again.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends Phone
{
  @Test
  public void settingsAreStoredReadAtTheStartAndSchemeTwoRemapsTheCursor () throws Exception
  {
    // The stores must be written while mode is still 1, since the game reads them only after the
    // splash.
    assertEquals (1, GameCanvas.mode); // the splash: the settings are read after it
    // 1 in vibra/close turns vibration off, and 1 in ctrl/value picks scheme 2.
    store ("vibra", "close", "1");
    store ("ctrl", "value", "1");
    newGame ();
    assertFalse (GameCanvas.vibrationOn);
    assertFalse (GameCanvas.directionalControl);

    press (DOWN); // 移; with scheme 2, UP moves the cursor up-right, as RIGHT does in scheme 1
    press (UP);
    assertEquals (5, game.cursorCol);
    assertEquals (19, game.cursorRow);
    press (RIGHT_SOFT);

    endBattle ();
    choose (3);
    // Each FIRE in 设置 flips the selected setting and stores it at once.
    press (FIRE);
    assertTrue (GameCanvas.vibrationOn);
    assertEquals ("0", stored ("vibra", "close"));
    press (DOWN);
    press (FIRE);
    assertTrue (GameCanvas.directionalControl);
    assertEquals ("0", stored ("ctrl", "value"));
    press (RIGHT_SOFT);
    assertEquals (3, GameCanvas.mode);
  }
}
