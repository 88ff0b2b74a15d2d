/*
 * Registers the Hellfire vehicle renderers and the copter's layer definition, and points the
 * shade's particle budget at the client setting. Every tenth game tick while a level and player
 * exist and the game isn't paused, vehicles within 160 blocks are scanned, and each one gets its
 * tickable sound instances started. PLAYING is the shared record of which entities already have
 * sound. The bike's low Engine layer and Loop remove their entity from it when they stop, so a
 * later scan can start them again. Engine reads the bike's effort through revs().
 */
package com.melmelix.flashback.hellfire.client;

import com.melmelix.client.LowPerf;
import com.melmelix.flashback.hellfire.ArenaShowEntity;
import com.melmelix.flashback.hellfire.AttackCopterEntity;
import com.melmelix.flashback.hellfire.HellfireRegistry;
import com.melmelix.flashback.hellfire.LuciferShadeEntity;
import com.melmelix.flashback.hellfire.SemiTruckEntity;
import com.melmelix.flashback.hellfire.StuntBikeEntity;
import com.melmelix.flashback.hellfire.StuntCopterEntity;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client-side renderers and sounds for the Hellfire vehicles. */
public final class HellfireClient {
    private HellfireClient() {
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // Each registered entity type is bound to a renderer constructor that the game calls
            // with its renderer context.
            event.registerEntityRenderer(HellfireRegistry.STUNT_BIKE.get(), StuntBikeRenderer::new);
            event.registerEntityRenderer(HellfireRegistry.STUNT_COPTER.get(), StuntCopterRenderer::new);
            event.registerEntityRenderer(HellfireRegistry.ARENA_SHOW.get(), ArenaShowRenderer::new);
            event.registerEntityRenderer(HellfireRegistry.LUCIFER_SHADE.get(), ShadeRenderer::new);
            event.registerEntityRenderer(HellfireRegistry.SEMI_TRUCK.get(), SemiTruckRenderer::new);
            event.registerEntityRenderer(HellfireRegistry.ATTACK_COPTER.get(), AttackCopterRenderer::new);
        }

        /**
         * A method reference is stored rather than a value, so the shade reads the current
         * particle setting whenever it asks.
         */
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // the shade's particles follow the client's particle budget
            LuciferShadeEntity.budget = LowPerf::particles;
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            // The layer must be registered here so that StuntCopterRenderer can bake its model
            // from LAYER.
            event.registerLayerDefinition(StuntCopterRenderer.LAYER, StuntCopterModel::createLayer);
        }
    }

    /**
     * Vehicle sounds: nearby vehicles are polled from the world and each gets its
     * looping sound started once, tracked in PLAYING until it stops.
     */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Sounds {
        private Sounds() {
        }

        /**
         * Only the presence of a key matters. Weak keys let entities that are no longer referenced
         * elsewhere drop out of the map without an explicit remove.
         */
        private static final Map<Entity, Boolean> PLAYING = new WeakHashMap<>();

        @SubscribeEvent
        public static void onTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // A pause keeps the entries, so running sounds aren't started twice. Leaving the level
            // (null) empties the map, so the next level starts fresh.
            if ((mc.level == null) || (mc.player == null) || mc.isPaused()) {
                if (mc.level == null)
                    PLAYING.clear();
                return;
            }
            // With game time advancing once per tick, this scans at 0, 10, 20 and so on, about
            // twice a second.
            if ((mc.level.getGameTime() % 10) != 0)
                return; // polling every tick isn't needed
            for (Entity e : mc.level.entitiesForRendering()) {
                // The squared distance is compared with 160 * 160 = 25600, which avoids a square
                // root. Entities that already have sound are skipped.
                if (PLAYING.containsKey(e) || e.isRemoved() || (e.distanceToSqr(mc.player) > (160 * 160)))
                    continue;
                // A bike gets two Engine layers, idle and high, that crossfade. Only the idle one
                // clears the entry, so the pair is treated as one.
                if (e instanceof StuntBikeEntity b) {
                    // ridden or self-driving
                    if (!b.isVehicle() && !b.selfRunning())
                        continue;
                    PLAYING.put(e, true);
                    mc.getSoundManager().play(new Engine(b, HellfireRegistry.BIKE_IDLE.get(), false));
                    mc.getSoundManager().play(new Engine(b, HellfireRegistry.BIKE_RUN.get(), true));
                } else if (e instanceof StuntCopterEntity c) {
                    PLAYING.put(e, true);
                    mc.getSoundManager().play(new Rotor(c));
                } else if (e instanceof ArenaShowEntity s) {
                    PLAYING.put(e, true);
                    mc.getSoundManager().play(new Murmur(s));
                } else if (e instanceof AttackCopterEntity c) {
                    // The level runs from 0.35 at rotor 0 to 1 at rotor 1 or more, giving volume
                    // 1.575 to 4.5 with base 4.5. The pitch runs from 0.45 to 1.
                    PLAYING.put(e, true);
                    // volume and pitch follow the rotor speed
                    mc.getSoundManager().play(new Loop(e, HellfireRegistry.ATTACK_ROTOR.get(), 4.5f, 2.5,
                            () -> 0.35f + 0.65f * Math.min(1f, c.rotor()),
                            () -> 0.45f + 0.55f * Math.min(1f, c.rotor())));
                } else if ((e instanceof SemiTruckEntity t) && t.running()) {
                    // Sound starts only while the truck runs. Once it stops, the level supplier
                    // returns -1, which makes Loop stop and clear the entry, so the next scan can
                    // restart it.
                    PLAYING.put(e, true);
                    mc.getSoundManager().play(new Loop(e, HellfireRegistry.TRUCK_IDLE.get(), 1.6f, 1.5,
                            () -> (t.running() ? 1f : -1f), () -> 1f));
                }
            }
        }
    }

    // how hard the bike is being asked to work, so the revs can be heard
    static float revs(StuntBikeEntity b) {
        Minecraft mc = Minecraft.getInstance();
        // Other modes, and LOCKED without the local player aboard, report the bike's own rpm.
        float r = b.rpm();
        if (b.mode() == StuntBikeEntity.FREE) {
            if (b.isControlledByLocalInstance())
                r = Math.abs(b.throttle()); // instant, tracks the key on our own machine
            else {
                // a bike driven elsewhere: judge by how fast it visibly goes
                double dx = b.getX() - b.xo;
                // Horizontal travel since the last tick is mapped so that 0.9 blocks per tick
                // counts as full revs. For example, dx 0.3 and dz 0.4 give 0.5 / 0.9 ≈ 0.56.
                double dz = b.getZ() - b.zo;
                r = (float) Math.min(1, Math.sqrt(dx * dx + dz * dz) / 0.9);
            }
        } else if ((b.mode() == StuntBikeEntity.LOCKED) && (mc.player != null)
                && (mc.player.getVehicle() == b))
            r = Math.max(r, mc.player.getJumpRidingScale()); // held jump = revving
        return r;
    }

    // One bike sound layer, following its bike. The idle layer gets quieter as
    // the revs rise while the high layer comes in.
    final static class Engine extends AbstractTickableSoundInstance {
        private final StuntBikeEntity bike;
        private final boolean high;
        /**
         * The revs eased toward their target each tick, so the pitch doesn't jump.
         */
        private float smooth;
        private float ride; // 0..1 - fades in while the bike runs, out when it stops

        /**
         * Starts almost silent at the bike's position; tick sets the real volume and pitch.
         */
        Engine(StuntBikeEntity bike, SoundEvent event, boolean high) {
            super(event, SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.bike = bike;
            this.high = high;
            this.looping = true;
            this.delay = 0;
            this.attenuation = Attenuation.LINEAR;
            this.volume = 0.01f;
            this.x = bike.getX();
            this.y = bike.getY();
            this.z = bike.getZ();
        }

        @Override
        public void tick() {
            // A removed bike stops its layer at once, without a fade.
            if (bike.isRemoved()) {
                stop();
                return;
            }
            boolean on = (bike.isVehicle() || bike.selfRunning());
            // fade in over a few ticks, out a little slower
            ride = on ? Math.min(1, ride + 0.2f) : Math.max(0, ride - 0.1f);
            if (!on && (ride <= 0)) {
                // Both layers compute the same on and ride values, so they stop on the same tick.
                stop(); // fully faded out: silence it
                if (!high)
                    Sounds.PLAYING.remove(bike);
                return;
            }
            x = bike.getX();
            y = bike.getY() + 0.6;
            z = bike.getZ();
            // Moves 25% of the way to the target each tick. The target is 0 when the bike isn't
            // running, so the revs settle.
            smooth = Mth.lerp(0.25f, smooth, on ? HellfireClient.revs(bike) : 0f);
            // The crossfade is 0 at smooth 0.18 or less and 1 at 0.48 or more. At smooth 0.33, k
            // is 0.5, so the high layer is at 1.6 × ride and the idle layer at 2.2 × 0.575 ≈ 1.27
            // × ride.
            float k = Mth.clamp((smooth - 0.18f) / 0.30f, 0f, 1f);
            if (high) {
                volume = 3.2f * k * ride;
                pitch = 0.7f + (0.9f * smooth);
            } else {
                volume = 2.2f * (1f - (0.85f * k)) * ride;
                pitch = 0.85f + (0.5f * smooth);
            }
            if (volume < 0.001f)
                volume = 0.001f;
        }
    }

    /**
     * A looping sound following a vehicle at a height above its base. The level
     * supplier scales the volume; a negative level stops the sound.
     */
    final static class Loop extends AbstractTickableSoundInstance {
        private final Entity entity;
        private final float base;
        private final double up;
        /**
         * A multiplier on base read every tick; a negative value ends the sound.
         */
        private final Supplier<Float> level;
        /**
         * Returns the pitch directly each tick.
         */
        private final Supplier<Float> tone;

        Loop(Entity entity, SoundEvent event, float base, double up,
                Supplier<Float> level, Supplier<Float> tone) {
            super(event, SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.entity = entity;
            this.base = base;
            this.up = up;
            this.level = level;
            this.tone = tone;
            this.looping = true;
            this.delay = 0;
            this.attenuation = Attenuation.LINEAR;
            this.volume = base;
            this.x = entity.getX();
            this.y = entity.getY() + up;
            this.z = entity.getZ();
        }

        @Override
        public void tick() {
            // The level is read before the removal check because a negative value is itself a stop
            // signal.
            float v = level.get();
            if (entity.isRemoved() || (v < 0)) {
                Sounds.PLAYING.remove(entity); // let it start again if it comes back
                stop();
                return;
            }
            this.x = entity.getX();
            this.y = entity.getY() + up;
            this.z = entity.getZ();
            // For example, base 1.6 with level 1 gives 1.6. A level of 0 is floored to 0.001
            // instead of going silent.
            this.volume = Math.max(0.001f, base * v);
            this.pitch = tone.get();
        }
    }

    /** The rotor sound is driven by how fast the blades actually spin. */
    final static class Rotor extends AbstractTickableSoundInstance {
        private final StuntCopterEntity copter;

        Rotor(StuntCopterEntity copter) {
            super(HellfireRegistry.COPTER_ROTOR.get(), SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.copter = copter;
            this.looping = true;
            this.delay = 0;
            this.attenuation = Attenuation.LINEAR;
            this.volume = 4f;
            this.x = copter.getX();
            // The sound sits 2 blocks above the copter's base and follows it each tick.
            this.y = copter.getY() + 2;
            this.z = copter.getZ();
        }

        @Override
        public void tick() {
            if (copter.isRemoved()) {
                stop();
                return;
            }
            this.x = copter.getX();
            this.y = copter.getY() + 2;
            this.z = copter.getZ();
            float r = copter.rotor();
            // Both values track rotor speed capped at 1. At rotor 0, pitch is 0.45 and volume 1.4;
            // at rotor 1, pitch is 1 and volume 4.
            this.pitch = 0.45f + (0.55f * Math.min(1, r));
            this.volume = 4f * (0.35f + (0.65f * Math.min(1, r)));
        }
    }

    final static class Murmur extends AbstractTickableSoundInstance {
        private final ArenaShowEntity show;
        private float level = 0;

        Murmur(ArenaShowEntity show) {
            super(HellfireRegistry.CROWD_MURMUR.get(), SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.show = show;
            this.looping = true;
            this.delay = 0;
            // Relative at the origin with no attenuation, so the sound plays at the listener.
            // Fading with distance is done by hand in tick.
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.volume = 0.001f;
            this.x = 0;
            this.y = 0;
            this.z = 0;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            if (show.isRemoved() || (mc.player == null)) {
                stop();
                return;
            }
            // Each mood value picks a target loudness; unlisted moods use 0.5.
            float want = switch (show.mood()) {
                case 1 -> 0.80f;
                case 2 -> 0.18f;
                case 3 -> 1.00f;
                case 4 -> 0.85f;
                default -> 0.50f;
            };
            // distance outside the arena's rectangle, not from its centre
            double dz = mc.player.getZ() - show.originZ();
            double dx = mc.player.getX() - show.originX();
            // This is the overshoot beyond a rectangle reaching 30 blocks in x and 92 in z from
            // the origin. It is 0 anywhere inside.
            double out = Math.max(0, Math.max(Math.abs(dx) - 30.0,
                    Math.abs(dz) - 92.0));
            // The loudness falls linearly over 40 blocks outside the rectangle and never drops
            // below 12%. For example, 20 blocks out gives a factor of 0.5, and 35.2 or more gives
            // 0.12.
            want *= (float) Math.max(0.12, 1 - (out / 40.0));
            // Moves 8% of the way to the target each tick, so mood changes swell and fade
            // gradually.
            level = Mth.lerp(0.08f, level, want);
            volume = Math.max(0.001f, level);
            // A slow value under 0.6 drops the pitch to 0.6 whatever the mood. Otherwise mood 1 is
            // pitched slightly up.
            pitch = show.slow() < 0.6f ? 0.6f : (show.mood() == 1 ? 1.05f : 1f);
        }
    }
}
