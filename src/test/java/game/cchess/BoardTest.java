package game.cchess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A two-player game: the local player sits at seat 1, which is red in a table's first game. The
 * drag comes first, while the game stands at its start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {
	private static TestServer server;
	private static ChatClientFrame frame;
	private static GameBoard game;

	@BeforeClass
	public static void startGame() throws Exception {
		server = new TestServer();
		frame = server.login("red", 1);
		server.sendRoom();
		server.sendPlayer(2, "black");
		server.sendPlayer(1, "red");
		server.sendSeat(0, 2);
		server.sendSeat(1, 1);
		server.next(7);
		game = server.startGame(frame);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	private static byte[] body(DataInputStream message) throws Exception {
		byte[] bytes = new byte[7];
		message.readFully(bytes);
		return bytes;
	}

	@Test
	public void aNewBoardShowsTheStartingPosition() throws Exception {
		BoardPanel board = Ui.onEdt(() -> new BoardPanel(frame));
		for (int piece = 0; piece < 32; piece++) {
			assertEquals("piece " + piece, BoardRules.toScreenSquare(game.position.pieceToSquare[piece]), board.pieceSquares[piece]);
		}
	}

	@Test
	public void dragsPickOnlyOwnPiecesAndSendOnlyLegalMoves() throws Exception {
		Ui.mouse(game, MouseEvent.MOUSE_PRESSED, 64);
		assertEquals("a black cannon is not red's", -1, game.board.selectedPiece);
		Ui.mouse(game, MouseEvent.MOUSE_PRESSED, 25);
		assertEquals(6, game.board.selectedPiece);
		Ui.mouse(game, MouseEvent.MOUSE_RELEASED, 32);
		assertEquals("a diagonal cannon move is dropped", -1, game.board.selectedPiece);
		assertTrue(game.board.pieceAlive[6]);
		Ui.mouse(game, MouseEvent.MOUSE_PRESSED, 25);
		Ui.mouse(game, MouseEvent.MOUSE_RELEASED, 22);
		// game 0, seat 1 to move, a move of piece 6 from 25 to 22 onto no piece
		assertArrayEquals(new byte[] { 0, 1, 0, 6, 25, 22, -1 }, body(server.next(39)));
	}

	@Test
	public void relayedMovesShowInChineseNotationWithCheckAndMate() throws Exception {
		JTable moves = Ui.find(game, JTable.class, table -> true);
		server.send(39, new byte[] { 0, 1, 0, 6, 25, 22, -1 }, 3);
		server.send(39, new byte[] { 0, 0, 0, 20, 88, 69, -1 }, 4);
		Ui.waitFor(() -> moves.getRowCount() == 1 && "馬８進７".equals(moves.getValueAt(0, 2)));
		assertEquals("砲二平五", moves.getValueAt(0, 1));

		// Red's general on 3, black's on 85 and a black chariot on 81, black to move.
		byte[] squares = new byte[32];
		Arrays.fill(squares, (byte) -1);
		squares[0] = 3;
		squares[16] = 85;
		squares[17] = 81;
		// the position arrives in three pieces
		server.send(40, (byte) 0, (byte) 0, Arrays.copyOf(squares, 16));
		Thread.sleep(200);
		server.write(Arrays.copyOfRange(squares, 16, 32), 0, 0, 0, 0, new byte[1]);
		Thread.sleep(200);
		server.write(new byte[2]);
		server.send(39, new byte[] { 0, 0, 0, 17, 81, 0, -1 }, 5);
		Ui.waitFor(() -> ">>將軍<<".equals(game.board.message));

		// With a second chariot on rank 1 the same move mates, and the mated red sends the result.
		squares[18] = 17;
		server.send(40, (byte) 0, (byte) 0, squares, 0, 0, 0, 0, new byte[3]);
		server.send(39, new byte[] { 0, 0, 0, 17, 81, 0, -1 }, 5);
		Ui.waitFor(() -> ">>將死<<".equals(game.board.message));
		// a result (1): black wins (2)
		assertArrayEquals(new byte[] { 0, 1, 1, 0, 2, 0, 0 }, body(server.next(39)));
	}
}
