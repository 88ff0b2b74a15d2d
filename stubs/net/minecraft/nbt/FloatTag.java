// Stand-in for the host's FloatTag: only the members this mod calls.
package net.minecraft.nbt;

public class FloatTag {
}
