// Stand-in for the host's LongTag: only the members this mod calls.
package net.minecraft.nbt;

public class LongTag {
}
