package com.brirovio.datewheelview;

/**
 * Wheel scrolled listener interface.
 * <p>
 * The onScrollingStarted() method is called when Wheel View scrolling has just
 * started.
 * <p>
 * The onScrollingFinished() method is called when Wheel View scrolling is just
 * finished.
 */
public interface OnWheelScrollListener {

    /**
     * The wheel is passed in, so one listener can serve several wheels.
     */
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
