/*
 * Renders a suit-case deployment scene on the client: a case hops to a player's feet and opens, a
 * ring unfolds around them, and suit pieces assemble onto their body, all driven by one script
 * time `s`. `refresh` rebuilds a map from player entity id to the case playing that player's
 * scene, and `sceneOf` reads that map with fresh checks. `draw` is the entry point. It draws the
 * case and ring relative to the case, then moves into the player's model space and calls `handles`
 * and `pieces`. Pieces are drawn with inflated humanoid models cached per design in `STANDS`.
 * Those cached model parts are changed on every draw, so each draw sets visibility and resets the
 * pose itself. `clear` empties both maps.
 */
package com.melmelix.ironman.suitfx.deploy.client;

import com.melmelix.ironman.fab.client.FabLooks;
import com.melmelix.ironman.suit.client.FaceplatePose;
import com.melmelix.ironman.suit.client.SuitBaseModel;
import com.melmelix.ironman.suit.client.SuitDesign;
import com.melmelix.ironman.suit.client.SuitParams;
import com.melmelix.ironman.suitfx.deploy.CaseTimeline;
import com.melmelix.ironman.suitfx.deploy.SuitCaseEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class CaseScene {

    /**
     * Converts model pixels to metres: 16 px make one block unit.
     */
    private static final float PX = 1f / 16f;
    /**
     * Uniform scale for the whole suit space; 0.9375 is 15/16.
     */
    private static final float SCALE = 0.9375f;

    // Extra inflation over the design's own params for the deploy stand.
    private static final float EXTRA = 0.12f;
    /**
     * The helmet gets more room than other pieces: 0.35 against 0.12.
     */
    private static final float EXTRA_HEAD = 0.35f;

    /**
     * Opaque ARGB grey tint for the bare skeleton frame; `FULL` leaves textures untinted.
     */
    private static final int FRAME = 0xFF4C5259;
    private static final int FULL = 0xFFFFFFFF;

    /**
     * Keyed by player entity id and replaced wholesale by `refresh`; it is concurrent, unlike
     * `STANDS`.
     */
    private static final Map<Integer, SuitCaseEntity> BY_PLAYER = new ConcurrentHashMap<>();

    /**
     * Two baked models: the outer shell, with plates and boots, and the inner layer, with thighs
     * and hips.
     */
    private record Stand(HumanoidModel<LivingEntity> outer,
                         HumanoidModel<LivingEntity> inner) {}

    /**
     * Identity keyed, so distinct design objects get separate entries even if they are equal.
     */
    private static final Map<SuitDesign, Stand> STANDS = new IdentityHashMap<>();

    private CaseScene() {}

    /**
     * Clears first, so cases that were removed or left their scene drop out; a null level leaves
     * the map empty. If two cases name the same opener, the one met later in the iteration wins.
     */
    static void refresh(ClientLevel level) {
        BY_PLAYER.clear();
        if (level == null) return;
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof SuitCaseEntity c && !c.isRemoved() && c.inScene()) {
                Player p = c.opener();
                if (p != null) BY_PLAYER.put(p.getId(), c);
            }
        }
    }

    /**
     * The map can be stale between refreshes, so the case is checked again: it must not be
     * removed, must still be in its scene, and its opener must be this very player object
     * (compared by reference, not by id).
     */
    public static SuitCaseEntity sceneOf(Entity player) {
        if (player == null) return null;
        SuitCaseEntity c = BY_PLAYER.get(player.getId());
        return c != null && !c.isRemoved() && c.inScene() && c.opener() == player ? c : null;
    }

    /**
     * Returns the live map, not a copy.
     */
    static Map<Integer, SuitCaseEntity> scenes() { return BY_PLAYER; }

    static void clear() {
        BY_PLAYER.clear();
        STANDS.clear();
    }

    /**
     * Builds lazily; the cache holds at most 33 designs and is emptied in full when one more is
     * added.
     */
    private static Stand stand(SuitDesign look) {
        Stand s = STANDS.get(look);
        if (s != null) return s;
        // Once over 32 entries the whole cache is dropped rather than evicting one, so the new
        // stand starts a fresh map of size 1.
        if (STANDS.size() > 32) STANDS.clear();
        SuitParams p = look.params;
        // Every group gets `EXTRA` and the head gets `EXTRA_HEAD`, e.g. body 0.5 becomes 0.62.
        // Per-part overrides are also raised by `EXTRA` so they stay in step.
        SuitParams.Builder b = SuitParams.builder(
                p.head() + EXTRA_HEAD, p.body() + EXTRA, p.arms() + EXTRA, p.legs() + EXTRA,
                p.waist() + EXTRA, p.thighs() + EXTRA);
        p.parts().forEach((part, g) -> b.part(part, g + EXTRA));
        SuitParams q = b.build();
        // Only the outer layer is baked with the segmented and face-mask options.
        s = new Stand(SuitBaseModel.bake(q, SuitBaseModel.Layer.OUTER,
                look.segmented(), look.faceMask()), SuitBaseModel.bake(q, SuitBaseModel.Layer.INNER));
        STANDS.put(look, s);
        return s;
    }

    // ---- drawing ----

    static void draw(SuitCaseEntity e, Player player, SuitCaseModel caseModel,
                     PoseStack pose, MultiBufferSource buffers,
                     int caseLight, int light, float partial, int[] colours) {
        // `s` drives every timed step below; `age` is passed only to the core's animation.
        float s = e.scriptTime(partial);
        float age = e.tickCount + partial;

        Vec3 casePos = e.getPosition(partial);
        // The pose stack sits at the case, so the player's feet are taken relative to it, and
        // everything downstream is case-relative.
        Vec3 feet = player.getPosition(partial).subtract(casePos);
        float yaw = e.sceneYaw();
        // `caseYaw` is the case's own interpolated facing; `yaw` is the fixed facing of the scene.
        float caseYaw = Mth.rotLerp(partial, e.yRotO, e.getYRot());

        // The case itself and the ring it unfolds into.
        drawCase(caseModel, pose, buffers, caseLight, light,
                s, feet, yaw, caseYaw, colours);

        SuitDesign look = FabLooks.look(e.designId());

        // The suit pieces, posed in the player's model space at their feet.
        pose.pushPose();
        pose.translate(feet.x, feet.y, feet.z);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
        // Flipping x and y makes +y run downward, as in model pixel space.
        pose.scale(-1, -1, 1);
        pose.scale(SCALE, SCALE, SCALE);
        // After the flip and scale this lifts the origin by 1.501 × 0.9375 ≈ 1.407 blocks. Model y
        // = 24 px then lands at 24/16 × 0.9375 ≈ 1.406, which is the player's feet.
        pose.translate(0.0F, -1.501F, 0.0F);

        // Limb index 0 is the head, 1 the body, 2 and 3 the right and left arm, and 4 and 5 the
        // right and left leg. Each entry is x, y, z in px followed by x, y, z rotations in
        // radians, as `enter` applies them.
        float[][] p = CasePose.at(s);

        // The case handles, carried up into the player's hands.
        handles(caseModel, pose, buffers, light, s, p);

        // Only client player objects expose a skin; for others the face overlay below is skipped.
        ResourceLocation skin = player instanceof AbstractClientPlayer acp
                ? acp.getSkin().texture() : null;
        pieces(look, stand(look), pose, buffers, light, s, age, p, skin);

        pose.popPose();
    }

    // The case hops to the player's feet, turns, lays flat, opens and
    // shrinks away; meanwhile the ring unfolds around the player.
    private static void drawCase(SuitCaseModel model, PoseStack pose,
                                 MultiBufferSource buffers, int caseLight, int light,
                                 float s, Vec3 feet, float yaw, float caseYaw,
                                 int[] colours) {
        // The case itself is drawn only before s = 17. `k` carries it from its spot to the feet
        // over 0–8, `lid` opens it over 8–12, and `mk` falls from 1 to 0 over 11–17.
        if (s < 17.0F) {
            float k  = CaseTimeline.ease(CaseTimeline.span(s, 0, 8));
            float lay = CaseTimeline.ease(CaseTimeline.span(s, 2, 8));
            float lid = CaseTimeline.ease(CaseTimeline.span(s, 8, 12));
            float mk  = 1.0F - CaseTimeline.ease(CaseTimeline.span(s, 11, 17));

            pose.pushPose();
            // sin(πk) is zero at both ends and peaks at 0.45 blocks when k = 0.5.
            pose.translate(
                    feet.x * k,
                    feet.y * k + 0.45D * Math.sin(Math.PI * k), // little hop off the ground
                    feet.z * k);
            // The case turns from its own yaw to face the opposite of the scene yaw.
            SuitCaseModel.face(pose, Mth.rotLerp(k, caseYaw, yaw + 180.0F));
            float mid = 0.29375F;
            // Lays the case flat by turning it −90° about X through a pivot `mid` above its base.
            // It also drops by (0.29375 − 0.109375) = 0.184375 blocks times `lay`, so it rests
            // lower once flat.
            pose.translate(0, -(mid - 0.109375F) * lay, 0);
            pose.translate(0, mid, 0);
            pose.mulPose(Axis.XP.rotationDegrees(-90.0F * lay));
            pose.translate(0, -mid, 0);
            // Lighting switches halfway along the hop, from the case's light to the player's.
            int caseLt = k < 0.5F ? caseLight : light;
            // Goes from 1 at s = 0 to 0 at s ≥ 4.
            float caseA = 1.0F - CaseTimeline.ease(CaseTimeline.span(s, 0, 4));
            model.render(pose, buffers, caseLt, caseA, lid, mk, colours[0], colours[1]);
            pose.popPose();
        }

        // The ring exists only strictly between s = 8 and s = 84.
        if (s <= 8.0F || s >= 84.0F) return;

        // Fades in over 9–13 and out over 78–84.
        float fade = CaseTimeline.ease(CaseTimeline.span(s, 9, 13))
                * (1.0F - CaseTimeline.ease(CaseTimeline.span(s, 78, 84)));
        float[] draw = new float[8];
        float[] air = new float[8];
        for (int i = 0; i < 8; i++) {
            // Segment i unfolds over [10 + 0.8i, 15 + 0.8i], so segment 7 runs 15.6–20.6, and
            // retracts over [48 + i, 53 + i].
            float u = CaseTimeline.ease(CaseTimeline.span(s, 10 + 0.8F * i, 15 + 0.8F * i));
            float r = CaseTimeline.ease(CaseTimeline.span(s, 48 + i, 48 + i + 5));
            draw[i] = u * (1.0F - r);
            // `air` saturates at a third of `u`: at u = 0.2, air is 0.6 while draw is 0.2.
            air[i] = Math.min(1.0F, u * 3.0F) * (1.0F - r);
        }
        pose.pushPose();
        pose.translate(feet.x, feet.y, feet.z);
        SuitCaseModel.face(pose, yaw);
        model.renderRing(pose, buffers, light, fade, draw, air, colours[0], colours[1]);
        pose.popPose();
    }

    private static void handles(SuitCaseModel model, PoseStack pose,
                                MultiBufferSource buffers, int light, float s, float[][] p) {
        // Handles exist only from s = 52 to 82; `rise` lifts them from the feet (y 24) to the
        // hands, and `grip` fades over 78–82.
        if (s < 52.0F || s > 82.0F) return;
        float rise = CaseTimeline.easeOut(CaseTimeline.span(s, 52, 61));
        float grip = 1.0F - CaseTimeline.ease(CaseTimeline.span(s, 78, 82));

        // Just above the frame's bottom, capped at the handles' resting height.
        float frameHandle = Math.min(24.0F, frame(s, p)[1] + 6.0F);

        for (boolean right : new boolean[]{true, false}) {
            float[] h = CasePose.hand(p, right);
            float gy = Mth.lerp(rise, 24.0F, h[1]);
            model.renderHandle(pose, buffers, light, h[0], gy, h[2], Math.max(0.0F, frameHandle - gy), grip);
        }
    }

    // ---- the posing engine ----

    // Body frame: hangs below the hands while carried, then settles onto
    // the body pose between 76 and 84.
    static float[] frame(float s, float[][] p) {
        // Body limb from the pose table; from s = 84 on it is returned as is, the same array
        // rather than a copy.
        float[] body = p[1];
        if (s >= 84.0F) return body;

        float[] r = CasePose.hand(p, true);
        float[] l = CasePose.hand(p, false);
        float hy = (r[1] + l[1]) * 0.5F;
        float hz = (r[2] + l[2]) * 0.5F;
        float lag = CaseTimeline.ease(CaseTimeline.span(s, 62, 74));
        float settle = CaseTimeline.ease(CaseTimeline.span(s, 76, 84));
        // Before s = 62 `lag` is 0, so y = 26 px, 2 px below the feet. Over 62–74 the frame rises
        // to 6 px below the midpoint of the hands.
        float y = Mth.lerp(lag, 26.0F, hy - 6.0F);
        // z switches straight to the hands' midpoint at s = 62 instead of easing in with `lag`.
        float z = s < 62 ? 0.0F : hz;
        // `settle` blends the position toward the body pose and grows the rotations from zero over
        // 76–84.
        return new float[]{
                Mth.lerp(settle, 0.0F, body[0]),
                Mth.lerp(settle, y, body[1]),
                Mth.lerp(settle, z, body[2]),
                body[3] * settle, body[4] * settle, body[5] * settle};
    }

    // Arm frames ride beside the body frame, then settle onto the arm poses.
    private static float[] armFrame(float s, float[][] p, boolean right) {
        // Before s = 84 each arm shell hangs 5 px to its side of the body frame and 2 px lower,
        // then blends onto the arm pose in the same 76–84 window.
        float[] arm = p[right ? 2 : 3];
        if (s >= 84.0F) return arm;
        float[] f = frame(s, p);
        float split = CaseTimeline.ease(CaseTimeline.span(s, 76, 84));
        float sx = right ? -5.0F : 5.0F;
        return new float[]{
                Mth.lerp(split, f[0] + sx, arm[0]),
                Mth.lerp(split, f[1] + 2.0F, arm[1]),
                Mth.lerp(split, f[2], arm[2]),
                arm[3] * split, arm[4] * split, arm[5] * split};
    }

    /**
     * A null set means every plate is shown, as `draw` treats null; the empty set hides all plates
     * so that only the part's own box shows.
     */
    private static final Set<String> ALL = null, NONE = Set.of();
    private static final Set<String> HIPS = Set.of(SuitBaseModel.Part.HIPS.id);
    private static final Set<String> BACK =
            Set.of(SuitBaseModel.Part.PACK.id, SuitBaseModel.Part.BACK_PLATE.id, SuitBaseModel.Part.BELT.id);
    private static final Set<String> CHEST =
            Set.of(SuitBaseModel.Part.CHEST.id, SuitBaseModel.Part.KEEL.id);
    private static final Set<String> SHOULDER =
            Set.of(SuitBaseModel.Part.SHOULDER.id, SuitBaseModel.Part.LAME.id);
    private static final Set<String> SLEEVE = Set.of(SuitBaseModel.Part.ELBOW.id);
    private static final Set<String> GLOVE =
            Set.of(SuitBaseModel.Part.HAND.id, SuitBaseModel.Part.BRACER.id,
                    SuitBaseModel.Part.RIDGE.id, SuitBaseModel.Part.NOZZLE.id);
    private static final Set<String> HELMET =
            Set.of(SuitBaseModel.Part.CROWN.id, SuitBaseModel.Part.CREST.id, SuitBaseModel.Part.BROW.id);
    private static final Set<String> MASK =
            Set.of(SuitBaseModel.Part.FACE.id, SuitBaseModel.Part.CHIN.id);

    private static void pieces(SuitDesign look, Stand st, PoseStack pose, MultiBufferSource buffers,
                               int light, float s, float age, float[][] p,
                               ResourceLocation skin) {
        ResourceLocation outer = look.outerTexture;
        ResourceLocation inner = look.innerTexture;
        HumanoidModel<LivingEntity> o = st.outer;
        HumanoidModel<LivingEntity> in = st.inner;
        // Same inflation as the baked stand, used to find the shell surfaces: the back at z = 2 +
        // gB and the front at −2 − gB.
        float gB = look.params.body() + EXTRA, gA = look.params.arms() + EXTRA,
                gH = look.params.head() + EXTRA_HEAD;

        // ---- legs: boot first, then the thigh ----
        for (boolean right : new boolean[]{true, false}) {
            float[] leg = p[right ? 4 : 5];
            // Right leg: boot at 22, locked at 26, thigh moving 36–46. Left leg: boot at 32,
            // locked at 36, thigh moving 40–50.
            int lock = right ? 26 : 36;
            int start = right ? 34 : 38;
            int done = right ? 46 : 50;
            ModelPart boot = right ? o.rightLeg : o.leftLeg;
            ModelPart thigh = right ? in.rightLeg : in.leftLeg;

            if (s >= lock - 4) {
                float ly, w;
                if (s < lock) {
                    // The boot drops from 14 px to 8 px and narrows from 1.3 to 1, then holds at 8
                    // until `start`. It eases to 0 by `done - 2`, which is 44 for the right leg
                    // and 48 for the left.
                    float k = CaseTimeline.snap(CaseTimeline.span(s, lock - 4, lock));
                    ly = Mth.lerp(k, 14, 8);
                    w = Mth.lerp(k, 1.3F, 1.0F);
                } else {
                    ly = 8 * (1.0F - CaseTimeline.ease(CaseTimeline.span(s, start, done - 2)));
                    w = 1.0F;
                }
                // Effectively-final copies so the lambda can capture them.
                float fy = ly, fw = w;
                draw(pose, buffers, light, outer, boot, true, ALL, leg, FULL,
                        ps -> {
                            move(ps, 0, fy, 0);
                            scaleAbout(ps, 0, 12, 0, fw, 1.0F, fw);
                        });
            }
            if (s >= start + 2) {
                // The thigh slides down from above and shrinks to size.
                float c = CaseTimeline.ease(CaseTimeline.span(s, start + 2, done));
                // Moves from 12 px down to 0 and from 12% wider to true width, pivoting at the
                // knee line y = 12.
                draw(pose, buffers, light, inner, thigh, true, ALL, leg, FULL,
                        ps -> {
                            move(ps, 0, 12 * (1.0F - c), 0);
                            scaleAbout(ps, 0, 12, 0, 1 + 0.12F * (1 - c), 1.0F, 1 + 0.12F * (1 - c));
                        });
            }
        }

        // ---- hips ----
        if (s >= 46) {
            // Hips show only their own plate, rising 10 px and narrowing from 1.15 over 46–56.
            float k = CaseTimeline.easeOut(CaseTimeline.span(s, 46, 56));
            draw(pose, buffers, light, inner, in.body, true, HIPS, p[1], FULL, ps -> {
                move(ps, 0, 10 * (1.0F - k), 0);
                scaleAbout(ps, 0, 10, 0, 1 + 0.15F * (1 - k), 1.0F, 1 + 0.15F * (1 - k));
            });
        }

        // ---- frame: torso and arm shells plus the core ----
        if (s >= 62) {
            float[] f = frame(s, p);
            // Bare body box tinted grey, shrunk slightly about y = 6 px.
            draw(pose, buffers, light, outer, o.body, true, NONE, f,
                    FRAME, ps -> scaleAbout(ps, 0, 6, 0, 0.94F, 0.97F, 0.94F));
            // The core, drawn just in front of the frame.
            pose.pushPose();
            enter(pose, f);
            // 0.0625 is one px, so the core sits 0.15 px toward −z, the front.
            pose.translate(0, 0, -0.0625F * 0.15F);
            look.drawCore(pose, buffers, light, age, true);
            pose.popPose();

            // Over 84–92 the arm frames stretch from half to full height (`sy` 0.5 → 1, times
            // 0.98).
            float split = CaseTimeline.ease(CaseTimeline.span(s, 84, 92));
            for (boolean right : new boolean[]{true, false}) {
                float cx = right ? -1.0F : 1.0F;
                float sy = Mth.lerp(split, 0.5F, 1.0F);
                draw(pose, buffers, light, outer, right ? o.rightArm : o.leftArm, true, NONE,
                        armFrame(s, p, right), FRAME, ps ->
                                scaleAbout(ps, cx, -2, 0, 0.92F, sy * 0.98F, 0.92F));
            }
        }

        // ---- back: pack, back plate and belt swing in ----
        if (s >= 78) {
            float k = CaseTimeline.easeOut(CaseTimeline.span(s, 78, 90));
            // Squashed to half depth about the back surface while swinging in from 12 px down and
            // 7 px behind, over 78–90.
            float back = 2 + gB;
            draw(pose, buffers, light, outer, o.body, true, BACK, p[1], FULL, ps -> {
                move(ps, 0, 12 * (1.0F - k), 7 * (1.0F - k));
                scaleAbout(ps, 0, 6, back, 1 + 0.6F * (1 - k), 1.0F, 0.5F);
            });
        }

        // ---- shoulders: tilted out and oversized, snapping into place ----
        if (s >= 82) {
            // Each shoulder starts rolled 2.2 rad outward about its pivot (±3 px, −2 px) and 25%
            // oversized, snapping home over 82–92.
            float k = CaseTimeline.snap(CaseTimeline.span(s, 82, 92));
            for (boolean right : new boolean[]{true, false}) {
                float side = right ? -1.0F : 1.0F;
                draw(pose, buffers, light, outer, right ? o.rightArm : o.leftArm, false, SHOULDER,
                        p[right ? 2 : 3], FULL, ps -> {
                            rotAbout(ps, 3 * side, -2, 0, 0, 0, -side * 2.2F * (1.0F - k));
                            float g1 = 1 + 0.25F * (1.0F - k);
                            scaleAbout(ps, 3 * side, -2, 0, g1, g1, g1);
                        });
            }
        }

        // ---- sleeves: grow down the arm, then snap to full length ----
        if (s >= 86) {
            // Sleeves grow from 8% to 80% length over 86–100, then snap to full over 100–104,
            // scaled from the arm's top at y = −2 − gA.
            float sy = Mth.lerp(CaseTimeline.ease(CaseTimeline.span(s, 86, 100)), 0.08F, 0.8F);
            if (s >= 100) {
                sy = Mth.lerp(CaseTimeline.snap(CaseTimeline.span(s, 100, 104)), 0.8F, 1.0F);
            }
            float fy = sy;
            for (boolean right : new boolean[]{true, false}) {
                float cx = right ? -1.0F : 1.0F;
                draw(pose, buffers, light, outer, right ? o.rightArm : o.leftArm, true, SLEEVE,
                        p[right ? 2 : 3], FULL, ps -> scaleAbout(ps, cx, -2 - gA, 0, 1.0F, fy, 1.0F));
            }
        }

        // ---- gloves: rise onto the hands and shrink to fit ----
        if (s >= 100) {
            // Gloves rise 5 px and shrink from 1.35× about the wrist line y = 7 px over 100–104.
            float g = CaseTimeline.snap(CaseTimeline.span(s, 100, 104));
            for (boolean right : new boolean[]{true, false}) {
                float cx = right ? -1.0F : 1.0F;
                draw(pose, buffers, light, outer, right ? o.rightArm : o.leftArm, false, GLOVE,
                        p[right ? 2 : 3], FULL, ps -> {
                            move(ps, 0, 5 * (1.0F - g), 0);
                            float k1 = 1 + 0.35F * (1.0F - g);
                            scaleAbout(ps, cx, 7, 0, k1, k1, k1);
                        });
            }
        }

        // ---- chest: swings shut from the top edge ----
        if (s >= 104) {
            float k = CaseTimeline.easeOut(CaseTimeline.span(s, 104, 112));
            // The front surface of the inflated chest.
            float front = -2 - gB;
            draw(pose, buffers, light, outer, o.body, true, CHEST, p[1], FULL, ps -> {
                // The chest hinges on the top front edge at -gB in y and swings 1.6 rad open
                // to shut.
                rotAbout(ps, 0, -gB, front, -1.6F * (1.0F - k), 0, 0);
                scaleAbout(ps, 0, 6, front, 1.0F, 1.0F, 0.5F);
            });
        }

        // ---- helmet: grows up from the neck, then the mask closes ----
        if (s >= 112) {
            // Over 112–122 the helmet grows up from 10% to full height and from 1.12× to true
            // width, pivoting at y = 0.5 px.
            float k = CaseTimeline.easeOut(CaseTimeline.span(s, 112, 122));
            float wide = Mth.lerp(k, 1.12F, 1.0F);
            float tall = Mth.lerp(k, 0.1F, 1.0F);
            Consumer<PoseStack> rise = ps -> scaleAbout(ps, 0, 0.5F, 0, wide, tall, wide);
            draw(pose, buffers, light, outer, o.head, true, HELMET, p[0], FULL, rise);
            draw(pose, buffers, light, outer, o.hat, true, NONE, p[0], FULL, rise);
            if (s >= 116) {
                // `m` only starts moving at 124, so from 116 to 124 the mask is drawn fully open.
                float m = CaseTimeline.snap(CaseTimeline.span(s, 124, 130));
                float hz = FaceplatePose.hingeZ(gH);
                if (look.segmented()) {
                    // Retractable faceplate, posed by its own rig.
                    FaceplatePose.pose(o.head, 1.0F - CaseTimeline.span(s, 124, 130), gH,
                            look.faceInflation() + 0.12F);
                    draw(pose, buffers, light, outer, o.head, false, MASK, p[0], FULL, rise);
                } else {
                    // Fixed mask: swings down about its hinge.
                    FaceplatePose.seat(o.head, m >= 1.0F);
                    draw(pose, buffers, light, outer, o.head, false, MASK, p[0], FULL,
                            ps -> {
                                rise.accept(ps);
                                // The mask starts 1.9 rad open about a hinge at y = −8 px and z =
                                // `hz`.
                                rotAbout(ps, 0, -8, hz, -1.9F * (1.0F - m), 0, 0);
                            });
                }
            }
            if (s < 130 && skin != null) {
                // The player's face, shown until the mask has closed.
                float top = 0.5F + (-8.5F - gH) * tall;
                pose.pushPose();
                enter(pose, p[0]);
                // The face's x offset grows with the helmet's width, and the face is drawn until s
                // = 130.
                FaceplatePose.drawFace(pose, buffers, light, skin, (4 + gH) * wide - 4, top, 0);
                pose.popPose();
            }
        }
    }

    // ---- posing primitives: model px → metres ----

    private static void enter(PoseStack pose, float[] limb) {
        // Limb position is given in px; rotation is applied Z then Y then X, taking limb[5],
        // limb[4], limb[3], and is skipped when all three are zero.
        pose.translate(limb[0] * PX, limb[1] * PX, limb[2] * PX);
        if (limb[3] != 0.0F || limb[4] != 0.0F || limb[5] != 0.0F) {
            pose.mulPose(new Quaternionf().rotationZYX(limb[5], limb[4], limb[3]));
        }
    }

    private static void draw(PoseStack pose, MultiBufferSource buffers, int light,
                             ResourceLocation tex, ModelPart part, boolean box,
                             Set<String> plates, float[] limb, int colour,
                             java.util.function.Consumer<PoseStack> local) {
        // The cached parts are shared between draws, so visibility and pose are set on every call.
        // When `box` is false, `skipDraw` hides the part's own box while child plates still
        // render.
        part.visible = true;
        part.skipDraw = !box;
        for (SuitBaseModel.Part plate : SuitBaseModel.Part.values()) {
            if (part.hasChild(plate.id)) {
                // A plate is shown only if the set is null or names it; plates the part lacks are
                // skipped.
                part.getChild(plate.id).visible = plates == null || plates.contains(plate.id);
            }
        }
        // Clears any pose left on the part, so only `limb` and the local transform place it.
        part.x = part.y = part.z = 0.0F;
        part.xRot = part.yRot = part.zRot = 0.0F;

        pose.pushPose();
        enter(pose, limb);
        // The local transform is applied inside the limb's frame, in px around the limb's origin.
        if (local != null) local.accept(pose);
        // Cutout, no-cull armour render type with the colour multiplied in, ARGB.
        part.render(pose, buffers.getBuffer(RenderType.armorCutoutNoCull(tex)),
                light, OverlayTexture.NO_OVERLAY, colour);
        pose.popPose();
    }

    // Caller's ps-local px (model units) → metres.
    private static void move(PoseStack ps, float x, float y, float z) {
        // Caller's px offsets are converted to metres at the current pose.
        ps.translate(x * PX, y * PX, z * PX);
    }

    private static void scaleAbout(PoseStack ps, float ax, float ay, float az,
                                   float sx, float sy, float sz) {
        // Moving to the pivot, scaling and moving back keeps the pivot point fixed.
        ps.translate(ax * PX, ay * PX, az * PX);
        ps.scale(sx, sy, sz);
        ps.translate(-ax * PX, -ay * PX, -az * PX);
    }

    private static void rotAbout(PoseStack ps, float ax, float ay, float az,
                                 float rx, float ry, float rz) {
        ps.translate(ax * PX, ay * PX, az * PX);
        // Same pivot pattern; angles in radians, with rz, ry, rx passed in ZYX order.
        ps.mulPose(new Quaternionf().rotationZYX(rz, ry, rx));
        ps.translate(-ax * PX, -ay * PX, -az * PX);
    }
}
