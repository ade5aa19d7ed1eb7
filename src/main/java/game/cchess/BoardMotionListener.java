/*
 * Dispatches drags by source: drags on the GameBoard call the static GameBoard.onDrag, and drags
 * on its inner board go with the event to onMouseDragged.
 */
package game.cchess;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class BoardMotionListener extends MouseMotionAdapter {
	private GameBoard board;
	
	BoardMotionListener(GameBoard board) {
		this.board = board;
	}
	
	@Override
	public final void mouseDragged(MouseEvent evt) {
		Object source = evt.getSource();
		if (source == this.board) {
			GameBoard.onDrag();
		} else if (source == this.board.board) {
			this.board.onMouseDragged(evt);
		}
	}
}
