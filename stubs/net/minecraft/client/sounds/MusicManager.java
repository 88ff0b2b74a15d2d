// Stand-in for the host's MusicManager: only the members this mod calls.
package net.minecraft.client.sounds;

public class MusicManager {
    public void stopPlaying() {
    }
}
