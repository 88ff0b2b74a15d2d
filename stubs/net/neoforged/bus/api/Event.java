// Stand-in for the host's Event: only the members this mod calls.
package net.neoforged.bus.api;

/** The base of every event posted on a bus; the cancel state of cancellable events lives here. */
public abstract class Event {
    private boolean canceled;

    protected Event() {
    }

    // Cancel state lives here; only ICancellableEvent exposes it to listeners.
    boolean canceledState() {
        return canceled;
    }

    void canceledState(boolean value) {
        canceled = value;
    }
}
