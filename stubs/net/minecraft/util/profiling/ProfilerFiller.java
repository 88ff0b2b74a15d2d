// Stand-in for the host's ProfilerFiller: only the members this mod calls.
package net.minecraft.util.profiling;

/** What a level's profiler is; nothing is profiled here. */
public interface ProfilerFiller {
}
