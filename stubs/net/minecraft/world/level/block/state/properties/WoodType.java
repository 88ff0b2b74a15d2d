// Stand-in for the host's WoodType: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public record WoodType(String name) {
    public static final WoodType CRIMSON = new WoodType("crimson");
    public static final WoodType CHERRY = new WoodType("cherry");
}
