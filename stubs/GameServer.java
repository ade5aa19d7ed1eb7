/*
 * A STAND-IN for the game server, which is not part of this project and can't be had here. It is
 * not the real server: it keeps players, rooms, tables and chat channels in memory and answers
 * from what the clients send, in the layouts that ServerConnection, ChatHandler and GameBoard
 * read, so that the client's jobs run on this machine's loopback. No accounts: a member logs in
 * under any name not online with any password.
 *
 *   mvn -q compile && java -cp target/classes stubs/GameServer.java [-Admins name,name]
 *
 * Port 7777 takes the clients; port 80 (or -HttpPort) serves a blank placeholder image for every
 * smiley under /game/graphics/. Names given with -Admins get flags 100 (world chat, /chatwho).
 */

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import app.core.MessageFactory;
import app.core.PackedData;

public class GameServer {
	static final List<Room> rooms = new ArrayList<>();
	static final Map<Integer, Client> online = new LinkedHashMap<>();
	static final Map<String, Channel> channels = new LinkedHashMap<>();
	static final Set<String> admins = new HashSet<>();
	static int nextId = 1;
	static int nextChannelId = 1;

	public static void main(String[] args) throws Exception {
		String names = option(args, "Admins", "");
		admins.addAll(Arrays.asList(names.split(",")));
		rooms.add(new Room(1, "Hall", 50));
		rooms.add(new Room(2, "Garden", 50));
		rooms.add(new Room(3, "Study", 2));
		startHttp(Integer.parseInt(option(args, "HttpPort", "80")));
		ServerSocket listener = new ServerSocket(7777, 50, InetAddress.getLoopbackAddress());
		System.out.println("Stand-in game server on 127.0.0.1:7777");
		while (true) {
			new Client(listener.accept()).start();
		}
	}

	static String option(String[] args, String name, String otherwise) {
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("-" + name)) {
				return args[i + 1];
			}
		}
		return otherwise;
	}

	static void startHttp(int port) {
		try {
			BufferedImage blank = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			Graphics graphics = blank.getGraphics();
			graphics.setColor(Color.LIGHT_GRAY);
			graphics.fillRect(0, 0, 16, 16);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(blank, "png", png);
			byte[] image = png.toByteArray();
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			http.createContext("/game/graphics/", exchange -> {
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				exchange.sendResponseHeaders(200, image.length);
				exchange.getResponseBody().write(image);
				exchange.close();
			});
			http.start();
		} catch (IOException e) {
			System.out.println("No smiley images on port " + port + ": " + e);
		}
	}

	/**
	 * A packet: the type, then each field: Byte, Short, Integer, Boolean, String (UTF) or byte[].
	 */
	static byte[] packet(int type, Object... fields) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(type);
			for (Object field : fields) {
				if (field instanceof Byte) {
					out.writeByte((Byte) field);
				} else if (field instanceof Short) {
					out.writeShort((Short) field);
				} else if (field instanceof Integer) {
					out.writeInt((Integer) field);
				} else if (field instanceof Boolean) {
					out.writeBoolean((Boolean) field);
				} else if (field instanceof String) {
					out.writeUTF((String) field);
				} else {
					out.write((byte[]) field);
				}
			}
		} catch (IOException e) {
		}
		return bytes.toByteArray();
	}

	/**
	 * A packed packet, laid out as the client's packed messages: the Byte, Integer and String
	 * fields go to PackedData's three lists, each in the order given.
	 */
	static byte[] packed(int type, int subType, Object... fields) {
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
		return MessageFactory.createPacket(type, (byte) subType, (byte) 0, data);
	}

	static Client byName(String name) {
		for (Client client : online.values()) {
			if (client.name.equals(name)) {
				return client;
			}
		}
		return null;
	}

	static final class Room {
		final int id;
		final String name;
		final String owner = "admin";
		final int capacity;
		final List<Client> players = new ArrayList<>();
		final Table[] tables = new Table[8];

		Room(int id, String name, int capacity) {
			this.id = id;
			this.name = name;
			this.capacity = capacity;
			for (int i = 0; i < this.tables.length; i++) {
				this.tables[i] = new Table(this, id << 7 | i);
			}
		}

		void sendAll(byte[] packet) {
			for (Client player : this.players) {
				player.send(packet);
			}
		}
	}

	static final class Channel {
		final int id = nextChannelId++;
		final String name;
		final String password;
		/**
		 * The first member owns the channel.
		 */
		final List<Client> members = new ArrayList<>();

		Channel(String name, String password) {
			this.name = name;
			this.password = password;
		}
	}

	/**
	 * A table: seats 0 and 1 are the players, 2 to 11 the watchers.
	 */
	static final class Table {
		static final byte[] START = { 4, 0, 8, 1, 7, 19, 25, 3, 5, 2, 6, 27, 29, 31, 33, 35,
			85, 81, 89, 82, 88, 64, 70, 84, 86, 83, 87, 54, 56, 58, 60, 62 };
		final Room room;
		final int id;
		final Client[] seats = new Client[12];
		final boolean[] ready = new boolean[2];
		byte gameType = 4;
		int gameNo = -1;
		boolean busy;
		byte turn;
		byte[] squares;
		final int[] gameTime = new int[2];
		final int[] totalTime = new int[2];
		final byte[] wins = new byte[3];

		Table(Room room, int id) {
			this.room = room;
			this.id = id;
		}

		boolean empty() {
			return this.seats[0] == null && this.seats[1] == null;
		}

		void sendAll(byte[] packet) {
			for (Client client : this.seats) {
				if (client != null) {
					client.send(packet);
				}
			}
		}

		/**
		 * Starts the next game once every seated player is ready; seat 1 is red in even games.
		 */
		void startIfReady() {
			for (int seat = 0; seat < 2; seat++) {
				if (this.seats[seat] != null && !this.ready[seat]) {
					return;
				}
			}
			this.gameNo++;
			this.busy = true;
			this.turn = (byte) ((this.gameNo + 1) % 2);
			this.squares = START.clone();
			this.gameTime[0] = this.gameTime[1] = 0;
			this.room.sendAll(packet(24, this.id));
			sendAll(packet(38, (byte) this.gameNo, 1500, 1500));
		}

		/**
		 * Follows a relayed game message: a move, or a result (from holds the result: 0 draw, 1 the
		 * sender's side wins, 2 the other side wins) that ends the game and starts the next.
		 */
		void follow(byte[] message) {
			byte side = message[1], action = message[2], piece = message[3], from = message[4], to = message[5], captured = message[6];
			if (action == 0) {
				int seconds = (message[7] & 0xff) << 24 | (message[8] & 0xff) << 16 | (message[9] & 0xff) << 8 | message[10] & 0xff;
				if (captured >= 0) {
					this.squares[captured] = -1;
				}
				this.squares[piece] = to;
				this.gameTime[this.turn] += seconds;
				this.totalTime[this.turn] += seconds;
				this.turn = (byte) (1 - this.turn);
			} else if (action == 1 && this.busy) {
				this.wins[from == 0 ? 2 : from == 1 ? side : 1 - side]++;
				this.busy = false;
				startIfReady();
			}
		}

		byte[] state() {
			return packet(40, (byte) this.gameNo, this.turn, this.squares, this.gameTime[0], this.gameTime[1],
				this.totalTime[0], this.totalTime[1], this.wins);
		}
	}

	static final class Client extends Thread {
		final Socket socket;
		final int id;
		DataInputStream in;
		DataOutputStream out;
		String name;
		short flags;
		Room room;
		Table table;
		int seat = -1;
		final Set<Integer> ignored = new HashSet<>();

		Client(Socket socket) {
			this.socket = socket;
			synchronized (GameServer.class) {
				this.id = nextId++;
			}
		}

		void send(byte[] packet) {
			synchronized (this.socket) {
				try {
					this.out.write(packet);
					this.out.flush();
				} catch (IOException e) {
				}
			}
		}

		@Override
		public void run() {
			int reason = 1;
			try {
				this.in = new DataInputStream(this.socket.getInputStream());
				this.out = new DataOutputStream(this.socket.getOutputStream());
				send(packet(0, this.id, Long.toHexString(System.nanoTime())));
				while (true) {
					int type = this.in.readInt();
					if (type == 3) {
						reason = 0;
						break;
					}
					read(type);
				}
			} catch (IOException e) {
			}
			synchronized (GameServer.class) {
				leave(reason);
			}
			try {
				this.socket.close();
			} catch (IOException e) {
			}
		}

		/**
		 * Reads one message of the layouts MessageFactory writes, then handles it under the
		 * server's lock.
		 */
		void read(int type) throws IOException {
			if (type == 1) {
				byte kind = this.in.readByte();
				String typed = this.in.readUTF();
				this.in.readFully(new byte[this.in.readShort() + 1]);
				this.in.readUTF();
				this.in.readUTF();
				this.in.readUTF();
				synchronized (GameServer.class) {
					login(kind, typed);
				}
				return;
			}
			byte[] body;
			if (type == 4 || type == 7) {
				body = new byte[0];
			} else if (type == 5) {
				body = new byte[7];
			} else if (type == 6) {
				byte channel = this.in.readByte();
				String text = this.in.readUTF();
				synchronized (GameServer.class) {
					if (this.name != null) {
						text(channel, text);
					}
				}
				return;
			} else if (type == 39) {
				body = new byte[11];
			} else {
				body = new byte[this.in.readShort()];
			}
			this.in.readFully(body);
			DataInputStream message = new DataInputStream(new ByteArrayInputStream(body));
			synchronized (GameServer.class) {
				if (this.name == null) {
					return;
				}
				if (type == 5) {
					table(message.readInt(), message.readByte(), message.readByte(), message.readByte());
				} else if (type == 7) {
					ready();
				} else if (type == 39) {
					game(body);
				} else if (type != 4) {
					byte subType = message.readByte();
					message.readByte();
					PackedData data = new PackedData();
					data.readFrom(message);
					data.rewind();
					packedMessage(type, subType, data);
				}
			}
		}

		void login(byte kind, String typed) {
			String wanted = kind == 2 ? "Guest" + this.id : typed.trim();
			if (this.name != null || byName(wanted) != null) {
				send(packet(1, (byte) 1));
				return;
			}
			this.name = wanted;
			this.flags = (short) (admins.contains(wanted) ? 100 : 0);
			online.put(this.id, this);
			send(packet(1, (byte) 0));
			send(packed(82, 0, (byte) 1, (byte) 0, 12, 0, "default", "#000000", "#00FF00", "#FFFF00", "#99FFFF", "#00BFF3", "#FF0000"));
			enter(rooms.get(0));
		}

		/**
		 * 98/1 for a player of this room.
		 */
		byte[] entry(Client player, boolean announce) {
			return packed(98, 1, (byte) (announce ? 1 : 0), this.room.id, player.id, player.name, (byte) 0, "", 1500,
				(int) player.flags, "", "");
		}

		/**
		 * The room, its players with this one last, his profile to all of them, and the tables in
		 * use.
		 */
		void enter(Room room) {
			this.room = room;
			send(packed(98, 2, room.id, room.tables.length, room.capacity));
			send(packed(98, 6, room.id, room.name, "", (byte) 0, room.owner, (byte) 0));
			for (Client player : room.players) {
				send(entry(player, false));
				player.send(entry(this, true));
			}
			room.players.add(this);
			send(entry(this, false));
			long now = System.currentTimeMillis();
			room.sendAll(packed(92, 0, this.id, this.name, (byte) 0, (int) (now >>> 32), (int) now, 1500,
				this.flags > 99 ? "Admin" : "Member", this.name + "@localhost"));
			for (Table table : room.tables) {
				for (int seat = 0; seat < table.seats.length; seat++) {
					Client player = table.seats[seat];
					if (player != null && seat < 2) {
						send(packet(5, table.id, (byte) seat, table.gameType, player.id));
					} else if (player != null) {
						send(packet(27, table.id, (byte) seat, (byte) 0, player.id));
					}
				}
				if (table.busy) {
					send(packet(24, table.id));
				}
			}
		}

		void leave(int reason) {
			if (this.name == null) {
				return;
			}
			leaveTable();
			for (Channel channel : new ArrayList<>(channels.values())) {
				if (channel.members.contains(this)) {
					leaveChannel(channel);
				}
			}
			this.room.players.remove(this);
			online.remove(this.id);
			for (Client client : online.values()) {
				client.send(packet(3, this.id, reason));
			}
		}

		void text(byte channel, String text) {
			if (channel == 4) {
				this.room.sendAll(packet(6, (byte) 4, this.id, text));
			} else if (channel == 1 && this.table != null) {
				this.table.sendAll(packet(6, (byte) 1, this.id, text));
			} else if (channel == 0 && this.flags > 99 && text.startsWith("/text ")) {
				for (Client client : online.values()) {
					client.send(packet(6, (byte) 2, this.id, text.substring(6)));
				}
			}
		}

		void packedMessage(int type, byte subType, PackedData data) {
			if (type == 38) {
				chat(subType, data);
			} else if (type == 43) {
				invite(data);
			} else if (type == 44) {
				answer(subType, data);
			} else if (type == 1052 && subType == 5) {
				List<Object> fields = new ArrayList<>();
				fields.add(rooms.size());
				for (Room room : rooms) {
					fields.addAll(Arrays.asList(room.id, room.players.size(), room.capacity, room.name, room.owner));
				}
				send(packed(98, 5, fields.toArray()));
			} else if (type == 1052 && subType == 7) {
				switchRoom(data.readInt());
			}
		}

		void switchRoom(int roomId) {
			Room target = null;
			for (Room room : rooms) {
				if (room.id == roomId && room != this.room) {
					target = room;
				}
			}
			String refused = target == null ? "No such room." : this.table != null ? "You are sitting in table."
				: target.players.size() >= target.capacity ? "Room is full." : null;
			if (refused != null) {
				send(packed(98, 8, roomId, (byte) 0, refused));
				return;
			}
			this.room.players.remove(this);
			this.room.sendAll(packed(98, 3, this.room.id, this.id));
			enter(target);
		}

		void chat(byte subType, PackedData data) {
			if (subType == 1) {
				data.readInt();
				joinChannel(data.readString(), data.readString());
			} else if (subType == 4) {
				data.readInt();
				Channel channel = channels.get(data.readString());
				if (channel == null || !channel.members.contains(this)) {
					send(packed(81, 2, "You are not in that channel."));
				} else {
					leaveChannel(channel);
				}
			} else if (subType == 6) {
				Channel channel = channelById(data.readInt());
				data.readInt();
				if (channel == null || !channel.members.contains(this)) {
					send(packed(81, 2, "You are not in that channel."));
					return;
				}
				byte[] message = packed(81, 6, channel.id, this.id, this.name, data.readString());
				for (Client member : channel.members) {
					member.send(message);
				}
			} else if (subType == 7) {
				Channel channel = channelById(data.readInt());
				Client invitee = online.get(data.readInt());
				if (channel == null || invitee == null || channel.members.contains(invitee)) {
					send(packed(81, 2, "Can't invite that player."));
				} else {
					invitee.send(packed(81, 7, channel.id, this.id, channel.name, channel.password, this.name));
				}
			} else if (subType == 8) {
				int channelId = data.readInt();
				Client inviter = online.get(data.readInt());
				if (inviter != null) {
					inviter.send(packed(81, 8, this.id, channelId, data.readString()));
				}
			} else if (subType == 9) {
				data.readInt();
				Client receiver = byName(data.readString());
				if (receiver == null) {
					send(packed(81, 2, "No such player online."));
					return;
				}
				byte[] whisper = packed(81, 9, this.id, receiver.id, this.name, receiver.name, data.readString());
				receiver.send(whisper);
				send(whisper);
			} else if (subType == 11 && this.flags > 10) {
				send(packed(81, 11, channels.keySet().toArray()));
			}
		}

		Channel channelById(int id) {
			for (Channel channel : channels.values()) {
				if (channel.id == id) {
					return channel;
				}
			}
			return null;
		}

		void joinChannel(String name, String password) {
			Channel channel = channels.get(name);
			if (channel == null) {
				channels.put(name, channel = new Channel(name, password));
			} else if (channel.members.contains(this)) {
				send(packed(81, 2, "Already joined channel!"));
				return;
			} else if (!channel.password.equals(password)) {
				send(packed(81, 12, "Wrong password.", name));
				return;
			}
			channel.members.add(this);
			byte[] joined = packed(81, 3, channel.id, this.id, name, this.name, (byte) 0);
			List<Object> members = new ArrayList<>();
			Client owner = channel.members.get(0);
			members.addAll(Arrays.asList(channel.id, "", owner.id, owner.name, channel.members.size()));
			for (Client member : channel.members) {
				member.send(joined);
				members.add(member.id);
				members.add(member.name);
			}
			send(packed(81, 10, members.toArray()));
		}

		/**
		 * 81/5 to the members and the leaver, naming the owner after: the next member when the
		 * owner leaves.
		 */
		void leaveChannel(Channel channel) {
			channel.members.remove(this);
			Client owner = channel.members.isEmpty() ? this : channel.members.get(0);
			byte[] left = packed(81, 5, channel.id, this.id, owner.id, channel.name, owner.name);
			send(left);
			for (Client member : channel.members) {
				member.send(left);
			}
			if (channel.members.isEmpty()) {
				channels.remove(channel.name);
			}
		}

		Table tableById(int id) {
			for (Table table : this.room.tables) {
				if (table.id == id) {
					return table;
				}
			}
			return null;
		}

		/**
		 * A table message: -1 leaves, 0 sits at the seat given, 1 watches that seat's game, 2
		 * opens a table at its seat 0.
		 */
		void table(int tableId, byte action, byte gameType, byte seat) {
			if (action == -1) {
				leaveTable();
				return;
			}
			Table table = action == 2 ? null : tableById(tableId);
			for (int i = 0; action == 2 && table == null && i < this.room.tables.length; i++) {
				if (Arrays.stream(this.room.tables[i].seats).allMatch(player -> player == null)) {
					table = this.room.tables[i];
				}
			}
			if (this.table != null || table == null || seat < 0 || seat > 1 || (action != 1 && (table.busy || table.seats[seat] != null))
					|| (action == 1 && !table.busy)) {
				send(packet(6, (byte) 5, -1, "Table not available."));
				return;
			}
			if (action == 1) {
				for (int slot = 2; slot < table.seats.length; slot++) {
					if (table.seats[slot] == null) {
						sit(table, slot);
						this.room.sendAll(packet(27, table.id, (byte) slot, seat, this.id));
						send(packet(38, (byte) table.gameNo, 1500, 1500));
						send(table.state());
						return;
					}
				}
				return;
			}
			if (table.empty()) {
				table.gameType = gameType;
			}
			sit(table, action == 2 ? 0 : seat);
			this.room.sendAll(packet(5, table.id, (byte) this.seat, table.gameType, this.id));
		}

		void sit(Table table, int seat) {
			this.table = table;
			this.seat = seat;
			table.seats[seat] = this;
		}

		/**
		 * A player's leaving ends the game and unseats the watchers; the last player's leaving frees
		 * the table.
		 */
		void leaveTable() {
			Table table = this.table;
			if (table == null) {
				return;
			}
			this.room.sendAll(packet(5, table.id, (byte) this.seat, table.gameType, -1));
			table.seats[this.seat] = null;
			this.table = null;
			if (this.seat < 2) {
				if (table.busy) {
					this.room.sendAll(packet(25, table.id));
				}
				table.busy = false;
				table.ready[0] = table.ready[1] = false;
				for (int slot = 2; slot < table.seats.length; slot++) {
					if (table.seats[slot] != null) {
						table.seats[slot].leaveTable();
					}
				}
			}
			if (table.empty()) {
				table.gameNo = -1;
				table.totalTime[0] = table.totalTime[1] = 0;
				Arrays.fill(table.wins, (byte) 0);
			}
			this.seat = -1;
		}

		void ready() {
			if (this.table != null && this.seat < 2 && !this.table.busy) {
				this.table.ready[this.seat] = true;
				this.table.startIfReady();
			}
		}

		/**
		 * A player's game message goes unchanged to the table's players and watchers, but for a
		 * result, which only the server takes.
		 */
		void game(byte[] message) {
			if (this.table != null && this.seat < 2 && this.table.busy) {
				if (message[2] != 1) {
					this.table.sendAll(packet(39, message));
				}
				this.table.follow(message);
			}
		}

		/**
		 * 43 (game type, inviter, invitee) reaches the invitee as 88 unless he ignores the inviter.
		 */
		void invite(PackedData data) {
			byte gameType = (byte) data.readInt();
			data.readInt();
			Client invitee = online.get(data.readInt());
			if (invitee != null && !invitee.ignored.contains(this.id)) {
				invitee.send(packed(88, 0, gameType, this.id, invitee.id));
			}
		}

		/**
		 * The invitee's answer (0 accept, 1 reject, 2 ignore, 10 error) goes back as 89; on accept he
		 * sits at the inviter's table.
		 */
		void answer(byte subType, PackedData data) {
			Client inviter = online.get(data.ints[0]);
			if (inviter == null) {
				return;
			}
			if (subType == 2) {
				this.ignored.add(inviter.id);
			}
			inviter.send(MessageFactory.createPacket(89, subType, (byte) 0, data));
			Table table = inviter.table;
			if (subType == 0 && table != null && this.table == null && !table.busy) {
				for (byte seat = 0; seat < 2; seat++) {
					if (table.seats[seat] == null) {
						table(table.id, (byte) 0, table.gameType, seat);
						return;
					}
				}
			}
		}
	}
}
