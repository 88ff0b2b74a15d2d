// Stand-in for the host's UseOnContext: only the members this mod calls.
package net.minecraft.world.item.context;

public class UseOnContext {
}
