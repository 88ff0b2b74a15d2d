// Stand-in for the host's Fluid: only the members this mod calls.
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;
    private final FluidState source;

    Fluid(String name) {
        this.name = name;
        this.source = new FluidState(this, true);
    }

    public FluidState defaultFluidState() {
        return source;
    }

    String name() {
        return name;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }
}
