/*
 * Estimates fling velocity on each axis from a stream of movement deltas, weighting recent motion
 * more. addMovement starts tracking on the first event and then accumulates per-axis distance and
 * start time. The velocity getters turn these into values limited by the view configuration's
 * fling bounds, and stop makes the next movement start afresh.
 */
package com.e1c.mobile;

import android.view.ViewConfiguration;

class FlingTracker {
    float xDelta;
    long xStartTime;
    float yDelta;
    long yStartTime;
    long lastTime;

    int minFlingVelocity;
    int maxFlingVelocity;

    boolean tracking;

    FlingTracker(ViewConfiguration config) {
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    /**
     * At each new timestamp, distance and span are both halved so that older motion fades. E.g. 10
     * px at t=0 and then 6 px at t=16 gives xDelta 5+6=11 over 16 ms.
     */
    void addMovement(long eventTime, float dX, float dY) {
        if (!tracking) {
            start(eventTime);
        } else if (eventTime != lastTime) {
            xStartTime = (lastTime + xStartTime) / 2;
            xDelta /= 2;
            yStartTime = (lastTime + yStartTime) / 2;
            yDelta /= 2;
        }
        // A reversal of direction drops the earlier distance and restarts the span at the previous
        // event.
        if ((xDelta < 0 && dX > 0) || (xDelta > 0 && dX < 0)) {
            xDelta = dX;
            xStartTime = lastTime;
        } else {
            xDelta += dX;
        }

        if ((yDelta < 0 && dY > 0) || (yDelta > 0 && dY < 0)) {
            yDelta = dY;
            yStartTime = lastTime;
        } else {
            yDelta += dY;
        }
        lastTime = eventTime;
    }

    float getXVelocity() {
        long xDuration = lastTime - xStartTime;
        // 11 px over 16 ms gives 1375, and a zero span gives the maximum in the movement's
        // direction. The result is clamped to the maximum, and magnitudes not above the minimum
        // become 0.
        float vX = (xDuration > 0) ?
            (xDelta * 2000f / (xDuration)) : Math.signum(xDelta) * maxFlingVelocity;
        if (Math.abs(vX) > maxFlingVelocity) {
            vX = vX > 0 ? maxFlingVelocity : -maxFlingVelocity;
        }
        return Math.abs(vX) > minFlingVelocity ? vX : 0f;
    }

    float getYVelocity() {
        long yDuration = lastTime - yStartTime;
        float vY = (yDuration > 0) ?
            (yDelta * 2000f / (yDuration)) : Math.signum(yDelta) * maxFlingVelocity;
        if (Math.abs(vY) > maxFlingVelocity) {
            vY = vY > 0 ? maxFlingVelocity : -maxFlingVelocity;
        }
        return Math.abs(vY) > minFlingVelocity ? vY : 0f;
    }

    void stop() {
        tracking = false;
    }

    void start(long createTime) {
        lastTime = createTime;
        xStartTime = lastTime;
        yStartTime = lastTime;
        xDelta = 0;
        yDelta = 0;
        tracking = true;
    }
}
