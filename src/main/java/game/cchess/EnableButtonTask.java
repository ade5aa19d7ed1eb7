package game.cchess;

import java.util.TimerTask;

/**
 * Timer task that re-enables the lobby's join button; it runs on the timer thread, not the Swing
 * event thread.
 */
final class EnableButtonTask extends TimerTask {
   private LobbyDialog frame;

   EnableButtonTask(LobbyDialog lobby) {
      this.frame = lobby;
   }

   @Override
   public final void run() {
      LobbyDialog.getJoinButton(this.frame).setEnabled(true);
   }
}
