package game.cchess;

import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import core.MessageFactory;

public final class RoomListDialog extends JDialog implements ActionListener {
	private ChatClientFrame owner;
	private long lastRefresh;
	
	/**
	 * Returns false with no selection, while seated, or if the label can't be parsed. True only
	 * means the request was sent.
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
			// Relies on the "Room #<id>" text built in addRoom; changing one format breaks the
			// other.
			String str = ((JLabel)room.getComponent(0)).getText().split("#")[1];
			roomId = Integer.parseInt(str);
		} catch (Exception e) {
			return false;
		}
		
		// The outgoing buffer is shared, so it is cleared before the room id is written.
		this.owner.session.outgoingPacket.clear();
		this.owner.session.outgoingPacket.writeInt(roomId);
		this.owner.session.send(MessageFactory.create(
				1052,
				(byte) 7,
				(byte) -1,
				this.owner.session.outgoingPacket));
		
		return true;
	}
	
	final void markRefreshed() {
		this.lastRefresh = System.currentTimeMillis();
	}
	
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
	
	@Override
	public final void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if (src == this.owner.roomListJoinButton) {
			// The button is disabled during the attempt and re-enabled at once only on local
			// failure; the scheduled task then re-checks it.
			this.owner.roomListJoinButton.setEnabled(false);
			if (!joinSelectedRoom()) {
				this.owner.roomListJoinButton.setEnabled(true);
			}
			this.markRefreshed();
			new Timer().schedule(new RoomListRefreshTask(this), 0L);
		} else if (src == this.owner.roomListCancelButton) {
			this.setVisible(false);
		} else if (src == this.owner.roomListRefreshButton) {
			this.owner.roomListRefreshButton.setEnabled(false);
			this.requestRoomList();
			new Timer().schedule(new EnableButtonTask(this), 0L);
		}
	}
	
	public final void clearRooms() {
		this.owner.roomListModel.clear();
		this.owner.roomList.clearSelection();
		this.updateJoinButton();
	}
	
	@Override
	public final void dispose() {
		// Any later call that reaches owner will fail, so nothing may be called after dispose.
		this.owner = null;
		super.dispose();
	}
	
	/**
	 * Enabled only with a selection; the time condition holds whenever lastRefresh is not later
	 * than now.
	 */
	public final void updateJoinButton() {
		this.owner.roomListJoinButton.setEnabled(
				(this.owner.roomList.getSelectedValue() != null)
				&& (System.currentTimeMillis() - this.lastRefresh >= 0L));
	}
	
	@Override
	public final void setVisible(boolean isVisible) {
		if (isVisible) {
			Rectangle mainBound = this.owner.getBounds();
			Rectangle d = this.getBounds();
			// Centers over the owner each time: owner x 100, width 800 and dialog width 300 give x
			// = 100 + 250 = 350.
			this.setLocation(
				mainBound.x + (mainBound.width - d.width) / 2,
				mainBound.y + (mainBound.height - d.height) / 2);
			// The list is requested on show only when it is empty.
			if (this.owner.roomListModel.isEmpty()) {
				this.requestRoomList();
			}
		}
		super.setVisible(isVisible);
	}
	
	public final void requestRoomList() {
		this.owner.session.outgoingPacket.clear();
		this.owner.session.send(MessageFactory.create(
				1052,
				(byte) 5,
				(byte) -1,
				this.owner.session.outgoingPacket));
	}
}
