// Stand-in for the host's AttributeSupplier: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public static class Builder<T, U> {
    }
}
