package com.melmelix.mystic.arts.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.mystic.arts.ArtsNet;
import com.melmelix.mystic.arts.ArtsSounds;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Client-side registry and renderer for the arts' cosmetic effects: the spark
 * particle system, and the live effects (sword, shield wall, bolts, whips,
 * bindings, anticipation).
 *
 * <p>Held weapons and the shield wall are not drawn as items -- they draw
 * themselves in code every frame from the tracked hand anchors.
 *
 * @see HandAnchors
 * @see CastAnim
 * @see SwordMoves
 * @see LowPerf
 * @see ArtsDraw
 */
public final class ArtsFx {

    /** A live cosmetic effect: ticked every client tick, drawn every frame. */
    abstract static class Effect {
        final int caster;
        final float born;
        boolean dead;

        Effect(int caster, float born) {
            this.caster = caster;
            this.born = born;
        }

        void tick(float now) {
        }

        abstract void draw(ArtsDraw.Ctx c, float now);

        /** World position used for distance culling, or null to always draw. */
        Vec3 at() {
            return null;
        }
    }

    private ArtsFx() {
    }

    static Player player(int id) {
        Minecraft mc = Minecraft.getInstance();
        Entity e = mc.level == null ? null : mc.level.getEntity(id);
        return e instanceof Player p ? p : null;
    }

    public static float now() {
        return CastAnim.now();
    }

    /** Whether a caster's blade is currently drawn. */
    public static boolean swordOut(Player p) {
        SwordFx s = SWORDS.get(p.getId());
        return s != null && s.endAt < 0f;
    }

    /** Whether a caster's shield wall is currently up. */
    public static boolean shieldUp(Player p) {
        ShieldFx s = SHIELDS.get(p.getId());
        return s != null && s.endAt < 0f;
    }

    /** Whether a caster's whip is currently drawn. */
    public static boolean whipOut(Player p) {
        WhipHeldFx w = WHIPS.get(p.getId());
        return w != null && w.endAt < 0f;
    }

    /**
     * The whip's durability as last sent by the server, or -1 when it isn't
     * out.
     */
    public static float whipDurability(Player p) {
        WhipHeldFx w = WHIPS.get(p.getId());
        return w != null && w.endAt < 0f ? w.durability : -1f;
    }

    /**
     * Whether this caster is currently visibly in an art: a cast anim in
     * progress, or a sword, shield wall or whip held.
     */
    static boolean wantsHands(Player p) {
        return CastAnim.peek(p) != null
                || SWORDS.containsKey(p.getId())
                || SHIELDS.containsKey(p.getId())
                || WHIPS.containsKey(p.getId());
    }

    static void sound(Vec3 at, SoundEvent s, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            mc.level.playLocalSound(at.x, at.y, at.z, s, SoundSource.PLAYERS, volume, pitch, false);
        }
    }

    // --- dispatch -----------------------------------------------------------

    static void stance(Player p, boolean on) {
        CastAnim.stance(p, on);
        if (on) {
            sound(p.getEyePosition(), ArtsSounds.STANCE.get(), 0.5f, 1.0f + RNG.nextFloat() * 0.1f);
            // A whisper of embers at the fists: you feel the arts arriving.
            for (int i = 0; i < 2; i++) {
                Vec3 f = HandAnchors.fist(p, i == 0, 0f);
                burst(f, 5, 0.08f, 0.1f, 1);
            }
        }
    }

    static void gesture(Player p, int g, int index) {
        CastAnim.gesture(p, g, index);
        float now = now();
        float pitch = 1.0f + index * 0.07f;
        switch (g) {
            case 0 -> {
                EFFECTS.add(new GestureFx.Trail(p.getId(), now, false, 9f, 0.12f));
                sound(p.getEyePosition(), ArtsSounds.GESTURE_ARC.get(), 0.6f, pitch);
            }
            case 1 -> {
                EFFECTS.add(new GestureFx.Trail(p.getId(), now, true, 9f, 0.07f));
                EFFECTS.add(new GestureFx.Sigil(p.getId(), now, p.getRandom().nextLong()));
                sound(p.getEyePosition(), ArtsSounds.GESTURE_SIGIL.get(), 0.6f, pitch);
            }
            default -> {
                // The sweep: both hands trail, an orbit circles, and a brief
                // flash in front of the face.
                EFFECTS.add(new GestureFx.Trail(p.getId(), now, true, 8f, 0.06f));
                EFFECTS.add(new GestureFx.Trail(p.getId(), now, false, 8f, 0.06f));
                EFFECTS.add(new GestureFx.Orbit(p.getId(), now, (index & 1) == 0, p.getRandom().nextLong()));
                Vec3 look = p.getLookAngle();
                EFFECTS.add(new GestureFx.Flash(-1, now,
                        p.getEyePosition().add(look.x * 0.7, look.y * 0.7 - 0.45, look.z * 0.7), 0.45f, 4f));
                sound(p.getEyePosition(), ArtsSounds.GESTURE_SWEEP.get(), 0.65f, pitch * 1.03f);
            }
        }
    }

    static void complete(Player p, String spellId) {
        CastAnim.complete(p);
        // A new completion supersedes any earlier charge. The old one is killed, not released, so
        // it shows no release flash.
        AnticipateFx old = ANTICIPATING.get(p.getId());
        if (old != null) {
            old.dead = true;
        }
        AnticipateFx a = new AnticipateFx(p.getId(), now());
        ANTICIPATING.put(p.getId(), a);
        EFFECTS.add(a);
        sound(p.getEyePosition(), ArtsSounds.ANTICIPATE.get(), 0.55f, 1.0f);
    }

    static void fizzle(Player p) {
        CastAnim.fizzle(p);
        AnticipateFx a = ANTICIPATING.remove(p.getId());
        if (a != null) {
            a.dead = true;
        }
        EFFECTS.add(new GestureFx.Fizzle(p.getId(), now()));
        sound(p.getEyePosition(), ArtsSounds.FIZZLE.get(), 0.5f, 0.9f + RNG.nextFloat() * 0.2f);
    }

    /** Releases the caster's pending charge, if any. */
    static void released(Player p, String spellId) {
        AnticipateFx a = ANTICIPATING.remove(p.getId());
        if (a != null) {
            a.release(now());
        }
    }

    // --- Fx events ----------------------------------------------------------

    /** A portal being traced: the caster's tracing pose and trail, the outline, and its sound. */
    static void portalTrace(Player caster, Vec3 centre, float yaw, int ticks, long seed) {
        if (caster != null) {
            CastAnim.trace(caster, ticks);
        }
        EFFECTS.add(new PortalTraceFx(caster == null ? -1 : caster.getId(), now(), centre, yaw, ticks, seed));
        if (caster != null) {
            EFFECTS.add(new GestureFx.Trail(caster.getId(), now(), true, ticks, 0.07f));
        }
        sound(centre, ArtsSounds.PORTAL_TRACE.get(), 1.0f, 1.0f);
    }

    /** Entry point for all arts cosmetic Fx. */
    public static void event(ArtsNet.Fx m) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Player p = player(m.caster());
        float now = now();
        // Any Fx from a caster means the action went out: release the pending
        // charge, except for kinds 3 and 21, which only drop it.
        if (p != null) {
            CastAnim.watch(p);
            AnticipateFx a = ANTICIPATING.remove(p.getId());
            // Kind 3 is a sword swing and kind 21 a shield hit. Both still drop the pending
            // charge, but without the release flash.
            if (a != null && m.kind() != 3 && m.kind() != 21) {
                a.release(now);
            }
        }
        switch (m.kind()) {
            case 1 -> {
                SwordFx old = SWORDS.remove(m.caster());
                if (old != null) {
                    old.dead = true;
                }
                SwordFx s = new SwordFx(m.caster(), now, m.arg(), m.seed());
                SWORDS.put(m.caster(), s);
                EFFECTS.add(s);
                // Play the release pose unless one played just now.
                if (p != null && m.arg() > 0 && now - (CastAnim.peek(p) == null ? -100 : CastAnim.peek(p).releaseAt) > 4) {
                    CastAnim.release(p, 1);
                }
            }
            case 2 -> {
                SwordFx s = SWORDS.get(m.caster());
                if (s != null) {
                    s.end(now, m.arg());
                }
            }
            case 3 -> {
                SwordFx s = SWORDS.get(m.caster());
                // The caster's own client only syncs the move counter here. Every other client
                // plays the swing animation.
                if (p != null && ArtsClient.ownSwingShown(p)) {
                    // The caster's own view already played this swing; only
                    // align the move counter with the server.
                    SwordMoves.sync(m.arg());
                }
                if (p != null && !ArtsClient.ownSwingShown(p)) {
                    CastAnim.swing(p, m.arg());
                    if (s != null) {
                        s.swing(now, m.arg());
                    }
                }
            }
            case 4 -> {
                SwordWaveFx.hit(now, m.pos(), m.dir(), m.arg());
                burst(m.pos(), 10, 0.18f, 0.16f, 0);
                EFFECTS.add(new GestureFx.Flash(-1, now, m.pos(), 0.6f, 5f));
            }
            case 10 -> {
                // Bit 30 marks a far cast and bit 29 a lasso. Both are cleared before the
                // remaining argument is split into a low nibble and the bits above it.
                boolean far = (m.arg() & 0x40000000) != 0;
                boolean lasso = (m.arg() & 0x20000000) != 0;
                int arg = m.arg() & ~0x60000000;
                if (p != null && !far) {
                    CastAnim.release(p, 2);
                }
                WhipFx lash = new WhipFx(m.caster(), now, m.target(), arg & 0xF, arg >> 4,
                        m.pos(), m.seed(), far ? m.pos().add(m.dir()) : null);
                EFFECTS.add(lasso ? lash.lasso() : lash);
            }
            case 11 -> {
                for (Effect e : EFFECTS) {
                    // Only the first hit per lash counts: hitAt stays below 0 until the lash is
                    // hit.
                    if (e instanceof WhipFx w && w.caster == m.caster() && w.target == m.target() && w.hitAt < 0) {
                        w.hit(now);
                    }
                }
                burst(m.pos(), 12, 0.2f, 0.18f, 0);
                EFFECTS.add(new GestureFx.Flash(-1, now, m.pos(), 0.7f, 5f));
            }
            case 12 -> {
                boolean far = (m.arg() & 0x40000000) != 0;
                // Bit 30 marks a far cast. The low 6 bits and the bits above them are split out. A
                // far cast never plays the caster's pose and never ends earlier bands.
                int arg = m.arg() & ~0x40000000;
                if (p != null && !far) {
                    CastAnim.bands(p, m.target(), arg & 0x3F, arg >> 6, m.dx());
                }
                // A new near cast supersedes, not stacks -- end every
                // still-live band from this caster first.
                if (!far) {
                    endBands(m.caster(), now, 0);
                }
                EFFECTS.add(new CrimsonFx(m.caster(), now, m.target(), arg & 0x3F, arg >> 6,
                        far ? 0 : m.dx(), far || m.dz() > 0.5f, m.pos(), m.seed(),
                        far ? m.pos().add(m.dir()) : null));
            }
            case 13 -> {
                for (Effect e : EFFECTS) {
                    if (e instanceof CrimsonFx b && b.caster == m.caster() && b.target == m.target()) {
                        b.end(now, m.arg());
                    }
                }
            }
            case 14 -> {
                WhipHeldFx old = WHIPS.remove(m.caster());
                if (old != null) {
                    old.dead = true;
                }
                boolean late = (m.arg() & 0x100000) != 0;
                // The low 16 bits carry durability in thousandths, so 750 becomes 0.75. Bit 20
                // marks a late draw, which skips the release pose.
                WhipHeldFx w = new WhipHeldFx(m.caster(), now, (m.arg() & 0xFFFF) / 1000f, late, m.seed());
                WHIPS.put(m.caster(), w);
                EFFECTS.add(w);
                if (p != null && !late) {
                    CastAnim.release(p, 2);
                }
            }
            case 15 -> {
                WhipHeldFx w = WHIPS.get(m.caster());
                if (w != null) {
                    w.end(now, m.arg());
                }
            }
            case 16 -> {
                WhipHeldFx w = WHIPS.get(m.caster());
                if (w != null) {
                    w.durability(now, m.arg() / 1000f);
                }
            }
            case 17 -> {
                if (p != null) {
                    CastAnim.whipSwing(p, m.arg());
                }
                EFFECTS.add(new WhipSwingFx(m.caster(), now, m.arg(), m.dir(), m.seed()));
            }
            case 18 -> {
                // The argument is a radius in tenths, clamped to at least 0.5.
                float r = Math.max(0.5f, m.arg() / 10f);
                // A burst, a ring of spray riding outward, and a flash.
                burst(m.pos(), 26, 0.1f * r, 0.2f, 0);
                for (int i = 0; i < 10; i++) {
                    // Adding seed & 7 rotates the ring by 0 to 7 radians per event, so successive
                    // rings don't line up.
                    double ang = i / 10.0 * Math.PI * 2 + (m.seed() & 7);
                    spray(m.pos(),
                            new Vec3(Math.cos(ang) * 0.09 * r, 0.05, Math.sin(ang) * 0.09 * r),
                            2, 0.3f, 10f, 0.04f, 1f);
                }
                EFFECTS.add(new GestureFx.Flash(-1, now, m.pos(), 1.1f, 6f));
            }
            case 20 -> {
                ShieldFx old = SHIELDS.remove(m.caster());
                if (old != null) {
                    old.dead = true;
                }
                ShieldFx s = new ShieldFx(m.caster(), now, m.seed(), m.arg() < 0);
                SHIELDS.put(m.caster(), s);
                EFFECTS.add(s);
                if (p != null && m.arg() >= 0) {
                    CastAnim.release(p, 3);
                }
            }
            case 21 -> {
                ShieldFx s = SHIELDS.get(m.caster());
                if (s != null) {
                    s.hit(now, m.pos(), m.arg() / 10f, m.seed());
                }
            }
            case 22 -> {
                ShieldFx s = SHIELDS.get(m.caster());
                if (s != null) {
                    s.end(now, m.arg());
                }
            }
            case 30 -> {
                if (p != null) {
                    CastAnim.release(p, 4);
                    EFFECTS.add(new GestureFx.Sigil(p.getId(), now, m.seed(), 10f));
                }
                BoltFx b = new BoltFx(m.caster(), now, m.arg(), m.pos(), m.dir(), m.seed());
                BOLTS.put(m.arg(), b);
                EFFECTS.add(b);
            }
            case 31 -> {
                BoltFx b = BOLTS.remove(m.arg());
                if (b != null) {
                    b.end(now, m.pos(), (int) m.dx());
                } else if ((int) m.dx() != 0) {
                    BoltFx.impact(m.pos(), now, m.seed());
                }
            }
            case 32 -> {
                // Bits 0 to 1 hold the tier, bits 2 to 5 the hop, bits 6 to 12 the travel, and bit
                // 13 the hands flag.
                int tier = m.arg() & 3;
                int hop = (m.arg() >> 2) & 15;
                int travel = (m.arg() >> 6) & 127;
                boolean hands = (m.arg() & (1 << 13)) != 0;
                if (p != null && hands) {
                    CastAnim.release(p, 6);
                }
                int strands = BalthakkFx.strands(tier, hop, hands);
                for (int k = 0; k < strands; k++) {
                    EFFECTS.add(new BalthakkFx(m.caster(), now, m.pos(), m.pos().add(m.dir()),
                            m.target(), tier, hop, travel, hands, m.seed(), k, strands));
                }
            }
            case 33 -> {
                Entity hit = m.target() < 0 ? null : mc.level.getEntity(m.target());
                EFFECTS.add(new BalthakkFx.Erupt(now, m.pos(), m.arg() & 3, (m.arg() >> 2) & 15,
                        hit == null ? 1.6f : hit.getBbHeight(), m.seed()));
            }
            case 40 -> {
                if (p != null) {
                    CastAnim.release(p, 5);
                }
                // Binds are keyed by target, so a new bind on the same target replaces the old one
                // whoever cast it.
                BindFx old = BINDS.remove(m.target());
                if (old != null) {
                    old.dead = true;
                }
                BindFx b = new BindFx(m.caster(), now, m.target(), m.arg(), m.dx() > 0.5f, m.dy(), m.seed());
                BINDS.put(m.target(), b);
                EFFECTS.add(b);
            }
            case 41 -> {
                BindFx b = BINDS.get(m.target());
                if (b != null) {
                    b.end(now);
                }
            }
            case 50 -> disperse(m, now);
            case 60, 61, 62 ->
                    WhipGripFx.event(m, now);
            case 70 -> {
                for (Effect e : EFFECTS) {
                    if (e instanceof CrimsonFx b && b.caster == m.caster() && b.target == m.target()) {
                        b.tug(now, m.arg());
                    }
                }
            }
            default -> { /* unknown kind: ignore. */ }
        }
    }

    /**
     * Stance dispersal: the cosmetic sweep that ends everything the caster
     * has going.
     */
    private static void disperse(ArtsNet.Fx m, float now) {
        Vec3 c = m.pos();
        // 1) the ring: sparks flying outward from the centre.
        int n = LowPerf.particles(70);
        Random r = new Random(m.seed());
        for (int i = 0; i < n; i++) {
            // Spreads the n sparks evenly around the circle with a little jitter. The seeded
            // Random makes the ring the same on every client.
            float a = i * Mth.TWO_PI / n + r.nextFloat() * 0.1f;
            Vec3 d = new Vec3(Mth.cos(a), (r.nextFloat() - 0.35f) * 0.5f, Mth.sin(a));
            Spark s = spark(c.add(d.scale(0.3)), d.scale(0.22 + r.nextFloat() * 0.2),
                    6 + r.nextInt(6), 0.06f, 0);
            s.drag = 0.86f;
            s.grav = 0.01f;
            s.bounce = true;
            s.stretch = 2.6f;
        }
        burst(c, 14, 0.2f, 0.12f, 0);
        EFFECTS.add(new GestureFx.Flash(-1, now, c, 1.4f, 7f));

        // 2) a shockwave along the floor at the caster's feet.
        Player who = player(m.caster());
        EFFECTS.add(new GestureFx.Wave(now, who == null ? c : who.position().add(0, 0.08, 0), m.seed()));

        // 3) bursts at the held blade and the shield wall.
        SwordFx sw = SWORDS.get(m.caster());
        // mid() is checked for null: a blade may have no sampled position yet.
        if (sw != null && sw.mid() != null) {
            burst(sw.mid(), 10, 0.16f, 0.12f, 0);
        }
        ShieldFx sh = SHIELDS.get(m.caster());
        if (sh != null && sh.at() != null) {
            burst(sh.at(), 12, 0.18f, 0.12f, 0);
            EFFECTS.add(new GestureFx.Flash(-1, now, sh.at(), 1.0f, 5f));
        }

        // 4) everything of the caster's resolves its own way.
        for (Effect e : new ArrayList<>(EFFECTS)) {
            if (e.caster != m.caster() || e.dead) {
                continue;
            }
            if (e instanceof CrimsonFx b) {
                b.disperse();
            } else if (e instanceof WhipFx w) {
                w.disperse();
            } else if (e instanceof WhipGripFx grip) {
                grip.disperse();
            } else if (e instanceof WhipHeldFx held) {
                held.disperse();
            } else if (e instanceof WhipSwingFx swing) {
                swing.disperse();
            } else if (e instanceof PortalTraceFx t) {
                t.disperse();
            } else if (e instanceof AnticipateFx || e instanceof GestureFx.Sigil
                    || e instanceof GestureFx.Orbit) {
                e.dead = true;    // charges, sigils and orbits simply end.
            }
        }
        // 5) the caster's hands drop.
        if (who != null) {
            CastAnim.fizzle(who);
        }
    }

    /** End every live CrimsonFx this caster has. */
    private static void endBands(int caster, float now, int how) {
        for (Effect e : EFFECTS) {
            if (e instanceof CrimsonFx b && b.caster == caster && b.endAt < 0) {
                b.end(now, how);
            }
        }
    }

    /** Runs an action once, as soon as the clock reaches the given time. */
    static final class Delayed extends Effect {
        private final float when;
        private final Runnable what;

        Delayed(float when, Runnable what) {
            super(-1, ArtsFx.now());
            this.when = when;
            this.what = what;
        }

        @Override
        void tick(float now) {
            // The action runs once at or after the target time. The effect is marked dead first,
            // so an action that throws still doesn't run again.
            if (now >= when) {
                dead = true;
                what.run();
            }
        }

        @Override
        void draw(ArtsDraw.Ctx c, float now) {
        }
    }

    // --- sparks: the arts' universal particle language -----------------------

    /**
     * A flying mote. Drawn as a velocity-stretched streak, or in fragment mode
     * as a glowing sprite; it cools and fades as it ages. Bouncing sparks
     * collide with the ground.
     */
    public static final class Spark {
        public double x, y, z;
        public float vx, vy, vz;
        public float born, life, size;
        public float drag = 0.86f, grav = 0;
        /** heat 1 = hottest, 0 = coolest. */
        public float heat = 1f;
        public int kind;
        /** fragment mode: additive glowing sprite, drawn after all streaks. */
        public boolean frag;
        public boolean bounce;
        public int bounces;
        /** velocity-stretch multiplier for the drawn streak. */
        public float stretch = 2.0f;
    }

    /** Live effects, ticked every client tick and drawn every frame. */
    static final List<Effect> EFFECTS = new ArrayList<>();
    /** The whole mote list, drawn once per frame by drawSparks(). */
    static final List<Spark> SPARKS = new ArrayList<>();

    /** Active held sword blades, keyed by caster. */
    static final Map<Integer, SwordFx> SWORDS = new HashMap<>();
    /** Active formed shield walls, same keying/lifecycle shape as {@link #SWORDS}. */
    static final Map<Integer, ShieldFx> SHIELDS = new HashMap<>();
    /** Active bolts (lifted, not yet struck), keyed by bolt id -- see BoltFx. */
    static final Map<Integer, BoltFx> BOLTS = new HashMap<>();
    /** Live binds, keyed by target id -- see BindFx. */
    static final Map<Integer, BindFx> BINDS = new HashMap<>();
    /** Active held whips, same keying/lifecycle shape as {@link #SWORDS}. */
    static final Map<Integer, WhipHeldFx> WHIPS = new HashMap<>();
    /** In-progress charges, keyed by caster: released or superseded per cast Fx. */
    private static final Map<Integer, AnticipateFx> ANTICIPATING = new HashMap<>();

    static final class AnticipateFx extends Effect {
        float releasedAt = -1;

        AnticipateFx(int caster, float born) {
            super(caster, born);
        }

        void release(float now) {
            // Release happens only once; later calls do nothing.
            if (releasedAt < 0) {
                releasedAt = now;
                Player p = player(caster);
                if (p != null) {
                    Vec3 at = HandAnchors.between(p, 0);
                    burst(at, 10, 0.16f, 0.12f, 0);
                    EFFECTS.add(new GestureFx.Flash(-1, now, at, 0.55f, 4f));
                }
            }
        }

        @Override
        void tick(float now) {
            // A charge that is never released dies at 18. Once released it lingers for 4 more time
            // units, enough for the 3-unit collapse drawn below.
            if (now - born > 18 || releasedAt >= 0 && now - releasedAt > 4) {
                dead = true;
            }
        }

        @Override
        void draw(ArtsDraw.Ctx c, float now) {
            Player p = player(caster);
            if (p == null) {
                return;
            }
            float t = now - born;
            float k = ArtsDraw.pop(t / 5);
            // After release the charge collapses; an uncast charge fades out
            // on its own after a while.
            if (releasedAt >= 0) {
                k *= 1 - ArtsDraw.smooth((now - releasedAt) / 3);
            } else if (t > 12) {
                k *= 1 - ArtsDraw.smooth((t - 12) / 6);
            }
            if (k <= 0.01f) {
                return;
            }
            Vec3 at = HandAnchors.between(p, c.partial);
            Vec3 look = p.getViewVector(c.partial);
            Vector3f[] f = ArtsDraw.frame(new Vector3f((float) look.x, (float) look.y, (float) look.z), new Vector3f(0, 1, 0));
            Vector3f o = c.rel(at);
            // The charge orb: a hot core in a turning halo.
            float spin = ArtsDraw.cadence(now) * 0.35f;
            ArtsDraw.disc(c.glow(ArtsDraw.RING_CORE), c, o, f[0], f[1], 0.2f * k, spin, ArtsDraw.col(ArtsDraw.HOT, 0.95f));
            ArtsDraw.disc(c.glow(ArtsDraw.SIGIL), c, o, f[0], f[1], 0.12f * k, -spin * 1.6f, ArtsDraw.col(ArtsDraw.GOLD, 0.8f));
            ArtsDraw.sprite(c.glow(ArtsDraw.SOFT), c, o, 0.3f * k, 0, 1, 0, ArtsDraw.col(ArtsDraw.ORANGE, 0.35f));
            // A shower of filaments around the hands.
            ArtsDraw.Shower sh = new ArtsDraw.Shower();
            sh.count = 70;
            sh.speed = 0.03f + 0.02f * Math.min(1, t / 8);
            sh.speedVar = 0.07f;
            sh.out = 0.03f;
            sh.life = 3;
            sh.lifeVar = 4;
            sh.width = 0.012f;
            sh.grav = 0.004f;
            sh.k = Math.min(1, k);
            ArtsDraw.shower(c.pixels(), c, o, f[0], f[1], 0.19f * k, 1, caster * 31L, now, sh);
            // and the flick: short star-points around the hands.
            ArtsDraw.needles(c.pixels(), c, o, 10, 0.03f, 0.2f * k,
                    (long) ArtsDraw.cadence(now) * 7 + caster, 0.012f, Math.min(1, k) * 0.9f, 1);
        }
    }

    /** Spawn a mote. kind 0: hot spark streak. */
    public static Spark spark(Vec3 p, Vec3 v, float life, float size, int kind) {
        // Past the cap new sparks are dropped outright. The returned
        // throwaway is never stored, so callers may still set its fields.
        int cap = LowPerf.on() ? 500 : 2600;
        // The cap is 500 in low-perf mode and 2600 otherwise.
        if (SPARKS.size() >= cap) {
            // Returned so callers can set fields without a null check; it is never added to
            // SPARKS.
            return new Spark();
        }
        Spark s = new Spark();
        s.x = p.x;
        s.y = p.y;
        s.z = p.z;
        s.vx = (float) v.x;
        s.vy = (float) v.y;
        s.vz = (float) v.z;
        s.born = now();
        s.life = life;
        s.size = size;
        s.kind = kind;
        SPARKS.add(s);
        return s;
    }

    /** Reusable burst: hot streaks + trailing embers (style 1 = smaller, shorter burst). */
    public static void burst(Vec3 p, int count, float speed, float size, int style) {
        // Style 0 spawns three streaks per requested count, style 1 two, both before LowPerf
        // scaling. Style 0 then adds half as many embers and style 1 a quarter as many.
        count = LowPerf.particles(style == 0 ? count * 3 : count * 2);
        // Style 0 sparks fly further than style 1 sparks.
        float reach = style == 0 ? 2.6f : 1.8f;
        for (int i = 0; i < count; i++) {
            // The upward bias in the Gaussian sends most streaks slightly upward.
            Vec3 d = new Vec3(RNG.nextGaussian(), RNG.nextGaussian() * 0.8 + 0.15, RNG.nextGaussian()).normalize();
            float sp = speed * reach * (0.35f + RNG.nextFloat() * 0.9f);
            Spark s = spark(p.add(d.scale(0.02)), d.scale(sp),
                    3 + RNG.nextInt(style == 0 ? 6 : 4),
                    size * (0.5f + RNG.nextFloat() * 0.6f), 0);
            s.grav = 0.008f;
            s.drag = 0.80f;
            s.stretch = 2.6f;
        }
        for (int i = 0; i < (style == 0 ? count / 2 : count / 4); i++) {
            Vec3 d = new Vec3(RNG.nextGaussian(), RNG.nextGaussian() * 0.6 + 0.5, RNG.nextGaussian()).normalize();
            Spark s = spark(p, d.scale(speed * (0.5f + RNG.nextFloat() * 0.9f)), 12 + RNG.nextInt(14),
                    size * (0.3f + RNG.nextFloat() * 0.3f), 5);
            s.heat = 0.55f + RNG.nextFloat() * 0.35f;
            s.drag = 0.96f;
            s.grav = 0.022f;
            s.bounce = true;
            s.stretch = 1.4f;
        }
    }

    /** A scatter of embers along a direction. */
    public static void spray(Vec3 p, Vec3 dir, int count, float spread, float life, float size, float heat) {
        count = LowPerf.particles(count);
        double sp = dir.length();
        for (int i = 0; i < count; i++) {
            // The jitter grows with the spray speed. The 0.004 floor still scatters a zero-length
            // direction.
            Vec3 j = new Vec3(RNG.nextGaussian(), RNG.nextGaussian(), RNG.nextGaussian())
                    .scale(sp * spread + 0.004);
            Spark s = spark(p, dir.scale(0.5 + RNG.nextFloat() * 0.8).add(j),
                    life * (0.6f + RNG.nextFloat() * 0.8f), size * (0.6f + RNG.nextFloat() * 0.6f), 0);
            s.heat = heat * (0.75f + RNG.nextFloat() * 0.25f);
            s.drag = 0.90f;
            s.grav = 0.012f;
            s.bounce = true; // embers settle on the ground.
        }
    }

    /** Queue a short flash at a point. */
    public static void flash(Vec3 at, float size, float life) {
        EFFECTS.add(new GestureFx.Flash(-1, now(), at, size, life));
    }

    /** RNG for visual jitter -- client-only, never fateful. */
    public static Random rng() {
        return RNG;
    }

    private static final Random RNG = new Random();

    /**
     * Client tick: hand sparks, effect ticks, spark physics. Bouncing sparks
     * collide with blocks so they settle on real ground.
     */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded every registry is emptied, so nothing from a previous world carries
        // over to the next one.
        if (mc.level == null) {
            EFFECTS.clear();
            SPARKS.clear();
            SWORDS.clear();
            SHIELDS.clear();
            BOLTS.clear();
            BINDS.clear();
            WHIPS.clear();
            WhipGripFx.clear();
            ANTICIPATING.clear();
            return;
        }
        CastAnim.tick();
        float now = CastAnim.now(0);
        long t = mc.level.getGameTime();
        // Perf mode feeds the hand sparks every 4th tick instead of every 2nd.
        for (Player p : mc.level.players()) {
            CastAnim.Anim a = CastAnim.peek(p);
            // Hand sparks appear only once the stance is at least half up, and never for invisible
            // players.
            if (a == null || a.stanceK < 0.5f || p.isInvisible()) {
                continue;
            }
            // The player id offsets the phase so casters don't all spawn hand sparks on the same
            // tick.
            if ((t + p.getId()) % (LowPerf.on() ? 4 : 2) != 0) {
                continue;
            }
            for (int side = 0; side < 2; side++) {
                Vec3 f = HandAnchors.fist(p, side == 0, 0f);
                // Trailing wisps: sparks curling up around the fist.
                int n = 1 + RNG.nextInt(3);
                for (int i = 0; i < n; i++) {
                    Vec3 d = new Vec3(RNG.nextGaussian(), RNG.nextGaussian() + 0.2, RNG.nextGaussian()).normalize();
                    Spark s = spark(f.add(d.scale(0.03)), d.scale(0.05 + RNG.nextFloat() * 0.07),
                            2 + RNG.nextInt(3), 0.04f, 0);
                    s.drag = 0.78f;
                    s.stretch = 2.4f;
                }
                if (RNG.nextInt(3) == 0) {
                    Spark s = spark(f, new Vec3(RNG.nextGaussian() * 0.02, 0.02, RNG.nextGaussian() * 0.02),
                            9 + RNG.nextInt(8), 0.03f, 5);
                    s.heat = 0.7f;
                    s.drag = 0.96f;
                    s.grav = 0.02f;
                    s.bounce = true;
                }
            }
        }
        // Iterates a copy because ticks may add effects; for example, Delayed runs its action from
        // tick. A throwing effect is killed and reported instead of breaking the whole tick.
        for (Effect e : new ArrayList<>(EFFECTS)) {
            if (!e.dead) {
                try {
                    e.tick(now);
                } catch (RuntimeException ex) {
                    e.dead = true;
                    com.melmelix.client.LateGlow.drawFailed("mystic arts effect", ex);
                }
            }
        }
        // Purged after the tick pass, so an effect that dies while ticking, or is marked dead by a
        // dispatch, leaves the list and every keyed map in the same tick. A map entry can only be
        // dropped here by its dead flag.
        EFFECTS.removeIf(e -> e.dead);
        SWORDS.values().removeIf(s -> s.dead);
        SHIELDS.values().removeIf(s -> s.dead);
        BOLTS.values().removeIf(s -> s.dead);
        BINDS.values().removeIf(s -> s.dead);
        WHIPS.values().removeIf(s -> s.dead);
        ANTICIPATING.values().removeIf(s -> s.dead);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Iterator<Spark> it = SPARKS.iterator();
        while (it.hasNext()) {
            Spark s = it.next();
            // Age is compared in the anim clock's units. A spark whose life has passed is removed
            // before it moves again, so it never takes a step after expiry.
            if (now - s.born > s.life) {
                it.remove();
                continue;
            }
            s.x += s.vx;
            s.y += s.vy;
            s.z += s.vz;
            s.vx *= s.drag;
            // Drag scales all three axes each tick; gravity is subtracted from vy after drag, so
            // with drag 0.86 and grav 0.01 a spark rising at 0.1 falls to 0.076 on the next tick.
            s.vy = s.vy * s.drag - s.grav;
            s.vz *= s.drag;
            // Only falling bouncing sparks test the ground, and at most three times. After the
            // third bounce a spark passes through blocks until its life runs out.
            if (s.bounce && s.vy < 0 && s.bounces < 3) {
                // Probes just below the spark, so one resting on a block top still sees that block
                // as the floor.
                pos.set(s.x, s.y - 0.03, s.z);
                BlockState below = mc.level.getBlockState(pos);
                if (!below.isAir() && below.blocksMotion()) {
                    // Snaps the spark 0.03 above the top face of the block it hit. That keeps the
                    // next probe on the same block instead of the one under it.
                    s.y = pos.getY() + 1.03;
                    // Rebounds at 42% of the impact speed plus a small lift. A spark hitting at
                    // -0.1 leaves at 0.052 upward.
                    s.vy = -s.vy * 0.42f + 0.01f;
                    s.vx = s.vx * 0.7f + (float) RNG.nextGaussian() * 0.012f;
                    s.vz = s.vz * 0.7f + (float) RNG.nextGaussian() * 0.012f;
                    s.bounces++;
                }
            }
        }
    }

    /**
     * Render hook: starts a new hand-anchor frame after the sky, and after
     * entities queues the effects and sparks for the deferred glow draw.
     */
    static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            HandAnchors.newFrame();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Nothing is queued during a shader shadow pass, when there is nothing to draw, or when
        // LateGlow is not deferring.
        if (mc.level == null || ShaderCompat.shadowPass() || EFFECTS.isEmpty() && SPARKS.isEmpty()
                || !LateGlow.deferring()) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Vector3f left = new Vector3f(event.getCamera().getLeftVector());
        Vector3f up = new Vector3f(event.getCamera().getUpVector());
        Vector3f look = new Vector3f(event.getCamera().getLookVector());
        float time = CastAnim.now(partial);
        // Snapshots, so the deferred draw sees this frame's lists.
        List<Effect> live = new ArrayList<>(EFFECTS);
        List<Spark> sparks = new ArrayList<>(SPARKS);
        // Trails and swords are sampled here, outside the deferred draw, with this frame's time
        // and partial tick.
        for (Effect e : live) {
            if (e instanceof GestureFx.Trail tr) {
                tr.sample(time, partial);
                continue;
            }
            if (e instanceof SwordFx s) {
                s.sample(time, partial);
            }
        }
        LateGlow.defer((pose, buffers) -> {
            ArtsDraw.Ctx c = new ArtsDraw.Ctx(pose, buffers, cam, left, up, look, partial, time);
            for (Effect e : live) {
                Vec3 at = e.at();
                // skip effects more than 128 blocks from the camera.
                if (at != null && at.distanceToSqr(cam) > 16384.0) {
                    continue;
                }
                try {
                    e.draw(c, time);
                } catch (RuntimeException ex) {
                    // A draw that throws kills its effect, so it is removed on the next tick
                    // instead of failing every frame.
                    e.dead = true;
                    LateGlow.drawFailed("mystic arts effect", ex);
                }
            }
            drawSparks(c, sparks, time);
            c.flush();
        });
    }

    /** Draws the sparks: streaks in the first pass, fragment sprites in the second. */
    private static void drawSparks(ArtsDraw.Ctx c, List<Spark> sparks, float time) {
        if (sparks.isEmpty()) {
            return;
        }
        float cad = ArtsDraw.cadence(time);
        Vector3f tail = new Vector3f();
        Vector3f head = new Vector3f();
        for (int pass = 0; pass < 2; pass++) {
            VertexConsumer vc = null;
            for (Spark s : sparks) {
                // Streaks all go out in pass 0 and fragment sprites in pass 1, so the additive
                // fragments are drawn after every streak. Each buffer is fetched only when a spark
                // actually needs it.
                if (s.frag != (pass == 1)) {
                    continue;
                }
                float age = time - s.born;
                float u = age / s.life;
                // The snapshot may hold sparks that are already expired, or that were born after
                // the frame time (u below 0); both are skipped.
                if (u >= 1f || u < 0f) {
                    continue;
                }
                if (vc == null) {
                    vc = pass == 0 ? c.pixels() : c.glow(ArtsDraw.FRAG);
                }
                // Extrapolates the position by the partial tick along the current velocity,
                // relative to the camera.
                float px = (float) (s.x + s.vx * c.partial - c.cam.x);
                float py = (float) (s.y + s.vy * c.partial - c.cam.y);
                float pz = (float) (s.z + s.vz * c.partial - c.cam.z);
                float heat = s.heat * (1f - u * 0.75f);
                // Flicker is keyed on birth time and the cadence step, so a given spark flickers
                // the same way within one cadence step.
                float flick = 0.8f + 0.3f * ArtsDraw.hash((long) (s.born * 13f) ^ (long) cad, s.kind + 7);
                float k = (1f - u * u * 0.7f) * flick;
                if (s.frag) {
                    float size = s.size * ArtsDraw.pop(age / 2.5f) * (1f - u * u);
                    ArtsDraw.sprite(vc, c, new Vector3f(px, py, pz), size, 0, 1, age * 0.6f + s.kind,
                            ArtsDraw.col(ArtsDraw.ramp(0.12f + 0.88f * heat), (1f - u * 0.4f) * flick));
                    continue;
                }
                float lx = s.vx * s.stretch;
                float ly = s.vy * s.stretch;
                float lz = s.vz * s.stretch;
                float len = Mth.sqrt(lx * lx + ly * ly + lz * lz);
                // Keep a minimum streak length; a still spark points up.
                float min = s.size * 0.35f;
                // Stretches slow streaks up to a minimum length of 0.35 times the size, keeping
                // their direction. Below 1e-5 there is no usable direction, so the streak points
                // straight up.
                if (len < min) {
                    if (len < 1e-5f) {
                        lx = 0f;
                        ly = min;
                        lz = 0f;
                    } else {
                        float m = min / len;
                        lx *= m;
                        ly *= m;
                        lz *= m;
                    }
                }
                // The streak grows from 35% of its length to full length over its first 0.65 time
                // units.
                float grow = Math.min(1f, age + 0.35f);
                head.set(px, py, pz);
                tail.set(px - lx * grow, py - ly * grow, pz - lz * grow);
                ArtsDraw.streak(vc, c, tail, head, s.size * 0.3f,
                        ArtsDraw.col(ArtsDraw.ramp(0.14f + 0.5f * heat), k * 0.75f),
                        ArtsDraw.col(ArtsDraw.ramp(0.36f + 0.64f * heat), k));
            }
        }
    }

}
