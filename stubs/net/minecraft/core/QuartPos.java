// Stand-in for the host's QuartPos: only the members this mod calls.
package net.minecraft.core;

public class QuartPos {
}
