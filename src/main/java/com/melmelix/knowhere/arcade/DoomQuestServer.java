package com.melmelix.knowhere.arcade;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.earth10005.Earth10005;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.slf4j.Logger;

/**
 * Doom Quest's password gate: a verified run on the arcade's own Doom Quest machine, followed
 * by the right word, sends the player to Earth-10005.
 *
 * <h3>Flow</h3>
 * <ol><li>{@code start} — clears the session data and stamps the clock.</li>
 * <li>{@code bot} — each of the eight bots drops its bit into the session's mask.</li>
 * <li>{@code gate} — counts only with all eight bits set and at least {@code MIN_RUN} ticks
 *   into the run. {@code chamber} then counts at least {@code BACK_TO_CHAMBER} ticks after
 *   the gate.</li>
 * <li>{@code password} — checked against the machine, the verified run, the try limit and the
 *   word. Refusals are logged; only refusals other than a wrong word are shown to the
 *   player.</li></ol>
 */
@EventBusSubscriber(modid = "melmelix")
public final class DoomQuestServer {

    public static final String GAME = "doom_quest";

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Compared after trimming and lowercasing; length is checked on the untrimmed text.
     */
    private static final String PASSWORD = "doomsday";
    /** Number of bots; all their bits set make the full mask. */
    private static final int BOTS = 8;
    /** Longest password text accepted. */
    private static final int MAX_LENGTH = 10;
    /** Password tries allowed per session. */
    private static final int MAX_TRIES = 12;
    /** Minimum ticks from start to gate. */
    private static final long MIN_RUN = 600;
    /** Minimum ticks from gate to chamber. */
    private static final long BACK_TO_CHAMBER = 10;

    // Session.data keys.
    private static final String START = "start";     // game time of the start
    /**
     * A long mask; only bits 0-7 are used, as bounded by BOTS.
     */
    private static final String MASK = "bots";       // bit n ⇔ bot n has landed
    private static final String LAST = "last";       // game time of the newest bot
    private static final String GATE = "gate";       // game time the gate was counted
    private static final String CHAMBER = "chamber"; // game time the chamber was counted
    /**
     * Counted on every password packet, including wrong ones.
     */
    private static final String TRIES = "tries";

    private DoomQuestServer() {
    }

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // Handlers are registered again at each server start.
        register();
    }

    public static void register() {
        ArcadeServer.on(GAME, "start", (p, s, value, text) -> {
            // A restart wipes the mask, gate, chamber and tries along with the clock.
            s.data.clear();
            s.data.put(START, now(p));
        });

        ArcadeServer.on(GAME, "bot", (p, s, value, text) -> {
            Long start = s.data.get(START);
            // Bots count only after the start and only within range.
            if (start == null || value < 0 || value >= BOTS) return;
            long mask = s.data.getOrDefault(MASK, 0L);
            // Example: after bots 0 and 2, the mask is 5; a second 2 leaves it at 5.
            if ((mask & 1L << value) != 0) return; // the same bot twice proves nothing
            s.data.put(MASK, mask | 1L << value);
            s.data.put(LAST, now(p));
        });

        ArcadeServer.on(GAME, "gate", (p, s, value, text) -> {
            long mask = s.data.getOrDefault(MASK, 0L);
            long now = now(p);
            Long start = s.data.get(START);
            // Counts only with all eight bots (mask 255), MIN_RUN ticks after the start,
            // and only once.
            if (mask != 255L || start == null
                    || now - start < MIN_RUN || s.data.containsKey(GATE)) {
                // Repeat gates after success are not logged.
                if (!s.data.containsKey(GATE)) LOGGER.info(
                        "Doom Quest: {}'s \"gate\" not counted (sentinel mask {}, {} ticks into the run)",
                        p.getScoreboardName(), Long.toBinaryString(mask),
                        start == null ? -1 : now - start);
                return;
            }
            s.data.put(GATE, now);
        });

        ArcadeServer.on(GAME, "chamber", (p, s, value, text) -> {
            Long gate = s.data.get(GATE);
            long mask = s.data.getOrDefault(MASK, 0L);
            long now = now(p);
            // Counts only after the gate, at least BACK_TO_CHAMBER ticks later, and only once.
            if (gate == null || mask != 255L
                    || now - gate < BACK_TO_CHAMBER || s.data.containsKey(CHAMBER)) {
                if (!s.data.containsKey(CHAMBER)) LOGGER.info(
                        "Doom Quest: {}'s \"chamber\" not counted (gate {}, sentinel mask {})",
                        p.getScoreboardName(), gate == null ? "not reached" : (now - gate) + " ticks ago",
                        Long.toBinaryString(mask));
                return;
            }
            s.data.put(CHAMBER, now);
        });

        ArcadeServer.on(GAME, "password", (p, s, value, text) -> {
            Long chamber = s.data.get(CHAMBER);
            // Incremented before any check, so even refused attempts use up tries.
            long tries = s.data.merge(TRIES, 1L, Long::sum);
            String refused = null;
            // The real machine, not a Mirage copy, a verified run, within the try limit,
            // the right word, and once per session.
            if (!NotedCabinetBlock.isSecretMachine(p.level(), s.cabinet)) {
                refused = "not the arcade's own Doom Quest machine (" + s.cabinet.toShortString() + ")";
            } else if (Mirage.isMirage(p.level(), s.cabinet)) {
                refused = "a Reality Mirage's copy of the machine";
            } else if (chamber == null) {
                refused = "the run wasn't verified (sentinel mask "
                        + Long.toBinaryString(s.data.getOrDefault(MASK, 0L))
                        + ", gate " + (s.data.containsKey(GATE) ? "reached" : "not reached")
                        + ", chambers not reached)";
            } else if (tries > MAX_TRIES) {
                refused = "too many tries (" + tries + ")";
            } else if (text == null || text.length() > MAX_LENGTH
                    || !text.trim().toLowerCase(Locale.ROOT).equals(PASSWORD)) {
                refused = "wrong word";
            } else if (!s.once("doomsday")) {
                refused = "already used this session";
            }
            if (refused != null) {
                LOGGER.info("Doom Quest: password from {} refused: {}", p.getScoreboardName(), refused);
                // A wrong word stays silent; every other refusal is shown.
                if (!"wrong word".equals(refused)) {
                    p.displayClientMessage(Component.translatable("message.melmelix.arcade.doom_quest.refused")
                            .withStyle(ChatFormatting.DARK_GREEN), true);
                }
                return;
            }
            // A refused trip still uses up the once-per-session flag.
            if (!Earth10005.sendFromArcade(p, s.cabinet)) {
                LOGGER.info("Doom Quest: password from {} accepted, but Earth-10005 refused the trip just now",
                        p.getScoreboardName());
                p.displayClientMessage(Component.translatable("message.melmelix.arcade.doom_quest.not_now")
                        .withStyle(ChatFormatting.DARK_GREEN), true);
            }
        });
    }

    private static long now(ServerPlayer p) {
        // Game time, not wall time.
        return p.level().getGameTime();
    }
}
