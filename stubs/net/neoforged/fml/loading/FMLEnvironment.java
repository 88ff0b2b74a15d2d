// Stand-in for the host's FMLEnvironment: only the members this mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The launcher sets dist before it constructs the mod. */
public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
