/*
 * Checks that 继续游戏 with no save leaves the main menu up, then writes a save by hand and checks
 * that continuing loads its chapter and 光明's stats. 情怡, who has no store in it, starts at level 1.
 * A second save at level 9 checks that a level without an exp threshold still loads and survives a
 * kill.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ContinueTest extends Phone
{
  @Test
  public void continueDoesNothingWithoutASaveAndResumesOne () throws Exception
  {
    toMainMenu ();
    choose (1);
    assertEquals (3, GameCanvas.mode);

    newGame ();
    // The new game's save is left behind when the battle ends, and the values below overwrite it.
    endBattle ();
    // A later chapter's save, as saveGame and Unit.save write it.
    String[][] saved = { { "rms", "plan", "2" }, { "-2", "level", "4" }, { "-2", "hp", "77" },
        { "-2", "mp", "33" }, { "-2", "at", "15" }, { "-2", "exp", "20" }, { "-2", "trap", "1" },
        { "-2", "pet", "0" } };
    // Each row is a store, a key and a value; the store named "-2" belongs to 光明, whose kind is
    // -2.
    for (String[] value : saved)
      store (value[0], value[1], value[2]);
    choose (1);
    toBattle ();
    assertEquals (2, game.chapter);
    Unit hero = ally (-2);
    assertEquals (4, hero.level);
    assertEquals (77, hero.hp);
    assertEquals (33, hero.mp);
    assertEquals (15, hero.attack);
    assertEquals (20, hero.exp);
    assertEquals (1, hero.trapSlot);
    assertEquals (0, hero.pet);
    assertEquals (1, ally (-6).level);

    // Levels 8 and 9 have no exp threshold of their own: such a save still loads whole, and a
    // kill at level 9 goes on to the victory without raising the level.
    endBattle ();
    store ("-2", "level", "9");
    choose (1);
    toBattle ();
    hero = ally (-2);
    assertEquals (20, hero.exp);
    assertEquals (1, hero.trapSlot);
    // With 1 hp the skeleton dies from the first 行 攻 attack.
    enemy ().hp = 1;
    press (UP);
    press (UP);
    press (FIRE);
    until ("the victory screen", () -> GameCanvas.mode == 6);
    // The kill's exp does not raise level 9.
    assertEquals (9, hero.level);
  }
}
