// Stand-in for the host's Goal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class Goal {
    public static class Flag {
    }
}
