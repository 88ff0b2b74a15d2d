// Stand-in for the host's RegisterMenuScreensEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterMenuScreensEvent {
}
