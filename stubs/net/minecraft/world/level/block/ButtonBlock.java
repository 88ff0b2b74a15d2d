// Stand-in for the host's ButtonBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class ButtonBlock {
}
