// Stand-in for the host's MoveControl: only the members this mod calls.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
}
