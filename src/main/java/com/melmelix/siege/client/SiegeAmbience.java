package com.melmelix.siege.client;

import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * client-side ambience for the ancestral area of the flashback level: ash drifting over the ground,
 * rising motes and the occasional glow around the player. fewer particles in low-performance mode
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SiegeAmbience {

    private SiegeAmbience() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        Player p = mc.player;
        // does nothing unless the player stands in the ancestral area of the flashback level; the
        // area is looked up from the player's block column
        if (level == null || p == null || mc.isPaused() || !Flashback.isLevel(level)
                || FlashbackLayout.areaAt(Mth.floor(p.getX()), Mth.floor(p.getZ())) != FlashbackLayout.Area.ANCESTRAL) {
            return;
        }
        RandomSource r = level.random;
        // ash drifting just above the ground, only where the ground is near the player's height
        boolean lowPerf = com.melmelix.client.LowPerf.on();
        int puffMotes = lowPerf ? 2 : 5;
        for (int i = 0; i < puffMotes; i++) {
            double x = p.getX() + (r.nextDouble() - 0.5) * 44;
            double z = p.getZ() + (r.nextDouble() - 0.5) * 44;
            int g = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(x), Mth.floor(z));
            // skips spots where the ground is more than 14 blocks above or below the player, such
            // as cliff bottoms, so ash is not spawned out of view
            if (Math.abs(g - p.getY()) > 14) {
                continue;
            }
            level.addParticle(net.minecraft.core.particles.ParticleTypes.WHITE_ASH, x,
                    g + 0.2 + r.nextDouble() * 0.9, z, 0.02 + r.nextDouble() * 0.02,
                    0.0, (r.nextDouble() - 0.5) * 0.02);
        }
        // one chance in 3 per tick, or one in 6 in low-performance mode
        if (r.nextInt(lowPerf ? 6 : 3) == 0) { // a mote rising slowly from the ground
            double x = p.getX() + (r.nextDouble() - 0.5) * 30;
            double z = p.getZ() + (r.nextDouble() - 0.5) * 30;
            int g = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(x), Mth.floor(z));
            level.addParticle(net.minecraft.core.particles.ParticleTypes.END_ROD, x, g + 0.4, z,
                    0.0, 0.015 + r.nextDouble() * 0.02, 0.0);
        }
        if (r.nextInt(lowPerf ? 20 : 8) == 0) { // an occasional glow in the air around the player
            // snapped to a block and then centred on it at x and z, while the height stays on the
            // block's floor
            BlockPos at = BlockPos.containing(p.getX() + (r.nextDouble() - 0.5) * 24,
                    p.getY() + 1 + r.nextDouble() * 3, p.getZ() + (r.nextDouble() - 0.5) * 24);
            level.addParticle(net.minecraft.core.particles.ParticleTypes.GLOW, at.getX() + 0.5,
                    at.getY(), at.getZ() + 0.5, (r.nextDouble() - 0.5) * 0.02, 0.005,
                    (r.nextDouble() - 0.5) * 0.02);
        }
    }
}
