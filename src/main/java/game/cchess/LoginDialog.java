/*
 * Builds the modal login dialog, placed with SpringLayout constraints: a name field, a password
 * field masked with '*', a guest check box, a message line, and Ok and Cancel buttons. The owner
 * frame is the action listener for both buttons and the check box, so the dialog handles no clicks
 * itself. The owner drives the exchange through showWaiting and showError. dispose detaches those
 * listeners and clears the owner's loginDialog reference.
 */
package game.cchess;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.UIManager;

final class LoginDialog extends JDialog {
	private ChatClientFrame owner;
	private JLabel nameLabel;
	JTextField nameField;
	private JLabel passwordLabel;
	JPasswordField passwordField;
	JCheckBox guestBox;
	JButton okButton;
	JButton cancelButton;
	private JLabel messageLabel;
	private SpringLayout layout;
	
	LoginDialog(ChatClientFrame owner) {
		super(owner, "登入 - Example Games 中國象棋", true);
		
		this.layout = new SpringLayout();
		this.getContentPane().setLayout(this.layout);
		
		this.setPreferredSize(new Dimension(270, 230));
		this.setFont(new Font("Dialog", Font.PLAIN, 12));
		
		this.nameLabel = new JLabel("登入名稱");
		this.nameLabel.setPreferredSize(new Dimension(70, 20));
		this.add(this.nameLabel);
		// Only the name row and the Ok button are pinned to the dialog's edges. Every other widget
		// is placed relative to another one, in a chain running name, password, guest box,
		// message, Ok and Cancel, so moving an earlier row shifts the rows below it.
		this.layout.putConstraint(SpringLayout.WEST, this.nameLabel, 10, SpringLayout.WEST, this);
		this.layout.putConstraint(SpringLayout.NORTH, this.nameLabel, 30, SpringLayout.NORTH, this);
		
		this.nameField = new JTextField();
		this.nameField.setPreferredSize(new Dimension(140, 20));
		this.nameField.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.add(this.nameField);
		this.layout.putConstraint(SpringLayout.WEST, this.nameField, 90, SpringLayout.WEST, this);
		this.layout.putConstraint(SpringLayout.NORTH, this.nameField, 30, SpringLayout.NORTH, this);
		
		this.passwordLabel = new JLabel("密碼");
		this.passwordLabel.setPreferredSize(new Dimension(70, 20));
		this.add(this.passwordLabel);
		// Aligns this label's right edge with the name label's right edge; both have a preferred
		// width of 70, so their left edges line up as well.
		this.layout.putConstraint(SpringLayout.EAST, this.passwordLabel, 0, SpringLayout.EAST, this.nameLabel);
		this.layout.putConstraint(SpringLayout.NORTH, this.passwordLabel, 10, SpringLayout.SOUTH, this.nameLabel);
		
		this.passwordField = new JPasswordField();
		this.passwordField.setPreferredSize(new Dimension(140, 20));
		this.passwordField.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.passwordField.setEchoChar('*');
		this.add(this.passwordField);
		this.layout.putConstraint(SpringLayout.WEST, this.passwordField, 0, SpringLayout.WEST, this.nameField);
		this.layout.putConstraint(SpringLayout.NORTH, this.passwordField, 10, SpringLayout.SOUTH, this.nameField);
		
		this.guestBox = new JCheckBox("訪客登入");
		this.add(this.guestBox);
		this.layout.putConstraint(SpringLayout.WEST, this.guestBox, 0, SpringLayout.WEST, this.passwordField);
		this.layout.putConstraint(SpringLayout.NORTH, this.guestBox, 5, SpringLayout.SOUTH, this.passwordLabel);
		
		this.messageLabel = new JLabel("");
		this.messageLabel.setPreferredSize(new Dimension(250, 30));
		this.messageLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.add(this.messageLabel);
		this.layout.putConstraint(SpringLayout.WEST, this.messageLabel, 0, SpringLayout.WEST, this.passwordLabel);
		this.layout.putConstraint(SpringLayout.NORTH, this.messageLabel, 5, SpringLayout.SOUTH, this.guestBox);
		
		this.okButton = new JButton("Ok");
		this.okButton.setPreferredSize(new Dimension(75, 30));
		this.add(this.okButton);
		this.layout.putConstraint(SpringLayout.WEST, this.okButton, 50, SpringLayout.WEST, this);
		this.layout.putConstraint(SpringLayout.NORTH, this.okButton, 5, SpringLayout.SOUTH, this.messageLabel);
		
		this.cancelButton = new JButton("Cancel");
		this.cancelButton.setPreferredSize(new Dimension(75, 30));
		this.add(this.cancelButton);
		this.layout.putConstraint(SpringLayout.WEST, this.cancelButton, 20, SpringLayout.EAST, this.okButton);
		this.layout.putConstraint(SpringLayout.NORTH, this.cancelButton, 0, SpringLayout.NORTH, this.okButton);
		
		// owner must be stored here, because dispose later uses it to remove these same three
		// listeners.
		this.owner = owner;
		this.okButton.addActionListener(owner);
		this.cancelButton.addActionListener(owner);
		this.guestBox.addActionListener(owner);
		
		// pack sizes the dialog from the preferred 270 by 230 set above, so it has its final size
		// before it is centred on the owner.
		this.pack();
		this.setLocationRelativeTo(owner);
	}

	/**
	 * Hides the dialog, clears the owner's loginDialog field and removes the owner as listener
	 * from the buttons, the check box and the window. It then nulls owner, so call it once;
	 * super.dispose runs last, after the owner links are cut.
	 */
	@Override
	public final void dispose() {
		this.setVisible(false);
		this.owner.loginDialog = null;
		this.okButton.removeActionListener(this.owner);
		this.cancelButton.removeActionListener(this.owner);
		this.guestBox.removeActionListener(this.owner);
		this.removeWindowListener(this.owner.windowHandler);
		this.owner = null;
		super.dispose();
	}
	
	/**
	 * Re-enables Ok, which showWaiting disabled, puts the focus back in the name field, and shows
	 * the prompt with the look and feel's warning icon.
	 */
	public final void showError(String prompt) {
		this.okButton.setEnabled(true);
		this.nameField.requestFocus();
		this.messageLabel.setText(prompt);
		this.messageLabel.setIcon((Icon)UIManager.get("OptionPane.warningIcon"));
	}

	/**
	 * Ok stays disabled until showError re-enables it; the message uses the look and feel's
	 * information icon.
	 */
	public final void showWaiting() {
		this.okButton.setEnabled(false);
		this.messageLabel.setText("Waiting for the server to respond...");
		this.messageLabel.setIcon((Icon)UIManager.get("OptionPane.informationIcon"));
	}
}
