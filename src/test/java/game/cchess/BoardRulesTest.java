/*
 * Tests BoardRules on small positions built from piece and square pairs, so each assertion
 * isolates one rule: each piece kind's movement with its blocks, and then check, facing generals
 * and mate. Squares are rank * 9 + file, and piece numbers follow BoardRules.pieceCodes: 0 to 15
 * are red and 16 to 31 black.
 */
package game.cchess;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Board squares are rank * 9 + file, red on ranks 0 to 4.
 */
public class BoardRulesTest {
	/**
	 * BoardRules has no fields, so this one instance can serve every test.
	 */
	private final BoardRules rules = new BoardRules();

	/**
	 * A position of the given pieces, as pairs of piece and square; the generals stand on 4 and 84
	 * unless placed elsewhere.
	 */
	private static PieceMap position(int... pieceSquares) {
		PieceMap position = new PieceMap();
		// The default generals stand on 4 (file 4, rank 0) and 84 (file 3, rank 9), which are
		// different files, so they do not face each other unless a test moves one, as position(16,
		// 85) does.
		position.placePiece((byte) 0, (byte) 4);
		position.placePiece((byte) 16, (byte) 84);
		// The arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException
		// on i + 1.
		for (int i = 0; i < pieceSquares.length; i += 2) {
			position.placePiece((byte) pieceSquares[i], (byte) pieceSquares[i + 1]);
		}
		return position;
	}

	/**
	 * In this position the red soldier 13 on 10 sits on the eye of the 2 to 18 elephant move, and
	 * soldier 14 on 16 sits on the leg of the 15 to 26 horse move. For the cannon, 45 to 48 passes
	 * 46 and 47 with only soldier 12 between them, but 45 to 49 also passes black soldier 27 on
	 * 48.
	 */
	@Test
	public void eachKindMovesByItsRule() {
		PieceMap p = position(7, 3, 9, 2, 13, 10, 4, 15, 14, 16, 1, 36, 5, 45, 11, 30, 12, 47, 27, 48, 17, 72);
		assertTrue("general one step", rules.isLegalMove(p, 4, 13));
		assertFalse("general diagonal", rules.isLegalMove(p, 4, 14));
		assertFalse("general onto its own advisor", rules.isLegalMove(p, 4, 3));
		assertTrue("advisor diagonal in the palace", rules.isLegalMove(p, 3, 13));
		assertFalse("advisor out of the palace", rules.isLegalMove(p, 3, 11));
		assertTrue("elephant two diagonal", rules.isLegalMove(p, 2, 22));
		assertFalse("a soldier on its eye blocks the elephant", rules.isLegalMove(p, 2, 18));
		assertTrue("horse", rules.isLegalMove(p, 15, 34));
		assertFalse("a soldier on its leg blocks the horse", rules.isLegalMove(p, 15, 26));
		assertTrue("chariot along an open rank", rules.isLegalMove(p, 36, 39));
		assertFalse("chariot over the cannon", rules.isLegalMove(p, 36, 54));
		assertTrue("cannon moves on an open line", rules.isLegalMove(p, 45, 63));
		assertFalse("cannon does not take without a screen", rules.isLegalMove(p, 45, 72));
		assertTrue("cannon takes over one screen", rules.isLegalMove(p, 45, 48));
		assertFalse("cannon moves only over no screen", rules.isLegalMove(p, 45, 49));
		assertTrue("soldier forward", rules.isLegalMove(p, 30, 39));
		assertFalse("soldier sideways before the river", rules.isLegalMove(p, 30, 31));
		assertTrue("soldier sideways across the river", rules.isLegalMove(p, 47, 46));
		assertFalse("soldier backwards", rules.isLegalMove(p, 47, 38));
		assertTrue("black's forward is down", rules.isLegalMove(p, 48, 39));
		p = position(9, 38);
		assertFalse("elephant does not cross the river", rules.isLegalMove(p, 38, 58));
	}

	/**
	 * The red chariot on 31 stands on file 4 between the generals on 4 and 85. With a chariot on
	 * 81, black's general on 84 can step to 75, but the second chariot on 80 covers rank 8, which
	 * leaves black no safe move.
	 */
	@Test
	public void checkFacingGeneralsAndMate() {
		PieceMap p = position(16, 85, 1, 31);
		assertFalse("the chariot between the generals may not step aside", rules.isSafeMove(p, 31, 32));
		assertTrue(rules.isSafeMove(p, 31, 40));
		p = position(1, 81);
		assertTrue("a chariot on the general's rank", rules.isInCheck(p, (byte) 1));
		assertFalse(rules.isInCheck(p, (byte) 0));
		assertFalse("the general steps off the rank", rules.isCheckmate(p, (byte) 1));
		assertFalse("nor onto the other general's file", rules.isSafeMove(p, 84, 85));
		p = position(1, 81, 2, 80);
		assertTrue("two chariots on ranks 9 and 8 mate", rules.isCheckmate(p, (byte) 1));
		assertFalse(rules.isCheckmate(p, (byte) 0));
	}
}
