// Stand-in for the host's HierarchicalModel: only the members this mod calls.
package net.minecraft.client.model;

public class HierarchicalModel<T> {
}
