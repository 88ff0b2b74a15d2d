// Stand-in for the host's WeighedSoundEvents: only the members this mod calls.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
