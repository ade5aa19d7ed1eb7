/*
 * Shows the game record as a three-column table: move number, Red's move and Black's move. addMove
 * starts a new row for a Red move, fills the Black column of the last row for a Black move, and
 * then scrolls to the last row. clearMoves empties both the table and the counter. formatMove
 * writes each move in Chinese notation as the piece name, the starting file, a direction verb, and
 * either the target file or the number of ranks moved.
 */
package game.cchess;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

final class MovePanel extends JPanel {
	private JTable table;
	private DefaultTableModel model;
	private JScrollPane scrollPane;
	/**
	 * Counts the moves of both sides added since the last clearMoves; addMove uses it to number
	 * rows.
	 */
	private int moveCount;
	
	/**
	 * Indexed by move.piece: entries 0 to 15 hold Red's names and 16 to 31 hold Black's.
	 */
	private static String[] pieceNames = { "帥", "車", "車", "馬", "馬",
		"砲", "砲", "仕", "仕", "相", "相",
		"兵", "兵", "兵", "兵", "兵",
		"將", "車", "車", "馬", "馬",
		"炮", "炮", "士", "士", "象", "象",
		"卒", "卒", "卒", "卒", "卒" };
	
	/**
	 * Indexed by dir in formatMove: 0 is 退, 1 is 平 and 2 is 進.
	 */
	private static String[] moveVerbs = { "退", "平", "進" };
	
	/**
	 * Row 0 (Chinese numerals) is used for pieces below 16 and row 1 (fullwidth digits) for the
	 * rest, chosen by move.piece / 16.
	 */
	private static String[][] numerals = { { "零", "一", "二", "三", "四",
			"五", "六", "七", "八", "九" },
			{ "０", "１", "２", "３", "４", "５", "６", "７", "８", "９" } };
	
	MovePanel() {
		super();
		
		this.table = new JTable();
		this.model = (DefaultTableModel)this.table.getModel();
		this.model.addColumn("");
		this.model.addColumn("紅方");
		this.model.addColumn("黑方");
		
		TableColumnModel colModel = this.table.getColumnModel();
		TableColumn col = colModel.getColumn(0);
		col.setPreferredWidth(30);
		
		this.scrollPane = new JScrollPane(this.table);
		this.table.setFillsViewportHeight(true);
		this.scrollPane.setVerticalScrollBarPolicy
			(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		this.scrollPane.setPreferredSize
			(new Dimension(200, 200));
		
		this.add(this.scrollPane);
		this.moveCount = 0;
	}
	
	/**
	 * Numbers each new Red row as moveCount / 2 + 1. The first Red move gives 1 / 2 + 1 = 1; after
	 * Red and Black have each moved once, the next Red move gives 3 / 2 + 1 = 2.
	 */
	final void addMove(Move move) {
		++this.moveCount;
		if (move.piece < 16) {
			this.model.insertRow(this.model.getRowCount(),
					new Object[] { Integer.valueOf(this.moveCount / 2 + 1), formatMove(move), "" });
		} else {
			// A Black move that arrives while the table is empty first creates row "1", so there
			// is a row to fill.
			if (this.model.getRowCount() == 0) {
				this.model.insertRow(0, new Object[] { "1", "", "" });
			}
			this.model.setValueAt(formatMove(move), this.model.getRowCount() - 1, 2);
		}
		this.scrollPane.getViewport().scrollRectToVisible
			(this.table.getCellRect(this.table.getRowCount() - 1, 0, true));
	}
	
	final void clearMoves() {
		this.moveCount = 0;
		this.model.setNumRows(0);
	}
	
	/**
	 * For Red, a positive rank change maps to 進 and a negative one to 退, and files count 9 -
	 * fileOf. For Black the verbs are reversed and files count fileOf + 1. Piece kinds 2, 4 and 5
	 * always end with the target file; other kinds end with the target file only on a sideways
	 * move, and otherwise with the rank distance.
	 */
	private static String formatMove(Move move) {
		int dest, orig, dir;
		
		int diff = BoardRules.rankOf(move.to) - BoardRules.rankOf(move.from);
		if (BoardRules.pieceCodes[move.piece] >> 3 == 0) {
			// Red
			if (diff > 0) {
				dir = 2;
			} else if (diff < 0) {
				dir = 0;
			} else {
				dir = 1;
			}
			switch (BoardRules.pieceCodes[move.piece] & 7) {
			default:
				if (diff == 0) {
					dest = 9 - BoardRules.fileOf(move.to);
				} else {
					dest = Math.abs(BoardRules.rankOf(move.to) - BoardRules.rankOf(move.from));
				}
				break;
			case 2:
			case 4:
			case 5:
				dest = 9 - BoardRules.fileOf(move.to);
				break;
			}
			orig = 9 - BoardRules.fileOf(move.from);
		} else {
			// Black
			if (diff > 0) {
				dir = 0;
			} else if (diff < 0) {
				dir = 2;
			} else {
				dir = 1;
			}
			switch (BoardRules.pieceCodes[move.piece] & 7) {
			default:
				if (diff == 0) {
					dest = BoardRules.fileOf(move.to) + 1;
				} else {
					dest = Math.abs(BoardRules.rankOf(move.to) - BoardRules.rankOf(move.from));
				}
				break;
			case 2:
			case 4:
			case 5:
				dest = BoardRules.fileOf(move.to) + 1;
				break;
			}
			orig = BoardRules.fileOf(move.from) + 1;
		}
		
		// Example: move.piece 5 moving sideways from file 7 to file 4 gives diff 0, so dir is 1,
		// orig is 9 - 7 = 2 and dest is 9 - 4 = 5, producing 砲二平五.
		return new StringBuilder().append(pieceNames[move.piece])
			.append(numerals[move.piece / 16][orig])
			.append(moveVerbs[dir])
			.append(numerals[move.piece / 16][dest])
			.toString();
	}
}
