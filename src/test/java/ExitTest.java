/*
 * Checks that 退出游戏 asks first. The right soft key cancels to the main menu, with MicroEmulator
 * still reporting Main.instance as the current MIDlet, and FIRE ends it.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class ExitTest extends Phone
{
  @Test
  public void exitAsksThenEndsTheMidlet ()
  {
    toMainMenu ();
    choose (5);
    assertEquals (7, GameCanvas.mode); // 确定要退出游戏?
    press (RIGHT_SOFT);
    assertEquals (3, GameCanvas.mode);
    assertSame (Main.instance, MIDletBridge.getCurrentMIDlet ());
    choose (5);
    press (FIRE);
    assertNotSame (Main.instance, MIDletBridge.getCurrentMIDlet ());
  }
}
