// Stand-in for the host's ArmorStand: only the members this mod calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
