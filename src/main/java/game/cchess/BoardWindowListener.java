/*
 * Handles the board frame's close request by calling confirmExitTable; close events from any other
 * window are ignored.
 */
package game.cchess;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class BoardWindowListener extends WindowAdapter {
	private GameBoard board;
	
	BoardWindowListener(GameBoard board) {
		this.board = board;
	}
	
	@Override
	public final void windowClosing(WindowEvent evt) {
		Object source = evt.getSource();
		if (source == this.board.frame) {
			this.board.confirmExitTable();
		}
	}
}
