// Stand-in for the host's FaceAttachedHorizontalDirectionalBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class FaceAttachedHorizontalDirectionalBlock {
}
