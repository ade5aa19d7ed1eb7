package game.cchess;

import java.util.LinkedList;
import java.util.ListIterator;

import app.core.Utils;

final class ChatChannel extends Utils {
   /**
    * The creating player is the first member, and their id is stored as the channel's owner id.
    */
   private ChatChannel(int id, String nickname, Player player) {
      this.id = id;
      this.name = nickname;
      this.ownerId = player.index;
      this.members = new LinkedList();
      this.members.add(player);
   }

   ChatChannel(int id, String nickname, Player player, boolean flag) {
      this(id, nickname, player);
   }

   /**
    * Linear search of the member list by exact name; returns null when nobody matches.
    */
   final synchronized Player getMember(String nickname) {
      ListIterator iterator = this.members.listIterator(0);

      Player member;
      do {
         if (!iterator.hasNext()) {
            return null;
         }
      } while(!(member = (Player)iterator.next()).tag.equals(nickname));

      return member;
   }
}
