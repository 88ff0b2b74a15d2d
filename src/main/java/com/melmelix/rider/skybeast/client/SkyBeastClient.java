package com.melmelix.rider.skybeast.client;

import com.melmelix.client.GauntletWheel;
import com.melmelix.client.LowPerf;
import com.melmelix.quantum.realm.creature.QuantumLeviathanEntity;
import com.melmelix.rider.skybeast.SkyBeastNet;
import com.melmelix.rider.skybeast.SkyBeastRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client half of the Sky-Beast kit for the Leviathan's Hell form: fireball
 * renderer binding, input capture while riding, flame particles, the pulled-back
 * camera and the crosshair.
 *
 * <ul>
 *   <li>Ascend: the mount reads the Jump key through
 *       {@code QuantumLeviathanEntity.ascendKey}.</li>
 *   <li>Flame: held Use sends the flame key to the server, re-sent every few
 *       ticks while held; releasing Use sends the stop key. Held Attack (while
 *       not flaming) sends the attack key.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SkyBeastClient {

    private SkyBeastClient() {}

    /** The Hell-form Leviathan the local player is riding as first passenger, or null. */
    static QuantumLeviathanEntity mine() {
        Minecraft mc = Minecraft.getInstance();
        // The rider must be the first passenger, so a second passenger gets no controls or
        // crosshair.
        if (mc.player == null || !(mc.player.getVehicle() instanceof QuantumLeviathanEntity l)
            || !l.hellForm() || l.getFirstPassenger() != mc.player) return null;
        return l;
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SkyBeastRegistry.FIREBALL.get(),
            HellFireballRenderer::new);
    }

    /** Hooks the client-only suppliers into the entity and registers the game-bus listeners. */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Supplied from here so the entity class stays free of client code.
        QuantumLeviathanEntity.lowPerf = LowPerf::on;
        // Read the Jump key directly, only while no screen is open.
        QuantumLeviathanEntity.ascendKey = () -> {
            Minecraft mc = Minecraft.getInstance();
            // While a screen is open the mount does not ascend from a held Jump key.
            return mc.screen == null && mc.options.keyJump.isDown();
        };
        // HIGHEST priority cancels the click before other listeners act on it, so no block or item
        // is used while steering.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
            (InputEvent.InteractionKeyMappingTriggered e) -> {
                if ((e.isAttack() || e.isUseItem()) && mine() != null) {
                    e.setSwingHand(false);
                    e.setCanceled(true); // the ridden Leviathan owns LMB + RMB entirely
                }
            });
        // Held RMB = hellfire, LMB = attack.
        NeoForge.EVENT_BUS.addListener(SkyBeastClient::onTick);
        // Pull the third-person camera back while riding in Hell form.
        NeoForge.EVENT_BUS.addListener(SkyBeastClient::onCameraDistance);
        // The Hell-form crosshair.
        NeoForge.EVENT_BUS.addListener(SkyBeastClient::onGui);
    }

    /** Whether the flame key was held (and sent) on the previous tick. */
    private static boolean flameSent;
    /** Ticks until the held flame key is sent again. */
    private static int flameKeep;

    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        QuantumLeviathanEntity l = mine();
        // Without empowerment, an open screen or an open gauntlet wheel, flame and attack both
        // stop; if the key was held, the release packet is still sent.
        boolean ready = l != null && l.empowered() && mc.screen == null && !GauntletWheel.isOpen();
        boolean flame = ready && mc.options.keyUse.isDown();
        if (flame) {
            // Send on press, then re-send every 3 ticks while Use stays held.
            if (!flameSent || --flameKeep <= 0) {
                PacketDistributor.sendToServer(new SkyBeastNet.KeyPayload(1));
                flameKeep = 3;
            }
        } else if (flameSent && mc.player != null) {
            // Released: tell the server the flame stopped.
            PacketDistributor.sendToServer(new SkyBeastNet.KeyPayload(2));
        }
        // Saved every tick, so a single stop packet follows any run of flame ticks.
        flameSent = flame;
        // Attack is re-sent on every tick it is held and is blocked while flaming.
        if (ready && !flame && mc.options.keyAttack.isDown()) // LMB attack
            PacketDistributor.sendToServer(new SkyBeastNet.KeyPayload(0));
        // Flame particles for every flaming Leviathan in the render list, only
        // on live (unpaused) ticks.
        if (mc.level != null && !mc.isPaused()) {
            // Every loaded flaming Leviathan makes particles, not only the one the player rides.
            for (Entity e : mc.level.entitiesForRendering())
                if (e instanceof QuantumLeviathanEntity h && h.flaming())
                    particles(mc, h);
        }
    }

    /** The hellfire spray from the maw along the fire direction, plus occasional
     * smoke 10-18 blocks further along it. */
    private static void particles(Minecraft mc, QuantumLeviathanEntity l) {
        Vec3 maw = l.mawPos();
        Player rider = l.hellRider();
        Vec3 dir = l.fireDir(rider != null ? rider.getLookAngle() : l.facing());
        RandomSource r = l.getRandom();
        // Fewer particles under Low Perf.
        boolean lp = LowPerf.on();
        int spray = lp ? 2 : 5;
        for (int i = 0; i < spray; i++) {
            // Speed 0.9..1.6 along the direction, plus small sideways jitter so the spray fans
            // out.
            double v = 0.9 + r.nextDouble() * 0.7;
            double jx = (r.nextDouble() - 0.5) * 0.24;
            double jy = (r.nextDouble() - 0.5) * 0.2;
            double jz = (r.nextDouble() - 0.5) * 0.24;
            // Spawn 1.5 blocks out along the fire direction.
            double body = 1.5;
            // About one tick in three, the first particle of the burst is lava instead of flame.
            mc.level.addParticle(i == 0 && r.nextInt(3) == 0 ? ParticleTypes.LAVA : ParticleTypes.FLAME,
                true, maw.x + dir.x * body, maw.y + dir.y * body, maw.z + dir.z * body,
                dir.x * v + jx,
                dir.y * v + jy,
                dir.z * v + jz);
        }
        // Smoke appears on roughly half the ticks, 10..18 blocks ahead, scattered ±2 sideways and
        // up to 2 above.
        if (r.nextInt(2) == 0) {
            double d = 10 + r.nextDouble() * 8;
            mc.level.addParticle(ParticleTypes.LARGE_SMOKE, true,
                maw.x + dir.x * d + (r.nextDouble() - 0.5) * 4,
                maw.y + dir.y * d + r.nextDouble() * 2,
                maw.z + dir.z * d + (r.nextDouble() - 0.5) * 4,
                dir.x * 0.2, 0.12, dir.z * 0.2);
        }
    }

    /** Detached camera distance while the camera entity rides a Hell-form Leviathan. */
    private static void onCameraDistance(CalculateDetachedCameraDistanceEvent event) {
        Entity cam = event.getCamera().getEntity();
        // Uses the camera entity rather than mine(), so passengers and spectators also get the
        // pulled-back view.
        if (!(cam != null && cam.getVehicle() instanceof QuantumLeviathanEntity l && l.hellForm())) return;
        // Distance eases from 14 to 24 blocks with the Leviathan's Hell progress,
        // never closer than the default.
        float ride = l.hell(event.getCamera().getPartialTickTime());
        // max keeps any larger distance already set; at hell progress 0.5 the minimum is 19
        // blocks.
        event.setDistance(Math.max(event.getDistance(), Mth.lerp(ride, 14f, 24f)));
    }

    /** Hell crosshair: four 4 px arms around the centre plus four corner marks.
     * The arms close in and turn pale yellow as {@code flame} rises. */
    private static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        QuantumLeviathanEntity l = mine();
        if (l == null || !l.empowered() || mc.options.hideGui || mc.screen != null) return;
        GuiGraphics g = event.getGuiGraphics();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float f = l.flame(partial);
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
        // Gap narrows from 10 px to 6 px as f goes from 0 to 1.
        int gap = Math.round(Mth.lerp(f, 10f, 6f));
        int arm = 4;
        // Colour switches sharply at f = 0.5 instead of blending.
        int color = f > 0.5f ? 0xFFFFD050 : 0xD0FF7412;
        // the four arms, 4 px long and 1 px thick
        g.fill(cx - gap - arm, cy,       cx - gap,       cy + 1, color); // ◀
        // The +1 offsets on the right and bottom arms account for the 1 px centre column, so all
        // arms stand the same distance from it.
        g.fill(cx + gap + 1,   cy,       cx + gap + 1 + arm, cy + 1, color); // ▶
        g.fill(cx,       cy - gap - arm, cx + 1,        cy - gap, color); // ▲
        g.fill(cx,       cy + gap + 1,   cx + 1,        cy + gap + 1 + arm, color); // ▼
        // corner marks, fixed colour
        int k = 0xA0E2400A;
        // Each corner mark is 2 px wide and 1 px tall, just outside the gap.
        g.fill(cx - gap - 1, cy - gap - 1, cx - gap + 1, cy - gap, k); // ◤
        g.fill(cx + gap,     cy - gap - 1, cx + gap + 2, cy - gap, k); // ◥
        g.fill(cx - gap - 1, cy + gap + 1, cx - gap + 1, cy + gap + 2, k); // ◣
        g.fill(cx + gap,     cy + gap + 1, cx + gap + 2, cy + gap + 2, k); // ◢
    }
}
