/*
 * One fixed int identifier constant, the class's only member.
 */
package app.resources;

public final class StyleIds
{
  public static final int themeDefault = 0x7f100000;
}
