/*
 * Checks that 宠 needs mp: with 9 it is refused, and with 20 the cursor jumps to the skeleton, and
 * the pet hits for level times 5 (2 × 5 = 10) and costs 7 mp.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PetTest extends Phone
{
  @Test
  public void thePetFliesInAndHitsForLevelTimesFive () throws Exception
  {
    newGame ();
    Unit hero = game.currentUnit, skeleton = enemy ();
    hero.mp = 9;
    press (UP); // 行
    // RIGHT in the 行 menu is 宠.
    assertEquals ("您的法力不够!", messageAfter (RIGHT));
    hero.mp = 20;

    press (RIGHT); // 宠: the cursor jumps to the skeleton
    assertEquals (-3, game.state);
    assertEquals (skeleton.column, game.cursorCol);
    assertEquals (skeleton.row, game.cursorRow);
    press (FIRE);
    assertEquals (14, game.state);
    untilTurnOf (ally (-6));
    assertEquals (80 - 2 * 5, skeleton.hp);
    assertEquals (20 - 7, hero.mp);
  }
}
