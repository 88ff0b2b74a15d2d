// Stand-in for the host's CommandEvent: only the members this mod calls.
package net.neoforged.neoforge.event;

public class CommandEvent {
}
