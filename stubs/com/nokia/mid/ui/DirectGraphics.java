// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws on the
// Graphics it wraps through Image.createRGBImage and drawImage, which blend by alpha and keep to
// the clip (MicroEmulator's drawRGB does neither).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nokia's DirectGraphics is an interface got from DirectUtils.getDirectGraphics, with many more
 * methods; here it is a class made around a Graphics, with only drawPixels and fillPolygon.
 */
public class DirectGraphics
{
  /** The only pixel format drawPixels knows: 4 bits each of alpha, red, green and blue. */
  public static final int TYPE_USHORT_4444_ARGB = 4444;

  private final Graphics g;

  DirectGraphics (Graphics g)
  {
    this.g = g;
  }

  /**
   * Draws width by height pixels of format 4444; without transparency they are opaque. The
   * callers pass manipulation 0, no flip or turn, the only one drawn.
   */
  public void drawPixels (short[] pixels, boolean transparency, int offset, int scanlength,
      int x, int y, int width, int height, int manipulation, int format)
  {
    if (format != TYPE_USHORT_4444_ARGB)
      throw new IllegalArgumentException ("format " + format);
    int[] argb = new int[width * height];
    for (int j = 0; j < height; j++)
    {
      for (int i = 0; i < width; i++)
      {
        int p = pixels[offset + j * scanlength + i];
        // Each 4-bit channel c becomes c * 17, so 0xF gives 0xFF.
        argb[j * width + i] =
            ((p & 0xF000) << 12 | (p & 0xF00) << 8 | (p & 0xF0) << 4 | (p & 0xF)) * 17;
      }
    }
    g.drawImage (Image.createRGBImage (argb, width, height, transparency), x, y,
        Graphics.TOP | Graphics.LEFT);
  }

  /** Fills the polygon with the colour, blending it by its alpha byte. */
  public void fillPolygon (int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
      int argbColor)
  {
    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
    for (int k = 0; k < nPoints; k++)
    {
      minX = Math.min (minX, xPoints[xOffset + k]);
      maxX = Math.max (maxX, xPoints[xOffset + k]);
      minY = Math.min (minY, yPoints[yOffset + k]);
      maxY = Math.max (maxY, yPoints[yOffset + k]);
    }
    if (minX >= maxX || minY >= maxY)
      return;
    int w = maxX - minX;
    int[] argb = new int[w * (maxY - minY)];
    for (int j = minY; j < maxY; j++)
    {
      for (int i = minX; i < maxX; i++)
      {
        // Even-odd rule at the pixel's centre.
        boolean inside = false;
        double px = i + 0.5, py = j + 0.5;
        for (int a = 0, b = nPoints - 1; a < nPoints; b = a++)
        {
          double xa = xPoints[xOffset + a], ya = yPoints[yOffset + a];
          double xb = xPoints[xOffset + b], yb = yPoints[yOffset + b];
          if ((ya > py) != (yb > py) && px < xa + (py - ya) * (xb - xa) / (yb - ya))
            inside = !inside;
        }
        if (inside)
          argb[(j - minY) * w + (i - minX)] = argbColor;
      }
    }
    g.drawImage (Image.createRGBImage (argb, w, maxY - minY, true), minX, minY,
        Graphics.TOP | Graphics.LEFT);
  }
}
