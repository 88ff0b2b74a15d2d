// Stand-in for the host's SoundInstance: only the members this mod calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    public static class Attenuation {
    }
}
