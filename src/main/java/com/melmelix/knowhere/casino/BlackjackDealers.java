/*
 * Keeps one card-dealer cast entity at each blackjack post in the Knowhere dimension, runs its
 * dialogue and times its short poses. Player ticks in Knowhere periodically call ensure, which
 * spawns, deduplicates and re-posts dealers by scene tag. gesture stores an expiry tick per entity
 * id in GESTURES, and the server tick sets expired bj_ poses back to READY. Opening the dialogue
 * stores the dealer id in ASKED for that player, and choose acts only when the reply comes from
 * that dealer, consuming the entry.
 */
package com.melmelix.knowhere.casino;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.cast.CastDialogues;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.knowhere.casino.roulette.RouletteTable;
import com.melmelix.network.OpenScreenPayload;
import com.melmelix.npc.Dialogue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Knowhere's blackjack dealers ({@link CastRole#CARD_DEALER}, a role shared with the roulette
 * croupier): ensure-spawn from the layout, dealer dialogue offering a seat at the table, and
 * short gestures that fall back to the ready pose.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BlackjackDealers {
    /** Scene tag prefix for table dealers; the dealer index is appended. */
    static final String SCENE = "knowhere_bj_";

    /** Ready pose. */
    public static final String READY = "bj_ready";

    /** Number of greeting lines. */
    private static final int GREETINGS = 4;

    private BlackjackDealers() {
    }

    private static boolean isKnowhere(Level level) {
        return level.dimension().location().equals(MelmeLixMod.id("knowhere"));
    }

    /** Ensure tick: keep exactly one dealer at every mapped post. */
    public static void ensure(ServerLevel level) {
        // Each post is read as x, y, z and yaw, and its index i is used both as the scene suffix
        // and as the variant passed to spawn.
        double[][] posts = CasinoSpots.BLACKJACK_DEALERS;
        for (int i = 0; i < posts.length; i++) {
            double[] p = posts[i];
            BlockPos at = BlockPos.containing(p[0], p[1], p[2]);
            // Only where entities are loaded and ticking.
            if (!level.areEntitiesLoaded(ChunkPos.asLong(at)) || !level.isPositionEntityTicking(at)) {
                continue;
            }
            String scene = SCENE + i;
            List<CastEntity> found = new ArrayList<>();
            // Searches a box inflated by 48 blocks around the post for living dealers with this
            // post's scene, leaving out mirage copies so an illusion is not counted as the real
            // dealer.
            for (CastEntity e : level.getEntitiesOfClass(CastEntity.class,
                    new AABB(at).inflate(48.0),
                    c -> c.isAlive() && scene.equals(c.scene()) && !Mirage.isMirage(c))) {
                found.add(e);
            }
            if (found.isEmpty()) {
                CastEntity d = CastEntity.spawn(level, CastRole.CARD_DEALER, i, p[0], p[1], p[2], (float) p[3]);
                d.setScene(scene);
                d.setPoseKey(READY);
                level.addFreshEntity(d);
                continue;
            }
            // Every match after the first is discarded, so three matches leave one. Which one
            // survives depends on the order getEntitiesOfClass returns.
            for (int k = 1; k < found.size(); k++) {
                found.get(k).discard();
            }
            CastEntity d = found.get(0);
            // A squared distance over 4.0 means the dealer is more than 2 blocks from its post and
            // gets re-posted; a dealer 1.5 blocks away (2.25) is left where it is.
            if (d.distanceToSqr(p[0], p[1], p[2]) > 4.0) {
                d.setPost(p[0], p[1], p[2], (float) p[3]);
            }
            // Only an empty pose key is replaced, so a running gesture pose is left for the tick
            // handler to reset.
            if (d.poseKey().isEmpty()) {
                d.setPoseKey(READY);
            }
        }
    }

    /** Show a gesture, then return to the ready pose. */
    public static void gesture(CastEntity dealer, String pose, int ticks) {
        // The expiry is the server tick count plus at least 5 ticks, so ticks = 3 at tick 1000
        // gives 1005. Without a server the pose is set but no reset is scheduled.
        dealer.setPoseKey(pose);
        if (dealer.getServer() != null) {
            GESTURES.put(dealer.getId(), (long) dealer.getServer().getTickCount() + Math.max(5, ticks));
        }
    }

    /**
     * Maps entity id to the server tick at which its gesture ends. A new gesture on the same
     * dealer overwrites the earlier expiry.
     */
    private static final Map<Integer, Long> GESTURES = new ConcurrentHashMap<>();
    /** Which dealer each player was last offered a choice by. */
    private static final Map<UUID, Integer> ASKED = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (GESTURES.isEmpty()) {
            return;
        }
        long now = event.getServer().getTickCount();
        // Entries not yet due are kept, and each expired entry is removed whether or not its
        // dealer is found.
        GESTURES.entrySet().removeIf(e -> {
            if (now < e.getValue()) {
                return false;
            }
            // Fall back to a mirage creature when the dealer is not found in Knowhere.
            ServerLevel level = event.getServer().getLevel(
                    ResourceKey.create(Registries.DIMENSION, MelmeLixMod.id("knowhere")));
            Entity d = level == null ? null : level.getEntity(e.getKey());
            if (d == null) {
                d = Mirage.creature(event.getServer(), e.getKey());
            }
            // Only poses with the bj_ prefix are reset, so a pose that other code set after the
            // gesture is kept.
            if (d instanceof CastEntity c && c.poseKey().startsWith("bj_")) {
                c.setPoseKey(READY);
            }
            return true;
        });
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player
                && (player.tickCount % 100) == 37 && isKnowhere(player.level())) {
            ensure(player.serverLevel());
        }
    }

    /** Registers the card dealer dialogue; the roulette croupier is routed to its table. */
    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // The map is static, so expiries keyed by entity ids from an earlier server run are
        // dropped here.
        GESTURES.clear();
        CastDialogues.register(CastRole.CARD_DEALER, new CastDialogues.Handler() {
            @Override
            public void open(ServerPlayer player, CastEntity who) {
                if ("roulette_croupier".equals(who.scene())) {
                    RouletteTable.talk(player, who);
                    return;
                }
                greet(player, who);
            }

            @Override
            public void choose(ServerPlayer player, CastEntity who, int option) {
                // Removing the entry means a page is answered at most once. A repeated click, or a
                // reply with no recorded ask, is ignored.
                Integer asked = ASKED.remove(player.getUUID());
                if (asked == null || asked != who.getId()) {
                    return; // stale page
                }
                // The option numbers follow the button order in greet: 0 is play or sit, 1 is
                // how-to, and any other value says goodbye.
                if (option == 0) {
                    Blackjack.open(player, who);
                } else if (option == 1) {
                    PacketDistributor.sendToPlayer(player,
                            new OpenScreenPayload("casino_howto:blackjack:" + who.getId()),
                            new CustomPacketPayload[0]);
                } else {
                    Dialogue.say(player, who, Component.translatable(
                            "dialogue.melmelix.blackjack.bye." + player.getRandom().nextInt(3)), 60);
                }
            }
        });
    }

    private static void greet(ServerPlayer player, CastEntity who) {
        String p = "dialogue.melmelix.blackjack.";
        Component line;
        // A player with a game in progress gets the resume line and a sit button in place of a
        // greeting and play.
        if (Blackjack.playing(player)) {
            line = Component.translatable(p + "resume");
        } else {
            // Variant 1 uses the hello_b lines. The suffix is a random 0 to 3 taken from
            // GREETINGS.
            line = Component.translatable(p + (who.variant() == 1 ? "hello_b." : "hello.")
                    + player.getRandom().nextInt(GREETINGS));
        }
        // The dealer is recorded before the page is shown, so that choose can match the reply to
        // this dealer.
        ASKED.put(player.getUUID(), who.getId());
        who.attend(player, 100);
        Dialogue.show(player, who, line, List.of(
                Component.translatable(p + (Blackjack.playing(player) ? "sit" : "play")),
                Component.translatable(p + "howto"),
                Component.translatable("dialogue.melmelix.farewell")));
    }
}
