// Stand-in for the host's MobSpawnType: only the members this mod calls.
package net.minecraft.world.entity;

public class MobSpawnType {
}
