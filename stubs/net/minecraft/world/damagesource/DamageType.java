// Stand-in for the host's DamageType: only the members this mod calls.
package net.minecraft.world.damagesource;

public class DamageType {
}
