/*
 * Checks that 休 passes the turn to the next ally and that 停 ends the player phase, showing 敌方攻击
 * (state 18) and then 我方攻击 (17) before 光明's turn. An ally at 0 hp is removed while the battle goes
 * on with one left. A second game places the units by hand at the map's left edge, so the skeleton
 * can reach 光明 only from his down-right side and hits him for half damage.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TurnFlowTest extends Phone
{
  @Test
  public void restEndTheBannersAndTheEnemyPhase ()
  {
    newGame ();
    Unit hero = game.currentUnit, girl = ally (-6);
    press (LEFT); // 休
    assertEquals (girl, game.currentUnit);
    assertEquals (0, game.state);

    // banners[1] is set only after banners[0], so the order of the two banners is checked as well.
    boolean[] banners = { false, false };
    press (RIGHT); // 停
    until ("光明's next turn", () -> {
      banners[0] |= game.state == 18; // 敌方攻击
      banners[1] |= banners[0] && game.state == 17; // 我方攻击
      return inPlayerMenu ();
    });
    assertTrue (banners[0] && banners[1]);
    assertEquals (hero, game.currentUnit);
    assertTrue (hero.hp < 80); // the skeleton came and hit him

    // At 1 hp the skeleton's next hit kills him in this enemy phase.
    hero.hp = 1;
    press (RIGHT);
    untilTurnOf (girl);
    assertTrue (hero.removed);
    assertFalse (game.allyUnits.contains (hero));
    assertEquals (2, GameCanvas.mode); // one ally left: the battle goes on

    endBattle ();
    newGame ();
    Unit hero2 = game.currentUnit, girl2 = ally (-6), skeleton = enemy ();
    // put changes the grid, so it runs on the event thread like the game's own changes.
    onPhone (() -> {
      // 光明 on the left edge faces down-left, where no cell is; 情怡 stands behind him, and the
      // up-left side is off the map too: only the down-right side is left.
      put (hero2, 0, 20, 2);
      put (girl2, 0, 19, 2);
      put (skeleton, 1, 22, 0);
    });
    press (LEFT); // 休
    press (LEFT);
    untilTurnOf (hero2);
    // (0, 21) is that down-right cell, and a side hit is half of 10.
    assertEquals (0, skeleton.column);
    assertEquals (21, skeleton.row);
    assertEquals (80 - 10 / 2, hero2.hp);
  }

  private static void put (Unit unit, int col, int row, int direction)
  {
    // The old cell is cleared to -128 while the unit's coordinates still point at it; Unit.place
    // is then given the new position.
    game.objectGrid[unit.row * game.mapWidth + unit.column] = -128;
    unit.column = col;
    unit.row = row;
    unit.direction = (byte) direction;
    unit.place (true);
  }
}
