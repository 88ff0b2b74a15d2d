// Stand-in for the host's Animal: only the members this mod calls.
package net.minecraft.world.entity.animal;

public class Animal {
}
