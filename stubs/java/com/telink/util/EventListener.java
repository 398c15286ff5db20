// Stand-in for the Telink BLE-mesh SDK's com.telink.util.EventListener: a plain local replacement;
// the real SDK and lights can't be had here.
package com.telink.util;

public interface EventListener<T> {
    void performed(Event<T> event);
}
