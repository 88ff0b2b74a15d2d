// Stand-in for the host's NbtIo: only the members this mod calls.
package net.minecraft.nbt;

public class NbtIo {
}
