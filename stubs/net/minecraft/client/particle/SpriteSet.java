// Stand-in for the host's SpriteSet: only the members this mod calls.
package net.minecraft.client.particle;

public class SpriteSet {
}
