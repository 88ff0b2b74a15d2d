package com.melmelix.ironman.suitfx.weapons.client;

import com.melmelix.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * The beam loop that follows the player. {@link #age} drives the volume ramp and is carried over when the
 * instance is replaced through {@link #start}, so a restarted loop keeps its loudness.
 */
public class BeamLoopSound extends AbstractTickableSoundInstance {

	/**
	 * Checks allowed before an inactive instance counts as dropped, giving the sound manager time
	 * to start it.
	 */
	private static final int RETRY = 10;

	private final Player player;
	private int age;
	private int checks;

	BeamLoopSound(Player player, int age) {
		// The sound event is chosen once here; switching weapon takes a new instance through
		// start.
		super(WeaponsClient.has(player, 4) ? ModSounds.SUIT_UNIBEAM_LOOP.get() : ModSounds.SUIT_BEAM_LOOP.get(),
				SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
		this.player = player;
		this.age = age;
		this.looping = true;
		this.delay = 0;
		this.volume = 0.05F;
		this.attenuation = Attenuation.LINEAR;
		this.x = player.getX();
		this.y = player.getY() + 1;
		this.z = player.getZ();
	}

	static boolean wanted(Player p) {
		return WeaponsClient.has(p, 1) || WeaponsClient.has(p, 4);
	}

	/** Replace {@code old} with a fresh instance that keeps its ramp. */
	static BeamLoopSound start(Player p, BeamLoopSound old) {
		SoundManager sm = Minecraft.getInstance().getSoundManager();
		int age = 0;
		if (old != null) {
			// A stopped old instance restarts the ramp from zero instead of inheriting its age.
			age = old.isStopped() ? 0 : old.age;
			sm.stop(old);
		}
		BeamLoopSound s = new BeamLoopSound(p, age);
		sm.play(s);
		return s;
	}

	Player player() { return player; }

	/** Whether the instance has stopped, or, after {@link #RETRY} checks, is no longer playing although it
	 *  should be audible. */
	static boolean dropped(BeamLoopSound s) {
		if (s.isStopped()) return true;
		// The counter is never reset, so after the grace period every call checks activity.
		if (++s.checks <= RETRY) return false;
		// A muted sound may legitimately be inactive, so only count it as dropped when it could be heard.
		Minecraft mc = Minecraft.getInstance();
		return mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0
				&& mc.options.getSoundSourceVolume(SoundSource.PLAYERS) > 0
				&& !mc.getSoundManager().isActive(s);
	}

	@Override
	public void tick() {
		// Stopping here also makes dropped report true on its next call.
		if (player.isRemoved() || !player.isAlive() || !wanted(player)) { stop(); return; }
		age++;
		x = player.getX();
		y = player.getY() + 1;
		z = player.getZ();
		boolean uni = WeaponsClient.has(player, 4);

		// Ramp up over the first ticks to a per-weapon full volume.
		float full = uni ? 0.9F : 0.6F;
		// Reaches full after 5 ticks; the 0.05 floor keeps the first tick audible, e.g. age 2
		// gives 0.4 of full.
		volume = Mth.clamp(age / 5.0F, 0.05F, 1.0F) * full;
		pitch = 1.0F;
	}
}
