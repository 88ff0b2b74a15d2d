// Stand-in for the host's FluidType: only the members this mod calls.
package net.neoforged.neoforge.fluids;

/** The kind of fluid an entity's eyes or body are in; EMPTY is air. */
public class FluidType {
    public static final FluidType EMPTY = new FluidType("empty");

    private final String name;

    public FluidType(String name) {
        this.name = name;
    }

    public boolean isAir() {
        return this == EMPTY;
    }

    @Override
    public String toString() {
        return "FluidType[" + name + "]";
    }
}
