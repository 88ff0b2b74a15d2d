// Stand-in for the host's SoundSource: only the members this mod calls.
package net.minecraft.sounds;

public class SoundSource {
}
