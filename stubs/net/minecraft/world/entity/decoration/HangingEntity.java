// Stand-in for the host's HangingEntity: only the members this mod calls.
package net.minecraft.world.entity.decoration;

public class HangingEntity {
}
