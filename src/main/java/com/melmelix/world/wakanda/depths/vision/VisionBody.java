package com.melmelix.world.wakanda.depths.vision;

import com.melmelix.world.wakanda.Wakanda;
import com.melmelix.world.wakanda.depths.DepthsRegistry;
import com.melmelix.world.wakanda.depths.DepthsSite;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Keeps the single Vision body at its site in the Wakandan level and plays
 * the sound and particle burst when its stage changes.
 */
@EventBusSubscriber(modid = "melmelix")
public final class VisionBody {

    private VisionBody() {}

    private static int stage = 0;

    /** The stage the Vision is currently wearing (0..4). */
    public static int currentStage() { return stage; }

    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1.00f, 0.82f, 0.25f), 1.6f);

    /**
     * Search box around the site: 6 blocks out on each side and below, 8 above, so a body that
     * drifted a little is still found and reused.
     */
    private static AABB box() {
        double[] p = DepthsSite.visionBody();
        return new AABB(p[0] - 6.0, p[1] - 6.0, p[2] - 6.0,
                        p[0] + 6.0, p[1] + 8.0, p[2] + 6.0);
    }

    /** Ensure exactly one body exists at the site; returns it. */
    public static VisionBodyEntity ensure(ServerLevel level) {
        double[] p = DepthsSite.visionBody();
        if (!Wakanda.isLevel(level)) return null;
        // Never spawn into an unloaded chunk; the ticker retries later.
        if (!level.hasChunk((int) Math.floor(p[0]) >> 4, (int) Math.floor(p[2]) >> 4)) return null;

        // Keeps the first living body found and discards every other match, including dead ones,
        // so repeated calls converge on exactly one body.
        List<VisionBodyEntity> found = level.getEntitiesOfClass(VisionBodyEntity.class, box());
        VisionBodyEntity body = null;
        for (VisionBodyEntity v : found) {
            if (body == null && v.isAlive()) body = v; else v.discard();
        }
        if (body == null) {
            // create may return null; the caller then gets null and the next tick retries.
            body = DepthsRegistry.VISION_BODY.get().create(level);
            if (body == null) return null;
            body.moveTo(p[0], p[1], p[2], 180f, 0);
            body.addTag(VisionBodyEntity.TAG);
            body.setStage(stage, true);
            level.addFreshEntity(body);
        } else {
            // hold him in place
            if (body.distanceToSqr(p[0], p[1], p[2]) > 0.01)
                body.moveTo(p[0], p[1], p[2], 180f, 0);
            // Quiet sync: the static stage wins over whatever the entity loaded from its save
            // data.
            if (body.stage() != stage) body.setStage(stage, true);
        }
        return body;
    }

    /** Set his stage; when it CHANGES, play the transition effects at the body. */
    public static void stage(ServerLevel level, int s) {
        // Input is clamped to 0..4, so 7 becomes 4 and -1 becomes 0 before the change test.
        s = Math.max(0, Math.min(4, s));
        boolean changed = s != stage;
        VisionBodyEntity body = ensure(level);
        // The static stage is updated after ensure, so ensure's quiet sync does not take the
        // change before the set below stamps it; it is updated even when no body can be ensured,
        // so a later ensure applies it quietly.
        stage = s;
        if (body == null) return;
        // Non-quiet set stamps SINCE with the game time, but only when the entity's stage actually
        // differs.
        body.setStage(s, false);

        // Effects play only on a real change of the static stage; re-staging to the same value is
        // silent.
        if (!changed) return;
        double x = body.getX(), y = body.getY() + 1.0, z = body.getZ();
        switch (s) {
            case 1 -> {
                level.playSound(null, x, y, z, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 3f, 0.6f);
                level.playSound(null, x, y, z, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 3f, 0.5f);
                level.sendParticles(ParticleTypes.CLOUD, x, y, z, 40, 2.0, 1.0, 2.0, 0.02);
            }
            case 2 -> {
                level.playSound(null, x, y, z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 3f, 1.2f);
                level.sendParticles(GOLD, x, y + 0.9, z, 40, 0.2, 0.2, 0.2, 0.0);
            }
            case 3 -> {
                level.playSound(null, x, y, z, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 3f, 0.8f);
                level.sendParticles(GOLD, x, y, z, 120, 0.6, 1.1, 0.6, 0.0);
                level.sendParticles(ParticleTypes.END_ROD, x, y, z, 40, 2.5, 2.5, 2.5, 0.05);
            }
            case 4 -> {
                level.playSound(null, x, y, z, SoundEvents.TOTEM_USE, SoundSource.BLOCKS, 2f, 0.7f);
                level.sendParticles(ParticleTypes.FLASH, x, y + 0.8, z, 1, 0, 0, 0, 0);
                level.sendParticles(GOLD, x, y, z, 200, 2.0, 2.0, 2.0, 0.0);
            }
            // Stage 0 has no transition effect.
            default -> {}
        }
    }

    /** Returns the stage and the body to 0 without effects. */
    public static void reset(ServerLevel level) {
        // Cleared before ensure so a newly spawned body also starts at 0.
        stage = 0;
        VisionBodyEntity body = ensure(level);
        if (body != null) body.setStage(0, true);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once every 40 ticks, on ticks 19, 59, 99 and so on.
        if (event.getServer().getTickCount() % 40 != 19) return;
        ServerLevel level = event.getServer().getLevel(Wakanda.KEY);
        if (level == null || level.players().isEmpty()) return;
        // Materialize only when a player is within 128 blocks.
        double[] p = DepthsSite.visionBody();
        boolean near = false;
        for (ServerPlayer pl : level.players()) {
            // Squared distance compared against 128 squared (16384) to avoid a square root.
            if (pl.distanceToSqr(p[0], p[1], p[2]) < 128.0 * 128.0) { near = true; break; }
        }
        if (near) ensure(level);
    }

    /** Stage is in-memory only; reset it when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Nothing carries the static stage across a restart; a saved body is set back to 0 by the
        // next ensure.
        stage = 0;
    }
}
