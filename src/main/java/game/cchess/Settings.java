package game.cchess;

/**
 * Static connection defaults: a server port starting at 0 and a home host name.
 */
public final class Settings {
	public static int serverPort = 0;
	public static String homeUrl = "www.examplegames.example";
}
