// Stand-in for the host's PrimedTnt: only the members this mod calls.
package net.minecraft.world.entity.item;

public class PrimedTnt {
}
