// Stand-in for the host's SoundEvent: only the members this mod calls.
package net.minecraft.sounds;

public class SoundEvent {
}
