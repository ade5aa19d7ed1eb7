package app.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The client's messages to the server, each as one byte array written with DataOutputStream (big
 * endian, strings as writeUTF). Every message starts with an int type:
 * <ul>
 * <li>1 login: byte type (1 member, 2 guest), UTF name, short length and the password digest,
 * byte program, UTF client, UTF version, UTF checksum.</li>
 * <li>3 logout, 4 ping, 7 ready: the type alone.</li>
 * <li>5 table: int seat id (-1 for a new table), byte action (-1 leave, 0 join, 1 watch, 2 open),
 * byte game type, byte seat.</li>
 * <li>6 text: byte channel (0 world, 1 table, 2 system, 4 lobby), UTF text.</li>
 * <li>39 game: byte game id, byte side, byte action (0 move, 1 result, 2 resign, 3 draw offer, 4
 * accept, 5 reject), byte piece, byte from, byte to, byte captured, int seconds. This is the layout
 * of the server's type-39 packet, so a server relays the message unchanged.</li>
 * <li>any other type is a packed message: short length of the rest, byte sub-type, byte flag, then
 * the PackedData as PackedData.readFrom reads it (short count and the bytes, short count and the
 * ints, short count and the UTF strings).</li>
 * </ul>
 */
public final class MessageFactory
{
  /**
   * Reasons of the server's leave notice (type 3), by index.
   */
  public static String[] leaveReasons = { "logout", "connection lost", "timeout", "kicked out" };
  
  private interface Body
  {
    void writeTo(DataOutputStream out)
      throws IOException;
  }
  
  private static byte[] message(int type, Body body)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      out.writeInt(type);
      body.writeTo(out);
    }
    // A byte array stream does not fail.
    catch (IOException localIOException) {}
    return bytes.toByteArray();
  }
  
  public static byte[] createLogoutMessage()
  {
    return message(3, out -> {});
  }
  
  public static byte[] createPing()
  {
    return message(4, out -> {});
  }
  
  public static byte[] createReadyMessage()
  {
    return message(7, out -> {});
  }
  
  public static byte[] createLogin(byte type, String name, byte[] digest, byte program, String client, String version, String checksum)
  {
    return message(1, out -> {
      out.writeByte(type);
      out.writeUTF(name);
      out.writeShort(digest.length);
      out.write(digest);
      out.writeByte(program);
      out.writeUTF(client);
      out.writeUTF(version);
      out.writeUTF(checksum);
    });
  }
  
  public static byte[] createTableMessage(int seatId, byte action, byte gameType, byte seat)
  {
    return message(5, out -> {
      out.writeInt(seatId);
      out.write(new byte[] { action, gameType, seat });
    });
  }
  
  public static byte[] createTextMessage(byte channel, String text)
  {
    return message(6, out -> {
      out.writeByte(channel);
      out.writeUTF(text);
    });
  }
  
  public static byte[] createGameMessage(byte gameId, byte side, byte action, byte piece, byte from, byte to, byte captured, int seconds)
  {
    return message(39, out -> {
      out.write(new byte[] { gameId, side, action, piece, from, to, captured });
      out.writeInt(seconds);
    });
  }
  
  public static byte[] createPacket(int command, byte subType, byte flag, PackedData data)
  {
    return message(command, out -> {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream body = new DataOutputStream(bytes);
      body.writeByte(subType);
      body.writeByte(flag);
      body.writeShort(data.count);
      body.write(data.bytes, 0, data.count);
      body.writeShort(data.intCount);
      for (int i = 0; i < data.intCount; i++) {
        body.writeInt(data.ints[i]);
      }
      body.writeShort(data.stringCount);
      for (int i = 0; i < data.stringCount; i++) {
        body.writeUTF(data.strings[i]);
      }
      out.writeShort(bytes.size());
      bytes.writeTo(out);
    });
  }
}
