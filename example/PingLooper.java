import com.ca.apm.connection.ConnectionLooper;
import com.ca.apm.connection.DelayStrategy;
import com.ca.apm.connection.ExponentialAndRetryAfterMaxDelayStrategy;
import com.ca.apm.connection.LogWrapper;

import feign.Feign;
import feign.RequestLine;
import feign.Retryer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Example looper that keeps pinging one HTTP server, given as the first argument, until a line
 * or the end of standard input stops it.
 */
public class PingLooper extends ConnectionLooper<String> {
    
    interface Ping {
        @RequestLine("GET")
        String ping();
    }
    
    /**
     * Prints the level, the message and, where given, the throwable to standard output.
     */
    static class StdoutLog implements LogWrapper {
        
        private void print(String level, String message, Throwable throwable) {
            System.out.println(level + " " + message + (throwable == null ? "" : " " + throwable));
        }
        
        public void info(String message) { print("INFO", message, null); }
        public void debug(String message) { print("DEBUG", message, null); }
        public void warn(String message) { print("WARN", message, null); }
        public void error(String message) { print("ERROR", message, null); }
        public void info(String message, Throwable throwable) { print("INFO", message, throwable); }
        public void debug(String message, Throwable throwable) { print("DEBUG", message, throwable); }
        public void warn(String message, Throwable throwable) { print("WARN", message, throwable); }
        public void error(String message, Throwable throwable) { print("ERROR", message, throwable); }
    }
    
    private Ping client;
    
    public PingLooper(String name, LogWrapper logger, String url, DelayStrategy delayStrategy) {
        super(name, logger, url, delayStrategy);
    }
    
    @Override
    public void initialize() {
        // The looper does the retrying, so the client never retries by itself.
        client = Feign.builder().retryer(Retryer.NEVER_RETRY).target(Ping.class, locationProvider.getCurrentLocation());
    }
    
    @Override
    public boolean connect() {
        client.ping();
        return true;
    }
    
    @Override
    public void disconnect() {
        // Nothing to close for HTTP.
    }
    
    @Override
    public void onConnectionReady() {
        // No handshake for HTTP.
    }
    
    public static void main(String[] args) throws Exception {
        PingLooper looper = new PingLooper("agent", new StdoutLog(), args[0], new ExponentialAndRetryAfterMaxDelayStrategy(1, 30, 3));
        looper.start();
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        looper.stop();
    }
}
