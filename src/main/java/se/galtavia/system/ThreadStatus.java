/*
 * Lets an object report a status text and the time its thread last ran.
 */
package se.galtavia.system;

public interface ThreadStatus {
	public String getThreadStatus();
	public long getLastTimeThreadRan();
}
