// Stand-in for the Telink BLE-mesh SDK's DataEvent: a plain local replacement; the real SDK and
// lights can't be had here.
package com.telink.bluetooth.event;

import com.telink.util.Event;

/** A String-typed event carrying one argument. */
public class DataEvent<A> extends Event<String> {
    protected final A args;

    public DataEvent(Object sender, String type, A args) {
        super(sender, type);
        this.args = args;
    }

    public A getArgs() {
        return args;
    }
}
