// Stand-in for the host's SmoothSwimmingLookControl: only the members this mod calls.
package net.minecraft.world.entity.ai.control;

public class SmoothSwimmingLookControl {
}
