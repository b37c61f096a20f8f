/*
 * Reads a frame table from a resource, then on each draw picks the current animation's frame by a
 * running tick and copies that cell of the shared image with drawRegion. setAnimation and the two
 * draw methods share the animation index and the tick, so the caller picks an animation once and
 * then simply draws every frame. A draw must not follow release, since drawFrame reads the image's
 * width.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animated frames cut from one image. The data file holds bytes frame width and frame height, an
 * animation count, then for each animation a frame count and that many frame indexes; frame k
 * sits at column k % (image width / frame width) and row k / that. A frame is drawn with the
 * middle of its bottom edge at (x, y), where a unit stands with its feet, and each draw shows the
 * animation's next frame.
 */
public final class SpriteSheet
{

  public SpriteSheet (String dataPath, Image image) throws Exception
  {
    this.image = image;
    DataInputStream stream =
        new DataInputStream (getClass ().getResourceAsStream (dataPath));
    // Sizes and counts are read as signed bytes, so each must stay within 127.
    frameWidth = stream.readByte ();
    frameHeight = stream.readByte ();
    animations = new byte[stream.readByte ()][];
    for (int i = 0; i < animations.length; i++)
      animations[i] = GameCanvas.readBytes (stream, stream.readByte ());
    stream.close ();
  }

  public SpriteSheet (String dataPath, String imagePath) throws Exception
  {
    this (dataPath, Image.createImage (imagePath));
  }

  public final void setAnimation (int index)
  {
    // Changing the animation restarts it at its first frame; setting the same one again leaves it
    // running.
    if (index != animation)
      tick = 0;
    animation = index;
  }

  public final void draw (Graphics g, int x, int y)
  {
    drawFrame (g, x, y, Sprite.TRANS_NONE);
  }

  /** Draws the frame mirrored left to right. */
  public final void drawFlipped (Graphics g, int x, int y)
  {
    drawFrame (g, x, y, Sprite.TRANS_MIRROR);
  }

  public final void release ()
  {
    image = null;
  }

  private void drawFrame (Graphics g, int x, int y, int transform)
  {
    byte[] frames = animations[animation];
    // The tick grows by one per draw, flipped or not, so frames {4, 5, 6} show 4, 5, 6, 4, and so
    // on. With a 64-wide image and 16-wide frames, cols is 4 and frame 5 is read from x 16, y
    // frameHeight.
    int frame = frames[tick % frames.length];
    tick++;
    int cols = image.getWidth () / frameWidth;
    g.drawRegion (image, frame % cols * frameWidth, frame / cols * frameHeight,
        frameWidth, frameHeight, transform, x, y, Graphics.BOTTOM | Graphics.HCENTER);
  }

  public int flip;
  private Image image;
  private final int frameWidth;
  private final int frameHeight;
  private final byte[][] animations;
  private int animation;
  private int tick;

}
