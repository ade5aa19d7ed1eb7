/*
 * Runs the client's lobby, chat, room and login flows end to end against StandIn. The tests run in
 * name order and share one frame, so each one relies on what the tests before it left behind:
 * alice logged in, channels joined, the room switched, then a logout. The peer bob stays connected
 * throughout, reads what alice's actions send and sends messages to her. Ui.waitFor polls the
 * interface until a condition holds.
 */
package game.cchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.MediaTracker;
import java.io.DataInputStream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.Icons;
import app.core.MessageFactory;
import app.core.PackedData;

/**
 * The lobby and chat jobs against the stand-in server, in order: one client logs in and stays.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {
	/**
	 * This field is assigned only in a_, so a later test run on its own finds it null.
	 */
	private static ChatClientFrame frame;
	/**
	 * bob connects before any login, so his name is already online when the first login tries it.
	 */
	private static StandIn.Peer bob;

	@BeforeClass
	public static void start() throws Exception {
		StandIn.start();
		bob = new StandIn.Peer("bob");
	}

	@AfterClass
	public static void stop() throws Exception {
		StandIn.stop();
	}

	/**
	 * The pattern requires "] " before the name and a space after it, so a name that only contains
	 * another, such as bob inside bobby, does not match.
	 */
	private static boolean listed(String name) {
		for (int i = 0; i < frame.playerListModel.size(); i++) {
			if (((String) frame.playerListModel.get(i)).contains("] " + name + " ")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every loop in these tests that reads bob's messages skips notices about other players until
	 * the expected one arrives.
	 */
	@Test
	public void a_loginRefusesANameOnlineAndTakesAnother() throws Exception {
		frame = Ui.startLogin("bob", false);
		Ui.waitFor(() -> Ui.findLabel(frame.loginDialog.getContentPane(), "You are already logged in.") != null);
		assertTrue(frame.loginDialog.okButton.isEnabled());
		Ui.retryLogin(frame, "alice", false);
		Ui.waitFor(() -> "GameHall: Hall".equals(frame.getTitle()));
		Ui.waitForChat(frame, ">> You have entered the Hall");
		Ui.waitFor(() -> listed("alice") && listed("bob"));
		assertEquals("Member", frame.session.localPlayer.title);
		PackedData entry;
		do {
			entry = bob.nextPacked(98, 1);
		} while (!"alice".equals(entry.strings[0]));
		assertEquals("others are told of her entry", 1, entry.bytes[0]);
	}

	@Test
	public void b_lobbyLinesGoToTheRoom() throws Exception {
		Ui.say(frame, "hello all");
		// The relayed lobby line carries the sender's int id after the channel byte, unlike the
		// client's own type-6 message, which has only the channel byte and the text.
		DataInputStream line = bob.next(6);
		assertEquals(4, line.readByte());
		assertEquals(frame.session.localPlayerId, line.readInt());
		assertEquals("hello all", line.readUTF());
		// Channel 4 is the lobby channel of MessageFactory's text message.
		bob.send(MessageFactory.createTextMessage((byte) 4, "hi alice"));
		Ui.waitForChat(frame, "[Lobby] [bob]: hi alice");
	}

	@Test
	public void c_whisperToAPlayerPickedInTheList() throws Exception {
		// The selection is made on the event thread, and if several entries match, the last one
		// stays selected.
		Ui.onEdt(() -> {
			for (int i = 0; i < frame.playerListModel.size(); i++) {
				if (((String) frame.playerListModel.get(i)).contains(" bob ")) {
					frame.playerList.setSelectedIndex(i);
				}
			}
			return null;
		});
		Ui.click(frame.playerList);
		Ui.say(frame, "psst");
		Ui.waitForChat(frame, "[Whisper] to [bob]: psst");
		assertEquals("psst", bob.nextPacked(81, 9).strings[2]);
		// This is a whisper from bob that names alice as its target.
		bob.sendPacked(38, 9, bob.id, "alice", "hey");
		Ui.waitForChat(frame, "[Whisper] [bob]: hey");
		Ui.click(frame.promptLabel);
	}

	@Test
	public void d_chatChannels() throws Exception {
		// /join without a name is refused, and /join with a name and a password creates the
		// channel.
		Ui.say(frame, "/join");
		Ui.waitForChat(frame, "Invalid channel name!");
		Ui.say(frame, "/join club secret");
		Ui.waitForChat(frame, ">> Joined channel [club].");
		// A wrong password reaches bob as a packed 81/12 reply rather than as a chat line.
		bob.sendPacked(38, 1, bob.id, "club", "wrong");
		assertEquals("Wrong password.", bob.nextPacked(81, 12).strings[0]);
		bob.sendPacked(38, 1, bob.id, "club", "secret");
		Ui.waitForChat(frame, ">> bob joined channel [club].");

		Ui.onEdt(() -> {
			frame.channelList.setSelectedIndex(0);
			return null;
		});
		Ui.click(frame.channelList);
		Ui.say(frame, "hi club");
		PackedData line = bob.nextPacked(81, 6);
		assertEquals("alice", line.strings[0]);
		assertEquals("hi club", line.strings[1]);
		Ui.click(frame.promptLabel);

		Ui.say(frame, "/invite bob");
		Ui.waitForChat(frame, "Invalid format! Usage: /chatinvite");
		Ui.say(frame, "/invite alice club");
		Ui.waitForChat(frame, "Player is already in chat channel!");
		// The star is on alice, who made the channel, and after she leaves, the 81/5 notice names
		// bob.
		Ui.say(frame, "/chatwho club");
		Ui.waitForChat(frame, "Channel [club] member list: *alice, bob.");
		Ui.say(frame, "/leave club");
		Ui.waitForChat(frame, ">> Left channel [club].");
		assertEquals("the channel is bob's now", "bob", bob.nextPacked(81, 5).strings[1]);

		// bob creates den with an empty password, reads its id from the 81/3 reply and invites
		// alice with that id, her id and his own.
		bob.sendPacked(38, 1, bob.id, "den", "");
		int den = bob.nextPacked(81, 3).ints[0];
		bob.sendPacked(38, 7, den, frame.session.localPlayerId, bob.id);
		// A rejection sends bob an 81/8 notice naming the channel. The same invite can then be
		// sent again and accepted.
		Ui.answer("Reject");
		assertEquals("den", bob.nextPacked(81, 8).strings[0]);
		bob.sendPacked(38, 7, den, frame.session.localPlayerId, bob.id);
		Ui.answer("Accept");
		Ui.waitForChat(frame, ">> Joined channel [den].");
		// /chatwho without a channel name needs privilege, which is why it fails here for alice
		// but works for root in i_.
		Ui.say(frame, "/chatwho");
		Ui.waitForChat(frame, "Insufficient privilege to use this command!");
	}

	@Test
	public void e_arrivalsShowWithTheirProfileAndDropsLeave() throws Exception {
		StandIn.Peer erin = new StandIn.Peer("erin");
		Ui.waitForChat(frame, ">> erin entered the room.");
		Ui.waitFor(() -> listed("erin") && "Member".equals(Player.getByName("erin").title));
		// Closing erin's connection produces the leave reason "connection lost", index 1 of
		// MessageFactory.leaveReasons.
		erin.close();
		Ui.waitForChat(frame, ">> erin left the server (connection lost).");
		Ui.waitFor(() -> !listed("erin"));
	}

	@Test
	public void f_smileysShowAsImages() throws Exception {
		// Typing ":)" is what causes icon 0 to be loaded.
		Ui.say(frame, "smile :)");
		Ui.waitFor(() -> Icons.icons[0] != null);
		assertEquals(MediaTracker.COMPLETE, Icons.icons[0].getImageLoadStatus());
	}

	@Test
	public void g_roomsSwitchAndAFullRoomRefuses() throws Exception {
		StandIn.Peer carol = new StandIn.Peer("carol");
		StandIn.Peer dave = new StandIn.Peer("dave");
		// Two players entering room 3 fill the Study room, which shows as 2/2.
		carol.enter(3);
		dave.enter(3);
		SwingUtilities.invokeLater(() -> frame.roomListItem.doClick());
		Ui.waitFor(() -> ChatClientFrame.roomListDialog.isShowing() && frame.roomListModel.size() == 2);
		// The room label is read on the event thread, and only after the refresh reports the new
		// count.
		SwingUtilities.invokeLater(() -> frame.roomListRefreshButton.doClick());
		Ui.waitFor(() -> Ui.onEdt(() -> frame.roomListModel.size() == 2 && ((JLabel) ((JPanel) frame.roomListModel.get(1)).getComponent(1)).getText().equals("Study (2/2)")));
		join("Study");
		Ui.waitForChat(frame, "Reject switching room: Room is full.");
		join("Garden");
		Ui.waitFor(() -> "GameHall: Garden".equals(frame.getTitle()) && !ChatClientFrame.roomListDialog.isShowing());
		// ints[1] of a packed 98/3 notice is the id of the player who left the hall.
		while (bob.nextPacked(98, 3).ints[1] != frame.session.localPlayerId) {
			// carol and dave left the hall before
		}
	}

	/**
	 * Selects the entry whose label starts with the room name, then clicks the join button on the
	 * event thread.
	 */
	private static void join(String room) throws Exception {
		Ui.onEdt(() -> {
			for (int i = 0; i < frame.roomListModel.size(); i++) {
				if (((JLabel) ((JPanel) frame.roomListModel.get(i)).getComponent(1)).getText().startsWith(room)) {
					frame.roomList.setSelectedIndex(i);
				}
			}
			frame.roomListJoinButton.doClick();
			return null;
		});
	}

	@Test
	public void h_logoutTellsTheOthers() throws Exception {
		int id = frame.session.localPlayerId;
		SwingUtilities.invokeLater(() -> frame.logoutItem.doClick());
		DataInputStream left;
		do {
			// A leave notice is an int player id followed by an int index into leaveReasons.
			left = bob.next(3);
		} while (left.readInt() != id);
		assertEquals("logout", MessageFactory.leaveReasons[left.readInt()]);
	}

	@Test
	public void i_aPrivilegedPlayerSpeaksToTheWorld() throws Exception {
		// The same frame logs back in after h_ as root, and flags above 99 mark the privileged
		// account this test needs.
		Ui.login(frame, "root", false);
		Ui.waitFor(() -> "GameHall: Hall".equals(frame.getTitle()) && frame.session != null && frame.session.localPlayer != null
			&& frame.session.localPlayer.flags > 99);
		bob.sendPacked(38, 1, bob.id, "cafe", "");
		while (!"cafe".equals(bob.nextPacked(81, 3).strings[0])) {
			// alice's joining den before
		}
		Ui.say(frame, "/chatwho");
		Ui.waitForChat(frame, "cafe.");
		// "/hello" is not a known command, and the test checks that its text never reaches the
		// chat.
		Ui.say(frame, "/hello world");
		Ui.say(frame, "/text hello all");
		Ui.waitForChat(frame, "[World] [root]: hello all");
		assertFalse(Ui.chat(frame).contains("hello world"));
		// The world line reaches bob as a type-6 line whose channel byte is 2.
		while (bob.next(6).readByte() != 2) {
			// lobby lines before the world line
		}
	}

	@Test
	public void j_guestsGetAName() throws Exception {
		SwingUtilities.invokeLater(() -> frame.logoutItem.doClick());
		Ui.waitFor(() -> frame.session == null);
		// A guest login passes no name, the server gives the player a Guest tag, and the input
		// field stays disabled.
		Ui.login(frame, null, true);
		Ui.waitFor(() -> frame.session != null && frame.session.localPlayer != null && frame.session.localPlayer.tag != null);
		assertTrue(frame.session.localPlayer.tag.startsWith("Guest"));
		assertFalse(frame.inputField.isEnabled());
	}
}
