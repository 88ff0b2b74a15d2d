// Stand-in for the host's SimpleParticleType: only the members this mod calls.
package net.minecraft.core.particles;

public class SimpleParticleType {
}
