/*
 * Attacks the skeleton three times from 光明's place, turning it away from him, to a side and toward
 * him, and resetting both units' hp each round, so that the expected damage is 10, 5 and 3.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Full attack from behind, half from a side, a third face to face. */
public class DamageByFacingTest extends Phone
{
  @Test
  public void damageDependsOnHowTheTargetFaces ()
  {
    newGame ();
    Unit hero = game.currentUnit, girl = ally (-6), skeleton = enemy ();
    // Integer division makes the face-to-face hit 10 / 3 = 3.
    int[] expected = { 10, 10 / 2, 10 / 3 };
    for (int relation = 0; relation < 3; relation++)
    {
      byte facing = GameCanvas.attackFacing ((byte) hero.column, (byte) hero.row,
          (byte) skeleton.column, (byte) skeleton.row);
      byte opposite = (byte) (facing ^ 1);
      // Relation 0 turns the skeleton the way the blow travels, its back to 光明. Relation 2 uses
      // facing ^ 1, the opposite way, face to face, and relation 1 takes a direction from the
      // other pair, a side.
      skeleton.direction = relation == 0 ? facing : relation == 2 ? opposite
          : (byte) (facing < 2 ? 2 : 0);
      skeleton.hp = 80;
      press (UP);
      press (UP);
      press (FIRE);
      untilTurnOf (girl);
      assertEquals ("relation " + relation, 80 - expected[relation], skeleton.hp);
      press (LEFT); // 休: the skeleton's turn, then 光明's again
      // The skeleton hits back in its turn, so 光明's hp is reset before the next round.
      hero.hp = 80;
      untilTurnOf (hero);
    }
  }
}
