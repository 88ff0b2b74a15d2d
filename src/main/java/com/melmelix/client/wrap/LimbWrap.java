package com.melmelix.client.wrap;

import com.melmelix.client.LateGlow;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Fits effect bands to an entity's limbs.
 * <p>
 * {@link #capture} walks the entity's model while it renders and records one oriented box per cube.
 * The boxes are sorted into head, neck, torso, arms and legs, each with its own axis, so a band
 * around "the left leg" is a ring around the left leg.
 * <p>
 * When no recent capture exists, proxy boxes are synthesised from the hitbox instead. Both sources
 * build the same {@link Rig}. Client code reads it with {@link #rig} and {@link #helix}.
 */
public final class LimbWrap {

    private LimbWrap() {}

    // ── publicly readable frame ──────────────────────────────────────────────────────────────────

    /** What a limb "is" to the effect composers. */
    public enum Kind { TRUNK, NECK, HEAD, TORSO, ARM, LEG, LEGS, OTHER }

    /** Which template the captured skeleton reads as. */
    public enum Shape { HUMANOID, QUADRUPED, BLOB }

    /**
     * One limb of the entity: a centre line running through the part and a superellipse cross
     * section tracing its box. Points on it carry a coordinate along the limb and an angle around it.
     */
    public static final class Limb {
        /** What it was read as. */
        public final Kind kind;
        /** 1 = the right side, -1 the left, 0 for one-sided parts. */
        public final int side;
        /** Front leg of a body that is not upright. */
        public final boolean front;
        /** Ends of the centre line, relative to the rig origin, Y up. */
        public final Vector3f a, b;
        /** Unit vectors spanning the cross section. */
        public final Vector3f u, v;
        /** Half-extent along {@code u} and {@code v}: how far the limb reaches from the line. */
        public final float hu, hv;
        /**
         * Exponent of the cross-section superellipse: 2 is a circle, higher values are squarer.
         * Values above 2.5 are replaced by a margin-dependent exponent in {@link #exponent}.
         */
        public final float squareness;

        Limb(final Kind kind, final int side, final boolean front, final Vector3f a, final Vector3f b,
                final Vector3f u, final Vector3f v, final float hu, final float hv, final float squareness) {
            this.kind = kind; this.side = side; this.front = front;
            this.a = a; this.b = b; this.u = u; this.v = v; this.hu = hu; this.hv = hv;
            this.squareness = squareness;
        }

        /** Length of the centre line. */
        public float length() { return this.a.distance(this.b); }

        /** A point along the centre line, {@code s} 0..1, written into {@code out}. */
        public Vector3f centre(final float s, final Vector3f out) {
            return out.set(this.a).lerp(this.b, s);
        }

        /**
         * Shape exponent at a given margin. Rounded shapes keep their own exponent; square ones are
         * squarest (up to 8) when the margin is small and grow rounder (down to 2.4) as it widens.
         */
        public float exponent(final float margin) {
            if (this.squareness <= 2.5F) return this.squareness;
            // The margin is floored at 1e-4 so a zero or negative margin cannot make the ratio
            // reach 1 or divide by zero.
            final float tight = Math.max(this.hu / (this.hu + Math.max(1.0E-4F, margin)),
                    this.hv / (this.hv + Math.max(1.0E-4F, margin)));
            // Exponent n satisfies tight^n = 0.5, so the cross-section sits halfway into the
            // margin band at the diagonal. Example: hu = hv = 0.25 and margin 0.05 give tight
            // 0.833 and n of about 3.8. Capping tight at 0.999 keeps the log away from zero when
            // the margin is tiny.
            return Mth.clamp((float) (Math.log(0.5D) / Math.log(Math.min(0.999F, tight))), 2.4F, 8.0F);
        }

        /**
         * Position of a point on the part, {@code s} 0..1 along the centre line and {@code ang}
         * around it (0 along {@code u}, a quarter turn along {@code v}), inflated {@code margin}
         * beyond the box on a superellipse cross-section.
         */
        public Vector3f point(final float s, final float ang, final float margin, final Vector3f out) {
            final float n = this.exponent(margin);
            final float cu = (this.hu + margin) * LimbWrap.sp(Mth.cos(ang), n);
            final float cv = (this.hv + margin) * LimbWrap.sp(Mth.sin(ang), n);
            return out.set(
                    this.a.x + (this.b.x - this.a.x) * s + this.u.x * cu + this.v.x * cv,
                    this.a.y + (this.b.y - this.a.y) * s + this.u.y * cu + this.v.y * cv,
                    this.a.z + (this.b.z - this.a.z) * s + this.u.z * cu + this.v.z * cv);
        }

        /**
         * Approximate perimeter of the cross-section at the given margin: an ellipse's perimeter
         * blended toward the rectangle's as the shape grows squarer.
         */
        public float girth(final float margin) {
            final float rx = this.hu + margin, ry = this.hv + margin;
            float ellipse = Mth.PI
                    * (3.0F * (rx + ry) - Mth.sqrt((3.0F * rx + ry) * (rx + 3.0F * ry)));
            float squircle = 4.0F * (rx + ry);
            // Ramanujan's ellipse perimeter, blended toward the rectangle's 4(rx+ry). The blend
            // weight is 0 at exponent 2, reaches its full 0.85 at exponent 8, and never reaches
            // the pure rectangle.
            ellipse = Mth.lerp(Mth.clamp((this.exponent(margin) - 2.0F) / 6.0F, 0.0F, 1.0F) * 0.85F,
                    ellipse, squircle);
            return ellipse;
        }

        /** The same cross-section over a sub-interval of the line. */
        public Limb part(final float s0, final float s1) {
            return new Limb(this.kind, this.side, this.front, this.centre(s0, new Vector3f()),
                    this.centre(s1, new Vector3f()), this.u, this.v, this.hu, this.hv, this.squareness);
        }

        /** The same line under another kind, with the half-extents scaled. */
        Limb as(final Kind k, final float ku, final float kv) {
            return new Limb(k, this.side, this.front, this.a, this.b, this.u, this.v,
                    this.hu * ku, this.hv * kv, this.squareness);
        }
    }

    /**
     * Limbs built from captured boxes, or synthesised from the hitbox when capture did not run;
     * both are read the same way. Limb points are relative to {@link #origin}.
     */
    public static final class Rig {
        /** Entity position at the partial tick the rig was built for. */
        public final Vec3 origin;
        /** True when built from captured boxes, false for the hitbox proxy. */
        public final boolean posed;
        /** The template it reads as. */
        public final Shape shape;
        /** Hitbox size. */
        public final float width, height;
        public final List<Limb> limbs;
        private final float top;

        Rig(final Vec3 origin, final boolean posed, final Shape shape, final float width, final float height,
                final List<Limb> limbs, final float top) {
            this.origin = origin; this.posed = posed; this.shape = shape;
            this.width = width; this.height = height; this.limbs = Collections.unmodifiableList(limbs);
            this.top = top;
        }

        /** First limb of that kind (side filters when it is not 0), or {@code null}. */
        public Limb first(final Kind k, final int side) {
            for (final Limb limb : this.limbs) if (limb.kind == k && (side == 0 || limb.side == side)) return limb;
            return null;
        }

        public List<Limb> all(final Kind k) {
            final List<Limb> out = new ArrayList<>();
            for (final Limb limb : this.limbs) if (limb.kind == k) out.add(limb);
            return out;
        }

        /**
         * {@code n} limbs to wrap, in order: trunk and neck, then arms, the joined legs and single
         * legs for humanoids, or every leg otherwise; the order repeats to fill {@code n}.
         */
        public List<Limb> plan(final int n) {
            final List<Limb> order = new ArrayList<>();
            add(order, this.first(Kind.TRUNK, 0));
            add(order, this.first(Kind.NECK, 0));
            if (this.shape == Shape.HUMANOID) {
                add(order, this.first(Kind.ARM, 1)); add(order, this.first(Kind.ARM, -1));
                add(order, this.first(Kind.LEGS, 0)); // the joined legs band first
                add(order, this.first(Kind.LEG, 1)); add(order, this.first(Kind.LEG, -1));
            } else {
                for (final Limb limb : this.limbs) if (limb.kind == Kind.LEG) order.add(limb);
            }
            final List<Limb> out = new ArrayList<>(n);
            // The order cycles to fill n. Asking for more limbs than exist reuses them, and an
            // empty order yields an empty list.
            for (int i = 0; i < n && !order.isEmpty(); i++) out.add(order.get(i % order.size()));
            return out;
        }

        private static void add(final List<Limb> to, final Limb l) { if (l != null) to.add(l); }

        /** World point at the middle of the trunk, or at half height when there is no trunk. */
        public Vec3 centre() {
            final Limb t = this.first(Kind.TRUNK, 0);
            if (t == null) return this.origin.add(0.0D, this.height * 0.5D, 0.0D);
            return this.origin.add(
                    (t.a.x + t.b.x) * 0.5D, (t.a.y + t.b.y) * 0.5D, (t.a.z + t.b.z) * 0.5D);
        }

        /** World Y of the highest box corner. */
        public double top() { return this.origin.y + this.top; }
    }

    // ── capture store ────────────────────────────────────────────────────────────────────────────

    /** An oriented box: {@code c} centre, {@code ax} unit axes, {@code h} half-sizes. */
    static final class Box {
        final Vector3f c = new Vector3f();
        final Vector3f[] ax = {new Vector3f(), new Vector3f(), new Vector3f()};
        final float[] h = new float[3];
        String label = "";
        /** A proxy body read with a rounder cross-section. */
        boolean round;

        float volume() { return this.h[0] * this.h[1] * this.h[2]; }

        /** The long axis, favouring axes that point vertically. */
        int longest() {
            // Each half-size is boosted by up to 40% when its axis is vertical, so near-cubes
            // resolve to the vertical axis. Ties go to the lower index.
            final float s0 = this.h[0] * (1.0F + 0.4F * Math.abs(this.ax[0].y));
            final float s1 = this.h[1] * (1.0F + 0.4F * Math.abs(this.ax[1].y));
            final float s2 = this.h[2] * (1.0F + 0.4F * Math.abs(this.ax[2].y));
            return s0 >= s1 && s0 >= s2 ? 0 : (s1 >= s2 ? 1 : 2);
        }

        Vector3f corner(final int i, final Vector3f out) {
            out.set(this.c);
            for (int k = 0; k < 3; k++) {
                // Bit k of i picks the minus or plus side of axis k, so i in 0..7 enumerates all
                // eight corners.
                final float s = (i >> k & 1) == 0 ? -this.h[k] : this.h[k];
                out.add(this.ax[k].x * s, this.ax[k].y * s, this.ax[k].z * s);
            }
            return out;
        }

        /** Rotates the box about a pivot. */
        void rotate(final Vector3f pivot, final Vector3f axis, final float angle) {
            this.c.sub(pivot).rotateAxis(angle, axis.x, axis.y, axis.z).add(pivot);
            for (final Vector3f a : this.ax) a.rotateAxis(angle, axis.x, axis.y, axis.z);
        }
    }

    private static final class Entry {
        List<Box> boxes;
        long capturedAt = -100L;
        long askedAt;
        long rigAt = -1L;
        float rigPartial;
        Rig rig;
    }

    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();
    private static final Map<Class<?>, Field[]> PART_FIELDS = new HashMap<>();
    private static long frame;
    /** While set, no entity is wanted for capture. */
    public static boolean frozen;

    private static final int HEAD = 0, NECK = 1, TORSO = 2, ARM = 3, LEG = 4, OTHER = 5;

    /** Frame start: expire entries nobody asked for lately. */
    static void newFrame() {
        frame++;
        if (ENTRIES.size() > 48 || (frame & 0x3FFL) == 0L) {
            // Sweeps run every 1024 frames, or sooner once more than 48 entities are tracked.
            // Entries not asked for in 200 frames are dropped.
            ENTRIES.values().removeIf(en -> en.askedAt < frame - 200L);
        }
    }

    /** Whether the entity's rig was asked for recently enough to capture its model. */
    static boolean wanted(final Entity e) {
        if (ENTRIES.isEmpty() || frozen) return false;
        final Entry en = ENTRIES.get(e.getId());
        // Capture is requested only for entities whose rig was read within the last 120 frames.
        // This window is shorter than the 200-frame expiry, so an entry stops capturing before it
        // is removed.
        return en != null && en.askedAt >= frame - 120L;
    }

    // ── query ────────────────────────────────────────────────────────────────────────────────────

    /**
     * Rig for an entity: posed whenever capture has recent data, proxied otherwise. Cached per
     * entity per frame and partial tick.
     */
    public static Rig rig(final Entity e, final float partial) {
        final Entry en = ENTRIES.computeIfAbsent(e.getId(), k -> new Entry());
        en.askedAt = frame;
        // The cache holds only when both the frame and the exact partial tick match, so a second
        // render pass at another partial rebuilds the rig.
        if (en.rig != null && en.rigAt == frame && en.rigPartial == partial) return en.rig;

        final Vec3 origin = e.getPosition(partial);
        final float yaw = e instanceof LivingEntity le
                ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot)
                : Mth.rotLerp(partial, e.yRotO, e.getYRot());

        Rig rig = null;
        // Captured boxes count as fresh for three frames after capture. Older boxes, or a dead
        // entity, fall back to the hitbox proxy so a stale pose is not shown.
        if (en.boxes != null && en.capturedAt >= frame - 3L && e.isAlive()) {
            rig = build(origin, en.boxes, true, yaw, e.getBbWidth(), e.getBbHeight());
        }
        if (rig == null) {
            rig = build(origin, proxy(e, partial, yaw), false, yaw, e.getBbWidth(), e.getBbHeight());
        }
        en.rig = rig;
        en.rigAt = frame;
        en.rigPartial = partial;
        return rig;
    }

    /**
     * Append a helix around a limb as 3D points: {@code s0..s1} along the segment, {@code turns}
     * full windings starting at {@code phase}, {@code points} samples, every one inflated
     * {@code margin} around the shape and shifted by {@code offset} when it is given.
     */
    public static void helix(final Limb l, final float s0, final float s1, final float turns, final float phase,
            final float margin, final int points, final Vector3f offset, final List<Vector3f> out) {
        for (int i = 0; i < points; i++) {
            // A single sample sits at s0 and phase; otherwise the samples span s0..s1 inclusive.
            final float f = points <= 1 ? 0.0F : i / (points - 1.0F);
            final Vector3f p = l.point(Mth.lerp(f, s0, s1), phase + turns * (Mth.PI * 2.0F) * f,
                    margin, new Vector3f());
            // The offset is added into the fresh point, so the caller's offset vector is not
            // changed.
            out.add(offset == null ? p : p.add(offset));
        }
    }

    /** Signed power for the superellipse: keeps the sign of {@code c}, raises |c| to 2/n. */
    static float sp(final float c, final float n) {
        // For n = 2 this is the identity and the point lies on an ellipse; larger n pushes
        // |c|^(2/n) toward 1 and squares the corners. copySign keeps the quadrant that cos and sin
        // gave.
        return n == 2.0F ? c : Math.copySign((float) Math.pow(Math.abs(c), 2.0D / n), c);
    }

    // ── capture ──────────────────────────────────────────────────────────────────────────────────

    /**
     * Walk the model with the entity's pose, one box per cube. Clothing, armour and effect parts
     * are dropped by name.
     */
    static void capture(final LivingEntity e, final EntityModel<?> model, final PoseStack pose,
            final Vector3f toRig) {
        final Entry en = ENTRIES.get(e.getId());
        // Capture never creates an entry; only rig() does. An entity nobody queries is therefore
        // never boxed.
        if (en == null) return;
        final List<Box> boxes = new ArrayList<>();
        try {
            if (model instanceof HumanoidModel<?> h) {
                visit(h.head, "head", pose, toRig, boxes);
                visit(h.body, "body", pose, toRig, boxes);
                visit(h.rightArm, "right_arm", pose, toRig, boxes);
                visit(h.leftArm, "left_arm", pose, toRig, boxes);
                visit(h.rightLeg, "right_leg", pose, toRig, boxes);
                visit(h.leftLeg, "left_leg", pose, toRig, boxes);
            } else if (model instanceof HierarchicalModel<?> h1) {
                visit(h1.root(), "", pose, toRig, boxes);
            } else {
                final Field[] fields = PART_FIELDS.computeIfAbsent(model.getClass(), LimbWrap::partFields);
                final Map<ModelPart, String> parts = new IdentityHashMap<>();
                for (final Field f : fields) {
                    final Object o = f.get(model);
                    if (o instanceof ModelPart p) parts.putIfAbsent(p, f.getName());
                }
                // Walk only top roots: listed parts that are no other listed part's child, so no
                // cube is boxed twice.
                final Map<ModelPart, Boolean> below = new IdentityHashMap<>();
                for (final ModelPart p : parts.keySet()) {
                    p.getAllParts().forEach(q -> { if (q != p) below.put(q, Boolean.TRUE); });
                }
                for (final Map.Entry<ModelPart, String> pe : parts.entrySet()) {
                    if (!below.containsKey(pe.getKey())) {
                        visit(pe.getKey(), pe.getValue(), pose, toRig, boxes);
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Any failure discards the whole partial capture, so a rig is never built from half a
            // model.
            boxes.clear();
        }
        if (boxes.isEmpty()) return;
        en.boxes = boxes;
        en.capturedAt = frame;
        // Setting rigAt to -1 invalidates this frame's cached rig so the new boxes are used on the
        // next query.
        en.rigAt = -1L;
    }

    /**
     * Capture from a single model part, for renderers that do not go through {@link #capture}.
     * Only runs while the late glow is deferring.
     */
    public static void captureCustom(final LivingEntity e, final ModelPart root, final String name,
            final PoseStack pose) {
        if (e == null || root == null || !wanted(e)) return;
        if (!LateGlow.deferring()) return;
        final Entry en = ENTRIES.get(e.getId());
        if (en == null) return;
        final Minecraft mc = Minecraft.getInstance();
        final Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        final Vec3 pos = e.getPosition(mc.getTimer().getGameTimeDeltaPartialTick(false));
        // toRig is the camera minus the entity position, the offset that moves camera-relative
        // render positions into rig space.
        final Vector3f toRig = new Vector3f((float) (cam.x - pos.x), (float) (cam.y - pos.y), (float) (cam.z - pos.z));

        final List<Box> boxes = new ArrayList<>();
        try {
            visit(root, name == null ? "" : name, pose, toRig, boxes);
        } catch (RuntimeException ex) {
            boxes.clear();
        }
        if (boxes.isEmpty()) return;
        en.boxes = boxes;
        en.capturedAt = frame;
        en.rigAt = -1L;
    }

    /** All {@code ModelPart} fields of the class and its superclasses, reflected once per class. */
    private static Field[] partFields(final Class<?> c) {
        final List<Field> out = new ArrayList<>();
        try {
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (final Field f : k.getDeclaredFields()) {
                    if (f.getType() == ModelPart.class && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        out.add(f);
                    }
                }
            }
        } catch (RuntimeException ex) {
            out.clear();
        }
        return out.toArray(new Field[0]);
    }

    /** Clothing, armour and effect parts by name, so they cannot pass for limbs. */
    private static boolean skipped(final String label) {
        return label.contains("sleeve") || label.contains("pants") || label.contains("jacket")
                || label.contains("hat") || label.contains("cloak") || label.contains("cape")
                || label.contains("ear") && !label.contains("ar_") && !label.contains("arm")
                || label.contains("armor") || label.contains("armour") || label.contains("helmet")
                || label.contains("overlay") || label.contains("wing") || label.contains("glow")
                || label.contains("aura") || label.contains("flame");
    }

    private static void visit(final ModelPart part, final String name, final PoseStack pose,
            final Vector3f toRig, final List<Box> boxes) {
        if (part == null || !part.visible) return;
        final String base = name.toLowerCase(Locale.ROOT);
        part.visit(pose, (p, path, index, cube) -> {
            final String label = base + path.toLowerCase(Locale.ROOT);
            // The 96-box cap bounds the work for very detailed models. Cubes past the cap are
            // silently ignored.
            if (skipped(label) || boxes.size() >= 96) return;
            final Matrix4f m = p.pose();
            final Box b = new Box();
            // Cube coordinates are in model pixels; 16 pixels make one block.
            final float k = 1.0F / 16.0F;
            // The pose is camera-relative. Adding toRig moves the centre into coordinates relative
            // to the entity position, which is the rig origin.
            m.transformPosition((cube.minX + cube.maxX) * 0.5F * k, (cube.minY + cube.maxY) * 0.5F * k,
                    (cube.minZ + cube.maxZ) * 0.5F * k, b.c).add(toRig);
            m.transformDirection((cube.maxX - cube.minX) * 0.5F * k, 0.0F, 0.0F, b.ax[0]);
            m.transformDirection(0.0F, (cube.maxY - cube.minY) * 0.5F * k, 0.0F, b.ax[1]);
            m.transformDirection(0.0F, 0.0F, (cube.maxZ - cube.minZ) * 0.5F * k, b.ax[2]);
            for (int i = 0; i < 3; i++) {
                b.h[i] = b.ax[i].length();
                // Degenerate or non-finite axes, thinner than about 0.2 pixel, reject the whole
                // cube before its axes are normalised by dividing by h.
                if (b.h[i] < 0.012F || !Float.isFinite(b.h[i])) return;
                b.ax[i].div(b.h[i]);
            }
            b.label = label;
            boxes.add(b);
        });
    }

    // ── proxy skeleton ───────────────────────────────────────────────────────────────────────────

    private static Box box(final float cx, final float cy, final float cz, final float hx, final float hy,
            final float hz, final String label, final Vector3f right, final Vector3f fwd) {
        final Box b = new Box();
        b.c.set(right.x * cx + fwd.x * cz, cy, right.z * cx + fwd.z * cz);
        b.ax[0].set(right);
        b.ax[1].set(0.0F, 1.0F, 0.0F);
        b.ax[2].set(fwd);
        b.h[0] = hx; b.h[1] = hy; b.h[2] = hz;
        b.label = label;
        return b;
    }

    /**
     * Boxes for an entity nothing could pose, from its hitbox: tall living bodies become scaled
     * humanoids, wide enough living bodies become quadrupeds, and everything else one round body.
     */
    private static List<Box> proxy(final Entity e, final float partial, final float yaw) {
        final float tw = Math.max(0.1F, e.getBbWidth());
        final float th = Math.max(0.1F, e.getBbHeight());
        final float yr = yaw * Mth.DEG_TO_RAD;
        final Vector3f fwd = new Vector3f(-Mth.sin(yr), 0.0F, Mth.cos(yr));
        final Vector3f right = new Vector3f(-Mth.cos(yr), 0.0F, -Mth.sin(yr));
        final List<Box> out = new ArrayList<>();
        float swing = 0.0F;
        if (e instanceof LivingEntity le && le.isAlive() && !le.isPassenger()) {
            // Walk swing follows the vanilla limb formula cos(position * 0.6662) * 1.4, scaled by
            // walk speed capped at 1. Passengers and dead entities stand still.
            swing = Mth.cos(le.walkAnimation.position(partial) * 0.6662F) * 1.4F
                    * Math.min(1.0F, le.walkAnimation.speed(partial));
        }
        // Bodies more than 1.9 times as tall as wide read as humanoid. The 32 unit is the vanilla
        // player height in pixels, so a 1.8 tall hitbox gives p = 0.05625.
        if (e instanceof LivingEntity && th > 1.9F * tw) {
            // Humanoid proportions in pixel units, scaled to the hitbox height.
            final float p = th / 32.0F;
            out.add(box(0.0F, 28.0F * p, 0.0F, 4.0F * p, 4.0F * p, 4.0F * p, "head", right, fwd));
            out.add(box(0.0F, 18.0F * p, 0.0F, 4.0F * p, 6.0F * p, 2.0F * p, "body", right, fwd));
            for (int s = -1; s <= 1; s += 2) {
                final Box arm = box(s * 6 * p, 18.0F * p, 0.0F, 2.0F * p, 6.0F * p, 2.0F * p,
                        s > 0 ? "right_arm" : "left_arm", right, fwd);
                // Arms pivot 5 pixels above centre at half the leg swing, opposite to the leg on
                // the same side.
                arm.rotate(new Vector3f(arm.c).add(0.0F, 5.0F * p, 0.0F), right, -s * swing * 0.5F);
                out.add(arm);
                final Box leg = box(s * 2 * p, 6.0F * p, 0.0F, 2.0F * p, 6.0F * p, 2.0F * p,
                        s > 0 ? "right_leg" : "left_leg", right, fwd);
                leg.rotate(new Vector3f(leg.c).add(0.0F, 6.0F * p, 0.0F), right, s * swing);
                out.add(leg);
            }
        } else if (e instanceof LivingEntity && th >= 0.5F * tw && tw >= 0.55F) {
            // Quadruped: a body on four legs at the corners, head in front.
            final float legH = 0.48F * th, bodyH = 0.24F * th;
            out.add(box(0.0F, legH + bodyH, 0.0F, 0.36F * tw, bodyH, 0.62F * tw, "body", right, fwd));
            out.add(box(0.0F, legH + 1.25F * bodyH, 0.62F * tw + 0.2F * tw, 0.22F * tw,
                    0.2F * tw, 0.22F * tw, "head", right, fwd));
            for (int i = 0; i < 4; i++) {
                // i 0..3 yields right-front, left-front, right-hind and left-hind. The swing sign
                // s*f moves diagonal legs together.
                final int s = (i & 1) == 0 ? 1 : -1, f = i < 2 ? 1 : -1;
                final Box leg = box(s * 0.24F * tw, legH * 0.5F, f * 0.45F * tw, 0.11F * tw,
                        legH * 0.5F, 0.11F * tw, (s > 0 ? "right_" : "left_") + (f > 0 ? "front_leg"
                                : "hind_leg"), right, fwd);
                leg.rotate(new Vector3f(leg.c).add(0.0F, legH * 0.5F, 0.0F), right, s * f * swing);
                out.add(leg);
            }
        } else {
            // Anything else: one round body filling the hitbox.
            final Box body = box(0.0F, th * 0.5F, 0.0F, tw * 0.5F, th * 0.5F, tw * 0.5F,
                    "body", right, fwd);
            body.round = true;
            out.add(body);
        }
        return out;
    }

    // ── resolve: boxes to a posed rig ────────────────────────────────────────────────────────────

    private static int classify(final String label) {
        // Order matters. "neck" is tested before "head", and arm before leg, so labels such as
        // "head_neck" or "leg_arm" resolve to the earlier match.
        if (label.contains("neck")) return NECK;
        if (label.contains("head") || label.contains("skull")) return HEAD;
        if (label.contains("arm") || label.contains("hand")) return ARM;
        if (label.contains("leg") || label.contains("foot") || label.contains("thigh")
                || label.contains("shin")) return LEG;
        if (label.contains("body") || label.contains("torso") || label.contains("chest")
                || label.contains("waist")) return TORSO;
        return OTHER;
    }

    private static Rig build(final Vec3 origin, final List<Box> boxes, final boolean posed, final float yaw,
            final float tw, final float th) {
        if (boxes.isEmpty()) return null;
        final float yr = yaw * Mth.DEG_TO_RAD;
        final Vector3f fwd = new Vector3f(-Mth.sin(yr), 0.0F, Mth.cos(yr));
        final Vector3f right = new Vector3f(-Mth.cos(yr), 0.0F, -Mth.sin(yr));
        final int n = boxes.size();
        final int[] kind = new int[n];
        // top starts far below any corner and ends as the highest corner Y relative to the origin.
        float top = -1.0E9F, biggest = 0.0F;
        final Vector3f tmp = new Vector3f();
        for (int i = 0; i < n; i++) {
            final Box b = boxes.get(i);
            kind[i] = classify(b.label);
            biggest = Math.max(biggest, b.volume());
            for (int k = 0; k < 8; k++) top = Math.max(top, b.corner(k, tmp).y);
        }
        // Torso: named match, then the biggest box anyway.
        int torso = -1;
        // The first pass takes the largest TORSO-named box. If none exists, the second pass takes
        // the largest box of any kind, so the torso is always found because boxes are not empty.
        for (int pass = 0; pass < 2 && torso < 0; pass++) {
            for (int i = 0; i < n; i++) {
                if ((pass == 1 || kind[i] == TORSO)
                        && (torso < 0 || boxes.get(i).volume() > boxes.get(torso).volume())) torso = i;
            }
        }
        final Box tb = boxes.get(torso);

        // No named head, arms or legs: classify by geometry. Long boxes reaching the ground below
        // the torso are legs, long boxes out to the side are arms, and the biggest box above the
        // torso is the head.
        boolean named = false;
        for (int i = 0; i < n; i++) named |= i != torso && (kind[i] == ARM || kind[i] == LEG || kind[i] == HEAD);
        if (!named) {
            int head = -1;
            for (int i = 0; i < n; i++) {
                final Box b = boxes.get(i);
                // Boxes under 2% of the largest volume are ignored for geometric classification
                // and stay OTHER.
                if (i == torso || b.volume() < 0.02F * biggest) continue;
                final int la = b.longest();
                float lo = 1.0E9F;
                for (int k = 0; k < 8; k++) lo = Math.min(lo, b.corner(k, tmp).y);
                final boolean lng = b.h[la] > 1.5F * Math.max(b.h[(la + 1) % 3], b.h[(la + 2) % 3]);
                // A box is a leg when it is long (more than 1.5 times its other half-sizes), dips
                // within 12% of hitbox height of the ground, and is centred below the torso
                // centre.
                if (lng && lo < 0.12F * th && b.c.y < tb.c.y) {
                    kind[i] = LEG;
                } else if (lng && Math.abs(b.c.dot(right) - tb.c.dot(right)) > 0.6F * extent(tb, right)) {
                    kind[i] = ARM;
                } else if (b.c.y > tb.c.y && (head < 0 || b.volume() > boxes.get(head).volume())) {
                    head = i;
                }
            }
            if (head >= 0) kind[head] = HEAD;
        }
        kind[torso] = TORSO;

        final List<Limb> limbs = new ArrayList<>();
        // The torso axis runs along its longest side, pointing toward the head (or up, or forward
        // when the head gives no direction).
        final int head = pick(boxes, kind, HEAD);
        final Vector3f tAxis = new Vector3f(tb.ax[tb.longest()]);
        final float tHalf = tb.h[tb.longest()];
        final Vector3f ref = head >= 0
                ? new Vector3f(boxes.get(head).c).sub(tb.c)
                : new Vector3f(0.0F, 1.0F, 0.0F);
        // If the head lies square to the torso axis, the sign is taken from world up for a
        // vertical torso or from forward otherwise, which avoids a flip from a near-zero dot.
        if (Math.abs(tAxis.dot(ref)) < 1.0E-4F) ref.set(Math.abs(tAxis.y) > 0.5F ? new Vector3f(0.0F, 1.0F, 0.0F) : fwd);
        if (tAxis.dot(ref) < 0.0F) tAxis.negate();
        final Limb torsoLimb = limb(Kind.TORSO, 0, false, tb, tAxis, right, fwd);
        // upright means the torso axis is within about 53 degrees of vertical. Upright bodies put
        // every limb in the front slot.
        final boolean upright = Math.abs(tAxis.y) > 0.6F;

        final List<Limb> arms = new ArrayList<>();
        final List<Limb> legs = new ArrayList<>();
        // Limb axes point away from where they attach: arms from the head end of the torso, legs
        // from its lower end (or its centre when not upright).
        final Vector3f near = new Vector3f(tb.c).add(new Vector3f(tAxis).mul(tHalf));
        for (int pass = 0; pass < 2; pass++) {
            final int want = pass == 0 ? ARM : LEG;
            // Keys 0..3 run right-front, left-front, right-hind and left-hind. Each keeps only the
            // largest matching box, so at most four arms and four legs survive.
            for (int key = 0; key < 4; key++) {
                final int sideWant = (key & 1) == 0 ? 1 : -1;
                final boolean frontWant = key < 2;
                int best = -1;
                for (int i = 0; i < n; i++) {
                    if (kind[i] != want) continue;
                    final Box b = boxes.get(i);
                    // A side named in the label wins. Otherwise the side comes from which side of
                    // the torso centre the box lies on, measured along right.
                    final int side = b.label.contains("right") ? 1 : b.label.contains("left") ? -1
                            : (b.c.dot(right) - tb.c.dot(right) >= 0.0F ? 1 : -1);
                    final boolean front = upright || b.label.contains("front") || !b.label.contains("hind")
                            && !b.label.contains("back") && (b.c.dot(fwd) - tb.c.dot(fwd) >= 0.0F);
                    if (side == sideWant && front == frontWant
                            && (best < 0 || b.volume() > boxes.get(best).volume())) best = i;
                }
                if (best < 0) continue;
                final Box b = boxes.get(best);
                final Vector3f axis = new Vector3f(b.ax[b.longest()]);
                final Vector3f from = want == ARM ? near
                        : new Vector3f(tb.c).sub(new Vector3f(tAxis).mul(upright ? tHalf : 0.0F));
                if (new Vector3f(b.c).sub(from).dot(axis) < 0.0F) axis.negate();
                final Limb l = limb(want == ARM ? Kind.ARM : Kind.LEG, sideWant,
                        frontWant && !upright, b, axis, right, fwd);
                (want == ARM ? arms : legs).add(l);
            }
        }

        // Arms running along the torso axis widen the trunk's cross-section so it encloses them.
        final Shape shape = legs.size() >= 2 && upright ? Shape.HUMANOID
                : (!legs.isEmpty() ? Shape.QUADRUPED : Shape.BLOB);
        float hu = torsoLimb.hu, hv = torsoLimb.hv;
        final Vector3f mid = new Vector3f(torsoLimb.a).add(torsoLimb.b).mul(0.5F);
        final Vector3f axisT = new Vector3f(torsoLimb.b).sub(torsoLimb.a).normalize();
        for (final Limb arm : arms) {
            final Vector3f ad = new Vector3f(arm.b).sub(arm.a);
            final float len = ad.length();
            if (len < 1.0E-4F) continue;
            // Weight by how closely the arm runs along the torso axis, smoothed.
            final float cos = ad.dot(axisT) / len;
            // The weight rises from 0 at cos 0.72 (about 44 degrees) to 1 at cos 0.92 (about 23
            // degrees) and is then smoothstepped. Only arms hanging along the torso widen it.
            float w = Mth.clamp((cos - 0.72F) / 0.2F, 0.0F, 1.0F);
            w = w * w * (3.0F - 2.0F * w);
            if (w <= 0.0F) continue;
            // The arm's corners measured across the torso cross-section.
            float eu = 0.0F, ev = 0.0F;
            for (int k = 0; k < 8; k++) {
                final float s = (k & 4) == 0 ? 0.0F : 1.0F;
                arm.centre(s, tmp)
                        .add(arm.u.x * ((k & 1) == 0 ? -arm.hu : arm.hu) + arm.v.x * ((k & 2) == 0 ? -arm.hv : arm.hv),
                                arm.u.y * ((k & 1) == 0 ? -arm.hu : arm.hu) + arm.v.y * ((k & 2) == 0 ? -arm.hv : arm.hv),
                                arm.u.z * ((k & 1) == 0 ? -arm.hu : arm.hu) + arm.v.z * ((k & 2) == 0 ? -arm.hv : arm.hv))
                        .sub(mid);
                eu = Math.max(eu, Math.abs(tmp.dot(torsoLimb.u)));
                ev = Math.max(ev, Math.abs(tmp.dot(torsoLimb.v)));
            }
            hu = Math.max(hu, Mth.lerp(w, torsoLimb.hu, eu));
            // Depth growth is capped at 1.6 times the torso's own depth, so arms held forward
            // cannot make the trunk deep.
            hv = Math.max(hv, Mth.lerp(w, torsoLimb.hv, Math.min(ev, torsoLimb.hv * 1.6F)));
        }
        limbs.add(new Limb(Kind.TRUNK, 0, false, torsoLimb.a, torsoLimb.b, torsoLimb.u, torsoLimb.v,
                hu, hv, hu > torsoLimb.hu * 1.2F ? 3.0F : torsoLimb.squareness));
        if (head >= 0) {
            final Box hb = boxes.get(head);
            // toTorso aims from the head toward the top of the torso. The head axis is the box
            // axis most aligned with it, pointing torso-ward so that s = 1 is the neck end.
            final Vector3f toTorso = new Vector3f(near).sub(hb.c);
            int ha = 0;
            for (int k = 1; k < 3; k++) {
                if (Math.abs(hb.ax[k].dot(toTorso)) > Math.abs(hb.ax[ha].dot(toTorso))) ha = k;
            }
            final Vector3f axis = new Vector3f(hb.ax[ha]);
            if (axis.dot(toTorso) < 0.0F) axis.negate();
            final Limb headLimb = limb(Kind.HEAD, 0, false, hb, axis, right, fwd, ha);
            final int neck = pick(boxes, kind, NECK);
            if (neck >= 0) {
                final Box nb = boxes.get(neck);
                final Vector3f na = new Vector3f(nb.ax[nb.longest()]);
                if (na.dot(toTorso) < 0.0F) na.negate();
                limbs.add(limb(Kind.NECK, 0, false, nb, na, right, fwd));
            } else {
                // No neck box: use the end of the head nearest the torso.
                limbs.add(headLimb.part(0.78F, 1.0F).as(Kind.NECK, 1.0F, 1.0F));
            }
            limbs.add(headLimb);
        }
        limbs.add(torsoLimb);
        limbs.addAll(arms);
        // Humanoids with two legs get one extra limb enclosing both legs together.
        if (shape == Shape.HUMANOID && legs.size() == 2) {
            final Limb p = legs.get(0), q = legs.get(1);
            final Vector3f a = new Vector3f(p.a).add(q.a).mul(0.5F);
            final Vector3f b = new Vector3f(p.b).add(q.b).mul(0.5F);
            final Vector3f axis = new Vector3f(b).sub(a);
            if (axis.lengthSquared() > 1.0E-6F) {
                axis.normalize();
                final Vector3f u = new Vector3f(q.a).sub(p.a);
                u.sub(new Vector3f(axis).mul(u.dot(axis)));
                // If the legs' tops coincide across the axis, the first leg's u is used so
                // normalize does not see a zero vector.
                if (u.lengthSquared() < 1.0E-6F) u.set(p.u);
                u.normalize();
                final Vector3f v = new Vector3f(axis).cross(u).normalize();
                float eu = 0.0F, ev = 0.0F;
                for (final Limb l : legs) {
                    for (final Vector3f end : new Vector3f[] {l.a, l.b}) {
                        for (int k = 0; k < 8; k++) {
                            final float su = (k & 1) == 0 ? -l.hu : l.hu, sv = (k & 2) == 0 ? -l.hv : l.hv;
                            final Vector3f c = new Vector3f(end).add(l.u.x * su + l.v.x * sv,
                                    l.u.y * su + l.v.y * sv, l.u.z * su + l.v.z * sv).sub(a);
                            eu = Math.max(eu, Math.abs(c.dot(u)));
                            ev = Math.max(ev, Math.abs(c.dot(v)));
                        }
                    }
                }
                // Extents are capped relative to the legs' own sizes.
                final float side = p.hu + q.hu, deep = Math.max(p.hv, q.hv);
                limbs.add(new Limb(Kind.LEGS, 0, false, a, b, u, v,
                        Math.min(eu, side * 1.25F), Math.min(ev, deep * 1.5F), 3.0F));
            }
        }
        limbs.addAll(legs);
        return new Rig(origin, posed, shape, tw, th, limbs, top);
    }

    /** Half-extent of a box along a direction: how far it reaches toward it. */
    private static float extent(final Box b, final Vector3f dir) {
        return Math.abs(b.ax[0].dot(dir)) * b.h[0] + Math.abs(b.ax[1].dot(dir)) * b.h[1]
                + Math.abs(b.ax[2].dot(dir)) * b.h[2];
    }

    /** Biggest box of a kind, by volume, or -1. */
    private static int pick(final List<Box> boxes, final int[] kind, final int want) {
        int best = -1;
        for (int i = 0; i < kind.length; i++)
            if (kind[i] == want && (best < 0 || boxes.get(i).volume() > boxes.get(best).volume())) best = i;
        return best;
    }

    private static Limb limb(final Kind k, final int side, final boolean front, final Box b, final Vector3f axis,
            final Vector3f right, final Vector3f fwd) {
        int ai = 0;
        for (int i = 1; i < 3; i++) {
            if (Math.abs(b.ax[i].dot(axis)) > Math.abs(b.ax[ai].dot(axis))) ai = i;
        }
        return limb(k, side, front, b, axis, right, fwd, ai);
    }

    /** Limb along a caller-chosen box axis index; {@code u} is the cross axis closest to {@code right}. */
    private static Limb limb(final Kind k, final int side, final boolean front, final Box b, final Vector3f axis,
            final Vector3f right, final Vector3f fwd, final int ai) {
        int i1 = (ai + 1) % 3, i2 = (ai + 2) % 3;
        // The cross axis more aligned with right becomes u, and it is flipped to face right, so
        // the angle 0 side of a limb is consistent across limbs.
        if (Math.abs(b.ax[i2].dot(right)) > Math.abs(b.ax[i1].dot(right))) {
            final int t = i1;
            i1 = i2;
            i2 = t;
        }
        final Vector3f dir = new Vector3f(b.ax[ai]);
        if (dir.dot(axis) < 0.0F) dir.negate();
        final Vector3f u = new Vector3f(b.ax[i1]);
        if (u.dot(right) < 0.0F) u.negate();
        // v = dir × u completes a right-handed frame, so angles increase from u toward v
        // consistently.
        final Vector3f v = new Vector3f(dir).cross(u).normalize();
        final Vector3f a = new Vector3f(b.c).sub(new Vector3f(dir).mul(b.h[ai]));
        final Vector3f e = new Vector3f(b.c).add(new Vector3f(dir).mul(b.h[ai]));
        // Proxy round bodies use exponent 2.4 and keep it at every margin; everything else starts
        // square at 4 and is reshaped per margin in exponent().
        return new Limb(k, side, front, a, e, u, v, b.h[i1], b.h[i2], b.round ? 2.4F : 4.0F);
    }
}
