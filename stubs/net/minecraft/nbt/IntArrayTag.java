// Stand-in for the host's IntArrayTag: only the members this mod calls.
package net.minecraft.nbt;

public class IntArrayTag {
}
