/*
 * Holds one shared plain 12-point Dialog font as a static constant.
 */
package game.cchess;

import java.awt.Font;

final class FontIndex {
	static final Font MAIN_FRAME_LABEL = new Font("Dialog", Font.PLAIN, 12);
}
