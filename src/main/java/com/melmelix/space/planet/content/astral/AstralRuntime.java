/*
 * Moves players between the vault's dimension and the enclosure and watches them while they are
 * inside. enter and leave both check a per-player cooldown counted in this class's tick counter,
 * record the crossing tick in LAST, and hand off to hop. hop performs the dimension change inside
 * a screen fade and then runs an optional follow-up. onTick advances the counter every server tick
 * and checks enclosure players every fifth tick: players no longer admitted are sent out, players
 * who fell below the plan go back to the entry point, and nearby gate or lore markers trigger an
 * exit or a lore message. Every twentieth tick, gates with a player within 48 blocks emit
 * particles.
 */
package com.melmelix.space.planet.content.astral;

import com.melmelix.cinema.Fade;
import com.melmelix.cinema.TitleCard;
import com.melmelix.space.planet.content.ContentRegistry;
import com.melmelix.space.planet.content.DungeonRuns;
import com.melmelix.space.planet.content.PlanetContent;
import com.melmelix.space.planet.content.gen.HollowstarPlans;
import com.melmelix.space.planet.content.gen.Plan;
import com.melmelix.space.planet.content.gen.Plans;
import com.melmelix.space.planet.content.gen.Poi;
import com.melmelix.space.planet.content.gen.PoiCatalog;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.realm.Realm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Hollowstar dungeon runtime: crossings into and out of the enclosure, the fall-out reset,
 * lore markers and gate particles while players are inside.
 */
@EventBusSubscriber(modid = "melmelix")
public final class AstralRuntime {

	private AstralRuntime() {}

	public static final ResourceKey<Level> DIMENSION = Realm.key(AstralRealm.ID);

	/**
	 * Measured in onTick's counter, so 60 means 3 seconds at the normal 20 ticks per second.
	 */
	private static final int COOLDOWN = 60;
	/**
	 * The tick of each player's last crossing, keyed by UUID and read by cooling.
	 */
	private static final Map<UUID, Integer> LAST = new HashMap<>();
	/**
	 * The shared clock: it drives the cooldown and the 5- and 20-tick cadences in onTick.
	 */
	private static int tick;

	/** Fades the player into the enclosure and marks the first discovery. */
	public static void enter(ServerPlayer p, Poi vault) {
		if (cooling(p)) return;
		ServerLevel to = p.server.getLevel(DIMENSION);
		if (to == null) return;
		// The same admission check that onTick repeats while the player is inside.
		if (!DungeonRuns.admit(p, "hollowstar", Component.translatable("poi.melmelix.hollowstar"), null)) return;
		// Recorded only after every check passes, so a refused attempt starts no cooldown.
		LAST.put(p.getUUID(), tick);
		Vec3 at = new Vec3(0.5, 101.0, 47.5);
		hop(p, to, at, 180f, () -> {
			// The title and sound play only when setMark returns true for the discovery key.
			if (ChapterProgress.setMark(p, "pl.found.hollowstar")) {
				TitleCard.show(p, Component.translatable("poi.melmelix.hollowstar"),
						Component.translatable("poi.melmelix.hollowstar.sub"), 120);
				p.playNotifySound(ContentRegistry.DISCOVER.get(), SoundSource.AMBIENT, 1f, 0.8f);
			}
		});
	}

	static void leave(ServerPlayer p) {
		if (cooling(p)) return;
		Poi vault = PoiCatalog.byId("callisto_vault");
		if (vault == null) return;
		ServerLevel to = p.server.getLevel(PlanetContent.dimension(vault));
		List<Plan.Marker> gates = Plans.of(vault).markers(Plan.Type.GATE);
		if (to == null || gates.isEmpty()) return;
		LAST.put(p.getUUID(), tick);
		Plan.Marker g = gates.get(0);
		// (bx, bz) is the world-space difference between plan points (0,0) and (0,2) under the
		// vault's placement. It shifts the arrival point away from the gate marker.
		int bx = Plan.wx(vault, 0, 0) - Plan.wx(vault, 0, 2);
		int bz = Plan.wz(vault, 0, 0) - Plan.wz(vault, 0, 2);
		// The +0.5 centres the player on the block, and the player's feet land one block below the
		// marker's y.
		Vec3 at = new Vec3(g.x() + 0.5 + bx, g.y() - 1, g.z() + 0.5 + bz);
		// With Minecraft yaw, the player faces along (bx, bz). For example, bx 0 and bz 2 give
		// atan2(0, 2) = 0°, which faces +Z.
		float yaw = (float) Math.toDegrees(Math.atan2(-bx, bz));
		hop(p, to, at, yaw, null);
	}

	private static boolean cooling(ServerPlayer p) {
		Integer at = LAST.get(p.getUUID());
		// For example, a last crossing at 100 and a tick of 150 give 50 < 60, so the player is
		// still cooling.
		return at != null && tick - at < COOLDOWN;
	}

	/** The shared crossing: fade out, change dimension, then hold the fade on arrival. */
	private static void hop(ServerPlayer p, ServerLevel to, Vec3 at, float yaw, Runnable then) {
		MinecraftServer server = p.server;
		UUID id = p.getUUID();
		p.playNotifySound(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.AMBIENT, 1f, 1.6f);
		Fade.fade(List.of(p), 12, 12, 24, 0xE8E6FF, () -> {
			// The callback runs after the fade-out, so the player is looked up again by UUID and
			// nothing happens if they have left.
			ServerPlayer pl = server.getPlayerList().getPlayer(id);
			if (pl == null) return;
			// Dismounts first so the crossing moves only the player.
			pl.stopRiding();
			DimensionTransition tr = new DimensionTransition(
					to, at, Vec3.ZERO, yaw, 0f, DimensionTransition.DO_NOTHING);
			RealmGuard.authorized(() -> pl.changeDimension(tr));
			// The player is looked up once more after the change. Fall reset, the held fade and
			// the follow-up run only if that lookup finds them.
			ServerPlayer moved = server.getPlayerList().getPlayer(id);
			if (moved != null) {
				moved.resetFallDistance();
				Fade.holdThrough(List.of(moved), 24);
				if (then != null) then.run();
			}
		});
	}

	@SubscribeEvent
	public static void onTick(ServerTickEvent.Post event) {
		tick++;
		// The counter still advances every tick, so cooldowns stay in ticks while the checks run
		// every fifth tick.
		if (tick % 5 != 0) return;
		ServerLevel level = event.getServer().getLevel(DIMENSION);
		if (level == null || level.players().isEmpty()) return;
		Plan plan = HollowstarPlans.plan();
		for (ServerPlayer p : level.players()) {
			if (!p.isAlive() || p.isSpectator()) continue;
			if (!DungeonRuns.admit(p, "hollowstar", Component.translatable("poi.melmelix.hollowstar"), null)) {
				leave(p);
				continue;
			}
			Vec3 at = p.position();
			// For example, a minY of 40 resets anyone below y 32, back to the same entry point
			// enter uses.
			if (at.y < plan.minY - 8) { // fell below the plan: back to the entry point
				p.teleportTo(level, 0.5, 101.0, 47.5, 180f, 0);
				p.resetFallDistance();
				continue;
			}
			for (Plan.Marker m : plan.markers()) {
				// dy runs from the player's feet to the marker. d2 is the squared horizontal
				// distance to the block centre.
				double dx = m.x() + 0.5 - at.x, dy = m.y() - at.y, dz = m.z() + 0.5 - at.z;
				double d2 = dx * dx + dz * dz;
				// A gate triggers within about 1.14 blocks horizontally (√1.3) when the marker is
				// less than 2.5 below and less than 1.5 above the feet. Repeat triggers while the
				// player stands there are absorbed by leave's cooldown.
				if (m.type() == Plan.Type.GATE) {
					// Stepping into a gate leads back out.
					if (d2 < 1.3 && dy > -2.5 && dy < 1.5) leave(p);
				} else if (m.type() == Plan.Type.LORE && d2 < 16 && Math.abs(dy) < 3) {
					// Lore triggers within 4 blocks horizontally and 3 vertically. The mark key
					// includes the marker data, and the message plays only when setMark returns
					// true.
					if (ChapterProgress.setMark(p, "pl.lore.hollowstar." + m.data())) {
						p.sendSystemMessage(Component.translatable("lore.melmelix.hollowstar." + m.data())
								.withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
						p.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 1f, 0.7f);
					}
				}
			}
		}
		// Every 20th tick is also a multiple of 5, so it gets past the early return above. The
		// distance is measured to the marker corner, squared against 48².
		if (tick % 20 == 0)
			for (Plan.Marker m : plan.markers(Plan.Type.GATE))
				if (!level.getPlayers(q -> q.distanceToSqr(m.x(), m.y(), m.z()) < 48 * 48.0).isEmpty())
					glitter(level, m);
	}

	/** Particles above a gate. */
	public static void glitter(ServerLevel level, Plan.Marker gate) {
		// Six particles spread 0.8, 1.2 and 0.3 on x, y and z at speed 0.01, centred one block
		// above the gate.
		level.sendParticles(ParticleTypes.END_ROD, gate.x() + 0.5, gate.y() + 1, gate.z() + 0.5,
				6, 0.8, 1.2, 0.3, 0.01);
	}
}
