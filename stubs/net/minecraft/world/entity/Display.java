// Stand-in for the host's Display: only the members this mod calls.
package net.minecraft.world.entity;

public class Display {
}
