// Stand-in for the host's RegistryAccess: only the members this mod calls.
package net.minecraft.core;

public class RegistryAccess {
}
