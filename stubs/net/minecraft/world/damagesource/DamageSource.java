// Stand-in for the host's DamageSource: only the members this mod calls.
package net.minecraft.world.damagesource;

public class DamageSource {
}
