/*
 * Sets up the client side of the hellfire flashback story: entity renderers, model layers, a GUI
 * overlay drawn above all others, and three hooks that the story entities and the hellfire effects
 * call back into. At client setup, the particle budget, the per-prop tick and the per-frame flame
 * pass are installed. propTick runs on each prop's client tick, records the prop in a weak-keyed
 * set and its last state in a weak-keyed map, and spawns particles that depend on the prop's
 * state. flames reads the same set every frame to draw flames around ring props, so a prop only
 * gets flames after propTick has seen it at least once.
 */
package com.melmelix.flashback.hellfire.story.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.flashback.hellfire.story.HfLuciferEntity;
import com.melmelix.flashback.hellfire.story.StagePropEntity;
import com.melmelix.flashback.hellfire.story.StoryRegistry;
import com.melmelix.rider.moves.client.HellfireFx;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import org.joml.Vector3f;

/** Flashback client wiring: entity renderers, the devil-face overlay, and the
 *  stage-prop visuals. The hellfire-logic hooks here are interface seams —
 *  HfLuciferEntity.budget and StagePropEntity.StageFx — installed by setup(). */
public final class StoryClient {
    private StoryClient() {
    }

    /**
     * Mod-bus subscriber loaded only on the client; each method handles one registration event.
     */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // Dad and medic share one renderer class, which picks the texture per entity.
            event.registerEntityRenderer(StoryRegistry.DAD.get(), StoryHumanRenderer::new);
            event.registerEntityRenderer(StoryRegistry.MEDIC.get(), StoryHumanRenderer::new);
            event.registerEntityRenderer(StoryRegistry.LUCIFER.get(), HfLuciferRenderer::new);
            event.registerEntityRenderer(StoryRegistry.PROP.get(), StagePropRenderer::new);
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            event.registerLayerDefinition(HfLuciferModel.LAYER, HfLuciferModel::createLayer);
            event.registerLayerDefinition(HfDisguiseModel.LAYER, HfDisguiseModel::createLayer);
        }

        @SubscribeEvent
        public static void gui(RegisterGuiLayersEvent event) {
            // registerAboveAll puts the devil-face overlay above every other registered GUI layer.
            event.registerAboveAll(
                    MelmeLixMod.id("hf_devil_face"),
                    new DevilFace()
            );
        }

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // The entity receives LowPerf's particle-count scaler, the same one used as loop
            // bounds in propTick.
            HfLuciferEntity.budget = LowPerf::particles;
            // Props install their client FX tick, and the ring flames join the
            // per-frame pass of HellfireFx.
            StagePropEntity.StageFx.fx = StoryClient::propTick;
            HellfireFx.onFrame(StoryClient::flames);
        }
    }

    /**
     * Filled by propTick and read by flames; nothing removes entries explicitly, because weak keys
     * let an entity drop out once it is collected, and flames also skips removed props.
     */
    private static final Set<StagePropEntity> PROPS =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The state seen on each prop's previous visible tick, used to detect the first tick of a new
     * state.
     */
    private static final java.util.Map<StagePropEntity, Integer> LAST_STATE = new WeakHashMap<>();

    /** Per-prop particle FX, ticked from the prop's client tick. */
    static void propTick(StagePropEntity prop) {
        // Registration comes before the distance and frozen early returns, so the flame pass still
        // sees props that are far away or frozen.
        PROPS.add(prop);
        Minecraft mc = Minecraft.getInstance();
        // Squared distance avoids a square root: 160 blocks compares as 25600.
        if (mc.player == null || prop.distanceToSqr(mc.player) > 160.0 * 160.0) return;
        // Frozen props paint nothing.
        if (prop.frozen()) return;
        RandomSource random = prop.getRandom();
        int state = prop.state();
        // put returns the old value, so a single call both reads the previous state and stores the
        // new one.
        Integer previous = LAST_STATE.put(prop, state);
        // Comparing the Integer with an int unboxes it, so this is a numeric test. A state change
        // that happens while the prop is out of range or frozen shows up as began on its next
        // visible tick.
        boolean began = previous == null || previous != state;

        Vec3 at = prop.position();
        switch (prop.kind()) {
            case StagePropEntity.RING -> {
                float r = prop.width();
                // Embers rising from the ring in state 1.
                if (state == StagePropEntity.LIT && random.nextInt(LowPerf.on() ? 6 : 3) == 0) {
                    float a = random.nextFloat() * Mth.TWO_PI;
                    // The angle puts the ember on a circle of radius width in the x-y plane around
                    // the prop, with no z offset.
                    HellfireFx.embers(at.add(Mth.cos(a) * r, Mth.sin(a) * r, 0), new Vec3(0, 0.04, 0), 1);
                }
                // Lava drips for the first ticks of state 2.
                if (state == StagePropEntity.FALLING && prop.stateAge(0) < 18f) {
                    for (int i = 0; i < LowPerf.particles(4); i++) {
                        prop.level().addParticle(ParticleTypes.LAVA,
                                at.x + (random.nextDouble() - 0.5) * r * 2,
                                at.y - prop.height() * 0.5,
                                at.z + 0.8, 0, 0, 0);
                    }
                }
                // A thin smoke wisp afterward.
                if (state == StagePropEntity.DOWN && random.nextInt(LowPerf.on() ? 8 : 3) == 0) {
                    float a = random.nextFloat() * Mth.TWO_PI;
                    prop.level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                            at.x + Mth.cos(a) * r, at.y - prop.height() + 0.2,
                            at.z + 1.4 + Mth.sin(a) * r, 0, 0.03, 0);
                }
            }
            case StagePropEntity.PYRO -> {
                // A hellfire column fed with rising flame.
                Vec3 base = prop.position().add(0, -0.5, 0);
                if (state == StagePropEntity.LIT) {
                    // began limits the pillar and burst to the first tick of each LIT stretch,
                    // while the flame stream below runs every tick.
                    if (began) {
                        HellfireFx.pillar(base, 0.7f, 8.0f, 22, 1.0f);
                        HellfireFx.burst(base.add(0, 0.5, 0), new Vec3(0, 1.0, 0), 1.0f);
                    }
                    for (int i = 0; i < LowPerf.particles(5); i++) {
                        prop.level().addParticle(ParticleTypes.FLAME,
                                base.x + (random.nextDouble() - 0.5) * 0.6,
                                base.y + 0.4,
                                base.z + (random.nextDouble() - 0.5) * 0.6,
                                (random.nextDouble() - 0.5) * 0.05,
                                0.5 + random.nextDouble() * 0.3,
                                (random.nextDouble() - 0.5) * 0.05);
                    }
                }
            }
            // Other prop kinds get no per-tick particles.
            default -> {
            }
        }
    }

    /** Hellfire flames around the ring of every kind-0 prop in state 1 or 2,
     *  fading out over state 2. */
    static void flames(float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || PROPS.isEmpty()) return;
        // The pass loops over a copied array, so propTick adding props or weak entries clearing
        // during the pass cannot disturb it.
        for (StagePropEntity prop : PROPS.toArray(new StagePropEntity[0])) {
            // Props whose level differs from the current client level are skipped.
            if (prop == null || prop.isRemoved() || prop.level() != mc.level) continue;
            if (prop.kind() != StagePropEntity.RING) continue;
            int state = prop.state();
            if (state != StagePropEntity.LIT && state != StagePropEntity.FALLING) continue;

            // In FALLING the alpha fades linearly over 14 ticks. For example, at stateAge 7 it is
            // 0.95 × 0.5 = 0.475.
            float alpha = state == StagePropEntity.LIT
                    ? 0.95f
                    : 0.95f * (1.0f - Mth.clamp(prop.stateAge(partial) / 14.0f, 0.0f, 1.0f));
            // The fade drops below 0.03 once stateAge passes about 13.56, because 0.95 × (1 −
            // 13.56/14) ≈ 0.03.
            if (alpha < 0.03f) continue;

            float[] pose = StagePropRenderer.ringPose(prop, partial);
            float radius = prop.width();
            int count = LowPerf.on() ? 14 : 24;
            Vec3 origin = prop.getPosition(partial);
            // The negated yaw in radians rotates ring-local x and z about the vertical axis in the
            // two lines below.
            float yawH = -prop.getYRot() * Mth.DEG_TO_RAD;
            float cosH = Mth.cos(yawH);
            float sinH = Mth.sin(yawH);

            for (int i = 0; i < count; i++) {
                // Evenly spaced angles, so with 24 flames i = 6 gives π/2. The term adds 0.02 rad
                // on odd ticks, because % and * evaluate left to right.
                float t = Mth.TWO_PI * i / count
                        + prop.tickCount % 2 * 0.02f;
                // Ring basis from StagePropRenderer's shared ringPose, so the
                // flames sit on the rendered ring.
                Vector3f p = StagePropRenderer.ringPoint(radius + 0.06f, t, 0, 0, pose);
                double x = origin.x + p.x * cosH + p.z * sinH;
                double z = origin.z - p.x * sinH + p.z * cosH;
                // The scale swings between 0.6 and 1.1. Offsetting by i × 1.7 keeps neighbouring
                // flames out of phase.
                float scale = 0.85f + 0.25f * Mth.sin((prop.tickCount + partial) * 0.3f + i * 1.7f);
                HellfireFx.flame(new Vec3(x, origin.y + p.y - 0.15, z),
                        scale, alpha, i * 31 + prop.getId());
            }
        }
    }
}
