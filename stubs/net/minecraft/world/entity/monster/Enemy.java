// Stand-in for the host's Enemy: only the members this mod calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
