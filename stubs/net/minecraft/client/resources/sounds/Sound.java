// Stand-in for the host's Sound: only the members this mod calls.
package net.minecraft.client.resources.sounds;

public class Sound {
}
