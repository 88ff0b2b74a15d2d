package com.melmelix.client;

import com.melmelix.network.ComboKeyPayload;
import com.melmelix.network.ComboPayload;
import com.melmelix.network.DuelStatePayload;
import com.melmelix.power.BeamDuels;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.social.SocialInteractionsScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of duels. The server owns each clash and sends its progress and
 * clash point; between packets the client smooths toward the latest value and
 * adds a small local prediction from key presses.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ClientDuels {

    /** One live clash as last reported by the server. Mutated only on the tick. */
    static final class State {
        int actorId;
        int targetId;
        int kind;
        /** Smoothed progress of the previous and current tick. */
        float prevProgress, progress;
        /** The server's latest progress. */
        float target;
        /** Local prediction from key presses, decayed each tick. */
        float nudge;
        /** The clash point in the world, previous and current. */
        Vec3 prevAt, at;
        boolean combo;
        /** Game time of the last packet; stale clashes are dropped. */
        long seen;
    }

    private static final Map<Integer, State> DUELS = new HashMap<>();

    /** Rotation held while the player is rooted in a duel. */
    private static boolean frozen;
    private static float frozenYaw, frozenPitch;

    private ClientDuels() {}

    public static void receive(DuelStatePayload p) {
        if (Minecraft.getInstance().level == null) return;
        if (p.ended()) {
            // An end packet removes the clash at once instead of waiting for the staleness
            // timeout.
            DUELS.remove(p.a());
            return;
        }
        // A new clash starts smoothing from the reported progress rather than 0, so the first
        // frame shows no jump.
        State s = DUELS.computeIfAbsent(p.a(), k -> {
            State fresh = new State();
            fresh.progress = p.progress();
            fresh.prevProgress = fresh.progress;
            return fresh;
        });
        // Entries are keyed by actor id, so a later packet for the same actor overwrites its
        // target and kind.
        s.actorId = p.a();
        s.targetId = p.b();
        s.kind = p.kind();
        s.target = p.progress();
        Vec3 at = new Vec3(p.x(), p.y(), p.z());
        // On the first packet prevAt equals at, so interpolation has no gap to fill from a null
        // point.
        s.prevAt = s.at == null ? at : s.at;
        s.at = at;
        s.combo = p.combo();
        s.seen = Minecraft.getInstance().level.getGameTime();
    }

    // === The arrow game ===============================================
    //
    // Mirrored from the server so a key press can be matched locally. The server
    // still decides: ComboKeyPayload carries only the pressed direction.

    public static void combo(ComboPayload p) {
        Minecraft mc = Minecraft.getInstance();
        long now = mc.level == null ? 0 : mc.level.getGameTime();
        if (p.wrong()) {
            wrongAt = now;
            if (mc.player != null) mc.player.playSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.8f, 0.6f);
        }
        if (p.active() && !comboOn) comboSince = now;
        comboOn = p.active();
        keys = p.keys();
        index = p.index();
        rival = p.rival();
    }

    static int keys, index, rival;
    /** Game time of the last wrong press. */
    static long wrongAt = Long.MIN_VALUE;
    static boolean comboOn;
    /** Game time the current combo became active. */
    static long comboSince;

    /** The combo direction at slot {@code i}, two bits per slot. */
    static int keyAt(int i) { return keys >> (i * 2) & 3; }

    static KeyMapping mapping(int key) {
        Options o = Minecraft.getInstance().options;
        return switch (key) {
            case 0 -> o.keyUp;
            case 1 -> o.keyLeft;
            case 2 -> o.keyDown;
            default -> o.keyRight;
        };
    }

    /**
     * The key for a combo direction: its movement binding, or the matching arrow
     * key when that binding collides with an ability key.
     */
    static InputConstants.Key comboKey(int k) {
        InputConstants.Key key = mapping(k).getKey();
        for (KeyMapping ability : ModKeys.ABILITY) {
            if (ability.getKey().equals(key)) {
                // The k & 3 mask keeps the index inside the four ARROWS entries.
                return InputConstants.Type.KEYSYM.getOrCreate(ARROWS[k & 3]);
            }
        }
        return key;
    }

    /** Blocks attack, use and pick while locked in a duel. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!locked()) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /** Arrow key codes in combo order: up, left, down, right. */
    private static final int[] ARROWS = {
            InputConstants.KEY_UP, InputConstants.KEY_LEFT,
            InputConstants.KEY_DOWN, InputConstants.KEY_RIGHT};

    /** Which combo direction a key press is, or -1. Arrow keys always count. */
    static int comboIndex(int keyCode, int scanCode) {
        InputConstants.Key pressed = InputConstants.getKey(keyCode, scanCode);
        // The arrow keys match even when the movement binding was swapped, so both keys work for a
        // direction.
        for (int i = 0; i < 4; i++) if (comboKey(i).equals(pressed) || keyCode == ARROWS[i]) return i;
        return -1;
    }

    /** Display name of a combo direction's key. */
    static String comboLabel(int i) {
        return comboKey(i).getDisplayName().getString();
    }

    private static State of(Entity e) {
        if (e == null) return null;
        int id = e.getId();
        for (State s : DUELS.values()) {
            // The first clash naming the entity on either side wins, so an entity found in two
            // entries is resolved by map order.
            if (s.actorId == id || s.targetId == id) return s;
        }
        return null;
    }

    /**
     * The interpolated clash point of the entity's duel: the shield clash point
     * for its source, or the point between both beam fighters. Null otherwise.
     */
    public static Vec3 clashPoint(Entity source) {
        State s = of(source);
        Minecraft mc = Minecraft.getInstance();
        // A shield clash has an absolute point only for its source; its target falls through and
        // gets null.
        if (s != null && s.kind == 2 && s.actorId == source.getId() && s.at != null) {
            float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
            return s.prevAt.lerp(s.at, pt);
        }
        if (s != null && s.kind == 0 && mc.level != null) {
            Entity a = mc.level.getEntity(s.actorId);
            Entity b = mc.level.getEntity(s.targetId);
            if (a != null && b != null) {
                float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
                float p = Mth.lerp(pt, s.prevProgress, s.progress);
                return BeamDuels.point(a.getEyePosition(pt), b.getEyePosition(pt), p);
            }
            return null;
        }
        return null;
    }

    /** The interpolated position of the duel's clash orb, or null. */
    public static Vec3 orb(Entity me, float partialTick) {
        State s = of(me);
        Minecraft mc = Minecraft.getInstance();
        if (s == null || mc.level == null) return null;
        if (s.kind == 0) {
            Entity a = mc.level.getEntity(s.actorId);
            Entity b = mc.level.getEntity(s.targetId);
            if (a != null && b != null) {
                float p = Mth.lerp(partialTick, s.prevProgress, s.progress);
                return BeamDuels.point(a.getEyePosition(partialTick), b.getEyePosition(partialTick), p);
            }
        }
        // When a beam fighter is not loaded, this falls back to the server's reported clash point.
        return s.at == null ? null : s.prevAt.lerp(s.at, partialTick);
    }

    public static Entity duelRival(Entity me) {
        State s = of(me);
        Minecraft mc = Minecraft.getInstance();
        if (s == null || mc.level == null) return null;
        return mc.level.getEntity(s.actorId == me.getId() ? s.targetId : s.actorId);
    }

    /** Whether the local player is in a duel or the clash HUD is showing. */
    public static boolean locked() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && (of(mc.player) != null || ClashHud.active());
    }

    /** Whether the player's rotation is currently held. */
    public static boolean freezesTurn() { return frozen; }

    /**
     * Clash progress signed from the entity's side: the first fighter sees the
     * raw value, the other its negation.
     */
    public static float clashProgress(Entity me, float partialTick) {
        State s = of(me);
        if (s == null) return 0f;
        float p = Mth.lerp(partialTick, s.prevProgress, s.progress);
        return s.actorId == me.getId() ? p : -p;
    }

    /** Locally nudges a beam clash ahead of the server's next update. */
    static void predict(Entity me, float push) {
        State s = of(me);
        if (s == null || s.kind != 0) return;
        // Progress is stored from the actor's side, so the target's push is negated to move the
        // clash the same way on screen.
        float signed = s.actorId == me.getId() ? push : -push;
        // The nudge is capped at ±0.08 so local prediction cannot run far ahead of the server.
        s.nudge = Mth.clamp(s.nudge + signed, -0.08f, 0.08f);
    }

    /** Whether the entity is the blocking side of a shield duel. */
    public static boolean shieldBlocker(Entity e) {
        State s = of(e);
        return s != null && s.kind == 2 && s.targetId == e.getId();
    }

    /** Whether the local player must stand still. */
    private static boolean rooted(LocalPlayer me) {
        return of(me) != null || comboOn || ClashHud.active();
    }

    private static boolean slicing(LocalPlayer me) {
        State s = of(me);
        return s != null && s.kind == 1 && s.actorId == me.getId();
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // Not in a world: drop all duel and combo state.
            DUELS.clear();
            comboOn = false;
            return;
        }
        long now = mc.level.getGameTime();
        // A clash the server has not refreshed for more than 10 ticks is dropped; a seen time
        // ahead of now also drops it, covering a world change that moved game time back.
        DUELS.values().removeIf(s -> now - s.seen > 10 || now < s.seen);
        for (State s : DUELS.values()) {
            s.prevProgress = s.progress;
            // The prediction fades to 70% each tick, so a lone press of 0.08 falls under 0.01
            // within six ticks unless the server confirms it.
            s.nudge *= 0.7f;
            float aim = s.target + s.nudge;
            // Each tick closes 55% of the gap to the server value plus nudge, and the result stays
            // within [-1, 1]. For example, progress 0, target 0.4 and nudge 0 give 0.22.
            s.progress = Mth.clamp(s.progress + (aim - s.progress) * 0.55f, -1f, 1f);
        }
        // A combo with no duel behind it expires after a short grace period.
        if (comboOn && of(mc.player) == null && now - comboSince > 10) comboOn = false;
        LocalPlayer me = mc.player;
        if (!rooted(me)) {
            frozen = false;
            return;
        }
        // Rotation is captured once when the lock starts and restored every tick after, so mouse
        // turning has no effect.
        if (!frozen) {
            frozen = true;
            frozenYaw = me.getYRot();
            frozenPitch = me.getXRot();
        }
        // A shield blocker creeps along the axis to its rival, but never into it;
        // moving backwards is always allowed.
        Vec3 walk = Vec3.ZERO;
        State mine = of(me);
        if (mine != null && mine.kind == 2 && mine.targetId == me.getId()) {
            Entity rival = mc.level.getEntity(mine.actorId);
            // Progress is negated to read from the blocker's side; a negative creep walks away
            // from the rival.
            double creep = BeamDuels.creepRate(-mine.progress);
            if (rival != null && creep != 0) {
                Vec3 axis = new Vec3(rival.getX() - me.getX(), 0, rival.getZ() - me.getZ());
                double d = axis.length();
                // Forward creep stops while the step would leave less than 1.2 blocks plus half of
                // both widths between the two; backing away is never limited.
                if (d > 0.001 && (creep < 0 || d - creep >= 1.2 + (rival.getBbWidth() + me.getBbWidth()) * 0.5)) {
                    walk = axis.scale(creep / d);
                }
            }
        }
        // Horizontal motion is replaced; falling is kept, rising is not.
        me.setDeltaMovement(new Vec3(
                walk.x, Math.min(0, me.getDeltaMovement().y), walk.z));
        me.setYRot(frozenYaw);
        me.setXRot(frozenPitch);
        // The previous-tick fields are set as well so interpolated rendering does not swing back
        // to the old angle.
        me.yRotO = frozenYaw;
        me.xRotO = frozenPitch;
        me.setYHeadRot(frozenYaw);
        me.yHeadRotO = frozenYaw;
        me.yBodyRot = frozenYaw;
        me.yBodyRotO = frozenYaw;
    }

    /** Zeroes all movement input while rooted. */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || event.getEntity() != mc.player || !rooted(mc.player)) return;
        Input in = event.getInput();
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.up = in.down = in.left = in.right = false;
        in.jumping = false;
        in.shiftKeyDown = false;
    }

    /** Narrows the field of view while slicing. */
    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getPlayer() != mc.player || mc.player == null || !slicing(mc.player)) return;
        event.setNewFovModifier(event.getNewFovModifier() * 0.88f);
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        // index >= 4 means all four presses of a combo were made, so further keys send nothing.
        if (!comboOn || index >= 4 || mc.screen != null || mc.player == null
                || event.getAction() != InputConstants.PRESS) return;

        int k = comboIndex(event.getKey(), event.getScanCode());
        if (k >= 0) {
            // Only the direction is sent; the server judges the press.
            PacketDistributor.sendToServer(new ComboKeyPayload(k));
            // The click pitch rises by 0.15 for each slot already filled.
            lastPress = mc.level == null ? 0 : mc.level.getGameTime();
            mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(),
                    0.5f, 1.2f + 0.15f * index);
        }
    }

    /** Game time of the last combo key sent. */
    static long lastPress = Long.MIN_VALUE;

    /** Screens that may not be open during a duel. */
    private static boolean breaksDuel(Screen s) {
        return s instanceof InventoryScreen
                || s instanceof CreativeModeInventoryScreen
                || s instanceof ChatScreen
                || s instanceof AdvancementsScreen
                || s instanceof SocialInteractionsScreen;
    }

    /** While locked, drains screen-opening keys and closes any such screen. */
    @SubscribeEvent
    public static void onTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !locked()) return;
        // Drain the presses so they do not open a screen once the lock lifts.
        Options o = mc.options;
        for (KeyMapping k : new KeyMapping[]
                {o.keyInventory, o.keyChat, o.keyCommand, o.keyAdvancements, o.keySocialInteractions}) {
            // Pending clicks are drained every tick while locked so queued presses do not open a
            // screen once the lock lifts.
            while (k.consumeClick()) {}
        }
        // Closes a blocked screen that opened before the lock took hold.
        if (mc.screen != null && breaksDuel(mc.screen)) mc.screen.onClose();
    }

    /** Cancels opening a screen that would break a duel. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // locked() is checked last so other screens skip the entity scan it does.
        if (event.getNewScreen() != null && breaksDuel(event.getNewScreen()) && locked()) {
            event.setCanceled(true);
        }
    }
}
