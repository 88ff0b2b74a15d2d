// Stand-in for the host's AttributeModifier: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    public static class Operation {
    }
}
