// Stand-in for the host's HumanoidMobRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class HumanoidMobRenderer<T, U> {
}
