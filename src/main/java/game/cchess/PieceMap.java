package game.cchess;

import java.util.Arrays;

/**
 * Two-way index between the 90 board squares and the 32 pieces; -1 means empty square or piece off
 * the board. Both arrays must always be updated together.
 */
final class PieceMap {
   byte[] squareToPiece = new byte[90];
   byte[] pieceToSquare = new byte[32];

   // A new map is empty.
   PieceMap() {
      Arrays.fill(this.squareToPiece, (byte) -1);
      Arrays.fill(this.pieceToSquare, (byte) -1);
   }

   // Puts a piece on a square (a piece of -1 clears the square) and returns the piece that was there before.
   final byte placePiece(byte piece, byte square) {
      // Square -1 is a no-op and returns -1.
      if (square == -1) {
         return -1;
      } else {
         byte oldPiece = this.squareToPiece[square];
         if (piece == -1) {
            if (this.squareToPiece[square] != -1) {
               this.pieceToSquare[this.squareToPiece[square]] = -1;
               this.squareToPiece[square] = -1;
            }
         } else {
            // Placing a piece on the square it already holds changes nothing and returns -1.
            if (this.pieceToSquare[piece] == square) {
               return -1;
            }

            if (this.pieceToSquare[piece] != -1) {
               this.squareToPiece[this.pieceToSquare[piece]] = -1;
            }

            // A piece already on the target loses its square. For example, piece 5 moving from 10
            // to 20 onto piece 7 clears square 10, sets piece 7 to -1, and returns 7.
            if (this.squareToPiece[square] != -1) {
               this.pieceToSquare[this.squareToPiece[square]] = -1;
            }

            this.pieceToSquare[piece] = square;
            this.squareToPiece[this.pieceToSquare[piece]] = piece;
         }

         return oldPiece;
      }
   }
}
