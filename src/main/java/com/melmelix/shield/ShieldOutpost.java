package com.melmelix.shield;

import com.melmelix.pointbreak.CraterHammer;
import com.melmelix.pointbreak.Perimeter;
import com.melmelix.quest.StoryMode;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.WorldCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Shield outpost.
 *
 * <p>Players inside the {@value #FENCE} block fence are told off by the loudspeaker
 * and marked hostile to the agents; players approaching within {@value #WARN} blocks
 * outside the fence hear periodic warnings. Once Mjolnir has been taken the outpost
 * stays quiet.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ShieldOutpost {

    private ShieldOutpost() {
    }

    /** The artifact id. Its position lives in {@link ArtifactRegistry}. */
    public static final String KEY = "shield_outpost";

    /** Half-width of the fenced square around the centre, in blocks. */
    public static final int FENCE = 34;

    /** How far outside the fence the loudspeaker warns, in blocks. */
    public static final int WARN = 20;

    /** How many different things the loudspeaker can say. */
    private static final int LINES = 5;

    /** World-state flag: set once Mjolnir has been taken. */
    public static final String QUIET = "shield_outpost_quiet";

    /** Player uuid -> world time their hostility expires. */
    private static final Map<UUID, Long> HOSTILE = new HashMap<>();

    /** Player uuid -> world time the loudspeaker may speak to them again. */
    private static final Map<UUID, Long> NEXT_WARN = new HashMap<>();

    public static BlockPos centre(final MinecraftServer server) {
        var entry = ArtifactRegistry.get(server.overworld()).find(KEY);
        // Null when the outpost has not been placed; callers then skip all outpost logic.
        return entry == null ? null : entry.pos;
    }

    /** Whether the player's hostility has not yet expired. */
    public static boolean hostile(final ServerPlayer p) {
        var until = HOSTILE.get(p.getUUID());
        // Compared with game time of the player's current level, which is the overworld clock for
        // the times set by onServerTick.
        return until != null && p.serverLevel().getGameTime() < until;
    }

    /** Marks the player hostile for at least the given number of ticks. */
    public static void provoke(final ServerPlayer p, final int ticks) {
        long until = p.serverLevel().getGameTime() + ticks;
        // Keeps the later expiry, so a short provocation never cuts a longer one.
        HOSTILE.merge(p.getUUID(), until, Math::max);
    }

    public static void calm(final ServerPlayer p) {
        HOSTILE.remove(p.getUUID());
    }

    /** Marks the outpost permanently quiet. */
    public static void mjolnirTaken(final MinecraftServer server) {
        var reg = ArtifactRegistry.get(server.overworld());
        var c = centre(server);
        // The flag is stored as a placed artifact; its position is only filler, falling back to
        // the origin when the outpost is missing.
        if (!reg.isPlaced(QUIET)) reg.placed(QUIET, Level.OVERWORLD, c != null ? c : BlockPos.ZERO);
    }

    private static boolean quiet(final MinecraftServer server) {
        var reg = ArtifactRegistry.get(server.overworld());
        if (reg.isPlaced(QUIET)) return true;
        var mj = reg.all().get("mjolnir");
        // Once Mjolnir is held the quiet flag is written, so the outpost stays quiet even if the
        // hammer is later dropped.
        if (mj != null && mj.state == ArtifactRegistry.State.HELD) {
            mjolnirTaken(server);
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        var server = event.getServer();
        // Runs every 10 ticks, offset by 3 to spread work away from other every-10-tick checks.
        if (server.getTickCount() % 10 != 3) return;
        var c = centre(server);
        if (c == null || WorldCompat.flatOverworld(server)) return;
        if (StoryMode.off(server)) return;
        var level = server.overworld();
        long now = level.getGameTime();
        boolean quietAll = quiet(server);
        boolean story = StoryMode.on(server);

        for (var p : level.players()) {
            if (p.isSpectator()) continue;

            // In story mode each player's own hammer state decides whether the outpost is quiet for them.
            boolean quiet = story ? CraterHammer.taken(p) : quietAll;

            // Spared players are ignored in story mode.
            if (story && Perimeter.spared(p)) continue;

            // Only players within the outpost's vertical band count.
            int dy = p.getBlockY() - c.getY();
            // Players more than 24 blocks below or 48 above the centre are ignored.
            if (dy < -24 || dy > 48) continue;

            // Chebyshev distance past the fence edge: 0 or less means inside the square, e.g. 40
            // blocks east gives 6 outside.
            int out = Math.max(Math.abs(p.getBlockX() - c.getX()), Math.abs(p.getBlockZ() - c.getZ())) - FENCE;
            if (out <= 0) {
                if (p.isCreative()) continue;
                // The warning plays only when not already hostile, so it sounds once per stay
                // rather than every check.
                if (!hostile(p) && !quiet) {
                    p.displayClientMessage(loudspeaker("message.melmelix.shield.intruder",
                            ChatFormatting.RED), true);
                    p.playNotifySound(SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.HOSTILE, 1.0f, 0.6f);
                }
                // Refreshed every 10 ticks while inside, so hostility lasts 600 ticks after
                // leaving.
                provoke(p, 600);
                continue;
            }

            // Outside the fence but within warning distance: a periodic loudspeaker warning.
            if (quiet || out > WARN) continue;
            if (now < NEXT_WARN.getOrDefault(p.getUUID(), 0L)) continue;
            // Next warning in 160 to 240 ticks.
            NEXT_WARN.put(p.getUUID(), now + 160 + level.getRandom().nextInt(81));

            // A random warning line.
            int line = level.getRandom().nextInt(LINES);
            p.displayClientMessage(loudspeaker("message.melmelix.shield.warn." + line,
                    ChatFormatting.YELLOW), true);
            p.playNotifySound(SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.AMBIENT, 0.8f, 0.8f);
        }
    }

    private static net.minecraft.network.chat.Component loudspeaker(final String key, final ChatFormatting colour) {
        return Component.translatable("message.melmelix.shield.loudspeaker")
                .withStyle(ChatFormatting.GRAY)
                .append(" ")
                .append(Component.translatable(key).withStyle(colour));
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        HOSTILE.remove(event.getEntity().getUUID());
        NEXT_WARN.remove(event.getEntity().getUUID());
    }
}
