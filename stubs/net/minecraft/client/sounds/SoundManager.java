// Stand-in for the host's SoundManager: only the members this mod calls.
package net.minecraft.client.sounds;

public class SoundManager {
}
