/*
 * Shows a game clock: a background thread wakes every 250 ms and, once start() is called,
 * recomputes the whole elapsed and remaining seconds from the start time and writes one of them
 * into the label as m:ss. When the remaining time falls below zero it is clamped to zero, ticking
 * stops and each registered TimeoutListener is called once on that thread. stop() ends the
 * thread's loop and drops the label and listeners.
 */
package game.cchess;

import java.awt.Color;
import java.awt.Font;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class CountdownClock implements Runnable {
   private JPanel panel = null;
   private JLabel timeLabel = null;
   private Thread clockThread = null;
   private long startTime;
   private long now;
   private int remainingSeconds;
   private int elapsedSeconds;
   private volatile boolean running = true;
   private Font clockFont = new Font("Monospaced", 1, 26);
   private int totalSeconds;
   private Color clockColor;
   private boolean ticking;
   /**
    * Display mode 0 shows remaining time and 1 shows elapsed time; any other value leaves the text
    * unchanged.
    */
   private byte displayMode;
   private static byte MODE_COUNTDOWN;
   static byte MODE_ELAPSED;
   private Vector listeners;

   /**
    * The thread starts here, but the label stays untouched until start() turns ticking on.
    */
   public CountdownClock(JLabel timeLabel, int initialSeconds) {
      this.clockColor = Color.white;
      this.ticking = false;
      this.displayMode = MODE_COUNTDOWN;
      this.listeners = new Vector();
      this.timeLabel = timeLabel;

      // The limit in seconds; 3600 shows as 60:00 in countdown mode.
      this.totalSeconds = initialSeconds;
      this.remainingSeconds = initialSeconds;

      this.startTime = System.currentTimeMillis();
      this.clockThread = new Thread(this);
      this.clockThread.start();
   }

   public final void stop() {
      if (this.listeners != null) {
         this.listeners.removeAllElements();
         this.listeners = null;
      }

      this.timeLabel = null;
      this.ticking = false;
      this.running = false;
   }

   @Override
   public final void run() {
      while(this.running) {
         try {
            Thread.sleep(250L);
         } catch (InterruptedException e) {
         }

         this.now = System.currentTimeMillis();
         if (this.ticking) {
            this.elapsedSeconds = (int)((this.now - this.startTime) / 1000L);
            this.remainingSeconds = this.totalSeconds - this.elapsedSeconds;
            // Fires only past zero: with a 60-second limit, elapsed 60 shows 0:00 and elapsed 61
            // triggers the timeout.
            if (this.remainingSeconds < 0) {
               this.remainingSeconds = 0;
               this.ticking = false;
               new EventObject(this);
               Vector listeners = this.listeners;
               // Iterating over a copy lets stop() clear the original during the callbacks.
               Vector list = listeners == null ? new Vector() : (Vector)listeners.clone();

               for(int i = 0; i < list.size(); ++i) {
                  ((TimeoutListener)list.elementAt(i)).onTimeout();
               }
            }

            // Read once, as stop() may clear it meanwhile.
            JLabel timeLabel = this.timeLabel;
            if (timeLabel != null) {
               if (this.displayMode == MODE_COUNTDOWN) {
                  // Minutes are not padded but seconds are, so 125 seconds shows 2:05.
                  timeLabel.setText(Integer.toString(this.remainingSeconds / 60) + ":" + (this.remainingSeconds % 60 >= 10 ? "" : "0") + Integer.toString(this.remainingSeconds % 60));
               } else if (this.displayMode == MODE_ELAPSED) {
                  timeLabel.setText(Integer.toString(this.elapsedSeconds / 60) + ":" + (this.elapsedSeconds % 60 >= 10 ? "" : "0") + Integer.toString(this.elapsedSeconds % 60));
               }

               timeLabel.repaint();
            }
         }
      }

   }

   public final void setDisplayMode(byte modeCountdown) {
      this.displayMode = modeCountdown;
   }

   public final void setTimeLabel(JLabel label) {
      this.timeLabel = label;
   }

   public final void setLabelVisible(boolean b) {
      if (this.timeLabel != null) {
         this.timeLabel.setVisible(b);
      }

   }

   /**
    * Each call restarts from the full limit, since the start time is reset and the limit stays
    * unchanged.
    */
   public final void start() {
      this.startTime = System.currentTimeMillis();
      this.ticking = true;
   }

   static {
      MODE_COUNTDOWN = 0;
      MODE_ELAPSED = 1;
   }
}
