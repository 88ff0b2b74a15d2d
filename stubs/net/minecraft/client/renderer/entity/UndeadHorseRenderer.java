// Stand-in for the host's UndeadHorseRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class UndeadHorseRenderer {
}
