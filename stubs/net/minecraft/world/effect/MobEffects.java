// Stand-in for the host's MobEffects: only the members this mod calls.
package net.minecraft.world.effect;

public class MobEffects {
}
