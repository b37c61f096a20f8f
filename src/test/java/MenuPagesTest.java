/*
 * Opens 帮助 (item 2, 22 lines) and 关于 (item 4, 37 lines) from the main menu. It checks that
 * scrolling stops with the last line on screen, that one UP steps back a line, and that the right
 * soft key returns to the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** 帮助 and 关于 show seven lines at a time and scroll with up and down. */
public class MenuPagesTest extends Phone
{
  static void scrollsToItsLastLineAndBack (int item, int lines) throws Exception
  {
    toMainMenu ();
    choose (item);
    assertEquals (8, GameCanvas.mode);
    paint ();
    for (int i = 0; i < lines; i++)
      press (DOWN);
    // A DOWN for every line overshoots, yet the scroll stops at lines - 7; for 22 lines, at 15.
    assertEquals ((byte) (lines - 7), seen ("creditsScroll"));
    press (UP);
    assertEquals ((byte) (lines - 8), seen ("creditsScroll"));
    press (RIGHT_SOFT);
    assertEquals (3, GameCanvas.mode);
  }

  @Test
  public void help () throws Exception
  {
    scrollsToItsLastLineAndBack (2, 22);
  }

  @Test
  public void about () throws Exception
  {
    scrollsToItsLastLineAndBack (4, 37);
  }
}
