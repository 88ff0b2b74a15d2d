package com.melmelix.pointbreak.jotun;

import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.flashback.Stash;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.party.PartyData;
import com.melmelix.party.PartyGate;
import com.melmelix.party.PartyManager;
import com.melmelix.pointbreak.HammerVision;
import com.melmelix.pointbreak.PointbreakStory;
import com.melmelix.story.StoryLock;
import com.melmelix.world.SealedWorlds;
import com.melmelix.world.TeleportLock;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The shared instances of the Jotunheim mock: slots, crews and the restore log.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MockJotunheim {

    /** How far a crew member may stray from the lead before being moved back. */
    static final double LEASH = 56;

    /** The persistent-data tag keeping a crew member's return point. */
    static final String BACK_TAG = "melmelix_jotun_crew_back";

    /**
     * Static holder only; all state lives in the static maps and the slot array below.
     */
    private MockJotunheim() {}

    /** Live instances by slot. */
    private static final Instance[] SLOTS = new Instance[16];

    /** Crew member -> their lead's instance. */
    private static final Map<UUID, Instance> CREW = new ConcurrentHashMap<>();

    /** Invited player -> the lead who invited them (latest wins). */
    private static final Map<UUID, UUID> INVITES = new ConcurrentHashMap<>();

    /**
     * Guards the PartyManager hook so it is registered once per process, even when a server is
     * started again in the same process.
     */
    private static boolean hooked;

    // ---- instances ---------------------------------------------------------

    /** One lead's raid: the crew and their return points. */
    public static final class Instance {
        public final int slot;
        public final UUID lead;
        /** Party id at the gate, or -1 when the lead went solo. */
        public final int party;
        final Set<UUID> crew = new LinkedHashSet<>();
        final Map<UUID, Stash.Return> back = new HashMap<>();
        /**
         * Cleared by release; later releases of the same instance do nothing, and instanceOf skips
         * it.
         */
        boolean live = true;

        Instance(int slot, UUID lead, int party) {
            this.slot = slot;
            this.lead = lead;
            this.party = party;
        }

        /** How many crew are connected right now. */
        public int crewOnline(MinecraftServer server) {
            int n = 0;
            for (UUID u : crew) if (server.getPlayerList().getPlayer(u) != null) n++;
            return n;
        }
    }

    /** Claims the first free slot; null when all slots are taken. */
    static Instance claim(ServerPlayer lead, ServerLevel level) {
        int slot = -1;
        // Takes the lowest free index; the loop stops as soon as one is found.
        for (int i = 0; i < SLOTS.length && slot < 0; i++) if (SLOTS[i] == null) slot = i;
        if (slot < 0) return null;
        PartyData.Party party = PartyData.get(lead.server).partyOf(lead.getUUID());
        Instance in = new Instance(slot, lead.getUUID(), party == null ? -1 : party.id);
        // Stored before the cleanup, so a failing restore or sweep still leaves the slot claimed
        // and the instance returned.
        SLOTS[slot] = in;
        // Put back changes left by an earlier run, then clear stray entities.
        try {
            // Not loadedOnly: every recorded position is restored, loading chunks as needed, so
            // the copy starts out unchanged.
            restore(level, slot, false);
            sweep(level, slot);
        } catch (RuntimeException e) {
            JotunheimTrip.LOG.error("Infinity Bound: putting back Jotunheim's copy {} failed", slot, e);
        }
        return in;
    }

    /** The raid is over: dismiss the crew, drop their invites, put the slot back. */
    static void release(Instance in, ServerLevel level) {
        // Makes release idempotent; the raid end and a party exit can both reach here.
        if (in == null || !in.live) return;
        in.live = false;
        MinecraftServer server = level == null ? null : level.getServer();
        if (server != null) {
            // Iterates over a copy because dismiss removes the player from in.crew.
            for (UUID u : List.copyOf(in.crew)) {
                ServerPlayer p = server.getPlayerList().getPlayer(u);
                if (p != null) dismiss(p, "crew_done");
            }
        }
        // Crew members who are offline are still listed; unlink them too.
        for (UUID u : in.crew) CREW.remove(u, in);
        in.crew.clear();
        // Drops every pending invite that points at this lead, so a late /jotunraid join finds no
        // invite.
        INVITES.values().removeIf(in.lead::equals);
        if (level != null) {
            try {
                // Only loaded chunks are restored now; the rest on the next claim.
                restore(level, in.slot, true);
                sweep(level, in.slot);
            } catch (RuntimeException e) {
                JotunheimTrip.LOG.error("Infinity Bound: putting back Jotunheim's copy {} failed", in.slot, e);
            }
        }
        // Frees the slot only if it still holds this instance, never one claimed after it.
        if (SLOTS[in.slot] == in) SLOTS[in.slot] = null;
    }

    /**
     * Discards every entity in the slot's view window except players and
     * dropped items.
     */
    private static void sweep(ServerLevel level, int slot) {
        int oz = Jotunheim.originZ(slot);
        // The +1 on the upper X and Z bounds makes the inclusive view window cover its last block
        // column; height spans the whole build range.
        AABB area = new AABB(-600000 + MockJotunheimPlan.VIEW_X0, level.getMinBuildHeight(),
            oz - MockJotunheimPlan.VIEW_Z, -600000 + MockJotunheimPlan.VIEW_X1 + 1, level.getMaxBuildHeight(),
            oz + MockJotunheimPlan.VIEW_Z + 1);
        // Players and dropped items are kept, so loot and anyone standing there survive the sweep.
        for (Entity e : level.getEntities((Entity) null, area, x -> !(x instanceof Player) && !(x instanceof ItemEntity))) {
            e.discard();
        }
    }

    // ---- the restore log ---------------------------------------------------

    /**
     * Sets a block, first recording the position when it lies in a slot's
     * copy so it can be put back later.
     */
    static void set(ServerLevel level, BlockPos pos, BlockState state, int flags) {
        // Only positions inside Jotunheim and inside a slot's Z band are logged; all other blocks
        // are set without a record.
        int slot = Jotunheim.here(level, pos.getX()) ? Jotunheim.slotAt(pos.getZ()) : -1;
        // Recorded before the change, so the position is logged even if the set does not take.
        if (slot >= 0) Log.get(level.getServer()).add(slot, pos);
        level.setBlock(pos, state, flags);
    }

    /**
     * Puts the slot's recorded positions back to the mock's original blocks and
     * drops them from the log. With {@code loadedOnly} only positions in loaded
     * chunks are touched; the rest stay recorded.
     */
    static void restore(ServerLevel level, int slot, boolean loadedOnly) {
        Log log = Log.get(level.getServer());
        LongOpenHashSet set = log.slots.get(slot);
        if (set == null || set.isEmpty()) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        List<Long> done = new ArrayList<>();
        // Iterates over a snapshot and removes afterwards, so the set is never changed while being
        // walked.
        for (long l : set.toLongArray()) {
            pos.set(BlockPos.getX(l), BlockPos.getY(l), BlockPos.getZ(l));
            // Skipped positions stay in the log and are picked up by the next full restore on
            // claim.
            if (loadedOnly && !level.isLoaded(pos)) continue;
            // Forces the chunk to load when loadedOnly is false.
            level.getChunk(pos);
            BlockState want = Jotunheim.at(pos.getX(), pos.getY(), pos.getZ());
            // Positions outside the mock's layout are restored to air.
            if (want == null) want = Blocks.AIR.defaultBlockState();
            // Block states are shared instances, so identity comparison suffices; flag 2 sends the
            // change to clients without neighbour updates.
            if (level.getBlockState(pos) != want) level.setBlock(pos, want, 2);
            done.add(l);
        }
        for (long l : done) set.remove(l);
        log.setDirty();
    }

    /** Per-slot sets of changed positions, persisted over the overworld. */
    static final class Log extends SavedData {
        static final String NAME = "melmelix_jotun_restore";
        /** slot -> packed positions changed during raids. */
        final Map<Integer, LongOpenHashSet> slots = new HashMap<>();

        /**
         * Without a server or overworld, writes go to a shared unsaved instance and are lost.
         */
        static Log get(MinecraftServer server) {
            if (server == null || server.overworld() == null) return EMPTY;
            return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Log::new, Log::read, null), NAME);
        }

        /** Records {@code pos} as changed in the slot. */
        void add(int slot, BlockPos pos) {
            // Marks dirty only when the position is new, so repeated edits to one block cost
            // nothing.
            if (slots.computeIfAbsent(slot, s -> new LongOpenHashSet()).add(pos.asLong())) setDirty();
        }

        static Log read(CompoundTag tag, HolderLookup.Provider registries) {
            Log log = new Log();
            // A save written with another format or slot count is discarded whole, leaving an
            // empty log.
            if (tag.getInt("Version") != 4 || tag.getInt("Slots") != 16) return log;
            CompoundTag changed = tag.getCompound("Changed");
            for (String k : changed.getAllKeys()) {
                try {
                    // Keys that are not numbers are skipped; a missing array reads as empty.
                    log.slots.put(Integer.parseInt(k), new LongOpenHashSet(changed.getLongArray(k)));
                } catch (NumberFormatException ignored) {
                }
            }
            return log;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("Version", 4);
            tag.putInt("Slots", 16);
            CompoundTag changed = new CompoundTag();
            for (Map.Entry<Integer, LongOpenHashSet> e : slots.entrySet()) {
                // Empty sets are left out, so fully restored slots write nothing.
                if (!e.getValue().isEmpty()) {
                    changed.put(Integer.toString(e.getKey()), new LongArrayTag(e.getValue().toLongArray()));
                }
            }
            tag.put("Changed", changed);
            return tag;
        }

        /** Returned when no server or overworld is available. */
        private static final Log EMPTY = new Log();
    }

    // ---- crew --------------------------------------------------------------

    /** Is this player fighting the mock as a crew member? */
    public static boolean crew(ServerPlayer p) {
        return p != null && CREW.containsKey(p.getUUID());
    }

    /** The instance {@code p} is a crew member of, or null. */
    static Instance crewOf(ServerPlayer p) {
        return p == null ? null : CREW.get(p.getUUID());
    }

    /** The crew's connected players. */
    static List<ServerPlayer> crewPlayers(Instance in, MinecraftServer server) {
        List<ServerPlayer> out = new ArrayList<>();
        if (in == null || server == null) return out;
        for (UUID u : in.crew) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Is this player unable to join a crew right now? */
    static boolean busy(ServerPlayer o) {
        // Any single condition blocks joining; all are checked against the joining player only.
        return !o.isAlive() || o.isSpectator()
            || JotunheimTrip.member(o) || crew(o) || JotunStash.holds(o)
            || StoryLock.inFlashback(o) || StoryLock.inKolkata(o)
            || SealedWorlds.sealed(o.level()) || Kolkata.isLevel(o.level())
            || SceneCam.playing(o) || TeleportLock.locked(o)
            || PointbreakStory.inStoryScene(o) || HammerVision.watching(o);
    }

    /**
     * Invites the lead's party to their copy. Members who may pass the gate get
     * a clickable invite; the others are told what they are missing.
     */
    static void invite(Instance in, ServerPlayer lead) {
        // Solo leads (party -1) send no invites.
        if (in == null || in.party < 0) return;
        List<ServerPlayer> locked = new ArrayList<>();
        for (ServerPlayer o : PartyGate.members(lead, "raid_on_jotunheim", locked)) {
            // A later invite overwrites the earlier one, so a player can only join the most recent
            // lead.
            INVITES.put(o.getUUID(), lead.getUUID());
            o.sendSystemMessage(Component.translatable("message.melmelix.jotunheim.crew_invite",
                lead.getDisplayName()).withStyle(ChatFormatting.GOLD));
            o.sendSystemMessage(button("crew_join", "/jotunraid join", ChatFormatting.GREEN));
            o.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 0.8f, 1.2f);
        }
        for (ServerPlayer o : locked) {
            String needs = PartyGate.missing(o, "raid_on_jotunheim");
            o.sendSystemMessage(Component.translatable("message.melmelix.jotunheim.crew_locked",
                lead.getDisplayName(), PartyGate.name(needs)).withStyle(ChatFormatting.GRAY));
        }
    }

    /** A clickable chat button. */
    private static MutableComponent button(String key, String command, ChatFormatting colour) {
        Component label = Component.translatable("message.melmelix.jotunheim." + key);
        return Component.literal("[").append(label).append("]").withStyle(style -> style
            .withColor(colour).withBold(true)
            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(command))));
    }

    /** A chat message under the shared Jotunheim key prefix. */
    private static void tell(ServerPlayer p, String key, ChatFormatting colour, Object... args) {
        p.displayClientMessage(Component.translatable("message.melmelix.jotunheim." + key, args).withStyle(colour), false);
    }

    /**
     * Joins the invited raid. The gate is checked against the joining player
     * themselves before they are faded to the lead's side.
     */
    static int join(ServerPlayer o) {
        MinecraftServer server = o.server;
        UUID leadId = INVITES.get(o.getUUID());
        ServerPlayer lead = leadId == null ? null : server.getPlayerList().getPlayer(leadId);
        Instance in = lead == null ? null : instanceOf(leadId);
        // Null whenever the lead is offline, has no live instance, or offers no crew spot.
        Vec3 spot = in == null ? null : JotunheimTrip.crewSpot(lead);
        if (leadId == null) {
            tell(o, "crew_no_invite", ChatFormatting.GRAY);
            return 0;
        }
        // A stale invite is consumed so the same failure is not repeated.
        if (spot == null || !PartyData.get(server).sameParty(leadId, o.getUUID())) {
            INVITES.remove(o.getUUID());
            tell(o, "crew_gone", ChatFormatting.GRAY);
            return 0;
        }
        if (!PartyGate.may(o, "raid_on_jotunheim")) {
            INVITES.remove(o.getUUID());
            tell(o, "crew_locked_self", ChatFormatting.GRAY,
                PartyGate.name(PartyGate.missing(o, "raid_on_jotunheim")));
            return 0;
        }
        // A busy player keeps the invite and may retry later.
        if (busy(o)) {
            tell(o, "crew_busy", ChatFormatting.GRAY);
            return 0;
        }
        INVITES.remove(o.getUUID());
        Stash.Return back = new Stash.Return(o.level().dimension(), o.position(), o.getYRot());
        // Membership and the return point are written before the level check; dismiss below undoes
        // them if Kolkata's level is missing.
        in.crew.add(o.getUUID());
        in.back.put(o.getUUID(), back);
        CREW.put(o.getUUID(), in);
        // Also stored on the player so the return point survives a restart.
        writeBack(o, back);
        ServerLevel level = server.getLevel(Kolkata.KEY);
        if (level == null) {
            dismiss(o, null);
            return 0;
        }
        UUID id = o.getUUID();
        Fade.fade(List.of(o), 10, 20, 30, 0xFFFFFF, () -> {
            ServerPlayer m = server.getPlayerList().getPlayer(id);
            ServerPlayer l = server.getPlayerList().getPlayer(in.lead);
            Vec3 at = l == null ? null : JotunheimTrip.crewSpot(l);
            // The raid or the membership may have ended while the fade ran.
            if (m == null || CREW.get(id) != in || at == null) {
                if (m != null) dismiss(m, "crew_gone");
                return;
            }
            m.stopRiding();
            JotunheimTrip.put(m, level, at, l.getYRot());
            m.setHealth(m.getMaxHealth());
            m.getFoodData().setFoodLevel(20);
            // Brief resistance on arrival.
            m.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 4, false, false));
            Fade.holdThrough(List.of(m), 20);
            JotunheimTrip.crewJoined(l, m);
            tell(m, "crew_joined", ChatFormatting.AQUA, l.getDisplayName());
            tell(l, "crew_joined_lead", ChatFormatting.AQUA, m.getDisplayName());
        });
        return 1;
    }

    /** The live instance a lead owns, if any. */
    static Instance instanceOf(UUID lead) {
        for (Instance in : SLOTS) if (in != null && in.live && in.lead.equals(lead)) return in;
        return null;
    }

    /**
     * Takes a player out of their crew and, if they are still in Jotunheim,
     * fades them back to their stored return point. {@code why} names the
     * message to send, or null for none.
     */
    static void dismiss(ServerPlayer o, String why) {
        // Instance state takes precedence; the stored tag is only a fallback when none is found.
        Instance in = CREW.remove(o.getUUID());
        Stash.Return back = null;
        if (in != null) {
            in.crew.remove(o.getUUID());
            back = in.back.remove(o.getUUID());
            JotunheimTrip.crewLeft(in.lead, o);
        }
        if (back == null) back = readBack(o);
        // Always cleared, so strayCrew does not send the player back a second time.
        o.getPersistentData().remove(BACK_TAG);
        JotunNetwork.music(o, 0);
        if (Jotunheim.here(o)) {
            Stash.Return to = back;
            MinecraftServer server = o.server;
            UUID id = o.getUUID();
            Fade.fade(List.of(o), 8, 16, 24, 0xFFFFFF, () -> {
                ServerPlayer m = server.getPlayerList().getPlayer(id);
                // Leave them be if they joined a crew or trip during the fade.
                if (m != null && Jotunheim.here(m) && !crew(m) && !JotunheimTrip.member(m)) {
                    JotunheimTrip.sendTo(m, to);
                }
            });
        }
        if (why != null) tell(o, why, ChatFormatting.GRAY);
    }

    /**
     * Per-tick upkeep from the lead's side: drops offline crew, dismisses
     * everyone when {@code keep} is false, keeps boss bars attached, and moves
     * crew who left the slot's copy or strayed more than {@link #LEASH} from
     * the lead back to the lead's side.
     */
    static void upkeep(Instance in, ServerPlayer lead, boolean keep, ServerBossEvent... bars) {
        if (in == null || in.crew.isEmpty()) return;
        MinecraftServer server = lead.server;
        // Iterates over a copy because dismiss and the offline branch remove from in.crew.
        for (UUID u : List.copyOf(in.crew)) {
            ServerPlayer o = server.getPlayerList().getPlayer(u);
            if (o == null) {
                // Offline: forget them; the return point stays on their tag.
                in.crew.remove(u);
                in.back.remove(u);
                CREW.remove(u, in);
                continue;
            }
            if (!keep) { dismiss(o, "crew_done"); continue; }
            for (ServerBossEvent b : bars) if (b != null) b.addPlayer(o);
            // No leash while either side is being moved or the lead is outside Jotunheim.
            if (JotunheimTrip.moving(o) || JotunheimTrip.moving(lead) || !Jotunheim.here(lead)) continue;
            boolean inCopy = Jotunheim.here(o) && Jotunheim.slotAt((int) Math.floor(o.getZ())) == in.slot;
            // Squared comparison: 56 * 56 = 3136.
            if (inCopy && o.distanceToSqr(lead) <= LEASH * LEASH) continue;
            Vec3 at = JotunheimTrip.crewSpot(lead);
            // Without a crew spot the stray member is left where they are until the next tick.
            if (at != null) {
                JotunheimTrip.put(o, lead.serverLevel(), at, lead.getYRot());
                tell(o, "crew_moved", ChatFormatting.GRAY);
            }
        }
    }

    /**
     * A crew member fell: put them back at the lead's side, or dismiss them
     * when the lead offers no crew spot.
     */
    static void fell(ServerPlayer o) {
        Instance in = crewOf(o);
        ServerPlayer lead = in == null ? null : o.server.getPlayerList().getPlayer(in.lead);
        Vec3 at = lead == null ? null : JotunheimTrip.crewSpot(lead);
        if (at == null) { dismiss(o, "crew_done"); return; }
        // Zero-length fade-in with a black colour, and nothing runs afterwards; the move below
        // happens immediately.
        Fade.fade(List.of(o), 0, 10, 20, 0, null);
        JotunheimTrip.put(o, lead.serverLevel(), at, lead.getYRot());
        tell(o, "crew_fell", ChatFormatting.GRAY);
    }

    // ---- return-point persistence ------------------------------------------
    // Kept in the player's persistent data so the return point survives a
    // restart between joining and dismissal.

    private static void writeBack(ServerPlayer o, Stash.Return back) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Dim", back.dimension().location().toString());
        tag.putDouble("X", back.pos().x);
        tag.putDouble("Y", back.pos().y);
        tag.putDouble("Z", back.pos().z);
        tag.putFloat("Yaw", back.yaw());
        o.getPersistentData().put(BACK_TAG, tag);
    }

    static Stash.Return readBack(ServerPlayer o) {
        if (!o.getPersistentData().contains(BACK_TAG)) return null;
        CompoundTag tag = o.getPersistentData().getCompound(BACK_TAG);
        // An unparseable dimension yields no return point rather than an exception.
        ResourceLocation dim = ResourceLocation.tryParse(tag.getString("Dim"));
        if (dim == null) return null;
        ResourceKey<net.minecraft.world.level.Level> key =
            ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, dim);
        return new Stash.Return(key, new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")), tag.getFloat("Yaw"));
    }

    /**
     * A stored return point without a live crew membership means the player
     * lost their crew while away: send them back to where they stood.
     */
    static boolean strayCrew(ServerPlayer p) {
        if (crew(p) || !p.getPersistentData().contains(BACK_TAG)) return false;
        Stash.Return back = readBack(p);
        // Removed before sending, so a failing send is not retried on every call.
        p.getPersistentData().remove(BACK_TAG); // consumed before sending
        JotunheimTrip.sendTo(p, back);
        return true;
    }

    // ---- events ------------------------------------------------------------

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        if (hooked) return;
        hooked = true;
        // Leaving a party ends the player's crew membership, dismisses the crew
        // they lead, and drops invites to and from them.
        PartyManager.onExit((p, party) -> {
            // The player's own membership ends first, then the crew they lead is dismissed.
            if (crew(p)) dismiss(p, "crew_party_left");
            Instance led = instanceOf(p.getUUID());
            if (led != null) for (ServerPlayer o : crewPlayers(led, p.server)) dismiss(o, "crew_lead_left");
            INVITES.remove(p.getUUID());
            // Removes invites both to the player and from them as lead.
            INVITES.values().removeIf(p.getUUID()::equals);
        });
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jotunraid")
            .then(Commands.literal("join").executes(ctx -> {
                Entity e = ctx.getSource().getEntity();
                return e instanceof ServerPlayer p ? join(p) : 0;
            }))
            .then(Commands.literal("leave").executes(ctx -> {
                Entity e = ctx.getSource().getEntity();
                if (e instanceof ServerPlayer p && crew(p)) {
                    dismiss(p, "crew_left");
                    return 1;
                }
                return 0;
            })));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // Offline members are dropped here, while the tag keeps the way back for strayCrew.
        Instance in = CREW.remove(id);
        if (in != null) {
            // Dropped from the crew; the return point stays on their tag.
            in.crew.remove(id);
            in.back.remove(id);
        }
        INVITES.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state would otherwise outlive the server and carry into the next one in the same
        // process.
        Arrays.fill(SLOTS, null);
        CREW.clear();
        INVITES.clear();
    }
}
