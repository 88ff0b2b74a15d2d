// Stand-in for the host's WrittenBookContent: only the members this mod calls.
package net.minecraft.world.item.component;

public class WrittenBookContent {
}
