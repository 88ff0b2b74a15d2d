// Stand-in for the host's ItemHandlerHelper: only the members this mod calls.
package net.neoforged.neoforge.items;

public class ItemHandlerHelper {
}
