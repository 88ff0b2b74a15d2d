package com.melmelix.ironman.suitfx.weapons.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.suitfx.weapons.ShoulderMissiles;
import com.melmelix.ironman.suitfx.weapons.SuitWeapons;
import com.melmelix.ironman.suitfx.weapons.WristFlechettes;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Weapon mount geometry plus live capture of where its marker points are drawn.
 *
 * <p>Model units are pixels; /16 = blocks. Third-person markers are stored in
 * world space and are captured only during the level pass (not the shadow
 * sub-pass); first-person markers are stored in view space.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class WeaponMounts {
    private WeaponMounts() {}

    static final int K_JERICHO = 1, K_WRIST = 2, K_FLECH = 3,
                     K_SLASER  = 4, K_MISSILE = 5, K_THIGH = 6, K_HIP = 7, K_TURRET = 8;

    /**
     * Packs a mount id into one int: kind in the bits above 255, side flag at 128, index in the
     * low 7 bits. Index must stay below 128 or it spills into the side bit. Example: key(K_FLECH,
     * 1, 5) = 3*256 + 128 + 5 = 901; launchOffset decodes with /256, &128 and &127.
     */
    static int key(int kind, int side, int index) {
        return kind * 256 + (side > 0 ? 128 : 0) + index;
    }

    private static long frame;
    private static boolean levelPass;

    /**
     * Call once per rendered frame before any capture; the projection is copied so later changes
     * to the caller's matrix do not move reprojected points. Stale third-person entries older than
     * two frames are pruned only once more than 64 players are cached.
     */
    static void frameStart(Matrix4f projection) {
        frame++;
        worldProj = projection == null ? null : new Matrix4f(projection);
        levelPass = true;
        if (TP.size() > 64) TP.entrySet().removeIf(e -> frame - e.getValue().frame > 2);
    }

    /**
     * After this, third-person Ctx objects stop capturing until the next frameStart, so renders
     * outside the level pass cannot overwrite world-space points.
     */
    static void levelEnd() { levelPass = false; }

    private static final class Cap {
        long frame;
        final Map<Integer, Vec3> pts = new HashMap<>();
    }

    /** Third-person captures per player id. */
    private static final Map<Integer, Cap> TP = new HashMap<>();

    /** First-person captures straight into view space (hand-pass matrices). */
    private record ViewPt(Vector3f v, long frame) {}
    private static final Map<Integer, ViewPt> FP = new HashMap<>();

    /** Per-render-block capture context. */
    static final class Ctx {
        final int id;
        final boolean fp;
        final boolean capture;
        final net.minecraft.world.phys.Vec3 cam;
        final Cap cap;

        /**
         * Built per render block. A player's third-person point map is cleared the first time it
         * is touched in a new frame, so points from earlier frames never mix with current ones.
         */
        Ctx(Player p, boolean fp) {
            this.id = p.getId();
            this.fp = fp;
            Minecraft mc = Minecraft.getInstance();
            // First-person always captures; third-person only on the level pass,
            // never in the shadow sub-pass.
            this.capture = fp || (levelPass && !ShaderCompat.shadowPass());
            // Third-person marks are stored relative to this camera position, because the pose
            // matrix during the level pass is camera-relative.
            this.cam = mc.gameRenderer.getMainCamera().getPosition();
            Cap c = null;
            if (capture && !fp) {
                c = TP.computeIfAbsent(id, k -> new Cap());
                if (c.frame != frame) {
                    c.frame = frame;
                    c.pts.clear();
                }
            }
            this.cap = c;
        }
    }

    /** Record a capture point: local model pixels -> world (third) or view space (first). */
    private static void mark(PoseStack pose, Ctx ctx, int key,
                             float x, float y, float z) {
        // Runs after the geometry is drawn with the same pose, so the mark lands on the part as
        // rendered. Coordinates are model pixels; /16 converts to blocks.
        if (!ctx.capture) return;
        Vector3f l = pose.last().pose().transformPosition(x / 16f, y / 16f, z / 16f, new Vector3f());
        if (ctx.fp) {
            // First person: the hand pass's model-view and projection are applied here, and that
            // projection is kept for reprojection in fromView.
            RenderSystem.getModelViewMatrix().transformPosition(l);
            handProj = new org.joml.Matrix4f(RenderSystem.getProjectionMatrix());
            FP.put(key, new ViewPt(l, frame));
        } else {
            ctx.cap.pts.put(key, new net.minecraft.world.phys.Vec3(
                    l.x + ctx.cam.x, l.y + ctx.cam.y, l.z + ctx.cam.z));
        }
    }

    private static boolean firstPersonSelf(net.minecraft.world.entity.player.Player player) {
        Minecraft mc = Minecraft.getInstance();
        return player == mc.player && player == mc.getCameraEntity()
                && mc.options.getCameraType().isFirstPerson();
    }

    /** Point drawn for {@code key} this frame, else {@code fallback}. */
    static net.minecraft.world.phys.Vec3 point(net.minecraft.world.entity.player.Player player,
                                                 int key, net.minecraft.world.phys.Vec3 fallback) {
        // Only the local player in first-person view reads the view-space map; everyone else reads
        // their own third-person capture.
        if (firstPersonSelf(player)) {
            ViewPt v = FP.get(key);
            // First-person points stay usable for up to 3 frames so a skipped hand pass does not
            // drop to the fallback at once.
            return (v == null || frame - v.frame() > 3L) ? fallback : fromView(v.v());
        }
        Cap c = TP.get(player.getId());
        // Third-person points are only valid for the exact current frame.
        if (c == null || c.frame != frame) return fallback;
        net.minecraft.world.phys.Vec3 p = c.pts.get(key);
        return p == null ? fallback : p;
    }

    // ---- first-person: where the fist ACTUALLY renders this frame ----

    static final int K_PALM = 9;
    /** Palm marker height (model px). */
    static final float PALM_Y = 10.6f;

    /** Drawn palm point for a side this first-person frame, or null. */
    static net.minecraft.world.phys.Vec3 drawnPalm(
            net.minecraft.world.entity.player.Player p, int side) {
        if (!firstPersonSelf(p)) return null;
        ViewPt v = FP.get(key(K_PALM, side, 0));
        return (v == null || frame - v.frame() > 3L) ? null : fromView(v.v());
    }

    static void markPalm(PoseStack pose, Ctx ctx, int side) {
        // Mark sits 1 px toward the outer side of the arm at PALM_Y height.
        mark(pose, ctx, key(K_PALM, side, 0), -side * 1f, PALM_Y, 0);
    }

    /** View-space point -> world, corrected for the hand vs world projection
     *  so held weapons sit on the drawn parts. */
    private static net.minecraft.world.phys.Vec3 fromView(Vector3f view) {
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f f = cam.getLookVector(), u = cam.getUpVector(), l = cam.getLeftVector();
        double z = view.z;
        double xp, yp;
        // Re-project through both projections when they are known; otherwise
        // scale by the fov ratio (view is y-up, looking -z).
        Vector3f n = (handProj != null && worldProj != null)
                ? reproject(view) : null;
        if (n != null) {
            xp = n.x; yp = n.y; z = n.z;
        } else {
            // Fallback when either projection is unknown: scale x and y by the ratio of half-fov
            // tangents, assuming the hand pass used 70 degrees. With a world fov of 90:
            // tan(45)/tan(35) ≈ 1.43.
            double s = Math.tan(Math.toRadians(worldFov) * 0.5)
                     / Math.tan(Math.toRadians(70.0) * 0.5);
            xp = view.x * s;
            yp = view.y * s;
        }
        net.minecraft.world.phys.Vec3 c = cam.getPosition();
        return new net.minecraft.world.phys.Vec3(
                c.x - l.x * xp + u.x * yp - f.x * z,
                c.y - l.y * xp + u.y * yp - f.y * z,
                c.z - l.z * xp + u.z * yp - f.z * z);
    }

    private static double worldFov = 70;
    private static org.joml.Matrix4f worldProj;
    private static org.joml.Matrix4f handProj;

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov e) {
        // Only configured fov is kept, so transient fov changes from other events do not alter the
        // fallback scale.
        if (e.usedConfiguredFov()) worldFov = e.getFOV();
    }

    /** Screen position under the hand projection, mapped back through the
     *  world projection at the same view depth. */
    private static Vector3f reproject(Vector3f view) {
        Vector4f clip = handProj.transform(new Vector4f(view.x, view.y, view.z, 1f));
        if (Math.abs(clip.w) < 1e-6f) return null;
        float nx = clip.x / clip.w, ny = clip.y / clip.w;
        org.joml.Matrix4f inv = worldProj.invert(new org.joml.Matrix4f());
        Vector4f a = inv.transform(new Vector4f(nx, ny, -1f, 1f));
        Vector4f b = inv.transform(new Vector4f(nx, ny, 0f, 1f));
        if (Math.abs(a.w) < 1e-9f || Math.abs(b.w) < 1e-9f) return null;
        a.div(a.w); b.div(b.w);
        float dz = b.z - a.z;
        if (Math.abs(dz) < 1e-7f) return null;
        float t = (view.z - a.z) / dz;
        Vector3f out = new Vector3f(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, view.z);
        if (!Float.isFinite(out.x) || !Float.isFinite(out.y)) return null;
        return out;
    }

    // ---- per-entity offset from the drawn muzzle, captured at spawn ----

    private record Launch(net.minecraft.world.phys.Vec3 delta, float start) {}
    /** Per projectile entity id. */
    private static final Map<Integer, Launch> LAUNCH = new HashMap<>();
    /**
     * Ticks over which a captured launch offset blends out to zero.
     */
    private static final float LAUNCH_FADE = 5f;

    /**
     * Offset that shifts a freshly spawned projectile from its simulated position onto the drawn
     * muzzle, for the local first-person player only. Entries are dropped once the entity is older
     * than 11 ticks.
     */
    static net.minecraft.world.phys.Vec3 launchOffset(
            Entity e, float partialTick, int kind) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.world.entity.player.Player self = mc.player;
        float age = e.tickCount + partialTick;
        if (self == null || !firstPersonSelf(self) || age > 11f) {
            if (!LAUNCH.isEmpty() && age > 11f) LAUNCH.remove(e.getId());
            return net.minecraft.world.phys.Vec3.ZERO;
        }
        Launch l = LAUNCH.get(e.getId());
        if (l == null) {
            net.minecraft.world.phys.Vec3 muzzle;
            float fadeStart = age;
            net.minecraft.world.phys.Vec3 cur = e.getPosition(partialTick);
            // A new offset is only captured in the first 3 ticks and within 3 blocks (squared 9)
            // of the eye, so distant or late entities never snap.
            if (age > 3f || cur.distanceToSqr(self.getEyePosition(partialTick)) > 9) {
                return net.minecraft.world.phys.Vec3.ZERO;
            }
            // Nearest drawn mount point of the matching kind.
            int best = -1;
            double bestD = Double.MAX_VALUE;
            for (Map.Entry<Integer, ViewPt> en : FP.entrySet()) {
                int mk = en.getKey();
                if (mk / 256 != kind) continue;
                // Muzzle candidates are measured from the simulated mount position, not the
                // view-space point, so the nearest mount is chosen in the same space as the
                // entity.
                if (frame - en.getValue().frame() > 3L) continue;
                int s = (mk & 128) != 0 ? 1 : -1;
                int i = mk & 127;
                net.minecraft.world.phys.Vec3 p = kind == K_JERICHO
                        ? com.melmelix.ironman.suitfx.weapons.SuitWeapons.wristPod(self, partialTick, s)
                        : WristFlechettes.muzzle(self, partialTick, s, i);
                double dd = p.distanceToSqr(cur);
                if (dd < bestD) { bestD = dd; best = mk; }
            }
            // The nearest mount must be within 2 blocks (squared 4).
            if (best < 0 || bestD > 4) return net.minecraft.world.phys.Vec3.ZERO; // no such mount drawn: clean zero
            // The whole map is cleared past 128 entries, which also discards offsets still fading;
            // that resets them to a fresh capture or zero.
            if (LAUNCH.size() > 128) LAUNCH.clear();
            muzzle = fromView(FP.get(best).v());
            l = new Launch(muzzle.subtract(cur), fadeStart);
            LAUNCH.put(e.getId(), l);
        }
        // Fades linearly from 1 at capture to 0 after LAUNCH_FADE ticks, then eased. Example: 2
        // ticks after capture, w = 1 - 2/5 = 0.6 before smoothing.
        float w = 1f - (age - l.start()) / LAUNCH_FADE;
        return w <= 0f ? net.minecraft.world.phys.Vec3.ZERO
                : l.delta().scale(WeaponDraw.smooth(w));
    }

    /**
     * Offset from the model palm nearest {@code origin} to where that palm was
     * drawn this first-person frame; zero when it was not drawn.
     */
    static net.minecraft.world.phys.Vec3 palmLaunch(
            Entity e, net.minecraft.world.phys.Vec3 origin,
            float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.world.entity.player.Player self = mc.player;
        float age = e.tickCount + partialTick;
        if (self == null || !firstPersonSelf(self) || origin == null || age > 11f) {
            if (!LAUNCH.isEmpty() && age > 11f) LAUNCH.remove(e.getId());
            return net.minecraft.world.phys.Vec3.ZERO;
        }
        Launch l = LAUNCH.get(e.getId());
        if (l == null) {
            float fadeStart = age;
            if (age > 3f || origin.distanceToSqr(self.getEyePosition(partialTick)) > 4) {
                return net.minecraft.world.phys.Vec3.ZERO;
            }
            // Chooses the palm whose simulated position is nearer the origin; ties go to side 1.
            int side = com.melmelix.ironman.suitfx.weapons.SuitWeapons
                    .palm(self, partialTick, 1).distanceToSqr(origin)
                    <= com.melmelix.ironman.suitfx.weapons.SuitWeapons
                    .palm(self, partialTick, -1).distanceToSqr(origin) ? 1 : -1;
            net.minecraft.world.phys.Vec3 drawn = drawnPalm(self, side);
            if (drawn == null) return net.minecraft.world.phys.Vec3.ZERO;
            if (LAUNCH.size() > 128) LAUNCH.clear();
            l = new Launch(drawn.subtract(
                    com.melmelix.ironman.suitfx.weapons.SuitWeapons
                            .palm(self, partialTick, side)), fadeStart);
            LAUNCH.put(e.getId(), l);
        }
        return l.delta();
    }

    /** 1 -> 0 over {@link #LAUNCH_FADE} ticks after the launch offset was captured. */
    static float launchFade(Entity e, float partialTick) {
        Launch l = LAUNCH.get(e.getId());
        if (l == null) return 0f;
        // Uses the same start tick as the stored launch, so it stays in step with launchOffset.
        float w = 1f - (e.tickCount + partialTick - l.start()) / LAUNCH_FADE;
        return w <= 0f ? 0f : WeaponDraw.smooth(w);
    }

    // ---- layer + boxes ----

    public static final class Layer
            extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

        public Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // invisible players draw no mounts
            if (player.isInvisible()) return;
            WeaponsClient.drawModelMounts(pose, buffers, light, player, getParentModel(),
                    partialTick);
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers e) {
            // The layer is added to every player skin model so both arm widths draw mounts.
            for (PlayerSkin.Model skin : e.getSkins()) {
                var r = e.getSkin(skin);
                if (r instanceof PlayerRenderer pr) {
                    pr.addLayer(new Layer(pr));
                }
            }
        }
    }

    // ---- palette ----
    static final float[] STEEL = {0.62f, 0.64f, 0.68f};
    static final float[] DARK = {0.12f, 0.13f, 0.15f};
    static final float[] GUNMETAL = {0.22f, 0.23f, 0.26f};
    static final float[] RED_TIP = {0.72f, 0.13f, 0.10f};
    static final float[] GOLD = {0.95f, 0.75f, 0.30f};

    /** Box in pixels between two corners. */
    static void box(VertexConsumer vc, PoseStack pose,
                    float x0, float y0, float z0, float x1, float y1, float z1,
                    float[] c, int light) {
        PoseStack.Pose last = pose.last();
        // Corners may come in any order; min/max sort them, and pixels become blocks.
        float ax = Math.min(x0, x1) / 16f, bx = Math.max(x0, x1) / 16f;
        float ay = Math.min(y0, y1) / 16f, by = Math.max(y0, y1) / 16f;
        float az = Math.min(z0, z1) / 16f, bz = Math.max(z0, z1) / 16f;
        quad(vc, last, c, light, 0, -1, 0, ax, ay, az, bx, ay, az, bx, ay, bz, ax, ay, bz);
        quad(vc, last, c, light, 0, 1, 0, ax, by, az, ax, by, bz, bx, by, bz, bx, by, az);
        quad(vc, last, c, light, 0, 0, -1, ax, ay, az, ax, by, az, bx, by, az, bx, ay, az);
        quad(vc, last, c, light, 0, 0, 1, ax, ay, bz, bx, ay, bz, bx, by, bz, ax, by, bz);
        quad(vc, last, c, light, -1, 0, 0, ax, ay, az, ax, ay, bz, ax, by, bz, ax, by, az);
        quad(vc, last, c, light, 1, 0, 0, bx, ay, az, bx, by, az, bx, by, bz, bx, ay, bz);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose last, float[] c, int light,
                             float nx, float ny, float nz, float... q) {
        for (int i = 0; i < 4; i++) {
            // Untextured: UV is fixed at 0,0 and alpha is 1, so the colour array only needs three
            // entries.
            vc.addVertex(last.pose(), q[i * 3], q[i * 3 + 1], q[i * 3 + 2])
                    .setColor(c[0], c[1], c[2], 1f)
                    .setUv(0f, 0f)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(last, nx, ny, nz);
        }
    }

    /** Flap hinged on an X axis at (hx,hy,hz), swung by {@code angle}. */
    private static void flapX(VertexConsumer vc, PoseStack pose, float hx, float hy, float hz,
                              float angle, float y0, float y1, float z0, float z1, float wid,
                              float[] c, int light) {
        pose.pushPose();
        // The hinge point is in pixels; the rotation about X is applied at the hinge so the box
        // swings around it.
        pose.translate(hx / 16f, hy / 16f, hz / 16f);
        pose.mulPose(new Quaternionf().rotationX(angle));
        box(vc, pose, -wid * 0.5f, y0, z0, wid * 0.5f, y1, z1, c, light);
        pose.popPose();
    }

    /**
     * Moves 1 px toward the arm's outer side; in first person the frame is also turned a quarter
     * turn about Y so mounts face the camera.
     */
    private static void armFrame(PoseStack pose, int side, boolean fp) {
        pose.translate(-side / 16f, 0f, 0f);
        if (fp) pose.mulPose(new Quaternionf().rotationY(side * (float) Math.PI * 0.5f));
    }

    // ---- geometry builders ----

    static void jericho(VertexConsumer vc, PoseStack pose, Ctx ctx, int side, float open, int light) {
        pose.pushPose();
        armFrame(pose, side, ctx.fp);
        float ox = 0f, oy = 3f, z = -3f;            // bottom 3, top 7
        // The block lengthens from 1 to 2.6 px as open goes 0 to 1.
        float len = 1f + 1.6f * open;
        // emitter block
        box(vc, pose, ox - 2f, oy + 0f, z + 0.2f, ox + 2f, oy + 4f, z - len, STEEL, light);
        // ports
        for (int a = -1; a <= 1; a++) {
            float px = ox + a * 1.15f;
            box(vc, pose, px - 0.45f, oy + 4f, z - len * 0.55f - 0.45f,
                    px + 0.45f, oy + 4.2f, z - len * 0.55f + 0.45f, DARK, light);
        }
        // cover flap
        flapX(vc, pose, ox, oy, z - len, -open * 1.15f, 0f, 4f, -0.35f, 0f, 4f, STEEL, light);
        mark(pose, ctx, key(K_JERICHO, side, 0),
                SuitWeapons.JERICHO_MUZZLE[0], SuitWeapons.JERICHO_MUZZLE[1], SuitWeapons.JERICHO_MUZZLE[2]);
        pose.popPose();
    }

    static void wristLaser(VertexConsumer vc, PoseStack pose, Ctx ctx, int side, float open, int light) {
        pose.pushPose();
        armFrame(pose, side, ctx.fp);
        float z = -3f, len = 0.4f + 1.1f * open, ox = 0f;
        box(vc, pose, ox - 1f, 4.6f, z + 0.2f, ox + 1f, 8f, z - len, GUNMETAL, light);
        box(vc, pose, ox - 0.5f, 8f, z - len * 0.6f - 0.4f, ox + 0.5f, 8.25f, z - len * 0.6f + 0.4f,
                new float[]{0.85f, 0.18f, 0.12f}, light);
        mark(pose, ctx, key(K_WRIST, side, 0),
                SuitWeapons.WRIST_MUZZLE[0], SuitWeapons.WRIST_MUZZLE[1], SuitWeapons.WRIST_MUZZLE[2]);
        pose.popPose();
    }

    static void flechettes(VertexConsumer vc, PoseStack pose, Ctx ctx, int side, float open, int light) {
        pose.pushPose();
        armFrame(pose, side, ctx.fp);
        float y = 6f, r = 3.4f;
        box(vc, pose, -r, y - 0.6f, -r, r, y + 0.6f, r, GUNMETAL, light); // cluster block
        for (int i = 0; i < 8; i++) {
            float ang = (float) WristFlechettes.angle(i);
            pose.pushPose();
            // Each petal is rotated to its angle around the cluster and hinged on the cluster's
            // top outer edge.
            pose.mulPose(new Quaternionf().rotationY(-ang - (float) Math.PI * 0.5f));
            pose.translate(0f, (y + 0.6f) / 16f, (-r) / 16f);
            pose.mulPose(new Quaternionf().rotationX(open * 1.15f));
            box(vc, pose, -0.8f, -2.2f, -0.35f, 0.8f, 0f, 0f, STEEL, light);
            pose.popPose();
            // Marked 0.6 px beyond the cluster radius on the same angle, so the point stays fixed
            // while the petal swings.
            mark(pose, ctx, key(K_FLECH, side, i),
                    (float) (Math.cos(ang) * (r + 0.6)), y + 0.9f, (float) (Math.sin(ang) * (r + 0.6)));
        }
        pose.popPose();
    }

    // ---- rig-fixed builders ----

    /**
     * Fold-down shoulder laser: shadow band, a body that rises with {@code open},
     * three emitter tiles and an upper cover hinged on the top edge.
     */
    static void shoulderLaser(VertexConsumer vc, PoseStack pose, Ctx ctx, int side, float open, int light) {
        float ox = -side * 6f, g = -1f, len = 3f;
        // shadow band (permanent)
        box(vc, pose, ox - 1.8f, g + 0.05f, -2.6f, ox + 1.8f, g - 0.15f, 0.2f, DARK, light);
        // body — rises out of the shadow as the cover opens
        float depth = len * open;
        box(vc, pose, ox - 1.6f, g - depth, -2.2f, ox + 1.6f, g + 0.4f, 0f, GUNMETAL, light);
        // three emitter tiles across the body
        for (int a = -1; a <= 1; a++) {
            float px = ox + a * 1.0f;
            box(vc, pose, px - 0.3f, g - depth + 0.6f, -2.2f,
                    px + 0.3f, g - depth + 1.2f, -2.4f, GOLD, light);
            // Tile marks follow the body down as it opens; key index a+1 maps tiles to 0..2.
            mark(pose, ctx, key(K_SLASER, side, a + 1), px, g - depth + 0.9f, -2.5f);
        }
        // upper flap hinged across the top edge
        pose.pushPose();
        pose.translate(ox / 16f, (g - 0.15f) / 16f, 0.05f / 4f);
        pose.mulPose(new Quaternionf().rotationX(-open * 1.45f)); // swing forward/up
        box(vc, pose, -1.8f, -0.35f, -2.8f, 1.8f, 0f, 0f, STEEL, light);
        pose.popPose();
    }

    /**
     * Shoulder missile rack: shadow band, rack plate with rockets lined across
     * it, upper cover on the top edge.
     */
    static void missiles(VertexConsumer vc, PoseStack pose, Ctx ctx, int side, float open, int n, int light) {
        float ox = -side * 6f, g = -1f, z = 1f;
        // shadow band (permanent) + rack surface
        box(vc, pose, ox - 2f, g + 0.05f, 0.4f, ox + 2f, g - 0.15f, 2.8f, DARK, light);
        float depth = 1.6f * open;
        box(vc, pose, ox - 1.9f, g - depth, 0.6f, ox + 1.9f, g + 0.4f, 2.6f, GUNMETAL, light);
        for (int i = 0; i < n; i++) {
            float mx = ox + (float) ShoulderMissiles.rackX(side, i, n);
            float my = g - depth - 0.4f;
            box(vc, pose, mx - 0.4f, my - 0.4f, z - 1.4f, mx + 0.4f, my + 0.4f, z + 1.4f, STEEL, light);
            box(vc, pose, mx - 0.3f, my - 0.3f, z - 1.9f, mx + 0.3f, my + 0.3f, z - 1.4f, RED_TIP, light);
            mark(pose, ctx, key(K_MISSILE, side, i), mx, my, z - 2f);
        }
        pose.pushPose();
        // 0.18125 blocks = 2.9 px, the back edge of the rack.
        pose.translate(ox / 16f, (g - 0.15f) / 16f, 0.18125f);
        pose.mulPose(new Quaternionf().rotationX(-open * 1.5f));
        box(vc, pose, -2f, -0.35f, -2.4f, 2f, 0f, 0f, STEEL, light);
        pose.popPose();
    }

    /**
     * Hip slot: a thin seat at the hip seam and a plate that swings out
     * as {@code open} rises.
     */
    static void hip(VertexConsumer vc, PoseStack pose, Ctx ctx, int side, float open, int light) {
        float ox = -side * 5.05f;
        float y = 9.8f, z = 0f;
        // tiny recessed seat
        box(vc, pose, ox - 0.15f, y - 0.6f, z - 1f, ox + 0.15f, y + 1.4f, z + 1f, DARK, light);
        // plate hinged at the top of the seat
        pose.pushPose();
        pose.translate((ox - side * 0.2f) / 16f, (y - 0.6f) / 16f, z / 16f);
        pose.mulPose(new Quaternionf().rotationY(side * (float) Math.PI * 0.5f));
        pose.mulPose(new Quaternionf().rotationX(-open * 1.1f));
        box(vc, pose, -1f, 0f, 0f, 1f, 2f, 0.3f, STEEL, light);
        pose.popPose();
        mark(pose, ctx, key(K_HIP, side, 0), -side * 5.3f, y + 0.4f, z);
    }

    /**
     * Shoulder turret: a column that rises with {@code raise} and a barrel turned
     * toward {@code aim}; {@code kick} moves the barrel's back end (recoil).
     */
    static void turret(VertexConsumer vc, PoseStack pose, Ctx ctx, int side, float raise,
                       net.minecraft.world.phys.Vec3 aim, float kick, int light) {
        float ox = -side * 6f, g = -1f, z = 2.0f;
        // mounting pad
        box(vc, pose, ox - 1f, g + 0.05f, z - 1f, ox + 1f, g - 0.3f, z + 1f, DARK, light);
        // column + cradle rise on draw
        float rise = 0.5f + 3f * raise;
        float py = g - rise;
        box(vc, pose, ox - 0.35f, py, z - 0.35f, ox + 0.35f, g + 0.3f, z + 0.35f, STEEL, light);
        // aim direction in model space (rest: -Z)
        Vector3f dir = new Vector3f(0, 0, -1);
        // Below a raise of 0.05 or with no aim, the barrel stays at rest (-Z).
        if (aim != null && raise > 0.05f) {
            Vector3f piv = pose.last().pose()
                    .transformPosition(ox / 16f, py / 16f, z / 16f, new Vector3f());
            // Aim is turned into a camera-relative vector from the pivot, then into model space
            // with the transposed normal matrix.
            Vector3f w = new Vector3f((float) (aim.x - ctx.cam.x - piv.x),
                    (float) (aim.y - ctx.cam.y - piv.y), (float) (aim.z - ctx.cam.z - piv.z));
            if (ctx.fp || w.lengthSquared() < 1e-6f) {
                w.set(0, 0, 0);   // first person: keep the rest direction
            } else {
                new Matrix3f(pose.last().normal()).transpose().transform(w);
                w.normalize();
                // ease the snap: blend from the rest direction (0,0,-1) to full aim
                dir.lerp(w, WeaponDraw.smooth(raise)).normalize();
            }
        }
        pose.pushPose();
        pose.translate(ox / 16f, py / 16f, z / 16f);             // into the cradle pivot
        pose.mulPose(new Quaternionf().rotationTo(0, 0, -1, dir.x, dir.y, dir.z));
        // yoke + barrel (muzzle at -Z)
        box(vc, pose, -0.75f, -0.7f, -1f, 0.75f, 0.7f, 1.2f, STEEL, light);
        // The muzzle is fixed at -4.096 px; kick only moves the back end, so the marked muzzle
        // point does not move with recoil.
        float muz = -4.096f;
        box(vc, pose, -0.2f, -0.2f, muz, 0.2f, 0.2f, -0.8f + kick, DARK, light);
        mark(pose, ctx, key(K_TURRET, side, 0), 0f, 0f, muz);
        pose.popPose();
    }

    /**
     * Thigh rack: slim missiles with red tips that slide out as {@code open}
     * rises, under a flap hinged at the top.
     */
    static void thigh(VertexConsumer vc, PoseStack pose, Ctx ctx, int side, float open, int n, int light) {
        float z = -2.7f;
        // dark mount block
        box(vc, pose, -1.6f, 1.5f, z + 0.2f, 1.6f, 6f, z - 0.2f, DARK, light);
        // rockets with red tips, pushed out by the opening
        float out = 0.8f * open;
        for (int i = 0; i < n; i++) {
            // Rockets are spaced 2.3 px apart in y starting at 2.6 px; larger n runs past the 6 px
            // mount block.
            float ty = 2.6f + i * 2.3f;
            box(vc, pose, -0.45f, ty - 0.45f, z + 0.4f, 0.45f, ty + 0.45f, z - 0.2f - out, STEEL, light);
            box(vc, pose, -0.3f, ty - 0.3f, z - 0.2f - out, 0.3f, ty + 0.3f, z - 0.4f - out, RED_TIP, light);
            mark(pose, ctx, key(K_THIGH, side, i), 0f, ty, z - 1.2f);
        }
        // upper flap hinged at the top, swinging forward like the others
        flapX(vc, pose, 0f, 1.5f, z - 0.2f, -open * 1.3f, 0f, 4.5f, -0.3f, 0f, 3.2f, STEEL, light);
    }
}
