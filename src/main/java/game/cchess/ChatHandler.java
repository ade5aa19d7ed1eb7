package game.cchess;

import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

import app.core.GameConfig;
import app.core.MessageFactory;
import app.core.PackedData;

/**
 * Chat protocol handler. outBuffer holds each received payload, and inBuffer is reused for every
 * outgoing message, so it is reset before each write.
 */
final class ChatHandler {
   ServerConnection client;
   private LinkedList channels = new LinkedList();
   private PackedData outBuffer = new PackedData(80, 80, 80);
   PackedData inBuffer = new PackedData(80, 80, 80);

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
      } while((channel = (ChatChannel)iterator.next()).lastIndex != channelId);

      return channel;
   }

   final ChatChannel findChannelByName(String channelName) {
      ListIterator iterator = this.channels.listIterator(0);

      ChatChannel channel;
      do {
         if (!iterator.hasNext()) {
            return null;
         }
      } while(!(channel = (ChatChannel)iterator.next()).label.equals(channelName));

      return channel;
   }

   /**
    * The checks run in order: channel, existing membership, a known player, not yourself. Only
    * when all pass is type 38, subtype 7 sent with the channel id, the target id and our own id.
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
               this.inBuffer.resetCounts();
               this.inBuffer.writeInt(channel.lastIndex);
               this.inBuffer.writeInt(target.index);
               this.inBuffer.writeInt(this.client.localPlayer.index);
               this.client.send(MessageFactory.createPacket(38, (byte)7, (byte)-1, this.inBuffer));
            }
         }
      }
   }

   // Reads one chat packet from the connection and dispatches on its subtype.
   final void handlePacket() throws IOException {
      // Frame layout: subtype byte, one ignored byte, then the payload. Each branch must read the
      // fields in the exact order the server writes them.
      byte messageType = this.client.input.readByte();
      this.client.input.readByte();
      this.outBuffer.readFrom(this.client.input);
      this.outBuffer.rewind();
      String channelName2;
      if (messageType == 2) {
         channelName2 = this.outBuffer.readString();
         this.client.window.appendError(channelName2);
      } else if (messageType == 3) {
         int channelId;
         channelId = this.outBuffer.readInt();
         int playerId;
         playerId = this.outBuffer.readInt();
         channelName2 = this.outBuffer.readString();
         String playerName = this.outBuffer.readString();
         boolean flag = this.outBuffer.readBoolean();
         String nickName = playerName;
         int id = playerId;
         String nickname = channelName2;
         int newIndex = channelId;
         // Subtype 3 (join): an unknown channel name creates the channel locally and lists it;
         // otherwise the player is appended to its members.
         ChatChannel channel = this.findChannelByName(nickname);

         Player player = Player.getOrCreate(this.client.window, id, nickName);
         if (channel == null) {
            this.channels.add(new ChatChannel(newIndex, nickname, player, flag));
            this.client.window.channelListModel.addElement(nickname);
         } else {
            channel.history.add(player);
         }

         if (id == this.client.localPlayerId) {
            this.client.window.appendNotice(">> Joined channel [" + nickname + "].");
         } else {
            this.client.window.appendNotice(">> " + player.tag + " joined channel [" + nickname + "].");
         }
      } else {
         int channelId;
         // Subtype 5 (leave): when we are the leaver, the channel is dropped entirely. For anyone
         // else, a level different from the stored one names a new owner.
         if (messageType == 5) {
            channelId = this.outBuffer.readInt();
            int playerId = this.outBuffer.readInt();
            int level = this.outBuffer.readInt();
            channelName2 = this.outBuffer.readString();
            String playerName = this.outBuffer.readString();
            int leaverId = playerId;
            int newLevel = level;
            ChatChannel channel;
            ChatHandler handler = this;
            System.out.println("confirmLeaveChannel(" + channelId + "," + leaverId + "," + newLevel + ")");
            channel = handler.findChannelById(channelId);
            Player player = Player.getById(leaverId);
            if (channel == null) {
               return;
            }

            if (player != null) {
               channel.history.remove(player);
            }

            if (leaverId != handler.client.localPlayerId) {
               handler.client.window.appendNotice(">> " + (player != null ? player.tag : "Player " + leaverId) + " left channel [" + channel.label + "].");
               if (newLevel != channel.level) {
                  Player newOwner = null;
                  // A negative level or an empty name means no owner record is created and none is
                  // announced.
                  if (newLevel >= 0 && !playerName.equals("")) {
                     newOwner = Player.getOrCreate(handler.client.window, newLevel, playerName);
                  }
                  channel.setLevel(newLevel);
                  if (newOwner != null) {
                     handler.client.window.appendNotice(">> Channel [" + channel.label + "] is now controlled by " + newOwner.tag + ".");
                  }
               }
            } else {
               handler.client.window.appendNotice(">> Left channel [" + channel.label + "].");
               handler.channels.remove(channel);
               handler.client.window.channelListModel.removeElement(channel.label);
            }
         } else if (messageType == 6) {
            channelId = this.outBuffer.readInt();
            int targetId = this.outBuffer.readInt();
            channelName2 = this.outBuffer.readString();
            String targetName = this.outBuffer.readString();
            // "?" labels a message for a channel we do not hold.
            String msg = "?";
            ChatChannel toChannel;
            if ((toChannel = this.findChannelById(channelId)) != null) {
               msg = toChannel.label;
            }

            Player.getOrCreate(this.client.window, targetId, channelName2);
            this.client.window.appendChatMessage(msg, channelName2, targetName);
         } else if (messageType == 7) {
            channelId = this.outBuffer.readInt();
            int senderId = this.outBuffer.readInt();
            channelName2 = this.outBuffer.readString();
            String password = this.outBuffer.readString();
            String senderName = this.outBuffer.readString();
            Player playerSender;
            if ((playerSender = Player.getOrCreate(this.client.window, senderId, senderName)) == null) {
               return;
            }

            int reply;
            // The modal dialog blocks this reading thread until answered. Any result other than 0
            // (Reject or closing the dialog) sends a refusal as subtype 8.
            if ((reply = JOptionPane.showOptionDialog(this.client.window, playerSender.tag + " invite you to join chat channel [" + channelName2 + "]", "Chat Invitation", 0, 3, null, new Object[]{"Accept", "Reject"}, "Accept")) != 0) {
               String declinedChannel = channelName2;
               int inviterId = senderId;
               int declinedChannelId = channelId;
               ChatHandler handler = this;
               this.inBuffer.resetCounts();
               handler.inBuffer.writeInt(declinedChannelId);
               handler.inBuffer.writeInt(inviterId);
               handler.inBuffer.writeString(declinedChannel);
               handler.client.send(MessageFactory.createPacket(38, (byte)8, (byte)-1, handler.inBuffer));
            } else {
               // On Accept, joining uses the password that came with the invitation.
               this.joinChannel(channelId, channelName2, password);
            }
         } else if (messageType == 8) {
            int playerId = this.outBuffer.readInt();
            channelId = this.outBuffer.readInt();
            channelName2 = this.outBuffer.readString();
            Player player;
            if ((player = Player.getById(playerId)) == null) {
               return;
            }

            this.client.window.appendNotice(">> " + player.tag + " refuses to join [" + channelName2 + "].");
         } else if (messageType == 9) {
            int senderId = this.outBuffer.readInt();
            channelId = this.outBuffer.readInt();
            channelName2 = this.outBuffer.readString();
            String playerName = this.outBuffer.readString();
            String msg = this.outBuffer.readString();
            Player senderPlayer = Player.getOrCreate(this.client.window, senderId, channelName2);
            Player targetPlayer = Player.getOrCreate(this.client.window, channelId, playerName);
            // The text is worded by direction: incoming shows the sender, our own echo shows the
            // recipient.
            if (this.client.localPlayer != senderPlayer) {
               this.client.window.appendSystemMessage("[Whisper] [" + senderPlayer.tag + "]: " + msg);
            } else {
               this.client.window.appendSystemMessage("[Whisper] to [" + targetPlayer.tag + "]: " + msg);
            }
         } else {
            ChatChannel channel;
            if (messageType == 10) {
               channelId = this.outBuffer.readInt();
               if ((channel = this.findChannelById(channelId)) == null) {
                  return;
               }

               this.outBuffer.readString();
               channel.level = this.outBuffer.readInt();
               channelName2 = this.outBuffer.readString();
               Player.getOrCreate(this.client.window, channel.level, channelName2);
               // Subtype 10 carries the full member list, so the old list is replaced, not merged.
               channel.history.clear();

               int memberCount = this.outBuffer.readInt();
               for(int i = 0; i < memberCount; ++i) {
                  int playerId2 = this.outBuffer.readInt();
                  String channelName4 = this.outBuffer.readString();
                  Player member;
                  if ((member = Player.getOrCreate(this.client.window, playerId2, channelName4)) != null) {
                     channel.history.add(member);
                  }
               }
            } else if (messageType == 11) {
               StringBuffer listBuffer = new StringBuffer("Channel list:");

               for(int i = 0; i < this.outBuffer.stringCount; ++i) {
                  // A comma goes before every entry after the first. The header has no ": " until
                  // the first entry is added, giving "Channel list: a, b.".
                  listBuffer.append((listBuffer.indexOf(": ") >= 0 ? "," : "") + " " + this.outBuffer.readString());
               }

               listBuffer.append(".");
               this.client.window.appendNotice(listBuffer.toString());
            } else if (messageType == 12) {
               channelName2 = this.outBuffer.readString();
               String message = this.outBuffer.readString();
               this.client.window.appendChannelError(channelName2, message);
            } else if (messageType == 13) {
               int seatId = this.outBuffer.readInt();
               channelName2 = this.outBuffer.readString();

               // A missing seat or an out-of-range game type drops the notice silently.
               try {
                  String roleName = GameConfig.gameTypeNames[(this.client.currentRoom.getSeat(seatId)).gameType];
                  this.client.window.appendNotice("[" + roleName + "]: " + channelName2);
               } catch (Exception e) {
               }
            }
         }
      }

   }

   /**
    * Sends type 38, subtype 1. A null password is sent as an empty string, and a channel we
    * already hold is rejected locally.
    */
   public final void joinChannel(int channelId, String channelName, String password) {
      if (channelName != null && !channelName.equals("")) {
         if (this.findChannelByName(channelName) != null) {
            this.client.window.appendError("Already joined channel!");
         } else {
            if (password == null) {
               password = "";
            }

            this.inBuffer.resetCounts();
            this.inBuffer.writeInt(channelId);
            this.inBuffer.writeString(channelName);
            this.inBuffer.writeString(password);
            this.client.send(MessageFactory.createPacket(38, (byte)1, (byte)-1, this.inBuffer));
         }

      } else {
         this.client.window.appendError("Invalid channel name!");
      }
   }
}
