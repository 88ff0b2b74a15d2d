// Stand-in for the host's Attributes: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
