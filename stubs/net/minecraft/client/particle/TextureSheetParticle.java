// Stand-in for the host's TextureSheetParticle: only the members this mod calls.
package net.minecraft.client.particle;

public class TextureSheetParticle {
}
