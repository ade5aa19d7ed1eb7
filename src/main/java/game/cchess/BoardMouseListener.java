/*
 * Dispatches mouse events by source. Clicks on the GameBoard call onClick, and clicks on its
 * leave, resign and draw buttons call the matching handler. Presses and releases on the GameBoard
 * call static GameBoard methods, while those on its inner board component pass the event to the
 * board's instance handlers; events from any other source are ignored.
 */
package game.cchess;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class BoardMouseListener extends MouseAdapter {
	private GameBoard board;
	
	BoardMouseListener(GameBoard board) {
		this.board = board;
	}

	@Override
	public final void mouseClicked(MouseEvent evt) {
		Object source = evt.getSource();
		if (source == this.board) {
			this.board.onClick();
		} else if (source == this.board.leaveButton) {
			this.board.onLeaveClicked();
		} else if (source == this.board.resignButton) {
			this.board.onResignClicked();
		} else if (source == this.board.drawButton) {
			this.board.onDrawClicked();
		}
	}
	
	@Override
	public final void mousePressed(MouseEvent evt) {
		Object source = evt.getSource();
		if (source == this.board) {
			GameBoard.onPress();
		} else if (source == this.board.board) {
			this.board.onMousePressed(evt);
		}
	}
	
	@Override
	public final void mouseReleased(MouseEvent evt) {
		Object source = evt.getSource();
		if (source == this.board) {
			GameBoard.onRelease();
		} else if (source == this.board.board) {
			this.board.onMouseReleased(evt);
		}
	}
}
