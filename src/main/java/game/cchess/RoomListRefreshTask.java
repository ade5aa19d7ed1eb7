/*
 * A TimerTask whose run re-evaluates the dialog's Join button; RoomListDialog queues it through
 * SwingUtilities.invokeLater.
 */
package game.cchess;

import java.util.TimerTask;

final class RoomListRefreshTask extends TimerTask {
	private RoomListDialog owner;
	
	RoomListRefreshTask(RoomListDialog owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.updateJoinButton();
	}
}
