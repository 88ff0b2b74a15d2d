/*
 * Hooks the accelerator into the client: it registers the block-entity renderer and, during client
 * setup, installs tick() as the block entity's client hook and adds a SUPE view that draws the
 * machine at a fixed light. tick() keeps one looping Hum per block position in the static HUMS
 * map, starting a new one whenever none is playing. Each Hum then adjusts its own volume and pitch
 * and stops itself once wants() turns false or its block entity is gone.
 */
package com.melmelix.ironman.accelerator.client;

import com.melmelix.ironman.accelerator.AcceleratorBlockEntity;
import com.melmelix.ironman.accelerator.AcceleratorRegistry;
import com.melmelix.ironman.lab.supe.client.SupeViews;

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
 * Client wiring for the Particle Accelerator: registers the block entity
 * renderer and the SUPE view, and plays a looping hum while the machine is
 * in phases 2 to 5.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AcceleratorClient {
    private AcceleratorClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(AcceleratorRegistry.CORE_BE.get(), AcceleratorRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Deferred with enqueueWork so the static hook and the view registry are written on the
        // main thread rather than during parallel mod setup.
        event.enqueueWork(() -> {
            AcceleratorBlockEntity.clientHook = AcceleratorClient::tick;
            SupeViews.register("particle_accelerator", (pose, buffers, machine, entity, t) -> {
                // Every point gets the same packed light 0xF000F0, so no world lighting is
                // sampled.
                AcceleratorRenderer.draw(pose, buffers, (x, y, z) -> 0xF000F0,
                        new AcceleratorRenderer.Look(1, 0.0f, t, 0.0f, true, true), null, false);
                return true;
            });
        });
    }

    private static void tick(AcceleratorBlockEntity be) {
        // Returning here does not stop a playing hum; the Hum notices the phase change in its own
        // tick.
        if (!wants(be)) {
            return;
        }
        BlockPos pos = be.getBlockPos().immutable();
        Hum hum = HUMS.get(pos);
        // A new hum starts when none is recorded, the old one has stopped, or the sound manager no
        // longer plays it. Stopped entries are purged only at this point, just before the
        // replacement is stored.
        if (hum == null || hum.isStopped() || !Minecraft.getInstance().getSoundManager().isActive(hum)) {
            HUMS.values().removeIf(AbstractTickableSoundInstance::isStopped);
            hum = new Hum(be);
            HUMS.put(pos, hum);
            Minecraft.getInstance().getSoundManager().play(hum);
        }
    }

    /** The active hum for each accelerator position. */
    private static final Map<BlockPos, Hum> HUMS = new HashMap<>();

    static boolean wants(AcceleratorBlockEntity be) {
        int phase = be.phase();
        return phase >= AcceleratorBlockEntity.SPIN && phase <= AcceleratorBlockEntity.READY;
    }

    /** Looping beacon hum whose volume and pitch follow the accelerator's
     *  phase; it stops once the block entity is gone or no longer wants it. */
    static final class Hum extends AbstractTickableSoundInstance {
        /**
         * Weakly held so the sound never keeps a dropped block entity alive; a cleared reference
         * makes the next tick stop the sound.
         */
        private final WeakReference<AcceleratorBlockEntity> machine;

        Hum(AcceleratorBlockEntity be) {
            super(SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.machine = new WeakReference<>(be);
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01f;
            this.pitch = 0.5f;
            Vec3 c = be.formed().point(0.0, 1.5, 0.0);
            this.x = c.x;
            this.y = c.y;
            this.z = c.z;
        }

        @Override
        public void tick() {
            AcceleratorBlockEntity be = machine.get();
            // Also stops when the client's current level differs from the block entity's, such as
            // after leaving that world.
            if (be == null || be.isRemoved() || be.getLevel() != Minecraft.getInstance().level
                    || !wants(be)) {
                stop();
                return;
            }
            float age = be.age(0.0f);
            float flight = AcceleratorBlockEntity.charge(be.phase(), age);
            float climax = AcceleratorBlockEntity.coreGlow(be.phase(), age);
            // With flight 0.5, SPIN gives volume 0.525 and pitch 0.9; LOCKED at climax 1 gives
            // volume 1.3 and pitch 1.9, both inside the clamps. Any phase without its own case
            // sits at volume 0.4 and pitch 0.8.
            volume = Mth.clamp(switch (be.phase()) {
                        case AcceleratorBlockEntity.SPIN -> 0.25f + 0.55f * flight;
                        case AcceleratorBlockEntity.BEAM -> 0.85f;
                        case AcceleratorBlockEntity.LOCKED -> 0.7f + 0.6f * climax;
                        default -> 0.4f;
                    }, 0.01f, 1.5f);
            pitch = Mth.clamp(switch (be.phase()) {
                        case AcceleratorBlockEntity.SPIN -> 0.5f + 0.8f * flight;
                        // The BEAM pitch wobbles by ±0.08 around 1.3 with a period of 2π/0.2,
                        // about 31.4 age units.
                        case AcceleratorBlockEntity.BEAM -> 1.3f + 0.08f * Mth.sin(age * 0.2f);
                        case AcceleratorBlockEntity.LOCKED -> 0.9f + 1.0f * climax;
                        default -> 0.8f;
                    }, 0.5f, 2.0f);
        }
    }
}
