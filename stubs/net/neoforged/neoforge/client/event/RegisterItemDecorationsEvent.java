// Stand-in for the host's RegisterItemDecorationsEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterItemDecorationsEvent {
}
