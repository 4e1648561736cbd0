package se.galtavia.comm;

import java.util.EventListener;

/**
 * Listeners are registered through CAN.addEventListener, which can throw
 * TooManyListenersException.
 */
public interface CANEventListener extends EventListener
{
    /**
     * Invoked when a CAN event occurs
     * <br> eventMask is the event bit mask, each bit corresponds to:
     * <ol>
     * <li>Received 
     * <li>Transmitted
     * <li>Error Warning Interrupt
     * <li>Bus Error
     * <li>Arbitration Lost
     * <li>Error Passive
     * <li>Dataoverrun
     * <li>Wake up
     * </ol>
     */
    public void CANEvent(int eventMask);
}
