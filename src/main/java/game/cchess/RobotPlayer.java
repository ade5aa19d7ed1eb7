package game.cchess;

import java.util.ArrayList;
import java.util.Vector;

import app.core.MessageFactory;

/**
 * The computer opponent of a one-player game. Its thread waits on the GameBoard's monitor until
 * requestMove, then plays for the colour that is not the local player's: its opening book while
 * the book's next move stands, then a short alpha-beta search on material. The move goes to the
 * server as a person's move does, and comes back relayed like one.
 */
final class RobotPlayer implements Runnable {
	private static final int MATE = 100000;
	/**
	 * By piece kind, as in BoardRules.pieceCodes.
	 */
	private static final int[] values = { 0, 90, 40, 45, 20, 20, 10 };
	private static final int DEPTH = 3;

	private GameBoard game;
	private boolean moveRequested;
	int mode;
	boolean newGame;
	boolean gameOver;
	volatile boolean running = true;
	/**
	 * An opening line as board squares {from, to}, red's and black's moves in turn.
	 */
	Vector book = new Vector();
	int bookIndex;
	int bookSize;

	RobotPlayer(GameBoard game) {
		this.game = game;
		byte[][] line = { { 25, 22 }, { 88, 69 }, { 7, 24 }, { 89, 88 }, { 8, 7 }, { 60, 51 } };
		for (byte[] move : line) {
			this.book.addElement(move);
		}
	}

	final void requestMove() {
		synchronized (this.game) {
			this.moveRequested = true;
			this.game.notifyAll();
		}
	}

	@Override
	public final void run() {
		try {
			while (true) {
				PieceMap position = new PieceMap();
				BoardRules rules;
				ServerConnection session;
				byte gameId, turn, side;
				long moveStartTime;
				synchronized (this.game) {
					while (this.running && !this.moveRequested) {
						this.game.wait();
					}
					if (!this.running) {
						return;
					}
					this.moveRequested = false;
					this.newGame = false;
					System.arraycopy(this.game.position.squareToPiece, 0, position.squareToPiece, 0, 90);
					System.arraycopy(this.game.position.pieceToSquare, 0, position.pieceToSquare, 0, 32);
					rules = this.game.rules;
					session = this.game.app.session;
					gameId = this.game.gameId;
					turn = this.game.turn;
					side = (byte) (1 - this.game.side);
					moveStartTime = this.game.moveStartTime;
				}
				int[] move = bookMove(position, rules, side);
				if (move == null) {
					move = search(position, rules, side);
				}
				if (move == null) {
					this.gameOver = true;
					continue;
				}
				byte from = (byte) move[0], to = (byte) move[1];
				int seconds = (int) ((System.currentTimeMillis() - moveStartTime) / 1000L);
				if (this.running) {
					session.send(MessageFactory.createGameMessage(gameId, turn, (byte) 0, position.squareToPiece[from], from, to,
						position.squareToPiece[to], seconds));
				}
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The book's next move for this side while it is legal and safe where it stands; null once the
	 * game has left the book.
	 */
	private int[] bookMove(PieceMap position, BoardRules rules, byte side) {
		while (this.bookIndex < this.bookSize) {
			byte[] move = (byte[]) this.book.elementAt(this.bookIndex);
			this.bookIndex++;
			if ((this.bookIndex - 1) % 2 != side) {
				continue;
			}
			if (BoardRules.isOwnPiece(side, position.squareToPiece[move[0]]) && rules.isLegalMove(position, move[0], move[1])
					&& rules.isSafeMove(position, move[0], move[1])) {
				return new int[] { move[0], move[1] };
			}
			this.bookIndex = this.bookSize;
		}
		return null;
	}

	/**
	 * The best move for this side by a negamax search with alpha-beta cuts, or null with no legal,
	 * safe move.
	 */
	private int[] search(PieceMap position, BoardRules rules, byte side) {
		int[] best = null;
		int alpha = -MATE - 1;
		for (int[] move : moves(position, rules, side)) {
			int score = -scoreAfter(position, rules, side, move, DEPTH - 1, -MATE - 1, -alpha, 1);
			if (score > alpha) {
				alpha = score;
				best = move;
			}
		}
		return best;
	}

	private int scoreAfter(PieceMap position, BoardRules rules, byte side, int[] move, int depth, int alpha, int beta, int ply) {
		byte piece = position.squareToPiece[move[0]];
		byte captured = position.placePiece(piece, (byte) move[1]);
		int score = negamax(position, rules, (byte) (1 - side), depth, alpha, beta, ply);
		position.placePiece(piece, (byte) move[0]);
		position.placePiece(captured, (byte) move[1]);
		return score;
	}

	private int negamax(PieceMap position, BoardRules rules, byte side, int depth, int alpha, int beta, int ply) {
		if (depth == 0) {
			return material(position, side);
		}
		ArrayList<int[]> moves = moves(position, rules, side);
		if (moves.isEmpty()) {
			// Mated: the sooner, the worse.
			return -MATE + ply;
		}
		for (int[] move : moves) {
			int score = -scoreAfter(position, rules, side, move, depth - 1, -beta, -alpha, ply + 1);
			if (score > alpha) {
				alpha = score;
				if (alpha >= beta) {
					break;
				}
			}
		}
		return alpha;
	}

	/**
	 * Legal, safe moves of this side as {from, to, value of the capture}, captures first.
	 */
	private static ArrayList<int[]> moves(PieceMap position, BoardRules rules, byte side) {
		ArrayList<int[]> moves = new ArrayList<int[]>();
		for (int piece = side * 16; piece < side * 16 + 16; piece++) {
			int from = position.pieceToSquare[piece];
			for (int to = 0; from != -1 && to < 90; to++) {
				if (rules.isLegalMove(position, from, to) && rules.isSafeMove(position, from, to)) {
					byte target = position.squareToPiece[to];
					moves.add(new int[] { from, to, target == -1 ? 0 : values[BoardRules.pieceCodes[target] & 7] });
				}
			}
		}
		moves.sort((a, b) -> b[2] - a[2]);
		return moves;
	}

	private static int material(PieceMap position, byte side) {
		int score = 0;
		for (int piece = 0; piece < 32; piece++) {
			if (position.pieceToSquare[piece] != -1) {
				int value = values[BoardRules.pieceCodes[piece] & 7];
				score += BoardRules.isOwnPiece(side, (byte) piece) ? value : -value;
			}
		}
		return score;
	}
}
