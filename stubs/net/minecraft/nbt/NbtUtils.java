// Stand-in for the host's NbtUtils: only the members this mod calls.
package net.minecraft.nbt;

public class NbtUtils {
}
