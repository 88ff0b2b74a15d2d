package com.melmelix.client.arcade;

/**
 * A minigame played at an arcade cabinet. A game draws only through {@link ArcadeCanvas}; the
 * screen owns the clock and the scale, the game owns the rules.
 */
public interface ArcadeGame {

    /** Logical canvas width the game is simulated and rendered in. */
    default int width() {
        // The 224 by 256 canvas is the default that a game can override; the screen scales it to
        // fit.
        return 224;
    }

    /** Logical canvas height. */
    default int height() {
        return 256;
    }

    /** One-time client setup before the first round. Default is a no-op. */
    default void init(ArcadeContext ctx) {
    }

    /** Start a fresh round. */
    void start(ArcadeContext ctx);

    /** Advance one tick of simulation. */
    void tick(ArcadeContext ctx);

    /** Draw the playfield for this frame. {@code partialTick} interpolates between the last two ticks. */
    void render(ArcadeCanvas canvas, float partialTick);

    /**
     * Draw the attract-mode demo. It gets no {@link ArcadeContext}. Default is a no-op.
     *
     * @param frame a monotonic frame counter for animating the demo
     */
    default void renderAttract(ArcadeCanvas canvas, long frame) {
    }

    /** Route a key to the game. Return true if the game consumed it. */
    default boolean keyPressed(ArcadeContext ctx, int key, int mods) {
        // Returning false lets the screen handle the key itself.
        return false;
    }

    /** Whether the game wants text input this frame. */
    default boolean typing() {
        // While this is true the screen should send printable keys to charTyped rather than treat
        // them as controls.
        return false;
    }

    /** Route a printable character to the game. Return true if consumed. */
    default boolean charTyped(ArcadeContext ctx, char ch) {
        return false;
    }

    /** Route a mouse click to the game, in canvas coordinates. Return true if consumed. */
    default boolean mouseClicked(ArcadeContext ctx, double cx, double cy, int button) {
        // Coordinates are already mapped to the logical canvas, not to screen pixels.
        return false;
    }

    /** Route a pointer move to the game, in canvas coordinates. */
    default void mouseMoved(ArcadeContext ctx, double cx, double cy) {
    }

    /** Whether the round has ended. */
    boolean isOver();

    /**
     * Key suffix used to look up the game-over title in the lang file.
     */
    default String overTitle() {
        // The lang key is arcade.melmelix.<id>.<suffix> only if the screen builds it that
        // way; the value here is just the suffix.
        return "game_over";
    }

    /** The score shown to the player. */
    int score();

    /** The game is showing its own menu rather than a round in progress. */
    default boolean inMenu() {
        // A game in its own menu can report true so the screen holds back round-end handling.
        return false;
    }

    /** Whether the game draws its own title, so the screen need not. */
    default boolean ownTitle() {
        // Return true only if render draws a title, or the player sees none.
        return false;
    }

    /**
     * The screen entered ({@code true}) or left ({@code false}) a pause. Default is a no-op.
     */
    default void paused(ArcadeContext ctx, boolean paused) {
    }

    /**
     * Release resources when the screen closes.
     */
    default void dispose() {
    }
}
