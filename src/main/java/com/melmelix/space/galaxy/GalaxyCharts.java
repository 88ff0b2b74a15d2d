package com.melmelix.space.galaxy;

import com.melmelix.pointbreak.PointbreakStory;
import com.melmelix.registry.ModAttachments;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.fuel.Discovery;
import com.melmelix.space.fuel.Oil;
import com.melmelix.space.site.SpaceSites;
import com.melmelix.travel.Bookmark;
import com.melmelix.travel.Bookmarks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Tracks which galaxies a player has charted and which bodies they have visited,
 * migrates older save data on login, and syncs both masks to the client.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GalaxyCharts {

    private GalaxyCharts() {
    }

    /** Last masks sent to each player: {bodies, galaxies}. */
    private static final Map<UUID, long[]> SENT = new ConcurrentHashMap<>();
    // Asgard's former orbit radius around Andromeda's centre, and its former sphere of influence.
    private static final double OLD_ASGARD_ORBIT = 20000.0;
    private static final double OLD_ASGARD_SOI = 3800.0;

    /** Bit mask of visited bodies; Earth always counts as visited. */
    public static long visitedMask(Player p) {
        // Earth's bit is added on read, not stored, so it counts as visited even on fresh data.
        return p.getData(GalaxyRegistry.VISITED.get()) | Discovery.bit(SpaceSystem.Body.EARTH);
    }

    public static boolean visited(Player p, SpaceSystem.Body b) {
        return b != null && (visitedMask(p) & Discovery.bit(b)) != 0L;
    }

    /** Mark a body (not a sun) as visited and sync if that changed anything. */
    public static void visit(ServerPlayer p, SpaceSystem.Body b) {
        if (b == null || b.isSun() || visited(p, b)) return;
        p.setData(GalaxyRegistry.VISITED.get(),
                p.getData(GalaxyRegistry.VISITED.get()) | Discovery.bit(b));
        sync(p);
    }

    /** Galaxies that are not charted simply by being in them. */
    public static boolean mapOnly(Galaxy g) {
        return g == Galaxy.REALM_ETERNAL;
    }

    public static int mask(Player p) {
        // The Milky Way is always charted the same way, by OR on read.
        return p.getData(GalaxyRegistry.GALAXIES.get()) | Galaxy.MILKY_WAY.bit();
    }

    public static boolean charted(Player p, Galaxy g) {
        return g != null && (mask(p) & g.bit()) != 0;
    }

    /** Chart a galaxy, optionally with a chat message and sound. Returns whether it was newly charted. */
    public static boolean chart(ServerPlayer p, Galaxy g, boolean announce) {
        if (g == null || charted(p, g)) return false;
        p.setData(GalaxyRegistry.GALAXIES.get(),
                p.getData(GalaxyRegistry.GALAXIES.get()) | g.bit());
        if (announce) {
            p.sendSystemMessage(Component.translatable("message.melmelix.galaxy.charted",
                    Component.translatable(g.langKey()).withStyle(ChatFormatting.LIGHT_PURPLE))
                    .withStyle(ChatFormatting.GRAY));
            p.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1f, 0.8f);
        }
        sync(p);
        return true;
    }

    /** The galaxy you are in, wherever that is. */
    public static Galaxy here(Player p) {
        if (p.level().dimension() == SpaceSystem.SPACE) return Galaxy.at(p.position());
        SpaceSystem.Body b = SpaceSystem.bodyOf(p.level().dimension());
        return b == null ? null : b.galaxy();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once a second, at a fixed offset within the second, to spread the work; spectators
        // chart nothing.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 11 || p.isSpectator()) return;
        Galaxy g = here(p);
        boolean inSpace = p.level().dimension() == SpaceSystem.SPACE;
        // Nothing is charted between galaxies; the Sombrero only from space.
        if (inSpace && Galaxy.intergalactic(p.getX(), p.getZ())) g = null;
        // Mapped-only galaxies are charted elsewhere, for example by visitQuietly or asgardMoved.
        if (g != null && !mapOnly(g) && (g != Galaxy.SOMBRERO || inSpace)) chart(p, g, true);
        if (inSpace) {
            // Asgard is a site in space; story scenes there don't count as a visit.
            if (SpaceSites.inAsgard(p) && !PointbreakStory.inStoryScene(p))
                visit(p, SpaceSystem.Body.ASGARD);
        } else {
            SpaceSystem.Body b = SpaceSystem.bodyOf(p.level().dimension());
            // bodyOf may return null here; visit ignores null.
            if (b != SpaceSystem.Body.ASGARD || !PointbreakStory.inStoryScene(p)) visit(p, b);
        }
        // sync sends only when a mask differs from the last one sent, so calling it every second
        // costs a map lookup.
        sync(p);
    }

    /** Migrates older save data once, then resends the known masks. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // legacy must run before asgardMoved, which reads the visits and charts that legacy
            // imports.
            legacy(p);
            asgardMoved(p);
            // Clearing the last-sent record forces a full resend to the newly connected client.
            SENT.remove(p.getUUID());
            sync(p);
        }
    }

    /**
     * One-time migration after Asgard moved: relocates space bookmarks near its old orbit
     * and charts the Realm Eternal for players with any earlier sign of having been there.
     */
    private static void asgardMoved(ServerPlayer p) {
        if (p.getData(GalaxyRegistry.ASGARD_MOVED.get())) return;
        // The flag is set before the work, so a failure part way through is not retried on the
        // next login.
        p.setData(GalaxyRegistry.ASGARD_MOVED.get(), true);

        boolean had = moveSpaceBookmarks(p);
        had |= charted(p, Galaxy.ANDROMEDA)
                || visited(p, SpaceSystem.Body.ASGARD)
                || Discovery.known(p, SpaceSystem.Body.ASGARD)
                || p.getPersistentData().getCompound("PlayerPersisted")
                        .getBoolean("melmelix_reached_asgard");
        if (!had) {
            ResourceLocation asgard = SpaceSites.ASGARD_LEGACY.location();
            for (Bookmark b : Bookmarks.get(p))
                had |= asgard.equals(b.dimension());
        }
        if (had) chart(p, Galaxy.REALM_ETERNAL, false);
    }

    /**
     * Moves space bookmarks that lay within Asgard's old sphere of influence to the same
     * offset around its current position. Returns whether any bookmark was moved.
     */
    private static boolean moveSpaceBookmarks(ServerPlayer p) {
        List<Bookmark> list = Bookmarks.get(p);
        ResourceLocation space = SpaceSystem.SPACE.location();
        List<Bookmark> out = new ArrayList<>(list.size());
        boolean moved = false;
        Vec3 home = SpaceSystem.position(SpaceSystem.Body.ASGARD, 0);
        // Moved bookmarks end at least 30 blocks past Asgard's atmosphere.
        double min = SpaceSystem.atmosphere(SpaceSystem.Body.ASGARD) + 30;

        for (Bookmark b : list) {
            boolean inSpace = space.equals(b.dimension());
            if (inSpace) {
                // Radial and vertical offset from Asgard's old orbit around Andromeda.
                double ox = b.x() + 0.5 - Galaxy.ANDROMEDA.x;
                double oz = b.z() + 0.5 - Galaxy.ANDROMEDA.z;
                // dr is the signed radial distance from the old orbit circle, and the y offset is
                // measured from y = 0.
                double dr = Math.sqrt(ox * ox + oz * oz) - OLD_ASGARD_ORBIT;
                double dy = b.y() + 0.5;
                double len = Math.sqrt(dr * dr + dy * dy);

                if (len >= OLD_ASGARD_SOI) {
                    out.add(b);
                    continue;
                }
                // Keep the moved bookmark outside the atmosphere.
                if (len < 1) dr = min;
                else if (len < min) {
                    // Scaling both components by the same factor keeps the direction and stretches
                    // the length to min.
                    dr *= min / len;
                    dy *= min / len;
                }
                out.add(new Bookmark(b.name(), b.dimension(),
                        Mth.floor(home.x + dr), Mth.floor(home.y + dy),
                        Mth.floor(home.z), b.kind()));
                moved = true;
                continue;
            }
            out.add(b);
        }
        // The list is only written back when something changed, so untouched data keeps its
        // original list.
        if (moved) p.setData(ModAttachments.BOOKMARKS.get(), out);
        return moved;
    }

    /** One-time import of visits recorded by older save data: discoveries, Asgard, Knowhere and bookmarks. */
    private static void legacy(ServerPlayer p) {
        if (p.getData(GalaxyRegistry.LEGACY.get())) return;
        p.setData(GalaxyRegistry.LEGACY.get(), true);
        long known = Discovery.mask(p);
        for (SpaceSystem.Body b : SpaceSystem.Body.values()) {
            // Bodies without a dimension cannot have been stood on, so their discovery bits are
            // not imported as visits.
            if ((known & Discovery.bit(b)) != 0 && b.dimension() != null) visitQuietly(p, b);
        }
        if (p.getPersistentData().getCompound("PlayerPersisted")
                .getBoolean("melmelix_reached_asgard")) {
            visitQuietly(p, SpaceSystem.Body.ASGARD);
        }
        if (p.getData(ModAttachments.KNOWHERE_VISITED.get())) visitQuietly(p, SpaceSystem.Body.KNOWHERE);
        // Every bookmarked dimension counts as visited.
        for (Bookmark b : Bookmarks.get(p)) {
            ResourceLocation dim = b.dimension();
            // Bookmarks in dimensions that are not bodies map to null, which visitQuietly skips.
            if (dim != null) visitQuietly(p, SpaceSystem.bodyOf(ResourceKey.create(
                    Registries.DIMENSION, dim)));
        }
    }

    /** Mark a body discovered and visited and chart its galaxy, without an announcement. */
    private static void visitQuietly(ServerPlayer p, SpaceSystem.Body b) {
        if (b == null || b.isSun()) return;
        p.setData(Oil.DISCOVERED, p.getData(Oil.DISCOVERED) | Discovery.bit(b));
        p.setData(GalaxyRegistry.VISITED.get(),
                p.getData(GalaxyRegistry.VISITED.get()) | Discovery.bit(b));
        // Visiting a body also charts its galaxy, including mapped-only ones.
        chart(p, b.galaxy(), false);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // The respawned player gets fresh attachment data, so the next sync must send again.
        SENT.remove(event.getEntity().getUUID());
    }

    /** Send the visited-body and charted-galaxy masks to the client, only when they changed. */
    public static void sync(ServerPlayer p) {
        long bodies = visitedMask(p);
        int galaxies = mask(p);
        long[] last = SENT.get(p.getUUID());
        // Comparing with the last sent pair avoids a packet every second when nothing changed.
        if (last != null && last[0] == bodies && last[1] == galaxies) return;
        SENT.put(p.getUUID(), new long[]{bodies, galaxies});
        GalaxyNetwork.sendKnown(p, bodies, galaxies);
    }
}
