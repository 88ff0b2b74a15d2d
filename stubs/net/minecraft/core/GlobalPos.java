// Stand-in for the host's GlobalPos: only the members this mod calls.
package net.minecraft.core;

public class GlobalPos {
}
