/*
 * Shows the rooms as a list of small panels in the owner frame, with Join, Refresh and Cancel
 * buttons that are stored in the owner and handled by this dialog. Requests go out through the
 * owner's session as packets with code 1052: 5 asks for the room list and 7 joins the room whose
 * id was written. addRoom and clearRooms add and remove the list entries. The Join button is
 * recomputed on each selection change, after clearing, and after a join attempt.
 */
package game.cchess;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import app.core.MessageFactory;

public final class RoomListDialog extends JDialog implements ActionListener {
	private ChatClientFrame owner;
	private long lastRefresh;
	
	/**
	 * Builds the owner's room list and its buttons, with this dialog as their listener.
	 */
	RoomListDialog(ChatClientFrame owner) {
		super(owner, "房間列表");
		this.owner = owner;
		owner.roomListModel = new DefaultListModel();
		owner.roomList = new JList(owner.roomListModel);
		// Each entry is the panel that addRoom builds, shown as it is.
		owner.roomList.setCellRenderer((list, value, index, selected, focused) -> {
			JPanel room = (JPanel) value;
			room.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
			return room;
		});
		// Each selection change re-checks whether Join can be enabled.
		owner.roomList.addListSelectionListener(evt -> this.updateJoinButton());
		JPanel buttons = new JPanel();
		buttons.add(owner.roomListJoinButton = new JButton("加入"));
		buttons.add(owner.roomListRefreshButton = new JButton("更新"));
		buttons.add(owner.roomListCancelButton = new JButton("取消"));
		owner.roomListJoinButton.addActionListener(this);
		owner.roomListRefreshButton.addActionListener(this);
		owner.roomListCancelButton.addActionListener(this);
		this.add(new JScrollPane(owner.roomList), BorderLayout.CENTER);
		this.add(buttons, BorderLayout.SOUTH);
		this.setSize(300, 400);
		this.updateJoinButton();
	}
	
	static JButton getRefreshButton(RoomListDialog dialog) {
		return dialog.owner.roomListRefreshButton;
	}
	
	/**
	 * Returns false with nothing sent when no room is selected, when the local player already has
	 * a seat, or when the id can't be parsed. The id comes from the first label: "Room #12" splits
	 * on "#" into "Room " and "12", which gives 12. The outgoing buffer is then reset, the id is
	 * written into it and the packet is sent.
	 */
	private final boolean joinSelectedRoom() {
		JPanel room = (JPanel)this.owner.roomList.getSelectedValue();
		if (room == null) {
			return false;
		}
		if (this.owner.session.localPlayer.seat != null) {
			this.owner.appendError("Reject switching room: You are sitting in table.");
			return false;
		}
		
		int roomId;
		try {
			String str = ((JLabel)room.getComponent(0)).getText().split("#")[1];
			roomId = Integer.parseInt(str);
		} catch (Exception e) {
			return false;
		}
		
		this.owner.session.outgoingPacket.resetCounts();
		this.owner.session.outgoingPacket.writeInt(roomId);
		this.owner.session.send(MessageFactory.createPacket(
				1052,
				(byte) 7,
				(byte) -1,
				this.owner.session.outgoingPacket));
		
		return true;
	}
	
	final void markRefreshed() {
		this.lastRefresh = System.currentTimeMillis();
	}
	
	/**
	 * Each room becomes a one-column panel of three labels: "Room #id", the name followed by
	 * "(count/max)", and the attribute. joinSelectedRoom reads the id back from the first label.
	 */
	public final void addRoom(int id, String name, String attribute, int playerCount, int maxCount) {
		JPanel room = new JPanel(new GridLayout(0, 1));
		room.add(new JLabel("Room #" + Integer.toString(id)));
		JLabel lbl = new JLabel(name + " (" + playerCount + "/" + maxCount + ")");
		lbl.setFont(FontIndex.MAIN_FRAME_LABEL);
		room.add(lbl);
		lbl = new JLabel(attribute);
		lbl.setFont(FontIndex.MAIN_FRAME_LABEL);
		room.add(lbl);
		
		// Keep the list sorted by room name
		boolean t = false;
		String n;
		for (int i = 0; i < this.owner.roomListModel.size(); ++i) {
			n = ((JLabel)((JPanel)this.owner.roomListModel.get(i)).getComponent(1)).getText();
			if (n.compareTo(name) > 0) {
				this.owner.roomListModel.add(i, room);
				t = true;
				break;
			}
		}
		if (!t) {
			this.owner.roomListModel.addElement(room);
		}
	}
	
	/**
	 * Join disables its button and re-enables it only when nothing was sent. It then stamps the
	 * refresh time and queues RoomListRefreshTask to run updateJoinButton later on the event
	 * thread. Refresh disables its button, sends the list request and queues EnableButtonTask;
	 * Cancel only hides the dialog.
	 */
	@Override
	public final void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if (src == this.owner.roomListJoinButton) {
			this.owner.roomListJoinButton.setEnabled(false);
			if (!joinSelectedRoom()) {
				this.owner.roomListJoinButton.setEnabled(true);
			}
			this.markRefreshed();
			SwingUtilities.invokeLater(new RoomListRefreshTask(this));
		} else if (src == this.owner.roomListCancelButton) {
			this.setVisible(false);
		} else if (src == this.owner.roomListRefreshButton) {
			this.owner.roomListRefreshButton.setEnabled(false);
			this.requestRoomList();
			SwingUtilities.invokeLater(new EnableButtonTask(this));
		}
	}
	
	public final void clearRooms() {
		this.owner.roomListModel.clear();
		this.owner.roomList.clearSelection();
		this.updateJoinButton();
	}
	
	/**
	 * Nulls owner, so no method that uses owner may run afterwards.
	 */
	@Override
	public final void dispose() {
		this.owner = null;
		super.dispose();
	}
	
	/**
	 * Enables Join when a room is selected and at least zero milliseconds have passed since
	 * markRefreshed. lastRefresh starts at 0, so before any stamp the selection is all that
	 * counts.
	 */
	public final void updateJoinButton() {
		this.owner.roomListJoinButton.setEnabled(
				(this.owner.roomList.getSelectedValue() != null)
				&& (System.currentTimeMillis() - this.lastRefresh >= 0L));
	}
	
	/**
	 * Centres the dialog on the owner: with the owner at x 100 and width 800 and a dialog width of
	 * 300, x becomes 100 + (800 - 300) / 2 = 350. Showing the dialog with an empty list also sends
	 * a list request.
	 */
	@Override
	public final void setVisible(boolean isVisible) {
		if (isVisible) {
			Rectangle mainBound = this.owner.getBounds();
			Rectangle d = this.getBounds();
			this.setLocation(
				mainBound.x + (mainBound.width - d.width) / 2,
				mainBound.y + (mainBound.height - d.height) / 2);
			if (this.owner.roomListModel.isEmpty()) {
				this.requestRoomList();
			}
		}
		super.setVisible(isVisible);
	}
	
	/**
	 * Sends code 1052 with 5, with nothing written after resetCounts.
	 */
	public final void requestRoomList() {
		this.owner.session.outgoingPacket.resetCounts();
		this.owner.session.send(MessageFactory.createPacket(
				1052,
				(byte) 5,
				(byte) -1,
				this.owner.session.outgoingPacket));
	}
}
