// Stand-in for the host's BaseEntityBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class BaseEntityBlock {
}
