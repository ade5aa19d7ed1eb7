/*
 * Handles mouse clicks on the lobby buttons and on the frame's player list, channel list and
 * prompt label, choosing the action by event source. A button action first checks that the button
 * is enabled, then either shows a dialog or sends a table message through frame.session. The new
 * game, cancel, join, watch and computer actions call disableAllButtons, so later clicks on those
 * buttons are ignored until something enables them again. Join and watch read the table number
 * from the selected row and refuse with an error message when the seat is unusable.
 */
package game.cchess;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

import app.core.MessageFactory;

final class ButtonListener extends MouseAdapter {
	/**
	 * Fields of the frame are read at each click, so the listener always sees their current
	 * values.
	 */
	private ChatClientFrame frame;	// ChatClientFrame 物件, 用來存取變數

	// 準備
	ButtonListener(final ChatClientFrame frame) {
	    super();
	    this.frame = frame;
	}

	// 處理 按鈕按下
	@Override
	public final void mouseClicked(final MouseEvent e) {
		Object source = e.getSource();

		if (frame.boardPanel != null)
		{
			if (source == frame.boardPanel.newGameButton)
			{
				if (frame.boardPanel.newGameButton.isEnabled())
				{
					frame.boardPanel.disableAllButtons();
					frame.boardPanel.mode = GameListPanel.MODE_WAITING;	// 等待
					// The third argument 4 matches the game type that marks a cchess table below.
					frame.session.send(MessageFactory.createTableMessage(-1, (byte) 2, (byte) 4, (byte) 0));
				}

				return;
			}
			else if (source == frame.boardPanel.cancelButton)
			{
				if (frame.boardPanel.cancelButton.isEnabled())
				{
					// Without a seat there is nothing to leave, so nothing is sent and the buttons
					// stay enabled.
					if (frame.session.localPlayer.seat == null)
					{
						return;
					}

					frame.boardPanel.disableAllButtons();
					frame.boardPanel.mode = GameListPanel.MODE_PLAYING;		// 遊戯中
					// The seat id is read under the seat's lock.
					synchronized (frame.session.localPlayer.seat)
					{
						frame.session.send(MessageFactory.createTableMessage(frame.session.localPlayer.seat.getSeatId(), (byte) -1, (byte) 0, (byte) 0));
					}
				}

				return;
			}
			else if (source == frame.boardPanel.joinButton)
			{
				if (!frame.boardPanel.joinButton.isEnabled())
				{
					return;
				}

				int rowSelected;

				// With no row selected the click does nothing.
				if ((rowSelected = frame.boardPanel.gameTable.getSelectedRow()) == -1)
				{
					return;
				}

				// Column 0 of the row must hold a String of digits; any other value throws from
				// the cast or from parseInt. The number is combined with the current room by
				// packWith to form the seat id.
				int seatId = frame.session.currentRoom.packWith(Integer.parseInt((String)frame.boardPanel.tableModel.getValueAt(rowSelected, 0)));

				if (frame.session.localPlayer.seat != null)
				{
					frame.appendError("Can't watch, please leave your current table first.");

					return;
				}

				Seat joinSeat;

				if ((joinSeat = frame.session.currentRoom.getSeat(seatId)) == null)
				{
					frame.appendError("No table selected.");

					return;
				}

				// Checks run in order: the seat must exist, status 0 (no game) and status 2 (in
				// progress) are refused, then the game type must be 4.
				if (joinSeat.status == 0)
				{
					frame.appendError("No game in the table.");

					return;
				}

				if (joinSeat.status == 2)
				{
					frame.appendError("Game is in progress.");

					return;
				}

				if (joinSeat.gameType != 4)
				{
					frame.appendError("Table is not playing cchess.");

					return;
				}

				// The last argument is 0 when players[0] is empty and 1 otherwise; watching sends
				// the reverse.
				if (joinSeat.players[0] == null)
				{
					frame.session.send(MessageFactory.createTableMessage(seatId, (byte) 0, (byte) 4, (byte) 0));
				}
				else
				{
					frame.session.send(MessageFactory.createTableMessage(seatId, (byte) 0, (byte) 4, (byte) 1));
				}

				frame.boardPanel.disableAllButtons();
			}
			else if (source == frame.boardPanel.inviteButton)
			{
				if (!frame.boardPanel.inviteButton.isEnabled())
				{
					return;
				}

				frame.showInviteDialog();
				frame.inviteDialog.setVisible(true);
			}
			else if (source == frame.boardPanel.watchButton)
			{
				if (!frame.boardPanel.watchButton.isEnabled())
				{
					return;
				}

				int rowSelected;

				if ((rowSelected = frame.boardPanel.gameTable.getSelectedRow()) == -1)
				{
					return;
				}

				int seatId = frame.session.currentRoom.packWith(Integer.parseInt((String)frame.boardPanel.tableModel.getValueAt(rowSelected, 0)));

				if (frame.session.localPlayer.seat != null)
				{
					frame.appendError("Can't watch, please leave your current table first.");

					return;
				}

				Seat watchSeat;

				if ((watchSeat = frame.session.currentRoom.getSeat(seatId)) == null)
				{
					frame.appendError("No table selected.");

					return;
				}
				// Unlike joining, a table with status 2 may be watched.
				if (watchSeat.status == 0)
				{
					frame.appendError("No game in the table.");

					return;
				}
				if (watchSeat.gameType != 4)
				{
					frame.appendError("Table not playing cchess.");

					return;
				}

				if (watchSeat.players[0] == null)
				{
					frame.session.send(MessageFactory.createTableMessage(seatId, (byte) 1, (byte) 4, (byte) 1));
				}
				else
				{
					frame.session.send(MessageFactory.createTableMessage(seatId, (byte) 1, (byte) 4, (byte) 0));
				}

				frame.boardPanel.disableAllButtons();
			}
			else if (source == frame.boardPanel.challengeComputerButton)
			{
				if (!frame.boardPanel.challengeComputerButton.isEnabled())
				{
					return;
				}

				// A player who already holds a seat cannot start a computer game; the click is
				// ignored.
				if (frame.session.localPlayer.seat != null)
				{
					return;
				}

				Object[] options =
				{
					"Yes, please", "No, thanks", "No eggs, no ham!"
				};

				int i;

				// The dialog returns 0 for red, 1 for black, or -1 when closed, which cancels with
				// the buttons untouched.
				if ((i = JOptionPane.showOptionDialog(frame, "請選擇己方顏色.", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,null, new Object[]{"紅 (先手)", "黑 (後手)"}, options[2])) == -1)
				{
					return;
				}

				frame.boardPanel.disableAllButtons();
				frame.boardPanel.mode = GameListPanel.MODE_SPECTATING;	// 觀戦
				int seatIndex;

				synchronized (frame.session.currentRoom.seats)
				{
					for (seatIndex = 0; seatIndex < (frame.session.currentRoom.seats == null ? 0 : frame.session.currentRoom.seats.length); seatIndex++)
					{
						Seat s = frame.session.currentRoom.getSeat(seatIndex);
						synchronized (s)
						{
							// Takes the first seat with status 0; the last argument is 1 - i, so
							// picking red (0) sends 1 and black sends 0, and robotSeatId keeps the
							// seat used.
							if (s.status == 0)
							{
								frame.session.send(MessageFactory.createTableMessage(s.getSeatId(), (byte) 0, (byte) 4, (byte) (1 - i)));
								frame.boardPanel.robotSeatId = s.getSeatId();

								break;
							}
						}
					}
				}

				// With no free table nothing was sent, so the buttons come back.
				if (seatIndex == frame.session.currentRoom.seats.length)
				{
					frame.boardPanel.mode = GameListPanel.MODE_NONE;
					frame.boardPanel.updateButtons();
				}
			}
		}

		// These checks run whether or not boardPanel exists.
		if (source == frame.playerList)
		{
			frame.openPrivateChat();

			return;
		}

		if (source == frame.channelList)
		{
			frame.selectChannel();

			return;
		}

		if (source == frame.promptLabel)
		{
			frame.resetChatTarget();

			return;
		}
	}
}
