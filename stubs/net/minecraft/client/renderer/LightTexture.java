// Stand-in for the host's LightTexture: only the members this mod calls.
package net.minecraft.client.renderer;

public class LightTexture {
}
