/*
 * Holds a numeric code, a settable name and a list of distinct non-negative byte values parsed
 * from comma-separated text. The code can be packed with a 7-bit value into one int.
 */
package app.core;

import java.util.LinkedList;

public class Channel
{
  private String name;
  private LinkedList byteValues = new LinkedList();
  private int code;
  
  protected Channel(int paramInt)
  {
    this.code = paramInt;
  }
  
  public final int getCode()
  {
    return this.code;
  }
  
  public final String getName()
  {
    return this.name;
  }
  
  /**
   * Shifts the code above the low seven bits and ORs in the value, so code 3 with 5 gives 384 | 5
   * = 389.
   */
  public final int packWith(int paramInt)
  {
    return this.code << 7 | paramInt;
  }
  
  public final void parseByteList(String paramString)
  {
    this.byteValues.clear();
    try
    {
      String[] arrayOfString = paramString.split(",");
      for (int i = 0; i < arrayOfString.length; i++) {
        try
        {
          // Entries outside -128..127 or not numeric throw and are skipped, so "5,x,-1,5,200"
          // keeps only 5; null input leaves the list empty.
          Byte localByte = Byte.valueOf(arrayOfString[i]);
          if ((localByte.byteValue() >= 0) && (!this.byteValues.contains(localByte))) {
            this.byteValues.add(localByte);
          }
        }
        catch (Exception localException1) {}
      }
    }
    catch (Exception localException2) {}
  }
  
  public final void setName(String paramString)
  {
    this.name = paramString;
  }
}
