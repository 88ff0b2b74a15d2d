/*
 * Turns a single ability press into a timed shower of meteors around the aimed point. start
 * computes every meteor's target, launch point, size and due time at once and queues them in the
 * static PENDING list; the end-of-tick handler spawns each entry once its level's game time
 * reaches that entry's time and removes it. In six-star mode one extra finale entry (moon or
 * asteroid) is queued after the last meteor. Entries hold only the dimension key and owner UUID,
 * so they survive the owner logging out, and the list is emptied when the server stops.
 */
package com.melmelix.power;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.Mastery;
import com.melmelix.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Метеоритный дождь: метеоры падают со случайной задержкой в круг вокруг точки прицела
 * (до 200 блоков). На 6★ дождь плотнее и шире, метеоры бурят блоки, а в конце падает
 * луна (при достаточном мастерстве Космоса) или астероид.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MeteorShower {
    public static final double RANGE = 200.0;
    /**
     * With a spread of 40 and a duration of 160 ticks this is roughly one meteor every 3 ticks.
     */
    private static final int COUNT = 48; // метеоров без 6★ за нажатие
    private static final int DURATION = 160;
    private static final double SPREAD = 40.0;
    /** Дождь 6★: заметно плотнее. */
    private static final int COUNT_SIX = 84;
    private static final int DURATION_SIX = 180;
    private static final double SPREAD_SIX = 50.0;

    private static final int METEOR = 0;
    private static final int METEOR_SIX = 1;
    private static final int MOON = 2;
    private static final int ASTEROID = 3;
    /** Астероид 6★ — падает вместо луны, если она ещё недоступна. */
    private static final float ASTEROID_SIZE = 10.0f;

    /** Очередь отложенных падений — метеор возникает со случайной задержкой, не залпом. */
    private record Pending(ResourceKey<Level> dimension, UUID owner, Vec3 target, Vec3 from,
                           float size, float scale, long at, int kind, float heading) {}

    /**
     * Shared by all players and dimensions and touched only from the server thread.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private MeteorShower() {}

    public static void register() {
        ServerAbilities.register(GemAbility.METEOR_SHOWER, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                start(player);
                return true;
            }
        });
    }

    private static void start(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The aimed point, at most 200 blocks away.
        Vec3 centre = Aim.point(player, RANGE);
        RandomSource r = level.random;
        long now = level.getGameTime();
        float heading = r.nextFloat() * (float) (Math.PI * 2);
        float scale = Stones.offenseScale(player);
        boolean six = PowerUp.six(player);
        int count = six ? COUNT_SIX : COUNT;
        int duration = six ? DURATION_SIX : DURATION;
        double spread = six ? SPREAD_SIX : SPREAD;
        for (int i = 0; i < count; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Taking the square root spreads targets evenly over the disk's area instead of
            // bunching them at the centre.
            double d = Math.sqrt(r.nextDouble()) * spread;
            Vec3 target = centre.add(Math.cos(a) * d, 0, Math.sin(a) * d);
            // Все прилетают примерно с одной стороны; высоты/размеры вразброс.
            float h = heading + (r.nextFloat() - 0.5f) * 0.5f;
            // The horizontal offset is 45%–70% of the height, so meteors come in at a slant rather
            // than straight down.
            double tilt = 0.45 + r.nextDouble() * 0.25;
            double height = (six ? 100 : 80) + r.nextDouble() * 30;
            // For example height 90 with tilt 0.5 starts the meteor 90 blocks up and 45 blocks out
            // along heading h.
            Vec3 from = target.add(Mth.cos(h) * height * tilt, height, Mth.sin(h) * height * tilt);
            float size;
            if (six) {
                // Россыпь с редкими заметно крупными метеорами.
                size = i % 21 == 10 ? 7.0f
                        : 1.8f + r.nextFloat() * (r.nextFloat() < 0.3f ? 3.6f : 2.0f);
            } else {
                // Exactly one size-3.2 meteor (index 24) among sizes 0.9–2.9.
                size = i == COUNT / 2 ? 3.2f
                        : 0.9f + r.nextFloat() * (r.nextFloat() < 0.25f ? 2.0f : 1.0f);
            }
            // The 4-tick minimum delay keeps every meteor out of the current tick.
            long at = now + 4L + (long) (r.nextDouble() * duration);
            PENDING.add(new Pending(level.dimension(), player.getUUID(), target, from,
                    size, scale, at, six ? METEOR_SIX : METEOR, 0f));
        }
        if (six) {
            boolean moon = moonReady(player);
            Vec3 ground = ground(level, centre);
            // Финал дождя: луна по курсору или астероид с неба по направлению дождя.
            Vec3 from = moon ? centre
                    : ground.add(Mth.cos(heading) * 140.0 * 0.5, 140.0, Mth.sin(heading) * 140.0 * 0.5);
            // Due 12 ticks after the latest meteor can fall, so the finale always comes last.
            PENDING.add(new Pending(level.dimension(), player.getUUID(), ground, from,
                    moon ? 0f : ASTEROID_SIZE, scale, now + 4L + duration + 12L,
                    moon ? MOON : ASTEROID, heading));
        }
        level.playSound(null, centre.x, centre.y, centre.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 12.0f, 0.5f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.6f, 0.7f);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        var server = event.getServer();
        // Returning true removes an entry: it was spawned, cancelled or its dimension is not
        // loaded; false keeps it for a later tick.
        PENDING.removeIf(p -> {
            ServerLevel level = server.getLevel(p.dimension());
            if (level == null) return true;
            if (level.getGameTime() < p.at()) return false;
            // Если владелец уже не на 6★, падения 6★ ослабевают, а луна и астероид отменяются.
            boolean six = p.kind() != METEOR && stillSix(server, p.owner());
            if (p.kind() == MOON) {
                if (six) GiantMoonEntity.call(level, p.owner(), p.target(), p.heading(), p.scale());
                return true;
            }
            if (p.kind() == ASTEROID && !six) return true;
            MeteorEntity meteor = new MeteorEntity(ModEntities.METEOR.get(), level);
            meteor.setup(p.owner(), p.from(), p.target(),
                    !six && p.kind() != METEOR ? p.size() * 0.55f : p.size(), p.scale(), six);
            level.addFreshEntity(meteor);
            return true;
        });
    }

    /** Луна доступна с 6000 XP мастерства Космоса (или если мастерство выключено). */
    public static boolean moonReady(ServerPlayer player) {
        // When mastery is enabled, the requirement is at least 6000 Space mastery XP.
        return !Mastery.enabled(player) || Mastery.xp(player, GemType.SPACE) >= 6000;
    }

    /** Владелец всё ещё на 6★ (или его нет в сети). */
    static boolean stillSix(MinecraftServer server, UUID owner) {
        ServerPlayer p = owner == null ? null : server.getPlayerList().getPlayer(owner);
        // An offline or unknown owner counts as still six-star, so a queued finale still falls.
        return p == null || PowerUp.six(p);
    }

    /** Курсор → точка на земле. Если под курсором уже твёрдый блок — оставляем как есть. */
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        BlockPos below = BlockPos.containing(at.x, at.y - 0.5, at.z);
        // Keeps the aimed point if the block just below it has a collision shape.
        if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) return at;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(at.x), Mth.floor(at.z));
        // Uses the heightmap surface only when it is above the world's minimum height and below
        // the aimed point; otherwise keeps the original Y.
        return new Vec3(at.x, y > level.getMinBuildHeight() && y < at.y ? y : at.y, at.z);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Drops queued meteors so nothing spawns into a later session.
        PENDING.clear();
    }
}
