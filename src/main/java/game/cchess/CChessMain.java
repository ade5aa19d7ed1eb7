/*
 * Starts the client: a ServerHost option, when given, replaces Settings.homeUrl, the game base URL
 * is built from that host, and then the chat client window is shown.
 */
package game.cchess;

import java.net.MalformedURLException;
import java.net.URL;

import app.core.Config;
import app.core.Utils;

public class CChessMain {
   public static void main(String[] args) {
      if (Utils.findOptionValue(args, "ServerHost") != null) {
         Settings.homeUrl = Utils.findOptionValue(args, "ServerHost");
      }

      try {
         // If the URL is malformed, Config.baseUrl keeps its previous value.
         Config.baseUrl = new URL("http://" + Settings.homeUrl + "/game/");
      } catch (MalformedURLException e) {
      }

      ChatClientFrame window;
      (window = new ChatClientFrame()).setVisible(true);
   }
}
