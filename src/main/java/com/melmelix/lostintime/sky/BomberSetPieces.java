/*
 * Plays out the bomber fight's two set pieces, whose state lives in a BomberFight.Fight. phase()
 * arms one of them from the fight's cycle, and tick() advances whichever is armed; both can run in
 * the same call. The breach counts f.breach up from 0 through a siren warning, a blast that spawns
 * boarders and a timed pull toward the hole, then sets it to -1, and any negative value means off.
 * While f.overload is true, strikes are queued in f.strikes on game-time multiples of
 * STRIKE_EVERY, and each one resolves when its countdown reaches zero. BomberDuel feeds its own
 * Fight into tick for the overload alone.
 */
package com.melmelix.lostintime.sky;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.hydra.HydraSpots;
import com.melmelix.hydra.HydraSoldierEntity;
import com.melmelix.lostintime.LitCues;
import com.melmelix.lostintime.LitSounds;
import com.melmelix.registry.ModEntities;

import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The bomber fight's two set pieces. BREACH: after a warning the hull
 * blows open, soldiers come through and players are pulled toward the
 * hole for a while. OVERLOAD: telegraphed strikes land where players in
 * the cockpit are heading, hurting and knocking back anyone standing there.
 */
final class BomberSetPieces {
    private BomberSetPieces() {}

    /**
     * Ticks of siren warning before the hull blows.
     */
    private static final int WARN = 60;
    /**
     * Ticks the pull lasts after the blast; the breach stops once t passes WARN + GALE = 220.
     */
    private static final int GALE = 160;
    /**
     * Countdown ticks between marking a strike and its landing.
     */
    private static final int STRIKE_WARN = 30;
    /**
     * Game-tick period between attempts to queue a strike.
     */
    private static final int STRIKE_EVERY = 22;
    /**
     * Damage each strike deals to a player it hits.
     */
    private static final float STRIKE_HIT = 7.0F;

    /** Starts the set piece for the fight's cycle: the breach on cycle 1, the overload on cycle 2. */
    static void phase(StorySession s, BomberFight.Fight f) {
        LitCues.cue(s, 13);
        // Only cycles 1 and 2 start a set piece; any other cycle just plays the cue.
        if (f.cycle == 1) {
            // A non-negative counter is what makes tick run the breach.
            f.breach = 0;
            SkyFight.tell(s, "message.melmelix.ch3.breach_warn");
        } else if (f.cycle == 2) {
            f.overload = true;
            SkyFight.tell(s, "message.melmelix.ch3.overload");
            for (ServerPlayer p : s.present()) {
                ScreenFx.flash(p, 0x4FA3FF, 14);
                ScreenFx.shake(p, 20, 0.6F);
            }
        }
    }

    /** Where the hull breaks open, before {@code SkyFight.at} maps it into the level. */
    static Vec3 breachSpot() {
        return new Vec3(HydraSpots.COCKPIT.x0() - 0.5, 124.5, -8.5);
    }

    static void tick(StorySession s, BomberFight.Fight f) {
        ServerLevel level = s.level();
        if (level == null) return;
        if (f.breach >= 0) breach(s, level, f);
        if (f.overload) overload(s, level, f);
    }

    // ── Breach ────────────────────────────────────────────────────────
    private static void breach(StorySession s, ServerLevel level, BomberFight.Fight f) {
        // Post-increment: t is the count before this call, so the first call sees t = 0.
        int t = f.breach++;
        Vec3 hole = SkyFight.at(s, breachSpot());
        if (t < WARN) {
            // The siren and red flash repeat at t = 0, 20 and 40, three times in all.
            if (t % 20 == 0) {
                level.playSound(null, hole.x + 6, hole.y, hole.z, LitSounds.SIREN.get(),
                        SoundSource.HOSTILE, 2.5F, 1.2F);
                for (ServerPlayer p : s.present()) {
                    ScreenFx.flash(p, 0xB01818, 8);
                    p.displayClientMessage(Component.translatable("message.melmelix.ch3.breach_warn")
                            .withStyle(net.minecraft.ChatFormatting.RED), true);
                }
            }
            return;
        }
        // The blast happens once, at t = 60, and falls through to the pull, where k is still 0 on
        // that tick.
        if (t == WARN) {
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, hole.x, hole.y, hole.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, hole.x, hole.y, hole.z, 40, 0.5, 1.2, 2.0, 0.08);
            level.playSound(null, hole.x, hole.y, hole.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4.0F, 0.6F);
            for (ServerPlayer p : s.present()) ScreenFx.shake(p, 30, 1.2F);
            boarders(s, level);
            SkyFight.tell(s, "message.melmelix.ch3.breach");
        }
        // Runs through t = 220 and stops at t = 221, leaving the counter at -1.
        if (t > WARN + GALE) { f.breach = -1; return; }
        // The suction ramps up over 20 ticks and fades over the last 30.
        double k = Math.min(1.0, (t - WARN) / 20.0)
                * Math.min(1.0, (WARN + GALE - t) / 30.0);
        // k ramps in and out; at t = 70 it is 10/20 = 0.5, at t = 200 it is 20/30 ≈ 0.67, and at t
        // = 220 it is 0.
        for (ServerPlayer p : s.present()) {
            if (p.isCreative() || p.isSpectator() || p.isPassenger()) continue;
            Vec3 to = hole.subtract(p.position());
            double d = to.length();
            // Skips players almost on the hole, where the direction is unreliable, and those more
            // than 30 blocks away.
            if (d < 0.5 || d > 30) continue;
            // Stronger up close; sneaking cuts the pull to a third.
            double pull = 0.055 * k * (p.isShiftKeyDown() ? 0.33 : 1.0) * Math.min(1.0, 12.0 / Math.max(4.0, d));
            Vec3 v = to.normalize().scale(pull);
            // Only horizontal velocity is added; hurtMarked makes the server send the new motion
            // to the client.
            p.setDeltaMovement(p.getDeltaMovement().add(v.x, 0, v.z));
            p.hurtMarked = true;
        }
        // The stream of wind particles is sent every other tick to halve the traffic.
        if (t % 2 == 0) {
            Vec3 c = SkyFight.at(s, HydraSpots.COCKPIT.centre()).add(0, 2, 0);
            Vec3 dir = hole.subtract(c).normalize();
            level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 0, dir.x, dir.y * 0.2, dir.z, 1.2);
            level.sendParticles(ParticleTypes.CLOUD, hole.x + 1, hole.y, hole.z, 6, 0.4, 1.0, 1.5, 0.15);
        }
        if (t % 30 == 0) {
            level.playSound(null, hole.x, hole.y, hole.z, SoundEvents.ELYTRA_FLYING, SoundSource.AMBIENT, 2.0F, 0.6F);
        }
    }

    /** Two hostile soldiers, plus one for each further player present. */
    private static void boarders(StorySession s, ServerLevel level) {
        // One present player gives 2 soldiers, three give 4, and an empty session still gives 2.
        int n = 2 + Math.max(0, s.present().size() - 1);
        for (int i = 0; i < n; i++) {
            // Soldiers stand 2 blocks apart along x starting at -3, in set coordinates that
            // SkyFight.at maps into the level.
            Vec3 at = SkyFight.at(s, new Vec3(-3 + i * 2.0, 123, 0.5));
            HydraSoldierEntity e = ModEntities.HYDRA_SOLDIER.get().create(level);
            // create may return null; that soldier is skipped and the others still spawn.
            if (e == null) continue;
            e.moveTo(at.x, at.y, at.z, 180, 0);
            e.addTag("melmelix_hydra");
            e.setCalm(false);
            s.spawn(e);
            level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.6, at.z, 6, 0.3, 0.4, 0.3, 0.02);
        }
    }

    // ── Overload ──────────────────────────────────────────────────────
    private static void overload(StorySession s, ServerLevel level, BomberFight.Fight f) {
        long t = level.getGameTime();
        // Timing follows world game time, not when the overload began; at most one more strike
        // than present players can be pending.
        if (t % STRIKE_EVERY == 0 && f.strikes.size() < 1 + s.present().size()) {
            // Aim ahead of a random player in the cockpit; the strike lands after STRIKE_WARN ticks.
            List<ServerPlayer> ps = s.present();
            if (!ps.isEmpty()) {
                ServerPlayer p = ps.get(level.random.nextInt(ps.size()));
                // One random player is picked; if they are outside the cockpit, this round queues
                // no strike.
                if (SkyFight.in(s, p, HydraSpots.COCKPIT)) {
                    // Leads the player by 8 ticks of their current velocity, at their feet height.
                    Vec3 at = p.position().add(p.getDeltaMovement().scale(8.0));
                    // Each entry is {x, y, z, ticks left}.
                    f.strikes.add(new double[] {at.x, p.getY(), at.z, STRIKE_WARN});
                }
            }
        }
        DustParticleOptions ring = new DustParticleOptions(new Vector3f(0.35F, 0.75F, 1.0F), 1.4F);
        for (Iterator<double[]> it = f.strikes.iterator(); it.hasNext(); ) {
            double[] st = it.next();
            // A strike queued at 30 reaches 0 and lands on its 30th pass.
            st[3] -= 1;
            if (st[3] > 0) {
                // The ring is drawn every third tick and turns 0.1 rad per remaining tick.
                if ((int) st[3] % 3 == 0) {
                    double rad = 1.6;
                    for (int i = 0; i < 14; i++) {
                        double a = i * Math.PI * 2 / 14 + st[3] * 0.1;
                        level.sendParticles(ring, st[0] + Math.cos(a) * rad, st[1] + 0.1,
                                st[2] + Math.sin(a) * rad, 1, 0, 0, 0, 0);
                    }
                }
                continue;
            }
            // Removes the entry through the iterator, which is required while looping, before
            // resolving the hit.
            it.remove();
            Vec3 at = new Vec3(st[0], st[1], st[2]);
            // Burst, then hurt and knock back players within 1.8 blocks.
            for (int i = 0; i < 12; i++) {
                level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + i * 0.4, at.z,
                        2, 0.1, 0.1, 0.1, 0.02);
            }
            level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
            level.sendParticles(ring, at.x, at.y + 0.3, at.z, 30, 1.0, 0.3, 1.0, 0.0);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.6F, 1.8F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 0.9F, 1.6F);
            for (ServerPlayer p : s.present()) {
                // 3.24 is 1.8 squared, the strike radius.
                if (p.position().distanceToSqr(at) >= 3.24) continue;
                if (p.isCreative() || p.isSpectator()) continue;
                // Clearing invulnerability lets the hit land even on a player hurt moments before.
                p.invulnerableTime = 0;
                p.hurt(level.damageSources().magic(), STRIKE_HIT);
                Vec3 push = p.position().subtract(at).multiply(1, 0, 1);
                // A player exactly on the centre has no direction away from it, so they are pushed
                // along +x.
                push = push.lengthSqr() < 1e-4 ? new Vec3(0.5, 0, 0) : push.normalize();
                // Replaces the player's velocity rather than adding to it: 0.8 outward and 0.45
                // up.
                p.setDeltaMovement(push.x * 0.8, 0.45, push.z * 0.8);
                p.hurtMarked = true;
            }
        }
    }
}
