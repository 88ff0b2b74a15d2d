package com.melmelix.combat.m1;

import com.melmelix.gamma.GammaForm;
import com.melmelix.ironman.suit.IronM1;
import com.melmelix.panther.PantherM1;
import com.melmelix.power.Aim;
import com.melmelix.power.PowerBlast;
import com.melmelix.quantum.antman.AntManM1;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.moves.SoldierM1;
import com.melmelix.serum.moves.SoldierMoves;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Generic M1 engine.  It owns no suit rules.  Styles decide the steps, timings,
 * targets, and effects; the chain enforces ordering and timing on the server.
 */
@EventBusSubscriber(modid = "melmelix")
public final class M1Chain {

    /** Maximum idle gap before the chain resets (ticks). */
    public static final int WINDOW = 14;
    /** Rest between finishing one combo and starting another (ticks). */
    public static final int REST = 8;

    /** Ticks of leeway on the cancel point, the rest and the chain window. */
    private static final int SLACK = 3;

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Kept sorted by descending priority; readers iterate without locking while register rebuilds
     * the list under the class lock.
     */
    private static final List<M1Style> STYLES = new CopyOnWriteArrayList<>();

    /**
     * Live run on one player.  {@link #t} counts ticks as they are
     * played; {@link #pause} tracks the freeze a hit frame imposes so feedback
     * can be paced without special cases.
     */
    public static final class Run {
        public final M1Style style;
        public final int index;
        public final M1Step step;
        /**
         * Counts only unfrozen ticks, so impact, cancel and length timings are measured in played
         * time and a hit freeze delays them all.
         */
        public int t;
        /** Server: ticks left of hit-freeze (counts down to 0). */
        int pause;
        /**
         * buffered records a press that came too early to chain; impacted is set once the impact
         * tick has run, and chaining needs it.
         */
        boolean buffered, impacted;
        /**
         * Entity ids already struck in this run; strike refuses a second hit on the same id.
         */
        public final Set<Integer> hit = new HashSet<>();
        public LivingEntity target;
        public Object data;

        Run(M1Style style, int index, M1Step step) {
            this.style = style;
            this.index = index;
            this.step = step;
        }

        /** Extends the current hit freeze (composable). */
        public void pause(int ticks) {
            pause = Math.max(pause, ticks);
        }
    }

    private static final class State {
        Run run;
        /**
         * lastEnd starts far in the past so the first press never counts as inside the chain
         * window.
         */
        long lastEnd = -1000, restUntil;
        int lastIndex = -1;
        String lastStyle = "";
    }

    private static final Map<UUID, State> STATE = new HashMap<>();

    /** Server: pending impact freezes, so knockback lands when the blow does. */
    private record Stag(ServerLevel level, long until, Vec3 knock, double lift) {}

    /**
     * Keyed by entity id; ids are looked up in the level stored with each entry when the hold
     * ends.
     */
    private static final Map<Integer, Stag> STAGGER = new HashMap<>();

    private M1Chain() {
    }

    // ------------------------------------------------------------------
    // Registry
    // ------------------------------------------------------------------

    public static synchronized void register(M1Style style) {
        // Re-registering an id replaces the earlier style rather than adding a duplicate.
        STYLES.removeIf(s -> s.id().equals(style.id()));
        List<M1Style> all = new ArrayList<>(STYLES);
        all.add(style);
        // Higher priority first, so style() returns the highest-priority active style.
        all.sort((a, b) -> Integer.compare(b.priority(), a.priority()));
        STYLES.clear();
        STYLES.addAll(all);
    }

    /** The active (not suppressed) style for a player, or null. */
    public static M1Style style(Player p) {
        // Blocked states and a tool in hand suppress every style, so style() returns null and any
        // running run is cut on its next tick.
        if (p == null || blocked(p) || M1Tools.toolInHand(p)) return null;
        for (M1Style s : STYLES) {
            try {
                if (s.active(p)) return s;
            } catch (RuntimeException ignored) {
                /* a misbehaving predicate must not take the chain down */
            }
        }
        return null;
    }

    public static M1Style byId(String id) {
        for (M1Style s : STYLES) if (s.id().equals(id)) return s;
        return null;
    }

    /** Whether the player's current state bars attacking. */
    public static boolean blocked(Player p) {
        return !p.isAlive() || p.isSpectator() || p.isSleeping() || p.isPassenger()
                || SoldierMoves.locked(p) || GammaForm.active(p);
    }

    public static boolean running(Player p) {
        State s = STATE.get(p.getUUID());
        return s != null && s.run != null;
    }

    // ------------------------------------------------------------------
    // Server: press
    // ------------------------------------------------------------------

    static void press(ServerPlayer p, String id, int claimed) {
        M1Style s = style(p);
        if (s == null || !s.id().equals(id)) return;
        State st = STATE.computeIfAbsent(p.getUUID(), k -> new State());
        long now = p.serverLevel().getGameTime();

        Run r = st.run;
        if (r != null) {
            // Switching style mid-run cuts the old run and falls through to a fresh start with the
            // new one.
            if (r.style != s) {
                finish(p, st, r, now, true);
            } else {
                if (r.index + 1 >= s.steps(p)) return; // combo spent
                // A press up to SLACK ticks before the cancel point chains at once, but only after
                // the current blow has landed its impact.
                if (r.t >= r.step.cancel - SLACK && r.impacted) {
                    start(p, st, s, r.index + 1, now);
                } else {
                    r.buffered = true; // the classic input buffer
                }
                return;
            }
        }

        // Fresh start: resets and rest are enforced here, not in the client.
        if (now < st.restUntil - SLACK) return;
        int n = Math.max(1, s.steps(p));
        // Continues the combo only if the same style ended a non-final step within WINDOW + SLACK
        // ticks (17); otherwise starts from step 0.
        int i = st.lastIndex >= 0 && s.id().equals(st.lastStyle)
                && now - st.lastEnd <= WINDOW + SLACK ? st.lastIndex + 1 : 0;
        // Wraps to step 0 if the style now has fewer steps than the remembered index.
        if (i >= n) i = 0;
        start(p, st, s, i, now);
    }

    private static void start(ServerPlayer p, State st, M1Style s, int i, long now) {
        M1Step step = s.step(p, i);
        // A null step starts nothing and leaves any existing run field untouched.
        if (step == null) return;
        Run r = new Run(s, i, step);
        st.run = r;
        r.target = pick(p, s, step);
        if (step.move != null) SoldierAnims.playOthers(p, step.move, step.length);
        lunge(p, r.target, step);
        try {
            s.started(p, i, step);
        } catch (RuntimeException e) {
            LOG.warn("Infinity Bound: an M1 style's start failed", e);
        }
    }

    // ------------------------------------------------------------------
    // Server: tick + finish
    // ------------------------------------------------------------------

    private static void lunge(ServerPlayer p, LivingEntity target, M1Step step) {
        if (step.lunge <= 0.0 || !p.onGround() || p.isShiftKeyDown()) return;
        double v = step.lunge;
        Vec3 dir;
        if (target != null) {
            Vec3 to = target.position().subtract(p.position());
            double flat = Math.sqrt(to.x * to.x + to.z * to.z);
            // Don't overshoot - close about half the gap, and never close to contact.
            double gap = flat - (target.getBbWidth() + p.getBbWidth()) * 0.5 - 0.6;
            if (gap <= 0.05 || flat < 1.0E-3) return;
            dir = new Vec3(to.x / flat, 0, to.z / flat);
            // Toward a target the lunge may reach 1.6x its base but never more than 45% of the
            // gap, e.g. gap 2.0 caps it at 0.9.
            v = Math.min(v * 1.6, gap * 0.45);
        } else {
            Vec3 look = p.getLookAngle();
            double flat = Math.sqrt(look.x * look.x + look.z * look.z);
            if (flat < 1.0E-3) return;
            dir = new Vec3(look.x / flat, 0, look.z / flat);
        }
        Vec3 m = p.getDeltaMovement();
        // Keeps 40% of existing horizontal momentum and the vertical speed untouched.
        p.setDeltaMovement(m.x * 0.4 + dir.x * v, m.y, m.z * 0.4 + dir.z * v);
        // Flags the velocity change so it is sent to the client.
        p.hurtMarked = true;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State st = STATE.get(p.getUUID());
        if (st == null || st.run == null) return;
        Run r = st.run;
        long now = p.serverLevel().getGameTime();

        M1Style active = style(p);
        // A changed or lost style cuts the run before any timing advances.
        if (active != r.style) {
            finish(p, st, r, now, true);
            return;
        }
        // While frozen, t does not advance and neither impact nor tick hooks run.
        if (r.pause > 0) {
            r.pause--;
            return;
        }
        r.t++;

        try {
            if (!r.impacted && r.t >= r.step.impact) {
                r.impacted = true;
                r.style.impact(p, r.index, r.step, r);
                // Hit freeze: if the blow connected, hold the frame so it reads.
                if (!r.hit.isEmpty()) r.pause(r.step.stop);
            }
            r.style.tick(p, r.index, r.step, r, r.t);
        } catch (RuntimeException e) {
            LOG.warn("Infinity Bound: an M1 hit failed", e);
            // A throwing hook cuts the run, so the player is not left stuck mid-step.
            finish(p, st, r, now, true);
            return;
        }

        // A hook may finish or replace the run; the buffered check must not act on a stale one.
        if (st.run != r) return; // the tick cancelled the run
        // A buffered press chains exactly at cancel, without the SLACK allowed for direct presses.
        if (r.buffered && r.impacted && r.t >= r.step.cancel && r.index + 1 < r.style.steps(p)) {
            start(p, st, r.style, r.index + 1, now);
            return;
        }
        if (r.t >= r.step.length) finish(p, st, r, now, false);
    }

    private static void finish(ServerPlayer p, State st, Run r, long now, boolean cut) {
        st.run = null;
        st.lastEnd = now;
        st.lastStyle = r.style.id();
        // A step is last if it is flagged finisher or is the style's final step.
        boolean last = r.step.finisher || r.index + 1 >= r.style.steps(p);
        if (last || cut) {
            // Ending on the last step or by cut resets the chain, so the next press starts at step
            // 0.
            st.lastIndex = -1;
            // Only completed finishers impose the rest; cut runs do not.
            if (last && !cut) st.restUntil = now + REST;
        } else {
            st.lastIndex = r.index;
        }
        // Only cut runs stop the move animation; a completed run lets it end on its own.
        if (cut && r.step.move != null) SoldierAnims.stop(p, r.step.move);
    }

    // ------------------------------------------------------------------
    // Targeting
    // ------------------------------------------------------------------

    /** Who may be hit: living, pickable, not you, not spared, not your tamed animal. */
    public static boolean hittable(Player p, Entity e) {
        return e instanceof LivingEntity le && e != p && le.isAlive() && !e.isSpectator()
                && le.isPickable() && !PowerBlast.spared(e, p)
                && !(e instanceof TamableAnimal t && t.isOwnedBy(p));
    }

    /** Something worth the cone's attention (players, monsters, and mobs targeting a player). */
    public static boolean hostile(Player p, LivingEntity e) {
        if (!hittable(p, e)) return false;
        return e instanceof Player || e instanceof Enemy
                || (e instanceof Mob m && m.getTarget() instanceof Player);
    }

    /**
     * Chooses what a step should hit: the style's assist, then the aimed
     * entity, then the best-placed hostile in a forgiving cone.
     * Returns null when nothing reasonable is lined up.
     */
    public static LivingEntity pick(ServerPlayer p, M1Style s, M1Step step) {
        double reach = step.reach;
        LivingEntity lock = s.assist(p, reach + 1.5);
        // The assist target is accepted up to 1.5 beyond reach plus half its width.
        if (lock != null && hittable(p, lock) && lock.distanceTo(p) <= reach + 1.5 + lock.getBbWidth() * 0.5) return lock;

        EntityHitResult aimed = Aim.entity(p, reach, candidate -> hittable(p, candidate), 0.35);
        if (aimed != null && aimed.getEntity() instanceof LivingEntity le) return le;

        Vec3 look = flat(p.getLookAngle(), p);
        double cos = Math.cos(Math.toRadians(step.arc));
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(reach + 1.0, 1.5, reach + 1.0),
                candidate -> hostile(p, candidate))) {
            Vec3 to = e.position().subtract(p.position());
            double d = Math.sqrt(to.x * to.x + to.z * to.z);
            if (d - e.getBbWidth() * 0.5 > reach + 0.5) continue;
            if (Math.abs(e.getY() - p.getY()) > 2.2) continue;
            // Targets at the player's position count as dead ahead.
            double dot = d < 1.0E-3 ? 1.0 : (to.x * look.x + to.z * look.z) / d;
            if (dot < cos) continue;
            if (!p.hasLineOfSight(e)) continue;
            // Prefer the thing you are facing, then the thing that is near.
            double score = d * (2.0 - dot);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /** Normalises a vector onto the horizontal plane, falling back to the player's yaw. */
    public static Vec3 flat(Vec3 v, Player p) {
        double f = Math.sqrt(v.x * v.x + v.z * v.z);
        if (f < 1.0E-4) {
            // For a straight-up or straight-down vector there is no horizontal part, so the
            // player's yaw gives the direction.
            return Vec3.directionFromRotation(0, p.getYRot());
        }
        return new Vec3(v.x / f, 0, v.z / f);
    }

    // ------------------------------------------------------------------
    // Strikes
    // ------------------------------------------------------------------

    /**
     * One melee section for most styles: the assist/aim pick plus a forward
     * sweep ({@link M1Step#arc} / {@link M1Step#reach}) and an optional
     * splash ({@link M1Step#radius}) around the pick.
     */
    public static List<LivingEntity> melee(ServerPlayer p, M1Style s, int i, M1Step step, Run run) {
        List<LivingEntity> out = new ArrayList<>();
        LivingEntity t = run.target;
        double reach = step.reach + 0.8; // forgiveness, not magic
        // A stale, unhittable or too-distant run target is re-picked at strike time.
        if (t == null || !M1Chain.hittable(p, t)
                || t.distanceTo(p) > reach + t.getBbWidth() * 0.5 + 1.0) {
            t = M1Chain.pick(p, s, step);
        }
        Vec3 face = t != null ? M1Chain.flat(t.position().subtract(p.position()), p)
                : M1Chain.flat(p.getLookAngle(), p);
        float dmg = s.base(p) * step.mul;

        if (t != null) {
            out.add(t);
            strike(p, s, i, step, run, t, dmg, face);
        }

        if (step.sweep) {
            double cos = Math.cos(Math.toRadians(step.arc));
            for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(reach, 1.2, reach),
                    candidate -> M1Chain.hostile(p, candidate) && !run.hit.contains(candidate.getId()))) {
                Vec3 to = e.position().subtract(p.position());
                double d = Math.sqrt(to.x * to.x + to.z * to.z);
                if (d - e.getBbWidth() * 0.5 > reach) continue;
                if (d > 1.0E-3 && (to.x * face.x + to.z * face.z) / d < cos) continue;
                out.add(e);
                // Sweep victims take 80% and splash victims 60% of the step's damage; run.hit
                // excludes anyone already struck this run.
                strike(p, s, i, step, run, e, dmg * 0.8f, face);
            }
        }

        // Splash around the pick, or a short way ahead of the player when there is none.
        if (step.radius > 0.0) {
            Vec3 c = t != null ? t.position() : p.position().add(face.scale(Math.min(2.0, step.reach * 0.6)));
            for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                    new AABB(c, c).inflate(step.radius, 1.5, step.radius),
                    candidate -> M1Chain.hostile(p, candidate) && !run.hit.contains(candidate.getId()))) {
                if (e.position().distanceTo(c) > step.radius + e.getBbWidth() * 0.5) continue;
                out.add(e);
                // The splash pushes away from its centre.
                Vec3 away = M1Chain.flat(e.position().subtract(c), p);
                strike(p, s, i, step, run, e, dmg * 0.6f, away);
            }
        }
        return out;
    }

    /**
     * Server: one hit - damage, stagger, and the hit packet to the audience.
     * Re-hits on the same run, and blows that do not land, return false.
     */
    public static boolean strike(ServerPlayer p, M1Style s, int i, M1Step step, Run run, LivingEntity e,
                                 float dmg, Vec3 dir) {
        return strike(p, s, i, step, run, e, dmg, dir, p.damageSources().playerAttack(p));
    }

    public static boolean strike(ServerPlayer p, M1Style s, int i, M1Step step, Run run, LivingEntity e,
                                 float dmg, Vec3 dir, DamageSource source) {
        // With a null run there is no re-hit guard and the same entity can be struck again.
        if (run != null && !run.hit.add(e.getId())) return false;
        // Clearing the invulnerability window lets each step of a fast combo deal damage.
        e.invulnerableTime = 0; // let combos connect
        boolean landed = e.hurt(source, Math.max(0f, dmg));
        Vec3 at = e.getBoundingBox().getCenter();
        // The hit point sits on the side facing the attacker, pulled back along dir by 45% of the
        // width and raised 12% of the height.
        Vec3 mid = new Vec3(at.x - dir.x * e.getBbWidth() * 0.45,
                at.y + e.getBbHeight() * 0.12, at.z - dir.z * e.getBbWidth() * 0.45);
        if (!landed) {
            M1Net.hit(p.serverLevel(), mid, new M1Net.Hit(p.getId(), e.getId(), 0, 2,
                    (float) mid.x, (float) mid.y, (float) mid.z, 0.1f, p.getYRot(), i));
            return false;
        }
        p.setLastHurtMob(e);
        stagger(p.serverLevel(), e, step.stop, dir.scale(step.knock), step.lift);
        // 57.29... converts radians to degrees; the -90 turns the atan2 angle into Minecraft yaw.
        float yaw = (float) (Mth.atan2(dir.z, dir.x) * 57.2957763671875) - 90f;
        M1Net.hit(p.serverLevel(), mid, new M1Net.Hit(p.getId(), e.getId(), step.stop, step.fx,
                (float) mid.x, (float) mid.y, (float) mid.z, step.shake, yaw, i));
        try {
            s.struck(p, i, step, e, dmg);
        } catch (RuntimeException ex) {
            LOG.warn("Infinity Bound: an M1 style's struck hook failed", ex);
        }
        return true;
    }

    /**
     * Server: knockback that lets the hit play.  The target is held still for
     * the stop and thrown when the hold ends.  Without a stop, or against high
     * knockback resistance, the throw is applied at once.
     */
    public static void stagger(ServerLevel level, LivingEntity e, int ticks, Vec3 knock, double lift) {
        // Resistance 0.6 or above skips the hold and throws immediately.
        if (ticks <= 0 || e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) >= 0.6) {
            throwBack(e, knock, lift);
            return;
        }
        Stag old = STAGGER.get(e.getId());
        // Repeated hits during a hold add their knockback together, and the latest hold end
        // replaces the earlier one.
        Vec3 k = old == null ? knock : old.knock().add(knock);
        // A zero lift keeps the lift stored from an earlier hit.
        double l = old != null && lift == 0 ? old.lift() : lift;
        STAGGER.put(e.getId(), new Stag(level, level.getGameTime() + ticks, k, l));
        e.setDeltaMovement(Vec3.ZERO);
        e.hurtMarked = true;
    }

    private static void throwBack(LivingEntity e, Vec3 knock, double lift) {
        double res = Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
        double k = 1.0 - res;
        // Nothing is applied for a near-zero push with no lift or when resistance leaves under 2%
        // of the force.
        if ((knock.lengthSqr() < 1.0E-6 && lift == 0) || k <= 0.02) return;
        Vec3 m = e.getDeltaMovement();
        // Without lift, a grounded target gets a small hop of up to 0.1 scaled by resistance; an
        // airborne one keeps its vertical speed.
        double up = lift != 0 ? lift * k : (e.onGround() ? 0.1 * k * Math.min(1.0, knock.length()) : m.y);
        e.setDeltaMovement(m.x * 0.3 + knock.x * k, up, m.z * 0.3 + knock.z * k);
        e.hurtMarked = true;
        // An upward throw clears fall distance, so the launch itself does not add fall damage.
        if (lift > 0) e.fallDistance = 0;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (STAGGER.isEmpty()) return;
        Iterator<Map.Entry<Integer, Stag>> it = STAGGER.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Stag> en = it.next();
            Stag s = en.getValue();
            Entity ent = s.level().getEntity(en.getKey());
            // Entries whose entity is gone or dead are dropped without throwing.
            if (!(ent instanceof LivingEntity e) || !e.isAlive()) {
                it.remove();
                continue;
            }
            if (s.level().getGameTime() >= s.until()) {
                it.remove();
                throwBack(e, s.knock(), s.lift());
            } else {
                // Hold the target in place: no horizontal movement, only a damped fall.
                e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y) * 0.25, 0);
                e.hurtMarked = true;
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Run and chain state is per player and is not kept across logins.
        STATE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        STATE.clear();
        STAGGER.clear();
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            // Registration is queued to run on the main thread.
            event.enqueueWork(() -> {
                PantherM1.register();
                SoldierM1.register();
                IronM1.register();
                AntManM1.register();
            });
        }
    }
}
