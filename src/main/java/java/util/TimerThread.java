/*
 * Runs scheduled tasks from a shared TaskQueue on one thread: it waits until the earliest task's
 * nextExecutionTime, updates or removes that task under locks, then runs it with no locks held.
 * run marks the thread running and calls mainLoop. When the loop ends, or a Throwable escapes it,
 * run clears the queue under the queue lock and resets isRunning. Every wait on the queue monitor
 * is bounded by THREAD_TIMEOUT, so the loop re-reads its flags at least that often.
 * lastTimeChecked and lastTimeRan are stamped along the way and reported by getThreadStatus as a
 * one-line status.
 */
package java.util;

import se.galtavia.system.ThreadStatus;

class TimerThread extends Thread implements ThreadStatus
{
    volatile boolean newTasksMayBeScheduled; 
    TaskQueue timerThreadTaskQueue;     
    volatile boolean isRunning;

    /**
     * Milliseconds; caps every wait so that lastTimeChecked and the loop flags are refreshed even
     * when nothing notifies the queue.
     */
    private static final long THREAD_TIMEOUT = 300000; // 5 minutes  
    volatile long lastTimeRan; // Last time a sub-TimerTask ran    
    volatile long lastTimeChecked; // Last time a check was made. If > THREAD_TIMEOUT no checks has been made

    TimerThread(TaskQueue queue)
    {
        timerThreadTaskQueue = queue;
        newTasksMayBeScheduled = true;
        isRunning = false;
        lastTimeRan = 0;
        lastTimeChecked = 0;
    }

    public void run()
    {
        // Set before mainLoop, because the loop condition exits at once while isRunning is false.
        isRunning = true;
        try
        {
            mainLoop();
        }
        catch (Throwable t)
        {       
            System.err.println("SYS:TimerThread.run Throwable: "
                + t.toString() + " in " + getName());
        }
        finally
        {
            // The queue is cleared while holding its monitor, the same lock mainLoop uses for
            // every queue access.
            synchronized (timerThreadTaskQueue)
            {
                timerThreadTaskQueue.clear(); // Eliminate obsolete references
            }
            isRunning = false;
        }
    }

    private void mainLoop() 
    { 
        // Each pass handles at most one task or one timed wait, then re-checks both flags.
        while (isRunning && newTasksMayBeScheduled)
        {
            try
            { 
                TimerTask task;
                boolean taskFired; 
                synchronized(timerThreadTaskQueue)
                { 
                    lastTimeChecked = System.currentTimeMillis();
                    // Wait for queue to become non-empty               
                    while (timerThreadTaskQueue.isEmpty() && isRunning && newTasksMayBeScheduled )
                    {                     
                        // wait releases the queue monitor and returns on notify or after the
                        // timeout; the enclosing while then re-tests emptiness and flags.
                        timerThreadTaskQueue.wait(THREAD_TIMEOUT);
                        lastTimeChecked = System.currentTimeMillis();
                    }
                    if( !isRunning || !newTasksMayBeScheduled )
                        break;
                    
                    task = timerThreadTaskQueue.getMin(); 
                    long currentTime, executionTime;
                    // The task's state, nextExecutionTime and period are read and acted on under
                    // task.lock, so the decision and the queue update use one consistent view of
                    // the task.
                    synchronized (task.lock)
                    {
                        if (task.state == TimerTask.CANCELLED)
                        {
                            timerThreadTaskQueue.removeMin();
                            // The continue leaves both synchronized blocks and starts a fresh pass
                            // of the outer loop.
                            continue; // No action required, poll queue again
                        }
                        currentTime = System.currentTimeMillis();
                        executionTime = task.nextExecutionTime;
                        // Negative period reschedules from now, for example period -1000 at time
                        // 5000 gives 6000; positive period reschedules from the planned time, for
                        // example executionTime 4000 and period 1000 give 5000, even when the task
                        // ran late.
                        if (taskFired = (executionTime<=currentTime))
                        {                            
                            if (task.period == 0) // Non-repeating, remove      
                            {
                                timerThreadTaskQueue.removeMin();
                                task.state = TimerTask.EXECUTED;
                            }
                            else // Repeating task, reschedule                        
                                timerThreadTaskQueue.rescheduleMin(
                                  task.period<0 ? currentTime - task.period 
                                                : executionTime + task.period);
                        }
                    }
                      // Here executionTime exceeds currentTime, for example 10000 against 4000
                      // gives a 6000 ms wait; a notify can end it early, and the next pass then
                      // re-reads the earliest task.
                      if (!taskFired) // Task hasn't yet fired; wait, at most THREAD_TIMEOUT
                          timerThreadTaskQueue.wait(Math.min(executionTime - currentTime, THREAD_TIMEOUT));
                }

                // taskFired is only true when the task was already removed or rescheduled above,
                // so it runs exactly once for this due time.
                if (taskFired) // Task fired; run it, holding no locks
                {
                    try
                    {
                        // Stamped before the task starts, so it marks the start of the last run,
                        // not its end.
                        lastTimeRan = System.currentTimeMillis();
                        task.run();
                    }                              
                    catch (Exception e)
                    {
                        // Cancel the task
                        try
                        {
                            System.err.println("SYS:TimerThread.mainloop.run Exception: " 
                                               + e.toString() + " in " 
                                               + getName() + ". Cancelling TimerTask " 
                                               + task.getClass().getName() );      
                            // Only an Exception cancels the task; any other Throwable is only
                            // logged, and a repeating task stays on the queue.
                            task.cancel();
                        }   
                        catch(Exception ie2)
                        {
                            System.err.println("SYS:TimerThread.mainloop.run.Exception Exception: " + ie2.toString() + " in " + getName() ); 
                        }                                     
                    }
                    catch(Throwable t)
                    {
                        System.err.println("SYS:TimerThread.mainloop.run Throwable: " 
                                + t.toString() + " in TimerTask " 
                                + task.getClass().getName() 
                                + " in " + getName() );
                    }
                }            
            }
            catch (Exception me)
            {
                // Catching here keeps the thread alive; the outer while simply starts another
                // pass.
                System.err.println("SYS:TimerThread.run Exception: " 
                    + me.toString() + " in " + getName() );                
            }                        
            catch (Throwable t)
            {
                System.err.println("SYS:TimerThread.mainloop Throwable: " 
                    + t.toString() + " in " + getName() );
            }            
        } 
    }

    /**
     * Ages under 5000 ms print in ms, others in whole seconds, for example 3200 gives "3200 ms
     * ago" and 12500 gives "12 sec ago"; a zero timestamp is omitted.
     */
    public String getThreadStatus()
    {
        StringBuffer buf = new StringBuffer(80);
        buf.append( getName() );
        buf.append(" isRunning=").append(isRunning);
        if( lastTimeChecked > 0 )
        {
            buf.append(" Last checked ");
            long inactiveTime =  System.currentTimeMillis() - lastTimeChecked;
            if( inactiveTime<5000 )
              buf.append( inactiveTime ).append(" ms ago");
            else
              buf.append( inactiveTime/1000 ).append(" sec ago");
        }
        if( lastTimeRan > 0 )
        {
            buf.append(" Last ran ");
            long inactiveTime =  System.currentTimeMillis() - lastTimeRan;
            if( inactiveTime<5000 )
              buf.append( inactiveTime ).append(" ms ago");
            else
              buf.append( inactiveTime/1000 ).append(" sec ago");
        }        
        if( timerThreadTaskQueue != null )
            buf.append(' ').append(timerThreadTaskQueue.size()).append(" items on queue");

        buf.append(" newTasksMayBeScheduled=").append(newTasksMayBeScheduled);
        return buf.toString();
    }

    public long getLastTimeThreadRan()
    {
        // Returns the last queue check, which is stamped even when no task runs, not lastTimeRan.
        return lastTimeChecked;
    }
}
