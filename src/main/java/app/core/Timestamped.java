/*
 * Stores its creation time in milliseconds, an index defaulting to -1 and a null tag.
 */
package app.core;

public class Timestamped
{
  private long createdAt = System.currentTimeMillis();
  public int index = -1;
  public String tag = null;
}
