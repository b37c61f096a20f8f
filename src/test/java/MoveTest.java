/*
 * Opens 移 for 光明 at (5, 20) and counts the highlighted cells, then tries his own cell, the
 * skeleton's and one out of range, all refused. It then walks him to (4, 18) and takes the move
 * back with 返, checking that objectGrid follows both ways.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MoveTest extends Phone
{
  @Test
  public void theUnitWalksToAFreeCellInRangeAndCanBePutBack () throws Exception
  {
    newGame ();
    Unit hero = game.currentUnit;
    assertEquals (-2, hero.kind);
    assertEquals (5, hero.column);
    assertEquals (20, hero.row);

    press (DOWN); // 移
    assertEquals (6, game.state);
    // Seven cells across: the 25-cell diamond less 情怡's and the skeleton's cells.
    int marked = 0;
    // Each reachable cell holds 1 in highlight, so the sum is their count.
    for (byte[] column : game.highlight)
      for (byte cell : column)
        marked += cell;
    assertEquals (23, marked);
    assertEquals ("不能移动!", messageAfter (FIRE)); // its own cell is occupied

    press (RIGHT); // the cursor goes up-right onto the skeleton, and the HUD shows it
    assertEquals (-8, game.focusUnit.kind);
    assertEquals ("不能移动!", messageAfter (FIRE));
    // Four more steps take the cursor past the reachable cells.
    for (int i = 0; i < 4; i++)
      press (UP);
    assertEquals ("不能移动!", messageAfter (FIRE)); // out of range
    press (RIGHT_SOFT);
    assertEquals (0, game.state);

    // DOWN reopens 移 with the cursor on 光明, and two UPs from (5, 20) reach (4, 18).
    press (DOWN);
    press (UP);
    press (UP);
    assertEquals (4, game.cursorCol);
    assertEquals (18, game.cursorRow);
    assertNull (messageAfter (FIRE));
    // State 1 is the menu after a move, where 返 can still undo it.
    until ("the walk's end", () -> game.state == 1);
    assertEquals (4, hero.column);
    assertEquals (18, hero.row);
    // objectGrid is indexed row * mapWidth + column, and a unit's cell holds its tileValue.
    assertEquals (hero.tileValue, game.objectGrid[18 * game.mapWidth + 4]);

    press (DOWN); // 返
    assertEquals (0, game.state);
    assertEquals (5, hero.column);
    assertEquals (20, hero.row);
    assertEquals (-128, game.objectGrid[18 * game.mapWidth + 4]);
  }
}
