/*
 * Client side of the chat protocol: handlePacket reads one message from the connection's input,
 * dispatches on its subtype byte and keeps the locally joined channels, their members and owners
 * in step, writing notices and errors to the client window. inviteToChannel, joinChannel and the
 * reply to an invitation go the other way: they check locally, then send a type-38 packet built in
 * the shared outgoing buffer. Channel lookups are linear scans of the joined-channel list, by id
 * or by name.
 */
package game.cchess;

import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

import app.core.GameConfig;
import app.core.MessageFactory;
import app.core.PackedData;

/**
 * Chat protocol handler. incoming holds each received payload, and outgoing is reused for every
 * outgoing message, so it is reset before each write.
 */
final class ChatHandler {
   ServerConnection client;
   /**
    * Channels the local player has joined, in arrival order; entries are added by a subtype-3
    * message and removed only when the local player leaves.
    */
   private LinkedList channels = new LinkedList();
   private PackedData incoming = new PackedData(80, 80, 80);
   PackedData outgoing = new PackedData(80, 80, 80);

   public ChatHandler(ServerConnection connection) {
      this.client = connection;
   }

   private ChatChannel findChannelById(int channelId) {
      ListIterator iterator = this.channels.listIterator(0);

      ChatChannel channel;
      do {
         if (!iterator.hasNext()) {
            return null;
         }
      } while((channel = (ChatChannel)iterator.next()).id != channelId);

      return channel;
   }

   /**
    * Matches names exactly and case-sensitively; joinChannel relies on this to refuse joining the
    * same name twice.
    */
   final ChatChannel findChannelByName(String channelName) {
      ListIterator iterator = this.channels.listIterator(0);

      ChatChannel channel;
      do {
         if (!iterator.hasNext()) {
            return null;
         }
      } while(!(channel = (ChatChannel)iterator.next()).name.equals(channelName));

      return channel;
   }

   /**
    * Checks run in order (channel joined, player not already a member by tag, player known, not
    * the local player), and the first failure is reported without sending anything.
    */
   final void inviteToChannel(String playerName, String channelName) {
      ChatChannel channel;
      if ((channel = this.findChannelByName(channelName)) == null) {
         this.client.window.appendError("Invalid chat channel!");
      } else {
         Player existing;
         if ((existing = channel.getMember(playerName)) != null) {
            this.client.window.appendError("Player is already in chat channel!");
         } else {
            Player target;
            if ((target = Player.getByName(playerName)) == null) {
               this.client.window.appendError("Invalid player!");
            } else if (target == this.client.localPlayer) {
               this.client.window.appendError("You can't invite yourself!");
            } else {
               this.outgoing.resetCounts();
               // Payload order is channel id, invited player's index, then the inviter's index.
               this.outgoing.writeInt(channel.id);
               this.outgoing.writeInt(target.index);
               this.outgoing.writeInt(this.client.localPlayer.index);
               this.client.send(MessageFactory.createPacket(38, (byte)7, (byte)-1, this.outgoing));
            }
         }
      }
   }

   // Reads one chat packet from the connection and dispatches on its subtype.
   final void handlePacket() throws IOException {
      // Header: the first byte selects the subtype, and the second is read and discarded.
      byte messageType = this.client.input.readByte();
      this.client.input.readByte();
      this.incoming.readFrom(this.client.input);
      this.incoming.rewind();
      // Each branch must read its fields in the exact order the server wrote them, because
      // skipping one shifts every later read. Subtypes without a branch are consumed and ignored.
      if (messageType == 2) {
         String error = this.incoming.readString();
         this.client.window.appendError(error);
      } else if (messageType == 3) {
         // Subtype 3 (join) carries channel id, joining player's id, channel name, player name and
         // a flag.
         int channelId = this.incoming.readInt();
         int playerId = this.incoming.readInt();
         String channelName = this.incoming.readString();
         String playerName = this.incoming.readString();
         boolean flag = this.incoming.readBoolean();
         // Lookup is by name, so the first join seen for a name creates the channel with that
         // player as first member and owner, and later joins append the player.
         ChatChannel channel = this.findChannelByName(channelName);

         Player player = Player.getOrCreate(this.client.window, playerId, playerName);
         if (channel == null) {
            this.channels.add(new ChatChannel(channelId, channelName, player, flag));
            this.client.window.channelListModel.addElement(channelName);
         } else {
            channel.members.add(player);
         }

         // The id is compared with the local player's id to pick the wording.
         if (playerId == this.client.localPlayerId) {
            this.client.window.appendNotice(">> Joined channel [" + channelName + "].");
         } else {
            this.client.window.appendNotice(">> " + player.tag + " joined channel [" + channelName + "].");
         }
      } else {
         int channelId;
         // Subtype 5 (leave): when we are the leaver, the channel is dropped entirely. For anyone
         // else, an owner id different from the stored one names a new owner.
         if (messageType == 5) {
            channelId = this.incoming.readInt();
            int leaverId = this.incoming.readInt();
            int newOwnerId = this.incoming.readInt();
            this.incoming.readString();
            String ownerName = this.incoming.readString();
            System.out.println("confirmLeaveChannel(" + channelId + "," + leaverId + "," + newOwnerId + ")");
            // An unknown channel id ends handling here, after all fields have been read.
            ChatChannel channel = this.findChannelById(channelId);
            Player player = Player.getById(leaverId);
            if (channel == null) {
               return;
            }

            if (player != null) {
               channel.members.remove(player);
            }

            if (leaverId != this.client.localPlayerId) {
               // A leaver not known locally is shown as "Player <id>".
               this.client.window.appendNotice(">> " + (player != null ? player.tag : "Player " + leaverId) + " left channel [" + channel.name + "].");
               if (newOwnerId != channel.ownerId) {
                  Player newOwner = null;
                  // A negative owner id or an empty name means no owner record is created and none
                  // is announced.
                  if (newOwnerId >= 0 && !ownerName.equals("")) {
                     newOwner = Player.getOrCreate(this.client.window, newOwnerId, ownerName);
                  }
                  // The stored owner id changes even in that case, for example to -1.
                  channel.setOwnerId(newOwnerId);
                  if (newOwner != null) {
                     this.client.window.appendNotice(">> Channel [" + channel.name + "] is now controlled by " + newOwner.tag + ".");
                  }
               }
            } else {
               this.client.window.appendNotice(">> Left channel [" + channel.name + "].");
               // The channel is removed both from the list and, by name, from the window's channel
               // list model.
               this.channels.remove(channel);
               this.client.window.channelListModel.removeElement(channel.name);
            }
         } else if (messageType == 6) {
            // Subtype 6 (channel message): an unknown channel id still shows the text, under the
            // name "?".
            channelId = this.incoming.readInt();
            int senderId = this.incoming.readInt();
            String senderName = this.incoming.readString();
            String text = this.incoming.readString();
            String channelName = "?";
            ChatChannel toChannel;
            if ((toChannel = this.findChannelById(channelId)) != null) {
               channelName = toChannel.name;
            }

            // Registers the sender; the line itself uses the name taken from the packet.
            Player.getOrCreate(this.client.window, senderId, senderName);
            this.client.window.appendChatMessage(channelName, senderName, text);
         } else if (messageType == 7) {
            // Subtype 7 (invitation) carries channel id, inviter id, channel name, password and
            // inviter name.
            channelId = this.incoming.readInt();
            int senderId = this.incoming.readInt();
            String channelName = this.incoming.readString();
            String password = this.incoming.readString();
            String senderName = this.incoming.readString();
            Player playerSender;
            if ((playerSender = Player.getOrCreate(this.client.window, senderId, senderName)) == null) {
               return;
            }

            int reply;
            // The modal dialog blocks this thread, so no further packets are read until the user
            // answers. Option 0 is Accept; Reject and closing the dialog (-1) both send a
            // subtype-8 refusal with channel id, inviter id and channel name.
            if ((reply = JOptionPane.showOptionDialog(this.client.window, playerSender.tag + " invite you to join chat channel [" + channelName + "]", "Chat Invitation", 0, 3, null, new Object[]{"Accept", "Reject"}, "Accept")) != 0) {
               this.outgoing.resetCounts();
               this.outgoing.writeInt(channelId);
               this.outgoing.writeInt(senderId);
               this.outgoing.writeString(channelName);
               this.client.send(MessageFactory.createPacket(38, (byte)8, (byte)-1, this.outgoing));
            } else {
               // Accepting sends an ordinary join request with the invitation's password;
               // joinChannel still refuses if a channel of that name is already joined.
               this.joinChannel(channelId, channelName, password);
            }
         } else if (messageType == 8) {
            // Subtype 8 (refusal): here the player id comes before the channel id. If the player
            // is unknown, no notice is shown.
            int playerId = this.incoming.readInt();
            channelId = this.incoming.readInt();
            String channelName = this.incoming.readString();
            Player player;
            if ((player = Player.getById(playerId)) == null) {
               return;
            }

            this.client.window.appendNotice(">> " + player.tag + " refuses to join [" + channelName + "].");
         } else if (messageType == 9) {
            // Subtype 9 (whisper): both ends are registered, and if the local player object is the
            // sender, the line names the target instead.
            int senderId = this.incoming.readInt();
            int targetId = this.incoming.readInt();
            String senderName = this.incoming.readString();
            String targetName = this.incoming.readString();
            String msg = this.incoming.readString();
            Player senderPlayer = Player.getOrCreate(this.client.window, senderId, senderName);
            Player targetPlayer = Player.getOrCreate(this.client.window, targetId, targetName);
            if (this.client.localPlayer != senderPlayer) {
               this.client.window.appendSystemMessage("[Whisper] [" + senderPlayer.tag + "]: " + msg);
            } else {
               this.client.window.appendSystemMessage("[Whisper] to [" + targetPlayer.tag + "]: " + msg);
            }
         } else {
            ChatChannel channel;
            // Subtype 10 (channel info) replaces the owner and the whole member list of a joined
            // channel; its first string is skipped.
            if (messageType == 10) {
               channelId = this.incoming.readInt();
               if ((channel = this.findChannelById(channelId)) == null) {
                  return;
               }

               this.incoming.readString();
               channel.ownerId = this.incoming.readInt();
               String ownerName = this.incoming.readString();
               Player.getOrCreate(this.client.window, channel.ownerId, ownerName);
               // Clearing before the loop leaves exactly the members that were sent; players that
               // come back null are left out.
               channel.members.clear();

               int memberCount = this.incoming.readInt();
               for(int i = 0; i < memberCount; ++i) {
                  int memberId = this.incoming.readInt();
                  String memberName = this.incoming.readString();
                  Player member;
                  if ((member = Player.getOrCreate(this.client.window, memberId, memberName)) != null) {
                     channel.members.add(member);
                  }
               }
            } else if (messageType == 11) {
               // Subtype 11 (channel list): every string in the payload is a name. The first name
               // gets only a space and later ones a comma, since ": " appears only after the first
               // append; names A and B give "Channel list: A, B." and an empty payload gives
               // "Channel list:.".
               StringBuffer listBuffer = new StringBuffer("Channel list:");

               for(int i = 0; i < this.incoming.stringCount; ++i) {
                  listBuffer.append((listBuffer.indexOf(": ") >= 0 ? "," : "") + " " + this.incoming.readString());
               }

               listBuffer.append(".");
               this.client.window.appendNotice(listBuffer.toString());
            } else if (messageType == 12) {
               // Subtype 12 (channel error) carries the error text, then the channel it concerns.
               String error = this.incoming.readString();
               String channelName = this.incoming.readString();
               this.client.window.appendChannelError(error, channelName);
            } else if (messageType == 13) {
               // Subtype 13 (game notice): the seat id selects the game type whose name prefixes
               // the text.
               int seatId = this.incoming.readInt();
               String text = this.incoming.readString();

               // A missing seat or an out-of-range game type drops the notice silently.
               try {
                  String gameName = GameConfig.gameTypeNames[(this.client.currentRoom.getSeat(seatId)).gameType];
                  this.client.window.appendNotice("[" + gameName + "]: " + text);
               } catch (Exception e) {
               }
            }
         }
      }

   }

   /**
    * Checks locally before sending: a null or empty name, or a name already joined, is reported as
    * an error and nothing is sent. A null password goes out as an empty string, and the subtype-1
    * payload order is id, name, password.
    */
   public final void joinChannel(int channelId, String channelName, String password) {
      if (channelName != null && !channelName.equals("")) {
         if (this.findChannelByName(channelName) != null) {
            this.client.window.appendError("Already joined channel!");
         } else {
            if (password == null) {
               password = "";
            }

            this.outgoing.resetCounts();
            this.outgoing.writeInt(channelId);
            this.outgoing.writeString(channelName);
            this.outgoing.writeString(password);
            this.client.send(MessageFactory.createPacket(38, (byte)1, (byte)-1, this.outgoing));
         }

      } else {
         this.client.window.appendError("Invalid channel name!");
      }
   }
}
