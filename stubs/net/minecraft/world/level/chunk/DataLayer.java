// Stand-in for the host's DataLayer: only the members this mod calls.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private final byte[] data = new byte[2048];

    public int get(int x, int y, int z) {
        int i = y << 8 | z << 4 | x;
        return data[i >> 1] >> ((i & 1) << 2) & 15;
    }
}
