/*
 * Starts the game: turns on the backlight through the Nokia device API, shows one GameCanvas and
 * runs it on its own thread; startApp puts that same canvas back on screen whenever the MIDlet
 * resumes.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
  public static Display display;
  GameCanvas game;
  public static Main instance;

  public Main ()
  {
    DeviceControl.setLights (0, 100);
    display = Display.getDisplay (this);
    Main.instance = this;
    game = new GameCanvas ();
    display.setCurrent (game);
    Thread t = new Thread (game);
    t.start ();
  }

  public final void destroyApp (boolean unconditional)
  {
    try
    {
      notifyDestroyed ();
    }
    catch (Exception e)
    {
      // ignore
    }
  }

  protected final void pauseApp ()
  {
  }

  protected final void startApp ()
  {
    display = Display.getDisplay (this);
    display.setCurrent (game);
  }
}
