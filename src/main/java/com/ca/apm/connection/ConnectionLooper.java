package com.ca.apm.connection;

import com.ca.apm.connection.location.ServerLocationProvider;
import com.ca.apm.connection.location.SingleLocationProvider;

import feign.RetryableException;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Abstract implementation of a connection module. Is separated
 * from session management. 
 * 
 *
 * @param <H> type of address used to establish a connection.
 */
public abstract class ConnectionLooper<H> implements Runnable {
    
    /**
     * Guards the wait/notify handshakes and every change of connectionAlive. run() holds it for
     * the whole loop and releases it only inside wait(), so start(), stop() and
     * onConnectionInterrupted() get it only while the worker is waiting.
     */
    private final Object lock = new Object(); //used to synchronize wait/notify
    private final String name;
    protected final ServerLocationProvider<H> locationProvider;
    protected final DelayStrategy delayStrategy;
    
    protected final LogWrapper logger;
    
    /**
     * Set by the worker in run(), awaited by start() and cleared by stop(), so isRunning() does
     * not report whether the thread is alive.
     */
    private volatile boolean started = false;
    
    private volatile boolean connectionAlive = false;
    
    private volatile boolean canRun = true;
    
    private Thread worker;
    
    /**
     * Initializes a looper for one agent connection attempts.
     * 
     * @param name name of thread used to run this looper
     * @param logger wrapper used to log any message from this component
     * @param locationProvider provider giving the first and subsequent addresses used to connect to agent
     * @param delayStrategy strategy used to determine the delay between connection attempts (and cycles)
     */
    public ConnectionLooper(String name, LogWrapper logger, ServerLocationProvider<H> locationProvider, DelayStrategy delayStrategy) {
        verifyNotNull(name,"name");
        verifyNotNull(logger,"logger");
        verifyNotNull(locationProvider,"locationProvider");
        verifyNotNull(delayStrategy,"delayStrategy");
        
        // A name of "agent" gives the thread name "agent connection thread".
        this.name = name + " connection thread";
        this.logger = logger;
        this.locationProvider = locationProvider;
        this.delayStrategy = delayStrategy;
    }
    
    /**
     * Initializes a looper for one agent connection attempts, with a single location.
     * 
     * @param name name of thread used to run this looper
     * @param logger wrapper used to log any message from this component
     * @param singleLocation address used to connect to an agent
     * @param delayStrategy strategy used to determine the delay between connection attempts
     */
    public ConnectionLooper(String name, LogWrapper logger, H singleLocation, DelayStrategy delayStrategy) {
        // Only the wrapping provider is null-checked; a null singleLocation is accepted and
        // returned by the provider.
        this(name, logger, new SingleLocationProvider<H>(singleLocation), delayStrategy);
    }
        
    /**
     * Called once by the connection thread when it starts, before the first connection attempt.
     * 
     */
    public abstract void initialize();
    
    /**
     * Checks if connection was successful. A connection is successful when the looper can reasonably expect
     * that it was able to properly communicate with its designated agent. An implementation should return true as soon
     * as it asserts the connection to be alive. If it is unable to do so, it should return false, and the looper
     * will wait for the delay given by its DelayStrategy before the next attempt.
     * 
     * If the connection succeeds, onConnectionReady() invocation will follow.
     * 
     * @return true if the connection is properly established, false otherwise (forcing a sleep)
     */
    public abstract boolean connect();
            
    /**
     * Forces connection active state to be interrupted. This applies to long-lived connections such as TCP.
     * HTTP connections do not need to be forced to interrupt the connected state.
     * 
     * Subclasses should dispose of any allocated resources in this method (such as sockets).
     * 
     */
    public abstract void disconnect();
    
    /**
     * Implementations perform post-connect actions here (such as sending handshake messages). 
     * 
     * @throws Exception in case of general failure
     */
    public abstract void onConnectionReady() throws Exception;
    
    /**
     * Called in case when the established connection was interrupted for any reason. If overriding, 
     * please invoke super.onConnectionInterrupted() when finishing the work of implementation.
     * If this method is not invoked, the regular connection flow will stall.
     * 
     */
    public void onConnectionInterrupted() {
        synchronized (lock) {
        	// Resources are released before the flag drops, so the woken worker never reconnects
        	// over a live socket.
        	disconnect();
            connectionAlive = false;
            logger.info("Notifying connection thread to wake up");
            // Without this notify, the worker stays in the connectionAlive wait forever and no
            // reconnection happens.
            lock.notifyAll();
        }
    }
        
    @Override
    public void run() {
        
        synchronized (lock) {
            started = true;
            // Releases start(), which blocks until this flag is set.
            lock.notifyAll();
        }

        logger.info("Starting " + name + ". Initializing");
        
        // Runs once, outside the lock and before any attempt.
        initialize();

        synchronized (lock) {
            while (canRun) {
                try {
                    // Cleared on every attempt so a failed attempt skips the connected wait and
                    // goes straight to the delay.
                    connectionAlive = false;
                   
                    if (!delayStrategy.exceptionLoggingMuted()) {
                        logger.info("Attempting connection");
                    }
                    
                    final long connectionAttemptTimestamp = System.nanoTime();

                    if (this.connect()) {
                        
                        if (delayStrategy.exceptionLoggingMuted()) {
                            logger.debug("Connection succeeded.");
                        } else {
                            logger.info("Connection succeeded.");
                        }
                        
                        // Runs before connectionAlive is set; if it throws, the catch disconnects
                        // and the attempt counts as failed.
                        onConnectionReady();
                        
                        connectionAlive = true;
                                        
                        // Backoff and mute counting restart only after the post-connect actions
                        // have succeeded.
                        delayStrategy.resetDelay();
                        
                        final long connectionEstablishedInNanos = System.nanoTime() - connectionAttemptTimestamp;
                        final long connectionEstablishedInMillis = TimeUnit.MILLISECONDS.convert(connectionEstablishedInNanos, TimeUnit.NANOSECONDS);
                        logger.info("Connection established in " + connectionEstablishedInMillis + " ms.");
                    }
                } catch (Exception e) {
                	if ( e instanceof RetryableException && ((RetryableException) e).retryAfter() != null ) {
                		// The server's retry-after value is the absolute time to retry at, in epoch
                		// milliseconds; the strategy turns it into a delay. Without one (an I/O
                		// failure) the exponential delay applies.
                		delayStrategy.retryAfter(new Date(((RetryableException) e).retryAfter()));
                	}
                    if (delayStrategy.exceptionLoggingMuted()) {
                        logger.debug("Exception during connection activity. Connection not successful.", e);
                    } else {
                        logger.error("Exception during connection activity. Connection not successful.", e);
                    }
                    // True on exactly one count, so this notice is logged once per muting cycle.
                    if (delayStrategy.muteExceptionLoggingStart()) {
                        logger.info("Too many exceptions - connection will be muted.");
                    }
                    // Releases anything a partial attempt or a failed onConnectionReady() left
                    // open.
                    disconnect();
                }
                
                try {
                    logger.info("Connection thread going to sleep");
                    
                    // Sleeps for as long as the connection lasts; the loop re-checks the flag
                    // after a spurious wake-up.
                    while(connectionAlive) {
                    	lock.wait();
                    }
                    
                    logger.info("Connection thread is now awake");
                    
                    // Also applied after a connection that was later interrupted. After
                    // resetDelay() with a 1 s initial delay, this returns about 2 s.
                    long delayInMillisToWaitFor = delayStrategy.getNextDelayInMillis();
                    
                    if (!delayStrategy.exceptionLoggingMuted()) {
                    	logger.info("Connection was not successful. Will wait for " + delayInMillisToWaitFor + " ms before next attempt");
                    }
                    
                    long delayInNanosToWaitFor = TimeUnit.NANOSECONDS.convert(delayInMillisToWaitFor, TimeUnit.MILLISECONDS);
                    
                    final long waitStartTimestamp = System.nanoTime();
                    long currentTimestamp = waitStartTimestamp;
                    
                    // Early wake-ups from notifyAll are caught by re-checking elapsed time, but
                    // each round waits the full delay again, so the pause can run longer. A zero
                    // delay skips waiting entirely, since wait(0) would have no timeout.
                    while(currentTimestamp - waitStartTimestamp < delayInNanosToWaitFor) {
                        lock.wait(delayInMillisToWaitFor);
                        currentTimestamp = System.nanoTime();
                    }
                    
                } catch (InterruptedException e) {
                    logger.info(name + " interrupted.");
                    // Restores the interrupt flag and ends the thread; stop() interrupts the
                    // worker to get here from one of the waits.
                    Thread.currentThread().interrupt();
                    return;
                }
            } 
        }
                
    }
    
    /**
     * Initialize the worker thread for connection purposes and starts it. After this method returns,
     * the connection thread has been notified to run.
     */
    public void start() {
        
        synchronized (lock) {
            if (started) {
                throw new IllegalStateException("Connection looper already started");
            }
            
            // Re-armed so a looper that was stopped can be started again.
            canRun = true;
            
            worker = new Thread(this, name);
            worker.start();
            
            // wait() releases the lock, which lets run() set started and notify.
            while(!started) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
                
    }
    
    /**
     * Join and stop the worker thread for connection. The thread will be interrupted and 
     * it can be terminated by exception.
     */
    public void stop() {
        
        synchronized (lock) {
            if (!started) {
                throw new IllegalStateException(name + " connection thread is not started yet");
            }
            
            logger.info("Stopping " + name);
            
            canRun = false;
            
            disconnect();
            
            // Breaks the worker out of whichever wait it is in.
            worker.interrupt();
        }
        
        // Joined outside the lock, which the worker needs to leave its wait.
        try {
            // Bounded to 2000 ms; started is cleared even if the worker has not finished by
            // then.
            worker.join(2000);
        } catch (InterruptedException e) {
            //so be it
            Thread.currentThread().interrupt();
        }
           
        started = false;
                
    }

    public String getName() {
        return name;
    }
    
    private static void verifyNotNull(Object argument, String argumentName) {
        if (argument == null) {
            throw new IllegalArgumentException(argumentName + " cannot be null");
        }
    }
    
    /**
     * Returns true if connection is alive, false otherwise.
     *
     * @return true if connection is alive, false otherwise
     */
    public boolean isConnectionAlive() {
        return this.connectionAlive;
    }
    
    public boolean isRunning() {
        return started;
    }

    public ServerLocationProvider<H> getLocationProvider() {
        return locationProvider;
    }
    
    public DelayStrategy getDelayStrategy() {
        return delayStrategy;
    }
}
