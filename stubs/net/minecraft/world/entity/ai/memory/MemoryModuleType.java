// Stand-in for the host's MemoryModuleType: only the members this mod calls.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType {
}
