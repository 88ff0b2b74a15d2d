// Stand-in for the host's RegisterCommandsEvent: only the members this mod calls.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
