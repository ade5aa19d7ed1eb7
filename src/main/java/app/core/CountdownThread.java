/*
 * Counts down on a background thread, rewriting a visible dialog's title each second with the
 * seconds left and the option to be taken, then hides the dialog.
 */
package app.core;

import javax.swing.JDialog;

final class CountdownThread
  extends Thread
{
  private JDialog dialog;
  private String title;
  private Object option;
  
  CountdownThread(JDialog paramJDialog, String paramString, Object paramObject)
  {
    this.dialog = paramJDialog;
    this.title = paramString;
    this.option = paramObject;
  }
  
  public final void run()
  {
    try
    {
      // Runs 61 one-second sleeps, so the dialog closes about a minute after start; any exception,
      // including interruption, ends the thread quietly.
      for (int i = 60; i >= 0; i--)
      {
        sleep(1000L);
        if ((this.dialog.isVisible()) && (i < 300)) {
          this.dialog.setTitle(this.title + "  (" + i + " seconds to auto " + this.option + ")");
        }
      }
      if (this.dialog.isVisible()) {
        this.dialog.setVisible(false);
      }
    }
    catch (Throwable localThrowable) {}
  }
}
