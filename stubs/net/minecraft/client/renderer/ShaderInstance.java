// Stand-in for the host's ShaderInstance: only the members this mod calls.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
