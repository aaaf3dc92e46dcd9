package com.cyritix.besthdcarsounds;

/**
 * Holds the tick that blinks a screen's time label. The screens only create it and never start
 * it, so nothing schedules the tick.
 */
public class BlinkScheduler {
    /**
     * Only held; nothing in this class ever runs the tick.
     */
    private final Runnable tick;

    public BlinkScheduler(Runnable tick) {
        this.tick = tick;
    }
}
