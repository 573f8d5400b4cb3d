/*
 * Adds up wall-clock milliseconds over start and pause intervals. start and pause do nothing when
 * the watch is already in that state, and reset(toValue) stops it at a chosen total.
 */
package net.obdemex.sg;

public final class SimpleStopWatch {
	private long startTime = 0;
    private long totalTime = 0;
    private boolean started = false;
    
    public synchronized long start() {
    	if (!started) {
    		startTime = System.currentTimeMillis();
    		started = true;
    	}
    	return value();
    }
    
    public synchronized long pause() {
    	if (started) {
    		totalTime += System.currentTimeMillis() - startTime;
    		started = false;
    	}
    	return value();
    }
    
    /**
     * Example: start at 1000, pause at 1500, start again at 2000; value at 2300 is 500 + 300 =
     * 800.
     */
    public long value() {
		return totalTime + (started ? System.currentTimeMillis() - startTime : 0);
    }
    
    public boolean isStarted() {
    	return started;
    }
    
    public synchronized void reset(long toValue) {
    	startTime = 0;
    	totalTime = toValue;
    	started = false;
    }
    
    public synchronized void reset() {
    	reset(0);
    }
}
