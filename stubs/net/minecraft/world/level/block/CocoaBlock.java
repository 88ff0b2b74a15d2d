// Stand-in for the host's CocoaBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class CocoaBlock {
}
