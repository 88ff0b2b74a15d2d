// Stand-in for the host's LightLayer: only the members this mod calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
