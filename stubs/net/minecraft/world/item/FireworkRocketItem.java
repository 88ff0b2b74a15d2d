// Stand-in for the host's FireworkRocketItem: only the members this mod calls.
package net.minecraft.world.item;

public class FireworkRocketItem {
}
