package game.cchess;

/**
 * One move of a game: the piece, its board squares before and after, and the piece it captured
 * (-1 for none).
 */
final class Move {
	byte piece;
	byte from;
	byte to;
	byte captured;
}
