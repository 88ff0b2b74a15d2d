/*
 * Runs the portal punch ability. On press, start picks a target within RANGE and the cone, sizes
 * the series from Space mastery, and records it in a static map keyed by the player's UUID. Each
 * server tick advances every series, opening one mini-portal at the target every INTERVAL ticks. A
 * series is dropped once its hits run out, the owner or target is gone, they are in different
 * levels, or they are farther apart than LEASH. land applies one portal hit. Series are cleared on
 * logout and on server stop, and a player can run only one at a time.
 */
package com.melmelix.ability.stone.space;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.Mastery;
import com.melmelix.power.Stones;
import com.melmelix.registry.ModEntities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Удар порталами: серия из 6–8 мини-порталов вокруг цели, по одному раз в
 * {@link #INTERVAL} тиков; число ударов растёт с Мастерством.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PortalPunch {
	private PortalPunch() {}


	public static final double RANGE   = 40.0;
	private static final double CONE   = 9.0;
	public static final int   INTERVAL = 2;     // тиков между порталами
	/**
	 * Compared as a square, so the limit is 4096 against distanceToSqr.
	 */
	private static final double LEASH  = 64.0;  // дальше от хозяина серия обрывается

	/** Нижний предел урона одного удара. */
	private static final float MIN_HIT = 3.0F;


	/** Серия ударов одного игрока. {@code opened} — номер следующего портала. */
	private static final class Flurry {
		final java.util.UUID owner;
		final LivingEntity target;
		/**
		 * left counts the hits still to open. next is the tick countdown; it starts at 0, so the
		 * first portal opens on the next server tick.
		 */
		int left, next, opened;

		Flurry(java.util.UUID owner, LivingEntity target, int count) {
			this.owner = owner;
			this.target = target;
			this.left = count;
		}
	}

	/** Активные серии по игрокам. */
	private static final Map<UUID, Flurry> FLURRIES = new HashMap<>();


	public static void register() {
		ServerAbilities.register(GemAbility.PORTAL_PUNCH, new AbilityHandler() {
			@Override
			public boolean press(ServerPlayer player) {
				return start(player);
			}

			@Override
			public int state(ServerPlayer player) {
				// Reports 1 while the series is in the map, including the tick after the last hit,
				// until the tick loop removes it.
				return FLURRIES.containsKey(player.getUUID()) ? 1 : 0;
			}
		});
	}


	private static boolean start(ServerPlayer player) {
		// Pressing again during an active series is refused and does not restart it.
		if (FLURRIES.containsKey(player.getUUID())) {
			return false;
		}
		LivingEntity target = SpaceAim.target(player, RANGE, CONE);
		if (target == null) {
			player.displayClientMessage(Component.translatable("message.melmelix.portal_punch.no_target")
					.withStyle(ChatFormatting.GRAY), true);
			return false;
		}

		// Мастерство добавляет к шести ударам до двух
		int xp = Mastery.xp(player, GemType.SPACE);
		// Example: 3000 xp gives ratio 0.5 and 7 hits, 6000 or more gives 8, and negative xp gives
		// 6.
		float ratio = xp < 0 ? 0.0F : Mth.clamp(xp / 6000.0F, 0.0F, 1.0F);
		int count = 6 + Math.round(2.0F * ratio);

		FLURRIES.put(player.getUUID(), new Flurry(player.getUUID(), target, count));
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.6F, 1.7F);
		return true;
	}


	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (FLURRIES.isEmpty()) {
			return;
		}
		Iterator<Flurry> it = FLURRIES.values().iterator();
		while (it.hasNext()) {
			Flurry f = it.next();
			ServerPlayer owner = event.getServer().getPlayerList().getPlayer(f.owner);
			LivingEntity t = f.target;

			if (owner == null || !owner.isAlive() || t.isRemoved() || !t.isAlive()
					|| t.level() != owner.level() || t.distanceToSqr(owner) > LEASH * LEASH || f.left <= 0) {
				it.remove();
				continue;
			}

			// Post-decrement: a tick with next at 1 skips and leaves 0, and the following tick
			// opens a portal and resets next to INTERVAL - 1, which gives one portal every 2
			// ticks.
			if (f.next-- > 0) {
				continue;
			}
			f.next = INTERVAL - 1;
			f.left--;
			open(owner, t, f.opened++);
		}
	}

	/**
	 * Открывает один мини-портал у цели, повёрнутый к ней.
	 */
	private static void open(ServerPlayer owner, LivingEntity target, int n) {
		ServerLevel level = owner.serverLevel();
		Vec3 c = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0); // в «грудь»

		// золотой угол по номеру удара плюс случайный сдвиг
		float spin = n * 137.5F + level.random.nextFloat() * 30.0F;

		// ворота ложатся в пределах ±150° от направления с цели на хозяина
		double yawToOwner = Math.atan2(owner.getZ() - target.getZ(), owner.getX() - target.getX());
		// spin % 300 - 150 maps the spin into [-150, 150) degrees around the direction to the
		// owner. Example: n=2 with a random 10 gives 285, so the gate sits 135 degrees to one
		// side.
		double angle        = yawToOwner + Math.toRadians(spin % 300.0F - 150.0F);
		// высота ворот меняется от удара к удару
		double up           = (level.random.nextDouble() - 0.3) * 0.9;
		// A width of 0.6 gives a reach of 1.7 from the chest point, which is 1.4 beyond the
		// half-width; that 1.4 is the distance passed to setup.
		double reach        = target.getBbWidth() * 0.5 + 1.4;

		// Normalizing after adding up keeps the gate exactly reach away from the chest point,
		// whatever its tilt.
		Vec3 dir = new Vec3(Math.cos(angle), up, Math.sin(angle)).normalize();
		Vec3 at  = c.add(dir.scale(reach));

		// ворота смотрят на цель
		Vec3 face = c.subtract(at).normalize();
		// Yaw and pitch follow the game's rotation convention so the gate faces the chest point.
		// The clamp keeps asin inside its domain against rounding.
		float yaw   = (float) Math.toDegrees(Math.atan2(-face.x, face.z));
		float pitch = (float) Math.toDegrees(-Math.asin(Mth.clamp(face.y, -1.0, 1.0)));

		MiniPortalEntity portal = new MiniPortalEntity(ModEntities.MINI_PORTAL.get(), level);
		portal.moveTo(at.x, at.y, at.z, yaw, pitch);
		portal.setup(owner, target, (float) reach
				- target.getBbWidth() * 0.5F);
		level.addFreshEntity(portal);

		level.playSound(null, at.x, at.y, at.z, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS,
				0.15F, 1.8F + level.random.nextFloat() * 0.2F);
		// Hands alternate with the portal number.
		owner.swing(n % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
	}

	/** Удар портала по цели; {@code from} — место ворот, от него идёт отдача. */
	static void land(ServerPlayer owner, LivingEntity target, Vec3 from) {
		if (owner == null || target == null || !owner.isAlive()
				|| !target.isAlive() || target.level() != owner.level()) {
			return;
		}
		// Example: a bare hand with attack 1 still hits for 3 before offense scaling.
		float attack = Math.max(MIN_HIT,
				(float) owner.getAttributeValue(Attributes.ATTACK_DAMAGE));
		float damage = attack * Stones.offenseScale(owner);
		// удары идут чаще окна неуязвимости — сбрасываем его перед каждым
		target.invulnerableTime = 0;
		boolean hurt = target.hurt(owner.damageSources().playerAttack(owner), damage);
		if (hurt) {
			// The direction points from the target to the gate, so the knockback pushes the target
			// away from the gate.
			target.knockback(0.25, from.x - target.getX(), from.z - target.getZ());
			owner.setLastHurtMob(target);
		}
		ServerLevel level = owner.serverLevel();
		// The strong sound plays when the hit landed, and the weak one when hurt refused it.
		level.playSound(null, target.getX(), target.getY(), target.getZ(),
				hurt ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_WEAK,
				SoundSource.PLAYERS, 0.8F, 0.9F + level.random.nextFloat() * 0.3F);
	}


	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Removes the player's series at once rather than leaving it for the tick loop to drop.
		FLURRIES.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		FLURRIES.clear();
	}
}
