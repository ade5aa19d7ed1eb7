/*
 * Checks that OK with an empty login name shows an "Invalid login name." label, keeps OK enabled
 * and leaves the frame with no session.
 */
package game.cchess;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {
	@Test
	public void emptyLoginNameIsRefusedAndNothingIsSent() throws Exception {
		ChatClientFrame frame = Ui.startLogin("", false);
		Ui.waitFor(() -> Ui.findLabel(frame.loginDialog.getContentPane(), "Invalid login name.") != null);
		assertTrue(frame.loginDialog.okButton.isEnabled());
		assertNull(frame.session);
	}
}
