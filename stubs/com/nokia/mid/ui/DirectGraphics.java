// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws on the
// Graphics it wraps through drawRGB, clipped to that Graphics' clip by itself, since
// MicroEmulator's drawRGB throws for pixels outside the screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
  /** The only pixel format drawPixels knows: 4 bits each of alpha, red, green and blue. */
  public static final int TYPE_USHORT_4444_ARGB = 4444;

  private final Graphics g;

  DirectGraphics (Graphics g)
  {
    this.g = g;
  }

  /** Draws width by height pixels of format 4444; without transparency they are opaque. */
  public void drawPixels (short[] pixels, boolean transparency, int offset, int scanlength,
      int x, int y, int width, int height, int manipulation, int format)
  {
    if (format != TYPE_USHORT_4444_ARGB)
      throw new IllegalArgumentException ("format " + format);
    int x0 = Math.max (x, g.getClipX ());
    int y0 = Math.max (y, g.getClipY ());
    int x1 = Math.min (x + width, g.getClipX () + g.getClipWidth ());
    int y1 = Math.min (y + height, g.getClipY () + g.getClipHeight ());
    if (x0 >= x1 || y0 >= y1)
      return;
    int w = x1 - x0;
    int[] argb = new int[w * (y1 - y0)];
    for (int j = y0; j < y1; j++)
    {
      for (int i = x0; i < x1; i++)
      {
        int p = pixels[offset + (j - y) * scanlength + (i - x)];
        // Each 4-bit channel c becomes c * 17, so 0xF gives 0xFF.
        int c = ((p & 0xF000) << 12 | (p & 0xF00) << 8 | (p & 0xF0) << 4 | (p & 0xF)) * 17;
        argb[(j - y0) * w + (i - x0)] = transparency ? c : c | 0xFF000000;
      }
    }
    g.drawRGB (argb, 0, w, x0, y0, w, y1 - y0, true);
  }

  /** Fills the polygon with the colour, blending it by its alpha byte. */
  public void fillPolygon (int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
      int argbColor)
  {
    int x0 = g.getClipX () + g.getClipWidth (), y0 = g.getClipY () + g.getClipHeight ();
    int x1 = g.getClipX (), y1 = g.getClipY ();
    int minX = x0, minY = y0, maxX = x1, maxY = y1;
    for (int k = 0; k < nPoints; k++)
    {
      minX = Math.min (minX, xPoints[xOffset + k]);
      maxX = Math.max (maxX, xPoints[xOffset + k]);
      minY = Math.min (minY, yPoints[yOffset + k]);
      maxY = Math.max (maxY, yPoints[yOffset + k]);
    }
    minX = Math.max (minX, x1);
    minY = Math.max (minY, y1);
    maxX = Math.min (maxX, x0);
    maxY = Math.min (maxY, y0);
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
    g.drawRGB (argb, 0, w, minX, minY, w, maxY - minY, true);
  }
}
