/*
 * Serves both the main frame and the login dialog: closing the frame calls confirmExit, while
 * closing the login dialog disconnects any session, drops it, disposes the dialog and shows the
 * login menu item again.
 */
package game.cchess;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseListener extends WindowAdapter {
	private ChatClientFrame frame;	// ChatClientFrame 物件, 用來存取變數

	// 準備
	WindowCloseListener(final ChatClientFrame frame) {
	    super();
	    this.frame = frame;
	}

	@Override
	public final void windowClosing(final WindowEvent e) {
		Object window;

		if ((window = e.getSource()) == frame)
		{
			frame.confirmExit();
		}

		if (window == frame.loginDialog)
		{
			if (frame.session != null)
			{
				frame.session.disconnect();
			}
			frame.session = null;
			frame.loginDialog.dispose();
			frame.loginDialog = null;
			frame.loginItem.setVisible(true);
		}
	}
}
