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

    hero.hp = 1;
    press (RIGHT);
    untilTurnOf (girl);
    assertTrue (hero.removed);
    assertFalse (game.allyUnits.contains (hero));
    assertEquals (2, GameCanvas.mode); // one ally left: the battle goes on
  }
}
