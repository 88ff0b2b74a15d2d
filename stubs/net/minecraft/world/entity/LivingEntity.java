// Stand-in for the host's LivingEntity: only the members this mod calls.
package net.minecraft.world.entity;

public class LivingEntity {
}
