// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The lights and the
// vibrator are the phone's own devices; the emulator has neither, so both calls do nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
  public static void setLights (int light, int level)
  {
  }

  /**
   * Nokia's startVibra throws IllegalArgumentException for a frequency outside 0 to 100 or a
   * negative duration; this one ignores both.
   */
  public static void startVibra (int frequency, long duration)
  {
  }
}
