/*
 * A Runnable that disconnects the target's window when one is set, and otherwise does nothing.
 */
package game.cchess;

final class UpdateTask implements Runnable {
	private ServerConnection target;
	
	UpdateTask(ServerConnection target) {
		this.target = target;
	}
	
	@Override
	public final void run() {
		if (this.target.window != null) {
			this.target.window.disconnect();
		}
	}
}
