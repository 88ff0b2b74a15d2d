package com.melmelix.rider.hellmount.client;

import com.melmelix.quantum.realm.creature.CreatureRegistry;
import com.melmelix.rider.hellmount.HellMount;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client side of hell mounts: swaps in hell renderers for burning mounts, spawns their fire
 * particles and clears the client state on logout or world change.
 */
public final class HellMountClient {

    private HellMountClient() {
    }

    // ---- renderer swap ---------------------------------------------------------------------------

    /**
     * Hell renderer per entity type, rebuilt on each AddLayers event and replaced wholesale.
     */
    private static volatile Map<EntityType<?>, LivingEntityRenderer<?, ?>> renderers = Map.of();

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {
        }

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            EntityRendererProvider.Context ctx = event.getContext();
            // Builds a fresh map and publishes it with one volatile write, so a render thread
            // reading renderers sees either the old map or the complete new one, never a
            // half-filled map.
            Map<EntityType<?>, LivingEntityRenderer<?, ?>> m = new HashMap<>();
            put(m, EntityType.HORSE, () -> new HellRenderers.HorseR(ctx));
            put(m, EntityType.DONKEY, () -> new HellRenderers.ChestedR(ctx, 0.87F, ModelLayers.DONKEY));
            put(m, EntityType.MULE, () -> new HellRenderers.ChestedR(ctx, 0.92F, ModelLayers.MULE));
            put(m, EntityType.SKELETON_HORSE, () -> new HellRenderers.UndeadR(ctx, ModelLayers.SKELETON_HORSE, HellLook.SKELETON_HORSE));
            put(m, EntityType.ZOMBIE_HORSE, () -> new HellRenderers.UndeadR(ctx, ModelLayers.ZOMBIE_HORSE, HellLook.ZOMBIE_HORSE));
            put(m, EntityType.LLAMA, () -> new HellRenderers.LlamaR(ctx, ModelLayers.LLAMA));
            put(m, EntityType.TRADER_LLAMA, () -> new HellRenderers.LlamaR(ctx, ModelLayers.TRADER_LLAMA));
            put(m, EntityType.CAMEL, () -> new HellRenderers.CamelR(ctx));
            put(m, EntityType.PIG, () -> new HellRenderers.PigR(ctx));
            put(m, EntityType.STRIDER, () -> new HellRenderers.StriderR(ctx));
            put(m, EntityType.WOLF, () -> new HellRenderers.WolfR(ctx));
            // The registry entry is resolved here, at event time; resolving it earlier, in a
            // static field, could run before the registry is populated.
            put(m, CreatureRegistry.QUANTUM_ANT.get(), () -> new HellAntRenderer(ctx));
            // Replacing the whole map drops renderers built from the previous event's context, so
            // after a resource reload no stale baked model stays in use.
            renderers = m;
        }

        private static void put(Map<EntityType<?>, LivingEntityRenderer<?, ?>> m,
                                EntityType<?> type, Supplier<LivingEntityRenderer<?, ?>> make) {
            // Each renderer is built in isolation: one type failing to bake is logged and skipped,
            // and the rest of the map is still filled.
            try {
                m.put(type, make.get());
            } catch (RuntimeException ex) {
                // A renderer that fails to build leaves that type rendering stock.
                LogUtils.getLogger().warn("Hellfire renderer for {} unavailable", type, ex);
            }
        }
    }

    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class GameEvents {
        private GameEvents() {
        }

        /**
         * Replaces the render of a burning tracked entity with its hell renderer. Renders that already
         * come from a {@link HellRenderers.Hell} renderer are left alone, so the swapped render does
         * not swap again.
         */
        @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
        public static void onRenderPre(net.neoforged.neoforge.client.event.RenderLivingEvent.Pre<?, ?> event) {
            // Checked first because a hell renderer's own render fires this event again; without
            // this guard the swap would cancel and re-enter itself without end.
            if (event.getRenderer() instanceof HellRenderers.Hell) return;
            // Cheap early exits, ordered from cheapest to costliest, since this runs for every
            // living entity drawn each frame.
            if (HellMount.CLIENT.isEmpty()) return;
            LivingEntity e = event.getEntity();
            if (!HellMount.CLIENT.containsKey(e.getId())) return;
            float partial = event.getPartialTick();
            // A progress of zero or less means the entity shows no hell form at this partial tick,
            // so the stock render is kept.
            if (HellMount.progress(e, partial) <= 0F) return;
            LivingEntityRenderer<?, ?> r = renderers.get(e.getType());
            // Types with no hell renderer, or whose renderer failed to build, fall through to the
            // stock render.
            if (r == null) return;
            // The event is cancelled before drawing so the stock renderer does not also draw the
            // entity underneath the hell one.
            event.setCanceled(true);
            draw(r, e, partial, event);
        }

        /**
         * Raw type so the wildcard renderer accepts any LivingEntity; the map keys by the entity's
         * type, which keeps the entity and renderer matched.
         */
        private static void draw(LivingEntityRenderer r, LivingEntity e, float partial,
                                 net.neoforged.neoforge.client.event.RenderLivingEvent.Pre<?, ?> ev) {
            // Body yaw is interpolated from the previous tick's rotation to the current one, as
            // the stock render path passes it.
            r.render(e, Mth.lerp(partial, e.yRotO, e.getYRot()), partial,
                    ev.getPoseStack(), ev.getMultiBufferSource(), ev.getPackedLight());
        }

        /** Left the server: drop the tracked state so it never leaks across worlds/servers. */
        @SubscribeEvent
        public static void onLogout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
            HellMount.CLIENT.clear();
            LAST.clear();
        }

        /**
         * New world/dimension: the tracked entities and the edge-detect memory are per-world, so
         * flush them on {@code Clone}, the client's world-swap moment.
         */
        @SubscribeEvent
        public static void onClone(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.Clone event) {
            HellMount.CLIENT.clear();
            LAST.clear();
        }

        /** Fire effects each tick for tracked entities. */
        // LAST holds each entity's progress from the previous tick for edge detection.
        @SubscribeEvent
        public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            net.minecraft.client.multiplayer.ClientLevel level = mc.level;
            // Paused ticks are skipped so LAST is not overwritten with the same progress;
            // otherwise an edge could be missed or counted twice.
            if (level == null || mc.isPaused()) return;
            // Nothing tracked: drop the stale progress map and skip the sweep.
            if (HellMount.CLIENT.isEmpty()) {
                LAST.clear();
                return;
            }
            // Sweep only tracked ids; the map is emptied on dimension change / logout so a previous
            // world's ids can never leak flames.
            net.minecraft.world.phys.Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            // Entries are removed through the iterator so the map can be pruned during the sweep
            // without a concurrent modification error.
            var it = HellMount.CLIENT.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                net.minecraft.world.entity.Entity e = level.getEntity(entry.getKey());
                // Progress is read at partial tick 0 because this is a whole-tick sample used for
                // edge detection, not a per-frame value.
                float p = e == null ? 0F : HellMount.progress(e, 0F);
                // Entity gone, or switched off and fully faded: stop tracking it.
                if (e == null || (!entry.getValue().on() && p <= 0F)) {
                    it.remove();
                    LAST.remove(entry.getKey());
                    continue;
                }
                // LAST is updated before the visibility and distance checks, so an entity that was
                // culled still has a correct previous value when it comes back into view.
                Float last = LAST.put(entry.getKey(), p);
                // 48 * 48 = 2304 is compared against squared distance, which avoids a square root
                // for every tracked entity.
                if (e.isInvisible() || e.distanceToSqr(cam) > 48 * 48) continue; // perf: invisible / culled
                // With no previous sample, last is set equal to p, so no ignition or quench edge
                // fires on the first tick an entity is seen.
                spawnFireEffects(level, e, p, last == null ? p : last, entry.getValue().on());
            }
        }
    }

    // ---- particle "hosing" -----------------------------------------------------------------------

    private static final org.joml.Vector3f CHAR = new org.joml.Vector3f(0.16F, 0.12F, 0.11F);
    private static final org.joml.Vector3f ASH = new org.joml.Vector3f(0.42F, 0.38F, 0.36F);
    private static final org.joml.Vector3f EMBER = new org.joml.Vector3f(1.0F, 0.45F, 0.08F);
    private static final java.util.Map<Integer, Float> LAST = new java.util.concurrent.ConcurrentHashMap<>();

    /** Wrap a default particle in the entity's Zarathos palette. */
    private static net.minecraft.core.particles.ParticleOptions paletteParticle(
            net.minecraft.world.entity.Entity e, net.minecraft.core.particles.ParticleOptions p) {
        return com.melmelix.rider.zarathos.ZarathosPalette.particle(
                com.melmelix.rider.zarathos.client.ZarathosScope.of(e), p);
    }

    /**
     * The branches are tried in order: igniting below 0.5, the tick igniting crosses 0.5, igniting
     * at or above 0.5, then not igniting. Only the not-igniting path reaches the soot step at the
     * end.
     */
    private static void spawnFireEffects(net.minecraft.client.multiplayer.ClientLevel level,
                                         net.minecraft.world.entity.Entity e, float p, float last,
                                         boolean igniting) {
        net.minecraft.util.RandomSource r = level.random;
        net.minecraft.world.phys.AABB bb = e.getBoundingBox();
        // Below half progress, char dust starts above 0.1 and flames above 0.25, so effects build
        // up as the transition goes on.
        if (igniting && p < 0.5F) {
            // Catching fire: char and ash dust, then small flames.
            if (p > 0.1F) {
                for (int i = 0; i < com.melmelix.client.LowPerf.particles(2); i++) {
                    net.minecraft.world.phys.Vec3 s = surface(r, bb);
                    level.addParticle(new net.minecraft.core.particles.DustParticleOptions(
                            r.nextBoolean() ? CHAR : ASH, 0.8F + r.nextFloat() * 0.7F), s.x, s.y, s.z, 0, -0.02, 0);
                }
            }
            if (p > 0.25F && r.nextFloat() < 0.7F) {
                net.minecraft.world.phys.Vec3 s = surface(r, bb);
                level.addParticle(paletteParticle(e, net.minecraft.core.particles.ParticleTypes.SMALL_FLAME), s.x, s.y, s.z,
                        (r.nextDouble() - 0.5) * 0.06, 0.03 + r.nextDouble() * 0.04, (r.nextDouble() - 0.5) * 0.06);
            }
            return;
        } else if (igniting && last < 0.5F && p >= 0.5F) {
            // Ignition burst: flame ring, a spit of lava and smoke around the body.
            net.minecraft.world.phys.Vec3 c = bb.getCenter();
            for (int i = 0; i < com.melmelix.client.LowPerf.particles(36); i++) {
                net.minecraft.world.phys.Vec3 s = surface(r, bb);
                // The burst direction runs outward from the box center through the surface point,
                // so the flames spread radially; speed ranges from 0.08 to 0.20.
                net.minecraft.world.phys.Vec3 d = s.subtract(c).normalize().scale(0.08 + r.nextDouble() * 0.12);
                level.addParticle(paletteParticle(e, r.nextFloat() < 0.75F
                                ? net.minecraft.core.particles.ParticleTypes.FLAME
                                : net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME),
                        s.x, s.y, s.z, d.x, d.y + 0.04, d.z);
            }
            for (int i = 0; i < com.melmelix.client.LowPerf.particles(6); i++) {
                net.minecraft.world.phys.Vec3 s = surface(r, bb);
                level.addParticle(paletteParticle(e, net.minecraft.core.particles.ParticleTypes.LAVA), s.x, s.y, s.z, 0, 0, 0);
            }
            for (int i = 0; i < com.melmelix.client.LowPerf.particles(10); i++) {
                net.minecraft.world.phys.Vec3 s = surface(r, bb);
                level.addParticle(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE, s.x, s.y, s.z, 0, 0.05, 0);
            }
            return;
        } else if (igniting) {
            // Sustained wrap: flames licking the surface, embers, a ground trail while moving, and the
            // occasional fire crackle. Low-performance mode lowers the flame and ember rates.
            if (r.nextFloat() < (com.melmelix.client.LowPerf.on() ? 0.15F : 0.45F)) {
                net.minecraft.world.phys.Vec3 s = surface(r, bb);
                level.addParticle(paletteParticle(e, r.nextFloat() < 0.6F
                        ? net.minecraft.core.particles.ParticleTypes.SMALL_FLAME
                        : net.minecraft.core.particles.ParticleTypes.FLAME), s.x,
                        Math.max(s.y, bb.minY + bb.getYsize() * 0.5), s.z, 0, 0.03 + r.nextDouble() * 0.03, 0);
            }
            if (r.nextFloat() < (com.melmelix.client.LowPerf.on() ? 0.04F : 0.12F)) {
                level.addParticle(new net.minecraft.core.particles.DustParticleOptions(EMBER, 0.6F),
                        bb.minX + r.nextDouble() * bb.getXsize(), bb.maxY + r.nextDouble() * 0.3,
                        bb.minZ + r.nextDouble() * bb.getZsize(), 0, 0.05, 0);
            }
            net.minecraft.world.phys.Vec3 v = e.getDeltaMovement();
            // This is the squared horizontal speed. 0.004 is about 0.063 blocks per tick and 0.05
            // is about 0.22 blocks per tick.
            double speed = v.x * v.x + v.z * v.z;
            if (speed > 0.004 && e.onGround()) {
                // Ground trail behind the feet; denser when moving fast.
                int n = speed > 0.05 ? com.melmelix.client.LowPerf.particles(3) : 1;
                for (int i = 0; i < n; i++) {
                    level.addParticle(paletteParticle(e, r.nextFloat() < 0.7F
                                    ? net.minecraft.core.particles.ParticleTypes.FLAME
                                    : net.minecraft.core.particles.ParticleTypes.SMOKE),
                            bb.minX + r.nextDouble() * bb.getXsize(), bb.minY + 0.05,
                            bb.minZ + r.nextDouble() * bb.getZsize(), -v.x * 0.1, 0.02, -v.z * 0.1);
                }
            }
            // Forty-one ticks with an 80 percent chance gives a crackle roughly every two seconds,
            // tied to the entity's age rather than a shared clock.
            if (e.tickCount % 41 == 0 && r.nextFloat() < 0.8F) {               // fire crackle
                level.playLocalSound(e.getX(), e.getY() + bb.getYsize() * 0.6, e.getZ(),
                        net.minecraft.sounds.SoundEvents.FIRE_AMBIENT, net.minecraft.sounds.SoundSource.NEUTRAL,
                        0.5F + r.nextFloat() * 0.2F, 0.6F + r.nextFloat() * 0.2F, false);
            }
            return;
        } else if (last >= 0.5F && p < 0.5F) {
            // Quenched: flames die and wispy smoke is left behind.
            for (int i = 0; i < com.melmelix.client.LowPerf.particles(16); i++) {
                net.minecraft.world.phys.Vec3 s = surface(r, bb);
                level.addParticle(net.minecraft.core.particles.ParticleTypes.SMOKE, s.x, s.y, s.z, 0, 0.06, 0);
            }
        }
        // Switched off: soot keeps lifting off while the body fades.
        if (r.nextFloat() < 0.5F) {
            net.minecraft.world.phys.Vec3 s = surface(r, bb);
            level.addParticle(r.nextFloat() < 0.6F ? net.minecraft.core.particles.ParticleTypes.SMOKE
                    : new net.minecraft.core.particles.DustParticleOptions(ASH, 1.0F), s.x, s.y, s.z, 0, 0.03, 0);
        }
    }

    /** Random point on the bounding-box surface (a face), so effects wrap the body at any pose. */
    private static net.minecraft.world.phys.Vec3 surface(net.minecraft.util.RandomSource r,
                                                         net.minecraft.world.phys.AABB bb) {
        double x = bb.minX + r.nextDouble() * bb.getXsize();
        double y = bb.minY + r.nextDouble() * bb.getYsize();
        double z = bb.minZ + r.nextDouble() * bb.getZsize();
        // One axis is pinned to a face: x to either side, y to the top only, z to either side. The
        // bottom face is never chosen, so effects do not spawn under the body.
        switch (r.nextInt(3)) {
            case 0 -> x = r.nextBoolean() ? bb.minX : bb.maxX;
            case 1 -> y = bb.maxY;
            default -> z = r.nextBoolean() ? bb.minZ : bb.maxZ;
        }
        return new net.minecraft.world.phys.Vec3(x, y, z);
    }
}
