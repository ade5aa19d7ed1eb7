/*
 * Holds a single mutable static flag, beepEnabled, which starts true.
 */
package app.core;

public final class WindowHandler
{
  public static boolean beepEnabled = true;
}
