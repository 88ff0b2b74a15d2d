// Stand-in for the host's BossEvent: only the members this mod calls.
package net.minecraft.world;

public class BossEvent {
    public static class BossBarColor {
    }
}
