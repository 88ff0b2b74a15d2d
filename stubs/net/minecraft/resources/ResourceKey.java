// Stand-in for the host's ResourceKey: only the members this mod calls.
package net.minecraft.resources;

public class ResourceKey<T> {
}
