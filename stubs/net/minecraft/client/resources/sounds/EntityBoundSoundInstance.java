// Stand-in for the host's EntityBoundSoundInstance: only the members this mod calls.
package net.minecraft.client.resources.sounds;

public class EntityBoundSoundInstance {
}
