/*
 * Drives alice's client through opening, joining, resigning, leaving, watching, robot games and
 * invitations against the local server that StandIn starts, with the other players as plain
 * sockets. The tests share state and run in name order. bob's table from b is played in b,
 * resigned in c, left by alice in d and watched in e, after carol sits there. Its game, still
 * running, is the one row left in f. Peer.next drops every packet not of the wanted types, so each
 * wait sees only what arrives after the previous read.
 */
package game.cchess;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.MessageFactory;
import app.core.PackedData;

/**
 * The table and game jobs against the stand-in server, in order: alice is the client, the others
 * plain sockets.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {
	private static ChatClientFrame frame;
	private static StandIn.Peer bob;
	/**
	 * In the Garden from before alice logs in, so her client never learns of fay.
	 */
	private static StandIn.Peer fay;
	/**
	 * Id of the table bob opens in b; e seats carol there by this id and f relies on it staying
	 * listed.
	 */
	private static int bobsTable;

	@BeforeClass
	public static void start() throws Exception {
		StandIn.start();
		// The server puts each new login in room 1, the room alice's client enters too, so bob's
		// entry reaches her.
		bob = new StandIn.Peer("bob");
		fay = new StandIn.Peer("fay");
		fay.enter(2);
		frame = Ui.startLogin("alice", false);
		Ui.waitFor(() -> frame.boardPanel != null && frame.session.localPlayer.tag != null);
	}

	@AfterClass
	public static void stop() throws Exception {
		StandIn.stop();
	}

	/**
	 * Columns 1 and 2 of each row of the table list, space-separated, one row per line, read on
	 * the EDT; alice's waiting table alone gives "alice 等待中\n", and no rows give "".
	 */
	private static String rows() throws Exception {
		return Ui.onEdt(() -> {
			StringBuilder rows = new StringBuilder();
			for (int i = 0; i < frame.boardPanel.tableModel.getRowCount(); i++) {
				rows.append(frame.boardPanel.tableModel.getValueAt(i, 1)).append(' ').append(frame.boardPanel.tableModel.getValueAt(i, 2)).append('\n');
			}
			return rows.toString();
		});
	}

	/**
	 * Matches by prefix of column 1; setRowSelectionInterval replaces the whole selection, so the
	 * last matching row is the one left selected.
	 */
	private static void selectRowOf(String player) throws Exception {
		Ui.waitFor(() -> rows().contains(player));
		Ui.onEdt(() -> {
			for (int i = 0; i < frame.boardPanel.tableModel.getRowCount(); i++) {
				if (frame.boardPanel.tableModel.getValueAt(i, 1).toString().startsWith(player)) {
					frame.boardPanel.gameTable.setRowSelectionInterval(i, i);
				}
			}
			return null;
		});
	}

	/**
	 * Waits for the packet type 5 that seats this player, at this table or any (-1), and returns
	 * the table's id.
	 */
	private static int seated(StandIn.Peer peer, int table, int playerId) throws Exception {
		// Skips type 5 packets for other players or tables, such as leavings, which carry -1 as
		// the player.
		while (true) {
			DataInputStream seat = peer.next(5);
			int id = seat.readInt();
			// The seat and game type bytes, read together.
			seat.readShort();
			if (seat.readInt() == playerId && (table == -1 || id == table)) {
				return id;
			}
		}
	}

	/**
	 * A nonzero moveStartTime marks a started game, the same test TestServer.startGame uses.
	 */
	private static GameBoard board() throws Exception {
		Ui.waitFor(() -> frame.gameState != null && frame.gameState.moveStartTime != 0);
		return frame.gameState;
	}

	private static String moves(GameBoard game) throws Exception {
		// The first JTable under the board window, depth first, is the move list; the result is
		// the two moves of its last row, e.g. "砲二平五 馬８進７" in b.
		JTable moves = Ui.find(game, JTable.class, table -> true);
		return Ui.onEdt(() -> moves.getRowCount() == 0 ? "" : moves.getValueAt(moves.getRowCount() - 1, 1) + " " + moves.getValueAt(moves.getRowCount() - 1, 2));
	}

	@Test
	public void a_openAndCancelATable() throws Exception {
		Ui.click(frame.boardPanel.newGameButton);
		// the reader lists the row before it gives the buttons back
		Ui.waitFor(() -> rows().equals("alice 等待中\n") && frame.boardPanel.cancelButton.isEnabled() && frame.boardPanel.inviteButton.isEnabled());
		Ui.click(frame.boardPanel.cancelButton);
		Ui.waitFor(() -> rows().isEmpty() && frame.boardPanel.newGameButton.isEnabled());
	}

	@Test
	public void b_joinStartsTheGameAndMovesAreRelayed() throws Exception {
		// Table -1 with action 2 asks the server to open a free table with bob at seat 0; seated
		// learns its id from the broadcast.
		bob.send(MessageFactory.createTableMessage(-1, (byte) 2, (byte) 4, (byte) 0));
		bobsTable = seated(bob, -1, bob.id);
		selectRowOf("bob");
		Ui.click(frame.boardPanel.joinButton);
		// bob must see alice seated before he readies: the server skips empty seats when checking
		// readiness, so a ready bob alone would start a game.
		seated(bob, bobsTable, frame.session.localPlayerId);
		bob.send(MessageFactory.createReadyMessage());
		GameBoard game = board();
		assertEquals("alice sits at seat 1, red in the first game", 0, game.side);
		// The first byte of the type 38 packet is the game number, 0 here.
		assertEquals(0, bob.next(38).readByte());
		Ui.drag(game, 25, 22);
		DataInputStream move = bob.next(39);
		// Skips game, side and action to reach the piece, 6 for the one dragged from 25.
		move.skipBytes(3);
		assertEquals(6, move.readByte());
		// bob answers as black: game 0, side 0, a move of piece 20 from 88 to 69, nothing
		// captured, 2 seconds.
		bob.send(MessageFactory.createGameMessage((byte) 0, (byte) 0, (byte) 0, (byte) 20, (byte) 88, (byte) 69, (byte) -1, 2));
		Ui.waitFor(() -> moves(game).equals("砲二平五 馬８進７"));
		Ui.say(frame, "good luck");
		DataInputStream line = bob.next(6);
		assertEquals("a table line", 1, line.readByte());
	}

	@Test
	public void c_aResignationEndsTheGameAndColoursSwap() throws Exception {
		GameBoard game = frame.gameState;
		Ui.click(game.resignButton);
		Ui.answer("Yes");
		Ui.waitForChat(frame, "CChess> alice resigned!");
		// alice's client sends the result; the next game is number 1, with bob red
		Ui.waitFor(() -> game.side == 1);
		// Game 1 starts at once, because the server keeps both ready flags after a result and
		// clears them only when a player leaves the table.
		assertEquals(1, bob.next(38).readByte());
	}

	@Test
	public void d_leavingClosesBothBoards() throws Exception {
		Ui.click(frame.gameState.leaveButton);
		Ui.answer("Yes");
		Ui.waitFor(() -> frame.gameState == null && frame.session.localPlayer.seat == null);
		// bob keeps seat 0, so his table stays listed as waiting.
		Ui.waitFor(() -> rows().equals("bob 等待中\n"));
		Ui.waitFor(() -> Ui.onEdt(() -> frame.playerListModel.contains("[" + bob.id + "] bob (等待中)")));
	}

	@Test
	public void e_watchingShowsTheGameAsItStandsAndFollowsIt() throws Exception {
		StandIn.Peer carol = new StandIn.Peer("carol");
		carol.send(MessageFactory.createTableMessage(bobsTable, (byte) 0, (byte) 4, (byte) 1));
		// Waiting for carol's seat keeps bob's ready from starting a game with him alone.
		seated(bob, bobsTable, carol.id);
		bob.send(MessageFactory.createReadyMessage());
		carol.send(MessageFactory.createReadyMessage());
		// game 2: seat 1, carol, is red
		assertEquals(2, carol.next(38).readByte());
		// carol, red as side 1, moves piece 6 from 25 to 22 in game 2.
		carol.send(MessageFactory.createGameMessage((byte) 2, (byte) 1, (byte) 0, (byte) 6, (byte) 25, (byte) 22, (byte) -1, 1));
		// The relay of her own move shows the server has taken it before alice asks to watch.
		carol.next(39);
		selectRowOf("bob");
		Ui.click(frame.boardPanel.watchButton);
		GameBoard game = board();
		// Piece 6 already on 22 shows the watcher's board was set from the running game's
		// position.
		Ui.waitFor(() -> game.position.pieceToSquare[6] == 22);
		bob.send(MessageFactory.createGameMessage((byte) 2, (byte) 0, (byte) 0, (byte) 20, (byte) 88, (byte) 69, (byte) -1, 1));
		// bob's move reaches the watcher through the same relay as the players.
		Ui.waitFor(() -> game.position.pieceToSquare[20] == 69);
		Ui.waitForChat(frame, ">> alice is watching");
		Ui.click(game.leaveButton);
		Ui.answer("Yes");
		Ui.waitFor(() -> frame.gameState == null && frame.session.localPlayer.seat == null);
	}

	@Test
	public void f_theRobotAnswersRefusesADrawAndTheViewTurns() throws Exception {
		// bob and carol play at one table; with the other seven taken, the challenge gives the
		// buttons back
		StandIn.Peer[] others = new StandIn.Peer[7];
		// Seven new tables and bob's fill all eight tables of room 1, leaving none for the robot
		// game.
		for (int i = 0; i < others.length; i++) {
			others[i] = new StandIn.Peer("p" + i);
			others[i].send(MessageFactory.createTableMessage(-1, (byte) 2, (byte) 4, (byte) 0));
			seated(others[i], -1, others[i].id);
		}
		Ui.waitFor(() -> Ui.onEdt(() -> frame.boardPanel.tableModel.getRowCount() == 8));
		Ui.click(frame.boardPanel.challengeComputerButton);
		Ui.answer("紅 (先手)");
		Ui.waitFor(() -> Ui.onEdt(() -> Arrays.stream(Window.getWindows()).noneMatch(window -> window instanceof JDialog && window.isShowing())
			&& frame.boardPanel.newGameButton.isEnabled()));
		// Closing the sockets makes the server drop those players and free their tables, so only
		// bob's table stays listed.
		for (StandIn.Peer other : others) {
			other.close();
		}
		Ui.waitFor(() -> Ui.onEdt(() -> frame.boardPanel.tableModel.getRowCount() == 1));
		Ui.click(frame.boardPanel.challengeComputerButton);
		Ui.answer("紅 (先手)");
		GameBoard game = board();
		Ui.drag(game, 25, 22);
		// "砲二平五 " is 5 characters long, so a longer last row means the robot's reply has filled
		// column 2.
		Ui.waitFor(() -> moves(game).startsWith("砲二平五 ") && moves(game).length() > 5);
		Ui.click(game.drawButton);
		Ui.answer("Yes");
		Ui.waitForChat(frame, "CChess> Robot rejected draw!");
		// The button is clicked inside onEdt, which waits, so the view has turned before the
		// assertions below read both sides.
		Ui.onEdt(() -> {
			Ui.findButton(game, "改變視點").doClick();
			return null;
		});
		assertEquals("the view turns", 1, game.board.side);
		assertEquals("the player's side stays", 0, game.side);
		// Closing the game window asks the same confirmation as the leave button.
		SwingUtilities.invokeLater(() -> game.frame.dispatchEvent(new WindowEvent(game.frame, WindowEvent.WINDOW_CLOSING)));
		Ui.answer("Yes");
		Ui.waitFor(() -> frame.gameState == null && frame.session.localPlayer.seat == null);
	}

	@Test
	public void g_invitations() throws Exception {
		StandIn.Peer dan = new StandIn.Peer("dan");
		Ui.click(frame.boardPanel.newGameButton);
		Ui.waitFor(() -> rows().contains("alice 等待中") && frame.boardPanel.inviteButton.isEnabled());
		Ui.click(frame.boardPanel.inviteButton);
		Ui.answer("確定");
		// The 88 data keeps the game type in its byte list and alice's then dan's ids in its int
		// list; sent back unchanged as 44, its first int names alice as the inviter.
		PackedData invitation = dan.nextPacked(88, 0);
		dan.send(MessageFactory.createPacket(44, (byte) 1, (byte) 0, invitation));
		Ui.waitForChat(frame, ">> dan 拒絕你的邀請.");
		Ui.click(frame.boardPanel.inviteButton);
		Ui.answer("確定");
		// Sub-type 2 makes the server add alice to dan's ignored players, so her later invitations
		// are dropped.
		dan.send(MessageFactory.createPacket(44, (byte) 2, (byte) 0, dan.nextPacked(88, 0)));
		Ui.waitForChat(frame, ">> dan 忽略你的邀請. 你不能再邀請這個玩家.");
		Ui.click(frame.boardPanel.inviteButton);
		Ui.answer("確定");
		// The test expects this line to reach dan as a type 6 after the dropped third invitation,
		// so reading 88 or 6 must stop at the 6.
		Ui.say(frame, "anyone?");
		dan.next(88, 6);
		assertEquals("an ignored inviter's invitation goes unanswered", 6, dan.type);
		Ui.click(frame.boardPanel.cancelButton);

		// dan invites alice: she rejects, then accepts and sits at his table
		dan.send(MessageFactory.createTableMessage(-1, (byte) 2, (byte) 4, (byte) 0));
		int dansTable = seated(dan, -1, dan.id);
		Ui.waitFor(() -> rows().contains("dan 等待中") && frame.session.localPlayer.seat == null);
		// A packed 89 body starts with its sub-type, which carries the answer, 10 for an error.
		fay.sendPacked(43, 0, 4, fay.id, frame.session.localPlayerId);
		assertEquals("an inviter alice does not know gets an error", 10, fay.next(89).readByte());
		dan.sendPacked(43, 0, 4, dan.id, frame.session.localPlayerId);
		Ui.answer("拒絕");
		assertEquals("拒絕", 1, dan.next(89).readByte());
		dan.sendPacked(43, 0, 4, dan.id, frame.session.localPlayerId);
		Ui.answer("接受");
		// On accept the server seats alice at the first free seat of dan's table, seat 1.
		seated(dan, dansTable, frame.session.localPlayerId);
		dan.send(MessageFactory.createReadyMessage());
		// Returns once the client shows the started game.
		board();
	}
}
