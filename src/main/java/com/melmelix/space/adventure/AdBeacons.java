package com.melmelix.space.adventure;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.adventure.block.CryoPodBlock;
import com.melmelix.space.adventure.block.DistressBeaconBlock;
import com.melmelix.space.adventure.gen.BeaconPlan;
import com.melmelix.space.adventure.gen.SitePlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server side of the distress beacons and site contacts. Every 40 ticks each player in the space
 * level is checked against the sites around them: a find gets an action-bar contact line, the
 * nearest open beacon repeats its distress call, and the list of open calls is pushed to the client
 * when it changes. Reaching a beacon plays out its outcome: a survivor to thaw in a cryo pod, a lost
 * crew's log, or an ambush.
 */
@EventBusSubscriber(modid = "melmelix")
public final class AdBeacons {

    private AdBeacons() {
    }

    private static final int EVERY = 40;
    private static final int REPEAT = 240;

    /**
     * Site ids each player has had a contact line for; a negated id marks that the rescue arrival
     * was already announced to them.
     */
    private static final Map<UUID, Set<Long>> TOLD = new HashMap<>();
    /**
     * Game time of each player's last distress repeat, shared across all beacons, so at most one
     * call per 240 ticks.
     */
    private static final Map<UUID, Long> LAST_CALL = new HashMap<>();
    /** what each player's comms console was sent last scan - resend only on change. */
    private static final Map<UUID, List<Long>> SENT = new HashMap<>();
    /**
     * A chat line held until game time reaches at, then sent to the player if online; an offline
     * player's line is dropped.
     */
    private record Line(long at, UUID player, net.minecraft.network.chat.Component text) {}
    private static final List<Line> LINES = new ArrayList<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.getLevel(SpaceSystem.SPACE);
        long now = server.overworld().getGameTime();

        if (!LINES.isEmpty()) {
            Iterator<Line> it = LINES.iterator();
            while (it.hasNext()) {
                Line l = it.next();
                // Lines are kept in insertion order but each fires on its own time, so a
                // later-queued short delay can overtake an earlier long one.
                if (now >= l.at) {
                    ServerPlayer p = server.getPlayerList().getPlayer(l.player);
                    if (p != null) {
                        p.sendSystemMessage(l.text);
                    }
                    it.remove();
                }
            }
        }

        // The queued lines are flushed every tick, even if the space level is missing; the scan
        // itself runs only once per 40 ticks, on the tick where game time mod 40 is 11.
        if (level == null || now % EVERY != 11L) return;
        AdState state = AdState.get(server);
        List<AdSites.Site> found = new ArrayList<>();
        Set<UUID> present = new HashSet<>();

        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            present.add(p.getUUID());
            List<AdNetwork.Call> heard = new ArrayList<>();
            // Ranges and arrival distances are taken from the root vehicle, so a ship scans with
            // its own range.
            net.minecraft.world.entity.Entity root = p.getRootVehicle();
            double range = AdLinks.scanRange(root);
            found.clear();
            // search as far as a distress call can be heard.
            AdSites.near(p.getX(), p.getZ(), range * 1.6, found);
            AdSites.Site call = null;
            double callD = Double.MAX_VALUE;
            // Created for every scanned player and freed only on logout or server stop, so
            // contacts stay told while the player changes level.
            java.util.Set<Long> told = TOLD.computeIfAbsent(p.getUUID(), k -> new java.util.HashSet<>());
            for (AdSites.Site s : found) {
                double d = s.distanceTo(p.getX(), p.getY(), p.getZ());
                boolean open = s.kind() == AdSites.Kind.BEACON && !state.resolved(s.id());
                // open beacons in hearing go to the console's call list, at most 64 of them.
                if (open && d < range * 1.6 && heard.size() < 64) {
                    heard.add(new AdNetwork.Call(s.id(), s.x(), s.y(), s.z()));
                }
                // the nearest open beacon in hearing is the one whose call is repeated.
                if (open && d < range * 1.6 && d < callD) {
                    call = s;
                    callD = d;
                }
                // everything else gets an action-bar line once, when first in scan range.
                if (d < range && d > s.radius() + 150.0 && told.add(s.id()) && !open) {
                    contact(p, s, d, "message.melmelix.adventure.contact." + s.kind().id()
                            + (s.kind() == AdSites.Kind.ANOMALY ? "." + anomalyId(s.variant()) : ""));
                }
                // Arrival is within 160 blocks past the radius when riding a vehicle and 60 on
                // foot, checked every scan, so a rescue beacon is re-entered each scan until it is
                // thawed.
                if (s.kind() == AdSites.Kind.BEACON && open
                        && d < s.radius() + (root != p ? 160.0 : 60.0)) {
                    arrive(level, state, s, p);
                }
            }
            // Repeat the distress call while the player is still well away from the beacon.
            if (call != null && callD > call.radius() + 200.0) {
                Long last = LAST_CALL.get(p.getUUID());
                if (last == null || now - last >= REPEAT) {
                    LAST_CALL.put(p.getUUID(), now);
                    told.add(call.id());
                    contact(p, call, callD, "message.melmelix.adventure.distress");
                }
            }
            // Push the call list to the client only when it changes.
            List<Long> ids = new ArrayList<>(heard.size());
            for (AdNetwork.Call c : heard) {
                ids.add(c.id());
            }
            // Sorting makes the comparison with the last sent list independent of the order sites
            // were found.
            ids.sort(null);
            if (!ids.equals(SENT.get(p.getUUID()))) {
                SENT.put(p.getUUID(), ids);
                AdNetwork.sendDistress(p, heard);
            }
        }
        // Players who left the space level are dropped from SENT so a fresh list is sent on
        // return; TOLD and LAST_CALL are kept.
        SENT.keySet().retainAll(present);
    }

    /** short english id for an anomaly's variant, for the contact line. */
    static String anomalyId(int variant) {
        // Variant 0 and any unknown variant read as an ion storm.
        return switch (variant) {
            case 1 -> "gravity_well";
            case 2 -> "quantum_rift";
            default -> "ion_storm";
        };
    }

    private static void contact(ServerPlayer p, AdSites.Site s, double d, String key) {
        // bearing and distance in km, shown on the action bar.
        double dx = s.x() - p.getX();
        double dz = s.z() - p.getZ();
        // atan2(dx, -dz) gives 0 for north (negative z) and 90 for east; for example dx 100, dz 0
        // gives 090. floorMod folds negative angles into 0..359.
        int bearing = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(dx, -dz))), 360);
        String km = String.format(java.util.Locale.ROOT, "%.1f", d / 1000.0);
        // a distress call screams; a find whispers.
        boolean distress = key.endsWith("distress");
        p.displayClientMessage(
                Component.translatable(key, String.format(java.util.Locale.ROOT, "%03d", bearing), km)
                        .withStyle(distress ? ChatFormatting.RED : ChatFormatting.AQUA), true);
        p.playNotifySound(AdRegistry.BEACON_PING.get(), SoundSource.PLAYERS, distress ? 0.8F : 0.4F,
                distress ? 1.0F : 1.35F);
    }

    /**
     * Outcome 0 is a rescue, 1 a lost crew, and any other value an ambush.
     */
    private static void arrive(ServerLevel level, AdState state, AdSites.Site s, ServerPlayer p) {
        int outcome = BeaconPlan.outcome(s);
        String who = survivor(s);
        switch (outcome) {
            case 0 -> {
                // rescue: said once per player; resolution waits for the survivor to be thawed.
                if (TOLD.computeIfAbsent(p.getUUID(), k -> new java.util.HashSet<>()).add(-s.id())) {
                    say(p, 0, Component.translatable("message.melmelix.adventure.beacon.rescue_arrive")
                            .withStyle(ChatFormatting.GOLD));
                }
            }
            case 1 -> {
                state.resolve(s.id());
                silence(level, s);
                say(p, 0, Component.translatable("message.melmelix.adventure.beacon.lost_arrive")
                        .withStyle(ChatFormatting.GRAY));
                say(p, 50, voice(who, "message.melmelix.adventure.beacon.lost_log"));
            }
            default -> {
                // a trap.
                state.resolve(s.id());
                silence(level, s);
                p.displayClientMessage(Component.translatable("message.melmelix.adventure.beacon.ambush")
                        .withStyle(ChatFormatting.RED), true);
                say(p, 0, Component.translatable("message.melmelix.adventure.beacon.ambush_chat")
                        .withStyle(ChatFormatting.RED));
                // if no ambush could be staged, wake sentries around the beacon instead.
                if (!AdLinks.ambush(level, s.centre(), s.tier(), p)) {
                    wakeLure(level, s);
                }
            }
        }
    }

    /** Spawns sentries in a ring around the beacon and wakes the ones already nearby. */
    private static void wakeLure(ServerLevel level, AdSites.Site s) {
        // Tier 2 gives 2 sentries and tier 5 or higher gives 5; tier 1 gives 1 and lower tiers
        // give fewer or none.
        int n = 2 + Math.min(3, s.tier() - 2);
        for (int i = 0; i < n; i++) {
            double a = i * (Math.PI * 2) / n;
            SitePlan.Spawn sp = new SitePlan.Spawn(s.x() + Math.cos(a) * 5.0,
                    s.y() + 3.0 + 1.0, s.z() + Math.sin(a) * 5.0, 0, (float) Math.toDegrees(a));
            AdWorldgen.spawn(level, level, sp, s);
        }
        for (DerelictSentryEntity e
                : level.getEntitiesOfClass(DerelictSentryEntity.class,
                new net.minecraft.world.phys.AABB(s.centre(), s.centre()).inflate(40.0))) {
            // A zero-damage hit is used only to stir existing sentries within 40 blocks of the
            // centre.
            e.hurt(level.damageSources().generic(), 0.0F);
        }
    }

    private static void silence(ServerLevel level, AdSites.Site s) {
        BlockPos b = BeaconPlan.beacon(s);
        BlockState st = level.getBlockState(b);
        // Only a lit beacon block is changed, so a missing or replaced block is left alone.
        if (st.getBlock() instanceof DistressBeaconBlock && st.getValue(DistressBeaconBlock.LIT)) {
            level.setBlock(b, st.setValue(DistressBeaconBlock.LIT, false), 3);
        }
    }

    // -- Rescue -------------------------------------------------------------

    /**
     * Thaw a cryo pod. If it belongs to an unresolved rescue beacon, the beacon is resolved, the
     * survivor's lines play and the tiered loot is handed out; otherwise the pod is reported empty.
     */
    public static void thaw(ServerPlayer p, BlockPos pos, BlockState state) {
        ServerLevel level = p.serverLevel();
        // The pod is emptied before the site check, so even an empty or already claimed pod ends
        // up unoccupied.
        level.setBlock(pos, state.setValue(CryoPodBlock.OCCUPIED, false), 3);
        level.playSound(null, pos, AdRegistry.CRYO_THAW.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        level.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5,
                30, 0.4, 0.6, 0.4, 0.02);

        AdSites.Site s = AdSites.at(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 8.0);
        AdState data = AdState.get(level.getServer());
        // Loot is paid once per beacon.
        if (s == null || s.kind() != AdSites.Kind.BEACON
                || BeaconPlan.outcome(s) != 0 || data.resolved(s.id())) {
            p.displayClientMessage(Component.translatable("message.melmelix.adventure.cryo.empty")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        data.resolve(s.id());
        silence(level, s);

        String who = survivor(s);
        // Bits above 9 of the seed choose one of 4 rescue dialogues; the survivor name uses bits
        // from 21, so the two vary apart.
        int line = (int) Math.floorMod(s.seed() >>> 9, 4L);
        say(p, 10, voice(who, "message.melmelix.adventure.rescue." + line + ".a"));
        say(p, 70, voice(who, "message.melmelix.adventure.rescue." + line + ".b"));
        say(p, 130, Component.translatable("message.melmelix.adventure.rescue.beamed", who)
                .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));

        reward(level, p, pos, s.tier());
        level.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                40, 0.3, 1.0, 0.3, 0.05);
    }

    /** Roll the rescue loot table for the tier and hand the items to the player. */
    private static void reward(ServerLevel level, ServerPlayer p, BlockPos pos, int tier) {
        ResourceKey<net.minecraft.world.level.storage.loot.LootTable> key = ResourceKey.create(Registries.LOOT_TABLE,
                MelmeLixMod.id("gameplay/rescue_t" + Mth.clamp(tier, 1, 5)));
        net.minecraft.world.level.storage.loot.LootTable table =
                level.getServer().reloadableRegistries().getLootTable(key);
        net.minecraft.world.level.storage.loot.LootParams params =
                new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                        .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                                net.minecraft.world.phys.Vec3.atCenterOf(pos))
                        .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, p)
                        .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.GIFT);
        for (ItemStack st : table.getRandomItems(params)) {
            // what fits the hold is cargo; the rest goes to the inventory, then to the player's feet.
            ItemStack left = AdLinks.cargo(p.getRootVehicle(), st);
            if (!left.isEmpty() && !p.getInventory().add(left)) {
                p.drop(left, false);
            }
        }
    }

    /** Replay a beacon's log, or static when there is no beacon here. */
    public static void playback(ServerPlayer p, BlockPos pos) {
        AdSites.Site s = AdSites.at(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 8.0);
        if (s == null || s.kind() != AdSites.Kind.BEACON) {
            p.displayClientMessage(Component.translatable("message.melmelix.adventure.beacon.static")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        String who = survivor(s);
        String key = switch (BeaconPlan.outcome(s)) {
            case 0 -> "message.melmelix.adventure.beacon.rescue_log";
            case 1 -> "message.melmelix.adventure.beacon.lost_log";
            default -> "message.melmelix.adventure.beacon.ambush_log";
        };
        say(p, 0, voice(who, key));
    }

    // -- Signals & survivors ------------------------------------------------

    private static final String[] NAMES = {"Ensign Varo", "Pilot Teska Moor", "Hauler Brin Adeyo",
            "Medic Iolani Reyes", "Engineer Dak Hollis", "Navigator Sela Quinn",
            "Cargo Master Ott Renn", "Scout Mira Velch"};

    private static String survivor(AdSites.Site s) {
        // floorMod keeps the index in range even if the shifted seed is negative.
        return NAMES[Math.floorMod(s.seed() >>> 21, NAMES.length)];
    }

    private static net.minecraft.network.chat.MutableComponent voice(String who, String key) {
        return Component.literal(who + ": ").withStyle(ChatFormatting.YELLOW)
                .append(Component.translatable(key).withStyle(ChatFormatting.WHITE));
    }

    private static void say(ServerPlayer p, int delay, Component text) {
        // Delays count in overworld game ticks, the same clock the tick handler compares against.
        LINES.add(new Line(p.getServer().overworld().getGameTime() + delay, p.getUUID(), text));
    }

    // -- Cleanup -----------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TOLD.remove(event.getEntity().getUUID());
        LAST_CALL.remove(event.getEntity().getUUID());
        SENT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TOLD.clear();
        LAST_CALL.clear();
        SENT.clear();
        LINES.clear();
    }
}
