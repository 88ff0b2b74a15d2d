// Stand-in for the host's Feature: only the members this mod calls.
package net.minecraft.world.level.levelgen.feature;

public class Feature<T> {
}
