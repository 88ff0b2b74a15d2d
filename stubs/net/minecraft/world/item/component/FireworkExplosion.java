// Stand-in for the host's FireworkExplosion: only the members this mod calls.
package net.minecraft.world.item.component;

public class FireworkExplosion {
}
