// Stand-in for the host's ICancellableEvent: only the members this mod calls.
package net.neoforged.bus.api;

public interface ICancellableEvent {
    default void setCanceled(boolean canceled) {
        ((Event) this).canceledState(canceled);
    }

    default boolean isCanceled() {
        return ((Event) this).canceledState();
    }
}
