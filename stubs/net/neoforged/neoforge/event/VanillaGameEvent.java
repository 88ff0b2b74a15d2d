// Stand-in for the host's VanillaGameEvent: only the members this mod calls.
package net.neoforged.neoforge.event;

public class VanillaGameEvent {
}
