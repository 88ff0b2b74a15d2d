package com.melmelix.rider.passive.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.rider.moves.client.HellfireFx;
import com.melmelix.rider.moves.client.RiderMoveClient;
import com.melmelix.rider.passive.RiderJump;
import com.melmelix.rider.zarathos.ZarathosPalette;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * The rider's air jump — client side.
 *
 * <p>Pressing jump while airborne (once per airborne spell) applies the
 * second jump locally, spawns a fire ring at the player's feet and tells the
 * server. Rings relayed for other riders are drawn the same way, coloured by
 * the caster's form, through the deferred glow pass.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class RiderJumpClient {

    /** Disc texture, a horizontal strip of animation frames. */
    private static final ResourceLocation TEX = MelmeLixMod.id(
            "textures/entity/rider/fx/jump_ring.png");
    private static final int FRAMES = 8;
    private static final int MAX = 32;
    /** Full width in blocks. */
    private static final float SIZE = 2.2f;

    private record Ring(Vec3 at, long born, boolean angel) {}

    private static final List<Ring> RINGS = new ArrayList<>();
    private static boolean hooked;
    private static boolean jumpWas;
    private static boolean groundWas = true;
    private static boolean spent;

    private static int tick;
    private static int lastPress = -1000;

    /**
     * Ticks after the previous press during which a press from a player who
     * may fly is treated as a creative flight toggle rather than a jump.
     */
    private static final int FLY_TOGGLE_TICKS = 7;

    private RiderJumpClient() {}

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) { RINGS.clear(); return; }

        if (!hooked) {
            hooked = true;
            HellfireFx.onFrame(RiderJumpClient::frame);
            // Relayed rings cast by other riders. Our own come back from the
            // server as well, so drop those — the local one already spawned.
            RiderMoveClient.onFx(160, e -> {
                Minecraft m = Minecraft.getInstance();
                if (m.player != null && e.entity() == m.player.getId()) return;
                Entity caster = m.level == null ? null : m.level.getEntity(e.entity());
                add(new Vec3(e.ax(), e.ay(), e.az()), ZarathosPalette.on(caster));
            });
        }

        if (mc.isPaused()) return;

        long now = mc.level.getGameTime();
        // Rings leave once their eight frames and one more tick have passed. A ring born more than
        // 40 ticks in the future means the world's game time went backwards, so it is dropped too.
        RINGS.removeIf(r -> now - r.born() > FRAMES + 1 || now < r.born() - 40);

        tick++;

        // Water, ladders and riding count as ground, so they restore the air jump just as landing
        // does.
        boolean ground = p.onGround() || p.isInWater() || p.onClimbable()
                || p.isPassenger();
        if (ground) spent = false;

        boolean jump = mc.screen == null && mc.options.keyJump.isDown();
        boolean pressed = jump && !jumpWas;
        jumpWas = jump;
        // The interval is taken before lastPress moves, so it measures from the previous press and
        // not this one.
        int since = tick - lastPress;
        if (pressed) lastPress = tick;

        // The ground state of the previous tick, read before it is overwritten. It keeps the press
        // that lifts off the ground from counting as the air jump.
        boolean wasAirborne = !groundWas;
        groundWas = ground;

        // A quick second press from a player who may fly is the creative
        // flight toggle, not a jump.
        boolean creativeToggle = p.getAbilities().mayfly
                && since <= FLY_TOGGLE_TICKS;

        // Only a fresh press that comes after the player was already airborne
        // on the previous tick counts, and only once per airborne spell.
        if (!pressed || !wasAirborne || ground || spent || creativeToggle
                || p.tickCount < 20 || p.input == null) return;
        if (!RiderJump.able(p)) return;
        // Set before anything else can return, so a single airborne spell can never spend the jump
        // twice.
        spent = true;

        // Apply the jump ourselves: set the vertical speed to a jump's and add
        // a small horizontal shove in the input direction.
        Vec3 v = p.getDeltaMovement();
        float yaw = p.getYRot() * (float) (Math.PI / 180.0);
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        // Rotate the movement input into world space.
        double ix = fx * p.input.forwardImpulse + fz * p.input.leftImpulse;
        double iz = fz * p.input.forwardImpulse - fx * p.input.leftImpulse;
        double il = Math.sqrt(ix * ix + iz * iz);
        double hx = v.x, hz = v.z;
        if (il > 1.0e-3) {
            double h0 = Math.sqrt(hx * hx + hz * hz);
            hx += 0.12 * (ix / il);
            hz += 0.12 * (iz / il);
            // Cap at the pre-shove speed, but never below 0.55.
            double cap = Math.max(h0, 0.55);
            double h1 = Math.sqrt(hx * hx + hz * hz);
            if (h1 > cap) { hx *= cap / h1; hz *= cap / h1; }
        }
        double js = jumpSpeed(p);
        p.setDeltaMovement(hx, js * 1.0, hz);
        // The fall distance is cleared so that damage on landing counts only from the air jump
        // onward.
        p.resetFallDistance();

        add(p.position(), ZarathosPalette.on(p));
        PacketDistributor.sendToServer(new RiderJump.JumpPayload());
    }

    /** Vanilla's jump speed including the Jump Boost potion it adds per level. */
    private static double jumpSpeed(LocalPlayer p) {
        double v = p.getAttributeValue(Attributes.JUMP_STRENGTH);
        if (p.hasEffect(MobEffects.JUMP)) {
            v += 0.1 * (p.getEffect(MobEffects.JUMP).getAmplifier() + 1);
        }
        return v;
    }

    private static void add(Vec3 at, boolean angel) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // When the list holds 32 rings, the oldest is removed before the new one is added.
        if (RINGS.size() >= MAX) RINGS.remove(0);
        RINGS.add(new Ring(at, mc.level.getGameTime(), angel));
    }

    // ── frame hook ────────────────────────────────────────────────────────

    private static void frame(float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || RINGS.isEmpty() || !LateGlow.deferring()) return;

        // The rings are copied because the deferred pass runs later, and the tick handler may
        // change the list before then.
        List<Ring> all = new ArrayList<>(RINGS);
        long gt = mc.level.getGameTime();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        boolean emissive = LateGlow.emissive();

        LateGlow.defer((pose, buffers) -> {
            // There are two passes, one for each palette, so every texture and render type is
            // ended in a single batch.
            for (int pal = 0; pal < 2; pal++) {
                boolean ang = pal == 1;
                ResourceLocation tex = ZarathosTex.of(ang, TEX);
                RenderType type = emissive
                        ? RenderType.entityTranslucentEmissive(tex)
                        : ModRenderTypes.glowDecal(tex);
                VertexConsumer vc = null;
                PoseStack.Pose last = pose.last();
                Matrix4f m = last.pose();
                for (Ring r : all) {
                    if (r.angel() != ang) continue;
                    float age = (gt - r.born()) + partial;
                    if (age < 0 || age >= FRAMES) continue;
                    // The buffer is fetched only when a ring actually draws, so a palette with no
                    // live rings opens no batch.
                    if (vc == null) vc = buffers.getBuffer(type);

                    int f = Mth.clamp((int) age, 0, FRAMES - 1);
                    float u0 = f / (float) FRAMES;
                    float u1 = (f + 1) / (float) FRAMES;

                    // The last frame fades out over one tick. With age 7.25, k is 0.75.
                    float k = (age < FRAMES - 1) ? 1.0f : 1.0f - (age - (FRAMES - 1));
                    // An emissive type fades through alpha. The decal type fades by darkening its
                    // colour instead.
                    float[] c = emissive ? new float[]{1, 1, 1, k} : new float[]{k, k, k, 1};

                    float h = SIZE * 0.5f;
                    float x = (float) (r.at().x - cam.x);
                    float y = (float) (r.at().y - cam.y) + 0.04f; // leave the floor, not clip it
                    float z = (float) (r.at().z - cam.z);

                    // Flat on the ground: an XZ square at constant Y.
                    vertex(vc, last, m, x - h, y, z - h, u0, 0, c);
                    vertex(vc, last, m, x - h, y, z + h, u0, 1, c);
                    vertex(vc, last, m, x + h, y, z + h, u1, 1, c);
                    vertex(vc, last, m, x + h, y, z - h, u1, 0, c);
                }
                if (vc != null) buffers.endBatch(type);
            }
        });
    }

    private static void vertex(VertexConsumer vc,
                               PoseStack.Pose last, Matrix4f m,
                               float x, float y, float z, float u, float v, float[] c) {
        vc.addVertex(m, x, y, z).setColor(c[0], c[1], c[2], c[3])
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0)
                .setNormal(last, 0, 1, 0);
    }
}
