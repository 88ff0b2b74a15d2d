package com.melmelix.ability.stone.space;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.power.SoulRealm;
import com.melmelix.power.Stones;
import com.melmelix.world.TeleportLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Space Stone's pocket dimension ability. Every owner gets one private
 * plot, a 9&times;9 deepslate floor on a lattice in {@link #KEY}, built the first
 * time it is entered.
 *
 * Pressing the ability outside takes the owner to his plot, together with every
 * nearby Space Stone holder within {@link #COMPANY}, who come along as guests.
 * Pressing it inside sends the player back to where he came from, or to the
 * overworld spawn when that place is gone; a host leaving takes his guests home
 * with him. Return spots, slots and guest links are kept in {@link Data}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PocketDimension {
    private PocketDimension() {
    }

    /** The dimension holding every owner's plot. */
    public static final ResourceKey<Level> KEY =
            ResourceKey.create(Registries.DIMENSION, MelmeLixMod.id("pocket"));

    /** The distance between two neighbouring plots, in x and in z. */
    public static final int SPACING = 4096;
    /** How many plots one row of the lattice holds along x before the next row starts in z. */
    private static final int PER_ROW = 128;
    /** The height of every plot's floor. */
    public static final int FLOOR_Y = 64;
    /** The radius within which Space Stone holders are taken along as guests. */
    private static final double COMPANY = 3.5;

    /**
     * Above zero while this class is teleporting someone, so that
     * {@link #onChangedDimension} does not forget the return note of a move
     * made here.
     */
    private static int moving;

    public static boolean isPocket(ResourceKey<Level> key) {
        return KEY.equals(key);
    }

    public static boolean isPocket(Level level) {
        return level != null && isPocket(level.dimension());
    }

    public static boolean moving() {
        return moving > 0;
    }

    public static void register() {
        ServerAbilities.register(GemAbility.POCKET_DIMENSION, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return isPocket(player.level()) ? leave(player) : enter(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return isPocket(player.level()) ? 1 : 0;
            }
        });
    }

    /** The floor centre of the plot in the given slot. */
    static BlockPos origin(int slot) {
        // Slots fill x first, then wrap to the next row in z. Slot 130 gives x 2 * 4096 = 8192 and
        // z 1 * 4096 = 4096, so the floor centre is (8192, 64, 4096).
        return new BlockPos((slot % PER_ROW) * SPACING, FLOOR_Y, (slot / PER_ROW) * SPACING);
    }

    private static boolean enter(ServerPlayer owner) {
        MinecraftServer server = owner.server;
        ServerLevel pocket = server.getLevel(KEY);
        if (pocket == null) {
            return false;
        }
        // The Soul Realm cannot be left through the pocket.
        if (SoulRealm.isSoulRealm(owner.level())) {
            owner.displayClientMessage(
                    Component.translatable("message.melmelix.soul.no_escape"), true);
            return false;
        }
        if (TeleportLock.deny(owner)) {
            return false;
        }

        Data data = Data.get(server);
        int slot = data.slotOf(owner.getUUID());
        BlockPos o = origin(slot);
        build(pocket, data, owner.getUUID(), o);

        // The party is gathered before anyone moves.
        List<ServerPlayer> party = new ArrayList<>();
        party.add(owner);
        for (ServerPlayer p : owner.serverLevel().players()) {
            if (p == owner || !p.isAlive() || p.isSpectator()) {
                continue;
            }
            if (p.distanceTo(owner) <= COMPANY && Stones.has(p, GemType.SPACE)
                    && !TeleportLock.locked(p)) {
                party.add(p);
            }
        }

        int i = 0;
        for (ServerPlayer p : party) {
            // The return spot is written before the move because onChangedDimension may fire
            // during it. The spot is dropped again below if the move does not land.
            data.returns.put(p.getUUID(), new Spot(p.level().dimension(), p.position(),
                    p.getYRot(), p.getXRot()));
            if (p != owner) {
                data.guests.put(p.getUUID(), owner.getUUID());
                p.displayClientMessage(Component.translatable("message.melmelix.pocket_dimension.guest",
                        owner.getDisplayName()).withStyle(ChatFormatting.AQUA), true);
            } else {
                // An owner entering his own plot stops being anyone's guest, so an earlier host
                // leaving cannot drag him home.
                data.guests.remove(p.getUUID());
            }
            data.setDirty();
            fx(p.serverLevel(), p.position());
            // Guests are spread on a ring of radius 2 around the centre at 1.3 radians apart, so
            // they do not stack. The owner is index 0 and stands on the centre.
            double angle = (i++) * 1.3;
            double x = o.getX() + 0.5 + (p == owner ? 0 : Math.cos(angle) * 2.0);
            double z = o.getZ() + 0.5 + (p == owner ? 0 : Math.sin(angle) * 2.0);
            move(p, pocket, new Vec3(x, o.getY() + 1, z), p.getYRot(), 0.0f);
            if (p.level() != pocket) {
                // The move failed, so the notes made for it are dropped again.
                data.returns.remove(p.getUUID());
                data.guests.remove(p.getUUID());
                continue;
            }
            fx(pocket, p.position());
        }
        // Success depends only on the owner arriving. Guests that failed to move simply stay
        // behind.
        return owner.level() == pocket;
    }

    /** Sends the player home and, unless he is a guest, every guest of his with him. */
    private static boolean leave(ServerPlayer player) {
        boolean home = sendHome(player);
        Data data = Data.get(player.server);
        // Only a host takes guests with him. A guest leaving goes home alone and the host stays.
        if (!data.guests.containsKey(player.getUUID())) {
            for (ServerPlayer guest : guestsOf(player.server, player.getUUID())) {
                sendHome(guest);
            }
        }
        return home;
    }

    private static List<ServerPlayer> guestsOf(MinecraftServer server, UUID owner) {
        List<ServerPlayer> out = new ArrayList<>();
        ServerLevel pocket = server.getLevel(KEY);
        if (pocket == null) {
            return out;
        }
        Data data = Data.get(server);
        // The players list is copied so that sending guests home while iterating cannot change the
        // list being walked.
        for (ServerPlayer p : new ArrayList<>(pocket.players())) {
            if (owner.equals(data.guests.get(p.getUUID()))) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Returns the player to his saved spot, or to the overworld spawn when there
     * is none or its dimension is missing. The note is put back if the move fails.
     */
    static boolean sendHome(ServerPlayer player) {
        if (!isPocket(player.level())) {
            return false;
        }
        MinecraftServer server = player.server;
        Data data = Data.get(server);
        // The note is removed before the move and put back below only if the move fails. A
        // successful return therefore never leaves a stale note behind.
        Spot back = data.returns.remove(player.getUUID());
        data.guests.remove(player.getUUID());
        data.setDirty();

        ServerLevel to = back == null ? null : server.getLevel(back.dimension());
        // A spot pointing into the pocket itself, or into a dimension no longer loaded, falls back
        // to the overworld spawn, so a player can never be sent home into the pocket.
        if (to == null || isPocket(to)) {
            to = server.overworld();
            back = new Spot(to.dimension(), Vec3.atBottomCenterOf(to.getSharedSpawnPos()),
                    player.getYRot(), player.getXRot());
        }
        fx(player.serverLevel(), player.position());
        move(player, to, back.pos(), back.yaw(), back.pitch());
        if (player.level() != to) {
            data.returns.put(player.getUUID(), back);
            data.setDirty();
            return false;
        }
        fx(to, back.pos());
        return true;
    }

    private static void move(ServerPlayer p, ServerLevel to, Vec3 at, float yaw, float pitch) {
        // The counter is raised before the teleport and lowered in finally, so a move made here
        // never looks like a foreign exit to onChangedDimension, even if the teleport throws.
        moving++;
        try {
            SoulRealm.permitted(() -> p.teleportTo(to, at.x, at.y, at.z, Set.of(), yaw, pitch));
        } finally {
            moving--;
        }
        // The player is reset after every move, so the fall distance gathered on the way out is
        // never carried onto the plot or home.
        p.resetFallDistance();
    }

    /** Lays the 9&times;9 deepslate floor, once per owner. */
    private static void build(ServerLevel pocket, Data data, UUID owner, BlockPos o) {
        if (data.built.contains(owner)) {
            return;
        }
        data.built.add(owner);
        data.setDirty();
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                pocket.setBlock(o.offset(x, 0, z), Blocks.DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    private static void fx(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y + 1.0, at.z, 40, 0.4, 0.9, 0.4, 0.05);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6f, 1.6f);
    }

    private static boolean canReturn(ServerPlayer p) {
        return HeldAbilities.grants(p, GemAbility.POCKET_DIMENSION);
    }

    // --- containment ------------------------------------------------------------

    /**
     * Every five ticks, a player who has fallen to y 16 or below in the pocket is
     * put back on his host's plot, or on his own.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || p.tickCount % 5 != 0 || !isPocket(p.level()) || p.getY() > 16) {
            return;
        }
        // Without the ability he is sent home instead, when that works.
        if (!canReturn(p) && leave(p)) {
            return;
        }
        Data data = Data.get(p.server);
        // A guest is returned to his host's plot. Anyone else goes to his own plot, keyed by his
        // own UUID.
        UUID host = data.guests.getOrDefault(p.getUUID(), p.getUUID());
        Integer slot = data.slots.get(host);
        // With no slot on record, the nearest lattice point is used instead, and a floor is not
        // built there.
        BlockPos o = slot == null ? nearestOrigin(p.blockPosition()) : origin(slot);
        ServerLevel pocket = p.serverLevel();
        move(p, pocket, new Vec3(o.getX() + 0.5, o.getY() + 1, o.getZ() + 0.5), p.getYRot(), 0.0f);
        p.setDeltaMovement(Vec3.ZERO);
        fx(pocket, p.position());
    }

    /** The plot nearest to a position, for a player whose host has no slot on record. */
    private static BlockPos nearestOrigin(BlockPos at) {
        // x is clamped to the row width 0..127 and z only to be non-negative, which matches
        // origin. Position (9000, _, -5000) rounds to sx 2 and sz 0, which is slot 2.
        int sx = Math.max(0, Math.min(PER_ROW - 1, Math.round(at.getX() / (float) SPACING)));
        int sz = Math.max(0, Math.round(at.getZ() / (float) SPACING));
        return origin(sz * PER_ROW + sx);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && p.getServer() != null) {
            // Guests go home when their host logs out.
            for (ServerPlayer guest : guestsOf(p.getServer(), p.getUUID())) {
                sendHome(guest);
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !isPocket(p.level())) {
            return;
        }
        // Logging in without the ability leaves the pocket.
        if (!canReturn(p)) {
            leave(p);
            return;
        }
        Data data = Data.get(p.server);
        UUID host = data.guests.get(p.getUUID());
        if (host == null) {
            return;
        }
        ServerPlayer owner = p.server.getPlayerList().getPlayer(host);
        if (owner == null || !isPocket(owner.level())) {
            // The host is offline or no longer in the pocket.
            sendHome(p);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only exits that this class did not make clear the notes. Exits through other means, such
        // as portals or commands, drop the return spot and the guest link.
        if (isPocket(event.getFrom()) && !isPocket(event.getTo()) && event.getEntity().getServer() != null
                && !moving()) {
            forget(event.getEntity().getServer(), event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // An end-conquered respawn is the credits return rather than a death, so it keeps the
        // notes.
        if (event.getEntity() instanceof ServerPlayer p && !isPocket(p.level()) && !event.isEndConquered()) {
            // Respawned outside the pocket, so the return note is no longer needed.
            forget(p.server, p.getUUID());
        }
    }

    private static void forget(MinecraftServer server, UUID id) {
        Data data = Data.get(server);
        // A non-short-circuit | is used so that both maps are always cleared.
        if ((data.returns.remove(id) != null) | (data.guests.remove(id) != null)) {
            data.setDirty();
        }
    }

    /** Where a player was before entering the pocket. */
    record Spot(ResourceKey<Level> dimension, Vec3 pos, float yaw, float pitch) {
    }

    /**
     * Saved pocket state: each owner's slot, handed out in order, which plots are
     * built, every traveller's return spot and each guest's host.
     */
    static final class Data extends SavedData {
        final Map<UUID, Integer> slots = new HashMap<>();
        final Set<UUID> built = new HashSet<>();
        final Map<UUID, Spot> returns = new HashMap<>();
        final Map<UUID, UUID> guests = new HashMap<>();
        int next;

        static Data get(MinecraftServer server) {
            return server.overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load,
                            null), "melmelix_pocket_dimension");
        }

        int slotOf(UUID owner) {
            Integer s = slots.get(owner);
            if (s == null) {
                // Slots are never reused. next only grows, so two owners can never share a plot.
                s = next++;
                slots.put(owner, s);
                setDirty();
            }
            return s;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag owners = new ListTag();
            slots.forEach((id, s) -> {
                CompoundTag t = new CompoundTag();
                t.putUUID("id", id);
                t.putInt("slot", s);
                t.putBoolean("built", built.contains(id));
                owners.add(t);
            });
            tag.put("owners", owners);
            tag.putInt("next", next);

            ListTag back = new ListTag();
            returns.forEach((id, s) -> {
                CompoundTag t = new CompoundTag();
                t.putUUID("id", id);
                t.putString("dimension", s.dimension().location().toString());
                t.putDouble("x", s.pos().x);
                t.putDouble("y", s.pos().y);
                t.putDouble("z", s.pos().z);
                t.putFloat("yaw", s.yaw());
                t.putFloat("pitch", s.pitch());
                // Guest links are saved only inside return entries, so a guest without a return
                // spot loses his link on reload.
                if (guests.containsKey(id)) {
                    t.putUUID("host", guests.get(id));
                }
                back.add(t);
            });
            tag.put("returns", back);
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            data.next = tag.getInt("next");
            for (Tag raw : tag.getList("owners", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) raw;
                UUID id = t.getUUID("id");
                data.slots.put(id, t.getInt("slot"));
                // next is raised past every stored slot, so a stale or missing "next" value cannot
                // hand out a slot that is already taken.
                data.next = Math.max(data.next, t.getInt("slot") + 1);
                if (t.getBoolean("built")) {
                    data.built.add(id);
                }
            }
            for (Tag raw : tag.getList("returns", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) raw;
                ResourceLocation dim = ResourceLocation.tryParse(t.getString("dimension"));
                // An entry with an unparsable dimension is skipped entirely, together with its
                // host link.
                if (dim == null) {
                    continue;
                }
                UUID id = t.getUUID("id");
                data.returns.put(id, new Spot(ResourceKey.create(Registries.DIMENSION, dim),
                        new Vec3(t.getDouble("x"), t.getDouble("y"), t.getDouble("z")),
                        t.getFloat("yaw"), t.getFloat("pitch")));
                if (t.hasUUID("host")) {
                    data.guests.put(id, t.getUUID("host"));
                }
            }
            return data;
        }
    }
}
