// Stand-in for the host's UseAnim: only the members this mod calls.
package net.minecraft.world.item;

public enum UseAnim {
    NONE,
    EAT,
    DRINK,
    BOW,
    SPYGLASS,
    SPEAR
}
