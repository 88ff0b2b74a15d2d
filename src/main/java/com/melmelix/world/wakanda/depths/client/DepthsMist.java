/*
 * On each unpaused client tick in the Wakanda level, tries three random points around the local
 * player and spawns mist over any that start in air with ground close below; the only shared state
 * is the constant particle option.
 */
package com.melmelix.world.wakanda.depths.client;

import com.melmelix.world.wakanda.Wakanda;
import com.melmelix.world.wakanda.depths.DepthsSite;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

/**
 * Client-side mist around the player inside the depths site, from z 1256 on:
 * a few dust particles per tick just above the ground, with the odd end rod spark.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class DepthsMist {

    /**
     * Dust fading from the first colour to the second, drawn at scale 3.2.
     */
    private static final DustColorTransitionOptions MIST =
        new DustColorTransitionOptions(new Vector3f(0.55f, 0.78f, 0.95f), new Vector3f(0.16f, 0.30f, 0.50f), 3.2f);

    private DepthsMist() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        Level level = mc.level;
        if (p == null || level == null || mc.isPaused() || !Wakanda.isLevel(level)) return;
        // The z check narrows the site, so at z 1255.9 inside the site no mist appears.
        if (!DepthsSite.inside(p.getX(), p.getY(), p.getZ()) || p.getZ() < 1256.0) return;

        RandomSource r = p.getRandom();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 3; i++) { // three tries per tick
            // dx and dz each fall within ±22 blocks of the player.
            double dx = (r.nextDouble() - 0.5) * 44;
            double dz = (r.nextDouble() - 0.5) * 44;
            double x = p.getX() + dx, z = p.getZ() + dz;
            // The offset runs from -10.8 (at 0) to just under +7.2, biased downward.
            double y = p.getY() + (r.nextDouble() - 0.6) * 18;
            pos.set(x, y, z);
            if (!level.getBlockState(pos).isAir()) continue; // must start in air
            // Each step moves pos one block down, so when the loop ends early pos sits on the
            // first solid block.
            int drop = 0;
            while (drop < 10 && level.getBlockState(pos.move(0, -1, 0)).isAir()) drop++;
            if (drop >= 10) continue; // no ground within ten blocks
            // Placed 1.2 to 2.7 above that solid block's base, meaning just over its top face,
            // with slight sideways drift.
            level.addParticle(MIST, x, pos.getY() + 1.2 + r.nextDouble() * 1.5, z,
                (r.nextDouble() - 0.5) * 0.02, 0, (r.nextDouble() - 0.5) * 0.02);
            // An end rod spark appears on about one point in four.
            if (r.nextInt(4) == 0)
                level.addParticle(ParticleTypes.END_ROD, x, pos.getY() + 1.1, z, 0, 0.01 + r.nextDouble() * 0.02, 0);
        }
    }
}
