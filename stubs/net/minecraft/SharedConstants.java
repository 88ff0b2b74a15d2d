// Stand-in for the host's SharedConstants: only the members this mod calls.
package net.minecraft;

public class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion(new WorldVersion.DataVersion(3955), "1.21.1");

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
