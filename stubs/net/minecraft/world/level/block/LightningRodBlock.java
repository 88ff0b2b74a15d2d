// Stand-in for the host's LightningRodBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class LightningRodBlock {
}
