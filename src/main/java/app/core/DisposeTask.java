/*
 * Runnable that disposes the given dialog, queued onto the event thread once a timed dialog
 * returns.
 */
package app.core;

import javax.swing.JDialog;

final class DisposeTask
  implements Runnable
{
  private JDialog dialog;
  
  DisposeTask(JDialog paramJDialog)
  {
    this.dialog = paramJDialog;
  }
  
  public final void run()
  {
    this.dialog.dispose();
  }
}
