package game.cchess;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.core.MessageFactory;
import app.core.PackedData;

/**
 * The server's end of one client's connection on loopback port 7777, for tests: it writes packets
 * in the layouts the client reads and reads the client's messages in MessageFactory's layouts.
 */
final class TestServer {
	private ServerSocket listener;
	private DataInputStream in;
	private DataOutputStream out;

	TestServer() throws IOException {
		this.listener = new ServerSocket();
		this.listener.setReuseAddress(true);
		this.listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 7777));
	}

	/**
	 * Shows the main window and logs in through the login dialog as a member; the server greets
	 * with this id and accepts the login.
	 */
	ChatClientFrame login(String name, int id) throws Exception {
		ChatClientFrame frame = Ui.startLogin(name, false);
		Socket socket = this.listener.accept();
		socket.setSoTimeout(20000);
		this.in = new DataInputStream(socket.getInputStream());
		this.out = new DataOutputStream(socket.getOutputStream());
		send(0, id, "salt");
		next(1);
		send(1, (byte) 0);
		Ui.waitFor(() -> frame.session != null && frame.session.localPlayer != null && frame.boardPanel != null);
		return frame;
	}

	/**
	 * Room 1 with eight tables of two seats, named Hall and owned by admin.
	 */
	void sendRoom() throws IOException {
		sendPacked(98, 2, 1, 8, 2);
		sendPacked(98, 6, 1, "Hall", "", (byte) 0, "admin", (byte) 0);
	}

	/**
	 * 98/1: the player is in room 1.
	 */
	void sendPlayer(int id, String name) throws IOException {
		sendPacked(98, 1, (byte) 1, 1, id, name, (byte) 0, "", 1500, 0, "avatar", "1.1.01");
	}

	/**
	 * Type 5: the player sits at this seat of table 0 of room 1 (table id 128), a xiangqi table.
	 */
	void sendSeat(int seat, int id) throws IOException {
		send(5, 128, (byte) seat, (byte) 4, id);
	}

	/**
	 * Starts game 0 of the local player's table and returns its board.
	 */
	GameBoard startGame(ChatClientFrame frame) throws Exception {
		send(38, (byte) 0, 1500, 1500);
		Ui.waitFor(() -> frame.gameState != null && frame.gameState.moveStartTime != 0);
		return frame.gameState;
	}

	/**
	 * Writes the type, then each field: Byte, Short, Integer, Boolean, String (UTF) or byte[].
	 */
	synchronized void send(int type, Object... fields) throws IOException {
		this.out.writeInt(type);
		write(fields);
	}

	/**
	 * Writes more fields of the packet last sent, as send does.
	 */
	synchronized void write(Object... fields) throws IOException {
		for (Object field : fields) {
			if (field instanceof Byte) {
				this.out.writeByte((Byte) field);
			} else if (field instanceof Short) {
				this.out.writeShort((Short) field);
			} else if (field instanceof Integer) {
				this.out.writeInt((Integer) field);
			} else if (field instanceof Boolean) {
				this.out.writeBoolean((Boolean) field);
			} else if (field instanceof String) {
				this.out.writeUTF((String) field);
			} else {
				this.out.write((byte[]) field);
			}
		}
		this.out.flush();
	}

	/**
	 * A packed packet: type, short, sub-type, flag, then the Byte, Integer and String fields as
	 * PackedData's three lists, each list in the order given.
	 */
	synchronized void sendPacked(int type, int subType, Object... fields) throws IOException {
		// The server's packed packets have the layout of the client's.
		this.out.write(MessageFactory.createPacket(type, (byte) subType, (byte) 0, pack(fields)));
		this.out.flush();
	}

	/**
	 * PackedData of these fields: Byte, Integer and String go to its three lists, each in the
	 * order given.
	 */
	static PackedData pack(Object... fields) {
		PackedData data = new PackedData();
		for (Object field : fields) {
			if (field instanceof Byte) {
				data.writeByte((Byte) field);
			} else if (field instanceof Integer) {
				data.writeInt((Integer) field);
			} else {
				data.writeString((String) field);
			}
		}
		return data;
	}

	/**
	 * Reads the client's messages until one of this type, and returns its body.
	 */
	DataInputStream next(int wanted) throws IOException {
		while (true) {
			int type = this.in.readInt();
			byte[] body;
			switch (type) {
			case 1:
				body = new byte[0];
				this.in.readByte();
				this.in.readUTF();
				this.in.skipBytes(this.in.readShort() + 1);
				this.in.readUTF();
				this.in.readUTF();
				this.in.readUTF();
				break;
			case 3: case 4: case 7:
				body = new byte[0];
				break;
			case 5:
				body = new byte[7];
				break;
			case 6:
				this.in.readByte();
				body = this.in.readUTF().getBytes("UTF-8");
				break;
			case 39:
				body = new byte[11];
				break;
			default:
				body = new byte[this.in.readShort()];
			}
			this.in.readFully(body);
			if (type == wanted) {
				return new DataInputStream(new ByteArrayInputStream(body));
			}
		}
	}

	void close() throws IOException {
		this.listener.close();
	}
}
