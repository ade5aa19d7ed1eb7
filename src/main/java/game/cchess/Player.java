/*
 * Keeps one Player per index in a static map shared by the whole client, with lookups by index and
 * by tag. getOrCreate stores a new player only when the index is absent, the tag is non-null and
 * the index is not negative. The fields hold each player's profile, seat and state, and toString
 * renders forms such as "[3] name (等待中)".
 */
package game.cchess;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.core.Timestamped;

final class Player extends Timestamped {
	private static ConcurrentHashMap allPlayers = new ConcurrentHashMap();
	
	public String title;
	public String email;
	public String avatar;
	public String locale;
	public Seat seat = null;
	public byte seatIndex = -1;
	public int rank;
	public byte state;
	public short flags = 0;
	public long lastActive;

	Player(ChatClientFrame frame) {
		super();
	}

	/**
	 * Stores the player under its index under the map lock, replacing any earlier entry; a null
	 * player is ignored.
	 */
	public static void register(Player player) {
		synchronized (allPlayers) {
			if (player == null) {
				return;
			}
			if (allPlayers.contains(player.index)) {
				allPlayers.remove(player.index);
			}
			allPlayers.put(player.index, (Player)player);
			System.currentTimeMillis();
		}
	}

	public static Player getOrCreate(ChatClientFrame frame, int index, String tag) {
		synchronized (allPlayers) {
			Player player;
			if (!allPlayers.containsKey(index)) {
				if (tag == null) {
					return null;
				}
				if (index < 0) {
					return null;
				}
				player = new Player(frame);
				player.index = index;
				player.tag = tag;
				allPlayers.put(index, player);
			} else {
				player = getById(index);
			}
			return player;
		}
	}

	public static Player getById(int index) {
		Player player;
		if ((player = (Player)allPlayers.get(index)) == null) {
			return null;
		} else {
			System.currentTimeMillis();
			return player;
		}
	}
	
	/**
	 * Scans every entry under the map lock and returns the first player whose tag equals key, in
	 * the map's iteration order; it returns null when key is null or nothing matches.
	 */
	public static Player getByName(String key) {
		if (key == null) {
			return null;
		}
		synchronized (allPlayers) {
			Set set = allPlayers.entrySet();
			Iterator iterator = set.iterator();
			Map.Entry i;
			Player player;
			while (iterator.hasNext()) {
				i = (Map.Entry)iterator.next();
				player = (Player)i.getValue();
				if (player.tag.equals(key))
					return player;
			}
			return null;
		}
	}
	
	@Override
	public final String toString() {
		// No seat gives 置閒中, seat status 1 gives 等待中 and 2 gives 忙碌; any other status leaves the
		// bracketed text empty.
		String str = "";
		if (this.seat == null) {
			str = "(置閒中)";
		} else if (this.seat.status == 1) {
			str = "(等待中)";
		} else if (this.seat.status == 2) {
			str = "(忙碌)";
		}
		return new StringBuilder()
			.append("[").append(this.index).append("] ").append(this.tag).append(" ").append(str).toString();
	}
}
