// Stand-in for the host's BlockSetType: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public record BlockSetType(String name) {
    public static final BlockSetType CRIMSON = new BlockSetType("crimson");
    public static final BlockSetType CHERRY = new BlockSetType("cherry");
}
