// Stand-in for the host's DeferredItem: only the members this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredItem<T> {
}
