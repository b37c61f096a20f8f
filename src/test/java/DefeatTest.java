/*
 * Sets every ally to 1 hp and ends the phases until the skeleton wins. FIRE on the defeat screen
 * must then restart chapter 0 from the save, with both allies back at full hp. A second defeat
 * checks that the right soft key leads to the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DefeatTest extends Phone
{
  static void loseBattle ()
  {
    for (Object u : game.allyUnits)
      ((Unit) u).hp = 1;
    // Pressing 停 in each player menu gives the turn to the enemy, which with 1-hp allies ends in
    // the defeat screen, mode 5.
    until ("the defeat screen", () -> {
      if (inPlayerMenu ())
        press (RIGHT); // 停
      return GameCanvas.mode == 5;
    });
    for (int i = 0; i < 10; i++) // the screen fades to 战斗失败!
      paint ();
  }

  @Test
  public void whenTheLastAllyFallsTheBattleRestartsFromTheSaveOrEnds ()
  {
    newGame ();
    loseBattle ();
    press (FIRE); // restart from the save: chapter 0 with full allies
    until ("the story", () -> GameCanvas.mode == 4);
    toBattle ();
    assertEquals (0, game.chapter);
    assertEquals (2, game.allyUnits.size ());
    // 80 and 50 are the allies' starting hp, not the 1 set before the defeat.
    assertEquals (80, ally (-2).hp);
    assertEquals (50, ally (-6).hp);

    loseBattle ();
    press (RIGHT_SOFT);
    until ("the main menu", () -> GameCanvas.mode == 3);
  }
}
