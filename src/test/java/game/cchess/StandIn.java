package game.cchess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;

import app.core.MessageFactory;
import app.core.PackedData;

/**
 * Runs the stand-in game server of stubs/ as the README starts it, with root as its admin.
 */
final class StandIn {
	private static Process server;

	static void start() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "stubs/GameServer.java",
			"-Admins", "root").redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
		Ui.waitFor(() -> {
			if (!server.isAlive()) {
				throw new IOException("the stand-in stopped; see target/stand-in.log");
			}
			try (Socket probe = new Socket("127.0.0.1", 7777)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	static void stop() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/**
	 * A second player: a plain socket that logs in and speaks MessageFactory's messages.
	 */
	static final class Peer {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		final int id;
		/**
		 * The type of the packet that next returned last.
		 */
		int type;

		Peer(String name) throws IOException {
			this.socket = new Socket("127.0.0.1", 7777);
			this.socket.setSoTimeout(20000);
			this.in = new DataInputStream(this.socket.getInputStream());
			this.out = new DataOutputStream(this.socket.getOutputStream());
			this.in.readInt();
			this.id = this.in.readInt();
			this.in.readUTF();
			send(MessageFactory.createLogin((byte) 1, name, new byte[20], (byte) 0, "peer", "1", "-"));
			if (next(1).readByte() != 0) {
				throw new IOException("login refused");
			}
		}

		void send(byte[] message) throws IOException {
			this.out.write(message);
			this.out.flush();
		}

		/**
		 * A packed message of the given fields, as TestServer.pack lists them.
		 */
		void sendPacked(int type, int subType, Object... fields) throws IOException {
			send(MessageFactory.createPacket(type, (byte) subType, (byte) 0, TestServer.pack(fields)));
		}

		/**
		 * Switches to this room and waits until the stand-in has put him there.
		 */
		void enter(int room) throws IOException {
			sendPacked(1052, 7, room);
			while (nextPacked(98, 2).ints[0] != room) {
				// the entry to the room before
			}
		}

		/**
		 * Reads server packets until one of these types and returns its body; a packed body starts
		 * with its sub-type and flag.
		 */
		DataInputStream next(int... wanted) throws IOException {
			while (true) {
				int type = this.in.readInt();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream body = new DataOutputStream(bytes);
				if (type == 0 || type == 6) {
					if (type == 6) {
						body.writeByte(this.in.readByte());
					}
					body.writeInt(this.in.readInt());
					body.writeUTF(this.in.readUTF());
				} else {
					int length;
					switch (type) {
					case 1: length = 1; break;
					case 3: length = 8; break;
					case 5: case 27: length = 10; break;
					case 24: case 25: length = 4; break;
					case 38: length = 9; break;
					case 39: length = 11; break;
					case 40: length = 53; break;
					default: length = this.in.readShort();
					}
					byte[] fixed = new byte[length];
					this.in.readFully(fixed);
					body.write(fixed);
				}
				for (int one : wanted) {
					if (type == one) {
						this.type = type;
						return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
					}
				}
			}
		}

		/**
		 * The next packed packet of this type and sub-type, its lists ready to read.
		 */
		PackedData nextPacked(int type, int subType) throws IOException {
			while (true) {
				DataInputStream body = next(type);
				byte sub = body.readByte();
				body.readByte();
				PackedData data = new PackedData();
				data.readFrom(body);
				data.rewind();
				if (sub == subType) {
					return data;
				}
			}
		}

		void close() throws IOException {
			this.socket.close();
		}
	}
}
