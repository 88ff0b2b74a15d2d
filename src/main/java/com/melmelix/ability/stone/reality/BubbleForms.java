package com.melmelix.ability.stone.reality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The Bubble's four pop forms. The chosen form decides how a pop looks and sounds.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BubbleForms {
	public static final int BUBBLES = 0;
	/** Bats that fly off from the pop and vanish in smoke. */
	public static final int BATS = 1;
	public static final int FLOWERS = 2;
	public static final int BUTTERFLIES = 3;
	/**
	 * Count of forms; form indexes wrap modulo this, and KEYS must keep the same length and order.
	 */
	public static final int FORMS = 4;

	private static final String[] KEYS = {"bubbles", "bats", "flowers", "butterflies"};

	/** Bats spawned per pop. */
	public static final int BATS_PER = 3;
	/** Base lifetime (in ticks) of a freshly spawned bat; each bat adds a random extra below
	 *  {@link #BAT_TICKS_SPREAD} so they don't all disappear at once. */
	public static final int BAT_TICKS = 50;
	public static final int BAT_TICKS_SPREAD = 25;
	/** Most bats one caster can have alive at once. */
	public static final int BATS_MAX = 24;

	/** Marks our bats, so untracked ones (e.g. reloaded from a save) are refused on join. */
	private static final String BAT_TAG = "melmelix_bubble_bat";

	/** Range (blocks) within which players receive the pop payload. */
	private static final double SEEN = 64.0;

	private static final DustColorTransitionOptions FOAM = new DustColorTransitionOptions(
			new Vector3f(1.0F, 0.75F, 0.9F), new Vector3f(0.6F, 0.85F, 1.0F), 1.2F);

	/**
	 * away is the horizontal push direction; until is the game time at which the bat is removed.
	 */
	private record LiveBat(Bat bat, UUID owner, Vec3 away, long until) {
	}

	/**
	 * Keyed by bat UUID; static, so it spans all levels and is emptied on server stop.
	 */
	private static final Map<UUID, LiveBat> LIVE = new HashMap<>();

	private BubbleForms() {
	}

	public static Component name(int form) {
		// floorMod keeps any stored value, even negative, inside KEYS.
		return Component.translatable("message.melmelix.bubble.form." + KEYS[Math.floorMod(form, FORMS)]);
	}

	public static void cycle(ServerPlayer player, boolean up) {
		// floorMod wraps down from 0 to 3 instead of going negative.
		int form = Math.floorMod(RealityForms.bubble(player) + (up ? 1 : -1), FORMS);
		RealityForms.setBubble(player, form);
		player.displayClientMessage(Component.translatable(
				"message.melmelix.bubble.now", name(form)), true);
		player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 0.6F, 1.0F + form * 0.15F);
	}

	/** The pop itself, wearing the caster's current form. */
	public static void burst(ServerLevel level, ServerPlayer player, Projectile target) {
		Vec3 c = target.position();
		int form = RealityForms.bubble(player);
		// Red dust on every form.
		level.sendParticles(new DustParticleOptions(RealityFx.RED, 1.0F), c.x, c.y, c.z, 6, 0.25, 0.25, 0.25, 0.0);
		switch (form) {
			case BATS -> bats(level, player, c);
			case FLOWERS -> {
				PacketDistributor.sendToPlayersNear(level, null, c.x, c.y, c.z, SEEN,
						new BubbleBurstPayload((float) c.x, (float) c.y, (float) c.z, FLOWERS, level.getRandom().nextInt()));
				level.playSound(null, c.x, c.y, c.z, SoundEvents.WOOL_PLACE,
						SoundSource.PLAYERS, 1.0F, 1.6F);
				level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_CHIME,
						SoundSource.PLAYERS, 0.7F, 1.6F);
			}
			case BUTTERFLIES -> {
				PacketDistributor.sendToPlayersNear(level, null, c.x, c.y, c.z, SEEN,
						new BubbleBurstPayload((float) c.x, (float) c.y, (float) c.z, BUTTERFLIES, level.getRandom().nextInt()));
				level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_CHIME,
						SoundSource.PLAYERS, 0.9F, 1.9F);
				level.playSound(null, c.x, c.y, c.z, SoundEvents.PHANTOM_FLAP,
						SoundSource.PLAYERS, 0.3F, 2.0F);
			}
			// Covers BUBBLES and any unknown form value.
			default -> {
				level.sendParticles(ParticleTypes.BUBBLE_POP, c.x, c.y, c.z, 24, 0.4, 0.4, 0.4, 0.05);
				level.sendParticles(FOAM, c.x, c.y, c.z, 16, 0.35, 0.35, 0.35, 0.0);
				level.sendParticles(ParticleTypes.SPLASH, c.x, c.y, c.z, 10, 0.3, 0.3, 0.3, 0.0);
				level.playSound(null, c.x, c.y, c.z, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP,
						SoundSource.PLAYERS, 1.2F, 1.0F);
			}
		}
	}

	/**
	 * Spawns up to {@link #BATS_PER} invulnerable vanilla {@link Bat}s at the pop, pushed away from
	 * the caster, while the caster stays under {@link #BATS_MAX}. {@link #onServerTick} steers them
	 * and removes them when their time is up.
	 */
	private static void bats(ServerLevel level, ServerPlayer player, Vec3 at) {
		level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 6, 0.2, 0.2, 0.2, 0.02);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS, 0.8F, 1.7F);
		// Counts this caster's live bats with a full scan, giving the BATS_MAX cap.
		int mine = 0;
		for (LiveBat b : LIVE.values()) {
			if (b.owner().equals(player.getUUID())) mine++;
		}
		RandomSource r = level.getRandom();
		Vec3 away = at.subtract(player.position());
		away = new Vec3(away.x, 0.0, away.z);
		// If the pop is right on the caster, there is no horizontal offset, so the look direction
		// is used instead of normalizing a zero vector.
		away = away.lengthSqr() < 1.0e-4 ? player.getLookAngle() : away.normalize();
		// mine rises per spawn, so a caster at 23 gets only one more bat.
		for (int i = 0; i < BATS_PER && mine < BATS_MAX; i++, mine++) {
			Bat bat = EntityType.BAT.create(level);
			// Stop early if a bat can't be created; bats already made this pop stay tracked.
			if (bat == null) return;
			bat.moveTo(at.x + (r.nextDouble() - 0.5) * 0.4, at.y + (r.nextDouble() - 0.5) * 0.4, at.z + (r.nextDouble() - 0.5) * 0.4,
					r.nextFloat() * 360f, 0f);
			bat.setInvulnerable(true);
			bat.addTag(BAT_TAG);
			// Push along a spread of the outward direction so the flock visibly flies off.
			Vec3 spread = away.yRot((r.nextFloat() - 0.5F) * 1.6F);
			bat.setDeltaMovement(spread.scale(0.35).add(0, 0.25 + r.nextDouble() * 0.2, 0));
			// Lifetime ranges from 50 to 74 ticks.
			long lifetime = BAT_TICKS + r.nextInt(BAT_TICKS_SPREAD);
			// Tracked before addFreshEntity so onJoin sees it in LIVE and lets it in.
			LIVE.put(bat.getUUID(), new LiveBat(bat, player.getUUID(),
					spread, level.getGameTime() + lifetime));
			level.addFreshEntity(bat);
		}
	}

	/** Steer every live bat until its {@code until} time, then remove it. */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (LIVE.isEmpty()) {
			return;
		}
		// Iterate a copy, since entries are removed inside the loop.
		for (Map.Entry<UUID, LiveBat> e : new ArrayList<>(LIVE.entrySet())) {
			LiveBat b = e.getValue();
			Bat bat = b.bat();
			if (bat.isRemoved() || !(bat.level() instanceof ServerLevel level)) {
				// The bat is gone or not on a server level; stop tracking it.
				LIVE.remove(e.getKey());
				continue;
			}
			// The lower bound skips steering for bats whose until lies more than 200 ticks ahead;
			// those fall through to removal.
			if (level.getGameTime() < b.until() && level.getGameTime() >= b.until() - 200) {
				// Keep pushing it outward and slightly upward, with vertical speed clamped.
				Vec3 v = bat.getDeltaMovement().add(b.away().scale(0.06)).add(0, 0.015, 0);
				bat.setDeltaMovement(v.x, Mth.clamp(v.y, -0.3, 0.45), v.z);
				continue;
			}
			// Time's up: the bat vanishes in smoke and red dust.
			level.sendParticles(ParticleTypes.LARGE_SMOKE, bat.getX(), bat.getY() + 0.2, bat.getZ(), 5, 0.15, 0.15, 0.15, 0.01);
			level.sendParticles(new DustParticleOptions(RealityFx.RED, 0.8F), bat.getX(), bat.getY() + 0.2, bat.getZ(), 4, 0.15, 0.15, 0.15, 0.0);
			bat.discard();
			LIVE.remove(e.getKey());
		}
	}

	/** Refuses a tagged bat that isn't tracked, such as one reloaded from a save. */
	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		Entity e = event.getEntity();
		if (event.getLevel().isClientSide() || !(e instanceof Bat)) return;
		// Only tagged bats missing from LIVE are refused; normal bats and tracked ones pass.
		if (!e.getTags().contains(BAT_TAG) || LIVE.containsKey(e.getUUID())) return;
		event.setCanceled(true);
	}

	/** Discard tracked bats when the server stops. */
	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Discard while the levels still exist, so no tagged bat is saved; any that were saved are
		// refused by onJoin.
		for (LiveBat b : LIVE.values()) {
			b.bat().discard();
		}
		LIVE.clear();
	}
}
