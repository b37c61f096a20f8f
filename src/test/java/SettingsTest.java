import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends Phone
{
  static String stored (String store, String key) throws Exception
  {
    SaveData s = new SaveData ();
    s.open (store);
    String value = SaveData.getValue (key);
    s.close ();
    return value;
  }

  @Test
  public void settingsAreStoredReadAtTheStartAndSchemeTwoRemapsTheCursor () throws Exception
  {
    assertEquals (1, GameCanvas.mode); // the splash: the settings are read after it
    SaveData s = new SaveData ();
    s.open ("vibra");
    s.put ("close", "1");
    s.close ();
    s = new SaveData ();
    s.open ("ctrl");
    s.put ("value", "1");
    s.close ();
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
