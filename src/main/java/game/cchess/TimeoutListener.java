/*
 * Callback that CountdownClock calls on its own thread when time runs out.
 */
package game.cchess;

import java.util.EventListener;

public interface TimeoutListener extends EventListener {
   void onTimeout();
}
