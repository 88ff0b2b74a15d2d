// Stand-in for the host's ClickAction: only the members this mod calls.
package net.minecraft.world.inventory;

public enum ClickAction {
    PRIMARY,
    SECONDARY
}
