// Stand-in for the host's ParticleRenderType: only the members this mod calls.
package net.minecraft.client.particle;

public class ParticleRenderType {
}
