package com.melmelix.ironman.suitfx.hud.client;

import com.melmelix.client.ClientCinematic;
import com.melmelix.ironman.fab.client.SuitUpClient;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;
import com.melmelix.ironman.suitfx.SuitEnergy;
import com.melmelix.ironman.suitfx.hud.HaloHud;
import com.melmelix.ironman.suitfx.hud.HaloNetwork;
import com.melmelix.ironman.suitfx.hud.HaloPayloads;
import com.melmelix.ironman.suitfx.hud.HaloTargeting;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The client half of Halo's lock: which entity the pilot is scanning, whether it
 * is locked, the zoom telescope, and the latest scan reply the HUD reads.
 *
 * <p>While a lock is held the view is eased toward the target, yielding to the
 * pilot's own mouse movement.
 *
 * <p>Auto-lock is a deliberate dwell: point, hold, it locks.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HaloLock {

	private static LivingEntity target;
	private static boolean locked;
	private static int holdTicks;
	private static int lockedAt;
	private static int blindTicks;

	private static float zoom;
	private static float zoomO;

	private static HaloPayloads.ScanReply reply;
	private static int replyAt;
	private static int nextQuery;
	private static int ticks;
	private static boolean wasHeld;

	// The matrices the scene was drawn with, captured so world points can be
	// projected to the GUI.
	private static final Matrix4f PROJECTION = new Matrix4f();
	private static final Matrix4f MODEL_VIEW = new Matrix4f();
	private static Vec3 cameraPos = Vec3.ZERO;
	private static boolean matrices;

	// Mouse blend. Follow rates are per tier (index 0 unused) — a lower tier
	// reaches the mark slower.
	private static final float[] FOLLOW_RATE = { 0F, 4.0f, 4.0f, 6.5f };
	private static final float ENVELOPE_RATE = 7.0f;
	private static final float MOUSE_FULL = 120f;
	private static final float MOUSE_DECAY = 5.0f;
	private static final float MOUSE_YIELD = 0.85f;
	private static final float CONE_RATE = 9.0f;

	// Lead: aim where the mark is going, not where it was. Estimated client-side
	// from the entity's per-tick movement.
	private static final float VEL_SMOOTH = 0.30f;
	private static final float MAX_LEAD = 6.0f; // ticks
	// Hand the mark off only on a real lead, held for a few ticks, so a body near
	// the crosshair doesn't make the target flicker.
	static final double SWITCH_MARGIN = 3.0;
	static final int SWITCH_TICKS = 4;
	private static Vec3 targetVel = Vec3.ZERO;
	private static Entity velOf;

	private static float assist;
	private static float mouse;
	private static float lastYaw, lastPitch;
	private static boolean haveLast;
	private static long lastFrame;

	// The candidate currently beating the target, and for how many ticks.
	private static LivingEntity challenger;
	private static int challengerTicks;

	private HaloLock() {}

	// ---- read by the HUD and the renderers --------------------------------------

	public static LivingEntity target() { return target; }

	public static boolean isTarget(Entity e) {
		return e != null && e == target;
	}

	public static boolean locked() {
		return locked && target != null;
	}

	/** The reticle/bracket colour: red once locked, the suit's glow while scanning. */
	public static int outlineColour() {
		return locked ? 0xFF3B3B : SuitEnergy.glow(Minecraft.getInstance().player);
	}

	/** True while the scan key is held. */
	public static boolean scanning() {
		return wasHeld;
	}

	/** Whether to draw the mark at all. */
	public static boolean showing() {
		return target != null && (wasHeld || locked);
	}

	/** Hold progress toward the lock, 0..1 — the reticle grows on it. */
	public static float lockProgress() {
		if (!locked && !HaloHud.canAssist(Minecraft.getInstance().player)) return 0f;
		return locked ? 1f : Mth.clamp(holdTicks / 15f, 0f, 1f);
	}

	public static int lockedTicks() {
		return target == null ? 0 : ticks - lockedAt;
	}

	/**
	 * The live scan, or {@code null} if it isn't for the current target.
	 */
	public static HaloPayloads.ScanReply reply() {
		// A reply for a former target is hidden because its entity id no longer matches.
		return target != null && reply != null && reply.entityId() == target.getId() ? reply : null;
	}

	/** The reply for an arbitrary entity, or {@code null} if it isn't for that entity. */
	public static HaloPayloads.ScanReply replyFor(LivingEntity e) {
		return e != null && reply != null && reply.entityId() == e.getId() ? reply : null;
	}

	/** Telescope eye easing: 0 = naked, 1 = at the lens. */
	public static float zoom(float partial) {
		float t = Mth.lerp(partial, zoomO, zoom);
		// Smoothstep: 0 and 1 stay put while 0.5 stays 0.5, with a flat start and end.
		return t * t * (3f - 2f * t);
	}

	/** The Halo network's client callback targets (HaloNetwork stores function refs). */
	static void receive(HaloPayloads.ScanReply scan) {
		reply = scan;
		replyAt = ticks;
	}

	static void serverBroke() {
		if (locked) unlock(false);
	}

	// ---- the loop: acquire → lock → hold ----------------------------------------

	private static boolean usable(Minecraft mc) {
		LocalPlayer player = mc.player;
		return player != null
				&& mc.level != null
				&& mc.screen == null
				&& !ClientCinematic.active()
				&& !SuitUpClient.playing()
				&& HaloHud.active(player)
				&& !HulkbusterPilot.piloting(player);
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ticks++;
		// ticks advances even while paused, so query spacing and lock age keep counting.
		if (mc.isPaused()) return;

		LocalPlayer player = mc.player;
		boolean usable = usable(mc);
		// Sneak plus the scan key breaks the lock; the queued clicks are drained so
		// none is left over.
		boolean sneaking = player != null && player.isShiftKeyDown();
		if (sneaking) {
			// Every queued click is drained even when unlocked, so none fires after sneak is let
			// go.
			while (HaloKeys.SCAN.consumeClick()) {
				if (locked) unlock(true);
			}
		} else {
			// Clicks made without sneak are dropped so they cannot break a later lock.
			while (HaloKeys.SCAN.consumeClick()) {
			}
		}
		// ...and while sneaking the key cannot be held toward a lock either.
		boolean held = usable && !sneaking && HaloKeys.SCAN.isDown();

		// The telescope follows the key whether or not there is anything to look at.
		zoomO = zoom;
		// The zoom takes 5 ticks to go fully in or out.
		zoom = Mth.clamp(zoom + (held ? 0.2f : -0.2f), 0f, 1f);

		if (held != wasHeld && player != null) {
			player.playSound(SoundEvents.SPYGLASS_USE, 0.5f, held ? 1.4f : 1.0f);
		}
		wasHeld = held;

		if (player == null) {
			target = null;
			locked = false;
			return;
		}

		if (locked) {
			// With a screen open the lock is kept.
			if ((!usable(mc) && mc.screen == null) || !keep(player, target, 128.0) || (!held && mc.screen == null && !HaloHud.holdsLock(player))) {
				unlock(true);
			} else {
				// Line of sight with a grace window before the lock breaks.
				blindTicks = inSight(mc, player, target) ? 0 : blindTicks + 1;
				// Above 60 ticks blind the lock breaks; inSight resets the count on any clear
				// tick, so brief cover does not break it.
				if (blindTicks > 60) unlock(true);
				else trackVelocity(target);
			}
		}

		if (!held) {
			// The hold progress resets on release; a locked target stays.
			holdTicks = 0;
			// Releasing the key clears an unlocked candidate; a locked target stays.
			if (!locked) target = null;
		} else {
			if (!locked) {
				// Drop a candidate that is no longer scannable or has left range.
				if (target != null && !keep(player, target, 114.99999999999999)) {
					target = null;
					holdTicks = 0;
				}
				// The best candidate under the crosshair.
				LivingEntity found = pick(mc, player);
				if (target == null) {
					// Nothing held: taking an empty handle is instant.
					challenger = null;
					challengerTicks = 0;
					if (found != null) take(player, found);
				} else if (found == null || found == target) {
					challenger = null;
					challengerTicks = 0;
				} else {
					// A better handle must outbid the mark by a real margin and HOLD it.
					boolean better = offCrosshair(player, found) + SWITCH_MARGIN < offCrosshair(player, target);
					// The count belongs to the candidate: it restarts whenever the
					// candidate changes.
					challengerTicks = better && found == challenger ? challengerTicks + 1 : better ? 1 : 0;
					challenger = better ? found : null;
					if (challengerTicks >= SWITCH_TICKS) {
						take(player, found);
					}
				}
			}
			if (target != null) {
				holdTicks++;
				// 15 ticks of holding on one target are needed, matching lockProgress.
				if (!locked && holdTicks >= 15 && HaloHud.canAssist(player)) lock(player);
			}
		}

		// Keep the scan current while held OR locked, then fall silent.
		if (target != null && (held || locked) && ticks >= nextQuery) {
			PacketDistributor.sendToServer(new HaloPayloads.ScanRequest(target.getId()));
			nextQuery = ticks + 5;
		}
	}

	private static void take(LocalPlayer player, LivingEntity found) {
		target = found;
		lockedAt = ticks;
		holdTicks = 0;
		challenger = null;
		challengerTicks = 0;
		nextQuery = ticks;
		player.playSound(SoundEvents.BEACON_POWER_SELECT, 0.35f, 1.9f);
	}

	/**
	 * Angle off the crosshair in degrees: 0 for anything the look ray itself reaches.
	 */
	private static double offCrosshair(LocalPlayer player, LivingEntity e) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getViewVector(1f);
		AABB box = e.getBoundingBox();
		if (HaloTargeting.clipBody(e, 0.5, eye, eye.add(look.scale(100.0))).isPresent()) {
			return 0d;
		}
		Vec3 to = box.getCenter().subtract(eye);
		double len = to.length();
		return len < 1e-3 ? 0d : Math.toDegrees(Math.acos(Mth.clamp(to.dot(look) / len, -1d, 1d)));
	}

	private static void lock(LocalPlayer player) {
		locked = true;
		blindTicks = 0;
		player.playSound(SoundEvents.NOTE_BLOCK_BIT.value(), 0.6f, 1.6f);
		player.playSound(SoundEvents.BEACON_ACTIVATE, 0.35f, 2.0f);
		// The server learns the lock by entity id; unlock sends -1 to clear it.
		PacketDistributor.sendToServer(new HaloPayloads.Lock(target.getId()));
	}

	/**
	 * @param notifyServer false when the server dropped the lock itself.
	 */
	private static void unlock(boolean notifyServer) {
		locked = false;
		blindTicks = 0;
		holdTicks = 0;
		// While the scan key is still held the target stays as a candidate.
		if (!wasHeld) {
			target = null;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.player != null) {
			mc.player.playSound(SoundEvents.BEACON_DEACTIVATE, 0.3f, 1.8f);
			// Only tell the server while there is a connection to tell.
			if (notifyServer && mc.getConnection() != null) {
				PacketDistributor.sendToServer(new HaloPayloads.Lock(-1));
			}
		}
	}

	private static boolean keep(LocalPlayer player, LivingEntity e, double range) {
		return e != null
				&& HaloHud.scannable(player, e)
				&& !e.isRemoved()
				&& e.level() == player.level()
				&& e.distanceToSqr(player) <= range * range;
	}

	private static boolean inSight(Minecraft mc, LocalPlayer player, LivingEntity e) {
		Vec3 eye = player.getEyePosition();
		return clear(mc, player, eye, e.getBoundingBox().getCenter()) || clear(mc, player, eye, e.getEyePosition());
	}

	private static boolean clear(Minecraft mc, LocalPlayer player, Vec3 from, Vec3 to) {
		return mc.level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
	}

	private static void trackVelocity(LivingEntity e) {
		Vec3 raw = new Vec3(e.getX() - e.xo, e.getY() - e.yo, e.getZ() - e.zo);
		// A jump above 4 blocks in one tick (16 squared) counts as zero movement.
		if (raw.lengthSqr() > 16d) raw = Vec3.ZERO; // a teleport is not a fast target
		// A new entity takes its raw step outright so the old target's velocity never bleeds into
		// the new lead.
		if (velOf != e) {
			velOf = e;
			targetVel = raw;
		} else {
			targetVel = targetVel.add(raw.subtract(targetVel).scale(VEL_SMOOTH));
		}
	}

	// ---- the mouse blend --------------------------------------------------------

	@SubscribeEvent
	public static void onFrame(RenderFrameEvent.Pre event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		long nanos = System.nanoTime();
		// The first frame and any gap longer than 0.1 s are clamped, so a stall never gives one
		// huge step of easing.
		float dt = lastFrame == 0 ? 0f : Mth.clamp((nanos - lastFrame) / 1e9f, 0f, 0.1f);
		lastFrame = nanos;

		if (player == null || mc.level == null || mc.isPaused()) {
			haveLast = false;
			return;
		}

		// How fast the pilot is turning the view, decaying over time.
		if (haveLast && dt > 0) {
			float my = Mth.wrapDegrees(player.getYRot() - lastYaw);
			float mp = player.getXRot() - lastPitch;
			float speed = (float) Math.sqrt(my * my + mp * mp) / dt;
			// A view turning at 120°/s or faster reads as full mouse; afterward it decays with
			// rate 5 per second unless a faster turn replaces it.
			mouse = Math.max(Mth.clamp(speed / MOUSE_FULL, 0f, 1f), mouse * (float) Math.exp(-MOUSE_DECAY * dt));
		}

		// The assist eases in while a live target is locked and no screen is open.
		boolean on = locked() && target != null && target.isAlive() && mc.screen == null;
		// Frame-rate-independent easing: the share covered each frame is 1 - e^(-7·dt).
		assist += ((on ? 1f : 0f) - assist) * (1f - (float) Math.exp(-ENVELOPE_RATE * dt));
		// Snap to zero so a faded assist stops calling follow.
		if (!on && assist < 0.01f) assist = 0f;

		if (target != null && assist > 0.001f && dt > 0) {
			follow(player, target, mc.getTimer().getGameTimeDeltaPartialTick(true), dt);
		}

		lastYaw = player.getYRot();
		lastPitch = player.getXRot();
		haveLast = true;
	}

	private static void follow(LocalPlayer player, LivingEntity e, float partial, float dt) {
		int tier = Mth.clamp(HaloHud.tier(player), 1, 3);
		float rate = FOLLOW_RATE[tier];

		// Lead a fraction of the time-constant: long enough to cancel a strafing
		// target, short enough that we can't over-correct to where it stops.
		float lead = Math.min(MAX_LEAD, 20f / rate);
		Vec3 aim = e.getPosition(partial)
				.add(0, e.getBbHeight() * 0.5, 0)
				.add(velOf == e ? targetVel.scale(lead) : Vec3.ZERO);
		Vec3 to = aim.subtract(player.getEyePosition(partial));
		double flat = Math.sqrt(to.x * to.x + to.z * to.z);
		if (to.lengthSqr() < 1e-4) return;

		float wantYaw = (float) (Mth.atan2(to.z, to.x) * (180f / (float) Math.PI)) - 90f;
		float wantPitch = (float) -(Mth.atan2(to.y, flat) * (180f / (float) Math.PI));

		float offYaw = Mth.wrapDegrees(player.getYRot() - wantYaw);
		float offPitch = player.getXRot() - wantPitch;

		// Track exponentially, yielding to the hand.
		float k = (1f - (float) Math.exp(-rate * dt)) * assist * (1f - MOUSE_YIELD * mouse);
		float nYaw = offYaw * (1f - k);
		float nPitch = offPitch * (1f - k);

		// Outside a cone around the target (wider while the mouse moves), ease the
		// view back toward it, radially.
		float cone = 12.0f * (1f + mouse);
		float off = (float) Math.sqrt(nYaw * nYaw + nPitch * nPitch);
		if (off > cone) {
			float back = (off - cone) * (1f - (float) Math.exp(-CONE_RATE * dt)) * assist;
			// Both axes scale by the same factor so the pull back is along the line to the target,
			// not per axis.
			nYaw *= (off - back) / off;
			nPitch *= (off - back) / off;
		}

		turn(player, nYaw - offYaw, nPitch - offPitch);
	}

	/**
	 * Apply a rotation (degrees) to the player's view, clamping pitch and shifting
	 * the previous rotation along so the frame doesn't interpolate across the change.
	 */
	private static void turn(LocalPlayer player, float dYaw, float dPitch) {
		if (Math.abs(dYaw) < 1e-5f && Math.abs(dPitch) < 1e-5f) return;
		float pitch = Mth.clamp(player.getXRot() + dPitch, -90f, 90f);
		// The pitch actually applied after the clamp, so xRotO moves by the same amount as xRot.
		float appliedPitch = pitch - player.getXRot(); // clamp-aware
		player.setYRot(player.getYRot() + dYaw);
		player.setXRot(pitch);
		// Moving the previous rotation by the same amount keeps the frame's interpolation from
		// sweeping across the turn.
		player.yRotO += dYaw;
		player.xRotO = Mth.clamp(player.xRotO + appliedPitch, -90f, 90f);
	}

	private static LivingEntity pick(Minecraft mc, LocalPlayer player) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getViewVector(1f);
		Vec3 far = eye.add(look.scale(100.0));
		List<LivingEntity> near = mc.level.getEntitiesOfClass(
				LivingEntity.class,
				player.getBoundingBox().inflate(100.0),
				candidate -> HaloHud.scannable(player, candidate)
		);
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity e : near) {
			AABB box = e.getBoundingBox();
			Vec3 centre = box.getCenter();
			// Distance to the body's centre, not its nearest point.
			double dist = centre.distanceTo(eye);
			// Bodies past 100 blocks or at the eye itself are skipped; the box search reaches
			// further than 100 only at its corners.
			if (dist > 100.0 || dist < 1e-3) continue;

			final double score;
			if (HaloTargeting.clipBody(e, 0.5, eye, far).isPresent()) {
				// On-axis: the look ray hits the body, and distance is the only tiebreak.
				score = dist;
			} else {
				// Off-axis: scored by the angle off the crosshair, always behind any
				// on-axis body.
				double cos = centre.subtract(eye).normalize().dot(look);
				if (cos < HaloHud.CONE_COS) continue; // outside the cone
				// The 100 offset puts every off-axis body behind every on-axis one, whose score is
				// at most 100 blocks; the small distance term breaks ties between equal angles.
				score = 100d + Math.acos(Mth.clamp(cos, -1d, 1d)) + dist * 1e-3;
			}
			// Only bodies in line of sight can be picked.
			if (score < bestScore && inSight(mc, player, e)) {
				bestScore = score;
				best = e;
			}
		}
		return best;
	}

	// ---- the eye behind the lens ------------------------------------------------

	@SubscribeEvent
	public static void onFov(ViewportEvent.ComputeFov event) {
		if (zoom <= 0f && zoomO <= 0f) return;
		float t = zoom((float) event.getPartialTick());
		// Narrow the FOV toward the telescope's magnification.
		event.setFOV(event.getFOV() * Mth.lerp(t, 1f, 0.75f));
	}

	// ---- projection capture, for the bracket ------------------------------------

	@SubscribeEvent
	public static void onStage(RenderLevelStageEvent event) {
		// Only the matrices from this stage are kept; project uses the most recent capture.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
		PROJECTION.set(event.getProjectionMatrix());
		MODEL_VIEW.set(event.getModelViewMatrix());
		cameraPos = event.getCamera().getPosition();
		matrices = true;
	}

	/**
	 * Project a world point to GUI space, or null if it is behind the eye. The third
	 * value is the depth in front of the camera.
	 */
	public static float[] project(Vec3 world, int guiWidth, int guiHeight) {
		// Until a frame is captured there is nothing to project with.
		if (!matrices) return null;
		Vector4f v = new Vector4f(
				(float) (world.x - cameraPos.x),
				(float) (world.y - cameraPos.y),
				(float) (world.z - cameraPos.z),
				1f
		);
		MODEL_VIEW.transform(v);
		// Depth is taken before projection, as view space looks down negative z.
		float depth = -v.z;
		PROJECTION.transform(v);
		// A w at or below near zero means the point is behind the camera; dividing by it would
		// flip the point.
		if (v.w <= 1e-4f) return null;
		float nx = v.x / v.w;
		float ny = v.y / v.w;
		// GUI y grows downward, so NDC y is flipped.
		return new float[] { (nx + 1f) * 0.5f * guiWidth, (1f - ny) * 0.5f * guiHeight, depth };
	}

	// ---- teardown ---------------------------------------------------------------

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		target = null;
		locked = false;
		reply = null;
		// Both zoom values are cleared so onFov skips at once after logout.
		zoomO = 0f;
		zoom = 0f;
		wasHeld = false;
		blindTicks = 0;
		holdTicks = 0;
		matrices = false;
		mouse = 0f;
		assist = 0f;
		haveLast = false;
		velOf = null;
		targetVel = Vec3.ZERO;
		challenger = null;
		challengerTicks = 0;
	}

	/** Wire the client reply sinks (HaloNetwork stores function refs). */
	static void wire() {
		HaloNetwork.clientReceive = HaloLock::receive;
		HaloNetwork.clientLockBroken = HaloLock::serverBroke;
	}
}
