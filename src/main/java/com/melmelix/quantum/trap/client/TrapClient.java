/*
 * Wires the trap's client side: a block entity renderer, a GUI live view drawn at full brightness,
 * and a per-tick hook installed on TrapBlockEntity. On each hooked tick, a looping Drone sound is
 * started for that trap's position if its phase is in the wanted range and no running loop exists
 * there. Each Drone then sets its own volume and pitch every tick from the phase and timing
 * helpers. It stops itself once its block entity is gone, is in another level or leaves that
 * range, and the next hooked tick starts a fresh one. DRONES is the state shared between tick and
 * these loops.
 */
package com.melmelix.quantum.trap.client;

import com.melmelix.ironman.lab.supe.client.SupeViews;
import com.melmelix.quantum.trap.TrapBlockEntity;
import com.melmelix.quantum.trap.TrapRegistry;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-only wiring for the Penning Trap: the block entity renderer, the looping sound,
 * and the GUI live view.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TrapClient {

    private TrapClient() {}

    /**
     * The loops currently running, keyed by the position of the block entity they follow.
     * Stopped loops are removed whenever a new one is started.
     */
    private static final Map<BlockPos, Drone> DRONES = new HashMap<>();

    /** Registers the in-world renderer on the mod bus. */
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(TrapRegistry.CORE_BE.get(), TrapRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the lambda on the main thread, since client setup handlers may run in
        // parallel with other mods and these assignments touch shared static state.
        event.enqueueWork(() -> {
            // Hook the core's client tick and register the GUI's live view, drawn at full brightness.
            TrapBlockEntity.clientHook = TrapClient::tick;
            com.melmelix.ironman.lab.supe.client.SupeViews.register("penning_trap",
                    (pose, buffers, machine, e, t) -> {
                        // The light function returns the same packed full-bright value for every
                        // position, so the preview ignores world lighting.
                        TrapRenderer.draw(pose, buffers, (x, y, z) -> 0xF000F0,
                                new TrapRenderer.Look(1, 0f, t, 0, 1e6f, 0, 0, null, null, 1f, true, false), null, false);
                        return true;
                    });
        });
    }

    private static void tick(TrapBlockEntity be) {
        if (!wants(be)) {
            return;
        }
        // An immutable copy keeps the map key stable even if the block entity hands out a mutable
        // position.
        BlockPos pos = be.getBlockPos().immutable();
        Drone drone = DRONES.get(pos);
        // A stopped loop at this position is replaced through put, so at most one live loop plays
        // per trap.
        if (drone == null || drone.isStopped()) {
            DRONES.values().removeIf(AbstractTickableSoundInstance::isStopped);
            drone = new Drone(be);
            DRONES.put(pos, drone);
            Minecraft.getInstance().getSoundManager().play(drone);
        }
    }

    /** True while the trap is in phases 3 through 9. */
    static boolean wants(TrapBlockEntity be) {
        int p = be.phase();
        return p >= TrapBlockEntity.EVACUATE && p <= TrapBlockEntity.READY;
    }

    /**
     * The machine's voice: a looping beacon drone whose volume and pitch follow the trap's phase.
     * Pitch is kept within 0.5–2.0.
     */
    static final class Drone extends AbstractTickableSoundInstance {

        /**
         * Held weakly so a queued sound does not keep an unloaded block entity alive; tick treats
         * a cleared reference as a stop.
         */
        private final WeakReference<TrapBlockEntity> machine;

        Drone(TrapBlockEntity be) {
            super(SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.machine = new WeakReference<>(be);
            this.looping = true;
            this.delay = 0;
            // These starting values equal the lower clamp bounds in tick, so the loop begins at
            // the quietest, lowest setting until its first update.
            this.volume = 0.01f;
            this.pitch = 0.5f;
            Vec3 c = be.at(0, 2, 0);
            this.x = c.x;
            this.y = c.y;
            this.z = c.z;
        }

        @Override
        public void tick() {
            TrapBlockEntity be = machine.get();
            // A level mismatch also ends the loop when the player changes level while the old
            // block entity still exists.
            if (be == null || be.isRemoved() || be.getLevel() != Minecraft.getInstance().level
                    || !TrapClient.wants(be)) {
                stop();
                return;
            }
            float t = be.age(0);
            float v;
            float p;
            switch (be.phase()) {
                case TrapBlockEntity.EVACUATE -> {
                    v = 0.5f;
                    // Pitch glides down over 80 ticks; for example t = 40 gives 1.4 - 0.5 * 0.5 =
                    // 1.15, and from t = 80 on it holds 0.9.
                    p = 1.4f - 0.5f * Mth.clamp(t / 80f, 0f, 1f);
                }
                case TrapBlockEntity.COOL -> {
                    v = 0.6f + 0.2f * TrapBlockEntity.coldness(TrapBlockEntity.COOL, t);
                    p = 0.5f + 0.05f * Mth.sin(t * 0.1f);
                }
                case TrapBlockEntity.FEED, TrapBlockEntity.DETACH -> {
                    v = 0.7f;
                    // The burst count raises pitch up to a cap at 6; for example 3 bursts give 0.6
                    // + 0.2 * 0.5 = 0.7.
                    p = 0.6f + 0.2f * Math.min(1f, be.bursts() / 6f);
                }
                case TrapBlockEntity.INJECT -> {
                    float s = TrapBlockEntity.shake(TrapBlockEntity.INJECT, t);
                    v = 0.8f + 0.6f * s;
                    // At full shake s = 1, volume is 1.4 and pitch is 1.8 plus or minus 0.1, which
                    // stays inside the pitch clamp.
                    p = 0.8f + 1.0f * s + 0.1f * Mth.sin(t * 0.7f);
                }
                case TrapBlockEntity.SETTLE -> {
                    float s = TrapBlockEntity.shake(TrapBlockEntity.SETTLE, t, be.nano());
                    v = 0.4f + 0.6f * s;
                    p = 0.55f + 0.9f * s;
                }
                default -> { v = 0.25f; p = 0.5f; }
            }
            // The default branch covers the remaining wanted phases with a quiet, low drone.
            this.volume = Mth.clamp(v, 0.01f, 1.5f);
            this.pitch = Mth.clamp(p, 0.5f, 2.0f);
        }
    }
}
