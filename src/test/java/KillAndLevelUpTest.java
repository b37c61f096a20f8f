/*
 * Kills the skeleton with 光明 at preset exp and mp and checks the gains. It then goes on to chapter
 * 1, checks there what was carried over and saved, and wins a second kill that lifts him to level
 * 3 with the tables' hp and attack.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A kill gives exp and mp by the beaten unit's level; level 2 needs 15 exp to rise. The exp and
 * mp reach the next chapter and its save.
 */
public class KillAndLevelUpTest extends Phone
{
  @Test
  public void killsGiveExpAndMpAndEnoughExpRaisesTheLevel () throws Exception
  {
    newGame ();
    Unit hero = game.currentUnit, girl = ally (-6), skeleton = enemy ();
    // Preset values make the sums clear: 7 + 7 = 14 stays under 15, and 情怡's 3 exp and 9 mp must
    // come through unchanged.
    hero.exp = 7;
    girl.exp = 3;
    girl.mp = 9;
    skeleton.hp = 1;
    press (UP);
    press (UP);
    press (FIRE);
    until ("the victory screen", () -> GameCanvas.mode == 6);
    assertFalse (game.units.contains (skeleton));
    // The dead skeleton's cell goes back to -128, the empty value.
    assertEquals (-128, game.objectGrid[skeleton.row * game.mapWidth + skeleton.column]);
    assertEquals (7 + 7, hero.exp); // below 15: no level-up
    assertEquals (2, hero.level);
    // 光明's starting 20 mp plus 15 for the kill.
    assertEquals (20 + 15, hero.mp);

    press (FIRE); // chapter 1, with the allies' level, exp, mp, trap and pet carried over and saved
    toBattle ();
    hero = ally (-2);
    assertEquals (1, game.chapter);
    assertEquals (2, hero.level);
    assertEquals (14, hero.exp);
    assertEquals (35, hero.mp);
    assertEquals (1, hero.trapSlot);
    assertEquals (0, hero.pet);
    // Read from the record store itself, which shows that chapter 1's start saved the carried
    // values and did not only keep them in memory.
    assertEquals ("14", stored ("-2", "exp"));
    assertEquals ("35", stored ("-2", "mp"));
    assertEquals (3, ally (-6).exp);
    assertEquals (9, ally (-6).mp);

    // winBattle reports whether the level-up screen showed; 14 + 7 = 21 passes 15.
    assertTrue (winBattle ()); // 14 + 7 reaches 15
    assertEquals (3, hero.level);
    // A level-up sets hp and attack from the level 3 entries of the tables.
    assertEquals (Unit.hpTable[3], hero.hp);
    assertEquals (Unit.attackTable[3], hero.attack);
  }
}
