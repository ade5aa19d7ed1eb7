/*
 * Holds id, owner, name and member fields alongside static helpers for time formatting,
 * command-line option lookup, space collapsing, an optional beep and hex color parsing.
 */
package app.core;

import java.awt.Color;
import java.awt.Toolkit;
import java.util.LinkedList;

public class Utils
{
  public int id;
  public LinkedList members;
  public int ownerId;
  public String name;
  
  public final synchronized void setOwnerId(int paramInt)
  {
    this.ownerId = paramInt;
  }
  
  /**
   * Splits seconds into minutes and zero-padded seconds, so 125 gives "2:05".
   */
  public static String formatTime(int paramInt)
  {
    int i = paramInt / 60;
    paramInt %= 60;
    return Integer.toString(i) + ":" + (paramInt < 10 ? "0" : "") + Integer.toString(paramInt);
  }
  
  /**
   * Returns the argument after the first "-key" match that has one, so {"-port","80"} with "port"
   * gives "80"; otherwise null.
   */
  public static String findOptionValue(String[] paramArrayOfString, String paramString)
  {
    if (paramString == null) {
      return null;
    }
    for (int i = 0; i < paramArrayOfString.length; i++) {
      if (paramArrayOfString[i].equals("-" + paramString)) {
        if (i + 1 < paramArrayOfString.length) {
          return paramArrayOfString[(i + 1)];
        }
      }
    }
    return null;
  }
  
  public static void fillTrue(boolean[] paramArrayOfBoolean, boolean paramBoolean)
  {
    for (int i = 0; i < paramArrayOfBoolean.length; i++) {
      paramArrayOfBoolean[i] = true;
    }
  }
  
  /**
   * Removes one space of each double space until none remain, so "a   b" becomes "a b".
   */
  public static String collapseSpaces(String paramString)
  {
    if (paramString == null) {
      return null;
    }
    StringBuffer localStringBuffer = new StringBuffer(paramString);
    for (int i; (i = localStringBuffer.indexOf("  ")) >= 0;) {
      localStringBuffer.delete(i, i + 1);
    }
    return localStringBuffer.toString();
  }
  
  /**
   * The byte argument is not used; the beep sounds only when WindowHandler.beepEnabled is set.
   */
  public static void beep2(byte paramByte)
  {
    if (!WindowHandler.beepEnabled) {
      return;
    }
    Toolkit.getDefaultToolkit().beep();
  }
  
  /**
   * Reads two hex digits each for red, green and blue after a leading character, so "#ff8000"
   * gives (255,128,0); short, null or non-hex input yields null.
   */
  public static Color parseHexColor(String paramString)
  {
    try
    {
      return new Color(Integer.parseInt(paramString.substring(1, 3), 16), Integer.parseInt(paramString.substring(3, 5), 16), Integer.parseInt(paramString.substring(5, 7), 16));
    }
    catch (Exception localException) {}
    return null;
  }
}
