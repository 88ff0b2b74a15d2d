// Stand-in for the host's Variant: only the members this mod calls.
package net.minecraft.world.entity.animal.horse;

public enum Variant {
    WHITE,
    CREAMY,
    CHESTNUT,
    BROWN,
    BLACK,
    GRAY,
    DARK_BROWN
}
