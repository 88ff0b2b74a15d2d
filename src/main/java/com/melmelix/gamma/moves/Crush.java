package com.melmelix.gamma.moves;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.BruteSockets;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.kolkata.LabSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * <b>Crushing Grip</b>: the brute seizes a reachable target (or lunges at one
 * inside its look cone), squeezes it on the clip's impact frames, and either
 * throws it as a finisher, tosses it with a charged throw, or loses it when
 * the victim's struggle meter fills.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Crush
{
	private Crush() {}

	/** The hand&rsquo;s reach for Crush, in blocks. */
	static final double REACH = 4.0;

	/**
	 * Registers the Crush ability: a press first offers the grab to
	 * {@link BeastGrip}, then seizes a reachable target or lunges at one.
	 */
	static void register()
	{
		ServerAbilities.register(GemAbility.GAMMA_CRUSH, new AbilityHandler()
		{
			@Override
			public boolean press(ServerPlayer player)
			{
				if (!GammaMoves.free(player)) return false;
				if (BeastGrip.tryStart(player, GemAbility.GAMMA_CRUSH)) return true;
				LivingEntity target = PunyGod.reachable(player, REACH, true);
				boolean lunge = false;
				if (target == null)
				{
					// Nothing in reach: lunge at the best target inside the cone.
					target = lungeTarget(player);
					lunge = target != null;
				}
				if (target == null)
				{
					// The second call, without the flag, is made only for its side effects on a
					// miss; its result is ignored.
					PunyGod.reachable(player, REACH);
					return false;
				}
				Squeeze squeeze = new Squeeze(target);
				squeeze.lunge = lunge;
				GammaMoves.start(player, squeeze);
				return true;
			}

			@Override
			public int state(ServerPlayer player)
			{
				return GammaMoves.running(player) instanceof Squeeze ? 1 : 0;
			}
		});
	}

	/**
	 * The best grabbable target inside the look cone, scored on distance and
	 * how close to the centre of the view it sits.
	 */
	static LivingEntity lungeTarget(ServerPlayer p)
	{
		double reach = LUNGE * GammaMoves.size(p);
		Vec3 eye = p.getEyePosition();
		Vec3 look = p.getLookAngle();
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
				p.getBoundingBox().inflate(reach + 1.0)))
		{
			if (!GammaMoves.hittable(p, e) || Hurtle.flying(e)) continue;
			if (!GammaMoves.grabbable(p, e)) continue;
			if (PunyGod.underSurface(p, e) || !PunyGod.clearSight(p, e)) continue;
			Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
			double d = to.length();
			// Targets almost at the eye are skipped so the division below can't blow up.
			if (d > reach || d < 0.001) continue;
			double dot = to.scale(1.0 / d).dot(look);
			if (dot < LUNGE_CONE) continue;
			// Distance dominates, and a target straight ahead (dot 1) counts at d, while one at
			// the cone edge (dot 0.82) counts at about 1.18 d.
			double score = d * (2.0 - dot);   // nearness, lightly favouring centre
			if (score < bestScore) { bestScore = score; best = e; }
		}
		return best;
	}

	/** Base damage of one squeeze. */
	static final float SQUEEZE = 60f;
	/** Extra damage fraction for each consecutive squeeze. */
	static final float SQUEEZE_GROWTH = 0.12f;
	/** Below this fraction of health, the finisher throw follows. */
	static final float LAST_BIT = 0.15f;
	static final float THROW_IMPACT = 40f;
	/** Launch speed of the finisher throw. */
	static final double THROW_SPEED = 2.6;
	/** Struggle meter needed to break free. */
	static final float BREAK = 40f;
	/** Struggle meter needed to break free from an apex brute. */
	static final float APEX_BREAK = 90f;
	/** Least meter a blow from the victim adds. */
	static final float MIN_HIT = 3f;
	/** Longest a squeeze lasts without a charge, in ticks. */
	static final int MAX_TICKS = 600;
	static final int HAND = 0;

	static final class Squeeze implements GammaMoves.Move
	{
		final LivingEntity victim;
		boolean lunge;             // still closing the distance
		int lungeT;
		int t;
		int squeezes;            // consecutive squeezes: each harder than the last
		float meter;
		boolean brokeOut;
		int throwT = -1;         // finisher throw: -1 idle, then ticks into the clip
		boolean thrown;            // victim already hurled
		int chargeT = -1;        // charged toss: -1 idle, then ticks of hold
		int tossT = -1;          // the toss clip after release
		float tossCharge;          // 0..1, fixed at the release
		boolean tossed;
		boolean fullCued;

		Squeeze(LivingEntity victim) { this.victim = victim; }

		public GemAbility ability() { return GemAbility.GAMMA_CRUSH; }

		float limit(ServerPlayer p) { return GammaMoves.apex(p) ? APEX_BREAK : BREAK; }

		/**
		 * Drives the brute at the victim. True while closing or on arrival
		 * (which clears {@link #lunge}); false once the lunge fails.
		 */
		private boolean lunging(ServerPlayer p, ServerLevel level)
		{
			// Any of these ends the lunge, including a victim that another grip has taken while
			// the brute was closing in.
			if (!victim.isAlive() || victim.isRemoved() || victim.level() != level
				|| Grip.held(victim) || !GammaMoves.grabbable(p, victim)) return false;
			if (lungeT == 0)
			{
				GammaActions.play(p, BruteAction.MASS_PUNCH_DASH, 0.6f);
				GammaMoves.sound(level, p.position(), SoundEvents.RAVAGER_ATTACK, 1.3f, 0.6f);
				GammaMoves.sound(level, p.position(), SoundEvents.WIND_CHARGE_BURST, 1.2f, 0.7f);
				level.sendParticles(ParticleTypes.GUST_EMITTER_SMALL,
					p.getX(), p.getY() + 0.3, p.getZ(), 1, 0, 0, 0, 0);
			}
			lungeT++;
			Vec3 to = victim.getBoundingBox().getCenter()
				.subtract(p.position().add(0, p.getBbHeight() * 0.5, 0));
			double d = to.length();
			// The catch distance is measured from the brute's mid-height to the victim's centre
			// and widens with both bodies, so a larger brute or a wider victim is caught sooner.
			double reach = 3.0 * GammaMoves.size(p) + victim.getBbWidth() * 0.5;
			if (d <= reach)
			{
				lunge = false;
				p.setDeltaMovement(Vec3.ZERO);
				p.hurtMarked = true;
				return true;   // caught: freeze and grip
			}
			// A wall stops the lunge after its first ticks.
			if (lungeT <= LUNGE_TICKS && (lungeT <= 2 || !p.horizontalCollision))
			{
				// Speed tapers as the gap closes: with reach 3 and d 5, d - 2.4 gives 2.6, which
				// is capped at 1.5 (2.1 for apex); it never drops below 0.6 so the last ticks
				// still make progress.
				double speed = Math.min(GammaMoves.apex(p) ? APEX_LUNGE_SPEED : LUNGE_SPEED,
					Math.max(0.6, d - reach * 0.8));
				// Scaling by speed / d turns the offset into a unit direction times speed; d is
				// never zero here because d <= reach returned first.
				p.setDeltaMovement(to.scale(speed / d));
				p.hurtMarked = true;
				p.resetFallDistance();
				Vec3 c = p.position().add(0, p.getBbHeight() * 0.5, 0);
				level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 5, 0.5, 0.6, 0.5, 0.02);
				return true;
			}
			p.setDeltaMovement(Vec3.ZERO);
			p.hurtMarked = true;
			return false;
		}

		public boolean tick(ServerPlayer p)
		{
			ServerLevel level = p.serverLevel();

			if (lunge)
			{
				// A failed lunge ends the move before t advances, so the grip never starts and
				// end() sees t == 0, which is what lets it stop the dash clip.
				if (!lunging(p, level)) return true;
				// Arrival clears lunge inside lunging(), so the grip begins on this same tick;
				// otherwise the move waits and t stays at zero.
				if (lunge) return false;   // still closing
			}

			t++;
			GammaMoves.plunge(p);
			if (t == 1)
			{
				// The victim may have died or been taken by another grip during the lunge; the
				// move then ends without a grab.
				if (!victim.isAlive() || Grip.held(victim)) return true;
				Grip.take(p, victim, 6);
				GammaActions.play(p, BruteAction.CRUSH_ONE_HAND, 0.3f);
				GammaMoves.sound(level, victim.position(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.4f, 0.5f);
				GammaMoves.sound(level, p.position(), SoundEvents.RAVAGER_ROAR, 1.2f, 0.8f);
				if (victim instanceof ServerPlayer sp)
				{
					ScreenFx.shake(sp, 8, 0.6f);
					sp.displayClientMessage(Component.translatable("message.melmelix.gamma.crush_caught")
						.withStyle(ChatFormatting.RED), true);
				}
			}
			GammaMoves.root(p, 0.9);

			// Only one of the finisher throw, the toss and the charge runs at a time, in this
			// priority; each takes over the whole tick from the squeeze.
			if (throwT >= 0) return throwing(p, level);
			if (tossT >= 0) return tossing(p, level);
			if (chargeT >= 0)
			{
				if (!charging(p, level)) { if (!victim.isAlive()) finished(p, level); return true; }
				// Once charging() hits the hold cap it starts the toss, and that tick skips the
				// struggle so the toss clip begins cleanly.
				return tossT >= 0 ? false : struggle(p, level);
			}

			// The victim follows the hand through the squeeze clip.
			float before = GammaMoves.actionTicks(p) - 1f;
			float now = GammaMoves.actionTicks(p);
			if (!Grip.follow(p, BruteAction.CRUSH_ONE_HAND, now, HAND, 0.55)) { if (!victim.isAlive()) finished(p, level); return true; }

			// A squeeze lands on the clip's impact frames.
			if (BruteSockets.impact(BruteAction.CRUSH_ONE_HAND.ordinal(), before, now) > 0f)
			{
				// A squeeze that would kill is not dealt; the finisher throw takes its place.
				if (squeeze(p, level)) { startThrow(p, level); return false; }
				if (!victim.isAlive()) { finished(p, level); return true; }
				// Story bosses are never thrown as a finisher.
				if (!GammaMoves.storyBoss(victim) && victim.getHealth() <= victim.getMaxHealth() * LAST_BIT)
				{
					startThrow(p, level);
					return false;
				}
			}
			return struggle(p, level);
		}

		/**
		 * Struggle shared by the squeeze and the charge: non-player victims
		 * fill the meter on their own, the bars update every fourth tick, and
		 * the move ends on a break-out, on sneak, or at the time limit.
		 */
		private boolean struggle(ServerPlayer p, ServerLevel level)
		{
			if (!(victim instanceof ServerPlayer) && level.random.nextFloat() < 0.5f)
			{
				meter += level.random.nextFloat() * 0.6f;
				if (level.random.nextFloat() < 0.08f) GammaMoves.sound(
					level, victim.position(), SoundEvents.PLAYER_ATTACK_WEAK, 0.8f, 0.7f);
			}
			// Bars are hidden during the finisher throw so the throw's messages aren't
			// overwritten.
			if (t % 4 == 0 && throwT < 0) bars(p);
			if (meter >= limit(p)) { breakOut(p, level); return true; }
			// Sneak lets go after the first ticks.
			return p.isShiftKeyDown() && t > 10 || t >= MAX_TICKS && chargeT < 0;
		}

		/** Toss key input: start the charge, release it, or cancel it. */
		void input(ServerPlayer p, int state)
		{
			// Toss input is refused during a throw, a toss, a lunge or on a story boss; resync
			// sends the client back to the actual clip.
			if (throwT >= 0 || tossT >= 0 || !victim.isAlive() || lunge
				|| GammaMoves.storyBoss(victim))
			{ GammaActions.resync(p); return; }
			ServerLevel level = p.serverLevel();

			if (state == Crush.TOSS_START)
			{
				// A charge can begin only after the grip has held for more than four ticks.
				if (chargeT < 0 && t > 4)
				{
					chargeT = 0; fullCued = false;
					GammaActions.play(p, BruteAction.CRUSH_TOSS_CHARGE, 0f);
					GammaMoves.sound(level, p.getEyePosition(), SoundEvents.WARDEN_SONIC_CHARGE, 1.1f, 0.55f);
					GammaMoves.sound(level, p.getEyePosition(), SoundEvents.RAVAGER_ATTACK, 1.2f, 0.55f);
				}
				else GammaActions.resync(p);
			}
			else if (state == Crush.TOSS_RELEASE)
			{
				if (chargeT >= 0) startToss(p, level);
				else GammaActions.resync(p);
			}
			else if (state == Crush.TOSS_CANCEL)
			{
				if (chargeT >= 0)
				{
					chargeT = -1;
					// Back to the squeeze clip at the squeeze's intensity.
					GammaActions.play(p, BruteAction.CRUSH_ONE_HAND,
						Math.min(1f, 0.3f + squeezes * 0.15f));
				}
			}
		}

		/**
		 * World-space offset for the victim during the charge: the clip's
		 * reach vector scaled by how far the charge is past its midpoint.
		 */
		private Vec3 reach(ServerPlayer p, float charge)
		{
			float[] r = BruteSockets.CRUSH_TOSS_CHARGE_REACH;
			// At charge 0.5 the offset is zero; below that the victim is pulled the opposite way,
			// and at full charge it sits half the reach vector out.
			float k = charge - 0.5f;
			float[] w = BruteSockets.toWorld(new float[] {
				r[0] * k, r[1] * k, r[2] * k }, p.yBodyRot, GammaMoves.size(p));
			return new Vec3(w[0], w[1], w[2]);
		}

		/** One tick of the charge hold. False if the grip is lost. */
		private boolean charging(ServerPlayer p, ServerLevel level)
		{
			chargeT++;
			float c = tossCharge(chargeT);
			p.setYBodyRot(p.getYRot());
			GammaActions.play(p, BruteAction.CRUSH_TOSS_CHARGE, c);
			if (!Grip.follow(p, BruteAction.CRUSH_TOSS_CHARGE, GammaMoves.actionTicks(p),
				HAND, 0.55, reach(p, c))) return false;
			// A rising creak while charging, and a cue once full.
			if (chargeT % 8 == 0 && c < 1f) GammaMoves.sound(level,
				p.getEyePosition(), SoundEvents.RAVAGER_STEP, 0.7f, 0.5f + 0.5f * c);
			if (c >= 1f && !fullCued)
			{
				fullCued = true;
				GammaMoves.sound(level, p.getEyePosition(), SoundEvents.RAVAGER_ROAR, 1.5f, 0.75f);
				GammaMoves.sound(level, p.getEyePosition(), SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.5f);
				ScreenFx.shake(p, 5, 0.25f);
			}
			// Past TOSS_MAX_HOLD (200 ticks, well after the 36 needed for full charge) the toss
			// fires on its own.
			if (chargeT >= TOSS_MAX_HOLD) startToss(p, level);
			return true;
		}

		/** Fixes the charge and plays the toss clip. */
		private void startToss(ServerPlayer p, ServerLevel level)
		{
			// The charge is read before chargeT is reset, because tossCharge(-1) would clamp to
			// zero.
			tossCharge = tossCharge(chargeT);
			chargeT = -1;
			tossT = 0;
			p.setYBodyRot(p.getYRot());
			GammaActions.play(p, BruteAction.CRUSH_TOSS, tossCharge);
			GammaMoves.sound(level, p.getEyePosition(), SoundEvents.RAVAGER_ROAR,
				1.2f + 0.6f * tossCharge, 0.85f - 0.25f * tossCharge);
		}

		/** The toss clip: release the victim on its impact frame, end after the clip. */
		private boolean tossing(ServerPlayer p, ServerLevel level)
		{
			float before = tossT;
			float now = ++tossT;
			if (!tossed)
			{
				p.setYBodyRot(p.getYRot());
				if (!Grip.follow(p, BruteAction.CRUSH_TOSS, now, HAND, 0.55)) { if (!victim.isAlive()) finished(p, level); return true; }
				// The victim is let go as the clip crosses frame 6; the move then runs on to frame
				// 18 so the clip can finish.
				if (GammaMoves.crossed(before, now, 6f)) tossHurl(p, level);
			}
			return tossed && now >= 18f;
		}

		/**
		 * Releases the victim: below {@link #SHOVE} (and not lethal) it is a
		 * short shove with a hit, otherwise a charge-scaled throw.
		 */
		private void tossHurl(ServerPlayer p, ServerLevel level)
		{
			tossed = true;
			float c = tossCharge;
			// A victim already at or below 15% health is always launched, never just shoved, and
			// the launch is flagged lethal.
			boolean lethal = victim.getHealth() <= victim.getMaxHealth() * LAST_BIT;
			Vec3 look = p.getLookAngle();
			boolean apex = GammaMoves.apex(p);
			Vec3 at = victim.position().add(0, victim.getBbHeight() * 0.5, 0);

			// Below the SHOVE charge (0.12, about 4 ticks of hold) the victim is given a short
			// push and a 12-point hit, with no flight.
			if (c < SHOVE && !lethal)
			{
				LivingEntity shoved = Grip.release(p, Crush.shoveVelocity(look));
				if (shoved != null && GammaMoves.hittable(p, shoved))
					GammaMoves.hit(p, shoved, GammaMoves.damage(p, 12f));
				GammaMoves.sound(level, at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.6f, 0.6f);
				GammaMoves.sound(level, at, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2f, 0.6f);
				level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z,
					10, 0.3, 0.3, 0.3, 0.05);
				return;
			}

			LivingEntity v = Grip.release(p, Vec3.ZERO);
			if (v == null) return;   // nothing left to throw
			Vec3 vel = Crush.tossVelocity(look, c, apex);
			int ticks = Crush.tossTicks(c);
			Hurtle.launch(p, v, vel, ticks,
				GammaMoves.damage(p, 10f + 15f * c),
				GammaMoves.damage(p, 15f + 25f * c),
				GammaMoves.damage(p, 40f * (0.35f + 0.9f * c)),
				lethal);
			MovesNet.toss(level, v, c, ticks);
			// Gusts and dust scaled by the charge.
			level.sendParticles(ParticleTypes.GUST_EMITTER_SMALL, at.x, at.y, at.z, 1, 0, 0, 0, 0);
			if (c > 0.6f) level.sendParticles(ParticleTypes.GUST_EMITTER_LARGE, at.x, at.y, at.z, 1, 0, 0, 0, 0);
			level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z,
				16 + Math.round(24 * c), 0.4, 0.4, 0.4, 0.08 + 0.15 * c);
			GammaMoves.sound(level, at, SoundEvents.PLAYER_ATTACK_SWEEP, 2f, 0.4f);
			GammaMoves.sound(level, at, SoundEvents.WIND_CHARGE_BURST, 1.4f + 0.8f * c, 0.65f - 0.2f * c);
			GammaMoves.sound(level, at, SoundEvents.MACE_SMASH_AIR, 1.5f, 0.55f);
			GammaMoves.sound(level, p.getEyePosition(), SoundEvents.IRON_GOLEM_ATTACK, 1.6f, 0.5f);
			// A strong charge adds the roar.
			if (c > 0.6f) GammaMoves.sound(level, p.getEyePosition(), LabSounds.ROAR.get(), 1.4f, 0.95f);
			GammaMoves.shake(level, at, 16 + 16.0 * c, 6 + Math.round(6 * c), 0.25f + 0.3f * c, p, 0.15f + 0.25f * c);
			if (v instanceof ServerPlayer rider)
			{
				ScreenFx.shake(rider, 12, 0.6f + 0.6f * c);
				MovesNet.impact(rider, 0.3f + 0.5f * c);
			}
		}

		/** One squeeze. True if it would be lethal, in which case the victim is thrown instead. */
		private boolean squeeze(ServerPlayer p, ServerLevel level)
		{
			squeezes++;
			GammaActions.intensity(p, Math.min(1f, 0.3f + squeezes * 0.15f));
			// Each squeeze in a row deals 12% more than the base: the third deals 60 × 1.24 = 74.4
			// before scaling by the brute's damage.
			float dmg = GammaMoves.damage(p, SQUEEZE) * (1f + SQUEEZE_GROWTH * (squeezes - 1));
			// Story bosses are squeezed regardless.
			if (dmg >= victim.getHealth() + victim.getAbsorptionAmount()
				&& !GammaMoves.storyBoss(victim)) return true;
			GammaMoves.hit(p, victim, dmg);

			Vec3 c = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
			level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, c.x, c.y, c.z,
				8, 0.3, 0.3, 0.3, 0.2);
			level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z,
				14, 0.35, 0.35, 0.35, 0.3);
			GammaMoves.sound(level, c, SoundEvents.SKELETON_HURT, 1.4f, 0.45f);
			GammaMoves.sound(level, c, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 1f, 0.5f);
			GammaMoves.sound(level, c, SoundEvents.WARDEN_ATTACK_IMPACT, 1.2f, 0.8f);
			GammaMoves.sound(level, p.getEyePosition(), SoundEvents.RAVAGER_STUNNED, 0.9f, 0.5f);
			GammaMoves.shake(level, c, 10, 6, 0.3f, p, 0.15f);
			if (victim instanceof ServerPlayer sp)
			{
				// Red flash and a hard shake for a squeezed player.
				ScreenFx.flash(sp, 0x8A0000, 6);
				ScreenFx.shake(sp, 10, 0.9f);
				MovesNet.impact(sp, 0.45f);
			}
			return false;
		}

		/** Starts the finisher throw. */
		private void startThrow(ServerPlayer p, ServerLevel level)
		{
			throwT = 0;
			GammaActions.play(p, BruteAction.HURL_PLAYERS, 1f);
			GammaMoves.sound(level, p.getEyePosition(), SoundEvents.RAVAGER_ROAR, 1.8f, 0.55f);
			GammaMoves.sound(level, p.getEyePosition(), LabSounds.ROAR.get(), 1.4f, 0.9f);
			if (victim instanceof ServerPlayer sp) ScreenFx.shake(sp, 10, 0.8f);
		}

		private boolean throwing(ServerPlayer p, ServerLevel level)
		{
			// The victim is released on the clip's release frame; the move ends with the clip.
			float before = throwT;
			float now = ++throwT;
			if (!thrown)
			{
				if (!Grip.follow(p, BruteAction.HURL_PLAYERS, now, HAND, 0.55)) { if (!victim.isAlive()) finished(p, level); return true; }
				// Frame 21 of the throw clip is the release; the move still runs to the end of the
				// clip.
				if (GammaMoves.crossed(before, now, 21f)) hurl(p, level);
			}
			return now >= GammaActions.length(BruteAction.HURL_PLAYERS);
		}

		/** The finisher launch, aimed along the look at the moment of release. */
		private void hurl(ServerPlayer p, ServerLevel level)
		{
			thrown = true;
			Vec3 look = p.getLookAngle();
			// Vertical aim is limited to -0.6..0.5 so a throw straight down or straight up becomes
			// a slanted one.
			Vec3 dir = new Vec3(look.x, Mth.clamp(look.y, -0.6, 0.5), look.z);
			// A look that is almost zero after clamping falls back to the brute's facing.
			dir = dir.lengthSqr() < 1e-4 ? GammaMoves.facing(p) : dir.normalize();
			LivingEntity v = Grip.release(p, Vec3.ZERO);
			if (v == null) return;
			double speed = THROW_SPEED * (GammaMoves.apex(p) ? 1.3 : 1.0);
			Hurtle.launch(p, v, dir.scale(speed).add(0, 0.25, 0), 40,
				GammaMoves.damage(p, 20f), GammaMoves.damage(p, 30f),
				GammaMoves.damage(p, 40f), true);

			Vec3 c = v.position().add(0, v.getBbHeight() * 0.5, 0);
			level.sendParticles(ParticleTypes.GUST_EMITTER_SMALL, c.x, c.y, c.z, 1, 0, 0, 0, 0);
			GammaMoves.sound(level, c, SoundEvents.PLAYER_ATTACK_SWEEP, 1.8f, 0.45f);
			GammaMoves.sound(level, c, SoundEvents.WIND_CHARGE_BURST, 1.5f, 0.6f);
			GammaMoves.shake(level, c, 18, 8, 0.4f, p, 0.25f);
		}

		private void bars(ServerPlayer p)
		{
			// k is the share of the break meter filled; the brute's bar shows what is left, 1 - k.
			float k = Mth.clamp(meter / limit(p), 0f, 1f);
			// The victim sees the break meter fill.
			if (victim instanceof ServerPlayer sp)
				sp.displayClientMessage(Component.translatable("message.melmelix.gamma.crush_break")
					.withStyle(ChatFormatting.GOLD).append(" ")
						.append(bar(k, ChatFormatting.YELLOW)), true);
			// The brute sees the grip drain.
			p.displayClientMessage(Component.translatable("message.melmelix.gamma.crush_grip")
				.withStyle(ChatFormatting.GREEN).append(" ")
					.append(bar(1f - k, ChatFormatting.GREEN)), true);
		}

		private void breakOut(ServerPlayer p, ServerLevel level)
		{
			brokeOut = true;
			Vec3 away = victim.position().subtract(p.position());
			away = new Vec3(away.x, 0, away.z);
			// Victim and brute in the same spot have no direction between them, so the brute's
			// facing is used.
			away = away.lengthSqr() < 1e-3 ? GammaMoves.facing(p) : away.normalize();
			Grip.release(p, away.scale(1.1).add(0, 0.45, 0));
			Vec3 c = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
			level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 1, 0, 0, 0, 0);
			level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 20, 0.5, 0.5, 0.5, 0.1);
			GammaMoves.sound(level, c, SoundEvents.SHIELD_BLOCK, 1.5f, 0.6f);
			GammaMoves.sound(level, p.getEyePosition(), SoundEvents.RAVAGER_HURT, 1.5f, 0.6f);
			// The brute recoils half as hard in the opposite direction to the victim.
			p.setDeltaMovement(away.scale(-0.5).add(0, 0.1, 0));
			p.hurtMarked = true;
			ScreenFx.shake(p, 10, 0.6f);
			if (victim instanceof ServerPlayer sp)
				sp.displayClientMessage(Component.translatable("message.melmelix.gamma.crush_free")
					.withStyle(ChatFormatting.GREEN), true);
			p.displayClientMessage(Component.translatable("message.melmelix.gamma.crush_escaped")
				.withStyle(ChatFormatting.RED), true);
		}

		private void finished(ServerPlayer p, ServerLevel level)
		{
			Vec3 c = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
			level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 30, 0.4, 0.4, 0.4, 0.5);
			level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 14, 0.3, 0.3, 0.3, 0.05);
			GammaMoves.sound(level, c, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, 1.4f, 0.6f);
			GammaMoves.sound(level, p.getEyePosition(), SoundEvents.RAVAGER_ROAR, 1.6f, 0.6f);
		}

		void struck(float amount)
		{
			// Every blow counts for at least MIN_HIT, so even weak hits fill the meter.
			meter += Math.max(MIN_HIT, amount);
		}

		public void end(ServerPlayer p, boolean interrupted)
		{
			GammaMoves.root(p, 0);
			// A victim still held when the move ends (sneak, time limit, interruption) is dropped
			// with a light push forward.
			if (Grip.victim(p) != null)
				Grip.release(p, GammaMoves.facing(p).scale(0.4).add(0, 0.2, 0));
			// Stop any Crush clip that is still playing.
			BruteAction a = GammaActions.current(p);
			if (a == BruteAction.CRUSH_ONE_HAND || a == BruteAction.HURL_PLAYERS
				|| a == BruteAction.CRUSH_TOSS_CHARGE || a == BruteAction.CRUSH_TOSS
				|| (a == BruteAction.MASS_PUNCH_DASH && t == 0))
				GammaActions.stop(p);
		}
	}

	// ==================================================================
	//  THE CHARGED THROW
	// ==================================================================

	/** Toss key states. */
	public static final int TOSS_START = 0;
	public static final int TOSS_RELEASE = 1;
	public static final int TOSS_CANCEL = 2;
	/** Ticks of hold to reach full charge. */
	public static final int TOSS_CHARGE_TICKS = 36;
	/** Hold cap: the toss fires on its own past this. */
	public static final int TOSS_MAX_HOLD = 200;
	/** Below this charge the toss is only a shove. */
	public static final float SHOVE = 0.12f;
	/** Launch speed at no charge, and at full charge (blocks/tick). */
	static final double TOSS_MIN_SPEED = 0.75, TOSS_MAX_SPEED = 3.3;
	/** Loft added at no charge, and at full charge. */
	static final double TOSS_LOFT_MIN = 0.08, TOSS_LOFT_MAX = 0.38;
	static final int TOSS_AFTER = 12;

	/** Lunge range in blocks, scaled by the brute's size. */
	static final double LUNGE = 11.0;
	/** Least look alignment (dot product) for a lunge target. */
	static final double LUNGE_CONE = 0.82;
	/** Lunge closing speed (blocks/tick), normal and apex. */
	static final double LUNGE_SPEED = 1.5;
	static final double APEX_LUNGE_SPEED = 2.1;
	/** Lunge time limit, in ticks. */
	static final int LUNGE_TICKS = 14;

	/** How far the charge has wound up, in 0..1, from the hold time. */
	public static float tossCharge(int heldTicks)
	{
		// Linear over 36 ticks: 18 ticks of hold give 0.5, and 36 or more give 1.
		return Mth.clamp(heldTicks / (float) TOSS_CHARGE_TICKS, 0f, 1f);
	}

	/**
	 * Launch velocity, charge-weighted: both the loft and the speed grow with
	 * the charge, and apex brutes throw faster.
	 */
	public static Vec3 tossVelocity(Vec3 look, float charge, boolean apex)
	{
		float c = Mth.clamp(charge, 0f, 1f);
		Vec3 d = new Vec3(look.x, Mth.clamp(look.y, -0.6, 0.6), look.z);
		d = d.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : d.normalize();
		// Loft is added to the unit direction before normalising again, so it tilts the aim upward
		// without changing the speed.
		d = d.add(0, Mth.lerp(c, TOSS_LOFT_MIN, TOSS_LOFT_MAX), 0).normalize();
		// The exponent 1.15 makes low charges a little weaker than linear: c = 0.5 gives about
		// 0.45 of the range, roughly 1.9 blocks/tick.
		double speed = Mth.lerp(Math.pow(c, 1.15), TOSS_MIN_SPEED, TOSS_MAX_SPEED)
			* (apex ? 1.3 : 1.0);
		return d.scale(speed);
	}

	/** The shove (below {@link #SHOVE}): a short horizontal push with a small lift. */
	public static Vec3 shoveVelocity(Vec3 look)
	{
		Vec3 h = new Vec3(look.x, 0, look.z);
		h = h.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : h.normalize();
		return h.scale(0.85).add(0, 0.35, 0);
	}

	/** How long the thrown body flies, in ticks, growing with the charge. */
	public static int tossTicks(float charge)
	{
		// Flight runs from 30 ticks at no charge to 100 at full charge; c = 0.5 gives 65.
		return 30 + Math.round(70f * Mth.clamp(charge, 0f, 1f));
	}

	/**
	 * Launch point of the toss in world space: the toss clip's socket,
	 * with a fixed model-space fallback when the socket is missing.
	 */
	public static Vec3 tossStart(Player brute, float yaw, float height)
	{
		float[] s = BruteSockets.socket(BruteAction.CRUSH_TOSS.ordinal(), 6f, 0);
		if (s == null) s = new float[] {-0.45f, 4.0f, 2.9f};   // model-space fallback
		float[] w = BruteSockets.toWorld(s, yaw, GammaMoves.size(brute));
		// The launch point is lowered by 55% of the body height, so the body's middle rather than
		// its feet sits at the socket.
		return brute.position().add(w[0], w[1] - height * 0.55, w[2]);
	}

	/**
	 * The predicted flight path, sampled per tick: simple drag and gravity for
	 * a shove, {@link Hurtle#drift} otherwise, stopping once the body slows
	 * down.
	 */
	public static List<Vec3> tossPath(Vec3 start, Vec3 vel, boolean shove, int max)
	{
		List<Vec3> out = new ArrayList<>();
		Vec3 p = start, v = vel;
		out.add(p);
		for (int t = 1; t <= max; t++)
		{
			p = p.add(v);
			out.add(p);
			if (shove)
			{
				// Shove flight steps like plain ground movement: 0.91 horizontal drag, 0.08
				// gravity, then 0.98 vertical drag.
				v = new Vec3(v.x * 0.91, (v.y - 0.08) * 0.98, v.z * 0.91);
			}
			else
			{
				v = Hurtle.drift(v, t);
				// A thrown body's path is cut off once its speed drops below 0.45 blocks per tick.
				if (v.length() < 0.45) break;
			}
		}
		return out;
	}

	/** Route the toss key to the running squeeze, if any. */
	static void toss(ServerPlayer p, int state)
	{
		if (GammaMoves.running(p) instanceof Squeeze s) s.input(p, state);
	}

	// ==================================================================
	//  THE BAR
	// ==================================================================

	private static MutableComponent bar(float k, ChatFormatting colour)
	{
		// The bar is always ten segments: k = 0.34 rounds to 3 coloured and 7 grey.
		int n = Math.round(Mth.clamp(k, 0f, 1f) * 10f);
		return Component.literal("|".repeat(n)).withStyle(colour)
			.append(Component.literal("|".repeat(10 - n)).withStyle(ChatFormatting.DARK_GRAY));
	}

	// ==================================================================
	//  WHAT GETS THROUGH
	// ==================================================================

	@SubscribeEvent(receiveCanceled = true)
	public static void onIncoming(LivingIncomingDamageEvent event)
	{
		// This runs for cancelled damage too, so a victim's blows fill the meter even when the
		// brute takes no damage from them.
		if (!(event.getEntity() instanceof ServerPlayer holder)) return;
		if (!(event.getSource().getEntity() instanceof LivingEntity by)) return;
		if (GammaMoves.running(holder) instanceof Squeeze s && s.victim == by)
		{
			s.struck(event.getAmount());
			if (by instanceof ServerPlayer sp)
			{
				// A captive player's blows get their own impact sound and shake.
				GammaMoves.sound(holder.serverLevel(), holder.getEyePosition(),
					SoundEvents.PLAYER_ATTACK_STRONG, 0.8f, 0.6f);
				ScreenFx.shake(sp, 4, 0.3f);
			}
		}
	}
}
