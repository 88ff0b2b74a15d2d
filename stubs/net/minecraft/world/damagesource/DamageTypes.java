// Stand-in for the host's DamageTypes: only the members this mod calls.
package net.minecraft.world.damagesource;

public class DamageTypes {
}
