package com.melmelix.mystic.arts;

import com.melmelix.mystic.Mystic;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Timed whip combos. Each request starts a move, or, while a move is running, chains into the next
 * move once its chain point is reached (a slightly early request is buffered instead). One shared
 * {@link WhipMoves} trajectory per move drives the server-side hit sweep.
 * 
 * Each hit adds to the swing's own tally; FINISH drains mana once from that tally, so blocked or
 * missed swings cost differently than clean landings.
 */
final class WhipCombo {

    private WhipCombo() {}

    private static final int SUB = 4; // damage sub-sweeps per tick, so fast tips don't skip past targets
    private static final Map<UUID, Swing> ACTIVE = new ConcurrentHashMap<>();
    private static final Map<UUID, long[]> LAST = new ConcurrentHashMap<>(); // { end, move, cd, lockUntil }

    private static boolean ready(ServerPlayer p) {
        return WhipArt.out(p) && !Mystic.stance(p) && p.isAlive() && !p.isSpectator() && Mystic.ring(p);
    }

    private static long[] last(ServerPlayer p) {
        // Defaults: end -1000 so the combo window is long past, move -1 meaning no chain, and no
        // cooldown or lasso lock.
        return LAST.computeIfAbsent(p.getUUID(), k -> new long[] { -1000L, -1L, 0L, 0L });
    }

    static boolean busy(ServerPlayer p) { return ACTIVE.containsKey(p.getUUID()); }

    // ---------------------------------------------------------------------------- request

    static void request(ServerPlayer p) {
        if (!ready(p)) return;
        if (WhipGrip.letGo(p)) return;
        long now = p.level().getGameTime();
        Swing s = ACTIVE.get(p.getUUID());
        if (s != null) {
            // Move 3 is the last move and never chains; it only ends when its full duration runs
            // out in tick.
            if (now - s.start >= WhipMoves.chainPoint(s.move) && s.move != 3) {
                finish(p, s, now);
                // finish runs first so the drain and chain bookkeeping for the old move land
                // before the next one starts. Checking out again matters because wear may have put
                // the whip away.
                if (WhipArt.out(p)) begin(p, s.move + 1, now);
            }
            else if (now - s.start >= WhipMoves.chainPoint(s.move) - 5) s.buffered = true;
            return;
        }
        long[] l = last(p);
        if (now < l[2]) return;
        // New swings also wait out the lasso lock, minus the lasso duration plus 6 ticks of slack.
        // l[3] is set to the lasso end, so this opens 6 ticks after a lasso started, unless rest
        // pushed l[3] further out.
        if (now < l[3] - ArtsConfig.i(ArtsConfig.WHIP_LASSO_TICKS) + 6) return;
        // Chain only if a previous move is on record (a lasso sets it to -1) and it ended within
        // the combo window. Otherwise restart at move 0; after move 3 the step wraps to 0 in
        // begin.
        int step = l[1] >= 0 && now - l[0] <= ArtsConfig.i(ArtsConfig.WHIP_COMBO_WINDOW) ? (int) l[1] + 1 : 0;
        begin(p, step, now);
    }

    private static void begin(ServerPlayer p, int step, long now) {
        Swing s = new Swing();
        s.move = Math.floorMod(step, 4);
        s.start = now;
        s.look = p.getLookAngle();
        ACTIVE.put(p.getUUID(), s);
        ArtsNet.fx(p, 17, -1, s.move, p.getRandom().nextLong(), origin(p), s.look);
        Arts.sound(p, ArtsSounds.WHIP_FORM.get(), 0.55f, 1.2f + 0.08f * s.move + p.getRandom().nextFloat() * 0.10f);
    }

    private static void finish(ServerPlayer p, Swing s, long now) {
        ACTIVE.remove(p.getUUID());
        long[] l = last(p);
        l[0] = now;
        l[1] = s.move;
        // The rest cooldown only follows the final move. Any other finish clears it to 0.
        l[2] = s.move == 3 ? now + ArtsConfig.i(ArtsConfig.WHIP_COMBO_REST) : 0L;
        // Precedence matters here. Blocked-only swings (no landed bit) pay the blocked rate. A big
        // hit outranks a plain landing. A swing that touched nothing pays the miss rate.
        double tab = (s.met & 4) != 0 && (s.met & 1) == 0 ? ArtsConfig.d(ArtsConfig.WHIP_DRAIN_BLOCKED)
            : (s.met & 2) != 0 ? ArtsConfig.d(ArtsConfig.WHIP_DRAIN_BIG)
            : (s.met & 1) != 0 ? ArtsConfig.d(ArtsConfig.WHIP_DRAIN_HIT) : ArtsConfig.d(ArtsConfig.WHIP_DRAIN_MISS);
        WhipArt.wear(p, tab, (s.met & 1) != 0);
    }

    /** Drops the active swing without finishing it (no drain, no chain bookkeeping).
     *  Returns whether a swing was running. */
    static boolean cancel(ServerPlayer p) {
        return ACTIVE.remove(p.getUUID()) != null;
    }

    /** Extends the lasso lock to at least {@code ticks} from now; new swings also wait on it. */
    static void rest(ServerPlayer p, int ticks) {
        long[] l = last(p);
        l[3] = Math.max(l[3], p.level().getGameTime() + ticks);
    }

    static void forget(UUID id) { WhipGrip.forget(id); ACTIVE.remove(id); LAST.remove(id); }

    // ---------------------------------------------------------------------------- tick (server)

    static void tick(MinecraftServer srv) {
        if (ACTIVE.isEmpty()) return;
        Iterator<Map.Entry<UUID, Swing>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Swing> en = it.next();
            ServerPlayer p = srv.getPlayerList().getPlayer(en.getKey());
            Swing s = en.getValue();
            // An offline or no-longer-ready player loses the swing silently, with no drain or
            // bookkeeping. Iterator removal is needed to avoid skipping entries during iteration.
            if (p == null || !ready(p)) { it.remove(); continue; }
            long now = p.level().getGameTime();
            float t = now - s.start;
            sweep(p, s, t);
            // The crack fires once, on the first tick at or past the strike end, even if that tick
            // overshoots it.
            if (!s.cracked && t >= WhipMoves.strikeEnd(s.move)) { s.cracked = true; crack(p, s); }
            boolean chain = s.buffered && t >= WhipMoves.chainPoint(s.move) && s.move != 3;
            // A buffered chain ends the move early at its chain point. Otherwise the move runs its
            // full length.
            if (chain || t >= WhipMoves.ticks(s.move)) {
                finish(p, s, now);
                if (chain && WhipArt.out(p)) begin(p, s.move + 1, now);
            }
        }
    }

    // ---------------------------------------------------------------------------- sweep + landings

    /** Server sub-sweep over the move's live part, sampling the whip tip along its trajectory. */
    private static void sweep(ServerPlayer p, Swing s, float t) {
        // Also checking t - 1 lets the tick right after the live part still sweep the interval
        // that ended live.
        if (!WhipMoves.live(s.move, t) && !WhipMoves.live(s.move, t - 1f)) return;
        double reach = ArtsConfig.d(ArtsConfig.WHIP_COMBO_REACH);
        Vec3 from = origin(p);
        List<Entity> near = p.level().getEntities(p, new AABB(from, from).inflate(reach * 1.3 + 2),
            e -> ArtsTargets.canHit(p, e));
        if (near.isEmpty()) return;
        Vec3 before = null;
        for (int k = 0; k <= SUB; k++) {
            // resample the tip across the last tick so fast moves don't skip over targets
            float tk = t - 1f + k / (float) SUB;
            Vec3 tip = WhipMoves.tip(s.move, tk, from, s.look, reach);
            if (WhipMoves.live(s.move, tk)) {
                // This is the midpoint of the tip's last stroke, so a clip from the origin also
                // covers targets the tip passed between samples.
                Vec3 mid = before == null ? tip : before.add(tip).scale(0.5);
                for (Entity e : near) {
                    // Each entity is struck at most once per swing, including by the burst.
                    if (s.hit.contains(e.getId()) || !e.isAlive()) continue;
                    AABB box = e.getBoundingBox().inflate(0.45);
                    if (box.contains(tip)
                        || box.clip(from, tip).isPresent()
                        || box.clip(from, mid).isPresent()) { // ...and through the stroke it just drew
                        s.hit.add(e.getId());
                        strike(p, s, (LivingEntity) e, before == null ? Vec3.ZERO : tip.subtract(before),
                            (float) ArtsConfig.d(ArtsConfig.WHIP_COMBO_DAMAGE[s.move]), false);
                    }
                }
            }
            before = tip;
        }
    }

    /** The landing, once per move: the crack sound at the tip, and for the final move a radial burst
     *  that hits everything in range not already struck by this swing. */
    private static void crack(ServerPlayer p, Swing s) {
        Vec3 from = origin(p);
        Vec3 tip = WhipMoves.tip(s.move, WhipMoves.strikeEnd(s.move), from, s.look,
            ArtsConfig.d(ArtsConfig.WHIP_COMBO_REACH));
        boolean loud = s.move == 3 || s.move == 1;
        p.level().playSound(null, tip.x, tip.y, tip.z, ArtsSounds.WHIP_CRACK.get(), SoundSource.PLAYERS,
            loud ? 1f : 0.6f, s.move == 3 ? 0.85f : 1.1f + 0.1f * s.move);
        if (s.move != 3) return;
        double radius = ArtsConfig.d(ArtsConfig.WHIP_BURST_RADIUS);
        ArtsNet.fx(p, 18, -1, (int) Math.round(radius * 10), p.getRandom().nextLong(),
            tip, s.look);
        // The effect is sent even when the radius is zero or negative; only the damage is skipped.
        if (radius <= 0) return;
        float dmg = (float) (ArtsConfig.d(ArtsConfig.WHIP_COMBO_DAMAGE[s.move])
            * ArtsConfig.d(ArtsConfig.WHIP_BURST_SHARE));
        if (dmg <= 0) return;
        for (Entity e : p.level().getEntities(p, new AABB(tip, tip).inflate(radius), x -> ArtsTargets.canHit(p, x))) {
            if (s.hit.contains(e.getId())) continue;
            // The box query is square, so this trims it to a sphere, widened by half the target's
            // width so large bodies at the edge still count.
            if (ArtsTargets.centre(e).distanceTo(tip) > radius + e.getBbWidth() * 0.5) continue;
            s.hit.add(e.getId());
            strike(p, s, (LivingEntity) e, ArtsTargets.centre(e).subtract(tip), dmg, true);
        }
    }

    /** One landed hit: magic damage, then either a blocked cue or the move's contact effect —
     *  a slow for move 1, otherwise knockback along the hit motion (along the aim for the final
     *  move's direct hit). Big targets mark the tally as a big hit. */
    private static void strike(ServerPlayer p, Swing s, LivingEntity t, Vec3 motion, float dmg, boolean burst) {
        if (t.invulnerableTime > 10) t.invulnerableTime = 10; // cap i-frames so consecutive hits can land
        Vec3 c = ArtsTargets.centre(t);
        // A refused hurt counts as blocked and plays the blocked cue. No knockback and no landed
        // bit are added.
        if (!t.hurt(ArtsTargets.magic(p), dmg)) {
            s.met |= 4;
            Arts.sound(t, ArtsSounds.WHIP_CRACK.get(), 0.9f, 0.7f);
            ArtsNet.fx(p, 11, t.getId(), 0, p.getRandom().nextLong(), c, null);
            return;
        }
        // Class 3 sets both the landed and big bits.
        s.met |= WhipArt.classify(t) == 3 ? 3 : 1;
        double push = ArtsConfig.d(ArtsConfig.WHIP_COMBO_KNOCKBACK) * (s.move == 3 ? 1.5 : 1.0);
        if (s.move == 1) {
            t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 14, 2, false, false, false), p);
        } else if (push > 0) {
            Vec3 v = s.move == 3 && !burst ? s.look : motion; // the final move's direct hit pushes along the aim
            double flat = Math.hypot(v.x, v.z);
            // Skips knockback for purely vertical motion, and for the first sub-sample's zero
            // motion, where there is no horizontal direction.
            if (flat > 1e-4) {
                t.knockback(push, -v.x / flat, -v.z / flat);
                t.hurtMarked = true;
            }
        }
        Arts.sound(t, ArtsSounds.WHIP_HIT.get(), 0.9f, 0.95f + 0.07f * s.move + p.getRandom().nextFloat() * 0.15f);
        ArtsNet.fx(p, 11, t.getId(), 0, p.getRandom().nextLong(), c, null);
    }

    // ---------------------------------------------------------------------------- draw

    /** The draw shot. If a grip is already held, the key tugs it; otherwise it throws a lasso along
     *  the look ray, locked for the lasso duration. */
    static void lasso(ServerPlayer p) {
        if (!ready(p) || busy(p)) return;
        if (WhipGrip.has(p)) { WhipGrip.tug(p); return; }
        long now = p.level().getGameTime();
        long[] l = last(p);
        if (now < l[3]) return;
        l[3] = now + ArtsConfig.i(ArtsConfig.WHIP_LASSO_TICKS);
        // Together with the lock above, this means the next strike starts a fresh combo at move 0.
        l[1] = -1; // a drawn lasso breaks any striking chain
        // target along the look ray, with aim assist
        double reach = ArtsConfig.d(ArtsConfig.WHIP_LASSO_REACH);
        LivingEntity t = ArtsTargets.ray(p, reach, ArtsConfig.d(ArtsConfig.WHIP_LASSO_ASSIST));
        WhipArt.lash(p, null, p.getEyePosition(), p.getLookAngle(), t, reach, p.getRandom().nextLong(), 1f, true, true);
        Arts.sound(p, ArtsSounds.WHIP_FORM.get(), 0.7f, 0.95f + p.getRandom().nextFloat() * 0.1f);
    }

    private static Vec3 origin(ServerPlayer p) {
        Vec3 look = p.getLookAngle();
        Vec3 r = look.cross(new Vec3(0, 1, 0));
        // When looking straight up or down the cross product vanishes, so the sideways offset is
        // dropped rather than normalising a zero vector.
        r = r.lengthSqr() < 1.0e-6 ? Vec3.ZERO : r.normalize();
        // The hand point sits 0.35 below the eyes and 0.3 along look × up.
        return p.getEyePosition().add(0, -0.35, 0).add(r.scale(0.3));
    }

    private static final class Swing {
        int move;
        long start;
        Vec3 look;
        boolean buffered, cracked;
        int met; // this swing's usage tally: landed(1) | big(2) | blocked(4) — drained once at FINISH
        final Set<Integer> hit = new HashSet<>();
    }
}
