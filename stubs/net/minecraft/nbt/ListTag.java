// Stand-in for the host's ListTag: only the members this mod calls.
package net.minecraft.nbt;

public class ListTag {
}
