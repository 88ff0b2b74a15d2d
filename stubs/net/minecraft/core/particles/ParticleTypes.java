// Stand-in for the host's ParticleTypes: only the members this mod calls.
package net.minecraft.core.particles;

public class ParticleTypes {
}
