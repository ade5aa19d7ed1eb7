/*
 * Shared icon table with one slot per entry of Config.smileys, each initially null.
 */
package app.core;

import javax.swing.ImageIcon;

public final class Icons
{
  public static ImageIcon[] icons = new ImageIcon[Config.smileys.length];
}
