// Stand-in for the host's DoubleTag: only the members this mod calls.
package net.minecraft.nbt;

public class DoubleTag {
}
