// Stand-in for the host's LevelEvent: only the members this mod calls.
package net.minecraft.world.level.block;

public class LevelEvent {
    public static final int PARTICLES_PLANT_GROWTH = 1505;
}
