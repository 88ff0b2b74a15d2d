package com.melmelix.mystic.arts;

import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.spell.CastContext;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellEffect;
import com.melmelix.mystic.spell.SpellRegistry;
import com.melmelix.mystic.spell.SpellTiers;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** <b>Images of Ikonn</b> — illusory copies of the caster that ring a target and echo spells.
 *
 *  <p>The server keeps the state (tier, image count, target, seed, which clones stand) and
 *  sends clients the primitives from which clone positions are computed.</p>
 *
 *  <p>Clones are fragile when configured: projectiles, melee, explosions, area and line
 *  strikes from enemies pop them. A targeted mob may be confused into looking at a clone,
 *  and optionally decoyed to walk to it and strike it down.</p>
 *
 *  <p>The stance is sustained: it drains mana each tick, is leashed to the target and
 *  expires after a tier-dependent time.</p> */
@EventBusSubscriber(modid = "melmelix")
public final class IkonnArt implements SpellEffect {

    public static final IkonnArt INSTANCE = new IkonnArt();

    public static final String ID = "images_of_ikonn";
    public static final String CHAPTER = "illusions";

    /** The server's truth. Clients see the same numbers arrive as packets. */
    public static final class State {
        public int tier;
        public int images;
        public int targetId;
        public UUID target;
        public long since;
        public long seed;
        /** Bit {@code i} set = clone {@code i} exists (slots are 1-based; bit 0 unused). */
        public long alive;
        /** Queued delayed damage-impulses: {fireAtGameTime, packedAmount, index}. */
        final List<long[]> volleys = new ArrayList<>();
        /** Decoyed mobs: entity id -> decoy {post slot, expire game time}. Decoy = clone as bait. */
        final Map<Integer, long[]> decoys = new HashMap<>();
    }

    /** All the slots that exist at full strength. */
    static long allStanding(int images) {
        // Sets bits 1..images and clears bit 0, since slots are 1-based. Example: images 4 gives
        // (1<<5)-1 = 0b11111, masked to 0b11110. At 63 or more the shift would overflow, so every
        // bit but bit 0 is set instead.
        return images >= 63 ? -2L : (1L << (images + 1)) - 1L & ~1L;
    }

    /** Is clone {@code i} still standing? */
    public static boolean standing(State s, int i) {
        // Checks the range first, so a slot above the tier's image count never reads as standing
        // even if its bit is set.
        return i >= 1 && i <= s.images && (s.alive >>> i & 1L) != 0L;
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private IkonnArt() {}

    public static State state(ServerPlayer p) {
        return STATES.get(p.getUUID());
    }

    /** Clones still standing for this player (the surviving count). */
    public static int images(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        // Counts only set bits, and bit 0 is never set, so this is the surviving clone count
        // rather than the configured one.
        return s == null ? 0 : Long.bitCount(s.alive);
    }

    /** Configured image count for a tier. */
    public static int imagesOf(int tier) {
        return SbConfig.i3(tier, SbConfig.IKONN_CLONES_1, SbConfig.IKONN_CLONES_2, SbConfig.IKONN_CLONES_3);
    }

    /** World position of a standing clone. Null when there is no stance, no target entity,
     *  or the clone is gone. */
    public static Vec3 imagePos(ServerPlayer p, int i) {
        State s = STATES.get(p.getUUID());
        Entity t = s == null ? null : p.serverLevel().getEntity(s.targetId);
        if (t != null && standing(s, i)) {
            // The caster's own position is the point that gets mapped, so this returns where the
            // clone's feet stand.
            return place(p, s, ArtsTargets.centre(t), i, p.position());
        }
        return null;
    }

    /** Where clone {@code i} stands for the given centre, mapping the caster-relative
     *  {@code point} onto that clone. */
    static Vec3 place(ServerPlayer p, State s, Vec3 centre, int i, Vec3 point) {
        // The caster takes one position in the ring, so the layout is computed for images plus one
        // members.
        int total = s.images + 1;
        float el = IkonnRing.elevation(total, i);
        double sh = IkonnRing.shift(centre, p.position(),
                SbConfig.d(SbConfig.IKONN_MIN_RADIUS),
                el, IkonnRing.inRow(total, i), SbConfig.d(SbConfig.IKONN_SPACING));
        return IkonnRing.placeShifted(centre, p.position(), p.getYRot(), sh,
                IkonnRing.azimuth(total, i), el, point);
    }

    // ── cast ────────────────────────────────────────────────────────────────────

    @Override
    public boolean cast(ServerPlayer p, SpellDef def, CastContext ctx) {
        double range = SbConfig.d(SbConfig.IKONN_RANGE);
        LivingEntity target = ArtsTargets.hint(p, ctx.targetHint(), range, 30.0);
        if (target == null) target = ArtsTargets.ray(p, range, 0.7);
        if (target == null) {
            p.displayClientMessage(Component.translatable("message.melmelix.mystic.ikonn_no_target")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        State s = new State();
        // Tier is clamped to 1..3 because every tiered config lookup and the pitch choice below
        // assume one of three tiers.
        s.tier = Mth.clamp(ctx.tier(), 1, 3);
        s.images = imagesOf(s.tier);
        s.alive = allStanding(s.images);
        s.targetId = target.getId();
        s.target = target.getUUID();
        s.since = p.level().getGameTime();
        s.seed = ctx.seed();
        STATES.put(p.getUUID(), s);

        Arts.sound(p, SbSounds.IKONN_FORM.get(), 1.0F, s.tier == 1 ? 1.0F : s.tier == 2 ? 0.94F : 0.88F);
        // Form event: tier and image count packed together, target id, seed, the target's
        // centre and the carry flags.
        SbNet.ev(p, 10, s.tier | s.images << 4, s.targetId, s.seed,
                ArtsTargets.centre(target), flags());
        return true;
    }

    /** carry enabled (1/0) | carry ticks | carry speed */
    private static Vec3 flags() {
        return new Vec3(
                SbConfig.b(SbConfig.IKONN_CARRY) ? 1.0 : 0.0,
                SbConfig.i(SbConfig.IKONN_CARRY_TICKS),
                SbConfig.d(SbConfig.IKONN_CARRY_SPEED));
    }

    // ── the stance ──────────────────────────────────────────────────────────────

    @Override
    public boolean active(ServerPlayer p) {
        return STATES.containsKey(p.getUUID());
    }

    @Override
    public void dismiss(ServerPlayer p) {
        end(p, 0);
    }

    /** Tear the stance down and start the cooldown. Reasons: 0 dismissed, 1 expired,
     *  2 out of mana, 3 all clones popped, 4 too far, 5 target lost. */
    static boolean end(ServerPlayer p, int reason) {
        // Removing first makes a second end call for the same player a no-op, so the cooldown and
        // disperse event are sent only once.
        State s = STATES.remove(p.getUUID());
        if (s == null) return false;
        Mystic.startCooldown(p, ID, s.tier, SpellTiers.def(ID, s.tier).cooldownTicks());
        Arts.sound(p, SbSounds.IKONN_DISPERSE.get(), 1.0F, 1.0F);
        SbNet.ev(p, 11, reason, s.targetId, s.seed, p.position(), null);
        if (reason == 4) {
            p.displayClientMessage(Component.translatable("message.melmelix.mystic.ikonn_too_far")
                    .withStyle(ChatFormatting.GRAY), true);
        }
        return true;
    }

    // ── composition: wrap every other bound spell's effect ──────────────────────

    /** Wraps every other bound spell's effect in {@link Echoing}, once. */
    static void wrapEchoes() {
        for (SpellDef d : SpellRegistry.all()) {
            // The stance itself is never wrapped, so casting it does not queue an echo of itself.
            if (d.id().equals(ID) || !SpellRegistry.hasBoundEffect(d.id())) continue;
            SpellEffect inner = SpellRegistry.effect(d.id());
            // Skipping effects that are already wrapped keeps repeated calls from nesting Echoing
            // inside Echoing and echoing one cast twice.
            if (inner instanceof Echoing) continue;
            SpellRegistry.bindEffect(d.id(), new Echoing(inner));
        }
    }

    /** Delegates to the wrapped effect and, after a successful cast, queues an echo. */
    public record Echoing(SpellEffect inner) implements SpellEffect {
        @Override
        public boolean cast(ServerPlayer player, SpellDef def, CastContext ctx) {
            boolean ok = inner.cast(player, def, ctx);
            if (ok) {
                // A failing echo must never undo the cast that already happened.
                try {
                    echo(player, def, ctx);
                } catch (RuntimeException ex) {
                    LogUtils.getLogger().error("Infinity Bound: Images of Ikonn echo failed", ex);
                }
            }
            return ok;
        }

        /**
         * The remaining methods delegate unchanged, so the wrapper does not alter stance, sustain
         * or exit behaviour of the inner spell.
         */
        @Override public boolean active(ServerPlayer player) { return inner.active(player); }
        @Override public void dismiss(ServerPlayer player) { inner.dismiss(player); }

        @Override public boolean active(ServerPlayer player, int tier) { return inner.active(player, tier); }
        @Override public boolean sustained(ServerPlayer player, int tier) { return inner.sustained(player, tier); }
        @Override public boolean exitsStance(ServerPlayer player, int tier) { return inner.exitsStance(player, tier); }
    }

    /** Queues an echo of a configured spell as three delayed damage-impulses on the target,
     *  scaled by tier and by the share of clones still standing. */
    public static void echo(ServerPlayer p, SpellDef def, CastContext ctx) {
        State s = STATES.get(p.getUUID());
        if (s == null || !SbConfig.echoSpells().contains(def.id())) return;

        Entity t = p.serverLevel().getEntity(s.targetId);
        if (!(t instanceof LivingEntity le) || !ArtsTargets.canHit(p, le)) return;

        double total = SbConfig.d(SbConfig.IKONN_ECHO_DAMAGE)
                * (s.tier <= 1 ? 1.0
                : SbConfig.d(s.tier == 2 ? SbConfig.IKONN_ECHO_2 : SbConfig.IKONN_ECHO_3))
                * Long.bitCount(s.alive) / Math.max(1, s.images);
        // Bosses take half when configured.
        if (SbConfig.b(SbConfig.IKONN_ECHO_BOSSES_HALF) && ArtsTargets.boss(le)) total *= 0.5;
        // Zero or negative damage, such as when every clone has fallen or the config is 0, queues
        // nothing.
        if (total <= 0) return;

        long now = p.level().getGameTime();
        int n = 3;
        for (int i = 0; i < n; i++) {
            // Three impulses fire at now+5, now+9 and now+13 ticks, each a third of the total. The
            // float is kept as raw int bits so it fits in the long array alongside the time and
            // index.
            s.volleys.add(new long[]{now + 5 + i * 4L, Float.floatToIntBits((float) (total / n)), i});
        }
    }

    // ── the sustain tick ────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        if (STATES.isEmpty()) return;
        // Iterates over a snapshot because tick may call end, which removes entries while the loop
        // runs.
        for (UUID id : List.copyOf(STATES.keySet())) {
            State s = STATES.get(id);
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(id);
            if (s == null) continue;
            // A caster no longer in the player list has their state dropped without a cooldown,
            // since there is no player to apply it to.
            if (p == null) { STATES.remove(id); continue; }
            try {
                tick(p, s);
            } catch (RuntimeException ex) {
                LogUtils.getLogger().error("Infinity Bound: Images of Ikonn tick failed", ex);
                end(p, 0); // never leave a caster stuck in the stance
            }
        }
    }

    private static void tick(ServerPlayer p, State s) {
        long now = p.level().getGameTime();
        if (!p.isAlive() || p.isSpectator() || !Mystic.ring(p)) {
            end(p, 0);
            return;
        }
        Entity t = p.serverLevel().getEntity(s.targetId);
        // The UUID check catches an entity id that has been reused by a different entity after the
        // original target left.
        if (!(t instanceof LivingEntity le) || !le.isAlive() || !t.getUUID().equals(s.target)) {
            end(p, 5);
            return;
        }
        // Leash: the sustain has a reach you can feel and break.
        double leash = SbConfig.d3(s.tier, SbConfig.IKONN_LEASH_1, SbConfig.IKONN_LEASH_2, SbConfig.IKONN_LEASH_3);
        if (p.distanceToSqr(t) > leash * leash) {
            end(p, 4);
            return;
        }
        // Duration: the sustain does not last forever.
        double secs = SbConfig.d3(s.tier, SbConfig.IKONN_SECONDS_1, SbConfig.IKONN_SECONDS_2, SbConfig.IKONN_SECONDS_3);
        // Duration is measured in ticks at 20 per second. Example: 12 seconds expires once more
        // than 240 ticks have passed.
        if (now - s.since > secs * 20d) {
            end(p, 1);
            return;
        }
        // The stance is paid: mana per second, spent per tick.
        double drain = SbConfig.d3(s.tier, SbConfig.IKONN_DRAIN_1, SbConfig.IKONN_DRAIN_2, SbConfig.IKONN_DRAIN_3);
        if (drain > 0) {
            // Drain is configured per second and paid every tick. Example: 4 mana per second costs
            // 0.2 per tick.
            if (!Mystic.spend(p, (float) (drain / 20d))) {
                end(p, 2);
                return;
            }
        }

        // ── interruption: every 12 ticks a mob target may be turned toward a clone ──
        if (le instanceof Mob mob && (now - s.since) % 12 == 6 && SbConfig.b(SbConfig.IKONN_CONFUSE)) {
            confuse(p, s, mob);
        }

        Vec3 centre = ArtsTargets.centre(le);

        // ── fragility: decoys, then projectiles meeting the ring ───────────────
        if (SbConfig.b(SbConfig.IKONN_FRAGILE)) {
            decoys(p, s, centre, now);
            // decoys and projectiles can pop the last clone, which ends the stance. Each later
            // step is skipped once the state is gone.
            if (!STATES.containsKey(p.getUUID())) return;
            projectiles(p, s, centre);
            if (!STATES.containsKey(p.getUUID())) return;
        }

        Iterator<long[]> it = s.volleys.iterator();
        while (it.hasNext()) {
            long[] v = it.next();
            // Volleys that are not yet due stay queued. Due ones are removed before the hit check,
            // so an echo that cannot land is dropped, not retried.
            if (v[0] > now) continue;
            it.remove();
            if (!ArtsTargets.canHit(p, le)) continue;
            float dmg = Float.intBitsToFloat((int) v[1]);
            // Zero the i-frames so the echo lands instead of being swallowed.
            le.invulnerableTime = 0;
            Vec3 at = ArtsTargets.centre(le);
            if (!ShieldArt.blocks(le, p.getEyePosition(), dmg)) {
                le.hurt(ArtsTargets.magic(p), dmg);
            }
            SbNet.ev(p, 12, (int) v[2], le.getId(), s.seed + v[2] * 31, at, null);
            // Each echo a touch higher in pitch than the last.
            Arts.sound(p, at, SbSounds.IKONN_ECHO.get(), 0.9F, 0.9F + (int) v[2] * 0.1F);
        }
    }

    /** Interruption: may turn a mob away from the caster to look at a random standing clone.
     *  Bosses resist half the time. A mob that was on the caster (or is already decoyed) is
     *  sent walking to the clone when decoys and fragility are enabled. */
    private static void confuse(ServerPlayer p, State s, Mob mob) {
        RandomSource rnd = p.getRandom();
        if (ArtsTargets.boss(mob) && rnd.nextBoolean()) return;
        int standing = Long.bitCount(s.alive);
        // Picks uniformly from 0..standing. 0 leaves the mob on the caster, so each clone and the
        // caster are equally likely.
        int pick = rnd.nextInt(standing + 1);      // 0 = keep them on the caster
        // The standing == 0 check is needed because nthStanding would otherwise fall back to slot
        // 1, which no longer exists.
        if (pick == 0 || standing == 0) return;
        int slot = nthStanding(s, pick);
        boolean wasOnCaster = mob.getTarget() == p;
        // Only a mob aimed at the caster loses its target. A mob fighting someone else keeps that
        // target.
        if (wasOnCaster) mob.setTarget(null);
        Vec3 at = imagePos(p, slot);
        if (at == null) return;
        mob.getLookControl().setLookAt(at.x, at.y + p.getEyeHeight(), at.z);
        if ((wasOnCaster || s.decoys.containsKey(mob.getId()))
                && SbConfig.b(SbConfig.IKONN_DECOYS) && SbConfig.b(SbConfig.IKONN_FRAGILE)) {
            // The decoy expires 80 ticks, about four seconds, after it is set, even if the mob
            // never reaches the post.
            s.decoys.put(mob.getId(), new long[]{slot, p.level().getGameTime() + 80}); // ~4s to the post
            mob.getNavigation().moveTo(at.x, at.y, at.z, 1.1);
        }
    }

    /** The {@code k}th (1-based) standing slot, lowest first. */
    private static int nthStanding(State s, int k) {
        for (int i = 1; i <= s.images; i++) if (standing(s, i) && --k == 0) return i;
        // Reached only when fewer than k slots stand. Callers keep k within the standing count.
        return 1;
    }

    private static double sq(double v) {
        return v * v;
    }

    /** The standing clone whose column is met first along segment a→b, or 0. */
    private static int met(ServerPlayer p, State s, Vec3 centre, Vec3 a, Vec3 b, double r) {
        int best = 0;
        double bestT = Double.MAX_VALUE;
        double[] t = new double[1];
        // 0.42 is the clone column's radius, added to the striker's radius so the test compares
        // distance between centres.
        double reach = sq(0.42 + r);
        Vec3 feet = p.position();
        Vec3 crown = feet.add(0, 1.8, 0);
        for (int i = 1; i <= s.images; i++) {
            if (!standing(s, i)) continue;
            Vec3 f = place(p, s, centre, i, feet);
            Vec3 c = place(p, s, centre, i, crown);
            // t holds how far along a→b the closest approach lies, so the clone nearest the start
            // of the path wins.
            if (IkonnRing.segDist2(a, b, f, c, t) <= reach && t[0] < bestT) {
                bestT = t[0]; best = i;
            }
        }
        return best;
    }

    /** A clone pops: it is removed, clients are told, and the stance ends when none remain. */
    static void pop(ServerPlayer p, State s, int i, Entity by, Vec3 centre) {
        if (!standing(s, i)) return;
        // The bit is cleared before the event and the sound, so standing() is already false if end
        // runs below.
        s.alive &= ~(1L << i);
        Vec3 at = place(p, s, centre, i, p.position().add(0, 0.9, 0));
        SbNet.ev(p, 13, i, by == null ? -1 : by.getId(), s.seed, at, null);
        Arts.sound(p, at, SbSounds.IKONN_DISPERSE.get(), 0.55F, 1.55F + p.getRandom().nextFloat() * 0.2F);
        if (s.alive == 0) end(p, 3);
    }

    // ── fragility helpers ───────────────────────────────────────────────────────

    /** A strike only counts from an enemy: never from the caster, never from an ally, and a
     *  player striker must be one that could harm the caster. */
    private static boolean mayStrike(ServerPlayer caster, Entity by) {
        if (by == null) return true; // no source counts as a strike
        if (by == caster || by.isAlliedTo(caster)) return false;
        return !(by instanceof Player other) || other.canHarmPlayer(caster);
    }

    /** A moving projectile whose path this tick crosses a standing clone's column pops it. */
    private static void projectiles(ServerPlayer p, State s, Vec3 centre) {
        double reach = p.position().distanceTo(centre) + 6;
        AABB box = new AABB(centre, centre).inflate(reach);
        for (Projectile pr : p.level().getEntitiesOfClass(Projectile.class, box,
                e -> e.isAlive() && !(e instanceof FishingHook))) {
            Entity owner = pr.getOwner();
            Vec3 v = pr.getDeltaMovement();
            // Nearly still projectiles (speed squared below 0.01) and shots from the caster or
            // allies are ignored.
            if (v.lengthSqr() < 0.01 || !mayStrike(p, owner)) continue; // resting or friendly shots pass
            Vec3 a = pr.position().add(0, pr.getBbHeight() * 0.5, 0);
            int i = met(p, s, centre, a, a.add(v), pr.getBbWidth() * 0.5);
            if (i > 0) {
                pop(p, s, i, owner != null ? owner : pr, centre);
                // Stop once the last clone has popped and the stance has ended, since s is no
                // longer live.
                if (!STATES.containsKey(p.getUUID())) return;
            }
        }
    }

    /** Decoyed mobs walk to their clone; one that reaches its post without retargeting the
     *  caster strikes the decoy down. */
    private static void decoys(ServerPlayer p, State s, Vec3 centre, long now) {
        if (s.decoys.isEmpty()) return;
        List<int[]> hits = null;
        Vec3 feet = p.position();
        Vec3 crown = feet.add(0, 1.8, 0);
        Iterator<Map.Entry<Integer, long[]>> it = s.decoys.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, long[]> e = it.next();
            long[] v = e.getValue();
            int slot = (int) v[0];
            Entity x = p.serverLevel().getEntity(e.getKey());
            if (!(x instanceof Mob mob) || !mob.isAlive() || v[1] < now
                    || !standing(s, slot) || mob.getTarget() != null && mob.getTarget() != p) {
                it.remove(); continue;
            }
            Vec3 f = place(p, s, centre, slot, feet);
            Vec3 c = place(p, s, centre, slot, crown);
            // A mob that has re-aggroed the caster keeps its decoy entry until expiry, but does
            // not walk or strike.
            if (mob.getTarget() == p) continue; // re-aggroed: keep fighting, the image survives this time
            // Adding the entity id spreads the path updates so decoyed mobs re-path on different
            // ticks, each once every 10.
            if ((now + (long) e.getKey()) % 10 == 0) mob.getNavigation().moveTo(f.x, f.y, f.z, 1.1);
            mob.getLookControl().setLookAt(c.x, (f.y + c.y) * 0.5, c.z);
            Vec3 mf = mob.position();
            Vec3 mc = mf.add(0, mob.getBbHeight(), 0);
            double reach = mob.getBbWidth() * 0.5 + 1.0;
            if (IkonnRing.segDist2(mf, mc, f, c, null) <= sq(reach + 0.42)) {
                it.remove();
                mob.swing(InteractionHand.MAIN_HAND);
                (hits != null ? hits : (hits = new ArrayList<>())).add(new int[]{slot, mob.getId()});
            }
        }
        if (hits != null) {
            for (int[] h : hits) {
                if (!STATES.containsKey(p.getUUID())) return;
                pop(p, s, h[0], p.serverLevel().getEntity(h[1]), centre);
            }
        }
    }

    /** A melee strike on a clone slot pops it when the clone is within the striker's reach. */
    public static void meleeHit(ServerPlayer by, int casterId, int slot) {
        if (!SbConfig.b(SbConfig.IKONN_FRAGILE) || !by.isAlive() || by.isSpectator()) return;
        Entity ce = by.level().getEntity(casterId);
        // casterId comes from the striker's side and is checked to be a player whom this striker
        // may harm.
        if (!(ce instanceof ServerPlayer p) || !mayStrike(p, by)) return;
        State s = STATES.get(p.getUUID());
        Entity t = s == null ? null : p.serverLevel().getEntity(s.targetId);
        if (t == null || !standing(s, slot)) return;
        Vec3 centre = ArtsTargets.centre(t);
        Vec3 f = place(p, s, centre, slot, p.position());
        Vec3 c = place(p, s, centre, slot, p.position().add(0, 1.8, 0));
        Vec3 eye = by.getEyePosition();
        // Allows 1.5 blocks beyond the player's interaction range. The eye is passed as a
        // zero-length segment, giving a point-to-column distance.
        double reach = by.entityInteractionRange() + 1.5;
        if (IkonnRing.segDist2(eye, eye, f, c, null) <= sq(reach + 0.42)) {
            pop(p, s, slot, by, centre);
        }
    }

    /** Area strikes pop every standing clone within {@code r} of {@code at}. Returns how many fell. */
    public static int strikeArea(ServerLevel level, Vec3 at, double r, Entity by) {
        if (STATES.isEmpty() || !SbConfig.b(SbConfig.IKONN_FRAGILE) || r <= 0) return 0;
        int n = 0;
        for (Map.Entry<UUID, State> e : List.copyOf(STATES.entrySet())) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
            State s = e.getValue();
            Entity t = p == null || p.level() != level ? null : level.getEntity(s.targetId);
            if (t == null || !mayStrike(p, by)) continue;
            Vec3 centre = ArtsTargets.centre(t);
            Vec3 feet = p.position();
            Vec3 crown = feet.add(0, 1.8, 0);
            // The loop stops if the state was replaced or removed, which happens when a pop ends
            // this caster's stance partway through.
            for (int i = 1; i <= s.images && STATES.get(e.getKey()) == s; i++) {
                if (!standing(s, i)) continue;
                if (IkonnRing.segDist2(at, at, place(p, s, centre, i, feet),
                        place(p, s, centre, i, crown), null) <= sq(r + 0.42)) {
                    pop(p, s, i, by, centre);
                    n++;
                }
            }
        }
        return n;
    }

    /** A line segment pops the first standing clone it meets. */
    public static boolean strikeLine(ServerLevel level, Vec3 a, Vec3 b, double r, Entity by) {
        if (STATES.isEmpty() || !SbConfig.b(SbConfig.IKONN_FRAGILE)) return false;
        for (Map.Entry<UUID, State> e : List.copyOf(STATES.entrySet())) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
            State s = e.getValue();
            Entity t = p == null || p.level() != level ? null : level.getEntity(s.targetId);
            if (t == null || !mayStrike(p, by)) continue;
            Vec3 centre = ArtsTargets.centre(t);
            int i = met(p, s, centre, a, b, r);
            if (i > 0) {
                pop(p, s, i, by, centre);
                // A line strike stops at the first clone it hits, even across casters, so only one
                // clone ever falls per strike.
                return true;
            }
        }
        return false;
    }

    /** Explosions pop the clones within their radius. */
    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (STATES.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        Explosion ex = event.getExplosion();
        // The indirect source, such as whoever lit the TNT, takes precedence so that ally checks
        // judge the one responsible.
        Entity by = ex.getIndirectSourceEntity() != null ? ex.getIndirectSourceEntity() : ex.getDirectSourceEntity();
        strikeArea(level, ex.center(), ex.radius(), by);
    }

    /** The target dying takes the spell with it. */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (STATES.isEmpty() || !(event.getEntity().level() instanceof ServerLevel level)) return;
        UUID dead = event.getEntity().getUUID();
        for (Map.Entry<UUID, State> e : List.copyOf(STATES.entrySet())) {
            // Matches by UUID, so a death ends every stance aimed at that entity.
            if (e.getValue().target.equals(dead)) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
                if (p != null) end(p, 5);
            }
        }
    }

    /** A player that starts tracking a caster receives the ring's current state. */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof ServerPlayer caster)) return;
        State s = STATES.get(caster.getUUID());
        if (s == null) return;
        // Flag 0x1000 marks this form event as a resync for a late viewer, not a fresh cast.
        SbNet.evTo(viewer, caster, 10, s.tier | s.images << 4 | 0x1000,
                s.targetId, s.seed, caster.position(), flags());
        // Tell this viewer which clones are already gone.
        for (int i = 1; i <= s.images; i++) {
            // A striker id of -2 marks pops replayed to a late viewer, not new strikes.
            if (!standing(s, i)) SbNet.evTo(viewer, caster, 13, i, -2, s.seed, caster.position(), null);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) end(p, 0);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The target is tied to the old level, so changing dimension ends the stance.
        if (event.getEntity() instanceof ServerPlayer p) end(p, 0);
    }
}
