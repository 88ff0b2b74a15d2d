package com.melmelix.ironman.cave;

import com.melmelix.ironman.story.InsurgentEntity;
import com.melmelix.ironman.workshop.CaveMentorEntity;
import com.melmelix.ironman.workshop.Workshop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The guards' watch over the cave. Striking one of the wardens raises an alert in that cave's
 * chamber for a while; during it no work is done at the stands there. Also seats the mentor.
 */
public final class CaveWatch {
    /** How long an alert stands, in ticks. */
    public static final int ALERT_TICKS = 200;

    /** Game time each cave's alert ends, keyed by the cave's origin. */
    private static final Map<BlockPos, Long> ALERTS = new ConcurrentHashMap<>();

    private CaveWatch() {}

    /** Whether an alert stands over the cave chamber {@code pos} lies in. */
    public static boolean alert(ServerLevel level, BlockPos pos) {
        if (ALERTS.isEmpty() || level.dimension() != Level.OVERWORLD) return false;
        long now = level.getGameTime();
        Vec3 at = Vec3.atCenterOf(pos);
        for (Map.Entry<BlockPos, Long> e : ALERTS.entrySet()) {
            if (e.getValue() > now && IronCave.inChamber(e.getKey(), at)) return true;
        }
        return false;
    }

    /** A player struck a warden: the cave it stands in goes on alert. */
    public static void struck(ServerPlayer player, InsurgentEntity warden) {
        ServerLevel level = player.serverLevel();
        if (level.dimension() != Level.OVERWORLD) return;
        for (BlockPos origin : IronCave.origins(level.getServer())) {
            if (!IronCave.inChamber(origin, warden.position())) continue;
            // A new strike only restarts the clock; the line is shown once per alert.
            boolean fresh = ALERTS.getOrDefault(origin, 0L) <= level.getGameTime();
            ALERTS.put(origin, level.getGameTime() + ALERT_TICKS);
            warden.getLookControl().setLookAt(player);
            if (fresh) {
                player.displayClientMessage(Component.translatable("message.melmelix.cave.alert")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }
    }

    /** The rockfall at the cave {@code origin} was blown: the captives are out, the watch is over. */
    public static void onBlown(ServerPlayer player, BlockPos origin, boolean first) {
        ALERTS.remove(origin);
    }

    /** Seats the mentor at his spot in the cave at {@code origin}, unless one already sits there. */
    public static void ensureMentor(ServerLevel level, BlockPos origin) {
        BlockPos spot = IronCave.mentorSpot(origin);
        if (!level.getEntitiesOfClass(CaveMentorEntity.class, new AABB(spot).inflate(3)).isEmpty()) return;
        CaveMentorEntity mentor = new CaveMentorEntity(Workshop.CAVE_MENTOR.get(), level);
        // Facing south, into the chamber.
        mentor.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0f, 0f);
        mentor.setYHeadRot(0f);
        mentor.setYBodyRot(0f);
        level.addFreshEntity(mentor);
    }
}
