package game.cchess;

import java.util.TimerTask;

/**
 * Task that re-enables the room list's refresh button; it runs on the Swing event thread.
 */
final class EnableButtonTask extends TimerTask {
   private RoomListDialog frame;

   EnableButtonTask(RoomListDialog lobby) {
      this.frame = lobby;
   }

   @Override
   public final void run() {
      RoomListDialog.getRefreshButton(this.frame).setEnabled(true);
   }
}
