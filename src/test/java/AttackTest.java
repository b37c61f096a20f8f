/*
 * Checks that 行 then 攻 puts the cursor on the skeleton next to 光明 and that the hit takes 5 hp,
 * then that 情怡, with no enemy beside her, gets the no-enemy banner and stays in the 行 menu (state
 * 4).
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AttackTest extends Phone
{
  @Test
  public void attackFindsTheEnemyNextToTheUnitAndHitsIt () throws Exception
  {
    newGame ();
    Unit hero = game.currentUnit, skeleton = enemy ();
    press (UP); // 行
    assertEquals (4, game.state);
    press (UP); // 攻
    assertEquals (7, game.state);
    assertEquals (skeleton.column, game.cursorCol);
    assertEquals (skeleton.row, game.cursorRow);
    press (FIRE);
    // The attack ends 光明's turn, and waiting for 情怡's menu lets it play out before hp is read.
    Unit girl = ally (-6);
    untilTurnOf (girl);
    // 光明 turns up-right to the skeleton, which faces down-right: a side, half of 10.
    assertEquals (3, hero.direction);
    assertEquals (80 - 5, skeleton.hp);

    press (UP);
    assertEquals ("没有敌人在攻击区域!", messageAfter (UP));
    assertEquals (4, game.state);
  }
}
