// Stand-in for the host's CompoundTag: only the members this mod calls.
package net.minecraft.nbt;

public class CompoundTag {
}
