package com.melmelix.kolkata;

import com.melmelix.gamma.GammaCurves;
import com.melmelix.gamma.beast.BeastRegistry;
import com.melmelix.gamma.beast.GammaBeastEntity;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.kolkata.hunt.BatonItem;
import com.melmelix.kolkata.hunt.C4;
import com.melmelix.kolkata.hunt.C4ChargeItem;
import com.melmelix.kolkata.hunt.CordTraps;
import com.melmelix.kolkata.hunt.GasChambers;
import com.melmelix.kolkata.hunt.GlovesRoom;
import com.melmelix.kolkata.hunt.Hazards;
import com.melmelix.kolkata.hunt.HideSpots;
import com.melmelix.kolkata.hunt.HuntGround;
import com.melmelix.kolkata.hunt.HuntRegistry;
import com.melmelix.kolkata.hunt.Obstacles;
import com.melmelix.kolkata.hunt.VaultDoor;
import com.melmelix.kolkata.plan.HuntPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The short bridges {@link BeastHunt} uses: the beast entity calls, the Hunt Ground block
 * calls and the directors it hands control to. Most methods only forward; the decisions
 * stay in {@link BeastHunt} and on the entity.
 */
final class HuntLinks {

	private HuntLinks() {}

	/** Floor height of the plan's world coordinates. */
	private static final double FEET = 9D;

	/**
	 * Decode a plan coordinate to a <em>default-room</em> world {@link Vec3} at floor
	 * height. Hunt-room coordinates go through {@link HuntGround#w} per room instead.
	 */
	static Vec3 w(double px, double pz) {
		// Plan X is shifted by 6144 into the default room's world X; plan Z is used as world Z
		// unchanged. For example, plan (10, 3) becomes world (6154, 9, 3).
		return new Vec3(6144.0 + px, FEET, pz);
	}

	// ── Hunt room ────────────────────────────────────────────────────────────

	/** The Hunt room currently in play.
	 *  All hunt-room bridges read this; the chase / parkour / vault still use {@link #w}. */
	static int room = 0;

	/** Room-aware world coordinates for the current room. */
	private static Vec3 roomWorldAt(double px, double pz) {
		return HuntGround.w(room, px, pz);
	}

	/** Hunt room id of {@code e}. */
	static int roomOf(Entity e) { return HuntGround.roomOf(e); }

	/** Set up rooms 0..n-1. */
	static void setRooms(int n) {
		HuntGround.setRooms(n);
	}

	/** Make sure room {@code r} exists. */
	static void ensureRoom(ServerLevel level, int r) {
		HuntGround.ensureRoom(level, r);
	}

	/** {@link #w(double, double)} on a {@code double[2]} plan point. */
	private static Vec3 w(double[] pxz) { return w(pxz[0], pxz[1]); }

	// ── GammaBeastEntity --------------------------------------------------

	static Entity spawnBeast(ServerLevel level, Vec3 at, float yaw) {
		// The registry's create can return null, and callers get null back in that case; nothing
		// is added to the level.
		GammaBeastEntity e = BeastRegistry.GAMMA_BEAST.get().create(level);
		if (e == null) return null;
		e.place(at.x, at.y, at.z, yaw);
		e.setMode(GammaBeastEntity.Mode.CINEMATIC);
		// The room is taken from the spawn position, so the participant filter and smash hook stay
		// bound to that room even if the entity later moves.
		int r = HuntGround.roomOf(at);
		e.setParticipants(p -> KolkataTrip.member(p) && BeastHunt.huntsIn(p, r));
		e.onSmash(id -> Obstacles.smash(level, r, id));
		level.addFreshEntity(e);
		return e;
	}

	/** Whether {@code e} is the beast, without callers naming its entity class. */
	static boolean isBeast(Entity e) {
		return e instanceof GammaBeastEntity;
	}

	/** {@code e} as the beast if it is one and still in the world, else {@code null}. */
	private static GammaBeastEntity liveBeast(Entity e) {
		// A removed beast counts as absent, so every forwarding call below silently does nothing
		// once the entity has left the world.
		return e instanceof GammaBeastEntity g && !g.isRemoved() ? g : null;
	}

	static void play(Entity e, BruteAction action, float intensity) {
		GammaBeastEntity g = liveBeast(e);
		if (g != null) g.playAction(action, intensity);
	}

	static void place(Entity e, Vec3 at, float yaw) {
		GammaBeastEntity g = liveBeast(e);
		if (g != null) g.place(at.x, at.y, at.z, yaw);
	}

	static void face(Entity e, Vec3 at) {
		GammaBeastEntity g = liveBeast(e);
		if (g != null) g.face(at);
	}

	static void cineMove(Entity e, Vec3 at, double speed) {
		GammaBeastEntity g = liveBeast(e);
		if (g != null) g.cineMove(at, speed);
	}

	/** Back to script-driven movement. */
	static void cinematic(Entity e) {
		GammaBeastEntity g = liveBeast(e);
		if (g != null) g.setMode(GammaBeastEntity.Mode.CINEMATIC);
	}

	static void hear(Entity e, Vec3 at, float loudness) {
		GammaBeastEntity g = liveBeast(e);
		if (g != null) g.hearNoise(at, loudness);
	}

	static boolean killing(Entity e) {
		// The pattern match fails on null, so a missing or removed beast reads as not killing.
		return liveBeast(e) instanceof GammaBeastEntity g && g.isKilling();
	}

	static void ghost(Entity e, boolean on) {
		GammaBeastEntity g = liveBeast(e);
		if (g != null) g.ghost(on);
	}

	static void down(Entity e) {
		GammaBeastEntity g = liveBeast(e);
		if (g != null) g.setMode(GammaBeastEntity.Mode.DOWN);
	}

	static void release(Entity e) {
		GammaBeastEntity g = liveBeast(e);
		if (g != null) g.release();
	}

	static void grab(Entity e, ServerPlayer p) {
		GammaBeastEntity g = liveBeast(e);
		if (g != null) g.grab(p);
	}

	static void grace(Entity e, ServerPlayer p, int ticks) {
		GammaBeastEntity g = liveBeast(e);
		if (g != null) g.grace(p, ticks);
	}

	static boolean canEngage(Entity e, ServerPlayer p) {
		// A missing or removed beast can never be engaged.
		return liveBeast(e) instanceof GammaBeastEntity g && g.canBeEngagedFrom(p);
	}

	/** {@code kind} 1 is a C4 hit, anything else water. */
	static boolean hazardHit(Entity e, int kind) {
		// Any kind other than 1, including 0 and -1, maps to WATER. The shock zone wiring below
		// passes 0 and the C4 blast passes 1.
		return liveBeast(e) instanceof GammaBeastEntity g
				&& g.hazardHit(kind == 1 ? GammaBeastEntity.HazardKind.C4
						: GammaBeastEntity.HazardKind.WATER);
	}

	/** 1 unless detransforming; then the shrinking body scale. */
	static float scale(Entity e) {
		GammaBeastEntity g = liveBeast(e);
		// Progress k is clamped to 1 so the scale holds at its final value once the action
		// outlasts its length.
		if (g == null || g.action() != BruteAction.DETRANSFORM) return 1F;
		float k = Math.min(1F, g.actionTicks(0F) / GammaBeastEntity.actionLength(BruteAction.DETRANSFORM));
		// k runs 0..1 and is stretched to 0..24 for the curve; dividing by 2.4 normalises the
		// result. If bodyScale(3, 0) is 2.4, the start is 1.
		return GammaCurves.bodyScale(3, k * 24F) / 2.4F;
	}

	/** Chase path, obstacles and the catch hook — one call so they cannot drift apart. */
	static void chase(Entity e, Consumer<ServerPlayer> onCatch) {
		GammaBeastEntity g = liveBeast(e);
		if (g == null) return;
		List<Vec3> path = new ArrayList<>();
		// The path is rebuilt from the plan each call, in default-room coordinates, so the chase
		// always runs in the default room whatever room is set.
		for (double[] p : HuntPlan.CHASE_PATH) path.add(w(p));
		Vec3 at = g.position();
		// Drop waypoints the beast is already past, so it does not run back to the start.
		while (path.size() > 1 && at.distanceToSqr(path.get(1)) < path.get(0).distanceToSqr(path.get(1))) path.remove(0);
		List<GammaBeastEntity.Obstacle> obs = new ArrayList<>();
		for (int i = 0; i < HuntPlan.OBSTACLE_NAMES.length; i++) {
			if (i == 0 || i == 13 || i == 14 || i == 15) continue; // burst wall, side door and the two lab obstacles are not chase obstacles
			obs.add(new GammaBeastEntity.Obstacle(HuntPlan.OBSTACLE_NAMES[i], w(HuntPlan.OBSTACLE_AT[i])));
		}
		// The catch hook and path are set before switching mode, so CHASE never starts with the
		// previous hook or path.
		g.onCatch(onCatch);
		g.setChasePath(path, obs);
		g.setMode(GammaBeastEntity.Mode.CHASE);
	}

	/**
	 * Put the beast into hunt mode, binding the hazard probe and the catch hook in the
	 * same call so they cannot drift apart.
	 */
	static void hunt(Entity e, Consumer<ServerPlayer> onCatch, Hazard hazard) {
		GammaBeastEntity g = liveBeast(e);
		if (g == null) return;
		// The probe is kept in a static field that later hunts overwrite; only the most recent
		// hunt's probe is live.
		hazards = hazard;
		g.onCatch(onCatch);
		// The hunt map is the one for the beast's own room.
		g.setHunt(HuntGround.config(roomOf(g)));
		g.setMode(GammaBeastEntity.Mode.HUNT);
	}

	/** Hunt-room hazard probe, bound by {@link #hunt(Entity, Consumer, Hazard)}. */
	@FunctionalInterface
	interface Hazard {
		boolean hit(int kind, int zone);
	}

	/**
	 * Default probe reports no hit until hunt binds one.
	 */
	static Hazard hazards = (k, z) -> false;

	private static final float NOISE_SCALE = 3F;

	/** Batons handed to each player. */
	private static final int BATONS = 2;

	// ── Navigation: geometry and stable pointers ──────────────────────────────
	//
	// The beast's entrance is derived here from HuntPlan.OBSTACLES[0], the same box the
	// wall is built from, so there is no parallel table to drift.

	/** Centre of the burst wall (obstacle 0) at floor level. */
	static Vec3 burstWall() {
		int[] o = HuntPlan.OBSTACLES[0];
		// The +1 turns the inclusive block max into an exclusive edge, so this is the box's true
		// middle. For X from 10 to 13 that gives (10+13+1)/2 = 12.
		return new Vec3(6144.0 + (o[0] + o[3] + 1) / 2.0, 9D, (o[2] + o[5] + 1) / 2.0);
	}

	/** Horizontal unit vector from the beast's den toward the burst wall. */
	static Vec3 burstInto() {
		Vec3 den = w(HuntPlan.BEAST_DEN[0], HuntPlan.BEAST_DEN[1]);
		Vec3 d = burstWall().subtract(den);
		// Vertical difference is dropped before normalising; if the den and the wall share X and
		// Z, normalize yields a zero vector.
		return new Vec3(d.x, 0, d.z).normalize();
	}

	/** Id of the burst wall obstacle. */
	static String burstWallId() { return HuntPlan.OBSTACLE_NAMES[0]; }

	/** Id of the lab wall obstacle. */
	static String labWallId() { return HuntPlan.OBSTACLE_NAMES[14]; }

	// ── GammaBeastEntity — navigation ─────────────────────────────────────────

	/** Chase start for player index {@code i}, cycling through six spots. */
	static Vec3 chaseStart(int i) {
		double[][] starts = {{88.5, -1}, {88.5, 2}, {86.5, 0.5}, {90, -2.5}, {90, 3}, {86.5, -2}};
		// floorMod keeps negative indices in range: index -1 maps to spot 5, and index 7 maps to
		// spot 1.
		double[] s = starts[Math.floorMod(i, starts.length)];
		return w(s[0], s[1]);
	}

	/** Facing at the chase start. */
	static float chaseYaw() { return 90F; }

	/** The fourth waypoint of the chase path. */
	static Vec3 chaseFirst() { return w(HuntPlan.CHASE_PATH[3]); }

	/** True while {@code p} is inside the vault. */
	static boolean inVault(ServerPlayer p) { return VaultDoor.inside(p); }

	/** Vault interior centre. */
	static Vec3 vaultCentre() { return w(HuntPlan.ENTRANCE[0] + 1, 34.5); }

	/** The vault doorway, at floor level. */
	static Vec3 vaultDoor() { return new Vec3(VaultDoor.centre().x, FEET, VaultDoor.centre().z); }

	/** Hunt entrance in the current room. */
	static Vec3 huntEntrance() { return roomWorldAt(HuntPlan.ENTRANCE[0], HuntPlan.ENTRANCE[1]); }

	/** Hunt entrance in room {@code r}. */
	static Vec3 huntEntrance(int r) { return HuntGround.w(r, HuntPlan.ENTRANCE[0], HuntPlan.ENTRANCE[1]); }

	/** Respawn point in the current room. */
	static Vec3 huntRespawn() { return roomWorldAt(HuntPlan.RESPAWN[0], HuntPlan.RESPAWN[1]); }

	/** Respawn point in room {@code r}. */
	static Vec3 huntRespawn(int r) { return HuntGround.w(r, HuntPlan.RESPAWN[0], HuntPlan.RESPAWN[1]); }

	/** Respawn facing. */
	static float huntRespawnYaw() { return (float) HuntPlan.RESPAWN[2]; }

	/** The beast door in the current room. */
	static Vec3 beastDoor() { return roomWorldAt(HuntPlan.BEAST_DOOR[0], HuntPlan.BEAST_DOOR[1]); }
	/**
	 * Beast door facing.
	 */
	static float beastDoorYaw() { return (float) HuntPlan.BEAST_DOOR[2]; }
	/** Where the beast goes down, in the current room. */
	static Vec3 downSpot() { return roomWorldAt(74.5, 27.5); }

	/** Door of the current room's gauntlets room. */
	static Vec3 glovesDoor() { return Vec3.atCenterOf(GlovesRoom.door(room)); }

	/** Centre of the lab wall (obstacle 14) at floor level. */
	static Vec3 labWall() {
		int[] o = HuntPlan.OBSTACLES[14];
		// Same midpoint rule as burstWall, applied to obstacle 14.
		return new Vec3(6144.0 + (o[0] + o[3] + 1) / 2.0, 9D, (o[2] + o[5] + 1) / 2.0);
	}

	/** Where the charge goes from: plan X 92.5, on the lab wall's Z. */
	static Vec3 chargeFrom() {
		return w(92.5, (HuntPlan.OBSTACLES[14][2] + HuntPlan.OBSTACLES[14][5] + 1) / 2.0);
	}

	/** Inside the beast lab. */
	static Vec3 labInside() { return w(HuntPlan.BEAST_LAB[0], HuntPlan.BEAST_LAB[1]); }
	/**
	 * floorMod wraps indices, so players beyond the table's length share landing spots.
	 */
	static Vec3 labDrop(int i) { // one landing spot per player index
		double[] l = HuntPlan.LAB_LANDING[Math.floorMod(i, HuntPlan.LAB_LANDING.length)];
		return w(l[0], l[1]);
	}

	/** Centre of the lab. */
	static Vec3 labCentre() { return w(202.5, 29.5); }

	// ── GammaBeastEntity — corridor ───────────────────────────────────────────

	/** Corridor start for player index {@code i}. */
	static Vec3 corStart(int i) {
		double[] s = HuntPlan.COR_START[Math.floorMod(i, HuntPlan.COR_START.length)];
		return w(s[0], s[1]);
	}

	/** Facing at the corridor start. */
	static float corYaw() { return -90F; }

	/** Corridor point at plan X {@code px}. */
	static Vec3 corAt(double px) { return w(px, 29.5); }

	/** Plan-space X of a default-room world point. */
	static double planX(Vec3 at) { return at.x - 6144.0; }

	/** The lab door. */
	static Vec3 labDoor() { return w(188.5, 29.5); }

	/** Plan-X of the lab door. */
	static double labDoorX() { return 188; }

	/** Id of the lab door obstacle. */
	static String labDoorId() { return HuntPlan.OBSTACLE_NAMES[15]; }

	// ── GammaBeastEntity — cord traps. Lane data and pull logic live in
	//    hunt/CordTraps.java; these forward. ─────────────────────────────────

	static int traps() { return CordTraps.count(); }

	/** Plan X of trap {@code i}'s block centre. */
	static double trapX(int i) {
		// No wrapping here: i must be within TRAP_X.
		return HuntPlan.TRAP_X[i] + 0.5;
	}
	/** World block centre of trap {@code i}'s lever. */
	static Vec3 trapLever(int i) {
		return Vec3.atCenterOf(CordTraps.lever(i));
	}
	/** Pulls trap {@code i}'s lever. */
	static void pullTrap(ServerLevel level, int i) {
		CordTraps.pull(level, i);
	}
	/** Fires trap {@code i} at {@code at}. */
	static void fireTrap(ServerLevel level, int i, Vec3 at) {
		CordTraps.fire(level, i, at);
	}

	// ── State reset / blocks ─────────────────────────────────────────────────

	static void resetCorridor(ServerLevel level) { HuntGround.resetCorridor(level); }

	/**
	 * The floor under {@code at}: drops through blocks without collision, at most
	 * four blocks down.
	 */
	static Vec3 floor(ServerLevel level, Vec3 at) {
		// The search starts one block above the floor of at.y, so a point already standing on a
		// block resolves to that block's top.
		BlockPos p = BlockPos.containing(at.x, Math.floor(at.y) + 1, at.z);
		for (int i = 0; i < 4
				&& level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty(); i++) {
			p = p.below();
		}
		return new Vec3(at.x, p.getY(), at.z);
	}

	// ── Wiring ───────────────────────────────────────────────────────────────

	/** Bind the hunt modules' callbacks to {@link BeastHunt}. */
	static void wire(ServerLevel level) {
		VaultDoor.onWheel(BeastHunt::vaultControl);
		Hazards.setGate(BeastHunt::breakerGate);
		// A shock zone hitting the beast counts as a water hazard.
		Hazards.onShock((zone, e) -> {
			// Only the beast reacts to shocks; other entities in the zone are ignored here.
			if (isBeast(e)) BeastHunt.hazardFrom(e, 0, zone);
		});
		// A C4 blast counts as a C4 hazard.
		C4.onBlast(e -> BeastHunt.hazardFrom(e, 1, -1));
		GasChambers.onBroken(idx -> BeastHunt.chamberBroken(level, idx));
		CordTraps.onLever(BeastHunt::trapLever);
		// Hunt noise wakes the beast near it, if there is one.
		HuntGround.onNoise((at, loud) -> {
			GammaBeastEntity g = liveBeast(BeastHunt.beastAt(at));
			// Noise is tripled before the beast hears it. beastAt may return null, and liveBeast
			// turns that into no-op.
			if (g != null) g.hearNoise(at, loud * NOISE_SCALE);
		});
	}

	/* ═══════════════════════════════  block spaces  ═══════════════════════════ */

	static void resetAll(ServerLevel level) {
		// The layout must exist before resetAll acts on its rooms.
		HuntGround.ensureLayout(level);
		HuntGround.resetAll(level);
		Obstacles.resetChase(level);
		GasChambers.clearGas();
		HideSpots.setEnabled(level, false);
	}

	/** Resets the chase obstacles and turns hiding off. */
	static void resetChase(ServerLevel level) {
		Obstacles.resetChase(level);
		HideSpots.setEnabled(level, false);
	}

	/** Resets the current hunt room and turns hiding on. */
	static void resetHunt(ServerLevel level) {
		HuntGround.resetHunt(level, room);
		HideSpots.setEnabled(level, true);
	}

	static void vaultShut(ServerLevel level) { VaultDoor.dent(level); }

	/** Turns the hiding spots off. */
	static void hidingOff(ServerLevel level) { HideSpots.setEnabled(level, false); }

	// ── GammaBeastEntity — door obstacles ────────────────────────────────────

	/** Smashes obstacle {@code id}. */
	static void smash(ServerLevel level, String id) {
		Obstacles.smash(level, id);
	}

	/** Smashes the side door (obstacle 13) in the current room. */
	static void burstSideDoor(ServerLevel level) {
		Obstacles.smash(level, room, HuntPlan.OBSTACLE_NAMES[13]);
	}

	static int closeVault(ServerLevel level) { return VaultDoor.close(level); }

	static void dentVault(ServerLevel level) { VaultDoor.dent(level); }

	static void openGlovesRoom(ServerLevel level) { GlovesRoom.open(level, room); }

	static void resetGloves(ServerLevel level) { GlovesRoom.returnGloves(level, room); }

	/* ═══════════════════════════════  items  ══════════════════════════════════ */

	/** Whether {@code s} is the gauntlets, as {@link GlovesRoom} judges it. */
	static boolean isGauntlets(ItemStack s) { return GlovesRoom.isGauntlets(s); }

	static boolean hasGauntlets(ServerPlayer p) { return p.getInventory().contains(HuntLinks::isGauntlets); }

	/** Takes the gauntlets from every player here. */
	static void takeGauntlets(List<ServerPlayer> here) {
		for (ServerPlayer p : here) take(p, HuntLinks::isGauntlets);
	}

	static boolean c4About(ServerLevel level) { return C4.available(level, room); }

	static void spawnC4(ServerLevel level) { C4.spawnNext(level, room); }

	/** Takes gauntlets and C4 charges from {@code p}. */
	static void takeHuntItems(ServerPlayer p) {
		take(p, st -> isGauntlets(st) || st.getItem() instanceof C4ChargeItem);
	}

	/** Gives {@code p} the batons, dropping them if the inventory is full. */
	static void giveBatons(ServerPlayer p) {
		ItemStack s = new ItemStack(HuntRegistry.BATON.get(), BATONS);
		// add reports whether the stack fit; if it did not, the stack is dropped at the player.
		if (!p.getInventory().add(s)) p.drop(s, false);
		p.inventoryMenu.broadcastChanges();
	}

	/** Takes the batons back from {@code p}. */
	static void takeBatons(ServerPlayer p) {
		take(p, st -> st.getItem() instanceof BatonItem);
	}

	/** How many gas chambers are broken. */
	static int chambersBroken(ServerLevel level) { return GasChambers.brokenCount(); }

	static void burstPipe(ServerLevel level) { GasChambers.burstValve(level); }

	static void fillGas(ServerLevel level) { GasChambers.fillGas(level); }

	private static void take(ServerPlayer p, Predicate<ItemStack> what) {
		Inventory inv = p.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			// Every slot is scanned, including armour and offhand, and matches are cleared
			// outright, whatever the stack size.
			if (what.test(inv.getItem(i))) inv.setItem(i, ItemStack.EMPTY);
		}
		p.inventoryMenu.broadcastChanges();
	}

	/**
	 * Starts {@link SunsGoingDown} with a path from the banner toward the lab door and
	 * on past it.
	 */
	static void beginSunsGoingDown(ServerLevel level, List<ServerPlayer> group, Vec3 bannerAt, float bannerYaw) {
		Vec3 wall = labDoor();
		// Horizontal direction from the banner to the lab door; west if they coincide.
		Vec3 toWall = wall.subtract(bannerAt); toWall = new Vec3(toWall.x, 0, toWall.z);
		// Below 0.01 blocks apart the direction is undefined, so it falls back to -X.
		toWall = toWall.lengthSqr() < 1e-4 ? new Vec3(-1, 0, 0) : toWall.normalize();
		List<Vec3> way = new ArrayList<>();
		way.add(bannerAt.add(toWall.scale(1.6)));                        // off the banner toward the door
		way.add(wall.add(1.5, 0, 0));                                    // just east of the lab door
		way.add(wall.add(-4.0, 0, 0));                                   // four blocks west of it
		SunsGoingDown.begin(level, group, bannerAt, bannerYaw, way);
	}
}
