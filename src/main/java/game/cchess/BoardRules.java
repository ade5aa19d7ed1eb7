package game.cchess;

/**
 * Xiangqi rules on a PieceMap. A board square is rank * 9 + file: file 0 to 8 from red's left,
 * rank 0 red's back row and rank 9 black's. BoardPanel numbers its screen squares file * 10 + rank.
 */
final class BoardRules {
	/**
	 * By piece: the side in bit 3 (0 red, 1 black) and the kind in the low three bits: 0 general,
	 * 1 chariot, 2 horse, 3 cannon, 4 advisor, 5 elephant, 6 soldier.
	 */
	static final byte[] pieceCodes = { 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6,
		8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 14, 14, 14 };

	static int rankOf(int square) {
		return square / 9;
	}

	static int fileOf(int square) {
		return square % 9;
	}

	static byte toScreenSquare(byte square) {
		return square == -1 ? -1 : (byte) (fileOf(square) * 10 + rankOf(square));
	}

	static byte toBoardSquare(byte screenSquare) {
		return screenSquare == -1 ? -1 : (byte) (screenSquare % 10 * 9 + screenSquare / 10);
	}

	static boolean isOwnPiece(byte side, byte piece) {
		return piece >= 0 && pieceCodes[piece] >> 3 == side;
	}

	final void setPiece(PieceMap position, byte piece, int file, int rank) {
		position.placePiece(piece, (byte) (rank * 9 + file));
	}

	/**
	 * Whether the piece on from may move to to by its kind's rule, blocks included; it does not
	 * look at the mover's general.
	 */
	final boolean isLegalMove(PieceMap position, int from, int to) {
		if (from < 0 || from >= 90 || to < 0 || to >= 90 || from == to) {
			return false;
		}
		byte piece = position.squareToPiece[from];
		if (piece == -1) {
			return false;
		}
		int side = pieceCodes[piece] >> 3;
		byte target = position.squareToPiece[to];
		if (target != -1 && pieceCodes[target] >> 3 == side) {
			return false;
		}
		int fromFile = fileOf(from), fromRank = rankOf(from);
		int files = fileOf(to) - fromFile, ranks = rankOf(to) - fromRank;
		int fileSteps = Math.abs(files), rankSteps = Math.abs(ranks);
		switch (pieceCodes[piece] & 7) {
		case 0:
			return fileSteps + rankSteps == 1 && inPalace(side, to);
		case 4:
			return fileSteps == 1 && rankSteps == 1 && inPalace(side, to);
		case 5:
			// The elephant stays on its side of the river and is blocked on the eye.
			return fileSteps == 2 && rankSteps == 2 && (side == 0 ? rankOf(to) <= 4 : rankOf(to) >= 5)
				&& position.squareToPiece[(from + to) / 2] == -1;
		case 2:
			if (fileSteps * rankSteps != 2) {
				return false;
			}
			// The leg is the square next to the horse in the long direction.
			int leg = rankSteps == 2 ? from + ranks / 2 * 9 : from + files / 2;
			return position.squareToPiece[leg] == -1;
		case 1:
			return (files == 0 || ranks == 0) && countBetween(position, from, to) == 0;
		case 3:
			if (files != 0 && ranks != 0) {
				return false;
			}
			return countBetween(position, from, to) == (target == -1 ? 0 : 1);
		default:
			int forward = side == 0 ? 1 : -1;
			if (files == 0 && ranks == forward) {
				return true;
			}
			boolean crossed = side == 0 ? fromRank >= 5 : fromRank <= 4;
			return crossed && ranks == 0 && fileSteps == 1;
		}
	}

	private static boolean inPalace(int side, int square) {
		int rank = rankOf(square);
		return fileOf(square) >= 3 && fileOf(square) <= 5 && (side == 0 ? rank <= 2 : rank >= 7);
	}

	/**
	 * Pieces strictly between two squares of one rank or file.
	 */
	private static int countBetween(PieceMap position, int from, int to) {
		int step = rankOf(from) == rankOf(to) ? 1 : 9;
		if (to < from) {
			step = -step;
		}
		int count = 0;
		for (int square = from + step; square != to; square += step) {
			if (position.squareToPiece[square] != -1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Whether after the move the mover's general is neither attacked nor facing the other general.
	 * The position is the same again afterwards.
	 */
	final boolean isSafeMove(PieceMap position, int from, int to) {
		byte piece = position.squareToPiece[from];
		byte captured = position.placePiece(piece, (byte) to);
		boolean safe = !isInCheck(position, (byte) (pieceCodes[piece] >> 3));
		position.placePiece(piece, (byte) from);
		position.placePiece(captured, (byte) to);
		return safe;
	}

	/**
	 * Whether a piece of the other side attacks this side's general; generals facing each other on
	 * an open file attack each other.
	 */
	final boolean isInCheck(PieceMap position, byte side) {
		int general = position.pieceToSquare[side * 16];
		if (general == -1) {
			return false;
		}
		int other = (1 - side) * 16;
		int otherGeneral = position.pieceToSquare[other];
		if (otherGeneral != -1 && fileOf(otherGeneral) == fileOf(general) && countBetween(position, general, otherGeneral) == 0) {
			return true;
		}
		for (int piece = other; piece < other + 16; piece++) {
			if (isLegalMove(position, position.pieceToSquare[piece], general)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether this side has no legal, safe move.
	 */
	final boolean isCheckmate(PieceMap position, byte side) {
		for (int piece = side * 16; piece < side * 16 + 16; piece++) {
			int from = position.pieceToSquare[piece];
			for (int to = 0; from != -1 && to < 90; to++) {
				if (isLegalMove(position, from, to) && isSafeMove(position, from, to)) {
					return false;
				}
			}
		}
		return true;
	}
}
