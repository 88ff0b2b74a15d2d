// Stand-in for the host's ScreenEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
}
