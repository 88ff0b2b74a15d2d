package com.melmelix.panther.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.client.BarMeters;
import com.melmelix.ironman.suit.client.SuitOverlays;
import com.melmelix.panther.Kinetic;
import com.melmelix.panther.Panther;
import com.melmelix.panther.PantherNet;
import com.melmelix.panther.PantherSenses;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.moves.agility.client.AgilityClient;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client glue: synced-state store, network/FX/senses wiring, the wall-climb driver, the body-model hiding
 * while suited, and the first-person arm. Shared data lives in {@link Panther}; the senses system in
 * {@code PantherSensesClient}, FX in {@code PantherFx}, the readout in {@code PantherHud}, the suit overlay in
 * {@code PantherSuitLayer}.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PantherClient {

    /** Wall-climb climb speed (blocks/tick) and the per-wall tick cap. */
    public static final double CLIMB_SPEED = 0.21;
    public static final int CLIMB_TICKS = 50;
    /** Ticks between climb updates sent to the server. */
    public static final int CLIMB_TELL = 8;

    private PantherClient() {}

    /** Synced state per player: {@code {charge, flags bitset}}. */
    private static final Map<Integer, float[]> SYNC = new HashMap<>();

    private static boolean registered;

    public static int flags(Player player) {
        float[] s = player == null ? null : SYNC.get(player.getId());
        // Flags travel as a float inside the same array as charge. The int cast is exact only for
        // values within float's 24-bit integer range.
        return s == null ? 0 : (int) s[1];
    }

    /** Synced charge — read by {@code Kinetic.clientCharge}. */
    static float charge(Player player) {
        float[] s = player == null ? null : SYNC.get(player.getId());
        return s == null ? 0f : s[0];
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        PantherNet.clientSync = p -> SYNC.put(p.entityId(), new float[] { p.charge(), p.flags() });
        PantherNet.clientMastery = PantherHud::mastery;
        PantherNet.clientFx = PantherFx::receive;
        PantherNet.clientTrail = PantherSensesClient::trail;
        Kinetic.clientCharge = PantherClient::charge;
        PantherSenses.clientOn = PantherSensesClient::on;
        // BarMeters.register runs through enqueueWork, so it happens on the main thread. The setup
        // event itself can fire off-thread.
        event.enqueueWork(() -> BarMeters.register(HeldAbilities.Kind.PANTHER,
                p -> Panther.worn(p) ? Math.min(1f, charge(p) / Math.max(1f, Kinetic.capacity(p) / 100f)) : -1f,
                0x9B5CFF));
    }

    /**
     * Add the suit overlay to every player model (default + slim). Also the one place the render, tick and
     * logout listeners register — guarded by a static flag so they are added only once.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new PantherSuitLayer(renderer));
            }
        }
        // AddLayers can fire again on resource reloads. The flag keeps the game-bus listeners from
        // stacking up.
        if (!registered) {
            registered = true;
            NeoForge.EVENT_BUS.addListener(EventPriority.LOW, PantherClient::onRenderPre);
            NeoForge.EVENT_BUS.addListener(EventPriority.LOW, PantherClient::onRenderPost);
            NeoForge.EVENT_BUS.addListener(EventPriority.LOW, PantherClient::onRenderArm);
            NeoForge.EVENT_BUS.addListener(PantherClient::onClientTick);
            NeoForge.EVENT_BUS.addListener(PantherClient::onLogout);
        }
    }

    /** The charge readout, placed just above the hotbar. */
    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, MelmeLixMod.id("panther_kinetic"), new PantherHud());
    }

    @SubscribeEvent
    public static void reloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> PantherSuitLayer.reload());
    }

    /**
     * Keyed by model identity, because each PlayerRenderer owns one model shared by every player
     * it draws. An entry lives only between a Pre and its Post.
     */
    private static final java.util.Map<PlayerModel<?>, boolean[]> SAVED = new java.util.IdentityHashMap<>();

    /**
     * While the suit is on, hide the skin's outer layers; once fully sealed, hide the whole body model so
     * the suit overlay stands in. Visibility is saved here and restored after the model render.
     */
    private static void onRenderPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        @SuppressWarnings("unchecked")
        PlayerModel<net.minecraft.client.player.AbstractClientPlayer> m =
                event.getRenderer().getModel();
        if (!Panther.worn(player)) {
            return;
        }
        float p = PantherSuitLayer.progress(player, event.getPartialTick());
        if (p <= 0f || SAVED.containsKey(m)) {
            return;
        }
        // Save all twelve flags before touching any, so onRenderPost restores what other code had
        // set rather than assuming all true. The containsKey guard above keeps a nested or
        // repeated Pre for the same model from overwriting the saved state with already-hidden
        // flags.
        SAVED.put(m, new boolean[] {
                m.head.visible, m.hat.visible, m.body.visible, m.jacket.visible,
                m.rightArm.visible, m.leftArm.visible, m.rightSleeve.visible, m.leftSleeve.visible,
                m.rightLeg.visible, m.leftLeg.visible, m.rightPants.visible, m.leftPants.visible });
        // always off while suiting: the second skin layers
        m.hat.visible = false;
        m.jacket.visible = false;
        m.rightSleeve.visible = false;
        m.leftSleeve.visible = false;
        m.rightPants.visible = false;
        m.leftPants.visible = false;
        // Progress between 0 and 1 means mid-seal: only the outer skin layers are hidden, and the
        // base body stays visible under the partial suit.
        if (p >= 1f) {
            m.head.visible = false;
            // fully sealed: the suit is the whole look, so the body only shows mid-seal
            m.body.visible = false;
            m.rightArm.visible = false;
            m.leftArm.visible = false;
            m.rightLeg.visible = false;
            m.leftLeg.visible = false;
        }
    }

    private static void onRenderPost(RenderPlayerEvent.Post event) {
        @SuppressWarnings("unchecked")
        PlayerModel<net.minecraft.client.player.AbstractClientPlayer> m =
                event.getRenderer().getModel();
        // Remove rather than get, so a Post without a matching Pre does nothing, and the next
        // frame saves fresh flags.
        boolean[] v = SAVED.remove(m);
        if (v == null) {
            return;
        }
        m.head.visible = v[0]; m.hat.visible = v[1]; m.body.visible = v[2]; m.jacket.visible = v[3];
        m.rightArm.visible = v[4]; m.leftArm.visible = v[5]; m.rightSleeve.visible = v[6]; m.leftSleeve.visible = v[7];
        m.rightLeg.visible = v[8]; m.leftLeg.visible = v[9]; m.rightPants.visible = v[10]; m.leftPants.visible = v[11];
    }

    /**
     * First-person arm for a fully suited player: {@link PantherSuitLayer#drawArm} draws it, and the vanilla
     * arm is canceled when it did. Skipped where Iron-Man's chest piece owns the arms.
     */
    private static void onRenderArm(RenderArmEvent event) {
        net.minecraft.client.player.AbstractClientPlayer player = event.getPlayer();
        // Respects an arm already canceled by an earlier listener. Registering at LOW priority
        // lets most other handlers decide first.
        if (event.isCanceled()
                || !PantherSuitLayer.fullySuited(player, 1f)
                || SuitOverlays.suitPiece(player, EquipmentSlot.CHEST)) {
            return;
        }
        if (Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player)
                instanceof PlayerRenderer r
                && PantherSuitLayer.drawArm(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(),
                    player, r.getModel(), event.getArm() == HumanoidArm.RIGHT)) {
            // Cancels only when drawArm reports it drew, so the vanilla arm is never lost without
            // a replacement.
            event.setCanceled(true);
        }
    }

    // ---- state upkeep / wall-climb (client) ----

    /** Wall-climb: remaining tick budget, ticks until the next server update, and whether a climb is on. */
    private static int climbLeft = CLIMB_TICKS;
    private static int climbTold;
    private static boolean climbing;

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // no local player or world: drop all synced state
        if (p == null || mc.level == null) {
            // Skips the clear when empty, so the idle main-menu tick does no work.
            if (!SYNC.isEmpty()) {
                SYNC.clear();
            }
            return;
        }
        if (mc.isPaused()) {
            // Pausing also skips the stale-id sweep, so synced state is kept while the menus are
            // open.
            return; // a frozen world must not sweep or climb underneath the menus
        }
        // drop synced state for entities that left our tracking
        if (p.tickCount % 100 == 0) {
            // The level is known to be non-null here, because the early return above covers the
            // null case.
            SYNC.keySet().removeIf(id -> mc.level.getEntity(id) == null);
        }
        PantherSensesClient.tick(mc, p);
        PantherFx.tick(mc);
        PantherHud.tick(p);
        climb(mc, p);
    }

    /**
     * The wall climb: holding forward+jump while pressed into a wall (with parkour up) lifts the player for
     * a limited tick budget, with the climb animation, periodic server updates and scrape effects.
     */
    private static void climb(Minecraft mc, LocalPlayer p) {
        // ground, water or a climbable block refills the budget
        boolean ground = p.onGround() || p.isInWater() || p.onClimbable();
        // Landing refills the budget even during a climb. A climb that starts in the air can still
        // draw on a budget left over from an earlier wall.
        if (ground) {
            climbLeft = CLIMB_TICKS;
        }
        boolean want = !ground
                && mc.screen == null
                && p.input != null
                && p.input.forwardImpulse > 0f
                && mc.options.keyJump.isDown()
                && !p.isShiftKeyDown()
                && p.horizontalCollision
                && climbLeft > 0
                && Panther.parkour(p)
                && !p.isInWater() && !p.isInLava()
                && !AgilityClient.claimsJump()
                && p.getDeltaMovement().y < 0.3
                && wallAhead(p);
        if (!want) {
            if (climbing) {
                climbing = false;
                SoldierAnims.stopLocal(p, SoldierMove.PANTHER_CLIMB);
                // Move(1, 0) tells the server the climb ended. It is sent once per climb, only on
                // the change from climbing to not climbing.
                PacketDistributor.sendToServer(new PantherNet.Move(1, 0));
            }
            return;
        }
        if (!climbing) {
            climbing = true;
            climbTold = 0;
            SoldierAnims.playLocal(p, SoldierMove.PANTHER_CLIMB, 0);
        }
        climbLeft--;
        float yaw = p.getYRot() * ((float) Math.PI / 180F);
        // the climb slows as the budget runs out instead of stopping hard
        double up = CLIMB_SPEED * Math.min(1.0, climbLeft / 8.0 + 0.25);
        // Keeps a small forward push of 0.06 along the facing, so horizontalCollision stays true
        // against the wall on the next tick.
        p.setDeltaMovement(-Mth.sin(yaw) * 0.06, up, Mth.cos(yaw) * 0.06);
        // Without this, a climb that ends mid-air would count the whole ascent as a fall.
        p.resetFallDistance();

        // Post-decrement: climbTold is 0 on the first climb tick, so the server hears at once,
        // then every CLIMB_TELL + 1 ticks after.
        if (climbTold-- <= 0) {
            climbTold = CLIMB_TELL;
            // Move(0, climbLeft) reports an ongoing climb with the budget left after this tick's
            // decrement.
            PacketDistributor.sendToServer(new PantherNet.Move(0, climbLeft));

            // scrape effect on the wall just ahead
            Vec3 at = p.position().add(-Mth.sin(yaw) * 0.45, 1.5, Mth.cos(yaw) * 0.45);
            PantherFx.scrape(mc, at);
        }
    }

    /** A collider wall within reach in front of the player, one block above the feet. */
    private static boolean wallAhead(LocalPlayer p) {
        // Same facing vector as Minecraft's look direction: yaw 0 faces +Z, yaw 90° faces −X.
        float yaw = p.getYRot() * ((float) Math.PI / 180F);
        Vec3 f = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 from = p.position().add(0, 1.0, 0);
        // Ray reaches 0.75 blocks forward at one block above the feet. A wall lower than that
        // height gives no climb.
        Vec3 to = from.add(f.scale(0.75));
        return p.level()
                .clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                .getType() == HitResult.Type.BLOCK;
    }

    /**
     * Resets climbing without touching climbLeft. A stale budget carries into the next world until
     * the player lands.
     */
    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        SYNC.clear();
        SAVED.clear();
        climbing = false;
        PantherSensesClient.clear();
        PantherFx.clear();
    }
}
