/*
 * Runs chapter 0's opening cutscene page by page. The speaker id follows each page, and a long
 * line comes in two chunks, with textDone false until the last one. After the last page the script
 * turns the skeleton before it speaks, and the battle follows.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CutsceneTest extends Phone
{
  @Test
  public void dialogPagesNameTheSpeakerAndLongOnesComeInChunks ()
  {
    toMainMenu ();
    choose (0);
    until ("the cutscene", () -> {
      // FIRE skips only the story screen; the cutscene pages are turned by the test itself.
      if (GameCanvas.mode == 4)
        game.keyPressed (FIRE);
      return GameCanvas.screenMode == 3;
    });
    assertEquals (-2, game.speakerId);
    assertEquals ("幽冥城怎么成这样了？", game.currentText);
    press (FIRE);
    assertEquals (-6, game.speakerId);
    press (FIRE);
    assertEquals ("不过我觉得这个事情有点蹊跷，我哥哥怎", game.currentText);
    assertFalse (game.textDone);
    // While textDone is false, FIRE shows the rest of the line instead of turning the page.
    press (FIRE);
    assertEquals ("么能突然就叛变呢。", game.currentText);
    assertTrue (game.textDone);
    press (FIRE); // the last page: the script goes on, the skeleton turns down-right and speaks
    until ("the skeleton's page", () -> game.speakerId == -8);
    assertEquals (1, game.currentUnit.direction);
    press (FIRE);
    press (FIRE);
    until ("the battle", () -> inPlayerMenu ());
  }
}
