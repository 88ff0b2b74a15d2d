package com.melmelix.rider.moves.kit2;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.moves.RiderDamage;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.moves.RiderMove;
import com.melmelix.rider.moves.RiderMovesConfig;
import com.melmelix.rider.moves.Soulfire;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Vengeance Rush</b>. A short windup that faces the locked target, a dash
 * toward it (or straight ahead when nothing is locked), then one of two
 * endings &mdash; an {@link #UPPERCUT} that launches the target, or a
 * {@link #WHIFF} that leaves you recovering.
 */
public final class VengeanceRush extends RiderMove {

	/**
	 * Stage ids stored in the run's stage field; the two endings are distinct so recovering() can
	 * test either.
	 */
	public static final int WINDUP = 0, DASH = 1, UPPERCUT = 2, WHIFF = 3;

	/**
	 * Tick counts per stage: the windup lasts WINDUP_TICKS, an uppercut ends at HIT_TICKS and a
	 * whiff at WHIFF_TICKS, and both endings count as recovering from RECOVER_AT on.
	 */
	public static final int WINDUP_TICKS = 3, HIT_TICKS = 14, WHIFF_TICKS = 11, RECOVER_AT = 6;

	/** Fraction of the dash's horizontal momentum carried into the ending, and its cap. */
	public static final double CARRY = 0.6, CARRY_MAX = 1.2;

	public VengeanceRush() {
		super(GemAbility.VENGEANCE_RUSH);
	}

	@Override public int cooldown() { return RiderMovesConfig.cooldownScale(Kit2Config.get(Kit2Config.RUSH_COOLDOWN)); }

	@Override public boolean cancelsM1() { return true; }
	@Override public boolean usableMounted() { return false; }

	@Override
	public Run start(ServerPlayer p) {
		RushRun r = new RushRun(this, p);
		r.target = lock(p);
		r.origin = p.position();
		return r;
	}

	/**
	 * Picks the valid entity in range, inside the assist cone and in clear sight,
	 * that scores best on aim and distance. Returns {@code null} when none
	 * qualifies; the dash then goes straight ahead.
	 */
	static LivingEntity lock(ServerPlayer p) {
		double range = Kit2Config.get(Kit2Config.RUSH_RANGE);
		// The config holds a half-angle in degrees; comparing cosines avoids an acos per
		// candidate. For example 30 degrees gives a cosine of about 0.866.
		double cos = Math.cos(Math.toRadians(Kit2Config.get(Kit2Config.RUSH_LOCK_ANGLE)));
		Vec3 eye = p.getEyePosition();
		Vec3 look = p.getViewVector(1f);
		LivingEntity best = null;
		double bestScore = -1;
		for (LivingEntity e : p.serverLevel()
			.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(range + 1), candidate -> RiderDamage.valid(p, candidate))) {
			Vec3 mid = e.getBoundingBox().getCenter();
			Vec3 to = mid.subtract(eye);
			double dist = to.length();
			// Half the target's width is added so large entities lock at their edge; a near-zero
			// distance is skipped to avoid dividing by it.
			if (dist > range + e.getBbWidth() * 0.5 || dist < 0.001) continue;
			double c = to.scale(1 / dist).dot(look);
			// Outside the assist cone, or a block in the way.
			if (c < cos || p.serverLevel()
				.clip(new ClipContext(eye, mid, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
				.getType() != HitResult.Type.MISS) continue;
			// Aim counts double against distance: dead ahead at half range scores 2 - 0.5 = 1.5,
			// while a cosine of 0.9 at point-blank scores 1.8.
			double score = c * 2 - dist / range;
			if (score > bestScore) { bestScore = score; best = e; }
		}
		return best;
	}

	private static final class RushRun extends RiderMove.Run {
		Vec3 origin;
		/** Distance covered so far, summed per tick, the position last seen, and the entry speed from the windup. */
		double travelled, entry;
		Vec3 lastPos;
		/** The last dash velocity, kept so the ending can carry part of it. */
		Vec3 lunge = Vec3.ZERO;

		RushRun(RiderMove move, ServerPlayer p) {
			super(move, p);
		}

		@Override
		protected boolean tick() {
			ServerLevel level = level();
			p.resetFallDistance();
			switch (stage) {
				case WINDUP -> {
					// Entry speed: the fastest horizontal step seen during the windup.
					Vec3 run = new Vec3(p.getX() - p.xo, 0, p.getZ() - p.zo);
					// The squared length is compared with 9 so no square root is needed; a jump
					// larger than 3 blocks, such as a teleport, would otherwise become the entry
					// speed.
					entry = run.lengthSqr() > 9 ? entry : Math.max(entry, run.length()); // steps over 3 blocks/tick are ignored

					// Track a live lock during the windup.
					if (target != null && targetValid(Kit2Config.get(Kit2Config.RUSH_RANGE) + 4)) face(target.getBoundingBox().getCenter());
					if (stageAge >= WINDUP_TICKS) {
						stage(DASH);
						lastPos = p.position();
						RiderFx.sound(level, p.position(), Kit2.DASH.get(), 1.1f, 1f);
					}
				}
				case DASH -> { if (!dash()) return false; }
				// The tick that enters the uppercut always continues; after that the run ends at
				// HIT_TICKS.
				case UPPERCUT -> { if (stageAge == 0) return true; return stageAge < HIT_TICKS; }
				default -> { return stageAge < WHIFF_TICKS; }
			}
			return true;
		}

		private void face(Vec3 at) {
			Vec3 d = at.subtract(p.getEyePosition());
			yaw = (float) (Math.atan2(-d.x, d.z) * 180 / Math.PI);
			pitch = (float) (-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * 180 / Math.PI);
		}

		private boolean dash() {
			ServerLevel level = level();
			double range = Kit2Config.get(Kit2Config.RUSH_RANGE);
			// At least the configured speed, raised to the entry speed up to 2.5.
			double speed = Math.max(Kit2Config.get(Kit2Config.RUSH_SPEED), Math.min(entry, 2.5));
			// The dash allows range plus 6 before dropping the lock. Clearing target and syncing
			// tells clients that the lock is gone.
			boolean locked = target != null && targetValid(range + 6);
			if (!locked && target != null) { target = null; sync(); }

			// Progress is summed per tick, so a curved path counts in full.
			Vec3 pos = p.position();
			travelled += pos.distanceTo(lastPos);
			lastPos = pos;
			// Contact: finish with the uppercut.
			if (locked && p.getBoundingBox().inflate(0.9).intersects(target.getBoundingBox())) { uppercut(); return true; }

			// An unlocked rush strikes the first valid entity in its path.
			if (!locked) {
				LivingEntity in = blocker();
				if (in != null) { target = in; uppercut(); return true; }
			}

			// Whiff once the range is covered, the time budget runs out, or a wall
			// stops the dash after its first ticks.
			if (travelled >= range || stageAge > (int) Math.ceil(range / speed) + 4
					|| (stageAge > 2 && p.horizontalCollision)) { whiff(); return true; }

			Vec3 dir;
			if (locked) {
				// Aim low on the target's body and keep facing it.
				Vec3 aimAt = target.position().add(0, Math.min(target.getBbHeight() * 0.4, 1), 0);
				// The direction is measured from half a block above the feet, so the dash stays
				// low rather than aiming from the eyes.
				dir = aimAt.subtract(pos.add(0, 0.5, 0));
				face(target.getBoundingBox().getCenter());
			} else {
				// Pitch is clamped to plus or minus 35 degrees so an unlocked dash cannot drive
				// straight up or into the floor.
				dir = Vec3.directionFromRotation(Math.max(-35f, Math.min(35f, pitch)), yaw);
			}
			// This falls back to facing forward when the target sits exactly at the aim origin,
			// since normalizing a zero vector is undefined.
			if (dir.lengthSqr() < 1e-6) dir = fwd();
			dir = dir.normalize();

			// Ground contact gets a little rise; an airborne lunge does not.
			lunge = new Vec3(dir.x * speed, Math.max(-0.6, Math.min(0.6, dir.y * speed)) + (p.onGround() ? 0.12 : 0), dir.z * speed);
			drive(lunge);
			if (stageAge % 2 == 0) RiderFx.send(level, 4, p.getId(), pos.add(0, 0.8, 0), dir.scale(-0.1), 0.6f);
			return true;
		}

		/** The first valid entity just ahead of the rider. */
		private LivingEntity blocker() {
			AABB box = p.getBoundingBox().inflate(0.6).expandTowards(fwd().scale(0.8));
			for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, box, candidate -> RiderDamage.valid(p, candidate)))
				return e;
			return null;
		}

		private void uppercut() {
			ServerLevel level = level();
			stage(UPPERCUT);
			sync();
			LivingEntity t = target;
			Vec3 contact = t.position().add(0, Math.min(t.getBbHeight() * 0.45, 1.2), 0);
			// The contact point is kept on the run, capped at 1.2 above the feet for tall targets.
			point = contact;

			RiderDamage.hurt(p, t, Kit2Config.f(Kit2Config.RUSH_DAMAGE), true, GemAbility.VENGEANCE_RUSH);
			Soulfire.add(t, p, 1, false);

			// Damp the target's horizontal motion and cancel any fall, then launch it upward.
			double up = Kit2Config.get(Kit2Config.RUSH_LAUNCH);
			Vec3 tv = t.getDeltaMovement();
			// Downward speed is zeroed so the launch below is not cancelled by an existing fall.
			t.setDeltaMovement(tv.x * 0.2, Math.max(0, tv.y), tv.z * 0.2);
			RiderDamage.push(t, fwd().scale(0.18).add(0, up, 0));

			// Carry the rider on with part of the dash momentum and a small lift.
			drive(carry().add(0, 0.25, 0));

			RiderFx.send(level, 53, t.getId(), contact, new Vec3(0, 1, 0), 1f);
			RiderFx.send(level, 6, t.getId(), contact, new Vec3(0, 1, 0), 1.2f);
			RiderFx.send(level, 1, t.getId(), contact, RiderFx.YELLOW, 4f);
			RiderFx.shake(level, contact, 12, 8, 0.6f);
			RiderFx.sound(level, contact, Kit2.UPPERCUT.get(), 1.5f, 0.95f + level.random.nextFloat() * 0.1f);
		}

		/** Part of the dash's horizontal momentum, capped. */
		private Vec3 carry() {
			Vec3 h = new Vec3(lunge.x, 0, lunge.z).scale(CARRY);
			// The horizontal speed is scaled by 0.6 and capped at 1.2. A lunge of 2.5 carries 1.5,
			// which is capped to 1.2.
			return h.length() > CARRY_MAX ? h.normalize().scale(CARRY_MAX) : h;
		}

		private void whiff() {
			stage(WHIFF);
			Vec3 v = p.getDeltaMovement();
			// Carry part of the dash momentum, keep half of any upward speed, plus a small lift.
			drive(carry().add(0, Math.max(0, v.y) * 0.5 + 0.12, 0));
			RiderFx.send(level(), 6, p.getId(), at(0.9, 1.6, 0), new Vec3(0, 1, 0), 0.6f);
			RiderFx.sound(level(), p.position(), Kit2.DASH.get(), 0.6f, 1.3f);
		}

		@Override
		protected boolean recovering() {
			// The endings become recovering only from tick RECOVER_AT, so the early ticks of the
			// hit stay committed.
			return (stage == UPPERCUT || stage == WHIFF) && stageAge >= RECOVER_AT;
		}
	}
}
