/*
 * Sends the chat input when Enter is released in the frame's input field; other keys and sources
 * are ignored.
 */
package game.cchess;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class EnterKeyListener extends KeyAdapter {
	private ChatClientFrame frame;	// ChatClientFrame 物件, 用來存取變數

	// 準備
	EnterKeyListener(final ChatClientFrame frame) {
	    super();
	    this.frame = frame;
	}

	// 處理 enter 傳送訊息
	@Override
	public final void keyReleased(final KeyEvent e) {
		Object source;

		// Acts on key release, not press.
		if ((source = e.getSource()) == frame.inputField && e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			frame.sendChatInput();
		}
	}
}
