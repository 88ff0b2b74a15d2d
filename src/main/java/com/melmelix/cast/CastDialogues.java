package com.melmelix.cast;

import com.melmelix.helicarrier.HubPosts;
import com.melmelix.npc.Dialogue;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The conversations you can have with the live cast: one {@link Handler} per {@link CastRole},
 * plus per-role small talk for members without one.
 */
public final class CastDialogues {
    private CastDialogues() {}

    /**
     * Behaviour a role can register for its members; at most one per role, a later register
     * replaces the earlier one.
     */
    public interface Handler {
        /** Start a conversation between {@code player} and {@code who}. */
        void open(ServerPlayer player, CastEntity who);

        /** The player answered one of {@link #open}'s questions. */
        default void choose(ServerPlayer player, CastEntity who, int option) {}
    }

    /**
     * Guarded by the class lock, hence the synchronized accessors; LAST is concurrent and needs no
     * lock.
     */
    private static final Map<CastRole, Handler> HANDLERS = new EnumMap<>(CastRole.class);
    private static final Map<CastRole, Object[]> AMBIENT = new EnumMap<>(CastRole.class);
    /**
     * Keyed "uuid|pool" to the zero-based index of the last line said, so the repeat check is per
     * player and per pool.
     */
    private static final Map<String, Integer> LAST = new ConcurrentHashMap<>();

    public static synchronized void register(CastRole role, Handler handler) {
        HANDLERS.put(role, handler);
    }

    public static synchronized Handler of(CastRole role) {
        return HANDLERS.get(role);
    }

    /**
     * Give a whole role small talk. {@code count} lines live at {@code cast.ambient.<pool>.<n>};
     * which one a player hears is remembered, so they never hear the same one twice running.
     */
    public static synchronized void registerAmbient(CastRole role, String pool, int count) {
        AMBIENT.put(role, new Object[] {pool, count});
    }

    /**
     * Says a small-talk line from the member's crew post pool, or else its role's pool.
     * Returns false when neither has any lines.
     */
    public static boolean ambient(ServerPlayer player, CastEntity who) {
        Object[] a = HubPosts.ambient(who.crewPost(), who.role());
        if (a == null) {
            synchronized (CastDialogues.class) {
                a = AMBIENT.get(who.role());
            }
        }
        // A pool with zero or negative count counts as absent; it does not fall back to the role
        // pool.
        if (a == null || (int) a[1] <= 0) return false;

        String pool = (String) a[0];
        int count = (int) a[1];
        String key = player.getUUID() + "|" + pool;
        int last = LAST.getOrDefault(key, -1);

        // Re-rolling shifts by 1..count-1, never 0, so a repeat is impossible when count > 1.
        // Example: count 4, last 2, roll 2, extra 3 gives (2+1+3)%4 = 2? No: extra ranges 0..2,
        // giving 3, 0 or 1.
        int n = player.getRandom().nextInt(count);
        if (n == last && count > 1) {
            n = (n + 1 + player.getRandom().nextInt(count - 1)) % count;
        }
        LAST.put(key, n);

        // Keys are one-based: index 0 reads cast.ambient.<pool>.1.
        Component line = Component.translatable("cast.ambient." + pool + "." + (n + 1));
        Dialogue.say(player, who, line, CastTalk.readTicks(line));
        who.attend(player, CastTalk.readTicks(line));
        return true;
    }

    /** Forget what has been said to a player. */
    static void forget(UUID player) {
        // The trailing bar keeps one UUID from matching a longer key by prefix alone.
        String prefix = player + "|";
        LAST.keySet().removeIf(k -> k.startsWith(prefix));
    }
}
