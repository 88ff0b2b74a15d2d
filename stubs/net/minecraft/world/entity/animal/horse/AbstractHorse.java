// Stand-in for the host's AbstractHorse: only the members this mod calls.
package net.minecraft.world.entity.animal.horse;

public class AbstractHorse {
}
