// Stand-in for the host's SelectMusicEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class SelectMusicEvent {
}
