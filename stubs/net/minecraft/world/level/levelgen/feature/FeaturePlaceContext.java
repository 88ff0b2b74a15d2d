// Stand-in for the host's FeaturePlaceContext: only the members this mod calls.
package net.minecraft.world.level.levelgen.feature;

public class FeaturePlaceContext<T> {
}
