// Stand-in for the host's SoundType: only the members this mod calls.
package net.minecraft.world.level.block;

public class SoundType {
}
