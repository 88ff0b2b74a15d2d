// Stand-in for the host's LongArrayTag: only the members this mod calls.
package net.minecraft.nbt;

public class LongArrayTag {
}
