// Stand-in for the host's DustColorTransitionOptions: only the members this mod calls.
package net.minecraft.core.particles;

public class DustColorTransitionOptions {
}
