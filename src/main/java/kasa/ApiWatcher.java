/*
 * Runs a daemon thread, started by the constructor, that periodically asks the current Api to
 * check its connection. setApi swaps the Api under the waiter lock and wakes the thread for an
 * immediate check. close stops the loop by clearing running and interrupting the thread.
 */
package kasa;

import library.api.Api;

// trieda kontroluje či ešte existuje spojenie so serverom pre API rozhrania
// vo vlastnej aktivite opytuje sa na objekt api, ak nie je null, tak testuje jeho pripojenie

public class ApiWatcher implements Runnable {

    private final Thread thread;
    private final long checkPeriod;
    private final String name;
    private final Object waiter = new Object();
    private volatile Api api;
    private volatile boolean running;


    public ApiWatcher ( String name, long checkPeriod )
    {
        this.name = name;
	this.api = null;
        this.checkPeriod = checkPeriod;

	thread = new Thread(this, name);
	thread.setDaemon(true);
	running = true;
	thread.start();
    }


    public void close ()
    {
        running = false;
        Thread t = thread;
        if (t != null)
            t.interrupt();
    }


    public void setApi ( Api api ) throws Exception
    {
        synchronized (waiter){
            this.api = api;
            waiter.notify();
        }
    }


    /**
     * Each pass checks, then sleeps up to checkPeriod ms unless setApi notifies earlier; an
     * interrupt from close ends the loop.
     */
    @Override
    public void run ()
    {
	while (running){
            checkApi(api);

            try{
                synchronized(waiter){
                    waiter.wait(checkPeriod);
                }
            }catch (InterruptedException e){
                break;
            }
	}
    }


    /**
     * Skips the check while the last connection is younger than checkPeriod; any failure is
     * swallowed so the thread keeps running.
     */
    private void checkApi ( Api api )
    {
        if (api == null)
            return;

        try{
            long millis = api.getStopwatchLastConnected().getMillis();
            if (millis < checkPeriod)
                return;
            api.checkConnection();
        }catch (Throwable e){
        }
    }
}
