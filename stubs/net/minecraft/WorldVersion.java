// Stand-in for the host's WorldVersion: only the members this mod calls.
package net.minecraft;

// The game version the saves are written with.
public record WorldVersion(DataVersion getDataVersion, String getName) {
    public record DataVersion(int getVersion) {
    }
}
