package com.melmelix.mystic.arts;

import com.melmelix.mystic.spell.CastContext;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellEffect;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Binding Art — pins a target in place for a while. The server keeps the holds (who is bound, where,
 * until when), re-pins each held body every tick, and announces a formed or broken band to clients,
 * which draw the bands themselves.
 */
public final class BindingArt implements SpellEffect {
    public static final BindingArt INSTANCE = new BindingArt();
    private BindingArt() {}

    /**
     * The level is stored because an entity id or UUID only resolves inside the level that holds
     * it.
     */
    private record Hold(int casterId, ServerLevel level, Vec3 anchor, long until, boolean bands) {}
    /**
     * Concurrent map, so readers such as held can look it up while the tick loop removes entries
     * through its iterator.
     */
    private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();

    /** Whether {@code e} is currently being held. */
    public static boolean held(Entity e) { return !HOLDS.isEmpty() && HOLDS.containsKey(e.getUUID()); }

    @Override
    public boolean cast(ServerPlayer p, SpellDef def, CastContext ctx) {
        double range = ArtsConfig.d(ArtsConfig.BIND_RANGE);
        // The hint is checked first within a fixed 14 degree cone; the look ray is only the
        // fallback.
        LivingEntity t = ArtsTargets.hint(p, ctx.targetHint(), range, 14.0);
        if (t == null) t = ArtsTargets.ray(p, range, 0.8);
        if (t == null) return false;
        return bind(p, t, ctx.seed());
    }

    /** Static entry point: casts without a spell definition. Returns false when there is no target. */
    public static boolean cast(ServerPlayer p, CastContext ctx) { return INSTANCE.cast(p, null, ctx); }

    /** Hold duration in ticks: fixed for players; otherwise shrinks from the base toward the minimum as
     * the target's strength grows, and is scaled by {@code bindBossFactor} for bosses. */
    public static int holdTicks(LivingEntity t) {
        if (t instanceof Player) return ArtsConfig.i(ArtsConfig.BIND_PLAYER_TICKS);
        int base = ArtsConfig.i(ArtsConfig.BIND_TICKS);
        // min never exceeds base, so the lerp only shortens the hold as strength grows.
        int min = Math.min(base, ArtsConfig.i(ArtsConfig.BIND_MIN_TICKS));
        // The square root makes weak targets lose duration fast: strength 0.25 goes halfway, so
        // base 100 and min 20 give 60 ticks.
        double ticks = Mth.lerp(Math.sqrt(CrimsonArt.strength(t)), base, min);
        // A boss hold is floored at min or 20 ticks, whichever is lower, so a small factor cannot
        // shrink it to nothing.
        if (ArtsTargets.boss(t)) ticks = Math.max(Math.min(min, 20), ticks * ArtsConfig.d(ArtsConfig.BIND_BOSS_FACTOR));
        return Math.max(1, (int) Math.round(ticks));
    }

    /** Bind {@code t} for {@code p}: register the pin, weaken it (and slow a boss further), play the
     * sounds and announce the formed band to clients. Always succeeds. */
    static boolean bind(ServerPlayer p, LivingEntity t, long seed) {
        boolean boss = ArtsTargets.boss(t);
        int ticks = holdTicks(t);
        // The hold is registered before the effects and the packet, so the pin is in place on the
        // same tick the band is announced.
        hold(p, t, ticks, true);
        t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, boss ? 0 : 2, false, false, false), p);
        if (boss) {
            t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    ticks + ArtsConfig.i(ArtsConfig.BIND_BOSS_TICKS),
                    ArtsConfig.i(ArtsConfig.BIND_BOSS_SLOW), false, false, true), p);
        }

        Arts.sound(p, ArtsSounds.BIND_FORM.get(), 1f, 1f);
        Arts.sound(t, ArtsSounds.BIND_LOCK.get(), 1f, boss ? 0.8f : 1f);

        // Announce the band at the target; clients draw it for the life of the hold.
        ArtsNet.fx(p, 40, t.getId(), ticks, seed, ArtsTargets.centre(t),
                new Vec3(boss ? 1.0 : 0.0, CrimsonArt.strength(t), 0.0));
        return true;
    }

    // ---------------------------------------------------------------- the held state

    /** Pin {@code t} where it stands for {@code ticks}. {@code bands} marks a visible hold whose release
     * is announced. Replaces any hold for the same target. */
    static void hold(ServerPlayer caster, LivingEntity t, int ticks, boolean bands) {
        if (ticks <= 0) return;
        long until = t.level().getGameTime() + ticks;
        // Putting under the same UUID replaces an earlier hold, including its caster and anchor.
        HOLDS.put(t.getUUID(), new Hold(caster.getId(), (ServerLevel) t.level(), t.position(), until, bands));
        t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 6, false, false, false), caster);
        if (t instanceof Mob m) m.getNavigation().stop();
    }

    /** Move a target by {@code step} and, if it is held, move its anchor along with it. */
    static void drag(LivingEntity t, Vec3 step) {
        // Negligible steps are skipped so the anchor is not rewritten for no movement.
        if (step.lengthSqr() < 1.0E-8) return;
        if (t instanceof Player) {
            // Players are teleported horizontally so the move is a real position change; a move into
            // blocks is dropped.
            if (t.level().noCollision(t, t.getBoundingBox().move(step))) {
                t.teleportTo(t.getX() + step.x, t.getY(), t.getZ() + step.z);
            }
        } else {
            t.move(MoverType.SELF, step);
        }
        Hold h = HOLDS.get(t.getUUID());
        // The anchor follows the drag; otherwise the next tick would snap the target back to where
        // it was bound.
        if (h != null) HOLDS.put(t.getUUID(), new Hold(h.casterId(), h.level(), t.position(), h.until(), h.bands()));
    }

    /** Stop holding {@code e}; a visible hold drops its weakness and announces the broken band. */
    static void release(Entity e) {
        Hold h = HOLDS.remove(e.getUUID());
        if (h != null && h.bands) {
            if (e instanceof LivingEntity le) le.removeEffect(MobEffects.WEAKNESS);
            Entity caster = h.level.getEntity(h.casterId);
            if (caster instanceof ServerPlayer sp) {
                ArtsNet.fx(sp, 41, e.getId(), 0, 0, ArtsTargets.centre(e), null);
                Arts.sound(e, ArtsSounds.BIND_RELEASE.get(), 0.8f, 1f);
            }
        }
    }

    /** Release every hold this caster owns in its current level; returns how many were released. */
    static int releaseAllOf(ServerPlayer caster) {
        int n = 0;
        Iterator<Map.Entry<UUID, Hold>> it = HOLDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Hold> en = it.next();
            Hold h = en.getValue();
            // Holds in another level are kept even when the caster id matches, since ids repeat
            // across levels.
            if (h.casterId == caster.getId() && h.level == caster.level()) {
                it.remove();
                n++;
                Entity e = h.level.getEntity(en.getKey());
                if (e instanceof LivingEntity le) {
                    le.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                    if (h.bands) {
                        // Slowness is removed here but not in release, which leaves it to run out.
                        le.removeEffect(MobEffects.WEAKNESS); // the weakness ends with the hold
                        ArtsNet.fx(caster, 41, e.getId(), 0, 0, ArtsTargets.centre(e), null);
                        Arts.sound(e, ArtsSounds.BIND_RELEASE.get(), 0.8f, 1f);
                    }
                }
            }
        }
        return n;
    }

    /** Per-tick: pin every held target to its anchor and release lapsed or dead holds. */
    static void tick(MinecraftServer server) {
        if (HOLDS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Hold>> it = HOLDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Hold> en = it.next();
            Hold h = en.getValue();
            Entity e = h.level.getEntity(en.getKey());
            // A hold ends when the entity is gone from its level, dies, or its game time reaches
            // until.
            if (e instanceof LivingEntity le && le.isAlive() && h.level.getGameTime() < h.until) {
                if (le instanceof Mob m) {
                    m.getNavigation().stop();
                    m.setJumping(false); // no jumping while held
                }
                // Cancel horizontal and upward motion; falling is still allowed.
                Vec3 v = le.getDeltaMovement();
                le.setDeltaMovement(0.0, Math.min(v.y, 0.0), 0.0);
                // Snap back to the anchor if pushed more than 0.2 blocks away.
                double dx = le.getX() - h.anchor.x, dz = le.getZ() - h.anchor.z;
                // 0.04 is 0.2 squared, so only a horizontal push of more than 0.2 blocks causes a
                // teleport; height is left alone.
                if (dx * dx + dz * dz > 0.04) le.teleportTo(h.anchor.x, le.getY(), h.anchor.z);
                le.setSprinting(false);
                // Push the corrected velocity out so the client stops predicting the prey walking off.
                le.hurtMarked = true;
            } else {
                it.remove();
                // A hold whose entity is no longer found gets no broken-band packet because there
                // is no position to send.
                if (e != null && h.bands) {
                    Entity caster = h.level.getEntity(h.casterId);
                    if (caster instanceof ServerPlayer sp) {
                        ArtsNet.fx(sp, 41, e.getId(), 0, 0, ArtsTargets.centre(e), null);
                        Arts.sound(e, ArtsSounds.BIND_RELEASE.get(), 0.8f, 1f);
                    }
                }
            }
        }
    }
}
