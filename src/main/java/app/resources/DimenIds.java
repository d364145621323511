/*
 * Three fixed int identifier constants under layout-style names; no logic.
 */
package app.resources;

public final class DimenIds
{
  public static final int layoutMain = 0x7f0b0002;
  public static final int layoutDetail = 0x7f0b001b;
  public static final int layoutList = 0x7f0b0027;
}
