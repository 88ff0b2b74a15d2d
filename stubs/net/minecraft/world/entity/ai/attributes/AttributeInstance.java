// Stand-in for the host's AttributeInstance: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
