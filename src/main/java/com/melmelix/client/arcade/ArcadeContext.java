package com.melmelix.client.arcade;

import com.melmelix.client.LowPerf;
import com.melmelix.network.ArcadeEventPayload;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Everything a game needs from its host. Input is read by GLFW <b>key code</b> and translated to a
 * small game-facing {@link Btn} set: the d-pad ({@link Btn#LEFT}/{@link Btn#RIGHT}/{@link Btn#UP}/
 * {@link Btn#DOWN}) driven by WASD <i>or</i> the arrow keys, {@link Btn#A} (Space), {@link Btn#B}
 * (X or Shift), {@link Btn#C} (Z or C) and {@link Btn#START} (Enter) - so every game reads
 * {@code ctx.pressed(Btn.*)}. In versus play this class also carries the opponent's input, via
 * {@link #remoteInput} and {@link #p2Held}/{@link #p2Pressed}, and queues the host's sound effects
 * for sending, drained via {@link #drainSfx}.
 *
 * <p><b>Press edges fire once per key-down.</b> A key that is already down (auto-repeat) does not
 * fire the edge again, and a button stays held until the last key driving it goes up.
 */
public final class ArcadeContext {

    private final String game;

    public enum Btn {LEFT, RIGHT, UP, DOWN, A, B, C, START}

    private final EnumSet<Btn> held = EnumSet.noneOf(Btn.class);
    /**
     * Edges collected between ticks; beginTick moves them to pressedTick, so an edge seen mid-tick
     * still counts for exactly one whole tick.
     */
    private final EnumSet<Btn> pressed = EnumSet.noneOf(Btn.class); // fresh since last tick
    private final EnumSet<Btn> pressedTick = EnumSet.noneOf(Btn.class); // the current tick's edges

    // Key codes currently held down.
    private final Set<Integer> keys = new HashSet<>();

    private final Random random = new Random();
    private final Chiptune.Player music = new Chiptune.Player();
    private long ticks;
    private float volume = 1f; // multiplier applied to every sfx

    // Versus: the opponent's input arrives via remoteInput, and on the host every sfx is queued for
    // sending. When false this stays a normal single-player context.
    boolean versus;
    /**
     * Meaningful only when versus is true; sfx queuing needs both flags.
     */
    boolean versusHost;

    ArcadeContext(String game) {
        this.game = game;
    }

    public String game() {
        return game;
    }

    /** Maps a GLFW key code to its arcade {@link Btn}, or null if the key isn't bound. */
    static Btn button(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> Btn.LEFT;
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> Btn.RIGHT;
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> Btn.UP;
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> Btn.DOWN;
            case GLFW.GLFW_KEY_SPACE -> Btn.A;
            case GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> Btn.B;
            case GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_C -> Btn.C;
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> Btn.START;
            default -> null;
        };
    }

    void keyDown(int key) {
        // A key that is already down is auto-repeat: swallow it so the press edge fires once
        if (!keys.add(key)) return;
        Btn b = button(key);
        if (b != null) {
            held.add(b);
            pressed.add(b);
        }
    }

    void keyUp(int key) {
        keys.remove(key);
        Btn b = button(key);
        if (b == null) return;
        // Hold ends only when no key still drives this button (A down, Left down, A up -> still LEFT)
        boolean other = false;
        // Any other held key mapped to the same button keeps it held.
        for (int k : keys) if (button(k) == b) {
            other = true;
            break;
        }
        if (!other) {
            held.remove(b);
        }
    }

    /** Clears all local and remote input state. */
    void releaseAll() {
        keys.clear();
        held.clear();
        pressed.clear();
        pressedTick.clear();
        // Remote masks are cleared as well, so no opponent input carries over.
        remotePressed = 0;
        remotePending = 0;
        remoteHeld = 0;
    }

    void beginTick() {
        pressedTick.clear();
        pressedTick.addAll(pressed);
        pressed.clear();
        // remote edges gathered since the last tick become this tick's edges
        remotePressed = remotePending;
        remotePending = 0;
    }

    /** Advances the tick counter. */
    void endTick() {
        ticks++;
    }

    public boolean held(Btn b) {
        return held.contains(b);
    }

    /** Edge-triggered: true only on the tick a key went down. */
    public boolean pressed(Btn b) {
        return pressedTick.contains(b);
    }

    /** Raw GLFW key state - for charge-and-release mechanics. */
    public boolean keyHeld(int glfwKey) {
        return keys.contains(glfwKey);
    }

    public long ticks() {
        return ticks;
    }

    void resetTicks() {
        ticks = 0;
    }

    public Random random() {
        return random;
    }

    public boolean lowPerf() {
        return LowPerf.on();
    }

    /** Play a chiptune note (client-side), scaled by the volume. */
    public void sfx(Chiptune.Inst inst, int midi, float vol) {
        Chiptune.note(inst, midi, vol * volume);
        // On the versus host, queue it for sending so the opponent hears the same cue (at most 48 queued)
        if (versus && versusHost && sfxOut.size() < 48) {
            // Volume is clamped to 0..2.5 and sent as a whole percent, e.g. 0.75 becomes 75; the
            // local volume multiplier is not included.
            sfxOut.add(new int[]{inst.ordinal(), midi, Math.round(Math.max(0f, Math.min(2.5f, vol)) * 100)});
        }
    }

    /** Opponent display name (versus), or "" in single-player. */
    String opponent = "";

    /** Remote input from the opponent (versus). All stay 0 in single-player. */
    private int remoteHeld; // held mask over Btn ordinals
    private int remotePending; // edges accumulating between ticks
    private int remotePressed; // edges snapshotted for the current tick
    private final List<int[]> sfxOut = new ArrayList<>(); // {inst, midi, volPct} queued since last drain

    public boolean versus() {
        return versus;
    }

    public boolean versusHost() {
        return versusHost;
    }

    /** Opponent name (versus), or "" in single-player. */
    public String opponentName() {
        return opponent;
    }

    /** This player's own name, or "" without a player. */
    public String myName() {
        AbstractClientPlayer p = Minecraft.getInstance().player;
        return p != null ? p.getGameProfile().getName() : "";
    }

    public boolean p2Held(Btn b) {
        return (remoteHeld & (1 << b.ordinal())) != 0;
    }

    /** The opponent's press edge this tick. */
    public boolean p2Pressed(Btn b) {
        return (remotePressed & (1 << b.ordinal())) != 0;
    }

    /** Incoming opponent state: low byte the held mask, next byte the press edges. */
    void remoteInput(int value) {
        // Held is replaced by each update, while edges are OR-ed so several updates between ticks
        // lose no presses.
        remoteHeld = value & 0xFF;
        remotePending |= (value >> 8) & 0xFF;
    }

    /** Local held bitmask over {@link Btn} ordinals. */
    int heldMask() {
        int m = 0;
        // Bit per ordinal; eight buttons fit the low byte that remoteInput expects.
        for (Btn b : held) m |= 1 << b.ordinal();
        return m;
    }

    /** The local edges of the current tick, over {@link Btn} ordinals. */
    int pressedMask() {
        int m = 0;
        for (Btn b : pressedTick) m |= 1 << b.ordinal();
        return m;
    }

    List<int[]> drainSfx() {
        // Returns a copy and empties the queue, so each cue is sent once.
        List<int[]> out = new ArrayList<>(sfxOut);
        sfxOut.clear();
        return out;
    }

    public Chiptune.Player music() {
        return music;
    }

    /** The local player's skin; falls back to the default skin without a player. */
    public ResourceLocation skin() {
        AbstractClientPlayer p = Minecraft.getInstance().player;
        return p != null ? p.getSkin().texture() : DefaultPlayerSkin.getDefaultTexture();
    }

    public boolean slimSkin() {
        AbstractClientPlayer p = Minecraft.getInstance().player;
        return p != null && p.getSkin().model() == PlayerSkin.Model.SLIM;
    }

    /** The local best score for this game. */
    public int highScore() {
        return ArcadeScores.high(game);
    }

    /** The game's high-score store. */
    public ArcadeScores.Store store() {
        return ArcadeScores.store(game);
    }

    /** Send a game event to the server. */
    public void sendEvent(String event, int value) {
        sendEvent(event, value, "");
    }

    /** Event with a short text, cut to 32 characters. */
    public void sendEvent(String event, int value, String text) {
        // Without a server connection the event is dropped.
        if (Minecraft.getInstance().getConnection() != null) {
            // Cut to at most 32 characters before sending, e.g. a 40-character name keeps its
            // first 32.
            String t = text.length() > 32 ? text.substring(0, 32) : text;
            PacketDistributor.sendToServer(new ArcadeEventPayload(game, event, value, t), new CustomPacketPayload[0]);
        }
    }

    // -- Cabinet context ----------------------------------------------------

    BlockPos cabinet;

    public BlockPos cabinetPos() {
        return cabinet;
    }

    public BlockState cabinetState() {
        Minecraft mc = Minecraft.getInstance();
        // Null when no cabinet is set or no level is loaded.
        return cabinet != null && mc.level != null ? mc.level.getBlockState(cabinet) : null;
    }

    // -- lifecycle ----------------------------------------------------------

    private boolean closeRequested;

    public void close() {
        // Only sets a flag; the host reads closeRequested and does the closing.
        closeRequested = true;
    }

    boolean closeRequested() {
        return closeRequested;
    }
}
