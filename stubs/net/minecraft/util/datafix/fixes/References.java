// Stand-in for the host's References: only the members this mod calls.
package net.minecraft.util.datafix.fixes;

// The data fixer's type names.
public class References {
    public static final String ENTITY = "entity";
}
