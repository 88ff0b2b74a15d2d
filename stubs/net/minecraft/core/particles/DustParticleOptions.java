// Stand-in for the host's DustParticleOptions: only the members this mod calls.
package net.minecraft.core.particles;

public class DustParticleOptions {
}
