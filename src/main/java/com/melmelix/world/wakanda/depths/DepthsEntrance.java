/*
 * Runs a guarded gate conversation on the surface. A warden actor is kept spawned at a post, and
 * eligible players who enter a zone around the post see an intro camera shot and are then asked
 * whether they are ready. Per-player state lives in static sets and maps keyed by UUID: the ready
 * and declined answers, whether the shot was seen, when a shot ends and when the last question was
 * asked. The player tick drives the order of shot, then question, with a gap between questions,
 * and answers come back through the dialogue callback. Other code can query ready, prompt a
 * question, or report a door stop or a click on the warden.
 */
package com.melmelix.world.wakanda.depths;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.TitleCard;
import com.melmelix.quest.StoryMode;
import com.melmelix.siege.SiegeActorEntity;
import com.melmelix.siege.SiegeRegistry;
import com.melmelix.siege.SiegeTalk;
import com.melmelix.ultron.chain.MinesLink;
import com.melmelix.world.wakanda.people.PeopleRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class DepthsEntrance {

    private DepthsEntrance() {}

    /**
     * Tag that marks the warden; both entity lookups filter on it, so any actor with this tag near
     * the post counts as the warden.
     */
    public static final String WARDEN = "ib_depths_warden";

    static final String KE = "message.melmelix.depths.entrance.";

    /**
     * Answer indices as the dialogue returns them; they follow the order of the two options built
     * in ask, so ready is index 0.
     */
    public static final int READY = 0;
    public static final int NOT_YET = 1;

    /**
     * Post position in MinesLink layout coordinates; post() puts it at height 91.
     */
    private static final int POST_U = -5;
    private static final int POST_V = -6;

    /**
     * The zone spans layout v from -12 up to but not including 0, and u within 10 of the axis, so
     * the post at v -6 sits in its middle.
     */
    private static final int ZONE_V0 = -12;
    private static final int ZONE_HALF = 10;

    /**
     * Minimum ticks between two questions to one player, three seconds at 20 ticks per second.
     */
    private static final int ASK_GAP = 60;

    /**
     * Age in ticks after which fresh lets an ongoing talk with the warden be replaced by a new
     * question.
     */
    private static final int STALE = 300;

    /**
     * The six collections below are cleared together by both reset and onStopped.
     */
    private static final Set<UUID> READY_SET = new HashSet<>();
    private static final Set<UUID> DECLINED = new HashSet<>();
    private static final Set<UUID> SHOT_SEEN = new HashSet<>();
    private static final Set<UUID> OUTSIDE = new HashSet<>();
    /**
     * Server tick at which a player's intro shot ends; while an entry exists, atDoor and interact
     * stay silent and the tick waits for the shot.
     */
    private static final Map<UUID, Integer> SHOT_END = new HashMap<>();
    private static final Map<UUID, Integer> LAST_ASK = new HashMap<>();

    public static boolean ready(ServerPlayer p) {
        return p != null && READY_SET.contains(p.getUUID());
    }

    public static void reset(ServerPlayer p) {
        if (p == null) return;
        UUID u = p.getUUID();
        READY_SET.remove(u);
        DECLINED.remove(u);
        SHOT_SEEN.remove(u);
        OUTSIDE.remove(u);
        SHOT_END.remove(u);
        LAST_ASK.remove(u);
    }

    /**
     * Asks on demand and reports whether it did, ignoring the zone and the ask gap. It asks again
     * for a player who already said ready, return once the shot was seen, and first otherwise.
     */
    public static boolean prompt(ServerPlayer p) {
        SiegeActorEntity w = p != null && eligible(p) ? warden(p.serverLevel()) : null;
        if (w == null || !fresh(p, w)) return false;
        ask(p, w, READY_SET.contains(p.getUUID()) ? "again" : (SHOT_SEEN.contains(p.getUUID()) ? "return" : "first"));
        return true;
    }

    private static Vec3 post() { return MinesLink.at(POST_U, 91, POST_V); }

    /**
     * Example: a player at u 3, v -5, y 90 is inside; at v 0, u 11 or y 99 they are not.
     */
    private static boolean inZone(double x, double y, double z) {
        double u = MinesLink.u(x);
        double v = MinesLink.v(z);
        return v >= ZONE_V0 && v < 0
                && Math.abs(u) <= ZONE_HALF
                && y >= 88 && y <= 98;
    }

    static boolean story(ServerPlayer p) { return p.server != null && StoryMode.on(p.server); }

    /**
     * Needs a non-spectator on the surface with story mode on, the depths quest open and the
     * awakening step not yet reached.
     */
    private static boolean eligible(ServerPlayer p) {
        return !p.isSpectator() && MinesLink.isSurface(p.level())
                && story(p) && DepthsQuest.open(p) && !DepthsQuest.has(p, "vd.awakening");
    }

    // Translates world coordinates into the depths site's layout coordinates.
    private static boolean inFootprint(double x, double z) {
        // The layout origin u 0, v 0 is checked as site point (900, 1216).
        return DepthsSite.inFootprint(900.0 + MinesLink.u(x),
                1216.0 + MinesLink.v(z));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isAlive()
                || !MinesLink.isSurface(p.level())) return;
        double x = p.getX();
        double y = p.getY();
        double z = p.getZ();
        // Outside the footprint, leaving the mountains is checked once every 20 player ticks.
        if (!inFootprint(x, z)) { if (p.tickCount % 20 == 0) leftMountains(p); return; }
        UUID u = p.getUUID();
        // The remaining checks run every fifth tick, and only for eligible players.
        if (p.tickCount % 5 != 0 || !eligible(p)) return;

        int now = p.server.getTickCount();

        // A pending shot blocks everything else: the tick waits until the end tick passes or the
        // camera stops early, then drops the entry and asks the first question. Example: a shot
        // started at tick 1000 with length 150 is followed at the first check from tick 1150.
        Integer end = SHOT_END.get(u);
        if (end != null) {
            if (now < end && SceneCam.playing(p)) return;
            SHOT_END.remove(u);
            SiegeActorEntity w = warden(p.serverLevel());
            if (w != null) ask(p, w, "first");
            return;
        }
        // Once the player is ready, the tick stops asking; prompt and interact can still ask
        // again.
        if (READY_SET.contains(u)) return;

        // Declining silences the zone until the player steps well clear, with v below -24 or u
        // beyond 20; the next entry then asks again.
        if (DECLINED.contains(u)) {
            double v = MinesLink.v(z);
            if (v < ZONE_V0 - 12 || Math.abs(MinesLink.u(x)) > ZONE_HALF + 10) DECLINED.remove(u);
            return;
        }

        if (!inZone(x, y, z)) return;
        if (SiegeTalk.talking(p) || Cutscenes.held(p)) return;

        Integer last = LAST_ASK.get(u);
        if (last != null && now - last < ASK_GAP) return;
        SiegeActorEntity w = warden(p.serverLevel());
        if (w == null) return;

        // A first visit plays the shot and stamps the ask time at its start. Later visits go
        // straight to the return question.
        if (!SHOT_SEEN.contains(u)) {
            SHOT_SEEN.add(u);
            LAST_ASK.put(u, now);
            SHOT_END.put(u, now + frame(p, w));
        } else {
            ask(p, w, "return");
        }
    }

    /**
     * Returns false when the player is ineligible, a shot is pending or no warden is found.
     * Otherwise it shows the stopped message on the action bar and asks at most once per gap.
     */
    public static boolean atDoor(ServerPlayer p) {
        if (!eligible(p) || SHOT_END.containsKey(p.getUUID())) return false;
        SiegeActorEntity w = warden(p.serverLevel());
        if (w == null) return false;
        p.displayClientMessage(Component.translatable(KE + "stopped").withStyle(ChatFormatting.GOLD), true);
        if (fresh(p, w)) {
            Integer last = LAST_ASK.get(p.getUUID());
            if (last == null || p.server.getTickCount() - last >= ASK_GAP) {
                // A door stop marks the shot seen without playing it, so the zone will not start
                // the shot later.
                ask(p, w, SHOT_SEEN.contains(p.getUUID()) ? "stop" : "first");
                SHOT_SEEN.add(p.getUUID());
            }
        }
        return true;
    }

    /**
     * Allows a question when the player is not talking at all, or is talking to this warden and
     * the last question is more than 300 ticks old. A talk with anyone else blocks it.
     */
    private static boolean fresh(ServerPlayer p, SiegeActorEntity w) {
        if (!SiegeTalk.talking(p)) return true;
        Integer last = LAST_ASK.get(p.getUUID());
        return SiegeTalk.talkingTo(p, w) && (last == null || p.server.getTickCount() - last > STALE);
    }

    // Plays the intro camera shot toward the warden and returns its length in ticks.
    private static int frame(ServerPlayer p, SiegeActorEntity w) {
        // Crest and mouth are fixed points near the layout origin at ground height 90. The camera
        // starts 24 blocks before the origin, turns from the crest to the mouth and then to the
        // warden's head, and ends at the player's eyes.
        Vec3 o = MinesLink.at(0, 0, 0);
        double ox = o.x, oz = o.z;
        int gy = 90;
        Vec3 crest = new Vec3(ox, gy + 11 + 3.5, oz - 3.0);
        Vec3 mouth = new Vec3(ox + 1.0, gy + 4.5, oz + 2.0);
        Vec3 head = w.position().add(0, 1.7, 0);
        Vec3 eye = p.getEyePosition();
        List<SceneCam.Key> keys = new ArrayList<>();
        keys.add(DepthsQuest.key(new Vec3(ox + 2.0, gy + 2.2, oz - 24.0), crest, 0));
        keys.add(DepthsQuest.key(new Vec3(ox + 1.0, gy + 2.6, oz - 15.0), crest, 55));
        keys.add(DepthsQuest.key(new Vec3(ox + 0.5, gy + 2.4, oz - 8.0), mouth, 40));
        keys.add(DepthsQuest.key(new Vec3(ox - 1.5, gy + 2.0, oz - 9.5), head, 30));
        keys.add(DepthsQuest.key(eye, head, 25));
        SceneCam.Path path = new SceneCam.Path(keys, -1, true, true);
        SceneCam.play(List.of(p), path);
        TitleCard.card(p, Component.translatable(KE + "card"),
                Component.translatable(KE + "card.sub"), 90);
        p.playNotifySound(SiegeRegistry.DRUM_CALL.get(), SoundSource.MASTER, 0.9f, 0.85f);
        // The warden faces the player's eye position from the shot's start, which is also the last
        // camera point.
        w.pose(SiegeActorEntity.P_IDLE);
        w.lookAt(eye);
        return path.length();
    }

    /**
     * Stamps the ask time before opening the dialogue, so fresh and the gap checks see it at once;
     * the picked option index is passed to answered.
     */
    private static void ask(ServerPlayer p, SiegeActorEntity w, String which) {
        UUID u = p.getUUID();
        LAST_ASK.put(u, p.server.getTickCount());
        List<SiegeTalk.Line> lines = switch (which) {
            case "first" -> SiegeTalk.lines(KE + "first", 3, 1, 6, 4);
            case "stop" -> List.of(SiegeTalk.Line.key(KE + "stop.1", 1));
            case "again" -> List.of(SiegeTalk.Line.key(KE + "again.1", READY));
            default -> List.of(SiegeTalk.Line.key(KE + "return.1", READY));
        };
        List<Component> options = List.of(
                Component.translatable(KE + "option.ready"),
                Component.translatable(KE + "option.not_yet"));
        SiegeTalk.ask(p, w, lines, Component.translatable(KE + "question"), options, 18.0, pick -> answered(p, w, pick));
    }

    /**
     * Any pick other than ready counts as declining, so the ready and declined sets never hold the
     * same player.
     */
    private static void answered(ServerPlayer p, SiegeActorEntity w, int pick) {
        UUID u = p.getUUID();
        if (pick == READY) {
            READY_SET.add(u);
            DECLINED.remove(u);
            SiegeTalk.play(p, w, List.of(SiegeTalk.Line.key(KE + "ready.1", 3)), 24.0, null);
        } else {
            READY_SET.remove(u);
            DECLINED.add(u);
            SiegeTalk.play(p, w, List.of(SiegeTalk.Line.key(KE + "not_yet.1", READY)), 24.0, null);
        }
    }

    /**
     * A click marks the shot seen, so the tick never starts it afterwards, and asks without the
     * gap check.
     */
    public static void interact(ServerPlayer p, SiegeActorEntity w) {
        if (!eligible(p) || SHOT_END.containsKey(p.getUUID()) || !fresh(p, w)) return;
        SHOT_SEEN.add(p.getUUID());
        ask(p, w, READY_SET.contains(p.getUUID()) ? "again" : "return");
    }

    /**
     * Players with no answer and no outside mark return early. The others lose them once off the
     * surface or more than 64 blocks from the layout point at v -56.
     */
    private static void leftMountains(ServerPlayer p) {
        UUID u = p.getUUID();
        if (!READY_SET.contains(u) && !DECLINED.contains(u) && !OUTSIDE.contains(u)) return;
        Vec3 a = MinesLink.at(0, 91, -56);
        if (!MinesLink.isSurface(p.level()) || p.distanceToSqr(a) > 64.0 * 64.0) {
            READY_SET.remove(u);
            DECLINED.remove(u);
            OUTSIDE.remove(u);
        }
    }

    /**
     * Returns the first tagged actor within 12 blocks of the post, or null when there is none.
     */
    static SiegeActorEntity warden(ServerLevel level) {
        Vec3 at = post();
        List<SiegeActorEntity> found = level.getEntitiesOfClass(SiegeActorEntity.class,
                new AABB(at, at).inflate(12), e -> e.getTags().contains(WARDEN));
        return found.isEmpty() ? null : found.get(0);
    }

    // Keeps the warden spawned while players are near and removes it once everyone is far away.
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once every 40 ticks, at tick 21 of each cycle.
        if (event.getServer().getTickCount() % 40 != 21) return;
        ServerLevel level = MinesLink.ready() ? MinesLink.surface(event.getServer()) : null;
        if (level == null) return;
        Vec3 at = post();
        // Near means someone within 72 blocks and far means nobody within 112. Between the two, an
        // existing warden is left alone, so it neither spawns nor despawns at the edge.
        boolean near = false, far = true;
        for (ServerPlayer p : level.players()) {
            double d = p.distanceToSqr(at);
            if (d < 72.0 * 72.0) near = true;
            if (d < 112.0 * 112.0) far = false;
        }
        // Chunk coordinates drop the 4 low bits of the block position; nothing happens while the
        // chunk at the post is absent.
        int cx = (int) Math.floor(at.x) >> 4;
        int cz = (int) Math.floor(at.z) >> 4;
        if (!level.hasChunk(cx, cz)) return;
        List<SiegeActorEntity> have = level.getEntitiesOfClass(SiegeActorEntity.class,
                new AABB(at, at).inflate(16), e -> e.getTags().contains(WARDEN));
        // With everyone far away or story mode off, every tagged actor near the post is discarded.
        if (far || StoryMode.off(event.getServer())) {
            for (SiegeActorEntity e : have) e.discard();
            return;
        }
        if (!near || !level.isLoaded(BlockPos.containing(at))) return;
        ensure(level, have, at);
    }

    /**
     * Keeps the first actor found and discards the extras, or spawns one placed at the post with
     * 180f. Each run then resets its role, owner and filter and gives it a spear if needed. It is
     * snapped back when it drifts over 1.5 blocks and is not walking.
     */
    private static void ensure(ServerLevel level, List<SiegeActorEntity> have, Vec3 at) {
        SiegeActorEntity keep = null;
        for (SiegeActorEntity e : have) {
            if (keep == null) keep = e; else e.discard();
        }
        if (keep == null) {
            keep = SiegeRegistry.ACTOR.get().create(level);
            if (keep == null) return;
            keep.addTag(WARDEN);
            keep.place(at, 180f);
            keep.pose(SiegeActorEntity.P_IDLE);
            level.addFreshEntity(keep);
        }
        keep.kind(SiegeActorEntity.GUARD);
        keep.owner = null;
        keep.filter = 0;
        if (!keep.getMainHandItem().is(PeopleRegistry.SPEAR_ITEM.get()))
            keep.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PeopleRegistry.SPEAR_ITEM.get()));
        if (keep.distanceToSqr(at) > 1.5 * 1.5 && !keep.walking()) keep.place(at, 180f);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death and logout wipe the player's state, so their next zone entry plays the shot again
        // as a first visit.
        if (event.getEntity() instanceof ServerPlayer p) reset(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) reset(p);
    }

    /**
     * Changing dimension cancels a pending shot and the outside mark. The ready and declined
     * answers are checked by leftMountains, which clears them off the surface or far away.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            SHOT_END.remove(p.getUUID());
            OUTSIDE.remove(p.getUUID());
            leftMountains(p);
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The static collections outlive a world, so they are emptied when the server stops.
        READY_SET.clear();
        DECLINED.clear();
        SHOT_SEEN.clear();
        OUTSIDE.clear();
        SHOT_END.clear();
        LAST_ASK.clear();
    }
}
