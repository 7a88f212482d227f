package com.selnemex.infinitepads.interfaces;

/**
 * An interface used by fragments to communicate navigation events to their parent activity
 */
public interface OnNavigationEventListener {
    /**
     * The only destination code defined here; pass it to onNavigationEvent.
     */
    static final int DESTINATION_SHOP = 1;

    void onNavigationEvent(int destination);
}
