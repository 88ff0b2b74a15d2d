// Stand-in for the host's NbtAccounter: only the members this mod calls.
package net.minecraft.nbt;

// Counts the bytes a read takes and refuses a read past its quota.
public class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public void accountBytes(long bytes) {
        if (usage + bytes > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " + " + bytes + " bytes where max allowed: " + quota);
        usage += bytes;
    }
}
