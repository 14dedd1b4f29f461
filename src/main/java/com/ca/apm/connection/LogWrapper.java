/*
 * Four logging levels for the connection looper, each taking either a plain message or a message
 * with a throwable.
 */
package com.ca.apm.connection;

/**
 * Simple logging wrapper
 * 
 */
public interface LogWrapper {
    
    void info(String message);
    
    void debug(String message);

    void warn(String message);
    
    void error(String message);
    
    void info(String message, Throwable throwable);
    
    void debug(String message, Throwable throwable);

    void warn(String message, Throwable throwable);
    
    /**
     * The looper logs failed connection attempts here until its delay strategy mutes exception
     * logging, then uses debug instead.
     */
    void error(String message, Throwable throwable);

}
