// Stand-in for the host's EntityAnchorArgument: only the members this mod calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    /** Which point of an entity a look-at aims from: its feet or its eyes. */
    public enum Anchor {
        FEET,
        EYES
    }
}
