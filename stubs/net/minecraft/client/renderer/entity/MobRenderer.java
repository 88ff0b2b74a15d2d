// Stand-in for the host's MobRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class MobRenderer<T, U> {
}
