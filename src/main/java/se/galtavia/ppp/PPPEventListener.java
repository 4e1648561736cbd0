package se.galtavia.ppp;

import java.util.EventListener;

/**
 * Point-To-Point Events Listener
 */
public interface PPPEventListener extends EventListener
{

  /**
   * Delivers a PPP Event
   * @param pppEvent A PPP Event.
   */

  public void pppEvent(PPPEvent pppEvent);

}
