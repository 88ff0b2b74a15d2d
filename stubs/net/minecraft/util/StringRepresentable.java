// Stand-in for the host's StringRepresentable: only the members this mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
