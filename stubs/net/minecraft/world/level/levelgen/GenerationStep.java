// Stand-in for the host's GenerationStep: only the members this mod calls.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public enum Carving {
        AIR,
        LIQUID
    }
}
