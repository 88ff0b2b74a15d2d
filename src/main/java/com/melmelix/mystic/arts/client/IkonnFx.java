package com.melmelix.mystic.arts.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.mystic.arts.IkonnRing;
import com.melmelix.mystic.arts.SbConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Images of the caster placed in a ring around a target. Each standing image
 * re-draws the caster's other active effects in its own transform, so the
 * copies carry the same visuals as the caster.
 */
final class IkonnFx extends ArtsFx.Effect {

    static final Map<Integer, IkonnFx> ALL = new HashMap<>();

    private static final float FORM = 14f;   // ticks: the ring opens
    private static final float FADE = 12f;   // ticks: dissolve when the spell ends

    final int target;
    final int tier;
    final int images;
    private final long seed;
    private final boolean late;

    /** Tick the spell ended (-1 while it is active). */
    float endAt = -1f;
    private int endReason;

    private Vec3 lastCentre;

    /**
     * The target's position on the last tick; the local caster is carried along
     * with the target's movement from it.
     */
    private Vec3 lastTargetPos;
    private final boolean carry;
    private final int carryMax;
    private final float carrySpeed;
    private int carried;
    private int missing;

    /** Recent volleys as {tick, index}, drawn as streaks toward the centre. */
    private final List<float[]> volleys = new ArrayList<>();

    /**
     * Per-slot tick the image was popped (NaN while standing, -inf when it was
     * removed without a pop effect).
     */
    private final float[] popAt;
    /** Ticks a popped image takes to fade. */
    private static final float POP = 10f;

    /** Set while other effects are re-drawn through the copies, so they skip us. */
    private static boolean copying;

    IkonnFx(int caster, float born, int target, int tier, int images, long seed, boolean late,
            boolean carry, int carryMax, float carrySpeed) {
        super(caster, born);
        this.target = target;
        this.tier = tier;
        // At least one image, so the ring always has the caster plus one slot.
        this.images = Math.max(1, images);
        this.seed = seed;
        this.late = late;
        this.carry = carry;
        this.carryMax = carryMax;
        this.carrySpeed = carrySpeed;
        // One entry per ring slot including the caster's slot 0, so slot numbers index popAt
        // directly; slot 0 is never popped.
        this.popAt = new float[this.images + 1];
        java.util.Arrays.fill(popAt, Float.NaN);
    }

    static boolean copying() {
        return copying;
    }

    /** How many copies re-draw the caster's effects per frame. */
    static int maxCopies() {
        return LowPerf.on() ? 3 : 12;
    }

    /** Images plus the caster's own slot. */
    private int total() {
        return images + 1;
    }

    /** The target's centre, or the last known one when the target isn't loaded. */
    Vec3 centre(float partial) {
        Minecraft mc = Minecraft.getInstance();
        Entity t = mc.level == null ? null : mc.level.getEntity(target);
        if (t != null) lastCentre = t.getPosition(partial).add(0.0, t.getBbHeight() * 0.55, 0.0);
        return lastCentre;
    }

    /** Opening progress of the ring, closing again once the spell ends. */
    float open(float now) {
        float o = late ? 1f : ArtsDraw.easeOut((now - born) / FORM);
        return endAt < 0f ? o : o * (1f - ArtsDraw.smooth((now - endAt) / (FADE * 0.85f)));
    }

    float collapse(float now) {
        return endAt < 0f ? 0f : ArtsDraw.smooth((now - endAt) / FADE);
    }

    float alpha(float now) {
        float a = late ? 1f : Mth.clamp((now - born) / 5f, 0f, 1f);
        if (endAt >= 0f) a *= Mth.clamp(1f - (now - endAt) / FADE, 0f, 1f);
        return a;
    }

    /**
     * Slots not yet fully popped; on {@link LowPerf} they are thinned to about
     * seven for drawing.
     */
    int[] slots() {
        float now = ArtsFx.now();
        int[] live = new int[images];
        int m = 0;
        // Slot 0 is the caster's own place in the ring, so only 1..images are images; a slot stays
        // listed until its pop fade has fully finished.
        for (int i = 1; i <= images; i++) if (popK(i, now) < 1f) live[m++] = i;
        final int KEEP = 7;
        if (!LowPerf.on() || m <= KEEP) {
            int[] r = new int[m];
            System.arraycopy(live, 0, r, 0, m);
            return r;
        }
        // Ceiling division: with m = 20 live slots, stride = 3 and s holds 7 entries (indices 0,
        // 3, ..., 18); with m = 15, stride = 3 and s holds 5, so the thinned count can fall below
        // KEEP.
        int stride = (m + KEEP - 1) / KEEP;
        int[] s = new int[(m + stride - 1) / stride];
        for (int k = 0; k < s.length; k++) s[k] = live[k * stride];
        return s;
    }

    boolean standing(int i) {
        return i >= 1 && i <= images && Float.isNaN(popAt[i]);
    }

    /** Pop progress 0..1 of a slot (0 while standing). */
    float popK(int i, float now) {
        if (i < 1 || i > images || Float.isNaN(popAt[i])) return 0f;
        return Mth.clamp((now - popAt[i]) / POP, 0f, 1f);
    }

    /** Per-slot alpha: a popped image fades while the others hold. */
    float slotAlpha(int i, float now) {
        float k = popK(i, now);
        return 1f - k * k;
    }

    /** The slot's azimuth, wrapped to -pi..pi. */
    private float fan(int i) {
        float az = IkonnRing.azimuth(total(), i);
        // Azimuths past pi are folded into the negative side so that scaling by the opening
        // progress swings each image out from the caster's side the short way round.
        return az > (float) Math.PI ? az - (float) (Math.PI * 2) : az;
    }

    private float open(int i, float now) {
        float k = popK(i, now);
        return open(now) * (1f - ArtsDraw.smooth(k));
    }

    /** Radial shift of a slot, from the configured minimum radius and spacing. */
    private double shift(Vec3 centre, Vec3 caster, int i, float el) {
        return IkonnRing.shift(centre, caster, SbConfig.d(SbConfig.IKONN_MIN_RADIUS), el,
                IkonnRing.inRow(total(), i), SbConfig.d(SbConfig.IKONN_SPACING));
    }

    Matrix4f matrix(Player p, Vec3 centre, int i, float partial, float now, Vec3 origin) {
        float open = open(i, now);
        Vec3 caster = p.getPosition(partial);
        float el = IkonnRing.elevation(total(), i) * open;
        return IkonnRing.matrixShifted(centre, caster, Mth.lerp(partial, p.yRotO, p.getYRot()),
                shift(centre, caster, i, el), fan(i) * open, el, origin);
    }

    private Vec3 place(Player p, Vec3 centre, int i, float partial, float now, Vec3 point) {
        float open = open(i, now);
        Vec3 caster = p.getPosition(partial);
        float el = IkonnRing.elevation(total(), i) * open;
        Vec3 at = IkonnRing.placeShifted(centre, caster, Mth.lerp(partial, p.yRotO, p.getYRot()),
                shift(centre, caster, i, el), fan(i) * open, el, point);
        float k = collapse(now);
        // During the end fade every placed point slides toward the caster, stopping at 92% so
        // images never fully merge into them.
        return k <= 0f ? at : at.lerp(p.getPosition(partial), k * 0.92f);
    }

    /** The spell is over: sparks flow from every image back to the caster. */
    void end(float now, int reason) {
        // Ending is one-shot; a repeat call keeps the first end tick and reason.
        if (endAt >= 0f) return;
        endAt = now;
        endReason = reason;
        Player p = ArtsFx.player(caster);
        Vec3 c = centre(0f);
        if (p == null || c == null) return;
        Vec3 mid = p.position().add(0.0, p.getBbHeight() * 0.55, 0.0);
        for (int i : slots()) {
            // A hair before endAt so place() still sees the ring at full collapse-free position
            // rather than starting to slide inward.
            Vec3 at = place(p, c, i, 0f, endAt - 0.01f, mid);
            for (int k = 0; k < (LowPerf.on() ? 1 : 3); k++) {
                Vec3 d = new Vec3(ArtsFx.rng().nextGaussian(), ArtsFx.rng().nextGaussian() + 0.3,
                        ArtsFx.rng().nextGaussian()).normalize();
                Vec3 from = at.add(d.scale(0.35)).add(0, 0.6 + ArtsFx.rng().nextFloat() * 0.8, 0);
                ArtsFx.Spark s = ArtsFx.spark(from,
                        mid.subtract(from).scale(0.09 + ArtsFx.rng().nextFloat() * 0.04),
                        9 + ArtsFx.rng().nextInt(5), 0.09f, k);
                s.frag = true;
                s.grav = 0;
                s.drag = 0.98f;
            }
        }
    }

    /** A volley fired for the given index: drawn as streaks toward the centre. */
    void volley(float now, int index) {
        volleys.add(new float[]{now, index});
    }

    /**
     * Pop one image with a burst, a flash and sparks toward the caster, while
     * every other copy holds. gone removes it at once without those effects.
     */
    void pop(float now, int slot, boolean gone) {
        // Popping a slot that is already popped, out of range or slot 0 does nothing.
        if (!standing(slot)) return;
        if (gone) {
            // Negative infinity makes popK clamp to 1 at once, so the slot disappears without a
            // fade.
            popAt[slot] = Float.NEGATIVE_INFINITY;
            return;
        }
        Player p = ArtsFx.player(caster);
        Vec3 c = centre(0f);
        // No burst is drawn once the spell has ended, but the slot is still marked popped.
        if (p != null && c != null && endAt < 0f) {
            Vec3 mid = p.position().add(0.0, p.getBbHeight() * 0.55, 0.0);
            Vec3 at = place(p, c, slot, 0f, now, mid);
            ArtsFx.burst(at, LowPerf.on() ? 4 : 10, 0.16f, 0.1f, 0);
            ArtsFx.EFFECTS.add(new GestureFx.Flash(-1, now, at, 0.6f, 4f));
            for (int k = 0; k < (LowPerf.on() ? 2 : 6); k++) {
                Vec3 d = new Vec3(ArtsFx.rng().nextGaussian(), ArtsFx.rng().nextGaussian() + 0.3,
                        ArtsFx.rng().nextGaussian()).normalize();
                Vec3 from = at.add(d.scale(0.3));
                ArtsFx.Spark s = ArtsFx.spark(from, mid.subtract(from).scale(0.08 + ArtsFx.rng().nextFloat() * 0.04),
                        10 + ArtsFx.rng().nextInt(4), 0.08f, k);
                s.frag = true;
                s.grav = 0;
                s.drag = 0.98f;
            }
        }
        popAt[slot] = now;
    }

    /**
     * The standing image hit by the ray from eye to end, as {@code {slot, t}},
     * or null. Each image is tested as a segment from feet to crown. Nothing
     * is hit while the ring is still opening or after the spell ended.
     */
    double[] pick(Vec3 eye, Vec3 end, float partial) {
        Player p = ArtsFx.player(caster);
        Vec3 centre = centre(partial);
        float now = ArtsFx.now();
        // Rays only hit once the ring is at least 95% open and the spell has not ended.
        if (p == null || centre == null || endAt >= 0f || open(now) < 0.95f) return null;
        Vec3 feet = p.getPosition(partial);
        Vec3 crown = feet.add(0, 1.8, 0);
        double[] t = new double[1];
        double[] best = null;
        double r2 = 0.42 * 0.42;
        for (int i = 1; i <= images; i++) {
            // A popped image can't be hit.
            if (!standing(i)) continue;
            Vec3 f = place(p, centre, i, partial, now, feet);
            Vec3 c = place(p, centre, i, partial, now, crown);
            // Among images within 0.42 of the ray, the one with the smallest ray parameter t, the
            // nearest along the ray, wins.
            if (IkonnRing.segDist2(eye, end, f, c, t) <= r2 && (best == null || t[0] < best[1])) {
                best = new double[]{i, t[0]};
            }
        }
        return best;
    }

    @Override
    void tick(float now) {
        if (endAt >= 0f && now - endAt > FADE) {
            dead = true;
            // Removal by key and value, so a newer effect stored under the same caster is left in
            // place.
            ALL.remove(caster, this);
            return;
        }
        // Volleys older than 6 ticks are dropped; draw only shows them for 5 ticks.
        volleys.removeIf(v -> now - v[0] > 6f);
        Minecraft mc = Minecraft.getInstance();
        Player p = ArtsFx.player(caster);
        // Drop the effect once the caster has been missing for more than 60 ticks.
        if (p == null) {
            if (++missing > 60) { dead = true; ALL.remove(caster, this); }
            return;
        }
        missing = 0;
        Entity t = mc.level == null ? null : mc.level.getEntity(target);
        // A missing target or an ended spell clears the stored position.
        if (t == null || endAt >= 0f) { lastTargetPos = null; return; }
        if (p == mc.player && mc.player != null) carry(mc.player, t);
        lastTargetPos = t.position();
    }

    /**
     * Moves the local caster along with the target's movement while the caster
     * gives no movement input.
     */
    private void carry(LocalPlayer p, Entity t) {
        if (!carry || lastTargetPos == null) return;
        Input in = p.input;
        // Any movement input resets the carry count, so carryMax limits consecutive carried ticks
        // without input.
        boolean moving = in.forwardImpulse != 0 || in.leftImpulse != 0 || in.jumping || in.shiftKeyDown;
        if (moving) { carried = 0; return; }
        Vec3 d = t.position().subtract(lastTargetPos);
        double l2 = d.lengthSqr();
        // l2 > 9 means more than 3 blocks in a tick, treated as a teleport.
        if (l2 < 1e-6 || l2 > 9) return;   // no movement, or a jump too large to follow
        if (carried >= carryMax) return;
        if (p.isPassenger() || p.isSpectator()) return;
        boolean air = p.getAbilities().flying || p.isNoGravity() || p.isFallFlying();
        // Vertical motion is only followed when the caster is not held by gravity; otherwise only
        // horizontal.
        Vec3 m = new Vec3(d.x, air ? d.y : 0, d.z);
        double l = m.length();
        // Clamped to carrySpeed per tick: a 2-block step with carrySpeed 0.5 moves the caster 0.5.
        if (l > carrySpeed) m = m.scale(carrySpeed / l);
        p.move(MoverType.SELF, m);
        carried++;
    }

    /** Trace / pick target. */
    @Override
    Vec3 at() {
        return lastCentre;
    }

    @Override
    void draw(ArtsDraw.Ctx c, float now) {
        if (copying) return;   // re-entrancy guard for the copy pass below
        Player p = ArtsFx.player(caster);
        Vec3 centre = centre(c.partial);
        if (p == null || centre == null || p.isInvisible()) return;
        float alpha = alpha(now);
        if (alpha <= 0.01f) return;
        int[] slots = slots();
        Vec3 feet = p.getPosition(c.partial);
        Vec3 mid = feet.add(0, p.getBbHeight() * 0.53, 0);
        float h = p.getBbHeight();
        // The ring of sparks on the floor around the target.
        VertexConsumer vc = c.pixels();
        double dx = feet.x - centre.x, dz = feet.z - centre.z;
        // The floor ring runs through the caster, but never inside the configured minimum radius.
        float ringR = (float) Math.max(Math.sqrt(dx * dx + dz * dz), SbConfig.d(SbConfig.IKONN_MIN_RADIUS));
        Vector3f ro = c.rel(new Vec3(centre.x, feet.y + 0.06, centre.z));
        ArtsDraw.Shower ring = new ArtsDraw.Shower();
        ring.count = 60 + 22 * Math.min(images, 12);
        ring.speed = 0.05f;
        ring.speedVar = 0.1f;
        ring.out = 0.015f;
        ring.depth = 0.05f;
        ring.grav = -0.002f;
        ring.life = 4f;
        ring.lifeVar = 6f;
        ring.width = 0.016f;
        ring.k = alpha * 0.8f * open(now);
        ArtsDraw.shower(vc, c, ro, new Vector3f(1, 0, 0), new Vector3f(0, 0, 1), ringR, 1f, seed, now, ring);
        // A spark shower on each image and on the caster.
        Vec3[] mids = new Vec3[slots.length];
        Minecraft mcc = Minecraft.getInstance();
        // In first person the caster's own shower would fill the view.
        boolean ownFirstPerson = p == mcc.player && mcc.options.getCameraType().isFirstPerson();
        for (int k = 0; k <= slots.length; k++) {
            boolean self = k == slots.length;
            // The caster's own shower is skipped in their first-person view.
            if (self && ownFirstPerson) continue;
            Vec3 at = self ? mid : place(p, centre, slots[k], c.partial, now, mid);
            if (!self) mids[k] = at;
            Vector3f o = c.rel(at);
            // Out of range: skip.
            if (o.lengthSquared() > 96f * 96f) continue;
            int slot = self ? 0 : slots[k];
            ArtsDraw.Shower sh = new ArtsDraw.Shower();
            sh.count = images > 10 ? 20 : 30;
            // Neighbouring slots swirl in opposite directions.
            sh.dir = (slot & 1) == 0 ? 1f : -1f;
            sh.speed = 0.012f;
            sh.speedVar = 0.03f;
            sh.out = 0.012f;
            sh.depth = 0.02f;
            sh.grav = -0.004f;
            sh.life = 4f;
            sh.lifeVar = 6f;
            sh.len = 3f;
            sh.width = 0.014f;
            sh.k = alpha * 0.9f * (self ? 1f : slotAlpha(slot, now));
            ArtsDraw.shower(c.pixels(), c, o, c.left, c.up, h * 0.6f, 0.42f,
                    seed + slot * 131L, now, sh);
        }
        // Volleys: streaks from every third image toward the centre.
        for (float[] v : volleys) {
            float tv = (now - v[0]) / 5f;
            if (tv < 0f || tv > 1f) continue;
            Vector3f tc = c.rel(centre);
            for (int k = 0; k < slots.length; k++) {
                // A volley lights the images whose slot matches its index modulo 3, roughly every
                // third image.
                if (slots[k] % 3 != (int) v[1] % 3 || mids[k] == null) continue;
                Vector3f from = c.rel(mids[k].add(0, h * 0.2, 0));
                float head = Math.min(1f, tv * 1.6f);
                // The tail starts 0.5 behind the head, so the streak reaches the centre at tv =
                // 0.625 and shrinks into it by tv = 0.94.
                float tail = Math.max(0f, tv * 1.6f - 0.5f);
                ArtsDraw.streak(c.pixels(), c,
                        ArtsDraw.lerp(from, tc, tail), ArtsDraw.lerp(from, tc, head),
                        0.035f, ArtsDraw.col(ArtsDraw.ORANGE, alpha * 0.8f),
                        ArtsDraw.col(ArtsDraw.HOT, alpha));
            }
        }
        // The caster's other live effects, re-drawn through the nearest copies.
        List<ArtsFx.Effect> mine = new ArrayList<>();
        for (ArtsFx.Effect e : ArtsFx.EFFECTS) {
            if (e.caster != caster || e == this || e.dead
                    || e instanceof IkonnFx || e instanceof PortalTraceFx) continue;
            mine.add(e);
        }
        // After the spell ends the copies no longer carry the caster's effects.
        if (mine.isEmpty() || endAt >= 0f) return;
        Integer[] order = new Integer[slots.length];
        for (int k = 0; k < order.length; k++) order[k] = k;
        // Copies are ranked by squared distance from the camera so the nearest maxCopies() images
        // get the re-drawn effects; mids[k] is filled for every slot here because the loop below
        // only reaches this point when the caster's own shower did not skip the slot entries.
        java.util.Arrays.sort(order,
                (a, b) -> Double.compare(mids[a].distanceToSqr(c.cam), mids[b].distanceToSqr(c.cam)));
        int copies = Math.min(order.length, maxCopies());
        // Copies draw hands in third person and shields at lod 1; both are restored afterwards.
        boolean third = HandAnchors.forceThird;
        int lod = ShieldFx.lod;
        // copying must be set before any copy draws: a caster effect that itself draws
        // IkonnFx-style copies, or this effect reached through EFFECTS, would otherwise recurse;
        // the finally restores it even when a draw throws past the inner catch.
        copying = true;
        HandAnchors.forceThird = true;
        ShieldFx.lod = 1;
        try {
            for (int n = 0; n < copies; n++) {
                // A popped slot holds no copy.
                int slot = slots[order[n]];
                if (!standing(slot)) continue;
                Matrix4f m = matrix(p, centre, slot, c.partial, now, c.cam);
                PoseStack ps = new PoseStack();
                ps.last().pose().set(c.m);
                ps.last().normal().set(c.last.normal());
                ps.mulPose(m);
                // Camera directions expressed in the copy's frame.
                Quaternionf back = m.getNormalizedRotation(new Quaternionf()).conjugate();
                ArtsDraw.Ctx ci = new ArtsDraw.Ctx(ps, c.buffers, c.cam,
                        back.transform(new Vector3f(c.left)), back.transform(new Vector3f(c.up)),
                        back.transform(new Vector3f(c.look)), c.partial, c.time);
                // The eye in the copy's local space.
                new Matrix4f(m).invert().transformPosition(new Vector3f(c.eye), ci.eye);
                for (ArtsFx.Effect e : mine) {
                    // One failing effect is logged and skipped so the remaining effects and copies
                    // still draw.
                    try { e.draw(ci, now); }
                    catch (RuntimeException ex) { LateGlow.drawFailed("mystic arts image copy", ex); }
                }
                ci.flush();
            }
        } finally {
            copying = false;
            HandAnchors.forceThird = third;
            ShieldFx.lod = lod;
        }
    }
}
