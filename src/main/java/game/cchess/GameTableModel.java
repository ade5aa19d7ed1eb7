/*
 * Read-only table model with four fixed headers (game, players, status, watchers); each column's
 * class is taken from its value in row 0.
 */
package game.cchess;

import javax.swing.table.DefaultTableModel;

final class GameTableModel extends DefaultTableModel {
   private String[] columnNames;

   GameTableModel(GameListPanel panel) {
      String[] columnNames = new String[]{"棋局", "棋手", "狀態", "觀看者"};
      this.columnNames = columnNames;
   }

   @Override
   public final Class getColumnClass(int columnIndex) {
      // Assumes row 0 exists and holds a non-null value in that column.
      return this.getValueAt(0, columnIndex).getClass();
   }

   @Override
   public final int getColumnCount() {
      return this.columnNames.length;
   }

   @Override
   public final String getColumnName(int columnIndex) {
      return this.columnNames[columnIndex];
   }

   @Override
   public final boolean isCellEditable(int row, int cell) {
      return false;
   }
}
