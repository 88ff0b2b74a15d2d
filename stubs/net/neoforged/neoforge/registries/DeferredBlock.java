// Stand-in for the host's DeferredBlock: only the members this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredBlock<T> {
}
