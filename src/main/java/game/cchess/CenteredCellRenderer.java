/*
 * Table cell renderer that centers its text and always paints it black, whatever the selection or
 * focus state.
 */
package game.cchess;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

final class CenteredCellRenderer extends DefaultTableCellRenderer {
   public CenteredCellRenderer(GameListPanel panel) {
      // 0 is SwingConstants.CENTER.
      this.setHorizontalAlignment(0);
   }

   @Override
   public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      Component c;
      (c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)).setForeground(Color.BLACK);
      return c;
   }
}
