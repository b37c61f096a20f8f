/*
 * Plays all five chapters in one run, starting from a new game. Inside each chapter's wait it both
 * skips the story and the cutscene pages with FIRE and records the speaking unit's cells, so that
 * the listed walks can be checked afterwards. Each chapter must then open on an ally's turn, and
 * winning it with winBattle leads into the next.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each chapter loads its map, plays its cutscene and its walks, and reaches the battle; victory
 * leads to the next, and after chapter 4 to the epilogue and the main menu.
 */
public class ChaptersTest extends Phone
{
  @Test
  public void everyChapterPlaysItsCutsceneIntoTheBattleAndCanBeWon ()
  {
    toMainMenu ();
    press (FIRE);
    // Each row is a unit kind, a column and a row that the cutscene must reach, in this order;
    // chapters 0, 2 and 4 have no walks checked.
    int[][][] walks = { {}, { { -8, 7, 17 }, { -2, 10, 24 } }, {},
        { { -2, 10, 18 }, { -2, 8, 21 }, { -2, 7, 16 }, { -2, 8, 10 }, { -2, 7, 7 } }, {} };
    for (int chapter = 0; chapter <= 4; chapter++)
    {
      Vector cells = new Vector ();
      until ("chapter " + chapter + "'s battle", () -> {
        // Mode 4 is the story screen and screenMode 3 a cutscene page, which FIRE moves on from.
        if (GameCanvas.mode == 4 || GameCanvas.mode == 2 && GameCanvas.screenMode == 3)
          game.keyPressed (FIRE);
        if (GameCanvas.dialogMode && game.currentUnit != null)
        {
          String cell = game.currentUnit.kind + ":" + game.currentUnit.column + ","
              + game.currentUnit.row;
          // Only a change of cell is added, so a unit standing through several pages makes one
          // entry.
          if (cells.isEmpty () || !cells.lastElement ().equals (cell))
            cells.addElement (cell);
        }
        return inPlayerMenu ();
      });
      assertEquals (chapter, game.chapter);
      int from = 0;
      for (int[] w : walks[chapter])
      {
        // The search starts at the last match, so the walks pass only if they happened in the
        // listed order.
        int at = cells.indexOf (w[0] + ":" + w[1] + "," + w[2], from);
        assertTrue ("chapter " + chapter + ": walk to " + w[1] + "," + w[2] + " in " + cells,
            at >= 0);
        from = at;
      }
      assertTrue (game.allyUnits.contains (game.currentUnit));
      winBattle ();
      // FIRE leaves the victory screen for the next chapter.
      press (FIRE);
    }
    until ("the epilogue", () -> GameCanvas.mode == 12);
    for (int i = 0; i < 10; i++) // it fades in
      paint ();
    press (FIRE);
    until ("the main menu", () -> GameCanvas.mode == 3);
  }
}
