/*
 * Lobby panel that lists the current room's games in a table and holds six game-action buttons.
 * refreshGame keeps one row per seat, keyed by the low seven bits of the seat id as text in column
 * 0, and adds, updates or removes that row according to the seat's status and game type.
 * updateButtons enables buttons from the local player's seat state. Both read seat and player data
 * through the frame's session, and every button reports clicks to the frame's shared mouse
 * handler.
 */
package game.cchess;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

final class GameListPanel extends JPanel {
   private ChatClientFrame frame;
   GameTableModel tableModel;
   JTable gameTable;
   private JScrollPane tableScroll;
   JButton newGameButton;
   JButton cancelButton;
   JButton joinButton;
   JButton inviteButton;
   JButton watchButton;
   JButton challengeComputerButton;
   private JPanel buttonPanel;
   static int MODE_NONE = 0;
   static int MODE_WAITING = 1;
   static int MODE_PLAYING = 2;
   static int MODE_SPECTATING = 4;
   int mode = MODE_NONE;
   int robotSeatId;

   GameListPanel(ChatClientFrame frame) {
      this.frame = frame;
      this.setLayout(new BorderLayout());
      this.tableModel = new GameTableModel(this);
      this.gameTable = new JTable(this.tableModel);
      CenteredCellRenderer renderer = new CenteredCellRenderer(this);

      try {
         // Applies to columns whose class is String, as the model reports it from row 0.
         this.gameTable.setDefaultRenderer(Class.forName("java.lang.String"), renderer);
      } catch (Exception ex) {
         System.out.println("setDefaultRenderer:" + ex);
      }

      this.tableScroll = new JScrollPane(this.gameTable);
      this.gameTable.setFillsViewportHeight(true);
      // 32 is HORIZONTAL_SCROLLBAR_ALWAYS.
      this.tableScroll.setHorizontalScrollBarPolicy(32);
      // 22 is VERTICAL_SCROLLBAR_ALWAYS.
      this.tableScroll.setVerticalScrollBarPolicy(22);
      this.add(this.tableScroll, "Center");
      // Narrow columns for the game number and the status.
      this.gameTable.getColumnModel().getColumn(0).setPreferredWidth(20);
      this.gameTable.getColumnModel().getColumn(2).setPreferredWidth(20);
      // Centered flow with 2-pixel horizontal and 5-pixel vertical gaps.
      this.buttonPanel = new JPanel(new FlowLayout(1, 2, 5));
      this.buttonPanel.add(this.newGameButton = new JButton("開新局"));
      this.buttonPanel.add(this.cancelButton = new JButton("取消棋局"));
      this.buttonPanel.add(this.joinButton = new JButton("加入棋局"));
      this.buttonPanel.add(this.inviteButton = new JButton("邀請對手"));
      this.buttonPanel.add(this.watchButton = new JButton("觀戰"));
      this.buttonPanel.add(this.challengeComputerButton = new JButton("挑戰電腦"));
      // "Last" is BorderLayout.PAGE_END, which puts the buttons below the table.
      this.add(this.buttonPanel, "Last");
      // Runs before the listeners are attached and requires frame.session.localPlayer to be set at
      // construction time.
      this.updateButtons();
      this.newGameButton.addMouseListener(frame.mouseHandler);
      this.cancelButton.addMouseListener(frame.mouseHandler);
      this.joinButton.addMouseListener(frame.mouseHandler);
      this.inviteButton.addMouseListener(frame.mouseHandler);
      this.watchButton.addMouseListener(frame.mouseHandler);
      this.challengeComputerButton.addMouseListener(frame.mouseHandler);
   }

   final void disableAllButtons() {
      this.newGameButton.setEnabled(false);
      this.cancelButton.setEnabled(false);
      this.joinButton.setEnabled(false);
      this.inviteButton.setEnabled(false);
      this.watchButton.setEnabled(false);
      this.challengeComputerButton.setEnabled(false);
   }

   /**
    * Three states come from the local player's seat. With no seat, new, join, watch and computer
    * are enabled; with status 1 (waiting), only cancel and invite; with status 2, none. Any other
    * status leaves the buttons unchanged.
    */
   final void updateButtons() {
      if (this.frame.session.localPlayer.seat == null) {
         this.newGameButton.setEnabled(true);
         this.cancelButton.setEnabled(false);
         this.joinButton.setEnabled(true);
         this.inviteButton.setEnabled(false);
         this.watchButton.setEnabled(true);
         this.challengeComputerButton.setEnabled(true);
      } else if (this.frame.session.localPlayer.seat.status == 1) {
         this.newGameButton.setEnabled(false);
         this.cancelButton.setEnabled(true);
         this.joinButton.setEnabled(false);
         this.inviteButton.setEnabled(true);
         this.watchButton.setEnabled(false);
         this.challengeComputerButton.setEnabled(false);
      } else if (this.frame.session.localPlayer.seat.status == 2) {
         this.disableAllButtons();
      }

   }

   /**
    * Rewrites all four cells of an existing row. It expects the seat to exist and at least one of
    * slots 0 and 1 to hold a player; with only one, a seat in status 2 is shown as playing against
    * the computer.
    */
   private void updateRow(int row, int gameId) {
      Seat seat = this.frame.session.currentRoom.getSeat(gameId);
      String vsPlayer = "";
      StringBuffer observers = new StringBuffer();
      if (seat.players[0] != null && seat.players[1] != null) {
         vsPlayer = seat.players[0].tag + " 對 " + seat.players[1].tag;
      } else if (seat.players[0] != null) {
         vsPlayer = seat.players[0].tag;
         if (seat.status == 2) {
            vsPlayer = vsPlayer + " 對 " + "電腦";
         }
      } else {
         vsPlayer = seat.players[1].tag;
         if (seat.status == 2) {
            vsPlayer = vsPlayer + " 對 " + "電腦";
         }
      }

      String status = "";
      if (seat.status == 1) {
         status = "等待中";
      } else if (seat.status == 2) {
         status = "對奕中";
      }

      // Slots from index 2 onward are watchers, joined by commas; the leading comma is then
      // stripped, so watchers C and D give "C,D".
      for(int i = 2; i < seat.seatIndexes.length; ++i) {
         if (seat.players[i] != null) {
            observers.append("," + seat.players[i].tag);
         }
      }

      if (observers.length() > 0 && observers.charAt(0) == ',') {
         observers.deleteCharAt(0);
      }

      // Only the low seven bits of the id are shown and matched, so id 130 appears as "2".
      this.tableModel.setValueAt(Integer.toString(gameId & 127), row, 0);
      this.tableModel.setValueAt(vsPlayer, row, 1);
      this.tableModel.setValueAt(status, row, 2);
      this.tableModel.setValueAt(observers, row, 3);
   }

   /**
    * Looks the seat up in the current room and finds its row by matching the text in column 0; a
    * seat that no longer exists leaves the table unchanged.
    */
   final void refreshGame(int gameId) {
      Seat addedSeat;
      if ((addedSeat = this.frame.session.currentRoom.getSeat(gameId)) == null) {
         return;
      }

      boolean isChineseChess = addedSeat.gameType == 4;
      int gameRow = -1;
      int tableRows = this.tableModel.getRowCount();

      for(int i = 0; i < tableRows; ++i) {
         String tGameId = (String)this.tableModel.getValueAt(i, 0);
         if (tGameId.equals(Integer.toString(gameId & 127))) {
            gameRow = i;
            break;
         }
      }

      if (gameRow == -1) {
         // A new row is added only for a live seat (status not 0) whose game type is 4.
         if (addedSeat.status != 0 && isChineseChess) {
            Seat seat = this.frame.session.currentRoom.getSeat(gameId);
            String vsPlayer = "";
            StringBuffer observers = new StringBuffer();
            if (seat.players[0] != null && seat.players[1] != null) {
               vsPlayer = seat.players[0].tag + " 對 " + seat.players[1].tag;
            } else if (seat.players[0] != null) {
               vsPlayer = seat.players[0].tag;
            } else {
               vsPlayer = seat.players[1].tag;
            }
            // The same computer-opponent rule as in updateRow, applied once after the player text
            // is chosen.
            if (seat.status == 2 && (seat.players[0] == null || seat.players[1] == null)) {
               vsPlayer = vsPlayer + " 對 " + "電腦";
            }

            String status = "";
            if (seat.status == 1) {
               status = "等待中";
            } else if (seat.status == 2) {
               status = "對奕中";
            }

            for(int i = 2; i < seat.seatIndexes.length; ++i) {
               if (seat.players[i] != null) {
                  observers.append("," + seat.players[i].tag);
               }
            }

            if (observers.length() > 0 && observers.charAt(0) == ',') {
               observers.deleteCharAt(0);
            }

            // New games go to the top of the table.
            this.tableModel.insertRow(0, new Object[]{Integer.toString(gameId & 127), vsPlayer, status, observers.toString()});
         }
      } else if (addedSeat.status == 0) {
         // Removal does not depend on game type; any status-0 seat loses its row.
         this.tableModel.removeRow(gameRow);
      } else if (isChineseChess) {
         // An existing row for another game type with a nonzero status is left unchanged.
         this.updateRow(gameRow, gameId);
      }

   }
}
