package app.core;

/**
 * Settings per game type, indexed by the type; type 4 is Chinese chess. The display settings are
 * set by the server's settings packet.
 */
public final class GameConfig
{
  public static String[] gameTypeNames = { "五子棋", "國際象棋", "圍棋", "國際跳棋", "中國象棋" };
  /**
   * 0: an opponent's leaving ends the game, closes the board and puts the table back to waiting.
   */
  public static byte[] seatModes = { 0, 0, 0, 0, 0 };
  /**
   * Every one of these games is for two: a table seats two players and needs both to start.
   */
  private static byte[] players = { 2, 2, 2, 2, 2 };
  public static boolean showCoordinates;
  public static boolean autoPlay;
  public static String themeName;
  
  /**
   * The number of players a game of this type needs to start.
   */
  public static byte minPlayersOf(byte gameType)
  {
    return players[gameType];
  }
  
  /**
   * The number of players' seats at a table of this type.
   */
  public static byte capacityOf(byte gameType)
  {
    return players[gameType];
  }
}
