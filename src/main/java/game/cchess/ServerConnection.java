/*
 * Keeps the client's one socket to the game server and turns each incoming packet into changes to
 * players, tables, the current room and the window. connect opens the socket on port 7777 and
 * starts a reader thread that runs run. run reads an int packet type and dispatches on it: room
 * subpackets under type 98 go through handleRoomPacket, and type 81 payloads go to chatHandler.
 * send is synchronized so whole messages from different threads do not interleave. The successful
 * login case creates localPlayer, which most later handlers dereference, and starts the ping
 * thread. disconnect tears everything down, and the reader loop ends on a read failure, an unknown
 * type, or when thread no longer refers to the running reader.
 */
package game.cchess;

import java.awt.Font;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import app.core.GameConfig;
import app.core.MessageFactory;
import app.core.PackedData;
import app.core.TimedOptionPane;
import app.core.Utils;

final class ServerConnection implements Runnable {
    ChatClientFrame       window;
    private Socket    socket        = null;
    DataInputStream  input         = null;
    private DataOutputStream output        = null;
    /**
     * The reader thread. run loops only while this still refers to the running thread, so clearing
     * it, as send does on a write failure, ends the loop after the current packet.
     */
    private Thread    thread        = null;
    private PingThread pingThread;
    Player           localPlayer   = null;
    SeatRegistry    currentRoom     = null;
    /**
     * Set by packet type 0, which comes before the login result. A successful login then copies it
     * into the new localPlayer.
     */
    int              localPlayerId  ;
    /**
     * Text received with packet type 0.
     */
    String serverMessage = null;
    boolean          initialized;
    boolean          lobbyMode     = false;
    /**
     * Set true only after connect has started the reader thread.
     */
    boolean          connected;
    /**
     * The player whispered to and the chat channel spoken in; both hold -1 while none is chosen.
     */
    int              whisperTargetId = -1;
    int              chatChannelId   = -1;
    /**
     * Receives the payload of packet type 81. disconnect clears its client back-reference and then
     * drops it.
     */
    ChatHandler    chatHandler     = new ChatHandler(this);
    /**
     * Tags of players whose invitations are dropped without a reply. It is null until the first
     * successful login, reused and cleared on later logins, and cleared by disconnect.
     */
    private LinkedList      ignoredPlayers = null;
    /**
     * Shared buffer for the structured payloads of packet types 85, 88, 89, 92 and 98. Type 88
     * also writes a reason string into it and sends it back as the reply.
     */
    private PackedData       packetReader   = new PackedData(80, 80, 80);
    PackedData       outgoingPacket = new PackedData(80, 80, 80);

    ServerConnection(ChatClientFrame window) {
        this.window = window;
        this.initialized = false;
        this.connected = false;
    }

    /**
     * Returns false and leaves connected false if the socket cannot be opened or its streams
     * cannot be obtained. The reader thread is started before connected is set, so run may already
     * be reading when the caller sees true.
     */
    final boolean connect() {
        try {
            this.socket = new Socket(Settings.homeUrl, 7777);
        } catch (Exception ex) {
            // Any exception counts as failure here, including a host name that cannot be resolved.
            return false;
        }

        try {
            this.input = new DataInputStream(this.socket.getInputStream());
            this.output = new DataOutputStream(this.socket.getOutputStream());
        } catch (IOException ex) {
            try {
                // The socket already opened is closed so a half-built connection does not stay
                // open. A failing close is ignored because false is returned anyway.
                this.socket.close();
            } catch (Exception ex2) {
            }

            return false;
        }

        // thread is assigned before start. Otherwise run could compare its own thread against null
        // and exit at once.
        this.thread = new Thread(this);
        this.thread.start();
        this.connected = true;
        return true;
    }

    /**
     * Detaches the chat handler and ping thread first. It then sends a logout message while output
     * is still open, and only after that closes input, output and socket, each in its own try so
     * one failing close does not skip the rest. Closing the socket's input makes a read blocked in
     * run throw an IOException, which ends the reader loop. A second call finds the streams null
     * and sends nothing.
     */
    final void disconnect() {
        if (this.chatHandler != null) {
            this.chatHandler.client = null;
        }

        this.chatHandler = null;
        if (this.ignoredPlayers != null) {
            this.ignoredPlayers.clear();
        }

        if (this.pingThread != null) {
            // The ping thread's handler reference is cleared before shutdown is requested.
            this.pingThread.handler = null;
            this.pingThread.shutdown();
        }

        this.pingThread = null;
        if (this.output != null) {
            // send catches its own IOException, so a dead connection here does not stop the closes
            // below.
            this.send(MessageFactory.createLogoutMessage());
        }

        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (IOException ex) {
        }

        try {
            if (this.output != null) {
                this.output.close();
            }
        } catch (IOException ex) {
        }

        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException ex) {
        }

        this.input = null;
        this.output = null;
        this.socket = null;
    }

    /**
     * Bounds check used before array accesses driven by packet data. run catches only IOException,
     * so an out-of-range index would end the reader thread without queuing UpdateTask. For
     * example, isIndex(3, 3) and isIndex(-1, 3) are false, and isIndex(2, 3) is true.
     */
    private static boolean isIndex(int index, int length) {
        return index >= 0 && index < length;
    }

    /**
     * Replaces the room registry with a new one for roomId and tableCount. Each slot gets a Seat
     * built from the registry's packWith value for that index, and the visible player list is
     * emptied.
     */
    private void initRoom(int roomId, int tableCount, int capacity) {
        SeatRegistry previousRoom = this.currentRoom;
        this.currentRoom = new SeatRegistry(roomId, tableCount);

        for (int i = 0; i < this.currentRoom.seats.length; ++i) {
            this.currentRoom.setSeat(i, new Seat(this.window, this.currentRoom.packWith(i)));
        }

        // Emptied so names from the previous room do not linger. Room subtype 1 packets add the
        // new room's players back.
        this.window.playerListModel.clear();
    }

    /**
     * Does nothing when no board is open. The board is disposed only while the local seat's game
     * type is 4. The reference is cleared either way, under the same lock that other board calls use.
     */
    private void leaveGame() {
        if (this.window.gameState == null) {
            return;
        }

        synchronized (this.window.gameState) {
            if (this.localPlayer != null && this.localPlayer.seat != null && this.localPlayer.seat.gameType == 4) {
                this.window.gameState.dispose();
            }
        }

        // The reference is cleared outside the lock, after any dispose has finished.
        this.window.gameState = null;
        this.window.boardPanel.updateButtons();
    }

    // Room-level packets carried inside server packet type 98.
    private void handleRoomPacket() throws IOException {
        // The header is a subtype byte and an ignored byte, followed by a PackedData payload. The
        // whole payload is read before dispatch, so a subtype that returns early or leaves
        // trailing fields unread does not misalign the socket stream for the next packet.
        byte subType = this.input.readByte();
        this.input.readByte();
        this.packetReader.readFrom(this.input);
        // The sequential read calls below start after this rewind, in the order the fields were
        // sent.
        this.packetReader.rewind();
        // Subtype 1: a player entered a room. A known player object is reused by id and its fields
        // are overwritten, so references held elsewhere see the new values. localPlayer must
        // already exist, since its index is compared without a null check.
        if (subType == 1) {
            boolean announce = this.packetReader.readBoolean();
            int roomId = this.packetReader.readInt();
            int playerId = this.packetReader.readInt();
            String name = this.packetReader.readString();
            byte state = this.packetReader.readByte();
            // A field that is not used is read anyway, so the fields after it line up.
            this.packetReader.readString();
            int rank = this.packetReader.readInt();
            short flags = this.packetReader.readShort();
            String avatar = this.packetReader.readString();
            String locale = this.packetReader.readString();

            Player player;
            if ((player = Player.getById(playerId)) == null) {
                player = new Player(this.window);
            }

            player.index = playerId;
            player.tag = name;
            player.state = state;
            player.rank = rank;
            player.flags = flags;
            player.avatar = avatar;
            player.locale = locale;
            if (this.currentRoom != null && this.currentRoom.getCode() == roomId) {
                this.currentRoom.addPlayer(player);
                this.window.addPlayerText(player);
                // Other players are announced only when the announce flag is set. The local
                // player's own entry is always announced, together with the room name.
                if (announce && player.index != this.localPlayer.index) {
                    this.window.appendNotice(">> " + player.tag + " entered the room.");
                } else if (player.index == this.localPlayer.index) {
                    this.window.appendNotice(">> You have entered the " + this.currentRoom.getName());
                }
            } else {
                // A player in another room is only registered, so later lookups by id still find
                // it.
                Player.register(player);
            }

            // The local player's own entry means the room switch is complete. The room list is
            // requested again and the dialog is hidden.
            if (player.index == this.localPlayer.index) {
                ChatClientFrame.roomListDialog.requestRoomList();
                ChatClientFrame.roomListDialog.setVisible(false);
            }
        } else if (subType == 3) {
            int roomId = this.packetReader.readInt();
            if (this.currentRoom != null && this.currentRoom.getCode() == roomId) {
                Player player;
                if ((player = Player.getById(this.packetReader.readInt())) == null) {
                    return;
                }

                this.window.removePlayerText(player);
                this.currentRoom.removePlayer(player);
                // The local player gets no notice of their own departure.
                if (this.localPlayer.index != player.index) {
                    this.window.appendNotice(">> " + player.tag + " left the room.");
                }
            }
        } else if (subType == 5) {
            ChatClientFrame.roomListDialog.clearRooms();

            // A count comes first, then five fields per room. A count of 2, for example, reads ten
            // fields.
            for (int roomCount = this.packetReader.readInt(), i = 0; i < roomCount; ++i) {
                int roomId = this.packetReader.readInt();
                int tableCount = this.packetReader.readInt();
                int playerCount = this.packetReader.readInt();
                String roomName = this.packetReader.readString();
                String owner = this.packetReader.readString();
                if (this.currentRoom.getCode() != roomId) {
                    ChatClientFrame.roomListDialog.addRoom(roomId, roomName, owner, tableCount, playerCount);
                }
            }

            if (ChatClientFrame.roomListDialog.isVisible()) {
                ChatClientFrame.roomListDialog.repaint();
            }
        } else if (subType == 2) {
            // Java evaluates arguments left to right, so the three ints are read as room id, table
            // count and capacity, in that order.
            this.initRoom(this.packetReader.readInt(), this.packetReader.readInt(), this.packetReader.readInt());
        } else if (subType == 6) {
            int roomId = this.packetReader.readInt();
            String roomName = this.packetReader.readString();
            this.packetReader.readString();
            this.packetReader.readByte();
            String owner = this.packetReader.readString();
            this.packetReader.readByte();
            if (this.currentRoom != null && this.currentRoom.getCode() == roomId) {
                this.currentRoom.setName(roomName);
                this.currentRoom.setOwner(owner);
                this.window.setTitle("GameHall: " + this.currentRoom.getName());
            }
        } else if (subType == 8) {
            this.packetReader.readInt();
            boolean accepted = this.packetReader.readBoolean();
            String reason = this.packetReader.readString();
            if (!accepted) {
                this.window.appendError("Reject switching room: " + reason);
                ChatClientFrame.roomListDialog.markRefreshed();
            }
        }

    }

    /**
     * Callers on different threads are serialized here, so each byte array goes out whole. output
     * must be open, which means connect succeeded and disconnect has not run, because it is used
     * without a null check. On IOException the reader loop is told to stop by clearing thread, and
     * the ping thread is shut down. The exception is not rethrown, so callers get no signal.
     */
    public final synchronized void send(byte[] data) {
        try {
            this.output.write(data);
        } catch (IOException ex) {
            System.out.println("GB on output.");
            if (this.thread != null) {
                this.thread = null;
            }

            if (this.pingThread != null) {
                this.pingThread.shutdown();
                this.pingThread = null;
            }
        }

    }

    /**
     * Sends the ready message only when the local player exists, sits at a table and has a seat
     * index. The checks and the send happen while holding the player's lock, so they see one
     * consistent seat state.
     */
    private void sendReady() {
        if (this.localPlayer == null) {
            return;
        }

        synchronized (this.localPlayer) {
            if (this.localPlayer.seat == null) {
                return;
            }

            if (this.localPlayer.seatIndex == -1) {
                return;
            }

            this.send(MessageFactory.createReadyMessage());
        }
    }

    // Reads server packets until the connection fails or an unknown packet type arrives.
    @Override
    public final void run() {
        // Captured once. The loop condition compares it with thread on every pass.
        Thread current = Thread.currentThread();

        // Each pass handles one packet. Every handled case ends with continue, while the default
        // case and an IOException fall through to the break at the bottom.
        while (this.thread == current) {
            try {
                // No packet length is read, so each case must consume exactly its packet's fields.
                // Otherwise the next readInt would land in the middle of a packet.
                int type = this.input.readInt();
                (new StringBuilder()).append("GameRoom.run:type=").append(type).toString();
                switch (type) {
                    case 0: {
                        this.localPlayerId = this.input.readInt();
                        this.serverMessage = this.input.readUTF();
                        continue;
                    }
                    // Login result byte: 0 is success, and other codes show a message in the login
                    // dialog if it is still open. Codes without their own message, such as 9 or
                    // 12, show the unknown-error text.
                    case 1: {
                        switch (this.input.readByte()) {
                            case 0:
                                // The login dialog is disposed here. The failure branches check it
                                // for null before using it.
                                this.window.loginDialog.dispose();
                                this.localPlayer = new Player(this.window);
                                this.localPlayer.index = this.localPlayerId;
                                // Registered so that lookups by id, as in room and chat packets,
                                // find the local player.
                                Player.register(this.localPlayer);
                                // The ping thread starts only after a successful login, and
                                // disconnect and send are the only places here that stop it.
                                this.pingThread = new PingThread(this);
                                this.pingThread.start();
                                this.window.buildLayout();
                                // The ignore list is kept across logins but emptied on each new
                                // one.
                                if (this.ignoredPlayers == null) {
                                    this.ignoredPlayers = new LinkedList();
                                } else {
                                    this.ignoredPlayers.clear();
                                }

                                this.window.logoutItem.setVisible(true);
                                this.window.roomListItem.setVisible(true);
                                continue;
                            case 1:
                                if (this.window.loginDialog != null) {
                                    this.window.loginDialog.showError("You are already logged in.");
                                }
                                continue;
                            case 2:
                                if (this.window.loginDialog != null) {
                                    this.window.loginDialog.showError("Bad password.");
                                }
                                continue;
                            case 3:
                                if (this.window.loginDialog != null) {
                                    this.window.loginDialog.showError("That player already exists.");
                                }
                                continue;
                            case 4:
                                if (this.window.loginDialog != null) {
                                    this.window.loginDialog.showError("No such player.");
                                }
                                continue;
                            case 5:
                                if (this.window.loginDialog != null) {
                                    this.window.loginDialog.showError("Invalid email address, please update it first.");
                                }
                                continue;
                            case 6:
                                if (this.window.loginDialog != null) {
                                    this.window.loginDialog.showError("Please activate your email first.");
                                }
                                continue;
                            case 7:
                                if (this.window.loginDialog != null) {
                                    this.window.loginDialog.showError("Same IP address already login.");
                                }
                                continue;
                            case 8:
                                if (this.window.loginDialog != null) {
                                    this.window.loginDialog.showError("Too many guests login.");
                                }
                                continue;
                            case 10:
                                if (this.window.loginDialog != null) {
                                    this.window.loginDialog.showError("Invalid client.");
                                }
                                continue;
                            case 11:
                                if (this.window.loginDialog != null) {
                                    this.window.loginDialog.showError("Client version too old.");
                                }
                                continue;
                            default:
                                if (this.window.loginDialog != null) {
                                    this.window.loginDialog.showError("Unknown error.");
                                }
                                continue;
                        }
                    }
                    // Packet type 2: a player joined the server. A non-local player always gets a
                    // fresh Player object here, unlike room subtype 1, which reuses a registered
                    // one. currentRoom must be set, since it is used without a null check.
                    case 2: {
                        int playerId = this.input.readInt();
                        String name = this.input.readUTF();
                        byte state = this.input.readByte();
                        // A field that is not used is read so that rank and the fields after it
                        // line up.
                        this.input.readUTF();
                        int rank = this.input.readInt();
                        boolean announce = this.input.readBoolean();
                        short flags = this.input.readShort();
                        String avatar = this.input.readUTF();
                        String locale = this.input.readUTF();
                        (new StringBuilder("hdJoin:")).append(playerId).toString();
                        Player player;
                        if (playerId == this.localPlayerId) {
                            player = this.localPlayer;
                        } else {
                            (player = new Player(this.window)).index = playerId;
                        }

                        player.tag = name;
                        this.currentRoom.addPlayer(player);
                        player.state = state;
                        player.flags = flags;
                        player.rank = rank;
                        player.avatar = avatar;
                        player.locale = locale;
                        if (announce && playerId != this.localPlayerId) {
                            this.window.appendNotice(">> " + player.tag + " joined the server. (" + avatar + " v." + locale + ")");
                        }

                        this.window.addPlayerText(player);
                        this.window.repaint();
                        continue;
                    }
                    // Packet type 3: a player left the server, with a reason code. An in-range
                    // code is shown from leaveReasons, and any other code is shown as its number.
                    // For example, code 7 against a three-entry table prints "7".
                    case 3: {
                        int playerId = this.input.readInt();
                        int reason = this.input.readInt();
                        Player player;
                        if ((player = this.currentRoom.getPlayer(playerId)) != null) {
                            String reasonText = isIndex(reason, MessageFactory.leaveReasons.length) ? MessageFactory.leaveReasons[reason] : String.valueOf(reason);
                            this.window.removePlayerText(player);
                            this.window.appendNotice(">> " + player.tag + " left the server (" + reasonText + ").");
                        }

                        // A departing whisper target is dropped, and -1 marks that no chat target
                        // is chosen.
                        if (this.whisperTargetId == playerId) {
                            this.chatChannelId = -1;
                            this.whisperTargetId = -1;
                            this.window.setPrompt("");
                        }

                        // Removal by id runs even when the player was not found above, so the
                        // registry is cleared either way.
                        this.currentRoom.removePlayerById(playerId);
                        continue;
                    }
                    // Packet type 5: a seat change at a table. A player id of -1 empties seatNo,
                    // and any other id seats that player there. The seat number is checked against
                    // both per-seat arrays before anything is changed.
                    case 5: {
                        int tableId = this.input.readInt();
                        byte seatNo = this.input.readByte();
                        byte gameType = this.input.readByte();
                        int playerId = this.input.readInt();
                        Seat table;
                        if ((table = this.currentRoom.getSeat(tableId)) == null) {
                            this.window.appendNotice("Table " + tableId + ", no such table.");
                            continue;
                        }

                        if (!isIndex(seatNo, table.players.length) || !isIndex(seatNo, table.seatIndexes.length)) {
                            this.window.appendNotice("Table " + tableId + ", seat " + seatNo + ": no such seat.");
                            continue;
                        }

                        if (playerId == -1) {
                            Player leaving;
                            if ((leaving = table.players[seatNo]) == null) {
                                this.window.appendNotice("Table " + tableId + ", seat " + seatNo + ": no such player.");
                                continue;
                            }

                            // Other players' departures are announced only to someone at the same
                            // table.
                            if (this.localPlayer.seat != null && table.getSeatId() == this.localPlayer.seat.getSeatId() && this.localPlayer.seatIndex != seatNo && table.countPlayers() > 0) {
                                this.window.appendNotice(">> " + table.players[seatNo].tag + " left the table.");
                            }

                            // This applies only when the local player sits at this table. Their
                            // own departure closes the board. When another player leaves a playing
                            // seat (below capacity), the outcome depends on seatModes for the
                            // table's game type: mode 0, or one player remaining, closes the
                            // board; mode 1 calls opponentLeft under the board lock; any other
                            // mode keeps playing.
                            if (this.localPlayer.seat != null && table.getSeatId() == this.localPlayer.seat.getSeatId()) {
                                if (this.localPlayer.index == leaving.index) {
                                    this.leaveGame();
                                } else if (seatNo < table.capacity) {
                                    // countPlayers is taken before the leaver's slot is cleared
                                    // further down, so the leaver is still counted here.
                                    if (GameConfig.seatModes[table.gameType] != 0 && table.countPlayers() != 1) {
                                        if (GameConfig.seatModes[table.gameType] == 1) {
                                            if (this.window.gameState != null) {
                                                synchronized (this.window.gameState) {
                                                    GameBoard.opponentLeft();
                                                }
                                            }
                                        }
                                    } else {
                                        this.leaveGame();
                                    }
                                }
                            }

                            // The table returns to status 1 under the same mode-and-count rule
                            // that closes the board above.
                            if (seatNo < table.capacity && (GameConfig.seatModes[table.gameType] == 0 || table.countPlayers() == 1)) {
                                table.setStatus((byte)1);
                            }

                            // Both sides of the link are cleared: the player's seat and index, and
                            // the table's slot and watched-seat entry.
                            leaving.seat = null;
                            leaving.seatIndex = -1;
                            table.players[seatNo] = null;
                            table.seatIndexes[seatNo] = -1;
                            table.reset();
                            this.window.boardPanel.updateButtons();
                            this.window.updatePlayerText(leaving);
                            this.window.boardPanel.refreshGame(tableId);
                            // When the local player leaves, the mode goes back to MODE_NONE.
                            if (leaving == this.localPlayer) {
                                this.window.boardPanel.mode = GameListPanel.MODE_NONE;
                                this.window.boardPanel.updateButtons();
                            }
                            continue;
                        } else {
                            // A game type of -1 marks a table with no game yet. The first joiner's
                            // game type sets it, minPlayers and capacity. A game type outside
                            // seatModes drops the packet and leaves the table unchanged.
                            if (table.gameType == -1) {
                                if (!isIndex(gameType, GameConfig.seatModes.length)) {
                                    continue;
                                }

                                table.gameType = gameType;
                                table.setStatus((byte)1);
                                table.minPlayers = GameConfig.minPlayersOf(gameType);
                                table.capacity = GameConfig.capacityOf(gameType);
                            }

                            Player player;
                            (player = this.currentRoom.getPlayer(playerId)).seat = table;
                            player.seatIndex = seatNo;
                            table.players[seatNo] = player;
                            // True when the joiner sits at the local player's table. Ready is sent
                            // once that table is full. For example, with capacity 2, the second
                            // join makes the count 2 and calls sendReady, which itself does
                            // nothing unless the local player is seated.
                            if (player.seat == this.localPlayer.seat) {
                                Seat joined;
                                if ((joined = player.seat).countPlayers() >= joined.capacity) {
                                    this.sendReady();
                                } else if ((joined = player.seat).countPlayers() >= joined.minPlayers) {
                                }
                            }

                            this.window.updatePlayerText(player);
                            this.window.boardPanel.refreshGame(tableId);
                            // Joins reset the waiting mode to MODE_NONE. In the spectating mode this
                            // happens only when someone else joined; the local player's own join
                            // sends ready instead.
                            if (this.window.boardPanel.mode == GameListPanel.MODE_WAITING) {
                                this.window.boardPanel.mode = GameListPanel.MODE_NONE;
                                this.window.boardPanel.updateButtons();
                                continue;
                            }

                            if (this.window.boardPanel.mode == GameListPanel.MODE_SPECTATING) {
                                if (player != this.localPlayer) {
                                    this.window.boardPanel.mode = GameListPanel.MODE_NONE;
                                    this.window.boardPanel.updateButtons();
                                    continue;
                                }

                                this.sendReady();
                            }
                            continue;
                        }
                    }
                    // Packet type 6: a chat line. Channels 2, 4 and 1 get the World, Lobby and
                    // Table prefixes, channel 3 goes out as a system-styled whisper, and any other
                    // channel is shown as a notice. A sender id of -1, or one not registered,
                    // prints no name.
                    case 6: {
                        byte channel = this.input.readByte();
                        int senderId = this.input.readInt();
                        String text = this.input.readUTF();
                        Player sender = null;
                        if (senderId != -1) {
                            sender = Player.getById(senderId);
                        }

                        if (channel == 2) {
                            if (sender == null) {
                                this.window.appendMessage("[World]: " + text);
                            } else {
                                this.window.appendMessage("[World] [" + sender.tag + "]: " + text);
                            }
                        } else if (channel == 4) {
                            if (sender == null) {
                                this.window.appendMessage("[Lobby]: " + text);
                            } else {
                                this.window.appendMessage("[Lobby] [" + sender.tag + "]: " + text);
                            }
                        } else if (channel == 1) {
                            if (sender == null) {
                                this.window.appendMessage("[Table]: " + text);
                            } else {
                                this.window.appendMessage("[Table] [" + sender.tag + "]: " + text);
                            }
                        } else if (channel == 3) {
                            if (sender == null) {
                                this.window.appendSystemMessage("[Whisper]: " + text);
                            } else {
                                this.window.appendSystemMessage("[Whisper] [" + sender.tag + "]: " + text);
                            }
                        } else {
                            this.window.appendNotice(">> " + text);
                        }
                        continue;
                    }
                    // Types 24 and 25 set the table's status to 2 and back to 1. The change is
                    // made under the table's lock, and an unknown table id is read and ignored.
                    case 24:
                    case 25: {
                        int tableId = this.input.readInt();
                        Seat table;
                        if (this.currentRoom != null && (table = this.currentRoom.getSeat(tableId)) != null) {
                            synchronized (table) {
                                switch (type) {
                                    case 24:
                                        table.setStatus((byte)2);
                                        this.window.boardPanel.updateButtons();
                                        break;
                                    case 25:
                                        table.setStatus((byte)1);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            this.window.refreshPlayerList(table);
                            this.window.boardPanel.refreshGame(tableId);
                        }
                        continue;
                    }
                    // Packet type 27: a player watches a seat. The watcher fills slot seatNo, and
                    // seatIndexes[seatNo] records which seat is being watched. The notice is shown
                    // only at the local player's table.
                    case 27: {
                        int tableId = this.input.readInt();
                        byte seatNo = this.input.readByte();
                        byte watchedSeat = this.input.readByte();
                        int playerId = this.input.readInt();
                        Seat table;
                        if ((table = this.currentRoom.getSeat(tableId)) == null) {
                            this.window.appendNotice(">> Table " + tableId + ", no such table!!!");
                            continue;
                        }

                        Player watcher;
                        if ((watcher = Player.getById(playerId)) == null) {
                            this.window.appendNotice(">> Player " + playerId + ", mo such player!!!");
                            continue;
                        }

                        if (!isIndex(seatNo, table.players.length) || !isIndex(seatNo, table.seatIndexes.length) || !isIndex(watchedSeat, table.players.length)) {
                            this.window.appendNotice(">> Table " + tableId + ", no such seat!!!");
                            continue;
                        }

                        watcher.seat = table;
                        watcher.seatIndex = seatNo;
                        table.players[seatNo] = watcher;
                        table.seatIndexes[seatNo] = watchedSeat;
                        this.window.updatePlayerText(watcher);
                        this.window.boardPanel.refreshGame(tableId);
                        if (this.localPlayer.seat != null && table.getSeatId() == this.localPlayer.seat.getSeatId()) {
                            this.window.appendNotice(">> " + table.players[seatNo].tag + " is watching " + table.players[watchedSeat].tag + "\'s game.");
                        }
                        continue;
                    }
                    // Packet type 38: a board is created if none is open, then started.
                    case 38: {
                        if (this.window.gameState == null) {
                            this.window.gameState = new GameBoard(this.window);
                        }

                        this.window.gameState.startGame();
                        continue;
                    }
                    case 39: {
                        if (this.window.gameState != null) {
                            this.window.gameState.handleMessage();
                        }
                        continue;
                    }
                    case 40: {
                        // With no board open, the packet's 53 bytes are skipped.
                        if (this.window.gameState == null) {
                            this.input.readFully(new byte[53]);
                            continue;
                        }
                        this.window.gameState.restoreGame();
                        continue;
                    }
                    case 81: {
                        this.input.readShort();
                        this.chatHandler.handlePacket();
                        continue;
                    }
                    // Packet type 82: display settings. After a short and two header bytes comes a
                    // payload whose indices used below fit the 2 bytes, 2 ints and 7 strings the
                    // buffer is built with. Settings are stored in static fields and applied to
                    // the chat pane at once.
                    case 82: {
                        this.input.readShort();
                        this.input.readByte();
                        this.input.readByte();
                        PackedData settings;
                        (settings = new PackedData(2, 2, 7)).readFrom(this.input);
                        GameConfig.showCoordinates = settings.bytes[0] == 1;
                        GameConfig.autoPlay = settings.bytes[1] == 1;
                        ChatClientFrame.fontSize = settings.ints[0];
                        ChatClientFrame.fontStyle = settings.ints[1];
                        GameConfig.themeName = settings.strings[0];
                        // Background and foreground are parsed into colors here. The other color
                        // entries are stored as text.
                        ChatClientFrame.chatBackground = Utils.parseHexColor(settings.strings[1]);
                        ChatClientFrame.chatForeground = Utils.parseHexColor(settings.strings[2]);
                        ChatClientFrame.highlightColor = settings.strings[3];
                        ChatClientFrame.whisperColor = settings.strings[4];
                        ChatClientFrame.systemColor = settings.strings[5];
                        ChatClientFrame.errorColor = settings.strings[6];
                        this.window.chatPane.setBackground(ChatClientFrame.chatBackground);
                        this.window.chatPane.setForeground(ChatClientFrame.chatForeground);
                        this.window.chatPane.setFont(new Font("Dialog", 0, ChatClientFrame.fontSize));
                        continue;
                    }
                    // Packet type 85: a player moves between seats at a table, with fields read by
                    // index; ints[2] is not read. A destination of -1 drops the packet. Otherwise
                    // the move happens only when the mover, the table and both seat numbers are
                    // valid, and the old seat's watched index is cleared.
                    case 85: {
                        this.input.readShort();
                        this.input.readByte();
                        this.input.readByte();
                        this.packetReader.readFrom(this.input);
                        int moverId = this.packetReader.ints[0];
                        int tableId = this.packetReader.ints[1];
                        byte fromSeat = (byte) this.packetReader.ints[3];
                        byte toSeat;
                        if ((toSeat = (byte) this.packetReader.ints[4]) == -1) {
                            int localId = this.localPlayer.index;
                            continue;
                        }

                        Seat table = this.currentRoom.getSeat(tableId);
                        Player mover = this.currentRoom.getPlayer(moverId);
                        if (mover != null && table != null && isIndex(toSeat, table.players.length)
                                && isIndex(fromSeat, table.players.length) && isIndex(fromSeat, table.seatIndexes.length)) {
                            table.players[toSeat] = mover;
                            table.players[fromSeat] = null;
                            table.seatIndexes[fromSeat] = -1;
                            mover.seatIndex = toSeat;
                        }

                        byte localSeat = this.localPlayer.seatIndex;
                        if (this.localPlayer.seat != null) {
                            this.localPlayer.seat.getSeatId();
                        }
                        continue;
                    }
                    // Packet type 88: an invitation. A known inviter asking for a game type other
                    // than 4 gets reply code 10 with a reason written into the received payload,
                    // which is sent back so its ids return to the server. An inviter on the ignore
                    // list gets no reply at all.
                    case 88: {
                        this.input.readShort();
                        this.input.readByte();
                        this.input.readByte();
                        this.packetReader.readFrom(this.input);
                        byte gameType = this.packetReader.bytes[0];
                        int inviterId = this.packetReader.ints[0];
                        int inviteeId = this.packetReader.ints[1];
                        Player inviter;
                        if ((inviter = Player.getById(inviterId)) != null) {
                            if (gameType != 4) {
                                this.packetReader.seekString(0);
                                this.packetReader.writeString("Invitee's client program cannot support this game type.");
                                this.send(MessageFactory.createPacket(44, (byte)10, (byte)0, this.packetReader));
                                continue;
                            }

                            if (this.ignoredPlayers.contains(inviter.tag)) {
                                continue;
                            }
                        }

                        // The dialog is shown only when the invite is addressed to the local
                        // player, who is not seated, and the inviter is known, at a table in status 1
                        // with a game type equal to the invited one. Otherwise code 10 is returned.
                        if (inviteeId == this.localPlayer.index && this.localPlayer.seat == null && inviter != null && inviter.seat != null && inviter.seat.status == 1 && inviter.seat.gameType == gameType) {
                            Utils.beep2((byte)1);
                            // The answer is the chosen option's index 0, 1 or 2, and index 1 is
                            // the default.
                            Object[] options = new Object[]{"接受", "拒絕", "忽略"};
                            int answer;
                            if ((answer = TimedOptionPane.showTimedOptionDialog(this.window, inviter.tag + " 邀請玩 " + GameConfig.gameTypeNames[gameType],
                                                                                 "邀請對手",
                                                                                 -1, 3, options, options[1])) == -1) {
                                // A dialog closed without a choice counts as answer 1.
                                answer = 1;
                            }

                            // Answer 2 also adds the inviter's tag to the ignore list once, so
                            // later invitations from them are dropped.
                            if (answer == 2 && inviter.tag != null && !this.ignoredPlayers.contains(inviter.tag)) {
                                this.ignoredPlayers.add(inviter.tag);
                                this.window.appendNotice(">> Player added to ignore list.");
                            }

                            // The answer code goes back with the same payload received.
                            this.send(MessageFactory.createPacket(44, (byte)answer, (byte)0, this.packetReader));
                            continue;
                        }

                        this.packetReader.seekString(0);
                        this.packetReader.writeString("Invalid player information.");
                        this.send(MessageFactory.createPacket(44, (byte)10, (byte)0, this.packetReader));
                        continue;
                    }
                    // Packet type 89: the result of an invitation the local player sent. Codes 0,
                    // 1, 2 and 10 print a line, and code 10 adds the reason string. If the invitee
                    // is unknown, the null tag access throws inside the try and the packet is
                    // skipped quietly.
                    case 89: {
                        this.input.readShort();
                        byte result = this.input.readByte();
                        this.input.readByte();
                        this.packetReader.readFrom(this.input);
                        Player invitee = Player.getById(this.packetReader.ints[1]);

                        try {
                            if (result == 0) {
                                this.window.appendNotice(">> " + invitee.tag + " 接受你的邀請.");
                            } else if (result == 1) {
                                this.window.appendNotice(">> " + invitee.tag + " 拒絕你的邀請.");
                            } else if (result == 2) {
                                this.window.appendNotice(">> " + invitee.tag + " 忽略你的邀請. 你不能再邀請這個玩家.");
                            } else if (result == 10) {
                                this.window.appendError("邀請" + invitee.tag + "錯誤. (" + this.packetReader.strings[0] + ")");
                            }
                            continue;
                        } catch (Exception ex) {
                            continue;
                        }
                    }
                    // Packet type 92: a player-info reply. Fields are copied only when the id is
                    // known, the name matches that player's tag and the result is 0. Trailing
                    // fields may stay unread, which does not disturb the stream because the
                    // payload was read in full.
                    case 92: {
                        this.input.readShort();
                        byte result = this.input.readByte();
                        this.input.readByte();
                        this.packetReader.readFrom(this.input);
                        this.packetReader.rewind();
                        int playerId = this.packetReader.readInt();
                        String name = this.packetReader.readString();
                        Player player;
                        if ((player = Player.getById(playerId)) != null && player.tag.equals(name) && result == 0) {
                            player.state = this.packetReader.readByte();
                            player.lastActive = this.packetReader.readLong();
                            player.rank = this.packetReader.readInt();
                            player.title = this.packetReader.readString();
                            player.email = this.packetReader.readString();
                        }
                        continue;
                    }
                    // Packet type 98: a short is skipped, then handleRoomPacket reads the subtype
                    // header and payload.
                    case 98: {
                        this.input.readShort();
                        this.handleRoomPacket();
                        continue;
                    }
                    // With no length to skip an unknown packet by, the session is ended. The break
                    // leaves the switch, and the break below ends the loop.
                    default:
                        System.out.println("Unrecognizable server packet " + type);
                        this.disconnect();
                        break;
                }
            } catch (IOException ex) {
                // A read failure is shown in the login dialog if it is still open, and it ends the
                // loop.
                if (this.window.loginDialog != null) {
                    this.window.loginDialog.showError("GB on receiving data from server. (" + ex + ")");
                }

                System.out.println("GB on receiving data from server. (" + ex + ")");
            }
            break;
        }

        // The reader reference is cleared, and UpdateTask is queued with invokeLater so its work
        // runs on the Swing event thread rather than on this reader thread.
        this.thread = null;
        SwingUtilities.invokeLater(new UpdateTask(this));
    }
}
