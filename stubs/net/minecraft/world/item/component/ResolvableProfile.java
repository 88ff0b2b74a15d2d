// Stand-in for the host's ResolvableProfile: only the members this mod calls.
package net.minecraft.world.item.component;

public class ResolvableProfile {
}
