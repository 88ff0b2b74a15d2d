package com.melmelix.client;

import com.melmelix.storm.StormBoltEntity;
import com.melmelix.storm.StormBolts;
import com.melmelix.storm.StormbreakerItem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders a storm bolt as a jagged, forking lightning arc from the caster's hand
 * to the aim point; no sprite.
 */
public class StormBoltRenderer extends EntityRenderer<StormBoltEntity> {

    public StormBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(StormBoltEntity entity, Frustum frustum, double x, double y, double z) {
        return FxCull.visible(entity, frustum, x, y, z, 64.0, 256.0);
    }

    @Override
    public void render(StormBoltEntity bolt, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        Entity caster = bolt.caster();
        // A bolt without a caster has no start point, so nothing is drawn.
        if (caster == null) return;

        float age = bolt.tickCount + partial;       // smooth render-time age
        float life = bolt.life();                   // lifetime in ticks
        // fades out over the last 10 ticks
        float alpha = Mth.clamp((life - age) / 10.0F, 0.0F, 1.0F);
        if (alpha <= 0.0F) return;

        Vec3 pos = bolt.getPosition(partial);            // interpolated bolt position
        // Positions are made relative to the bolt because the pose is already translated to the
        // bolt's interpolated position.
        Vec3 from = hand(caster, partial).subtract(pos); // casting hand, relative to the bolt
        // Non-player casters aim at the bolt's own position, so the arc runs from the hand to the
        // bolt.
        Vec3 to = Vec3.ZERO;                              // aim point, relative to the bolt

        if (caster instanceof Player player) {
            Vec3 eye = player.getEyePosition(partial);
            to = StormBolts.aim(player, eye, player.getViewVector(partial)).point().subtract(pos);
        }
        // The lambda needs an effectively final copy of the aim point.
        final Vec3 aim = to;
        // Trunk from hand to aim point with helical strands, forks and sparks at both ends;
        // low-perf mode draws the trunk only.
        LateGlow.energy(pose, buffer, RenderType.lightning(), (m, vc) -> {
            final boolean low = LowPerf.on();
            LightningColours.Palette c = LightningColours.caster(caster);
            float thick = bolt.overcharged() ? 1.35F : 1.0F;   // overcharged bolts are heavier
            // Multiplying the entity id spreads the seeds apart, so neighbouring bolts get
            // different shapes.
            long id = bolt.getId() * 977L;
            if (low) {
                // Low perf: a single trunk whose shape changes every 8 ticks.
                int frame = (int) (age / 8.0F);
                // Seeding by id and frame keeps the shape fixed within a frame, so it does not
                // jitter on every render call.
                RandomSource r = RandomSource.create(id + frame * 131L);
                LightningDraw.bolt(m, vc, jag(r, from, aim, 0.35F, 0.7F), 0.11F * thick, alpha, c.core, c.halo);
                return;
            }
            // At 3 ticks per shape, age 7.5 gives frame 2 and mix 0.5, halfway between shapes 2
            // and 3.
            float speed = 3.0F;                                // ticks per trunk shape
            float fa = age / speed;
            int frame = (int) fa;
            float mix = fa - frame;
            // blend between consecutive shapes so the trunk morphs smoothly
            List<Vector3f> a = jag(RandomSource.create(id + frame * 131L), from, aim, 0.42F, 0.7F);
            List<Vector3f> b = jag(RandomSource.create(id + (frame + 1) * 131L), from, aim, 0.42F, 0.7F);
            List<Vector3f> main = lerp(a, b, mix);
            // Reseeded every half tick, so the brightness flickers faster than the trunk morphs.
            RandomSource fl = RandomSource.create(id + (long) (age * 2.0F) * 17L);
            float flick = 0.82F + 0.18F * fl.nextFloat();      // quick energy pulse
            LightningDraw.bolt(m, vc, main, 0.15F * thick, alpha * flick, c.core, c.halo);   // fat trunk
            for (int k = 1; k <= 2; k++) {                     // two strands around the trunk, each sometimes skipped
                // Strand seeds change every 2 ticks; each strand has a 20% chance of being skipped
                // for that window.
                RandomSource r = RandomSource.create(id + k * 7L + (long) (age / 2.0F) * 131L);
                if (r.nextFloat() < 0.2F) continue;
                List<Vector3f> side = twist(main, r, k, age, 0.45F);   // trunk-anchored helix
                LightningDraw.bolt(m, vc, side, 0.055F * thick, alpha * 0.85F, c.core, c.halo);
            }
            // random forks off the trunk, some with a sub-twig at the tip
            RandomSource fr = RandomSource.create(id + 991L + (long) (age / 2.0F) * 131L);
            // 3 to 5 fork attempts, each dropped with 30% chance.
            int forks = 3 + fr.nextInt(3);
            for (int i = 0; i < forks; i++) {
                if (fr.nextFloat() < 0.3F) continue;
                // The index is in 1..size-2, so forks never start at the hand or the aim point;
                // max guards against a bound of zero.
                int at = 1 + fr.nextInt(Math.max(1, main.size() - 2));
                Vector3f root = main.get(at);
                Vec3 base = new Vec3(root.x, root.y, root.z);
                Vec3 off = new Vec3(fr.nextGaussian(), fr.nextGaussian(), fr.nextGaussian()).normalize()
                        .scale(0.8 + fr.nextFloat() * 1.6);
                // The fork reuses fr, so the draws made here decide all later fork and twig
                // positions.
                List<Vector3f> fork = jag(fr, base, base.add(off), 0.25F, 0.5F);
                LightningDraw.bolt(m, vc, fork, 0.05F * thick, alpha * 0.8F, c.core, c.halo);
                if (fr.nextFloat() < 0.5F) {               // sub-twig at the fork's tip
                    Vector3f tip = fork.get(fork.size() - 1);
                    Vec3 t2 = new Vec3(tip.x, tip.y, tip.z);
                    Vec3 off2 = new Vec3(fr.nextGaussian(), fr.nextGaussian(), fr.nextGaussian()).normalize()
                            .scale(0.4 + fr.nextFloat() * 0.8);
                    LightningDraw.bolt(m, vc, jag(fr, t2, t2.add(off2), 0.15F, 0.4F), 0.03F * thick, alpha * 0.7F, c.core, c.halo);
                }
            }
            // sparks around the aim point
            RandomSource sp = RandomSource.create(id + 4421L + (long) (age / 2.0F) * 131L);
            // 6 to 9 sparks; y is scaled by 0.7 so the spray is flatter than it is tall.
            int sparks = 6 + sp.nextInt(4);
            for (int i = 0; i < sparks; i++) {
                Vec3 off = new Vec3(sp.nextGaussian(), sp.nextGaussian() * 0.7, sp.nextGaussian()).normalize()
                        .scale(0.3 + sp.nextFloat() * 0.9);
                LightningDraw.bolt(m, vc, jag(sp, aim, aim.add(off), 0.12F, 0.3F), 0.035F * thick, alpha * 0.9F, c.core, c.halo);
            }
            // small sparks at the hand
            RandomSource hb = RandomSource.create(id + 77L + (long) (age / 2.0F) * 131L);
            for (int i = 0; i < 3; i++) {
                Vec3 off = new Vec3(hb.nextGaussian(), hb.nextGaussian(), hb.nextGaussian()).normalize()
                        .scale(0.2 + hb.nextFloat() * 0.4);
                LightningDraw.bolt(m, vc, jag(hb, from, from.add(off), 0.08F, 0.3F), 0.03F * thick, alpha * 0.8F, c.core, c.halo);
            }
        });
    }

    /** Point-wise linear blend of two shapes, {@code t in [0,1]}. */
    private static List<Vector3f> lerp(List<Vector3f> a, List<Vector3f> b, float t) {
        List<Vector3f> out = new ArrayList<>(a.size());
        for (int i = 0; i < a.size(); i++) {
            Vector3f p = a.get(i);
            // Clamping the index allows b to be shorter than a; the result always has a's length.
            Vector3f q = b.get(Math.min(i, b.size() - 1));
            out.add(new Vector3f(Mth.lerp(t, p.x, q.x), Mth.lerp(t, p.y, q.y), Mth.lerp(t, p.z, q.z)));
        }
        return out;
    }

    /**
     * A helical strand wound around the trunk, tapering toward both ends, with its
     * phase driven by {@code age} and small random noise along the chain.
     */
    private static List<Vector3f> twist(List<Vector3f> main, RandomSource r, int k, float age, float radius) {
        List<Vector3f> out = new ArrayList<>(main.size());
        int n = main.size();
        for (int i = 0; i < n; i++) {
            Vector3f p = main.get(i);
            // Central difference gives the local trunk direction; at the ends it falls back to a
            // one-sided difference.
            Vector3f d = new Vector3f(main.get(Math.min(n - 1, i + 1))).sub(main.get(Math.max(0, i - 1)));
            // Two coinciding points give a zero direction, so up is used instead of normalizing a
            // zero vector.
            if (d.lengthSquared() < 1.0e-6F) d.set(0, 1, 0);
            d.normalize();
            // The helper axis is switched when the direction is near vertical, so the cross
            // product never degenerates.
            Vector3f u = new Vector3f(d).cross(Math.abs(d.y) > 0.9F ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0)).normalize();
            Vector3f v = new Vector3f(d).cross(u).normalize();
            float t = (float) i / Math.max(1, n - 1);
            // envelope: zero at the root, widest mid-span, back to zero just before the tip
            float ends = (float) Math.sin(Math.PI * Math.min(1.0, t * 1.1));
            // Strand 1 spins forward and strand 2 backward; k*2.1 offsets their start phases.
            float ph = t * 9.0F + age * 0.35F * (k == 1 ? 1.0F : -1.0F) + k * 2.1F;
            float rad = radius * ends;
            Vector3f q = new Vector3f(p)
                    .add(new Vector3f(u).mul(Mth.cos(ph) * rad))
                    .add(new Vector3f(v).mul(Mth.sin(ph) * rad));
            // The noise is scaled by the envelope too, so the strand stays pinned at both ends.
            q.add((float) r.nextGaussian() * 0.06F * ends, (float) r.nextGaussian() * 0.06F * ends, (float) r.nextGaussian() * 0.06F * ends);
            out.add(q);
        }
        return out;
    }

    /** Jagged polyline from {@code a} to {@code b} with random sideways offsets, largest mid-span. */
    private static List<Vector3f> jag(RandomSource r, Vec3 a, Vec3 b, float spread, float step) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        // At least 4 segments even for very short spans; e.g. length 7 at step 0.7 gives 10
        // segments, 11 points.
        int steps = Math.max(4, (int) (len / step));
        // The length is floored so a zero-length span does not divide by zero.
        Vec3 dir = d.scale(1.0 / Math.max(len, 1.0e-4));
        Vec3 u = dir.cross(Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 v = dir.cross(u).normalize();
        List<Vector3f> pts = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 p = a.add(d.scale(t));
            // End points stay exact so shapes join the hand, aim point and fork roots.
            if (i > 0 && i < steps) {
                // Spans shorter than 8 blocks get between half and the full spread; sin(pi*t)
                // peaks mid-span.
                double amp = spread * Math.sin(Math.PI * t) * (0.5 + 0.5 * Math.min(1.0, len / 8.0));
                p = p.add(u.scale(r.nextGaussian() * amp)).add(v.scale(r.nextGaussian() * amp));
            }
            pts.add(new Vector3f((float) p.x, (float) p.y, (float) p.z));
        }
        return pts;
    }

    /** The bolt's world origin: the casting hand (or eye if there's no living caster). */
    private static Vec3 hand(Entity caster, float partial) {
        Vec3 eye = caster.getEyePosition(partial);
        if (caster instanceof LivingEntity living) {
            // Use the hand holding the Stormbreaker, preferring the main hand.
            boolean mainSB = living.getMainHandItem().getItem() instanceof StormbreakerItem;
            // The offhand is used only when it alone holds the Stormbreaker; otherwise the main
            // arm.
            HumanoidArm arm = !mainSB
                    && living.getOffhandItem().getItem() instanceof StormbreakerItem
                    ? living.getMainArm().getOpposite() : living.getMainArm();
            float yaw = Mth.lerp(partial, living.yBodyRotO, living.yBodyRot) * Mth.DEG_TO_RAD;
            // Perpendicular to the body yaw in the horizontal plane, used as the sideways axis.
            Vec3 right = new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw));
            Vec3 side = arm == HumanoidArm.RIGHT ? right : right.scale(-1.0);
            Vec3 look = caster.getViewVector(partial);
            // In first person the start point is pushed further forward so it lands in front of
            // the camera.
            boolean firstPerson = caster == Minecraft.getInstance().getCameraEntity()
                    && Minecraft.getInstance().options.getCameraType().isFirstPerson();
            return eye.add(look.scale(firstPerson ? 0.8 : 0.5))
                    .add(side.scale(0.38))
                    .add(0.0, -0.45, 0.0);
        }
        return eye;
    }

    /** Unused for drawing: the bolt uses the lightning render type, which has no texture. */
    @Override
    public ResourceLocation getTextureLocation(StormBoltEntity entity) {
        return ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    }
}
