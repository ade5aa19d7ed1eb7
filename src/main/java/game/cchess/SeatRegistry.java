/*
 * Holds a table of up to 128 seats indexed by seat id, plus this registry's players keyed by
 * index. addPlayer also registers the player in Player's global map, but removePlayer and
 * removePlayerById leave that map alone. Seat ids are masked to seven bits before each table
 * access.
 */
package game.cchess;

import java.util.HashMap;

import app.core.Channel;

public final class SeatRegistry extends Channel {
	Seat[] seats;
	HashMap playersById;
	String owner;
	
	/**
	 * A capacity below 0 or above 128 becomes 128; a capacity of 0 gives an empty table in which
	 * every seat id is invalid.
	 */
	SeatRegistry(int size, int capacity) {
		super(size);
		this.playersById = new HashMap();
		if (capacity < 0 || capacity > 128) {
			capacity = 128;
		}
		this.seats = new Seat[capacity];
	}
	
	public final synchronized void addPlayer(Player player) {
		if (player == null) {
			return;
		}
		if (player.index < 0) {
			return;
		}
		this.playersById.put(Integer.valueOf(player.index), player);
		Player.register(player);
	}
	
	/**
	 * Negative ids fail; any other id is masked with 0x7f, so 130 becomes 2 and is valid when the
	 * table has more than 2 slots. getSeat and setSeat then use that masked slot.
	 */
	private boolean isValidSeat(int seatId) {
		if (this.seats == null) {
			return false;
		}
		if (seatId < 0) {
			return false;
		}
		seatId &= 0x7f;
		if (seatId < 0 || seatId >= this.seats.length) {
			return false;
		} else {
			return true;
		}
	}
	
	public final synchronized Player getPlayer(int index) {
		if (index < 0) {
			return null;
		}
		Player player;
		if ((player = (Player)this.playersById.get(Integer.valueOf(index))) != null) {
			System.currentTimeMillis();
		}
		return player;
	}
	
	public final Seat getSeat(int id) {
		if (!isValidSeat(id)) {
			return null;
		}
		return this.seats[id & 0x7f];
	}

	public final synchronized void removePlayer(Player player) {
		if (player == null) {
			return;
		}
		this.playersById.remove(Integer.valueOf(player.index));
	}

	public final synchronized void removePlayerById(int id) {
		if (id < 0) {
			return;
		}
		this.playersById.remove(Integer.valueOf(id));
	}
	
	public final void setOwner(String owner) {
		this.owner = owner;
	}

	public final synchronized void setSeat(int id, Seat seat) {
		if (!isValidSeat(id)) {
			return;
		}
		this.seats[id & 0x7f] = seat;
	}
}
