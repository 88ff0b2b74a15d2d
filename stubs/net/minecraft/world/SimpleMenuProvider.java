// Stand-in for the host's SimpleMenuProvider: only the members this mod calls.
package net.minecraft.world;

public class SimpleMenuProvider {
}
