package game.cchess;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Drives the client's windows as a user would, from a test's thread.
 */
final class Ui {
	/**
	 * Starts the client as CChessMain does against this machine, opens the login dialog from its menu and presses OK with this name,
	 * or as a guest, without waiting for the server.
	 */
	static ChatClientFrame startLogin(String name, boolean guest) throws Exception {
		CChessMain.main(new String[] { "-ServerHost", "127.0.0.1" });
		ChatClientFrame frame = null;
		for (Frame window : Frame.getFrames()) {
			if (window instanceof ChatClientFrame) {
				frame = (ChatClientFrame) window;
			}
		}
		login(frame, name, guest);
		return frame;
	}

	static void login(ChatClientFrame frame, String name, boolean guest) throws Exception {
		SwingUtilities.invokeLater(() -> frame.loginItem.doClick());
		waitFor(() -> frame.loginDialog != null && frame.loginDialog.isShowing());
		retryLogin(frame, name, guest);
	}

	static void retryLogin(ChatClientFrame frame, String name, boolean guest) {
		SwingUtilities.invokeLater(() -> {
			if (guest) {
				frame.loginDialog.guestBox.doClick();
			} else {
				frame.loginDialog.nameField.setText(name);
			}
			frame.loginDialog.okButton.doClick();
		});
	}

	/**
	 * Types a line into the chat input and presses Enter.
	 */
	static void say(ChatClientFrame frame, String line) throws Exception {
		onEdt(() -> {
			frame.inputField.setText(line);
			frame.sendChatInput();
			return null;
		});
	}

	static String chat(ChatClientFrame frame) throws Exception {
		return onEdt(() -> frame.chatPane.getDocument().getText(0, frame.chatPane.getDocument().getLength()));
	}

	static void waitForChat(ChatClientFrame frame, String text) throws Exception {
		waitFor(() -> chat(frame).contains(text));
	}

	/**
	 * A mouse click, which the client's mouse listeners take; it does not wait for the dialogs it
	 * opens.
	 */
	static void click(JComponent component) {
		SwingUtilities.invokeLater(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, 0L, 0, 5, 5, 1, false)));
	}

	/**
	 * Presses the mouse on the board at a board square's point, or releases it there.
	 */
	static void mouse(GameBoard game, int id, int square) throws Exception {
		byte screenSquare = BoardRules.toScreenSquare((byte) square);
		Ui.onEdt(() -> {
			for (int x = 0; x < game.board.getWidth(); x += 2) {
				for (int y = 0; y < game.board.getHeight(); y += 2) {
					if (game.board.squareAt(x, y) == screenSquare) {
						game.board.dispatchEvent(new MouseEvent(game.board, id, 0L, 0, x + 4, y + 4, 1, false));
						return null;
					}
				}
			}
			throw new AssertionError("no point for square " + square);
		});
	}

	/**
	 * Drags a piece on the board from one board square to another.
	 */
	static void drag(GameBoard game, int from, int to) throws Exception {
		mouse(game, MouseEvent.MOUSE_PRESSED, from);
		mouse(game, MouseEvent.MOUSE_RELEASED, to);
	}

	/**
	 * Presses the button of this text in the dialog that shows it.
	 */
	static void answer(String button) throws Exception {
		AbstractButton[] found = new AbstractButton[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					found[0] = findButton((JDialog) window, button);
					if (found[0] != null) {
						return true;
					}
				}
			}
			return false;
		});
		SwingUtilities.invokeLater(() -> found[0].doClick());
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return (T) result[0];
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * The first component of this class under the container, depth first, that passes the test.
	 */
	static <T> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static JLabel findLabel(Container container, String text) {
		return find(container, JLabel.class, label -> text.equals(label.getText()));
	}

	static AbstractButton findButton(Container container, String text) {
		return find(container, AbstractButton.class, button -> text.equals(button.getText()));
	}
}
