// Stand-in for the host's DeferredSpawnEggItem: only the members this mod calls.
package net.neoforged.neoforge.common;

public class DeferredSpawnEggItem {
}
