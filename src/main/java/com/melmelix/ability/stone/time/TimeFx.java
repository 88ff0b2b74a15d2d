package com.melmelix.ability.stone.time;

import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.Mastery;
import com.melmelix.power.Stones;
import com.melmelix.ronan.CosmiRodItem;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared feel for the Time Stone powers.
 *
 * <p>
 * Green is time; everything here is built from that one color so the powers read as one family.
 */
public final class TimeFx
{
	/** Bright sand-green, the player-facing time color. */
	public static final Vector3f GREEN = new Vector3f(0.30F, 1.00F, 0.45F);

	/** Deep moss-green, the body for glows and rings. */
	public static final Vector3f DIM = new Vector3f(0.15F, 0.5F, 0.225F);

	/** Rust-orange, for targets that have aged. */
	public static final Vector3f RUST = new Vector3f(0.62F, 0.3F, 0.12F);

	/** Faded stone, for targets you have passed over. */
	public static final Vector3f AGED = new Vector3f(0.38F, 0.32F, 0.24F);

	private TimeFx()
	{

	}

	/**
	 * Time Stone mastery as a 0-1 scale, reaching 1 at 6000 mastery xp.
	 */
	public static float mastery(Player player)
	{
		int xp = Mastery.xp(player, GemType.TIME);
		// Zero or negative xp gives 0; the scale is linear and capped, so 3000 xp gives 0.5 and
		// anything past 6000 stays at 1.
		return xp <= 0 ? 0.0F : Math.min(1.0F, xp / 6000.0F);
	}

	/**
	 * If this player is a wielder of any stone at all - worn in the Gauntlet, or held in the Cosmi Rod.
	 */
	public static boolean wielder(Player player)
	{
		// True if the Gauntlet holds any stone, or if a Cosmi Rod in either hand holds one; both
		// hands are checked.
		return !Stones.gauntlet(player).isEmpty()
			|| CosmiRodItem.stone(player.getMainHandItem()) != null
			|| CosmiRodItem.stone(player.getOffhandItem()) != null;
	}

	/**
	 * A boss-class creature.
	 * <p>
	 * Runs on the contained root, so a pocketed boss is still the boss.
	 */
	public static boolean boss(Entity e)
	{
		// Checks the root rather than the entity passed in, so a contained creature is judged as
		// what it contains.
		Entity root = CrowdControl.root(e);
		return StoneLimits.limited(root) || CrowdControl.resist(root) > 0;
	}

	/** Scatter green motes through a creature's volume. */
	public static void motes(ServerLevel level, Entity e, int count, float size)
	{
		// Centred at half height; the spread pads the half-box by 0.25 on each axis so motes land
		// just outside the body as well as inside.
		level.sendParticles(
			new DustParticleOptions(GREEN, size),
			e.getX(), e.getY() + e.getBbHeight() / 2.0F, e.getZ(),
			count,
			e.getBbWidth() / 2.0D + 0.25D, e.getBbHeight() / 2.0D + 0.25D, e.getBbWidth() / 2.0D + 0.25D,
			0.0D
		);
	}

	/** A readable line of green between two points. */
	public static void line(ServerLevel level, Vec3 a, Vec3 b, float size)
	{
		double d = a.distanceTo(b);
		// About 2.5 points per block, clamped to 2..40; a 4-block line gives 10 steps, anything
		// past 16 blocks stays at 40.
		int n = (int)Math.min(40.0D, Math.max(2.0D, d * 2.5D));

		// Inclusive bound so both endpoints get a particle, which makes n + 1 particles in all.
		for (int i = 0; i <= n; i++)
		{
			Vec3 p = a.lerp(b, i / (double)n);
			// Every third point is bright and the rest dim, giving the line a dotted rhythm.
			boolean bright = i % 3 == 0;
			level.sendParticles(new DustParticleOptions(bright ? GREEN : DIM, size), p.x, p.y, p.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		}
	}

	/** A ring of particles, so an area of effect reads as area. */
	public static void ring(ServerLevel level, double x, double y, double z, double r, int n, double turn)
	{
		for (int i = 0; i < n; i++)
		{
			// Points are evenly spaced by 2π/n; turn rotates the whole ring, so a changing turn
			// makes it spin.
			double a = turn + i * Math.PI * 2.0D / n;
			level.sendParticles(
				new DustParticleOptions(i % 2 == 0 ? GREEN : DIM, 0.8F),
				x + Math.cos(a) * r, y, z + Math.sin(a) * r,
				1, 0.0D, 0.0D, 0.0D, 0.0D
			);
		}
	}

	/** Action-bar line for the wielder. */
	public static void tell(ServerPlayer player, String key, Object... args)
	{
		// The key is prefixed with the mod's message namespace; true sends it to the action bar
		// instead of chat.
		player.displayClientMessage(Component.translatable("message.melmelix." + key, args), true);
	}
}
