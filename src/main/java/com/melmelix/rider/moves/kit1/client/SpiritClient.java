/*
 * Drives the client side of the Spirit Unleashed move: a pose clip, a head-drive hook, per-tick
 * particles and a glowing render layer. Two sources feed all of them: the running move from
 * RiderMoveClient.active, whose ticks time the clip, and the status timer from
 * RiderStatus.ticks(player, 1). glow() blends these two sources into one strength, which both
 * Layer and glowing() read. setup() must run to hook the clip, head drive, tick listener and end
 * listener; addLayers is reached through the mod event bus instead.
 */
package com.melmelix.rider.moves.kit1.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.client.RiderPose;
import com.melmelix.rider.moves.RiderStatus;
import com.melmelix.rider.moves.client.HellfireFx;
import com.melmelix.rider.moves.client.RiderHeadDrive;
import com.melmelix.rider.moves.client.RiderMoveClient;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SpiritClient {
    public static final ResourceLocation SEAMS = MelmeLixMod.id("textures/models/armor/biker_hellfire.png");

    private SpiritClient() {}

    public static void setup() {
        RiderPose.clip(GemAbility.SPIRIT_UNLEASHED, new Clip());
        RiderHeadDrive.add(SpiritClient::head);
        NeoForge.EVENT_BUS.addListener(SpiritClient::tick);
        // Runs when the move changes; a null now means the move ended, and only the local player's
        // entry is dropped.
        RiderMoveClient.listen(GemAbility.SPIRIT_UNLEASHED, (e, prev, now) -> {
            if (now == null && e == Minecraft.getInstance().player) {
                GLOW.remove(e.getId());
            }
        });
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void addLayers(net.neoforged.neoforge.client.event.EntityRenderersEvent.AddLayers event) {
        // Adds the layer to every player skin renderer the event offers; the instanceof check
        // skips any renderer that is not a PlayerRenderer.
        for (PlayerSkin.Model m : event.getSkins()) {
            if (event.getSkin(m) instanceof PlayerRenderer r) {
                r.addLayer(new Layer(r));
            }
        }
    }

    // --- the clip ---
    //
    //   0-13   GATHER   arms sweep wide, chest out, head back.
    //  11-22   ERUPT    arms thrown out, torso snaps forward, head drops.
    //  16+     MENACE   settle into a lean with the guard up, breathing.
    private static final class Clip implements RiderPose.Clip {
        @Override public float fadeOut() { return 0.3f; }
        /**
         * The clip roots the player only on foot, before it has ended and before tick 22, which
         * covers the gather and erupt phases.
         */
        @Override public boolean roots(RiderPose.Ctx c) { return !c.mounted && !c.ended && c.ticks < 22f; }

        @Override
        public void pose(float[] a, RiderPose.Ctx c) {
            float t = c.ticks;
            // Phase weights overlap rather than switch. At t=12, gather is 1 × (1 − 0.5) = 0.5
            // while erupt is about 0.26, so the two blend.
            float gather  = RiderClipMath.smooth(0f, 8f, t) * (1f - RiderClipMath.smooth(11f, 13f, t));
            float erupt   = RiderClipMath.smooth(11f, 14f, t) * (1f - RiderClipMath.smooth(16f, 22f, t));
            float menace  = RiderClipMath.smooth(16f, 23f, t);
            // Uses c.age rather than c.ticks, so the sway keeps running after the clip's timeline
            // settles.
            float heaving = Mth.sin(c.age * 0.3f); // breathing sway
            float walk    = c.mounted ? 0.5f : 1f; // half the lean while mounted

            // The guard: brace stance, on foot only.
            if (!c.mounted) {
                // Braces by the strongest phase weight, so the stance holds through the hand-offs
                // between phases. Slots 15 and 12 then open a little further in the menace.
                RiderClipMath.brace(a, Math.max(gather, Math.max(erupt, menace)));
                a[15] -= 0.08f * menace;
                a[12] += 0.08f * menace;
            }

            // Hip lean back in the gather, snapped forward by the erupt,
            // then a lean back again in the menace.
            float lean = walk * (0.32f * gather - 0.30f * erupt + (0.16f + 0.02f * heaving) * menace);
            // With keepEyes 0.4 the head takes back 40% of the lean; the next line then adds its
            // own pitch for each phase.
            RiderClipMath.hipLean(a, lean, 0.4f);
            a[0] += 0.4f * gather - 0.55f * erupt + 0.12f * menace;

            // Arms: sweep wide (gather), thrown out (erupt), then settle into
            // the guard. Mirrored for the left arm. Applied mounted too.
            float xR = -0.95f * gather - 0.50f * erupt - (0.38f + 0.03f * heaving) * menace;
            float yR =  0.55f * gather + 0f * erupt - 0.20f * menace;
            float zR = -0.15f * gather + 1.65f * erupt + (0.62f + 0.04f * heaving) * menace;
            // The arms are pulled toward the pose by the largest weight. At t=0 every weight is 0
            // and the arms are left untouched; from t=23 menace is 1 and the guard is held fully.
            float w = Math.max(gather, Math.max(erupt, menace));
            RiderClipMath.arm(a, true, xR, yR, zR, w);
            // The left arm mirrors the right by negating y and z, keeping x.
            RiderClipMath.arm(a, false, xR, -yR, -zR, w);
        }
    }

    /**
     * Scales the head drive by k, the larger of a clip-timed curve and a status-timer curve, then
     * adds a burst around the erupt.
     */
    private static void head(AbstractClientPlayer player, float partial, RiderHeadDrive.Drive drive) {
        RiderMoveClient.Active a = RiderMoveClient.active(player);
        float k = 1f;
        if (a != null && a.ability() == GemAbility.SPIRIT_UNLEASHED) {
            float t = a.ticks(partial);
            // Traced: at t=12 this gives 1 + 0.5 + 1.1 × 0.5 = 2.05. It peaks at 2.6 around t=13
            // and eases back to 2.05 by t=26 as the last factor halves the spike.
            k = 1f + 0.5f * RiderClipMath.smooth(0f, 12f, t)                     // gather build-up
                    + 1.1f * RiderClipMath.smooth(11f, 13f, t)                   // erupt spike
                    * (1f - 0.5f * RiderClipMath.smooth(14f, 26f, t));
        }
        // While the status runs, its boost ramps in over 15 ticks. At held ≥ 15, k is at least
        // about 1.75 ± 0.1.
        int held = RiderStatus.ticks(player, 1);
        if (held > 0) {
            float t = player.tickCount + partial;
            k = Math.max(k, 1f + (0.75f + 0.1f * Mth.sin(t * 0.4f)) * Mth.clamp(held / 15f, 0f, 1f));
        }
        // Multiplies rather than assigns, so other drives' intensity is kept.
        drive.intensity *= k;
        // A short burst peaking around the erupt.
        if (a != null && a.ability() == GemAbility.SPIRIT_UNLEASHED) {
            // A Gaussian centred on tick 13.5: w=0 gives 1, and t=16.7 gives exp(−1) ≈ 0.37.
            float w = (a.ticks(partial) - 13.5f) / 3.2f;
            drive.burst = Math.max(drive.burst, (float) Math.exp(-w * w));
        }
    }

    // --- the burn ---

    private static final java.util.Map<Integer, float[]> GLOW = new java.util.HashMap<>();
    /**
     * Shared random source for particle positions and velocities in tick.
     */
    private static final net.minecraft.util.RandomSource RND = net.minecraft.util.RandomSource.create();

    /** 0..1 overlay glow strength: status timer or the clip's fade-in, with a flicker. */
    static float glow(Player player, float partial) {
        // The status timer wins over the clip. Once the status is set, the glow follows held/15,
        // which fades it over its last 15 ticks.
        int held = RiderStatus.ticks(player, 1);
        RiderMoveClient.Active a = RiderMoveClient.active(player);
        float k;
        if (held > 0) k = Mth.clamp(held / 15f, 0f, 1f);
        else if (a != null && a.ability() == GemAbility.SPIRIT_UNLEASHED)
            k = RiderClipMath.smooth(8f, 12f, a.ticks(partial));
        else return 0f;
        float t = player.tickCount + partial;
        // The flicker factor stays between 0.44 and 1.0, so the result never exceeds k.
        return k * (0.72f + 0.18f * Mth.sin(t * 0.35f) + 0.1f * Mth.sin(t * 0.83f + 1f));
    }

    public static boolean glowing(Player player) { return glow(player, 1f) > 0.01f; }

    public static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        public Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buf, int light, AbstractClientPlayer player,
                           float limbSwing, float limbSwingAmount, float partial, float age, float yaw, float pitch) {
            // Draws nothing on invisible players or during a shader shadow pass.
            if (player.isInvisible() || ShaderCompat.shadowPass()) return;
            float g = glow(player, partial);
            if (g <= 0.01f) return;
            // Glow becomes an opaque grey tint; for example, g=0.5 gives v=127 and 0xff7f7f7f.
            int v = Mth.clamp((int) (g * 255f), 0, 255);
            int rgba = 0xff000000 | (v << 16) | (v << 8) | v;

            PlayerModel<AbstractClientPlayer> skin = getParentModel();
            // The head and hat visibility is saved and restored in finally, so the parent model is
            // left unchanged for later layers even if rendering throws.
            boolean head = skin.head.visible, hat = skin.hat.visible;
            skin.head.visible = false; skin.hat.visible = false; // body only, head and hat stay dark
            try {
                skin.renderToBuffer(pose, buf.getBuffer(RenderType.eyes(ZarathosTex.cur(HellfireFx.CRACKS))),
                        15728880, OverlayTexture.NO_OVERLAY, rgba);
            } finally { skin.head.visible = head; skin.hat.visible = hat; }

            // Biker armour pieces get the same glow through their seam texture.
            for (net.minecraft.world.entity.EquipmentSlot slot : new net.minecraft.world.entity.EquipmentSlot[]{
                    net.minecraft.world.entity.EquipmentSlot.CHEST,
                    net.minecraft.world.entity.EquipmentSlot.LEGS,
                    net.minecraft.world.entity.EquipmentSlot.FEET}) {
                net.minecraft.world.item.ItemStack worn = player.getItemBySlot(slot);
                // Only biker armour pieces get the seam glow; other items are skipped.
                if (!(worn.getItem() instanceof com.melmelix.rider.armor.RiderArmor.BikerArmorItem)) continue;
                Object m = com.melmelix.rider.armor.client.RiderArmorClient.model(slot, !com.melmelix.ironman.suit.client.SuitOverlays.skinHiddenUnder(player, slot));
                HumanoidModel<AbstractClientPlayer> armour = (HumanoidModel<AbstractClientPlayer>) m;
                // Copies the skin model's pose so the armour overlay follows the animation.
                skin.copyPropertiesTo(armour);
                armour.setAllVisible(false);
                // CHEST shows the body and arms, LEGS shows the body and legs, and FEET shows the
                // legs only.
                armour.body.visible = slot != net.minecraft.world.entity.EquipmentSlot.FEET;
                armour.rightArm.visible = armour.leftArm.visible = slot == net.minecraft.world.entity.EquipmentSlot.CHEST;
                armour.rightLeg.visible = armour.leftLeg.visible = slot != net.minecraft.world.entity.EquipmentSlot.CHEST;
                armour.renderToBuffer(pose, buf.getBuffer(RenderType.eyes(ZarathosTex.cur(SEAMS)) ),
                        15728880, OverlayTexture.NO_OVERLAY, rgba);
            }
        }
    }

    /**
     * Runs each client tick for every loaded player, skipping work with no level or while paused.
     */
    private static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        for (Player p : mc.level.players()) {
            RiderMoveClient.Active a = RiderMoveClient.active(p);
            boolean rush = a != null && a.ability() == GemAbility.SPIRIT_UNLEASHED;
            // Palette before any emit: sparks/embers read it on each emit call.
            HellfireFx.palette(RiderStatus.active(p, 1));
            // Embers circle in toward the chest while the gather builds.
            if (rush && a.ticks(1f) < 12f) {
                // Embers start on a circle of radius 1.3 turning 0.7 rad per tick, at a height of
                // 0.2 to 1.6. Their velocity is 8% of the vector to a point 1.4 above the feet.
                double ga = p.tickCount * 0.7;
                Vec3 at = p.position().add(Math.cos(ga) * 1.3, 0.2 + RND.nextDouble() * 1.4, Math.sin(ga) * 1.3);
                HellfireFx.embers(at, p.position().add(0, 1.4, 0).subtract(at).scale(0.08), 1);
            }
            // Head fire erupts, with a camera shake for the local player.
            if (rush && Math.abs(a.ticks(1f) - 12f) < 0.5f) {
                com.melmelix.rider.client.HeadFire.erupt(p);
                if (p == mc.player) com.melmelix.rider.moves.client.RiderShake.add(0.45f, 10);
            }
            // Sparks and rising embers follow only for players whose status is active.
            if (!RiderStatus.active(p, 1)) continue;
            if (p.tickCount % 2 == 0) {
                float yr = p.yBodyRot * ((float) Math.PI / 180f);
                double sx = Math.cos(yr) * 0.38, sz = Math.sin(yr) * 0.38;
                boolean right = RND.nextBoolean();
                // Every second tick a spark rises from a point 0.38 to a random side of the body's
                // facing, at height 1.35 to 1.5.
                Vec3 sh = p.position().add(right ? -sx : sx, 1.35 + RND.nextDouble() * 0.15, right ? -sz : sz);
                HellfireFx.spark(sh, new Vec3(RND.nextGaussian() * 0.01, 0.06, RND.nextGaussian() * 0.01),
                        0.3f + RND.nextFloat() * 0.15f, 8);
            }
            // Every fourth tick one ember rises from a height of 0.6 to 1.6.
            if (p.tickCount % 4 == 0)
                HellfireFx.embers(p.position().add(0, 0.6 + RND.nextDouble(), 0), new Vec3(0, 0.05, 0), 1);
        }
        // Resets the palette after the loop, so later emitters are not left on the last player's
        // setting.
        HellfireFx.palette(false);
    }
}
