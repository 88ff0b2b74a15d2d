// Stand-in for the host's MobEffectUtil: only the members this mod calls.
package net.minecraft.world.effect;

public class MobEffectUtil {
}
