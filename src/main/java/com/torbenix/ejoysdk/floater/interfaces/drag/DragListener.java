package com.torbenix.ejoysdk.floater.interfaces.drag;

/**
 * Told by DragableWindowView how a drag goes. Coordinates are raw screen pixels: onStart gets the
 * finger, onMoving and onDrop the window's new top-left, onCancel the finger.
 */
public interface DragListener {

    void onStart(float x, float y);

    void onMoving(float x, float y);

    void onDrop(float x, float y);

    void onCancel(float x, float y);
}
