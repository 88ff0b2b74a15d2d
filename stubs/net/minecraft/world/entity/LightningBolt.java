// Stand-in for the host's LightningBolt: only the members this mod calls.
package net.minecraft.world.entity;

public class LightningBolt {
}
