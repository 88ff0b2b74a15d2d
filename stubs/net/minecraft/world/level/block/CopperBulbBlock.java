// Stand-in for the host's CopperBulbBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class CopperBulbBlock {
}
