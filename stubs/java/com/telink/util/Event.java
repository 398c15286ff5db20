// Stand-in for the Telink BLE-mesh SDK's com.telink.util.Event: a plain local replacement; the real
// SDK and lights can't be had here.
package com.telink.util;

/** An event of a given type (the app uses String types), sent by some object. */
public class Event<T> {
    protected final Object sender;
    protected final T type;

    public Event(Object sender, T type) {
        this.sender = sender;
        this.type = type;
    }

    public T getType() {
        return type;
    }
}
