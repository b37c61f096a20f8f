/*
 * Lays a trap with 光明. With 9 mp 陷 is refused; with 20 he steps two cells down-left and sets it on
 * the cell behind him, paying 10 mp and ending his turn. 情怡 may not walk onto it, and after 休 the
 * skeleton walks in to attack, takes 5 and dies, which clears the trap.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class TrapTest extends Phone
{
  @Test
  public void aTrapCostsTenMpAndCatchesTheEnemyThatWalksOntoIt () throws Exception
  {
    newGame ();
    Unit hero = game.currentUnit, girl = ally (-6), skeleton = enemy ();
    hero.mp = 9;
    press (UP); // 行
    assertEquals ("您的法力不够!", messageAfter (LEFT));
    hero.mp = 20;

    // The first DOWN is 返 in the 行 menu, the second opens 移, and two LEFTs take the cursor two
    // cells down-left.
    press (DOWN); // 返, then 移 two cells down-left, away from the skeleton
    press (DOWN);
    press (LEFT);
    press (LEFT);
    press (FIRE);
    until ("the walk's end", () -> game.state == 1);
    // Direction 2 is down-left, the way he walked, so the cell RIGHT picks next lies behind him.
    assertEquals (2, hero.direction);
    press (UP); // 行
    press (LEFT); // 陷
    assertEquals (-2, game.state);
    assertEquals ("不能设置!", messageAfter (FIRE)); // 光明's own cell
    press (RIGHT); // the cell behind 光明, where the skeleton will come to attack
    int col = game.cursorCol, row = game.cursorRow;
    assertEquals ("陷阱设置成功!", messageAfter (FIRE));
    assertEquals (10, hero.mp);
    // trapGrid is indexed [column][row], unlike objectGrid's row * mapWidth + column.
    assertEquals (1, game.trapGrid[col][row]);
    // Laying the trap ended 光明's turn.
    assertEquals (girl, game.currentUnit);

    press (DOWN); // 移 onto the trap is refused
    press (UP);
    assertEquals (col, game.cursorCol);
    assertEquals (row, game.cursorRow);
    assertEquals ("不能移动!", messageAfter (FIRE));
    press (RIGHT_SOFT);

    skeleton.hp = 5; // the trap hurts 5 in chapter 0, so this one dies of it
    press (LEFT); // 休
    // The wait is on hp, since the skeleton is caught as it arrives on the cell.
    until ("the skeleton caught", () -> skeleton.hp <= 0);
    assertEquals (col, skeleton.column);
    assertEquals (row, skeleton.row);
    assertEquals (0, skeleton.hp);
    until ("the victory screen", () -> GameCanvas.mode == 6);
    assertFalse (game.units.contains (skeleton));
    // The trap cell is empty again by the victory screen.
    assertEquals (0, game.trapGrid[col][row]);
  }
}
