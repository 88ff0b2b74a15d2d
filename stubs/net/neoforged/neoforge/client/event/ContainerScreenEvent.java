// Stand-in for the host's ContainerScreenEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class ContainerScreenEvent {
}
