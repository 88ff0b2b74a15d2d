// Stand-in for the host's LookControl: only the members this mod calls.
package net.minecraft.world.entity.ai.control;

public class LookControl {
}
