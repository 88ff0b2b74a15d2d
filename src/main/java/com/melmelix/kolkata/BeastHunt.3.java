package com.melmelix.kolkata;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.TitleCard;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "melmelix")
public final class BeastHunt {

	enum Phase {
		IDLE,
		WAKE,
		BURST,
		CHASE,
		CAUGHT,
		VAULT,
		INTRO,
		HIDE,
		HUNT,
		QTE,
		WIN,
		DOWN,
		JOLT,
		LAB,
		GAS,
		BLACKOUT,
		HANDOFF,
		DONE,
		ROOM_DONE,
		HURL,
		CORRIDOR,
		COR_CAUGHT,
		CLAP,
		MAZE
	}

	private static Phase phase = Phase.IDLE;
	private static int clock;
	private static ServerLevel lvl;
	private static Entity beast;
	private static int hits;
	private static int huntAt;
	private static int glovesAt = -1;
	private static boolean glovesOpen;
	private static boolean hiddenMarked;
	private static final Set<Integer> USED_ZONES = new HashSet<>();
	private static final Map<UUID, Integer> CAUGHT = new HashMap<>();
	private static final Set<UUID> SHOWN = ConcurrentHashMap.newKeySet();
	private static UUID engager;
	private static float bar;
	private static boolean qteFull;
	private static final ArrayDeque<Integer> PRESSES = new ArrayDeque<>();
	private static float spinFrom;
	private static float spinTo;
	private static int vaultSwing;
	private static int roomSize;
	private static boolean split;
	private static Room cur;

	/**
	 * Per-room copy of the hunt state; tendCatches captures cur and breakerGate and tryEngage
	 * re-enter through inRoom/inRoomGet, so each room keeps its own hits, zones and catches.
	 */
	private static final class Room {
		final int idx;
		final List<UUID> members = new ArrayList<>();
		Phase phase = Phase.IDLE;
		int at;
		Entity beast;
		int hits;
		int huntAt;
		int glovesAt = -1;
		boolean glovesOpen;
		boolean hiddenMarked;
		boolean won;
		final Set<Integer> usedZones = new HashSet<>();
		final Map<UUID, Integer> caught = new HashMap<>();
		UUID engager;
		float bar;
		boolean qteFull;
		final ArrayDeque<Integer> presses = new ArrayDeque<>();
		float spinFrom;
		float spinTo;
		/**
		 * Starts far in the past so a comparison against the clock reads as no kill pending.
		 */
		int killAt = -1000;
		UUID killVictim;
		List<UUID> killWho = new ArrayList<>();
		int toEyesLater = -1;

		Room(int idx) {
			this.idx = idx;
		}
	}

	// ── fight the doors ──────────────────────────────────────────────

	/** Seals the vault during the chase, once every present member is inside it.
	 *
	 *  <p>Single-use: it reads the live phase, so a vault that is already sealed
	 *  only answers that it is jammed.  */
	public static void vaultControl(ServerPlayer p) {
		// Non-members and a level not yet set are ignored outright.
		if (!KolkataTrip.member(p) || lvl == null) return;
		// Outside the chase the button only reports a jam, and only once the vault has sealed or
		// the chapter bit is already set; otherwise it stays silent.
		if (phase  != Phase.CHASE) {
			if (phase == Phase.VAULT
					|| ChapterProgress.has(p, 549755813888L)) {
				p.displayClientMessage(Component.translatable(
								"message.melmelix.kolkata.hunt.vault_jammed")
						.withStyle(ChatFormatting.GRAY), true);
			}
			return;  // already sealed, or not here yet
		}

		List<ServerPlayer> here = KolkataTrip.present();
		int inside = 0;
		for (ServerPlayer q : here) if (HuntLinks.inVault(q)) inside++;
		// Every present player must stand inside; one straggler keeps the door open and the
		// message shows the count, e.g. 2 of 3.
		if (inside < here.size()) {
			// ALL of them: the door only comes down with everyone inside.
			p.displayClientMessage(Component.translatable(
									"message.melmelix.kolkata.hunt.vault_wait",
							inside, here.size())
					.withStyle(ChatFormatting.RED), true);
			return;
		}
		// Even with everyone inside, the seal is refused once through() holds.
		if (through()) {
			p.displayClientMessage(Component.translatable(
							"message.melmelix.kolkata.hunt.vault_too_late")
					.withStyle(ChatFormatting.DARK_RED), true);
			return;
		}
		startVault(lvl, here);
	}

	/** The door comes down, the beast charges it, and the camera watches from
	 *  inside the vault.  */
	private static void startVault(ServerLevel level, List<ServerPlayer> here) {
		// The phase changes first, so a second press during the swing takes the jammed branch
		// instead of starting another vault.
		go(Phase.VAULT);
		showAll(here);
		// The swing length comes from the door itself; 40 ticks if it gives none.
		vaultSwing = HuntLinks.closeVault(level);
		// Zero or negative means the door gave no length; the fallback keeps the impact tick after
		// the approach.
		if (vaultSwing <= 0) vaultSwing = 40;

		Vec3 door = HuntLinks.vaultDoor();
		Vec3 in   = HuntLinks.vaultCentre();
		// out points from the vault centre towards the door, flattened, so scaling it moves along
		// the runway away from the vault.
		Vec3 out  = flat(door.subtract(in));
		// The runway starts 14 blocks out from the door.
		if (beast == null) {
			spawnBeast(level, door.add(out.scale(14)), KolkataTrip.yaw(door.add(out.scale(14)), in));
		}
		if (beast != null) {
			HuntLinks.cinematic(beast);
			HuntLinks.play(beast, BruteAction.CHARGE, 1.0F);
			// Too far from the door: put it on the runway.
			if (beast.position().distanceTo(door) > 16) {
				Vec3 run = door.add(out.scale(14));
				HuntLinks.place(beast, run, KolkataTrip.yaw(run, in));
			}
		}
		// The door cam: inside the vault, up and to the side, looking at the door.
		Vec3 side = new Vec3(-out.z, 0, out.x);
		Vec3 from = in.subtract(out.scale(3)).add(side.scale(2)).add(0, 1.3, 0);
		Vec3 to   = in.subtract(out.scale(1.5)).add(side.scale(1.2)).add(0, 1.5, 0);
		// The second key lands 18 ticks after the impact and the third at 62, so the impact
		// happens while the camera is still moving.
		shot(here,
				key(from, door.add(0, 2, 0), 0),
				key(to,   door.add(0, 2.2, 0), vaultSwing + 18),
				key(to.add(0, -0.2, 0), door.add(0, 2, 0), 62));

		sound(level, door, SoundEvents.IRON_DOOR_CLOSE, 2.0F, 0.5F);
		sound(level, door, SoundEvents.PISTON_EXTEND,   2.0F, 0.4F);
		tell(here, "vault_closing", ChatFormatting.GOLD);
		hud(here, 0, 0, 0);
	}

	/** The beast is eased onto the door and slams into it once; the door holds,
	 *  the beast leaves, and the intro follows 80 ticks after the impact.  */
	private static void vault(ServerLevel level, List<ServerPlayer> here, int t) {
		Vec3 door = HuntLinks.vaultDoor();
		Vec3 in   = HuntLinks.vaultCentre();
		Vec3 out  = flat(door.subtract(in));
		int impact = vaultSwing;

		// Driven towards the door and eased to a stop in front of it.
		if (beast != null && t < impact) {
			Vec3 face = door.add(out.scale(2.4));  // just out in front of the door
			Vec3 b = beastPos();
			// Ticks left before the slam point, never below 1 so the division in the next step
			// stays finite.
			double left = Math.max(1, impact - Math.round(1.6F) - t);
			// Moving 1/left of the remaining gap each tick reaches the spot in front of the door
			// at the slam tick: with 10 ticks left it covers a tenth, with 1 left the rest.
			Vec3 step = face.subtract(b).scale(Math.min(1.0, 1D / left));
			HuntLinks.place(beast, new Vec3(b.x + step.x, face.y, b.z + step.z),
					KolkataTrip.yaw(b, in));
			// The slam starts just ahead of the impact.
			if (t == Math.max(0, impact - Math.round(1.6F))) HuntLinks.play(beast, BruteAction.DOOR_SLAM, 1.0F);
			// Footsteps every 7 ticks, with the shake growing from 0.25 towards 0.65 as t nears
			// the impact.
			if (t % 7 == 0) {
				sound(level, b, SoundEvents.IRON_GOLEM_STEP, 2.5F, 0.4F);
				shake(here, 8, 0.25F + 0.40F * t / impact);
			}
		}

		// The one hit — with its dent, falling blocks, smoke and the tremor.
		if (t == impact) {
			HuntLinks.dentVault(level);
			sound(level, door, SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.5F);
			sound(level, door, SoundEvents.ANVIL_LAND, 3.0F, 0.3F);
			sound(level, door, SoundEvents.ANVIL_LAND, 3.0F, 0.4F);
			flash(here, 0xFFFFFF, 4);
			shake(here, 40, 1.6F);
			Vec3 dust = door.subtract(out.scale(1.0));
			level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, dust.x, dust.y + 2.5, dust.z, 40, 2.0, 2.0, 2.0, 0.03);
			level.sendParticles(ParticleTypes.ASH, dust.x, dust.y + 5, dust.z, 120, 4.0, 0.5, 4.0, 0.02);
			// Gravel falling from the vault's ceiling.
			for (int k = 0; k < 6; k++) {
				BlockPos bp = BlockPos.containing(
						in.add((level.getRandom().nextDouble() - 0.5) * 6, 5, (level.getRandom().nextDouble() - 0.5) * 6));
				if (level.getBlockState(bp).isAir()) {
					fling(level, bp, Blocks.GRAVEL.defaultBlockState(),
							new Vec3(0, -0.1, 0), 20);
				}
			}
		}
		// A second, lighter settle after the impact.
		if (t == impact + 26) {
			sound(level, door, SoundEvents.ANVIL_LAND, 2.5F, 0.35F);
			shake(here, 14, 0.7F);
		}

		// Then it gives up: a growl, and the beast is released and removed.
		if (t == impact + 50) {
			sound(level, door, KolkataRegistry.GROWL.get(), 2.0F, 0.7F);
			if (beast != null) {
				HuntLinks.release(beast);
				beast.discard();
				beast = null;
			}
		}

		// Runs on every tick from impact + 80 on; startIntro changes the phase, which ends these
		// calls.
		if (t >= impact + 80) {
			KolkataTrip.markAll(549755813888L);
			tell(here, "vault_held", ChatFormatting.DARK_AQUA);
			startIntro(level, here, false);
		}
	}

	private static void startIntro(ServerLevel level, List<ServerPlayer> here, boolean fought) {
		// More players than a room holds: split them into rooms first.
		if (!split && here.size() > roomSize && splitRooms(level, here, fought)) return;
		go(Phase.INTRO);
		SHOWN.clear();
		// A fought run starts with its four hits already counted.
		HuntLinks.resetHunt(level);
		// A fought run enters the hunt with all four hits, so the hazard gate is already closed.
		hits = fought ? 4 : 0;
		USED_ZONES.clear();
		glovesOpen = false;
		// A fought run opens the gloves room 40 ticks into the hunt.
		glovesAt = fought ? clock + 110 + 400 + 40 : -1;
		hiddenMarked = false;
		CAUGHT.clear();
		for (ServerPlayer p : here) {
			TitleCard.show(p, Component.translatable("title.melmelix.kolkata.guerilla"),
					Component.translatable("title.melmelix.kolkata.guerilla.sub"), 110);
		}
	}

	private static void intro(ServerLevel level, List<ServerPlayer> here, int t) {
		// A roar from the direction of the beast's door.
		if (t == 40) {
			Vec3 d = HuntLinks.beastDoor();
			for (ServerPlayer p : here) {
				// Played 18 blocks off towards the door, per player.
				Vec3 dir = d.subtract(p.position()).normalize().scale(18);
				p.connection.send(new ClientboundSoundPacket(LabSounds.ROAR, SoundSource.HOSTILE,
						p.getX() + dir.x, p.getY() + 2, p.getZ() + dir.z, 1.2F, 0.8F, p.getRandom().nextLong()));
			}
			shake(here, 30, 0.35F);
			tell(here, "around", ChatFormatting.RED);
		}
		// Hiding starts with a 400-tick countdown on the HUD, matching the hide threshold.
		if (t >= 110) {
			go(Phase.HIDE);
			// Stage one: the countdown to the break-in.
			hud(here, 1, 400, 400);
			tell(here, "hide", ChatFormatting.RED);
		}
	}

	private static void hide(ServerLevel level, List<ServerPlayer> here, int t) {
		// The door is pounded through the last 100 ticks, harder as the timer runs out.
		Vec3 d = HuntLinks.beastDoor();
		// Every 25 ticks after tick 300: at 325, 350, 375 and 400, with the shake rising from 0.2
		// to 0.5.
		if (t > 300 && t % 25 == 0) {
			sound(level, d, SoundEvents.ANVIL_LAND, 2.5F, 0.4F);
			level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, d.x, d.y + 2.5, d.z, 6, 1, 1, 1, 0.01);
			shake(here, 8, 0.2F + 0.30F * (t - 300) / 100.0F);
		}
		if (t >= 400) startHunt(level, here);
	}

	private static void startHunt(ServerLevel level, List<ServerPlayer> here) {
		go(Phase.HUNT);
		// Start tick for the 600-tick hidden mark in hunt().
		huntAt = clock;
		Vec3 d = HuntLinks.beastDoor();
		// Blow the side door out first, then the beast comes through it.
		HuntLinks.burstSideDoor(level);
		spawnBeast(level, d, HuntLinks.beastDoorYaw());
		HuntLinks.hunt(beast, BeastHunt::caught, BeastHunt::hazardReported);
		sound(level, d, SoundEvents.GENERIC_EXPLODE.value(), 2.5F, 0.6F);
		sound(level, d, LabSounds.CRUMBLE.get(), 2.5F, 0.8F);
		sound(level, d, SoundEvents.WARDEN_ROAR, 3.0F, 0.6F);
		level.sendParticles(ParticleTypes.EXPLOSION, d.x, d.y + 2, d.z, 4, 1, 1, 1, 0);
		level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, d.x, d.y + 2, d.z, 40, 1.6, 1.6, 1.6, 0.03);
		shake(here, 30, 0.8F);
		tell(here, "here", ChatFormatting.DARK_RED);
		// All four hits already in: the gloves room opens shortly.
		if (hits >= 4 && glovesAt < 0) glovesAt = clock + 60;
		sendTracker(here);

		// An odd hit count means the next hit is a C4 one.
		if (hits % 2 == 1) HuntLinks.spawnC4(level);
	}

	private static void sendTracker(List<ServerPlayer> here) {
		// bit 0: gloves room open, bit 1: someone carries gauntlets.
		int flags = (glovesOpen ? 1 : 0) | (glovesCarried(here) ? 2 : 0);
		hud(here, 2, hits, flags);
	}

	/** Whether any member is carrying gauntlets. */
	private static boolean glovesCarried(List<ServerPlayer> here) {
		for (ServerPlayer p : here) if (HuntLinks.hasGauntlets(p)) return true;
		return false;
	}

	/** The last clock tick at which each player's sprinting was heard. */
	private static final Map<UUID, Integer> SPRINT_HEARD_AT;

	/** The hunt beast's ears: players sprinting within 26 blocks are heard,
	 *  each at most once a second. */
	private static void sprintHeard(List<ServerPlayer> here) {
		// Checked every fifth tick to keep the cost down.
		if (beast == null || clock % 5 != 0) return;  // check every fifth tick
		for (ServerPlayer p : here) {
			Vec3 v = p.getDeltaMovement();
			// Spectators and near-still players, horizontal speed under 0.1, make no noise.
			if (!p.isSprinting() || v.x * v.x + v.z * v.z < 0.01 || p.isSpectator()) continue;
			// Caught players make no noise.
			if (CAUGHT.containsKey(p.getUUID())) continue;
			// Heard out to 26 blocks.
			if (p.distanceToSqr(beast) > 26 * 26) continue;
			Integer last = SPRINT_HEARD_AT.get(p.getUUID());
			// At most one report per player every 20 ticks.
			if (last != null && clock - last < 20) continue;  // 1 Hz per player
			SPRINT_HEARD_AT.put(p.getUUID(), clock);
			HuntLinks.hear(beast, p.position(), 2.1666667F);
		}
	}

	private static void hunt(ServerLevel level, List<ServerPlayer> here) {
		// Respawn the beast if it has gone.
		if (beast == null) {
			spawnBeast(level, HuntLinks.beastDoor(), HuntLinks.beastDoorYaw());
			HuntLinks.hunt(beast, BeastHunt::caught, BeastHunt::hazardReported);
		}
		sprintHeard(here);

		// Marked once the hunt has run for 600 ticks.
		if (!hiddenMarked && clock - huntAt >= 600) {
			hiddenMarked = true;
			markRoom(70368744177664L);
			tell(here, "hidden", ChatFormatting.DARK_AQUA);
		}

		// The gloves room opens on its set tick.
		if (glovesAt >= 0 && clock >= glovesAt && !glovesOpen) {
			glovesOpen = true;
			HuntLinks.openGlovesRoom(level);
			Vec3 g = HuntLinks.glovesDoor();
			sound(level, g, SoundEvents.IRON_DOOR_OPEN, 1.6F, 0.5F);
			sound(level, g, SoundEvents.CHAIN_PLACE, 1.2F, 0.5F);
			tell(here, "gloves_open", ChatFormatting.AQUA);
			sendTracker(here);
		}

		// While a C4 hit is due, make sure there is a C4 about.
		if (hits < 4 && hits % 2 == 1 && clock % 40 == 0 && !HuntLinks.c4About(level)) {
			HuntLinks.spawnC4(level);
			tell(here, "c4_spawned", ChatFormatting.GOLD);
		}

		if (clock % 20 == 0) sendTracker(here);
	}

	// ── the catch ────────────────────────────────────────────────────

	/** Returns caught players to the hunt's respawn point behind a fade, and
	 *  drops catches that are long over.  */
	private static void tendCatches(ServerLevel level, List<ServerPlayer> here) {
		if (CAUGHT.isEmpty()) return;
		killBeats(level, here);
		for (ServerPlayer p : here) {
			Integer when = CAUGHT.get(p.getUUID());
			// Fires on the one tick 12 before the catch ends, so the 12-tick fade is dark when the
			// catch finishes.
			if (when == null || clock - when != catchLen() - 12) continue;
			UUID id = p.getUUID();
			// The return runs in the room that caught them, once the fade is dark.
			Room rm = cur;
			Fade.fade(List.of(p), 12, 20, 25, 0, () -> inRoom(rm, () -> {
				ServerPlayer q = level.getServer().getPlayerList().getPlayer(id);
				SHOWN.remove(id);
				CAUGHT.remove(id);
				// The catch is cleared even if the player left or changed level; only the return
				// is skipped.
				if (q == null || !Kolkata.isLevel(q.level())) return;
				// Free the beast first and keep it off them for a while.
				if (beast != null) {
					HuntLinks.release(beast);
					// The release comes before the grace so the beast lets go and then leaves them
					// alone for 200 ticks.
					HuntLinks.grace(beast, q, 200);
				}
				q.setHealth(q.getMaxHealth());
				KolkataTrip.put(q, level, HuntLinks.huntRespawn(), HuntLinks.huntRespawnYaw());
				q.displayClientMessage(Component.translatable(
					"message.melmelix.kolkata.hunt.grace").withStyle(ChatFormatting.GRAY), true);
			}));
		}
		// Drop catches that are well past their end.
		CAUGHT.entrySet().removeIf(e -> clock - e.getValue() > catchLen() + 120);
	}

	/** A hazard hit reported during the hunt.  {@code kind} is 0 for water and 1
	 *  for C4, and {@code zone} is the water zone used.
	 *
	 *  <p>Hits alternate, starting with water, and each water zone counts once.
	 *  Returns whether the hit counted.  */
	static boolean hazardReported(int kind, int zone) {
		ServerLevel level = lvl;
		if (level == null || beast == null || phase != Phase.HUNT || hits >= 4) return false;
		List<ServerPlayer> here = roomPresent();

		// The expected kind is hits % 2: water at 0 and 2 hits, C4 at 1 and 3.
		if (kind != hits % 2) {
			tell(here, kind == 0 ? "water_not_now" : "c4_not_now", ChatFormatting.GRAY);
			return false;
		}
		// Each water zone counts once.
		if (kind == 0 && USED_ZONES.contains(zone)) {
			tell(here, "water_burnt", ChatFormatting.GRAY);
			return false;
		}
		// The beast may still reject the hit; then the zone stays unused and the count is
		// unchanged.
		if (!HuntLinks.hazardHit(beast, kind)) {
			tell(here, "no_count", ChatFormatting.GRAY);
			return false;
		}
		if (kind == 0) USED_ZONES.add(zone);
		hits++;
		shake(here, 24, kind == 1 ? 1.0F : 0.6F);
		tell(here, "hit_" + hits, ChatFormatting.GOLD);
		sendTracker(here);
		// The fourth hit opens the way to the gloves.
		if (hits >= 4) {
			markRoom(140737488355328L);
			// Four hits set the gloves room to open 280 ticks later, replacing any earlier tick.
			glovesAt = clock + 280;
		}
		return true;
	}

	/** Gate for the map's breakers: they only work during the hunt, only while a
	 *  water hit is due, and once per water zone.  After the fourth hit they are
	 *  open for the rest of the hunt.
	 *
	 *  <p>The check runs in the player's own room, since each room burns its own
	 *  zones.  */
	static boolean breakerGate(ServerPlayer p, Integer zone) {
		Room rp = roomFor(p);
		// Evaluated inside the player's own room, since each room burns its own zones.
		if (rp != null && rp != cur) return inRoomGet(rp, () -> breakerGate(p, zone));
		// After the fourth hit breakers stay open for the hunt; outside the hunt they are shut.
		if (phase != Phase.HUNT || hits >= 4) return phase == Phase.HUNT;
		if (hits % 2 != 0) {
			p.displayClientMessage(Component.translatable(
				"message.melmelix.kolkata.hunt.water_not_now").withStyle(ChatFormatting.GRAY), true);
			return false;
		}
		// A null zone skips the used-zone check.
		if (zone != null && USED_ZONES.contains(zone)) {
			p.displayClientMessage(Component.translatable(
				"message.melmelix.kolkata.hunt.water_burnt").withStyle(ChatFormatting.GRAY), true);
			return false;
		}
		return true;
	}

	// ── the close quarters ───────────────────────────────────────────

	@SubscribeEvent
	public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
		if (event.getEntity() instanceof ServerPlayer p
			&& HuntLinks.isGauntlets(event.getItemStack()) && tryEngage(p)) event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
		if (event.getEntity() instanceof ServerPlayer p
			&& isHuntBeast(event.getTarget())
			&& HuntLinks.isGauntlets(event.getItemStack()) && tryEngage(p)) event.setCanceled(true);
	}

	/** Gauntlets used during the hunt, after the fourth hit, start the duel with
	 *  the beast when it can be engaged.  Returns whether the use was taken. */
	static boolean tryEngage(ServerPlayer p) {
		// Run in the room the player belongs to.
		Room rp = roomFor(p);
		// Re-run with the player's room made current; the nested call then has rp == cur.
		if (rp != null && rp != cur) return inRoomGet(rp, () -> tryEngage(p));
		if (phase != Phase.HUNT || beast == null || !KolkataTrip.member(p)) return false;
		if (hits < 4 || CAUGHT.containsKey(p.getUUID())) return false;
		if (!HuntLinks.canEngage(beast, p)) {
			if (p.distanceTo(beast) < 10) p.displayClientMessage(Component.translatable(
				"message.melmelix.kolkata.hunt.engage_how").withStyle(ChatFormatting.GRAY), true);
			// A gauntlet use near an unready beast is still taken, so the item or entity action is
			// cancelled.
			return true;  // consumed as our action either way
		}
		startQte(lvl, roomPresent(), p);
		return true;
	}

	// ── the duel ─────────────────────────────────────────────────────

	private static void startQte(ServerLevel level, List<ServerPlayer> here, ServerPlayer e) {
		go(Phase.QTE);
		engager = e.getUUID();
		// The duel bar starts at 0.3 with no presses queued.
		bar = 0.3F;
		qteFull = false;
		PRESSES.clear();

		HuntLinks.cinematic(beast);
		// The spin runs from the current yaw to the yaw facing the engager.
		spinFrom = beastYaw();
		// It turns to face the engager.
		spinTo = KolkataTrip.yaw(beastPos(), e.position());
		HuntLinks.play(beast, BruteAction.CRUSH_GRAB, 0.0F);
		HuntLinks.grab(beast, e);
		SHOWN.add(e.getUUID());

		sound(level, beastPos(), SoundEvents.WARDEN_ROAR, 2.5F, 0.7F);
		sound(level, beastPos(), SoundEvents.RAVAGER_ROAR, 2.0F, 0.55F);
		shake(here, 16, 0.8F);

		// The frame: beyond the engager, off to the side, looking up at the beast.
		Vec3 b = beastPos();
		// toE runs from beast to engager, so the camera sits behind the engager and beside them.
		Vec3 toE = flat(e.position().subtract(b));
		Vec3 side = new Vec3(-toE.z, 0, toE.x);
		Vec3 from = e.position().add(toE.scale(2.8)).add(side.scale(1.4)).add(0, 0.8, 0);
		Vec3 to   = e.position().add(toE.scale(2.2)).add(side.scale(1.8)).add(0, 1.4, 0);
		shot(here,
				key(from, b.add(0, 3.2, 0), 0),
				key(to,   b.add(0, 3.4, 0), 22));

		tell(here, "engaged", ChatFormatting.RED, e.getDisplayName());
	}

	private static ServerPlayer engagerIn(List<ServerPlayer> here) {
		for (ServerPlayer p : here) if (p.getUUID().equals(engager)) return p;
		return null;
	}

}
