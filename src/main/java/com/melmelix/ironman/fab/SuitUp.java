/*
 * Runs the gantry suit-up as a sequence driven by server ticks. start checks a finished build,
 * records an Active entry under the player's UUID, snaps the player to the frame's standing point
 * and freezes them with a transient attribute modifier. Each tick, step advances the build's
 * suitUp counter, re-snaps a drifting player and emits particles through effects, then calls
 * finish at tick 380, or abort when the player or gantry is lost. A skipping player gets finish at
 * once plus a Quick entry that plays a 21-tick sound cue, and CutsceneSkip can drive step itself
 * through skippableScenes.
 */
package com.melmelix.ironman.fab;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitDesigns;
import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.ironman.lab.gantry.GantryDesign;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.suitfx.deploy.DeployHooks;
import com.melmelix.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The assembly gantry's suit-up: the frame closes around the player, who is held in place until the suit is on.
 *
 * <p>Every entry in {@link #ACTIVE} is cleared on finish, abort, logout and server stop.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SuitUp {
	/**
	 * Shared id of the freeze modifier; hold adds and removes by this id, so the modifier is added
	 * at most once per attribute.
	 */
	private static final ResourceLocation HOLD_ID = MelmeLixMod.id("suit_up_hold");

	/**
	 * At most one running suit-up per player UUID, holding the dimension and gantry position that
	 * step resolves again on every tick.
	 */
	private static final Map<UUID, Active> ACTIVE = new ConcurrentHashMap<>();

	/** Players who asked to skip: their suit-ups finish at once with only a short sound cue. */
	private static final Set<UUID> SKIPPING = ConcurrentHashMap.newKeySet();

	private SuitUp() {
	}

	/** True during a full suit-up here or an exo suit-up. */
	public static boolean inSuitUp(Player player) {
		// Checks both this class's map and the exo suit-up, so start refuses a player already held
		// by either kind.
		return player != null && (ACTIVE.containsKey(player.getUUID()) || ExoSuitUp.active(player));
	}

	/**
	 * Unlike inSuitUp, this sees only full suit-ups in ACTIVE, not exo ones.
	 */
	static boolean running(UUID player) {
		return player != null && ACTIVE.containsKey(player);
	}

	/** Where the player stands inside the closed frame. */
	public static Vec3 standing(SuitAssemblyGantryBlockEntity gantry) {
		// The standing point is the gantry's position moved by GantryDesign.point using the
		// gantry's facing, with 0.375 as the only non-zero offset.
		return GantryDesign.point(gantry.getBlockPos(), gantry.facing(), 0, 0.375, 0);
	}

	/** Starts the suit-up of a finished build. */
	static void start(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
		FabBuild build = gantry.build();
		// Only a build with every step done on a server-side level can suit up; anything else
		// returns silently.
		if (build == null || !build.allDone() || !(gantry.getLevel() instanceof ServerLevel level)) {
			return;
		}
		// This build is already suiting up its owner.
		if (build.suitingUp() && ACTIVE.containsKey(build.player)) {
			return;
		}
		// Refuses a second suit-up, so a player never gets two ACTIVE entries or an exo and full
		// suit-up together.
		if (inSuitUp(player)) {
			return;
		}
		// A fresh build needs ExoArmor.available; racked builds and reverse (suit-down) builds
		// skip that check.
		if (!build.racked() && !build.reverse && !ExoArmor.available(player, gantry)) {
			return;
		}
		// On the skip path nothing enters ACTIVE and hold is never applied, because finish runs in
		// this same call.
		if (skips(player)) {
			// Skipped: play the short sound cue and finish right away.
			QUICK.add(new Quick(level.dimension(), standing(gantry), level.getGameTime()));
			finish(level.getServer(), player, gantry);
			return;
		}
		build.suitUp = 0; // the counter runs from zero
		gantry.setBuild(build);
		// The position is stored immutable so the equals check in abort(level, gantry) keeps
		// matching the gantry's block.
		ACTIVE.put(player.getUUID(), new Active(player.getUUID(), level.dimension(), gantry.getBlockPos().immutable()));
		// Snap first, then freeze, so the player starts the sequence at the standing point facing
		// the gantry's way.
		place(player, gantry);
		hold(player, true);
		player.displayClientMessage(Component.translatable(build.reverse
				? "message.melmelix.fab.suit_down" : "message.melmelix.fab.suit_up")
				.withStyle(ChatFormatting.AQUA), true);
	}

	/** Snaps the player into the frame, facing the gantry's way. */
	private static void place(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
		Vec3 at = standing(gantry);
		float yaw = gantry.facing().toYRot();
		// An empty relative-flag set means absolute coordinates; pitch is forced to 0 and yaw to
		// the gantry's facing.
		player.teleportTo(player.serverLevel(), at.x, at.y, at.z, Set.of(), yaw, 0);
		player.setYHeadRot(yaw);
		// Clearing velocity and fall distance keeps the teleport from carrying momentum or
		// counting a fall.
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Sounds run before the ACTIVE early return, because skipped suit-ups have no ACTIVE
		// entry.
		if (!QUICK.isEmpty()) {
			quickSounds(event.getServer());
		}
		if (ACTIVE.isEmpty()) {
			return; // hot path: no suit-up running
		}
		MinecraftServer server = event.getServer();
		// Iterates a snapshot because step can remove entries through finish or abort.
		for (Active active : new java.util.ArrayList<>(ACTIVE.values())) {
			// While a skip fast-forwards, the scenes are stepped by CutsceneSkip instead.
			if (CutsceneSkip.fastForwarding()) {
				continue;
			}
			step(server, active);
		}
	}

	/** Sets whether this player's suit-ups are skipped. */
	public static void setSkip(ServerPlayer player, boolean skip) {
		if (skip) {
			SKIPPING.add(player.getUUID());
		} else {
			SKIPPING.remove(player.getUUID());
		}
	}

	/**
	 * Reads the skip preference that setSkip stores; a null player never skips.
	 */
	public static boolean skips(ServerPlayer player) {
		return player != null && SKIPPING.contains(player.getUUID());
	}

	/**
	 * Copy-on-write lets quickSounds remove entries while it walks the list.
	 */
	private static final List<Quick> QUICK = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Sound cues of a skipped suit-up: {tick, sound, volume, pitch, height}. */
	private static final float[][] QUICK_CUES = {
			{0, 4, 0.8f, 1.50f, 1.0f},
			{0, 0, 0.7f, 1.60f, 1.2f},
			{2, 1, 0.8f, 1.30f, 0.5f},
			{3, 2, 0.6f, 1.50f, 0.9f},
			{5, 0, 0.6f, 1.80f, 1.4f},
			{6, 1, 0.8f, 1.40f, 1.2f},
			{8, 2, 0.6f, 1.70f, 1.5f},
			{9, 3, 0.8f, 1.30f, 0.8f},
			{11, 0, 0.6f, 1.90f, 1.6f},
			{12, 1, 0.7f, 1.50f, 1.5f},
			{14, 2, 0.6f, 1.80f, 1.6f},
			{16, 4, 0.6f, 1.60f, 1.8f},
			{18, 3, 0.9f, 1.20f, 1.9f},
			{19, 1, 0.8f, 1.60f, 2.0f},
	};
	/**
	 * An entry lives for elapsed ticks 0 to 20; the last cue is at tick 19.
	 */
	private static final int QUICK_LENGTH = 21;

	private record Quick(ResourceKey<Level> dimension, Vec3 at, long start) {
	}

	/** Plays the sound cue of each skipped suit-up and drops it once the cue is over. */
	private static void quickSounds(MinecraftServer server) {
		for (Quick q : QUICK) {
			ServerLevel level = server.getLevel(q.dimension());
			if (level == null) {
				QUICK.remove(q);
				continue;
			}
			long t = level.getGameTime() - q.start();
			// A negative elapsed time (the game time is behind the start) drops the entry just
			// like a finished one.
			if (t >= QUICK_LENGTH || t < 0) {
				QUICK.remove(q);
				continue;
			}
			for (float[] c : QUICK_CUES) {
				// Each cue fires on the tick equal to its first column; at t = 2 the row {2, 1,
				// 0.8, 1.3, 0.5} plays the plate clack at volume 0.8, pitch 1.3, 0.5 above the
				// standing point.
				if ((int) c[0] == t) {
					SoundEvent sound = switch ((int) c[1]) {
						case 0 -> ModSounds.SUIT_SERVO_WHIR.get();
						case 1 -> ModSounds.SUIT_PLATE_CLACK.get();
						case 2 -> ModSounds.SUIT_DRILL.get();
						case 3 -> ModSounds.SUIT_BOOT_LOCK.get();
						// Sound index 4 falls to this default branch and plays the hydraulic hiss.
						default -> ModSounds.SUIT_HYDRAULIC_HISS.get();
					};
					// A null player argument means the sound is sent to every nearby player, the
					// suiting player included.
					level.playSound(null, q.at().x, q.at().y + c[4], q.at().z, sound, SoundSource.BLOCKS, c[2], c[3]);
				}
			}
		}
	}

	/** Running full suit-ups as scenes for {@link CutsceneSkip}. Skipped suit-ups in {@link #QUICK} aren't listed. */
	public static List<CutsceneSkip.Scene> skippableScenes(MinecraftServer server) {
		// Entries whose level or player can't be found are left out of the list.
		List<CutsceneSkip.Scene> scenes = new java.util.ArrayList<>();
		for (Active a : ACTIVE.values()) {
			ServerLevel level = server.getLevel(a.dimension());
			ServerPlayer p = server.getPlayerList().getPlayer(a.player());
			if (level == null || p == null) {
				continue;
			}
			// The scene reports itself running while ACTIVE still holds the player, advances by
			// calling step, and lists only the online suiting player as its viewer.
			scenes.add(new CutsceneSkip.Scene(a.player(), level, Vec3.atCenterOf(a.gantry()),
					() -> ACTIVE.containsKey(a.player()), () -> step(server, a),
					385, () -> {
						ServerPlayer w = server.getPlayerList().getPlayer(a.player());
						return w == null ? List.of() : List.of(w);
					}));
		}
		return scenes;
	}

	/**
	 * Resolves player and gantry again on every tick instead of holding references, so a logout or
	 * a removed block is seen as null.
	 */
	private static void step(MinecraftServer server, Active a) {
		ServerLevel level = server.getLevel(a.dimension());
		ServerPlayer player = server.getPlayerList().getPlayer(a.player());
		SuitAssemblyGantryBlockEntity gantry = level == null ? null
				: level.getBlockEntity(a.gantry()) instanceof SuitAssemblyGantryBlockEntity g ? g : null;
		// Squared distance 9 means the player must stay within 3 blocks of the standing point.
		if (player == null || gantry == null || gantry.build() == null
				|| !player.isAlive() || player.level() != level || player.isSpectator()
				|| player.distanceToSqr(standing(gantry)) > 9) {
			// Death, logout, a lost gantry, a dimension change or walking away aborts the suit-up.
			abort(server, a, gantry);
			return;
		}
		FabBuild build = gantry.build();
		// A counter of -1 is left by abort or by a missing design in finish.
		if (build.suitUp < 0) {
			build.suitUp = 0; // a reset counter starts over
		}
		build.suitUp++;
		int t = build.suitUp; // forward time always; reverse phases mirror it onto the same timeline
		// hold checks for its modifier first, so calling it every tick does nothing while the
		// freeze is already on.
		hold(player, true);
		Vec3 at = standing(gantry);
		// Every 10th tick the player is re-snapped if they are more than 0.2 blocks away (0.04
		// squared) or turned more than 2 degrees.
		if (t % 10 == 0 && (player.distanceToSqr(at) > 0.04
				|| Mth.degreesDifferenceAbs(player.getYRot(), gantry.facing().toYRot()) > 2)) {
			place(player, gantry); // re-snap every half-second if the player drifted
		}
		// Reverse builds play the show backwards: at forward t = 30 a suit-down shows effects for
		// tick 350.
		effects(level, gantry, build.reverse ? 380 - t : t);
		// At 380 finish takes over the build, so the write-back below is skipped.
		if (t >= 380) {
			finish(server, player, gantry);
			return;
		}
		// Writes the advanced counter back to the gantry every tick.
		gantry.setBuild(build);
	}

	/**
	 * Delegates to SuitUpTimeline.hit, which maps a piece's movement window to the tick its lock
	 * burst fires.
	 */
	private static int hit(int a, int b) {
		return SuitUpTimeline.hit(a, b);
	}

	private static void burst(ServerLevel level, Vec3 at, int sparks) {
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, sparks, 0.06, 0.06, 0.06, 0.15);
		level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 3, 0.08, 0.08, 0.08, 0.1);
	}

	private static void puff(ServerLevel level, Vec3 at, int n) {
		level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, n, 0.08, 0.04, 0.08, 0.02);
	}

	/** [tick, x, y, z, mirror]: piece-lock bursts. A mirror flag above 0.5 repeats the burst on the other side. */
	private static final float[][] LOCKS;

	static {
		// The static block registers ACTIVE membership as a held source with Cutscenes and builds
		// LOCKS from SuitUpTimeline windows or fixed tick pairs.
		Cutscenes.addHeldSource(p -> ACTIVE.containsKey(p.getUUID()));
		LOCKS = new float[][] {
				{hit(SuitUpTimeline.BOOT_R[1], SuitUpTimeline.BOOT_R[2]), -0.11f, 0.45f, -0.12f, 0},
				{hit(SuitUpTimeline.BOOT_L[1], SuitUpTimeline.BOOT_L[2]), 0.11f, 0.45f, -0.12f, 0},
				{hit(SuitUpTimeline.LEGS[2], SuitUpTimeline.LEGS[3]), 0.27f, 0.80f, 0, 1},
				{hit(SuitUpTimeline.CHASSIS_B[3], SuitUpTimeline.CHASSIS_B[4]), 0, 1.20f, -0.15f, 0},
				{hit(162, 174), 0.50f, 1.66f, 0, 1},
				{hit(174, 180), 0.66f, 1.66f, 0, 1},
				{hit(180, 186), 0.32f, 1.74f, 0, 1},
				{hit(172, 180), 0, 1.20f, 0.15f, 0},
				{hit(184, 190), 0, 1.55f, 0.15f, 0},
				{hit(SuitUpTimeline.COVERS[2], SuitUpTimeline.COVERS[3]), 0, 1.50f, 0.16f, 0},
				{hit(SuitUpTimeline.COVER_B[2], SuitUpTimeline.COVER_B[3]), 0, 1.50f, -0.16f, 0},
				{hit(SuitUpTimeline.HELMET[2], SuitUpTimeline.HELMET[3]), 0, 2.05f, 0, 0},
				{hit(322, 328), 0, 1.95f, 0.28f, 0}};
	}

	/** Particles for tick t of the show. */
	private static void effects(ServerLevel level, SuitAssemblyGantryBlockEntity gantry, int t) {
		BlockPos pos = gantry.getBlockPos();
		Direction f = gantry.facing();
		// Ticks 5 and 341 send cloud puffs at five floor-level points around the frame.
		if (t == 5 || t == 341) {
			for (double[] h : new double[][] {{-0.96, 0}, {0.96, 0}, {0, -0.96}, {-0.11, 0}, {0.11, 0}}) {
				Vec3 at = GantryDesign.point(pos, f, h[0], 0.45, h[1]);
				level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 6, 0.12, 0.04, 0.12, 0.03);
			}
		}
		if (t == 12 || t == 152) {
			// Tick 12 puffs at both feet (x ±0.11), tick 152 once at z 0.74.
			for (double x : t == 12 ? new double[] {-0.11, 0.11} : new double[] {0}) {
				puff(level, GantryDesign.point(pos, f, x, 0.42, t == 12 ? 0 : 0.74), 5);
			}
		}
		for (float[] lock : LOCKS) {
			if (t == (int) lock[0]) {
				burst(level, GantryDesign.point(pos, f, lock[1], lock[2], lock[3]), 5);
				// With the mirror flag set, a second burst fires at the negated x offset.
				if (lock[4] > 0.5f) {
					burst(level, GantryDesign.point(pos, f, -lock[1], lock[2], lock[3]), 5);
				}
				// Low locks (height under 0.5, the two boot rows) also puff at floor height.
				if (lock[2] < 0.5f) {
					puff(level, GantryDesign.point(pos, f, lock[1], 0.42, lock[3]), 4);
				}
			}
		}
		// Each drill row gives side (d[0]), height (d[1]) and a window (d[2] to d[3]); sparks fall
		// on even ticks from start+3 to end-2, so a window of 100 to 120 sparks on ticks 104 to
		// 118.
		for (int[] d : SuitUpTimeline.DRILLS) {
			if (t >= d[2] + 3 && t <= d[3] - 2 && t % 2 == 0) {
				double x = d[0] == 0 ? -0.27 : 0.27;
				double y = d[1] == 0 ? 0.91 : 0.77;
				Vec3 at = GantryDesign.point(pos, f, x, y, 0);
				level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 3, 0.02, 0.02, 0.02, 0.12);
				level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 2, 0.02, 0.02, 0.02, 0.08); // drill flash
			}
		}
		// Sparks on ticks 246, 249 and 252 at both sides, 1.45 up.
		if (t >= 246 && t <= 254 && t % 3 == 0) {
			for (double x : new double[] {-0.29, 0.29})
			{
				Vec3 at = GantryDesign.point(pos, f, x, 1.45, 0);
				level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 2, 0.02, 0.04, 0.02, 0.1);
			}
		}
		if (t == 206) {
			Vec3 at = GantryDesign.point(pos, f, 0, 1.55, 0.16);
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 10, 0.08, 0.08, 0.04, 0.12);
		}
		if (t == 263) {
			for (double x : new double[] {-0.6, 0.6}) {
				puff(level, GantryDesign.point(pos, f, x, 1.72, 0), 3);
			}
		}
		if (t == 342) {
			Vec3 c = standing(gantry);
			level.sendParticles(ParticleTypes.CLOUD, c.x, c.y + 0.3, c.z, 14, 0.6, 0.2, 0.6, 0.04);
		}
	}

	/** The build ends here: the suit moves onto the player, the blueprint goes back to them, the gantry is cleared. */
	private static void finish(MinecraftServer server, ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
		FabBuild build = gantry.build();
		// The entry is removed before anything else, so a later step never sees this suit-up
		// again.
		ACTIVE.remove(player.getUUID());
		hold(player, false);
		if (build.racked()) {
			finishRacked(player, gantry, build);
			return;
		}
		SuitDesignData design = SuitDesigns.find(server, build.design);
		if (design == null) {
			// The design was deleted: reset the counter and keep the build on the gantry.
			build.suitUp = -1;
			gantry.setBuild(build);
			FabGantry.say(player, "message.melmelix.fab.design_gone", ChatFormatting.RED);
			return;
		}
		List<ItemStack> pieces = GantryAssembly.pieces(design, build);
		// Four slots: any worn item goes to the inventory or is dropped if full, then the piece at
		// the same index of pieces is equipped.
		for (int i = 0; i < 4; i++) {
			EquipmentSlot slot = SuitRuntime.SLOTS[i];
			ItemStack old = player.getItemBySlot(slot);
			if (!old.isEmpty()) {
				player.setItemSlot(slot, ItemStack.EMPTY);
				if (!player.getInventory().add(old)) {
					player.drop(old, false);
				}
			}
			player.setItemSlot(slot, pieces.get(i));
		}
		// A copy of the blueprint goes back to the player, or is dropped when the inventory is
		// full.
		if (!build.blueprint.isEmpty() && !player.getInventory().add(build.blueprint.copy())) {
			player.drop(build.blueprint.copy(), false);
		}
		if (design.builtin()) {
			SuitResearch.markBuilt(server, player.getUUID(), design.builtinMark());
		}
		DeployHooks.onSuitBuilt(player, design);
		// The build is cleared only after armor, blueprint, research and deploy hooks have run.
		gantry.setBuild(null);
		ServerLevel level = player.serverLevel();
		BlockPos pos = gantry.getBlockPos();
		level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1, 0.8f);
		player.displayClientMessage(Component.translatable("message.melmelix.fab.worn", design.name())
				.withStyle(ChatFormatting.GOLD), true);
	}

	/** Ends the suit-up or suit-down of a racked build. */
	private static void finishRacked(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, FabBuild build) {
		// The gantry is cleared first, whatever the outcome below.
		gantry.setBuild(null);
		ServerLevel level = player.serverLevel();
		BlockPos pos = gantry.getBlockPos();
		if (build.reverse) {
			level.playSound(null, pos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.6f, 0.7f);
			level.playSound(null, pos, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.5f, 1.4f);
			player.displayClientMessage(Component.translatable("message.melmelix.fab.stored", build.name)
					.withStyle(ChatFormatting.AQUA), true);
			return;
		}
		// If SuitRack.takeOut fails, only the error message is shown.
		if (!SuitRack.takeOut(player, gantry, build)) {
			FabGantry.say(player, "message.melmelix.fab.rack_gone", ChatFormatting.RED);
			return;
		}
		level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1, 0.8f);
		player.displayClientMessage(Component.translatable("message.melmelix.fab.worn", build.name)
				.withStyle(ChatFormatting.GOLD), true);
	}

	/** Stops a suit-up without effects: a racked build is cleared, a build that is suiting up is reset. */
	private static void abort(MinecraftServer server, Active a, SuitAssemblyGantryBlockEntity gantry) {
		// Removal comes first and hold is lifted only for an online player; a logged-out player
		// has no live entity to unfreeze.
		ACTIVE.remove(a.player());
		ServerPlayer p = server.getPlayerList().getPlayer(a.player());
		if (p != null) {
			hold(p, false);
		}
		// A racked build is dropped from the gantry; a build still suiting up gets its counter
		// reset to -1 and stays on the gantry.
		if (gantry != null && gantry.build() != null && gantry.build().racked()) {
			gantry.setBuild(null);
		} else if (gantry != null && gantry.build() != null && gantry.build().suitingUp()) {
			gantry.build().suitUp = -1;
			gantry.setBuild(gantry.build());
		}
	}

	/** Aborts every suit-up running on this gantry. */
	static void abort(ServerLevel level, SuitAssemblyGantryBlockEntity gantry) {
		// Iterates a snapshot because abort removes from ACTIVE.
		for (Active a : new java.util.ArrayList<>(ACTIVE.values())) {
			// Both the block position and the dimension must match, since equal positions can
			// exist in different dimensions.
			if (a.gantry().equals(gantry.getBlockPos()) && a.dimension().equals(level.dimension())) {
				abort(level.getServer(), a, gantry);
			}
		}
	}

	/**
	 * Applies or lifts the freeze on movement speed and jump strength; attributes the player lacks
	 * are skipped.
	 */
	private static void hold(ServerPlayer player, boolean on) {
		for (var attribute : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
			var inst = player.getAttribute(attribute);
			if (inst == null) {
				continue;
			}
			if (on && !inst.hasModifier(HOLD_ID)) {
				// ADD_MULTIPLIED_TOTAL with -1.0 multiplies the final value by (1 - 1) = 0, so
				// speed and jump become zero.
				inst.addTransientModifier(new AttributeModifier(HOLD_ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			} else if (!on && inst.hasModifier(HOLD_ID)) {
				inst.removeModifier(HOLD_ID);
			}
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// The skip preference is dropped on logout, so it lasts only for this session.
		SKIPPING.remove(event.getEntity().getUUID());
		if (event.getEntity() instanceof ServerPlayer p && ACTIVE.containsKey(p.getUUID())) {
			Active a = ACTIVE.get(p.getUUID());
			ServerLevel level = p.server.getLevel(a.dimension());
			// The gantry is looked up again so abort can clear or reset its build; null is passed
			// if the level or block is gone.
			abort(p.server, a, level != null && level.getBlockEntity(a.gantry()) instanceof SuitAssemblyGantryBlockEntity g ? g : null);
		}
	}

	/** Drops all suit-up state when the server stops. */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Clearing all three collections leaves no state behind for a later server start.
		ACTIVE.clear();
		QUICK.clear();
		SKIPPING.clear();
	}

	/**
	 * Only identifiers are kept, so each step resolves the live player, level and block entity
	 * again.
	 */
	private record Active(UUID player, ResourceKey<Level> dimension, BlockPos gantry) {
	}
}
