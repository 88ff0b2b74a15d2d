// Stand-in for the host's NbtAccounter: only the members this mod calls.
package net.minecraft.nbt;

public class NbtAccounter {
}
