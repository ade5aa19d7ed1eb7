package game.cchess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game against the robot: the local player sits alone at seat 1, red in the first game. The
 * first test plays from the starting position.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RobotPlayerTest {
	private static TestServer server;
	private static GameBoard game;

	@BeforeClass
	public static void startGame() throws Exception {
		server = new TestServer();
		ChatClientFrame frame = server.login("red", 1);
		server.sendRoom();
		server.sendPlayer(1, "red");
		server.sendSeat(1, 1);
		game = server.startGame(frame);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	/**
	 * Sets red to move on a position of the given pieces (pairs of piece and square), relays red's
	 * move and returns the robot's answer: game, side, action, piece, from, to, captured.
	 */
	private static byte[] answerTo(int[] pieces, int piece, int from, int to) throws Exception {
		if (pieces != null) {
			byte[] squares = new byte[32];
			Arrays.fill(squares, (byte) -1);
			for (int i = 0; i < pieces.length; i += 2) {
				squares[pieces[i]] = (byte) pieces[i + 1];
			}
			server.send(40, (byte) 0, (byte) 1, squares, 0, 0, 0, 0, new byte[3]);
		}
		server.send(39, new byte[] { 0, 1, 0, (byte) piece, (byte) from, (byte) to, -1 }, 1);
		DataInputStream message = server.next(39);
		byte[] move = new byte[7];
		message.readFully(move);
		return move;
	}

	@Test
	public void answersWithALegalMove() throws Exception {
		byte[] move = answerTo(null, 6, 25, 22);
		assertEquals("black's move, seat 0 to move", 0, move[1]);
		assertEquals(move[3], game.position.squareToPiece[move[4]]);
		assertTrue(BoardRules.isOwnPiece((byte) 1, move[3]));
		assertTrue(game.rules.isLegalMove(game.position, move[4], move[5]) && game.rules.isSafeMove(game.position, move[4], move[5]));
	}

	@Test
	public void matesInOne() throws Exception {
		// Red's general on 4 and a soldier; black's general on 84 and chariots on files 0 and rank 1.
		byte[] move = answerTo(new int[] { 0, 4, 15, 35, 16, 84, 17, 45, 18, 17 }, 15, 35, 44);
		game.position.placePiece(move[3], move[5]);
		assertTrue(game.rules.isCheckmate(game.position, (byte) 0));
	}

	@Test
	public void takesAHangingChariot() throws Exception {
		byte[] move = answerTo(new int[] { 0, 4, 1, 36, 16, 84, 17, 81 }, 1, 36, 45);
		assertArrayEquals(new byte[] { 17, 81, 45, 1 }, Arrays.copyOfRange(move, 3, 7));
	}
}
