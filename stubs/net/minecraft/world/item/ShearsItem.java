// Stand-in for the host's ShearsItem: only the members this mod calls.
package net.minecraft.world.item;

public class ShearsItem {
}
