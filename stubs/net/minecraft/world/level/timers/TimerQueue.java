// Stand-in for the host's TimerQueue: only the members this mod calls.
package net.minecraft.world.level.timers;

public class TimerQueue<T> {
}
