package game.cchess;

final class Seat {
	private int seatId = -1;
	public byte gameType = -1;
	public byte capacity = 0;
	public byte minPlayers = 0;
	/**
	 * Both arrays hold 12 slots, but only the first capacity slots are ever scanned.
	 */
	public byte[] seatIndexes = new byte[12];
	public Player[] players = new Player[12];
	// 1 = waiting, 2 = busy
	public byte status = 0;
	
	public Seat(ChatClientFrame frame, int seatId) {
		this.seatId = seatId;
	}
	
	/**
	 * Returns to game type -1 and status 0 only when no slot is occupied; a seat already at game
	 * type -1 is left as is.
	 */
	final void reset() {
		if (this.gameType == -1) {
			return;
		}
		byte i = 0;
		while (i < this.capacity) {
			if (this.players[i] != null) {
				return;
			} else {
				++i;
			}
		}
		this.gameType = -1;
		this.setStatus((byte) 0);
	}
	
	public final int getSeatId() {
		return this.seatId;
	}

	final byte countPlayers() {
		synchronized (this.players) {
			byte cnt = 0;
			for (byte i = 0; i < this.capacity; ++i) {
				if (this.players[i] != null) {
					++cnt;
				}
			}
			return cnt;
		}
	}
	
	/**
	 * Values outside 0 to 2 are ignored and the old status stays.
	 */
	public final void setStatus(byte status) {
		if (status != 0 && status != 1
				&& status != 2) {
			return;
		}
		this.status = status;
	}
}
