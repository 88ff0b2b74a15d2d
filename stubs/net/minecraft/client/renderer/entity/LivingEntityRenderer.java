// Stand-in for the host's LivingEntityRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer<T, U> {
}
