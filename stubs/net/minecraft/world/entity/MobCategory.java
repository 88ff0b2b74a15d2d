// Stand-in for the host's MobCategory: only the members this mod calls.
package net.minecraft.world.entity;

public class MobCategory {
}
