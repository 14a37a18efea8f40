// Stand-in for Fabric API's Event: listeners in the order they registered, fired by the host.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Host side: the listeners to call when the event fires. */
    public List<T> listeners() {
        return listeners;
    }
}
