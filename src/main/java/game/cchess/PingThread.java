/*
 * Keep-alive thread: the first ping goes out at once and the next after each 30-second sleep;
 * shutdown() clears the flag and interrupts the sleep so the thread exits promptly.
 */
package game.cchess;

import app.core.MessageFactory;

// Sends a keep-alive message every 30 seconds until shut down.
final class PingThread extends Thread {
   private volatile boolean running = true;
   ServerConnection handler;

   public PingThread(ServerConnection handler) {
      this.handler = handler;
   }

   @Override
   public final void run() {
      while(this.running) {
         this.handler.send(MessageFactory.createPing());

         try {
            sleep(30000L);
         } catch (InterruptedException e) {
            return;
         }
      }

   }

   public final void shutdown() {
      this.running = false;
      this.interrupt();
   }
}
