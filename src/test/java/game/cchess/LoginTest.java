package game.cchess;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class LoginTest {
	@Test
	public void emptyLoginNameIsRefusedAndNothingIsSent() throws Exception {
		ChatClientFrame frame = TestServer.onEdt(() -> {
			ChatClientFrame window = new ChatClientFrame();
			window.setVisible(true);
			return window;
		});
		SwingUtilities.invokeLater(() -> frame.loginItem.doClick());
		TestServer.waitFor(() -> frame.loginDialog != null && frame.loginDialog.isShowing());
		TestServer.onEdt(() -> {
			frame.loginDialog.okButton.doClick();
			return null;
		});
		assertNotNull(TestServer.findLabel(frame.loginDialog.getContentPane(), "Invalid login name."));
		assertTrue(frame.loginDialog.okButton.isEnabled());
		assertNull(frame.session);
	}
}
