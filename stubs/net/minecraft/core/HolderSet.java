// Stand-in for the host's HolderSet: only the members this mod calls.
package net.minecraft.core;

public class HolderSet {
}
