// Stand-in for the host's ItemFrame: only the members this mod calls.
package net.minecraft.world.entity.decoration;

public class ItemFrame {
}
