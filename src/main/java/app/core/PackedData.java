/*
 * Buffers a message as three parallel typed arrays (bytes, ints, strings), each with its own fill
 * count and read position. Writers append and grow arrays in steps of 64 up to 1024 entries;
 * readFrom loads all three from a stream as a short count followed by that many elements. Readers
 * then consume values in write order, each typed read advancing its own position, and rewind
 * restarts all three positions at zero. Shorts and longs travel in the int array and booleans in
 * the byte array.
 */
package app.core;

import java.io.DataInputStream;
import java.io.IOException;

public final class PackedData
{
  /**
   * Read cursors are separate from the counts, so reading never changes what readFrom or the write
   * methods filled.
   */
  private short bytePos;
  public int[] ints = null;
  public short intCount;
  private short intPos;
  public String[] strings = null;
  public short stringCount;
  private short stringPos;
  public short count;
  /**
   * Arrays grow only while below this size; once an array reaches 1024 entries the write methods
   * stop enlarging it.
   */
  private int maxSize = 1024;
  private int growStep = 64;
  public byte[] bytes = null;
  
  public PackedData()
  {
    if (this.bytes == null) {
      this.bytes = new byte[80];
    }
    if (this.ints == null) {
      this.ints = new int[80];
    }
    if (this.strings == null) {
      this.strings = new String[80];
    }
    resetCounts();
  }
  
  public PackedData(int paramInt1, int paramInt2, int paramInt3)
  {
    this.bytes = new byte[paramInt1];
    this.ints = new int[paramInt2];
    this.strings = new String[paramInt3];
    resetCounts();
  }
  
  public final void resetCounts()
  {
    this.stringCount = ((short)(this.intCount = this.count = 0));
  }
  
  /**
   * Each section reuses the existing array when it is large enough; a count of 100 with an 80-slot
   * array allocates exactly 100 slots before reading.
   */
  public final void readFrom(DataInputStream paramDataInputStream)
    throws IOException
  {
    this.count = paramDataInputStream.readShort();
    checkCount(this.count, this.bytes.length);
    if ((this.count > this.bytes.length) && (this.count < this.maxSize)) {
      this.bytes = new byte[this.count];
    }
    for (int k = 0; k < this.count; k++) {
      this.bytes[k] = paramDataInputStream.readByte();
    }
    this.intCount = paramDataInputStream.readShort();
    checkCount(this.intCount, this.ints.length);
    if ((this.intCount > this.ints.length) && (this.intCount < this.maxSize)) {
      this.ints = new int[this.intCount];
    }
    for (int k = 0; k < this.intCount; k++) {
      this.ints[k] = paramDataInputStream.readInt();
    }
    this.stringCount = paramDataInputStream.readShort();
    checkCount(this.stringCount, this.strings.length);
    if ((this.stringCount > this.strings.length) && (this.stringCount < this.maxSize)) {
      this.strings = new String[this.stringCount];
    }
    for (int k = 0; k < this.stringCount; k++) {
      this.strings[k] = paramDataInputStream.readUTF();
    }
  }
  
  /**
   * Rejects a negative count, or one that exceeds the current array and is also at least maxSize,
   * since no array could be grown to hold it.
   */
  private void checkCount(int paramInt1, int paramInt2)
    throws IOException
  {
    if ((paramInt1 < 0) || ((paramInt1 > paramInt2) && (paramInt1 >= this.maxSize))) {
      throw new IOException("Invalid element count: " + paramInt1);
    }
  }
  
  public final boolean readBoolean()
  {
    return readByte() != 0;
  }
  
  public final byte readByte()
  {
    return this.bytes[(this.bytePos++)];
  }
  
  /**
   * Shorts are stored as ints, so the read takes the next int and narrows it.
   */
  public final short readShort()
  {
    return (short)readInt();
  }
  
  public final int readInt()
  {
    return this.ints[(this.intPos++)];
  }
  
  public final long readLong()
  {
    int i = this.ints[(this.intPos++)];
    int j = this.ints[(this.intPos++)];
    // first int is the high half, second int the low half
    long l = ((long)i) << 32;
    // Adds the low half as unsigned 32 bits: a negative j has its sign bit masked off and put back
    // only as bit 31 of the long, so i = 1, j = -1 gives 0x1FFFFFFFF.
    if (j >= 0) {
      l |= j;
    } else {
      l |= j & 0x7FFFFFFF | 0x80000000L;
    }
    return l;
  }
  
  public final String readString()
  {
    return this.strings[(this.stringPos++)];
  }
  
  public final void writeByte(byte paramByte)
  {
    // Grows by growStep when exactly full, so an 80-slot array becomes 144 on the 81st write.
    if ((this.count == this.bytes.length) && (this.count < this.maxSize))
    {
      byte[] arrayOfByte = new byte[this.bytes.length + this.growStep];
      System.arraycopy(this.bytes, 0, arrayOfByte, 0, this.bytes.length);
      this.bytes = arrayOfByte;
    }
    this.bytes[(this.count++)] = paramByte;
  }
  
  public final void writeInt(int paramInt)
  {
    if ((this.intCount == this.ints.length) && (this.intCount < this.maxSize))
    {
      int[] arrayOfInt = new int[this.ints.length + this.growStep];
      System.arraycopy(this.ints, 0, arrayOfInt, 0, this.ints.length);
      this.ints = arrayOfInt;
    }
    this.ints[(this.intCount++)] = paramInt;
  }
  
  public final void writeString(String paramString)
  {
    if ((this.stringCount == this.strings.length) && (this.stringCount < this.maxSize))
    {
      String[] arrayOfString = new String[this.strings.length + this.growStep];
      System.arraycopy(this.strings, 0, arrayOfString, 0, this.strings.length);
      this.strings = arrayOfString;
    }
    // Null is stored as an empty string so readString never returns null for a written entry.
    if (paramString == null) {
      this.strings[(this.stringCount++)] = "";
    } else {
      this.strings[(this.stringCount++)] = paramString;
    }
  }
  
  public final void rewind()
  {
    this.bytePos = (this.intPos = this.stringPos = 0);
  }
  
  /**
   * Moves only the string cursor; returns false and leaves it unchanged when the index is outside
   * the array.
   */
  public final boolean seekString(int paramInt)
  {
    int target = paramInt;
    if ((target < 0) || (target >= this.strings.length)) {
      return false;
    }
    this.stringPos = ((short)target);
    return true;
  }
}
