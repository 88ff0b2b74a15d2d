package com.melmelix.siege;

import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.Sessions;
import com.melmelix.flashback.SetGuard;
import com.melmelix.flashback.Viewing;
import com.melmelix.npc.Dialogue;
import com.melmelix.panther.TempLoadout;
import com.melmelix.siege.plan.AncestralPlan;
import com.melmelix.siege.plan.LandsPlan;
import com.melmelix.siege.plan.MemoryPlan;
import com.melmelix.ultron.UltronBoss;
import com.melmelix.waypoint.Waypoints;
import com.melmelix.world.wakanda.SafeSpawn;
import com.melmelix.world.wakanda.WakandaPlace;
import com.melmelix.world.wakanda.people.PeopleRegistry;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * The siege vision: the king on the ancestral plane, the memory of the siege
 * walked beat by beat in the king's body, the duel with Ultron on the plateau,
 * and the farewell back on the plane. Each run owns one flashback slot.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Vision {
private Vision() {}

private static final Logger LOG = LogUtils.getLogger();
private static final String K = "message.melmelix.siege.";
private static final String WP = "siege";
static final String TAG = "ib_siege_vision";
static final String SLOT_TAG = "ib_siege_vision_";

/** Where the vision opens on the ancestral plane. */
public static final Vec3 PLANE_ENTRY = new Vec3(
		AncestralPlan.WAKE[0], AncestralPlan.feetY(AncestralPlan.WAKE[0], AncestralPlan.WAKE[2]), AncestralPlan.WAKE[2]);
public static final Vec3 MEMORY_ENTRY =
		new Vec3(MemoryPlan.START[0], MemoryPlan.START[1], MemoryPlan.START[2]);

/** Beat objective keys, in the order they are done. */
static final String[] BEATS = {
		"ws.fb.civilians", "ws.fb.district", "ws.fb.guards", "ws.fb.pursuit",
		"ws.fb.village", "ws.fb.pass", "ws.fb.ambush", "ws.fb.deposits"};
/**
 * Objective keys, one per beat, in the same order as BEATS.
 */
private static final String[] OBJ = {"fb0", "fb1", "fb2", "fb3", "fb_village", "fb_pass", "fb4", "fb5"};
/**
 * These are indexed by beat, in step with BEATS and OBJ. The HUD numbers do not follow beat order:
 * the village and pass beats show 7 and 8.
 */
private static final int[] HUD = {1, 2, 3, 4, 7, 8, 5, 6};

private static final int B_PURSUIT = 3, B_VILLAGE = 4, B_PASS = 5, B_AMBUSH = 6, B_DEPOSITS = 7;

/** What stage the run is in. */
private static final int PH_PLANE = 0, PH_MEMORY = 1, PH_DUEL = 2, PH_RETURN = 3, PH_GONE = 4;

/* -------- state --------------------------------------------------------- */

static final class Run {
	final UUID who;
	final int slot;
	ServerLevel level;
	int phase, t, beat, sub;
	boolean talked, moving, spawned, ending;
	Vec3 checkpoint;
	float cpYaw;
	SiegeActorEntity king;
	Entity ultron;
	LivingEntity duel;
	int of, duelAt;
	final List<Entity> mine = new ArrayList<>();
	final List<Entity> beatOnly = new ArrayList<>();
	/** The king struck down in the duel: an actor that glides from where the
	 *  lunge caught him to the plateau. */
	SiegeActorEntity fallen;
	Vec3 lungeAt;
	int fallAt;

	Run(UUID who, int slot) { this.who = who; this.slot = slot; }
	/** A flashback-layout position into THIS slot's world. */
	Vec3 at(FlashbackLayout.Area a, double lx, double y, double lz) {
		return FlashbackLayout.world(a, slot, lx, y, lz);
	}
	/** A Siege Wakanda-local anchor into THIS slot's siege area. */
	Vec3 mem(double[] local) {
		return at(FlashbackLayout.Area.WAKANDA_SIEGE, local[0], local[1], local[2]);
	}
	/**
	 * Squad part names are scoped per slot, so runs in different slots never count or clear each
	 * other's mobs.
	 */
	String enc(String part) { return "siege.mem." + slot + "." + part; }
}

private static final Map<UUID, Run> RUNS = new ConcurrentHashMap<>();

public static boolean active(ServerPlayer p) { return p != null && RUNS.containsKey(p.getUUID()); }

/** The plans revision each vision slot's land was generated from; -1 when unknown. */
static final class SlotRevs extends SavedData {
	/**
	 * One entry per vision slot. The length must match the 16 slots scanned in freeSlot.
	 */
	final int[] rev = new int[16];
	SlotRevs() { Arrays.fill(rev, -1); }

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putIntArray("rev", rev);
		return tag;
	}

	static SlotRevs read(CompoundTag tag, HolderLookup.Provider registries) {
		SlotRevs d = new SlotRevs();
		int[] r = tag.getIntArray("rev");
		// A shorter saved array leaves the remaining slots at -1, which means unknown. A longer
		// one is cut to 16 entries.
		System.arraycopy(r, 0, d.rev, 0, Math.min(r.length, d.rev.length));
		return d;
	}
}

static SlotRevs revs(MinecraftServer server) {
	return server.overworld().getDataStorage().computeIfAbsent(
			new SavedData.Factory<>(SlotRevs::new, SlotRevs::read, null), "melmelix_vision_slots");
}

/** True when any region file covering this slot's siege area already exists on disk. */
private static boolean generated(MinecraftServer server, int slot) {
	Path region = DimensionType.getStorageFolder(Flashback.KEY, server.getWorldPath(LevelResource.ROOT))
			.resolve("region");
	int ox = FlashbackLayout.originX(FlashbackLayout.Area.WAKANDA_SIEGE);
	int oz = FlashbackLayout.originZ(slot);
	// Region files hold 32 by 32 chunks, 512 blocks a side, so a shift by 9 turns a block
	// coordinate into a region index. The arithmetic shift floors negatives: -1 >> 9 is -1, not 0.
	// Each bound is widened by 16 blocks, one chunk, past the offsets used here.
	for (int rx = (ox - 132 - 16) >> 9; rx <= (ox + 132 + 16) >> 9; rx++) {
		for (int rz = (oz - 1044 - 16) >> 9; rz <= (oz + 206 + 16) >> 9; rz++) {
			if (Files.exists(region.resolve("r." + rx + "." + rz + ".mca"))) return true;
		}
	}
	return false;
}

private static boolean taken(int s) {
	for (Run r : RUNS.values()) if (r.slot == s) return true;
	return false;
}

/** First free vision slot whose land is of the current plans or was never
 *  generated, else any free slot, else -1. */
private static int freeSlot(MinecraftServer server) {
	SlotRevs d = revs(server);
	int fallback = -1;
	for (int s = 0; s < 16; s++) {
		if (taken(s)) continue;
		// A slot counts as fresh when its recorded revision matches the value this code stamps, or
		// when no revision was ever recorded and no region file for it exists on disk yet.
		boolean fresh = d.rev[s] == 2352 || (d.rev[s] < 0 && !generated(server, s));
		if (fresh) {
			// The slot is stamped before it is handed out, so the next search sees it as current
			// land even though the run has not generated anything yet.
			d.rev[s] = 2352;
			d.setDirty();
			return s;
		}
		// The first free slot holding other land is kept as a fallback, so a run can still start
		// when no fresh slot is left.
		if (fallback < 0) fallback = s;
	}
	if (fallback >= 0) {
		LOG.warn("Infinity Bound: no vision slot of the current plans is free; slot {} "
				+ "holds older land", fallback);
	}
	return fallback;
}

/* -------- lifecycle ------------------------------------------------------ */

/** Carry this player into the siege vision. False if the flashback world
 *  is absent or every vision slot is being walked right now. */
public static boolean begin(ServerPlayer p) {
	if (p == null || active(p) || Flashback.isLevel(p.level())
			|| Viewing.visiting(p) || Sessions.of(p) != null) return false;
	if (SiegeQuest.has(p, "ws.mantle")) {
		SiegeWakanda.awaken(p);
		return false;
	}
	ServerLevel fb = p.server.getLevel(Flashback.KEY);
	int slot = freeSlot(p.server);
	if (fb == null || slot < 0) {
		p.displayClientMessage(Component.translatable(K + "busy").withStyle(ChatFormatting.GRAY), false);
		return false;
	}
	// Clear whatever an earlier vision left in this slot.
	try {
		Sessions.cleanSlotAreas(p.server, slot,
				a -> a == FlashbackLayout.Area.WAKANDA_SIEGE || a == FlashbackLayout.Area.ANCESTRAL);
	} catch (RuntimeException e) {
		LOG.warn("Infinity Bound: couldn't freshen a vision slot", e);
	}
	Run r = new Run(p.getUUID(), slot);
	r.level = fb;
	RUNS.put(p.getUUID(), r);

	// Met the king but not yet fallen: the memory. Fallen: the farewell.
	// Otherwise the plane, to meet him.
	boolean memory = SiegeQuest.has(p, "ws.king") && !SiegeQuest.has(p, "ws.fall");
	// A fallen king takes precedence: the farewell is chosen whether or not the king was met.
	boolean farewell = SiegeQuest.has(p, "ws.fall");
	SiegeNet.fx(p, 1, 70);
	FlashbackLayout.Area area;
	Vec3 local;
	float yaw;
	if (memory) {
		area = FlashbackLayout.Area.WAKANDA_SIEGE;
		r.beat = firstOpenBeat(p);
		double[] cp = checkpointOf(r.beat);
		local = new Vec3(cp[0], cp[1], cp[2]);
		yaw = 180f;
	} else {
		area = FlashbackLayout.Area.ANCESTRAL;
		local = farewell ? kingSide() : PLANE_ENTRY;
		yaw = 180f;
	}
	if (!Viewing.start(p, area, slot, local, yaw)) {
		LOG.warn("Infinity Bound: couldn't carry {} into the vision", p.getGameProfile().getName());
		// If the player cannot be carried in, the run is dropped, so the slot is freed and
		// active() reports false.
		RUNS.remove(p.getUUID());
		return false;
	}
	Waypoints.clear(p, WP);
	try {
		if (memory) enterMemory(p, r, false);
		else if (farewell) enterFarewell(p, r);
		else enterPlane(p, r);
		return true;
	} catch (RuntimeException e) {
		LOG.error("Infinity Bound: the vision failed to start; carried back", e);
		end(p, r, false);
		return false;
	}
}

/** Where the player stands beside the king on the plane. */
private static Vec3 kingSide() {
	double x = AncestralPlan.KING[0], z = AncestralPlan.KING[2] + 6;
	return new Vec3(x, AncestralPlan.feetY(x, z), z);
}

/* -------- plane ---------------------------------------------------------- */

private static void enterPlane(ServerPlayer p, Run r) {
	r.phase = PH_PLANE;
	r.t = 0;
	r.talked = false;
	SiegeQuest.mark(p, "ws.plane");
	TitleCard.card(p, Component.translatable(K + "card.plane"),
			Component.translatable(K + "card.plane.sub"), 80);
	SiegeNet.fx(p, 3, 60);
	spawnKing(p, r, 0);
	double kx = AncestralPlan.KING[0], kz = AncestralPlan.KING[2];
	Waypoints.set(p, WP, Flashback.KEY,
			r.at(FlashbackLayout.Area.ANCESTRAL, kx, AncestralPlan.feetY(kx, kz), kz), K + "wp.king");
	SiegeQuest.objective(p, "king");
	planeAir(p);
}

/** The king, anchored to his plane. */
private static void spawnKing(ServerPlayer p, Run r, int presence) {
	if (r.king != null && r.king.isAlive()) return;
	double kx = AncestralPlan.KING[0], kz = AncestralPlan.KING[2];
	SiegeActorEntity k = SiegeRegistry.ACTOR.get().create(r.level);
	if (k == null) return;
	k.kind(SiegeActorEntity.SPIRIT);
	k.owner = p.getUUID();
	k.presence(presence);
	k.place(r.at(FlashbackLayout.Area.ANCESTRAL, kx, AncestralPlan.feetY(kx, kz), kz), 0);
	k.pose(SiegeActorEntity.P_IDLE);
	tag(r, k);
	r.level.addFreshEntity(k);
	r.king = k;
}

/** Hook for the plane's ambient effects; it does nothing yet. */
private static void planeAir(ServerPlayer p) {
}

private static void tickPlane(ServerPlayer p, Run r) {
	if (r.t % 200 == 0) planeAir(p);
	SiegeActorEntity k = r.king;
	if (k == null || !k.isAlive()) {
		spawnKing(p, r, 0);
		return;
	}
	// The king fades in as the player comes closer, a few points a tick.
	double d = p.distanceTo(k);
	// Full presence within 34 blocks, none beyond 60, and linear in between. For example, at 47
	// blocks (60 - 47) / 26 * 100 gives 50.
	int want = d < 34 ? 100 : d < 60 ? (int) ((60 - d) / 26.0 * 100) : 0;
	if (k.presence() != want && !r.talked) {
		// The change is capped at 4 points a tick, so going from 0 to 100 takes 25 ticks. Presence
		// is frozen once the talk has begun, because kingTalk sets it to 100.
		k.presence(k.presence() + Mth.clamp(want - k.presence(), -4, 4));
	}
	// This does not start while another talk is playing. The talked flag makes sure it fires only
	// once per stay on the plane.
	if (!r.talked && d < 7 && !SiegeTalk.talking(p)) kingTalk(p, r);
}

private static void kingTalk(ServerPlayer p, Run r) {
	r.talked = true;
	r.king.presence(100);
	r.king.lookAt(p.getEyePosition());
	Waypoints.clear(p, WP);
	var l = SiegeTalk.lines(K + "king.first",
			9, 0, 4, 4,
			5, 4, 4,
			5, 4,
			8);
	SiegeTalk.play(p, r.king, l, 24.0, () -> {
		SiegeQuest.mark(p, "ws.king");
		toMemory(p, r);
	});
}

/* -------- the turn ------------------------------------------------------- */

private static void toMemory(ServerPlayer p, Run r) {
	r.moving = true;
	SiegeNet.fx(p, 2, 90);
	p.serverLevel().playSound(null, p.blockPosition(), SiegeRegistry.VISION.get(), SoundSource.PLAYERS, 1f, 0.9f);
	Fade.fade(List.of(p), 30, 30, 40, 0xE8E4FF, () -> {
		ServerPlayer q = p.server.getPlayerList().getPlayer(r.who);
		// The fade callback runs later. It does nothing if the player has left or this run has
		// since been ended or replaced.
		if (q == null || RUNS.get(r.who) != r) return;
		discard(r.king); r.king = null;
		r.beat = firstOpenBeat(q);
		double[] cp = checkpointOf(r.beat);
		move(q, r, FlashbackLayout.Area.WAKANDA_SIEGE, new Vec3(cp[0], cp[1], cp[2]), 180f);
		enterMemory(q, r, true);
	});
}

private static int firstOpenBeat(ServerPlayer p) {
	int open = BEATS.length;
	// This walks back from the last beat while each beat is undone, so the result is the first
	// beat after the last one done. With nothing done it is 0, and with everything done it is
	// BEATS.length. For example, if beats 0, 1 and 3 are done, it returns 4.
	for (int i = BEATS.length - 1; i >= 0 && !SiegeQuest.has(p, BEATS[i]); i--) open = i;
	return open;
}

/** Area-local respawn point for a beat. */
static double[] checkpointOf(int beat) {
	return switch (beat) {
		case 0 -> MemoryPlan.START;
		case 1 -> MemoryPlan.MARKET;
		case 2 -> MemoryPlan.COURT;
		case 3 -> MemoryPlan.TERRACE;
		case 4 -> MemoryPlan.TRAILHEAD;
		case 5 -> LandsPlan.VILLAGE_EXIT;
		case 6 -> MemoryPlan.RIDGE_END;
		case 7 -> MemoryPlan.ambush(2);
		// Past the last beat, so at the duel, the checkpoint is the plateau, 14 blocks further
		// along z.
		default -> new double[] {MemoryPlan.PLATEAU[0], MemoryPlan.PLATEAU[1], MemoryPlan.PLATEAU[2] + 14};
	};
}

/* -------- the memory ----------------------------------------------------- */

private static void enterMemory(ServerPlayer p, Run r, boolean first) {
	r.phase = PH_MEMORY;
	r.moving = false;
	r.t = 0;
	r.spawned = false;
	r.sub = 0;
	// The king's body follows him into the memory; if it can't be put on,
	// the memory plays in the player's own body rather than not at all.
	if (!Links.becomeKing(p)) {
		LOG.error("Infinity Bound: the king's body couldn't be put on {}; "
				+ "the memory plays in their own", p.getGameProfile().getName());
	}
	double[] cp = checkpointOf(r.beat);
	r.checkpoint = r.mem(cp);
	r.cpYaw = 180f;
	props(p, r);
	if (r.beat == 0) {
		TitleCard.card(p, Component.translatable(K + "card.memory"),
				Component.translatable(K + "card.memory.sub"), 90);
	}
	SiegeNet.fx(p, 3, 50);
	beatObjective(p, r);
}

private static void beatObjective(ServerPlayer p, Run r) {
	if (r.beat < BEATS.length) {
		SiegeQuest.objective(p, OBJ[r.beat]);
		Vec3 to = target(r);
		if (to != null) Waypoints.set(p, WP, Flashback.KEY, to, K + "wp." + OBJ[r.beat]);
		SiegeNet.hud(p, HUD[r.beat], 0, 0);
		// A scent trail along the road from the village to the pass.
		if (r.beat == B_PASS) {
			List<Vec3> path = new ArrayList<>();
			// Points run from the village exit toward the pass, 24 blocks apart, with z
			// decreasing. Each point sits one block above the path surface.
			for (double z = LandsPlan.VILLAGE_EXIT[2]; z >= LandsPlan.PASS[2]; z -= 24) {
				path.add(r.mem(new double[] {LandsPlan.pathX(z) + 0.5, LandsPlan.pathY(z) + 1, z}));
			}
			Links.scent(p, path, 2400);
		}
		// A scent trail from the court up the ladder to the terrace.
		if (r.beat == 2) {
			List<Vec3> path = new ArrayList<>();
			for (double[] l : new double[][] {
					MemoryPlan.COURT, MemoryPlan.LADDER, {18.5, 73, -6.5}, {22.5, 77, -22.5}, MemoryPlan.TERRACE}) {
				path.add(r.mem(l));
			}
			Links.scent(p, path, 1800);
		}
	} else {
		SiegeQuest.objective(p, "fb_duel");
		SiegeNet.hud(p, HUD[7], 0, 0);
	}
}

/** Where a beat sends you, for the waypoint and the readiness radius. */
private static Vec3 target(Run r) {
	return switch (r.beat) {
		case 0 -> r.mem(MemoryPlan.MARKET);
		case 1 -> r.mem(MemoryPlan.COURT);
		case 2 -> r.mem(MemoryPlan.TERRACE);
		case B_PURSUIT -> r.mem(MemoryPlan.TRAILHEAD);
		case B_VILLAGE -> r.mem(LandsPlan.VILLAGE);
		case B_PASS -> r.mem(r.sub == 0 ? LandsPlan.PASS : LandsPlan.BRAZIER);
		case B_AMBUSH -> r.mem(MemoryPlan.ambush(Math.min(2, r.sub)));
		case B_DEPOSITS -> r.mem(MemoryPlan.PLATEAU);
		default -> null;
	};
}

/** Fires and smoke plumes dressing the burning city and the lands beyond it. */
private static void props(ServerPlayer p, Run r) {
	double g = 64;
	// Fires in the city.
	for (double[] f : new double[][] {
			{-18, g, 118}, {21, g, 131}, {-9, g, 96}, {16, g, 54}, {-22, g, 40},
			{6, g, -62}, {-14, g, -70}, {30, g + 11, -40}, {-6, MemoryPlan.feetY(-6, -126), -126}}) {
		prop(r, 7, 1.2f, f[0] + 0.5, f[1], f[2] + 0.5);
	}
	// Fires in the lands toward the pass.
	for (double[] f : new double[][] {
			{-40, 70, -230}, {-60, 70, -242}, {-24, 70, -290}, {50, 70, -300},
			{-14, LandsPlan.PASS[1], -568}, {22, LandsPlan.PASS[1] + 9, -576}}) {
		prop(r, 7, 1.4f, f[0] + 0.5, f[1], f[2] + 0.5);
	}
	// Smoke plumes.
	for (double[] f : new double[][] {
			{-40, g, 100}, {48, g, 70}, {-60, g, 20}, {44, g, -20}, {-30, g, -80}, {10, g, 150},
			{0, 168, -1012}, {-40, 73, -230}, {50, 73, -300}, {-24, 73, -290}, {20, LandsPlan.PASS[1] + 8, -578}}) {
		prop(r, 0, 3f, f[0] + 0.5, f[1], f[2] + 0.5);
	}
}

private static void prop(Run r, int kind, float size, double x, double y, double z) {
	SiegePropEntity e = SiegeRegistry.PROP.get().create(r.level);
	if (e == null) return;
	e.set(kind, size, 0);
	e.owner = r.who;
	Vec3 w = r.at(FlashbackLayout.Area.WAKANDA_SIEGE, x, y, z);
	e.moveTo(w.x, w.y, w.z, 0f, 0f);
	tag(r, e);
	r.level.addFreshEntity(e);
}

/* -------- people and squads --------------------------------------------- */

private static SiegeActorEntity person(Run r, int kind, Vec3 at, float yaw, int pose, boolean prey) {
	SiegeActorEntity a = SiegeRegistry.ACTOR.get().create(r.level);
	if (a == null) return null;
	a.kind(kind);
	a.owner = r.who;
	// Move them to standable ground nearby when the planned spot isn't,
	// but only if the nearby spot actually is.
	if (!SafeSpawn.standable(r.level, at)) {
		Vec3 ok = SafeSpawn.find(r.level, at, 3, 0, false);
		// The fallback spot is used only when it is also standable. Otherwise the planned spot is
		// kept.
		if (SafeSpawn.standable(r.level, ok)) at = ok;
	}
	a.place(at, yaw);
	a.pose(pose);
	if (kind == 6) {
		a.setItemInHand(InteractionHand.MAIN_HAND,
				new ItemStack(PeopleRegistry.SPEAR_ITEM.get()));
	}
	if (prey) a.addTag("ib_ultron_prey");
	tag(r, a);
	r.beatOnly.add(a);
	r.level.addFreshEntity(a);
	return a;
}

private static void squad(Run r, String part, double[] at, double spread, int bots, int drones, int heavies) {
	List<Mob> m = Links.squad(r.level, r.mem(at), spread, bots, drones, heavies, r.enc(part));
	for (Mob e : m) tag(r, e);
	r.of += m.size();
}

/** Mobs of one part still alive. */
private static int alive(Run r, String part) { return Links.alive(r.level, r.enc(part)); }

private static void spawnBeat(ServerPlayer p, Run r) {
	r.spawned = true;
	r.of = 0;
	double g = 64;
	switch (r.beat) {
		case 0 -> {
			// The market: fleeing citizens and the first squad.
			double[] m = MemoryPlan.MARKET;
			for (int i = 0; i < 5; i++) {
				double a = i * 1.26;
				person(r, SiegeActorEntity.CIVILIAN,
						r.mem(new double[] {m[0] + Math.cos(a) * 4, g, m[2] + 5 + Math.sin(a) * 2}), 0, SiegeActorEntity.P_KNEEL, true);
			}
			squad(r, "b0", new double[] {m[0], g, m[2] - 4}, 7, 4, 1, 0);
			SiegeQuest.voice(p, K + "speaker.citizen", K + "fb.civ.1");
		}
		case 1 -> {
			// The court: a line of guards holding against a squad.
			double[] c = MemoryPlan.COURT;
			for (int i = 0; i < 3; i++) {
				person(r, SiegeActorEntity.GUARD,
						r.mem(new double[] {c[0] - 6 + i * 6, g, c[2] + 8}), 180, SiegeActorEntity.P_HALT, true);
			}
			squad(r, "b1", new double[] {c[0], g, c[2] - 6}, 9, 5, 0, 1);
			SiegeQuest.voice(p, K + "speaker.guard", K + "fb.district.1");
		}
		case 2 -> {
			double[] t = MemoryPlan.TERRACE;
			for (int i = 0; i < 3; i++) {
				person(r, SiegeActorEntity.GUARD,
						r.mem(new double[] {t[0] - 3 + i * 3, t[1], t[2] - 3}), 0, SiegeActorEntity.P_KNEEL, true);
			}
			squad(r, "b2", new double[] {t[0], t[1] + 1, t[2] + 2}, 8, 2, 5, 0);
			SiegeQuest.voice(p, K + "speaker.guard", K + "fb.guards.1");
		}
		case B_PURSUIT -> {
			// Ultron over the gate, with squads at the gate and the bridge.
			Vec3 at = r.mem(MemoryPlan.GATE).add(0, 9, -8);
			r.ultron = Links.ultronSiege(r.level, at, 180f);
			if (r.ultron != null) tag(r, r.ultron);
			SiegeQuest.voice(p, K + "speaker.ultron", K + "fb.ultron.1");
			squad(r, "b3a", new double[] {MemoryPlan.GATE[0], g, MemoryPlan.GATE[2] - 12}, 6, 0, 2, 0);
			squad(r, "b3b", new double[] {MemoryPlan.BRIDGE[0], g, MemoryPlan.BRIDGE[2] - 30}, 6, 1, 2, 0);
		}
		case B_VILLAGE -> {
			for (double[] f : LandsPlan.pierFolk()) {
				person(r, SiegeActorEntity.CIVILIAN, r.mem(f), 90, SiegeActorEntity.P_KNEEL, true);
			}
			squad(r, "b4", new double[] {-8.5, 68, -244.5}, 8, 2, 3, 0);
			SiegeQuest.voice(p, K + "speaker.citizen", K + "fb.village.1");
		}
		case B_PASS -> {
			// Guards on the wall, and a squad at the pass between them and the player.
			r.sub = 0;
			for (double[] w : LandsPlan.wallGuards()) {
				person(r, SiegeActorEntity.GUARD, r.mem(w), 0, SiegeActorEntity.P_KNEEL, true);
			}
			squad(r, "b5", LandsPlan.PASS, 8, 3, 2, 1);
			SiegeQuest.voice(p, K + "speaker.guard", K + "fb.pass.1");
		}
		case B_AMBUSH -> {
			r.sub = 0;
		}
		default -> { }
	}
	// The index is clamped, so the HUD array is never read past its end.
	SiegeNet.hud(p, HUD[Math.min(r.beat, BEATS.length - 1)], 0, r.of);
}

private static void clearBeat(Run r) {
	for (String part : new String[] {"b0", "b1", "b2", "b3a", "b3b", "b4", "b5", "a0", "a1", "a2", "duel"}) {
		Links.clear(r.level, r.enc(part));
	}
	for (Entity e : r.beatOnly) discard(e);
	r.beatOnly.clear();
	if (r.ultron != null) {
		discard(r.ultron);
		r.ultron = null;
	}
}

private static void tickMemory(ServerPlayer p, Run r) {
	Vec3 to = target(r);
	// Distant explosions every eight seconds.
	if (r.t % 160 == 20) ambience(p, r);
	switch (r.beat) {
		case 0, 1, 2, B_VILLAGE -> { // clear the squad near the target
			String part = "b" + r.beat;
			// The beat's people and squad appear only when the player is within 34 blocks of the
			// target.
			if (!r.spawned && to != null && p.distanceToSqr(to) < 34 * 34) spawnBeat(p, r);
			if (r.spawned) {
				int a = alive(r, part);
				if (r.t % 10 == 0) SiegeNet.hud(p, HUD[r.beat], r.of - a, r.of);
				// The beat needs a few ticks to have passed before an empty count can finish it.
				if (a == 0 && r.t > 5) beatDone(p, r);
			}
		}
		case B_PURSUIT -> { // chase Ultron from the gate to the trailhead
			if (!r.spawned) spawnBeat(p, r);
			// Ultron falls back to the next stop each time the player closes in.
			Vec3[] stops = {
					r.mem(MemoryPlan.GATE).add(0, 9, -8),
					r.mem(MemoryPlan.BRIDGE).add(0, 12, -26),
					r.mem(MemoryPlan.TRAILHEAD).add(0, 14, -16)};
			// Ultron only falls back while a stop remains after the current one. Reaching the last
			// stop leaves him until the trailhead check below.
			if (r.ultron != null && r.sub < stops.length - 1 && p.distanceToSqr(stops[r.sub]) < 24 * 24) {
				r.sub++;
				Links.ultronRetreat(r.ultron, stops[r.sub]);
				SiegeQuest.voice(p, K + "speaker.ultron", K + "fb.ultron." + (r.sub + 1));
			}
			// At the trailhead he leaves and the beat is done.
			if (to != null && p.distanceToSqr(to) < 14 * 14) {
				if (r.ultron != null) {
					SiegeQuest.voice(p, K + "speaker.ultron", K + "fb.ultron.4");
					Links.ultronDepart(r.ultron);
					// He is moved to beatOnly so the next clearBeat still removes him after he
					// departs.
					r.beatOnly.add(r.ultron);
					r.ultron = null;
				}
				beatDone(p, r);
			}
		}
		case B_PASS -> { // clear the pass, then light the brazier
			if (r.sub == 0) {
				if (!r.spawned && p.distanceToSqr(r.mem(LandsPlan.PASS)) < 40 * 40) spawnBeat(p, r);
				if (r.spawned) {
					int a = alive(r, "b5");
					if (r.t % 10 == 0) SiegeNet.hud(p, HUD[5], r.of - a, r.of);
					if (a == 0 && r.t > 5) {
						r.sub = 1;
						// The guards are safe now.
						for (Entity e : r.beatOnly) {
							if (e instanceof SiegeActorEntity a2 && a2.isAlive()) {
								a2.removeTag("ib_ultron_prey");
								a2.pose(SiegeActorEntity.P_POINT);
							}
						}
						SiegeQuest.voice(p, K + "speaker.guard", K + "fb.pass.2");
						SiegeQuest.objective(p, "fb_pass_fire");
						Waypoints.set(p, WP, Flashback.KEY, r.mem(LandsPlan.BRAZIER), K + "wp.fb_pass_fire");
					}
				}
			} else if (p.distanceToSqr(r.mem(LandsPlan.BRAZIER)) < 4 * 4) {
				// Standing at the brazier lights it.
				Vec3 b = r.mem(LandsPlan.BRAZIER);
				SiegePropEntity fire = SiegeRegistry.PROP.get().create(r.level);
				if (fire != null) {
					fire.set(7, 2.2f, 0);
					fire.owner = r.who;
					fire.moveTo(b.x, b.y, b.z, 0f, 0f);
					tag(r, fire);
					r.level.addFreshEntity(fire);
				}
				r.level.sendParticles(p, ParticleTypes.FLAME, true, b.x, b.y + 0.5, b.z, 60, 0.4, 0.6, 0.4, 0.06);
				r.level.sendParticles(p, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, true, b.x, b.y + 1.0, b.z, 20, 0.3, 1.0, 0.3, 0.02);
				r.level.playSound(null, b.x, b.y, b.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2f, 0.7f);
				SiegeQuest.voice(p, K + "speaker.memory", K + "fb.pass.lit");
				beatDone(p, r);
			}
		}
		case B_AMBUSH -> { // three ambushes along the road, one after another
			double[] am = MemoryPlan.ambush(Math.min(2, r.sub));
			Vec3 at = r.mem(am);
			String part = "a" + r.sub;
			if (!r.spawned && p.distanceToSqr(at) < 26 * 26) {
				r.spawned = true;
				r.of = 0;
				switch (r.sub) {
					case 0 -> {
						squad(r, part, am, 6, 3, 1, 0);
					}
					case 1 -> {
						squad(r, part, am, 7, 2, 3, 0);
					}
					default -> {
						squad(r, part, am, 7, 2, 1, 1);
					}
				}
				SiegeQuest.voice(p, K + "speaker.memory", K + "fb.ambush." + (r.sub + 1));
				// A death during ambush n returns the player to the ambush before it, or to the
				// ridge end for the first ambush.
				r.checkpoint = r.sub == 0 ? r.mem(MemoryPlan.RIDGE_END) : r.mem(MemoryPlan.ambush(r.sub - 1));
			}
			if (r.spawned) {
				int a = alive(r, part);
				// This shows progress as ambushes cleared out of 3, not mobs killed.
				if (r.t % 10 == 0) SiegeNet.hud(p, 5, r.sub, 3);
				if (a == 0) {
					r.sub++;
					r.spawned = false;
					// Clearing resets spawned, so the next ambush spawns when the player nears it.
					if (r.sub >= 3) beatDone(p, r);
					else Waypoints.set(p, WP, Flashback.KEY, r.mem(MemoryPlan.ambush(r.sub)), K + "wp.fb4");
				}
			}
		}
		case B_DEPOSITS -> { // reach the plateau
			if (to != null && p.distanceToSqr(to) < 18 * 18) beatDone(p, r);
		}
		default -> {
			// Once beat reaches BEATS.length, the duel starts, but not while a move or pause is
			// still in progress.
			if (r.phase == PH_MEMORY && !r.moving) startDuel(p, r);
		}
	}
}

private static void beatDone(ServerPlayer p, Run r) {
	SiegeQuest.mark(p, BEATS[r.beat]);
	p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.4f, 0.6f);
	// The survivors stop being prey: citizens walk off, the rest stand down.
	for (Entity e : r.beatOnly) {
		if (e instanceof SiegeActorEntity a && a.isAlive() && a.kind() != SiegeActorEntity.SPIRIT) {
			a.removeTag("ib_ultron_prey");
			a.pose(SiegeActorEntity.P_IDLE);
			if (a.kind() == SiegeActorEntity.CIVILIAN) {
				a.walk(a.position().add(0, 0, 26), 1.0);
			} else {
				a.pose(SiegeActorEntity.P_POINT);
			}
		}
	}
	String thanks = switch (r.beat) {
		case 0 -> K + "fb.civ.2";
		case 1 -> K + "fb.district.2";
		case 2 -> K + "fb.guards.2";
		case B_PURSUIT -> K + "fb.pursuit.done";
		case B_VILLAGE -> K + "fb.village.2";
		case B_PASS -> K + "fb.pass.done";
		case B_AMBUSH -> K + "fb.ambush.done";
		default -> K + "fb.deposits.1";
	};
	String who = switch (r.beat) {
		case 0, B_VILLAGE -> K + "speaker.citizen";
		default -> r.beat <= 2 ? K + "speaker.guard" : K + "speaker.memory";
	};
	SiegeQuest.voice(p, who, thanks);
	r.beat++;
	r.spawned = false;
	r.sub = 0;
	r.t = 0;
	double[] cp = checkpointOf(r.beat);
	r.checkpoint = r.mem(cp);
	if (r.beat < BEATS.length) {
		// Let the line land.
		Later.run(p, 50, q -> {
			// The objective is set only if this run is still the player's and is still in the
			// memory when the delay ends.
			if (RUNS.get(q.getUUID()) == r && r.phase == PH_MEMORY) beatObjective(q, r);
		});
	} else {
		// After the last beat, a short pause before the duel.
		r.moving = true;
		Later.run(p, 40, q -> {
			if (RUNS.get(q.getUUID()) == r) {
				r.moving = false;
				startDuel(q, r);
			}
		});
	}
}

/* -------- the duel ------------------------------------------------------- */

/** Ultron speaks his lines under a slow camera, then the duel begins. */
private static void startDuel(ServerPlayer p, Run r) {
	// This guards against re-entry from both the delayed call and the tickMemory default branch.
	if (r.phase == PH_DUEL) return;
	r.phase = PH_DUEL;
	r.t = 0;
	r.duelAt = -1;
	// Keep the plane's chunks loaded so the farewell is ready when the duel ends.
	try {
		Vec3 ks = r.at(FlashbackLayout.Area.ANCESTRAL, kingSide().x, kingSide().y, kingSide().z);
		ChunkPos kc = new ChunkPos(Mth.floor(ks.x) >> 4, Mth.floor(ks.z) >> 4);
		// The ticket keeps chunks within radius 5 of the king's side loaded. PLANE_TICKET expires
		// after 2400 ticks.
		r.level.getChunkSource().addRegionTicket(PLANE_TICKET, kc, 5, kc);
	} catch (RuntimeException e) {
		LOG.warn("Infinity Bound: couldn't warm the plane for the farewell", e);
	}
	r.fallen = null;
	r.lungeAt = null;
	clearBeat(r);
	Waypoints.clear(p, WP);
	beatObjective(p, r);
	Vec3 u = r.mem(MemoryPlan.ULTRON);
	Vec3 cam = r.mem(MemoryPlan.PLATEAU).add(7, 4, 8);
	Vec3 look = u.add(0, 2, 0);
	Vec3 cam2 = cam.add(-5, -1, -6);
	SceneCam.play(List.of(p), new SceneCam.Path(List.of(
			new SceneCam.Key(cam, SiegeFlight.yaw(cam, look), SiegeFlight.pitch(cam, look), 0),
			new SceneCam.Key(cam2, SiegeFlight.yaw(cam2, look), SiegeFlight.pitch(cam2, look), duelTalkTicks() + 6)),
			-1, true, false));
	// Lines are chained: each one starts when the previous one's hold ends, after a 4-tick
	// lead-in. This matches the lead-in in duelTalkTicks, so the camera path lasts as long as the
	// talk.
	int at = 4;
	for (int i = 1; i <= 3; i++) {
		String key = K + "fb.deposits.ultron." + i;
		int hold = readTicks(key);
		Later.run(p, at, q -> {
			// Once duelAt is set, any line still pending is dropped.
			if (RUNS.get(q.getUUID()) == r && r.phase == PH_DUEL && r.duelAt < 0) {
				Dialogue.line(q, Component.translatable(K + "speaker.ultron"), Component.translatable(key), hold);
			}
		});
		at += hold;
	}
	int talkEnd = at;
	// The handover happens 6 ticks after the last line ends.
	Later.run(p, talkEnd + 6, q -> {
		if (RUNS.get(q.getUUID()) != r || r.phase != PH_DUEL) return;
		SceneCam.stop(q);
		r.duelAt = r.t;
		float yaw = SiegeFlight.yaw(u, q.position());
		r.duel = Links.ultronDuel(r.level, u, yaw, q, () -> {
			ServerPlayer z = q.server.getPlayerList().getPlayer(r.who);
			if (z != null && RUNS.get(r.who) == r) fallen(z, r);
		});
		if (r.duel != null) {
			tag(r, r.duel);
			try {
				UltronBoss.flashbackCentre(r.duel, r.mem(MemoryPlan.PLATEAU));
			} catch (RuntimeException | LinkageError ex) {
				LOG.warn("Infinity Bound: couldn't give the duel its centre", ex);
			}
		} else {
			// No boss to fight: a squad stands in for him.
			squad(r, "duel",
					new double[] {MemoryPlan.ULTRON[0], MemoryPlan.ULTRON[1], MemoryPlan.ULTRON[2] + 6}, 5, 2, 1, 1);
			r.duelAt = r.t;
		}
		SiegeNet.hud(q, 6, 0, 0);
	});
}

private static final TicketType<ChunkPos> PLANE_TICKET =
		TicketType.create("melmelix_vision_plane", Comparator.comparingLong(ChunkPos::toLong), 2400);

/** Ticks to hold a line, from the length of its translated text:
 *  1.2 ticks a character plus 20, and never under 50. */
static int readTicks(String key) {
	String text = Language.getInstance().getOrDefault(key);
	int chars = text == null ? 0 : text.length();
	// For a 40-character line, ceil(40 * 1.2 + 20) gives 68. A 20-character line gives 44, which
	// is raised to 50. A missing translation counts as 0 characters, so it holds for 50 ticks.
	return Math.max(50, (int) Math.ceil(chars * 1.2 + 20));
}

/** Ticks Ultron's three lines take, plus the lead-in. */
private static int duelTalkTicks() {
	int n = 4;
	for (int i = 1; i <= 3; i++) n += readTicks(K + "fb.deposits.ultron." + i);
	return n;
}

/* -------- the king's fall ------------------------------------------------ */

/** When Ultron's climax lunges, a stand-in of the king appears where the
 *  player stood and glides, easing out, to the plateau. */
private static void tickFall(ServerPlayer p, Run r) {
	final int ct;
	try {
		ct = UltronBoss.flashbackClimaxTick(p);
	} catch (RuntimeException | LinkageError ex) {
		return;
	}
	// Remember where the lunge caught him.
	if (ct >= 70 && ct <= 80 && r.fallen == null) {
		r.lungeAt = p.position();
		return;
	}
	if (ct > 80 && r.fallen == null && r.lungeAt != null) {
		SiegeActorEntity k = SiegeRegistry.ACTOR.get().create(r.level);
		if (k == null) return;
		float yaw = r.duel != null ? SiegeFlight.yaw(r.lungeAt, r.duel.position()) : 180f;
		k.kind(SiegeActorEntity.FALLEN);
		k.owner = r.who;
		k.place(r.lungeAt, yaw);
		k.setNoGravity(true);
		k.pose(SiegeActorEntity.P_FALLEN);
		tag(r, k);
		r.beatOnly.add(k);
		r.level.addFreshEntity(k);
		r.fallen = k;
		r.fallAt = r.t;
		SiegeNet.fx(p, 6, 200);
	}
	if (r.fallen != null && r.fallen.isAlive()) {
		Vec3 to = r.mem(MemoryPlan.PLATEAU);
		double dist = r.lungeAt.distanceTo(to);
		// The glide takes 1.4 ticks per block, clamped to between 14 and 36 ticks. For example, 20
		// blocks gives 28 ticks.
		int len = Mth.clamp((int) Math.round(dist * 1.4), 14, 36);
		double u = Mth.clamp((double) (r.t - r.fallAt) / len, 0, 1);
		if (u <= 1 && r.t - r.fallAt <= len + 1) {
			// This is a cubic ease-out: at u = 0.5 the actor is 0.875 of the way there.
			double e = 1 - (1 - u) * (1 - u) * (1 - u);
			Vec3 at = r.lungeAt.lerp(to, e);
			float yaw = r.fallen.getYRot();
			r.fallen.place(at, yaw);
		}
	}
}

private static void tickDuel(ServerPlayer p, Run r) {
	tickFall(p, r);
	if (r.duelAt < 0) {
		// The talk never handed over to the duel: go back and start it again.
		if (r.t > 800 && !r.ending) {
			LOG.warn("Infinity Bound: the deposits' duel never began; starting it over");
			r.phase = PH_MEMORY;
		}
		return;
	}
	if (r.duel == null && r.t > 100 && !r.ending) {
		// The stand-in squad: end when it is cleared, or after a minute anyway.
		if (r.t - r.duelAt > 1200 || (alive(r, "duel") == 0 && r.t - r.duelAt > 100)) {
			r.ending = true;
			Fade.fade(List.of(p), 30, 30, 0, 0, () -> {
				ServerPlayer q = p.server.getPlayerList().getPlayer(r.who);
				if (q != null && RUNS.get(r.who) == r) fallen(q, r);
			});
		}
	} else if (r.duel != null && !r.duel.isAlive() && r.t - r.duelAt > 100
			&& !r.ending && !SiegeQuest.has(p, "ws.fall")) {
		// The boss is gone without its own end call; carry on to the farewell once.
		r.ending = true;
		fallen(p, r);
	}
}

/** The duel is over: back to the plane for the farewell. */
private static void fallen(ServerPlayer p, Run r) {
	SiegeQuest.mark(p, "ws.fall");
	Links.endDuel(p);
	SceneCam.stop(p);
	clearBeat(r);
	r.fallen = null;
	r.lungeAt = null;
	discard(r.duel);
	r.duel = null;
	SiegeNet.hud(p, 0, 0, 0);
	Links.becomeSelf(p);
	Fade.fade(List.of(p), 0, 60, 50, 0xE8E4FF, null);
	Vec3 side = r.at(FlashbackLayout.Area.ANCESTRAL, kingSide().x, kingSide().y, kingSide().z);
	SetGuard.ensure(r.level, side, 5);
	move(p, r, FlashbackLayout.Area.ANCESTRAL, kingSide(), 180f);
	enterFarewell(p, r);
}

/* -------- the farewell --------------------------------------------------- */

private static void enterFarewell(ServerPlayer p, Run r) {
	r.phase = PH_RETURN;
	r.t = 0;
	r.talked = false;
	r.ending = false;
	SiegeNet.fx(p, 3, 60);
	spawnKing(p, r, 100);
	planeAir(p);
}

private static void tickReturn(ServerPlayer p, Run r) {
	if (r.king != null && r.king.isAlive()) {
		if (!r.talked && r.t > 50 && !SiegeTalk.talking(p)) {
			r.talked = true;
			r.king.lookAt(p.getEyePosition());
			var l = SiegeTalk.lines(K + "king.last", 8, 5, 4, 4, 0, 4, 5, 4, 8);
			SiegeTalk.play(p, r.king, l, 30.0, () -> mantle(p, r));
		}
		// If the talk ended without passing the mantle, pass it after two minutes.
		if (r.talked && !SiegeTalk.talking(p) && !r.ending && r.t > 2400) mantle(p, r);
		return;
	}
	spawnKing(p, r, 100);
}

/** The king passes on the mantle, and the vision ends by waking Wakanda. */
private static void mantle(ServerPlayer p, Run r) {
	if (r.ending) return;
	r.ending = true;
	SiegeQuest.mark(p, "ws.mantle");
	ServerLevel level = p.serverLevel();
	level.playSound(null, p.blockPosition(), SiegeRegistry.MANTLE.get(), SoundSource.PLAYERS, 1.2f, 1.0f);
	level.sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 1, p.getZ(), 60, 0.6, 1.0, 0.6, 0.05);
	if (r.king != null) r.king.pose(SiegeActorEntity.P_OFFER);
	SiegeNet.fx(p, 4, 100);
	Fade.fade(List.of(p), 50, 30, 50, 0xF4F0FF, () -> {
		ServerPlayer q = p.server.getPlayerList().getPlayer(r.who);
		if (q != null && RUNS.get(r.who) == r) end(q, r, true);
	});
}

/* -------- ending --------------------------------------------------------- */

/** Tear the whole vision down. {@code wake} is true when it ended with the
 *  mantle passed, and false when something broke before then; only then does
 *  Wakanda wake. */
private static void end(ServerPlayer p, Run r, boolean wake) {
	// The run is removed first, so every delayed callback that checks RUNS.get(...) == r stops
	// acting on it.
	RUNS.remove(r.who);
	r.phase = PH_GONE;
	cleanup(r);
	if (p != null) {
		Links.endDuel(p);
		// The player's own body is also restored when a pocketed loadout is held, even if the king
		// check fails.
		if (Links.isKing(p) || TempLoadout.POCKET.has(p.server, p.getUUID())) Links.becomeSelf(p);
		SceneCam.stop(p);
		SiegeTalk.stop(p);
		SiegeNet.hud(p, 0, 0, 0);
		Waypoints.clear(p, WP);
		// Only a player still in the flashback world is carried out. One already elsewhere is left
		// where they are.
		if (Flashback.isLevel(p.level())) Viewing.end(p);
		// Wakanda wakes only when the mantle was passed and the player is in the nation.
		if (wake && WakandaPlace.inNation(p)) {
			SiegeNet.fx(p, 3, 80);
			SiegeWakanda.awaken(p);
		}
	}
}

private static void cleanup(Run r) {
	try {
		clearBeat(r);
		for (Entity e : r.mine) discard(e);
		r.mine.clear();
		discard(r.king);
		discard(r.duel);
		// Everything tagged to this slot, and this slot's two areas.
		if (r.level != null) {
			String slotTag = SLOT_TAG + r.slot;
			List<Entity> tagged = new ArrayList<>();
			for (Entity e : r.level.getAllEntities()) {
				// This catches tagged entities that are not in the run's lists, such as ones
				// loaded back from disk.
				if (e.getTags().contains(slotTag)) tagged.add(e);
			}
			for (Entity e : tagged) e.discard();
			Sessions.cleanSlotAreas(r.level.getServer(), r.slot,
					a -> a == FlashbackLayout.Area.WAKANDA_SIEGE || a == FlashbackLayout.Area.ANCESTRAL);
		}
	} catch (RuntimeException e) {
		LOG.warn("Infinity Bound: a vision's clean-up failed", e);
	}
}

/** Emergency: end this player's vision without waking Wakanda, or take off
 *  the king's body if no vision is running. */
public static void abort(ServerPlayer p, boolean quiet) {
	Run r = p == null ? null : RUNS.get(p.getUUID());
	if (r != null) end(p, r, false);
	else if (p != null && Links.isKing(p)) Links.becomeSelf(p);
}

/* -------- my own entities' input ----------------------------------------- */

static void interact(ServerPlayer p, SiegeActorEntity a) {
	Run r = RUNS.get(p.getUUID());
	if (r == null) return;
	if (a != r.king) return;
	if (r.phase == PH_PLANE && !r.talked && p.distanceTo(a) < 16) kingTalk(p, r);
}

/* -------- helpers -------------------------------------------------------- */

private static void tag(Run r, Entity e) {
	// Both tags are required: onJoin and cleanup find entities by the slot tag, and the shared tag
	// marks them as vision entities.
	e.addTag(TAG);
	e.addTag(SLOT_TAG + r.slot);
	r.mine.add(e);
}

private static void discard(Entity e) {
	// Entities that are already dead or removed are skipped. A null argument is allowed.
	if (e != null && e.isAlive()) e.discard();
}

private static void move(ServerPlayer p, Run r, FlashbackLayout.Area a, Vec3 local, float yaw) {
	Vec3 w = r.at(a, local.x, local.y, local.z);
	SetGuard.ensure(r.level, w, 3);
	SetGuard.footing(r.level, w);
	p.stopRiding();
	p.teleportTo(r.level, w.x, w.y, w.z, yaw, 0f);
	p.setDeltaMovement(Vec3.ZERO);
	p.fallDistance = 0;
}

/** Carry the player back to the last checkpoint, healed. Not a death. */
private static void toCheckpoint(ServerPlayer p, Run r) {
	p.setHealth(p.getMaxHealth());
	p.clearFire();
	p.fallDistance = 0;
	if (r.phase == PH_MEMORY || r.phase == PH_DUEL) {
		// A duel that never began falls back to the memory.
		if (r.phase == PH_DUEL && r.duel == null) r.phase = PH_MEMORY;
		clearBeat(r);
		r.spawned = false;
		// In the ambush beat the count of cleared ambushes is kept, so a death only repeats the
		// current ambush.
		r.sub = r.beat == B_AMBUSH ? Math.max(0, r.sub) : 0;
		Links.refreshKing(p);
		Vec3 cp = r.checkpoint == null ? r.mem(checkpointOf(r.beat)) : r.checkpoint;
		// The checkpoint is stored in world coordinates, so the area and slot origins are
		// subtracted to get the local position that move expects.
		Vec3 local = new Vec3(cp.x - FlashbackLayout.originX(FlashbackLayout.Area.WAKANDA_SIEGE),
				cp.y, cp.z - FlashbackLayout.originZ(r.slot));
		move(p, r, FlashbackLayout.Area.WAKANDA_SIEGE, local, r.cpYaw);
		SceneCam.stop(p);
		if (r.beat == B_PURSUIT && r.phase == PH_MEMORY) {
			// The chase starts over from the gate.
			r.sub = 0;
		}
		p.displayClientMessage(Component.translatable(K + "fb.again").withStyle(ChatFormatting.GRAY), true);
		Fade.fade(List.of(p), 0, 10, 30, 0, null);
	} else {
		Vec3 l = r.phase == PH_RETURN ? kingSide() : PLANE_ENTRY;
		move(p, r, FlashbackLayout.Area.ANCESTRAL, l, 180f);
	}
}

private static void ambience(ServerPlayer p, Run r) {
	ServerLevel level = r.level;
	if (r.beat <= B_PASS) {
		double a = p.getRandom().nextDouble() * Math.PI * 2;
		double d = 40 + p.getRandom().nextDouble() * 30;
		double x = p.getX() + Math.cos(a) * d;
		double z = p.getZ() + Math.sin(a) * d;
		double y = p.getY() + 8 + p.getRandom().nextInt(20);
		level.sendParticles(p, ParticleTypes.EXPLOSION_EMITTER, true, x, y, z, 1, 0, 0, 0, 0);
		level.sendParticles(p, ParticleTypes.FLAME, true, x, y, z, 30, 2, 2, 2, 0.08);
		p.connection.send(new ClientboundSoundPacket(
				SoundEvents.GENERIC_EXPLODE, SoundSource.AMBIENT, x, y, z, 6f, 0.6f + p.getRandom().nextFloat() * 0.2f,
				p.getRandom().nextLong()));
	}
}

/* -------- events --------------------------------------------------------- */

@SubscribeEvent
public static void onServerTick(ServerTickEvent.Post event) {
	if (RUNS.isEmpty()) return;
	MinecraftServer server = event.getServer();
	// The loop runs over a copy, because end and cleanup remove entries from RUNS mid-loop.
	for (Run r : List.copyOf(RUNS.values())) {
		ServerPlayer p = server.getPlayerList().getPlayer(r.who);
		if (p == null) {
			RUNS.remove(r.who);
			cleanup(r);
			continue;
		}
		r.t++;
		try {
			if (!Flashback.isLevel(p.level())) {
				// Out of the flashback world while not being moved: the run is over.
				if (!r.moving && r.t > 40) end(p, r, false);
				continue;
			}
			if (r.moving) continue;
			// Out of this slot, out of any area, or fallen too low: carried back.
			int z = Mth.floor(p.getZ());
			FlashbackLayout.Area here = FlashbackLayout.areaAt(Mth.floor(p.getX()), z);
			// The player is returned if they cross into another slot's band of z, leave every
			// area, or drop below y 20.
			if (FlashbackLayout.slotAt(z) != r.slot || here == null || p.getY() < 20) {
				toCheckpoint(p, r);
				continue;
			}
			switch (r.phase) {
				case PH_PLANE -> tickPlane(p, r);
				case PH_MEMORY -> tickMemory(p, r);
				case PH_DUEL -> tickDuel(p, r);
				case PH_RETURN -> tickReturn(p, r);
				default -> { }
			}
		} catch (RuntimeException e) {
			// Any failure ends the run without waking Wakanda, rather than leaving the player
			// stuck in the vision.
			LOG.error("Infinity Bound: the vision failed at phase {} beat {}; carried back", r.phase, r.beat, e);
			end(p, r, false);
		}
	}
}

@SubscribeEvent(priority = EventPriority.HIGH)
public static void onDeath(LivingDeathEvent event) {
	if (event.getEntity() instanceof ServerPlayer p) {
		Run r = RUNS.get(p.getUUID());
		if (r != null && Flashback.isLevel(p.level())) {
			// A death in the vision is cancelled and replaced by a checkpoint return. High
			// priority lets this run ahead of normal handlers.
			event.setCanceled(true);
			p.setHealth(p.getMaxHealth());
			p.removeAllEffects();
			toCheckpoint(p, r);
		}
	}
}

@SubscribeEvent
public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
	if (event.getEntity() instanceof ServerPlayer p) {
		Run r = RUNS.remove(p.getUUID());
		if (r != null) {
			Links.endDuel(p);
			cleanup(r);
		}
	}
}

/** Vision entities loaded from disk are kept only while a run holds their slot. */
@SubscribeEvent
public static void onJoin(EntityJoinLevelEvent event) {
	if (event.getLevel().isClientSide() || !event.loadedFromDisk()
			|| !Flashback.isLevel(event.getLevel())) return;
	Entity e = event.getEntity();
	if (!e.getTags().contains(TAG)) return;
	// A loaded vision entity is kept only if a live run holds its slot. Otherwise it is refused
	// before it joins the level.
	for (Run r : RUNS.values()) if (e.getTags().contains(SLOT_TAG + r.slot)) return;
	event.setCanceled(true);
}

@SubscribeEvent
public static void onStopped(ServerStoppedEvent event) {
	// Runs do not outlive the server. Their entities are refused by onJoin on the next load.
	RUNS.clear();
}

}
