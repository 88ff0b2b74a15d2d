// Stand-in for the host's WoodType: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public class WoodType {
}
