// Stand-in for the host's ExperienceOrb: only the members this mod calls.
package net.minecraft.world.entity;

public class ExperienceOrb {
}
