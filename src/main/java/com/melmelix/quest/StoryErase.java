package com.melmelix.quest;

import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.Sessions;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.helicarrier.HubArrival;
import com.melmelix.initiative.Pickup;
import com.melmelix.initiative.Recruiter;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.KolkataTrip;
import com.melmelix.world.RealmGuard;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * What happens to the story worlds when Story Mode is switched off ({@link StoryMode}):
 * <ul>
 *   <li><b>No one is in them.</b> When Story Mode is turned off, everyone inside (or in a
 *       flashback session) is <b>sent to the overworld</b>, and a respawn point in a story
 *       world is dropped. Crossings into an erased world are canceled.</li>
 *   <li><b>They're deleted from disk</b> at the next server start: the three dimension folders
 *       ({@link Helicarrier}, {@link Flashback}, {@link Kolkata}) are removed.</li>
 *   <li><b>Kolkata's trip is ended</b> if it is running, and the recipes that only exist
 *       with Story Mode off are unlocked for every player.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix")
public final class StoryErase {

    private StoryErase() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The periodic sweep below runs when the tick count modulo this is 23, so on ticks 23, 63, 103
     * and so on. StoryMode's status check uses offset 19 on the same period, so the two never fall
     * on the same tick.
     */
    private static final int CHECK_EVERY = 40;

    /*
     * Players currently being moved home by this class. During that teleport onTravelFirst cancels
     * the crossing so no other listener acts on it, and onTravelLast lifts the cancel again.
     * The marker only lives for the duration of the teleport.
     */
    private static final Set<UUID> EVACUATING = ConcurrentHashMap.newKeySet();

    /** When to check, after someone arrives in a story world, that they get evacuated. */
    private static final Map<UUID, Integer> DUE = new ConcurrentHashMap<>();

    /** The story worlds: switching Story Mode off empties them and blocks trips to them. */
    public static List<ResourceKey<Level>> worlds() {
        return List.of(Helicarrier.KEY, Flashback.KEY, Kolkata.KEY);
    }

    public static boolean storyWorld(ResourceKey<Level> dim) {
        return dim != null && (Helicarrier.isLevel(dim) || Flashback.isLevel(dim) || Kolkata.isLevel(dim));
    }

    /** This level, as far as this server is concerned, no longer exists: Story Mode is off in this save. */
    public static boolean erased(MinecraftServer server, ResourceKey<Level> dim) {
        return storyWorld(dim) && StoryMode.off(server);
    }

    public static boolean erased(Level level) {
        return level != null && storyWorld(level.dimension()) && StoryMode.off(level);
    }

    public static boolean evacuating(Entity entity) {
        return entity != null && EVACUATING.contains(entity.getUUID());
    }

    // ---- the evacuation -------------------------------------------------------------------

    /**
     * Switching Story Mode off, on the server thread: everyone in a story world goes
     * out, their respawn point in such a world is dropped, and Kolkata's trip is ended.
     */
    static void apply(MinecraftServer server) {
        // Iterate over a copy, because evacuating a player teleports them and can change the
        // server's player list while this loop runs.
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
            try {
                // Chapter 2's visit is called off first and on its own, so a failure there still
                // lets this player's evacuation and recipe unlock go ahead.
                Recruiter.recall(player);
                Pickup.cancel(player);
            } catch (RuntimeException e) {
                LOGGER.warn("Infinity Bound: couldn't call off Chapter 2's visit for {}", player.getScoreboardName(), e);
            }

            // Being in a flashback session counts as inside even if the player's level is not a
            // story world. evacuate() also drops the respawn point, so the else branch only has to
            // do that part.
            if (storyWorld(player.level().dimension()) || Sessions.of(player) != null) {
                evacuate(player);
            } else {
                dropRespawn(player);
            }
            // The second argument is true here for every player, whether or not they were moved.
            QuestProgress.update(player, true);
            unlockRecipes(player);
        }

        // A running Kolkata trip is ended along with the worlds.
        try {
            // Any failure ending the trip is only logged: the switch is already flipped and the
            // players already moved.
            if (KolkataTrip.busy()) {
                KolkataTrip.endNow(server);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Infinity Bound: couldn't end the Kolkata trip as Story Mode was turned off", e);
        }
        LOGGER.info("Infinity Bound: Story Mode off: the Helicarrier, the flashback and Kolkata are erased from this world (their folders are deleted at the next start)");
    }

    /** Recipes that are unlocked only with Story Mode off. */
    private static final String[] STORY_OFF_RECIPES = {"arc_generator_blueprint"};

    /**
     * Awards the Story-Mode-off recipes to this player. Recipes that aren't loaded are skipped.
     */
    static void unlockRecipes(ServerPlayer player) {
        // Ids that are not present in the recipe manager are simply left out of the list.
        var recipes = player.server.getRecipeManager();
        List<RecipeHolder<?>> unlock = new ArrayList<>();
        for (String id : STORY_OFF_RECIPES) {
            recipes.byKey(ResourceLocation.fromNamespaceAndPath("melmelix", id)).ifPresent(unlock::add);
        }
        // If none of the listed recipes is loaded, awardRecipes is not called at all.
        if (!unlock.isEmpty()) {
            player.awardRecipes(unlock);
        }
    }

    /** Gets this player out of a story world (or a flashback session) and sends them to the overworld. */
    public static void evacuate(ServerPlayer player) {
        // A player who has already disconnected is left alone: no session cleanup, no respawn
        // change, no teleport.
        if (player == null || player.hasDisconnected()) {
            return;
        }
        MinecraftServer server = player.server;
        // This is read before the session is abandoned, because abandoning may change the player's
        // level or clear the session. The later check would then miss a player who started out
        // inside.
        boolean outside = storyWorld(player.level().dimension()) || Sessions.of(player) != null;

        try {
            if (Sessions.of(player) != null || Flashback.isLevel(player.level())) {
                Sessions.abandon(player);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Infinity Bound: couldn't end {}'s flashback session cleanly", player.getScoreboardName(), e);
        }
        // The respawn point is dropped before the teleport. HubArrival.homeSpot and the yaw below
        // then see the reset respawn and not one inside a story world.
        dropRespawn(player);

        // Both the earlier and the current position are checked. A player counts as outside if
        // they were in a session or still stand in a story world.
        if (!outside && !storyWorld(player.level().dimension())) {
            return;  // they were already out (the respawn point was the only issue)
        }

        // A ridden entity would otherwise stay behind or be dragged along into the crossing.
        if (player.isPassenger()) {
            player.stopRiding();
        }
        ServerLevel overworld = server.overworld();
        Vec3 at = HubArrival.homeSpot(player);
        // The respawn angle is used only while a respawn position exists; otherwise the player's
        // current facing is kept.
        float yaw = player.getRespawnPosition() != null ? player.getRespawnAngle() : player.getYRot();

        UUID id = player.getUUID();
        // The marker exists only for the length of the teleport call. The finally block removes it
        // even if the teleport throws, so no UUID is left bypassing the veto.
        EVACUATING.add(id);
        try {
            // The teleport home goes through RealmGuard's authorized path.
            RealmGuard.authorized(() -> player.teleportTo(overworld, at.x, at.y, at.z, yaw, 0.0F));
        } finally {
            EVACUATING.remove(id);
        }
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
        // 40 ticks is two seconds of Resistance at amplifier 4 (level V), without particles or an
        // icon, covering the landing.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 4, false, false));

        player.displayClientMessage(Component.translatable("message.melmelix.story_erase.sent_home")
                .withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * If someone's respawn point is in a story world, it is reset to the overworld without a position,
     * so they respawn at the world spawn.
     */
    private static void dropRespawn(ServerPlayer player) {
        if (storyWorld(player.getRespawnDimension())) {
            player.setRespawnPosition(Level.OVERWORLD, null, 0.0F, false, false);
        }
    }

    // ---- the story-world veto ---------------------------------------------------------------

    /** First: during an evacuation, cancel the crossing so no other listener acts on it; onTravelLast lifts it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTravelFirst(EntityTravelToDimensionEvent event) {
        if (evacuating(event.getEntity())) {
            // Canceling at the highest priority makes the crossing look vetoed to every normal
            // listener in between. onTravelLast, registered with receiveCanceled, restores it.
            event.setCanceled(true);
        }
    }

    /** At the end: an evacuation always goes through; a crossing into an erased world is canceled. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onTravelLast(EntityTravelToDimensionEvent event) {
        Entity entity = event.getEntity();
        if (evacuating(entity)) {
            // An evacuation is un-canceled whatever any listener in between decided.
            event.setCanceled(false);
            return;
        }
        // Only server entities are vetoed; the server is needed below to read the switch.
        if (entity.level().isClientSide() || entity.getServer() == null) {
            return;
        }
        // A move inside the same dimension is not a crossing; the veto only catches crossings INTO an erased world.
        if (entity.level().dimension().equals(event.getDimension())) {
            return;
        }
        if (!erased(entity.getServer(), event.getDimension())) {
            return;
        }
        // The earlier cancel state is kept only to decide whether to show the message. The
        // crossing itself is canceled either way.
        boolean was = event.isCanceled();
        event.setCanceled(true);
        // Only tell the player if no other listener had already canceled the crossing.
        if (!was && entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("message.melmelix.story_erase.gone")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /**
     * If a player arrived in an erased story world anyway, schedule their evacuation once the
     * transfer has completed.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && erased(p.server, event.getTo())) {
            // Tick count plus 1 means the next server tick's check handles it, after the dimension
            // change has completed.
            DUE.put(p.getUUID(), p.server.getTickCount() + 1);  // one tick: let the transfer land first
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && StoryMode.off(p.server)) {
            dropRespawn(p);
            unlockRecipes(p);
            if (storyWorld(p.level().dimension())) {
                // Five ticks give the login time to finish before the teleport. Respawn and
                // recipes are handled right away, since they need no teleport.
                DUE.put(p.getUUID(), p.server.getTickCount() + 5);  // after the login has finished
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A pending check for a player who left is dropped; onLogin schedules a new one if they
        // come back inside.
        DUE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        if (!DUE.isEmpty()) {
            // Loop over a snapshot, because entries are removed during the loop and evacuate may
            // trigger onChangedDimension, which adds new ones.
            for (Map.Entry<UUID, Integer> d : Map.copyOf(DUE).entrySet()) {
                if (now < d.getValue()) {
                    continue;
                }
                // The entry is removed before checking the player. A player who is offline or
                // already out is not retried by this entry; the periodic sweep is the fallback.
                DUE.remove(d.getKey());
                ServerPlayer p = server.getPlayerList().getPlayer(d.getKey());
                // Checked again at run time: a player who has left the story world in the meantime
                // is not moved.
                if (p != null && erased(server, p.level().dimension())) {
                    evacuate(p);
                }
            }
        }
        // Periodically: anyone still inside a story world is sent out, even without the events above.
        if (now % CHECK_EVERY == 23 && StoryMode.off(server)) {
            for (ResourceKey<Level> key : worlds()) {
                ServerLevel level = server.getLevel(key);
                if (level != null && !level.players().isEmpty()) {
                    // Copy, since each evacuation removes the player from this level's list.
                    for (ServerPlayer p : new ArrayList<>(level.players())) {
                        evacuate(p);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DUE.clear();
        EVACUATING.clear();
    }

    // ---- the physical erasure on the next start --------------------------------------------

    /**
     * If Story Mode is off in the save being loaded: delete the story worlds' folders. It runs
     * at {@link ServerAboutToStartEvent}, before the levels load, so the state is read from disk
     * (the {@code melmelix_story_mode} record) rather than from a loaded world.
     *
     * <p>Only folders of the keys in {@link #worlds()} that lie strictly under the save's
     * {@code dimensions/melmelix/} are deleted. Failures are logged and the deletion is
     * tried again at the next start.
     */
    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        Path root;
        try {
            // The path is made absolute and normalized so that the startsWith check below compares
            // paths in the same form.
            root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            LOGGER.warn("Infinity Bound: couldn't find the save's folder to erase the story's worlds", e);
            return;
        }
        // This runs before any level loads, so the switch is read from the file on disk and not
        // through StoryMode.get().
        if (!offOnDisk(root)) {
            return;
        }
        Path base = root.resolve("dimensions").resolve("melmelix").normalize();
        for (ResourceKey<Level> key : worlds()) {
            Path dir;
            try {
                // The storage folder is resolved the same way the game resolves it for a dimension
                // key, so it matches the folder that would be loaded.
                dir = DimensionType.getStorageFolder(key, root).toAbsolutePath().normalize();
            } catch (RuntimeException e) {
                continue;  // no folder could be resolved for this key
            }
            // The last check before deleting: the directory must lie under dimensions/melmelix/,
            // must not be that folder itself, and must exist.
            if (!dir.startsWith(base) || dir.equals(base) || !Files.isDirectory(dir)) {
                continue;
            }
            try {
                // The directory may be left partly deleted if a file fails. The next start walks
                // what remains.
                deleteTree(dir);
                LOGGER.info("Infinity Bound: Story Mode is off in this world: {} erased ({})", key.location(), dir);
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Infinity Bound: couldn't delete {} (tried again at the next start)", dir, e);
            }
        }
    }

    /**
     * Reads the Story Mode state directly from the save's {@code data/} folder: the same record
     * {@link StoryMode} uses. A missing or unreadable file counts as "not off", so nothing is
     * deleted by mistake.
     */
    private static boolean offOnDisk(Path root) {
        // SavedData files live under data/ as <name>.dat. STORY_FILE must stay equal to
        // StoryMode's NAME plus ".dat".
        Path file = root.resolve("data").resolve(STORY_FILE);
        if (!Files.isRegularFile(file)) {
            return false;
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // Saved data files wrap the fields in a "data" compound. A missing key reads as false,
            // so a file without "Off" keeps the worlds.
            return tag.getCompound("data").getBoolean("Off");
        } catch (Exception e) {
            LOGGER.warn("Infinity Bound: couldn't read the save's Story Mode record; the story's worlds are kept", e);
            return false;
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        List<Path> all;
        try (Stream<Path> walk = Files.walk(dir)) {
            // In reverse path order, a directory's entries come before the directory itself, so
            // each folder is already empty when it is deleted. The stream is closed before
            // deleting.
            all = walk.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path f : all) {
            // deleteIfExists tolerates a file that vanished between the walk and the delete.
            Files.deleteIfExists(f);
        }
    }

    private static final String STORY_FILE = "melmelix_story_mode.dat";
}
