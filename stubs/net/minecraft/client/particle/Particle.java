// Stand-in for the host's Particle: only the members this mod calls.
package net.minecraft.client.particle;

public class Particle {
}
