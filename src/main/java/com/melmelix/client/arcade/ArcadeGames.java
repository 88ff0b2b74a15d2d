package com.melmelix.client.arcade;

import com.melmelix.client.arcade.games.AngryChickensGame;
import com.melmelix.client.arcade.games.BastionBreakerGame;
import com.melmelix.client.arcade.games.BlockfallGame;
import com.melmelix.client.arcade.games.DoomQuestGame;
import com.melmelix.client.arcade.games.EmeraldTrailGame;
import com.melmelix.client.arcade.games.GolemRampageGame;
import com.melmelix.client.arcade.games.MobBrawlersGame;
import com.melmelix.client.arcade.games.MuncherMazeGame;
import com.melmelix.client.arcade.games.PaddleBallGame;
import com.melmelix.client.arcade.games.VisionQuestGame;
import com.melmelix.client.arcade.games.VoidRaidersGame;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * The registry of arcade minigames. To add a game: implement {@link ArcadeGame} and call
 * {@link #register} from {@link #bootstrap}.
 */
public final class ArcadeGames {

    private ArcadeGames() {
    }

    /**
     * A registered game with its marquee and trim colours.
     */
    public record Entry(String id, Supplier<ArcadeGame> factory, int marquee, int trim) {
        /**
         * Game title shown on the marquee / game-over screen.
         */
        public Component title() {
            // The id also forms the lang key, so every registered id needs an
            // arcade.melmelix.<id> entry.
            return Component.translatable("arcade.melmelix." + id);
        }

        /**
         * One line of controls, from {@code arcade.melmelix.<id>.controls}.
         */
        public Component controls() {
            // Each game also needs a .controls entry in the lang file beside its title.
            return Component.translatable("arcade.melmelix." + id + ".controls");
        }
    }

    /**
     * Ordered registry: id to game entry.
     */
    private static final Map<String, Entry> GAMES = new LinkedHashMap<>();

    public static void register(String id, Supplier<ArcadeGame> factory, int marquee, int trim) {
        // Registering an existing id replaces its entry but keeps its original place in the order.
        GAMES.put(id, new Entry(id, factory, marquee, trim));
    }

    public static Entry get(String id) {
        // Returns null for an unknown id.
        return GAMES.get(id);
    }

    public static Collection<Entry> all() {
        // The view is read-only but live, so games registered later still appear in it.
        return Collections.unmodifiableCollection(GAMES.values());
    }

    /**
     * Register the known games.
     */
    static void bootstrap() {
        // Colours are ARGB with full alpha; marquee first, then trim.
        register("blockfall", BlockfallGame::new, 0xFF2EC4D6, 0xFF7A3CFF);
        register("muncher_maze", MuncherMazeGame::new, 0xFFF2D13A, 0xFF2A4BFF);
        register("golem_rampage", GolemRampageGame::new, 0xFFE0482E, 0xFFF0A030);
        register("paddle_ball", PaddleBallGame::new, 0xFFE8E8E8, 0xFF38D27A);
        register("void_raiders", VoidRaidersGame::new, 0xFF4CFF6A, 0xFFB040E0);
        register("doom_quest", DoomQuestGame::new, 0xFF5CFF6A, 0xFF1E5A2A);
        register("bastion_breaker", BastionBreakerGame::new, 0xFFF2C832, 0xFF8A1A10);
        register("mob_brawlers", MobBrawlersGame::new, 0xFFFF5A30, 0xFF3A6AD0);
        register("emerald_trail", EmeraldTrailGame::new, 0xFF4CD860, 0xFF8A5A2A);
        register("angry_chickens", AngryChickensGame::new, 0xFFFF4A30, 0xFF6AC050);
        register("visionquest", VisionQuestGame::new, 0xFFEAF6FF, 0xFFA8C8DC);
    }
}
