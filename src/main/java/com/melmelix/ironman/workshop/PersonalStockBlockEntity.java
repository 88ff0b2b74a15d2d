package com.melmelix.ironman.workshop;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A container whose contents are kept **per-player**: each player sees their own stock and
 * nobody else's, and after they take from it the same place restocks for them in 60s.
 *
 * <p>Stock lives on the server; each player only ever receives their own slice of it
 * ({@link #sendTo}). Clients render their own copy from {@code mine}. The 60s timer restarts
 * each time that player takes, and a refill tops every slot back up to at least its capacity.
 */
public abstract class PersonalStockBlockEntity extends BlockEntity {
    /** One full come-back, in game ticks. */
    public static final int REFILL_TICKS = 20 * 60;

    /** Per-player slot counts, kept on the server. */
    private final Map<UUID, int[]> stock = new HashMap<>();
    /** Per-player clock: the game time they last took from this desk. */
    private final Map<UUID, Long> takenAt = new HashMap<>();
    /** Players who have emptied this desk at some point. */
    private final Set<UUID> cleaned = new HashSet<>();

    /** The viewing player's own counts as a client holds them (server never reads this). */
    private int[] mine;

    protected PersonalStockBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Capacity of this block's desk — one slot per charge. */
    protected abstract int[] fresh();

    /** {@code player}'s counts, advancing their refill clock first (server side). */
    protected int[] stockOf(UUID player) {
        // The stored array is returned itself, so callers such as take() change it in place.
        int[] s = stock.get(player);
        int[] f = fresh();
        // A saved array whose length no longer matches the capacity is thrown away and replaced
        // with a full one.
        if (s != null && s.length == f.length) {
            Long at = takenAt.get(player);
            // The refill uses max, so counts above capacity are kept; the clock is cleared only
            // when a refill happens.
            if (at != null && level != null && level.getGameTime() - at >= REFILL_TICKS) {
                // Refill each slot back up to at least its capacity.
                takenAt.remove(player);
                for (int i = 0; i < s.length; i++) s[i] = Math.max(s[i], f[i]);
                setChanged();
            }
            return s;
        }
        // Stored as returned, so fresh() has to hand back a new array on every call.
        s = f;
        stock.put(player, s);
        return s;
    }

    /** Whole seconds until {@code player} gets a full come-back; 0 if they're not waiting. */
    public int refillSeconds(UUID player) {
        Long at = takenAt.get(player);
        if (at == null || level == null) return 0;
        long left = REFILL_TICKS - (level.getGameTime() - at);
        // Rounds up and never shows less than 1: left=21 ticks gives 2 seconds; left<=0 shows 1
        // until stockOf refills.
        return (int) Math.max(1, (left + 19) / 20);
    }

    /** A "this desk is bare" line, with the wait appended while a refill is pending. */
    protected MutableComponent emptyLine(String key, UUID player) {
        int secs = refillSeconds(player);
        MutableComponent line = Component.translatable(key);
        if (secs > 0) line.append(Component.translatable("message.melmelix.salvage.refill", secs));
        return line;
    }

    /** The viewing player's counts as a client holds them — the desk shown on this client. */
    public int[] mine() {
        int[] f = fresh();
        // Until a sync arrives, the client shows full capacity.
        return mine != null && mine.length == f.length ? mine : f;
    }

    /** Total taking-power this desk still holds. */
    public static int total(int[] s) {
        int t = 0;
        // Negative counts add nothing.
        for (int v : s) t += Math.max(0, v);
        return t;
    }

    /** Has this player ever emptied this desk? */
    public boolean cleanedBy(UUID player) { return cleaned.contains(player); }

    /** {@code player}'s desk is whole — every charge still present. */
    protected boolean whole(UUID player) {
        int[] s = stockOf(player);
        // A desk with zero capacity is never whole.
        return total(s) > 0 && total(s) >= total(fresh());
    }

    /** Records a take by {@code player}: restart their clock and send them their new view. */
    protected void taken(ServerPlayer player) {
        if (level != null) takenAt.put(player.getUUID(), level.getGameTime());
        // Reads the map directly, so this does not trigger a refill.
        var s = stock.get(player.getUUID());
        if (s != null && total(s) == 0) cleaned.add(player.getUUID()); // took the last of it
        setChanged();
        sendTo(player);
    }

    /** Send {@code player} THEIR desk — theirs only, never anyone else's. */
    public void sendTo(ServerPlayer player) {
        if (level == null || level.isClientSide) return;
        // A player who has never stood here sees it whole.
        int[] s = stock.containsKey(player.getUUID())
                ? stockOf(player.getUUID()).clone()
                : fresh();
        player.connection.send(ClientboundBlockEntityDataPacket.create(this,
                (be, registries) -> {
                    CompoundTag tag = new CompoundTag();
                    tag.putIntArray("mine", s);
                    return tag;
                }));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        CompoundTag players = new CompoundTag();
        // Copies are saved so the tag does not share the live arrays.
        stock.forEach((id, s) -> players.putIntArray(id.toString(), s.clone()));
        tag.put("players", players);
        // Per-player refill timers, saved so a refill in progress survives reloads.
        CompoundTag at = new CompoundTag();
        takenAt.forEach((id, t) -> at.putLong(id.toString(), t));
        tag.put("taken_at", at);
        ListTag done = new ListTag();
        cleaned.forEach(id -> done.add(StringTag.valueOf(id.toString())));
        tag.put("cleaned", done);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("players")) {
            stock.clear();
            CompoundTag players = tag.getCompound("players");
            for (String key : players.getAllKeys()) {
                try { stock.put(UUID.fromString(key), players.getIntArray(key)); }
                catch (IllegalArgumentException ignored) {} // malformed key — skip, keep the rest
            }
        }
        if (tag.contains("taken_at")) {
            takenAt.clear();
            CompoundTag at = tag.getCompound("taken_at");
            for (String key : at.getAllKeys()) {
                try { takenAt.put(UUID.fromString(key), at.getLong(key)); }
                catch (IllegalArgumentException ignored) {}
            }
        }
        // cleaned is rebuilt whenever player stock is loaded, even without a saved list.
        if (tag.contains("cleaned") || tag.contains("players")) {
            cleaned.clear();
            // 8 is the NBT string tag type.
            ListTag done = tag.getList("cleaned", 8);
            for (int i = 0; i < done.size(); i++) {
                try { cleaned.add(UUID.fromString(done.getString(i))); }
                catch (IllegalArgumentException ignored) {}
            }
            // Any player whose stock is empty also counts as having cleaned it.
            stock.forEach((id, s) -> { if (total(s) == 0) cleaned.add(id); });
        }
        // Only a packet from sendTo carries mine, so this is the client's own slice.
        if (tag.contains("mine")) mine = tag.getIntArray("mine");
    }

    /** Generic update packets carry nothing — each player gets their own via {@link #sendTo}. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Holds no stock, so broadcast updates never expose anyone's counts, and the client's mine
        // stays as it was.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("personal", true);
        return tag;
    }
}
