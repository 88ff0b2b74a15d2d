// Stand-in for the host's ConfiguredFeature: only the members this mod calls.
package net.minecraft.world.level.levelgen.feature;

public class ConfiguredFeature<T, U> {
}
