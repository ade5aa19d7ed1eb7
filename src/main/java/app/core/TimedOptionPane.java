/*
 * Shows a modal question dialog that chooses its default option by itself after about a minute. A
 * CountdownThread updates the title and hides the dialog, which unblocks setVisible; the chosen
 * value is then turned into an option index, with -1 for no choice.
 */
package app.core;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class TimedOptionPane
  extends JOptionPane
{
  public static int showTimedOptionDialog(Component paramComponent, Object paramObject1, String paramString, int paramInt1, int paramInt2, Object[] paramArrayOfObject, Object paramObject2)
  {
    // Message type 3 is QUESTION_MESSAGE and option type -1 is DEFAULT_OPTION, with no icon and
    // the given options.
    JOptionPane localJOptionPane = new JOptionPane(paramObject1, 3, -1, null, paramArrayOfObject, paramObject2);
    
    localJOptionPane.setInitialValue(paramObject2);
    JDialog localJDialog = localJOptionPane.createDialog(paramComponent, paramString);
    

    localJOptionPane.selectInitialValue();
    new CountdownThread(localJDialog, paramString, paramObject2).start();
    // Blocks until the user picks, closes the window or the countdown hides the dialog.
    localJDialog.setVisible(true);
    SwingUtilities.invokeLater(new DisposeTask(localJDialog));
    Object localObject = localJOptionPane.getValue();
    // A timeout leaves JOptionPane's uninitialized marker as the value, which is replaced by the
    // initial option so that it counts as chosen.
    if ((localObject != null) && (localObject.equals("uninitializedValue"))) {
      localObject = paramObject2;
    }
    // Closing the window yields null, reported as -1.
    if (localObject == null) {
      return -1;
    }
    if (paramArrayOfObject == null)
    {
      if ((localObject instanceof Integer)) {
        return ((Integer)localObject).intValue();
      }
      return -1;
    }
    int i = paramArrayOfObject.length;
    for (int j = 0; j < i; j++) {
      if (paramArrayOfObject[j].equals(localObject)) {
        return j;
      }
    }
    return -1;
  }
}
