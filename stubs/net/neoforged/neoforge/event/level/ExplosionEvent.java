// Stand-in for the host's ExplosionEvent: only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
}
