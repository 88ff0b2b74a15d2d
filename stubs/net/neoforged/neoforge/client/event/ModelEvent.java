// Stand-in for the host's ModelEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class ModelEvent {
}
