// Stand-in for the host's ArmorItem: only the members this mod calls.
package net.minecraft.world.item;

public class ArmorItem {
    public static class Type<T> {
    }
}
