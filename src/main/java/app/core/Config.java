package app.core;

import java.net.URL;

public final class Config
{
  /**
   * The game's web folder; the smiley images are under graphics/ in it. CChessMain sets it from
   * the server host.
   */
  public static URL baseUrl;
  /**
   * Each row is a smiley's code in chat text and its image file.
   */
  public static String[][] smileys = { { ":)", "smile.gif" }, { ":(", "sad.gif" }, { ":D", "grin.gif" }, { ";)", "wink.gif" } };
}
