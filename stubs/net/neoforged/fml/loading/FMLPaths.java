// Stand-in for the host's FMLPaths: only the members this mod calls.
package net.neoforged.fml.loading;

public class FMLPaths {
}
