// Stand-in for the host's BundleContents: only the members this mod calls.
package net.minecraft.world.item.component;

public class BundleContents {
}
