// Stand-in for the host's NbtAccounter: only the members this mod calls.
package net.minecraft.nbt;

public class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
