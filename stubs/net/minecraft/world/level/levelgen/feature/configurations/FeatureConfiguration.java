// Stand-in for the host's FeatureConfiguration: only the members this mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
