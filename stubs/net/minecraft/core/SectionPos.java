// Stand-in for the host's SectionPos: only the members this mod calls.
package net.minecraft.core;

public class SectionPos {
}
