// Stand-in for the host's FMLEnvironment: only the members this mod calls.
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
