// Stand-in for the host's PlaySoundEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundEvent {
}
