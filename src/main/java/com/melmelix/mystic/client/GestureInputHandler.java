package com.melmelix.mystic.client;

import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.MysticConfig;
import com.melmelix.mystic.net.MysticPayloads;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellRegistry;
import com.melmelix.mystic.spell.SpellTiers;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side gesture capture: while in stance, attack and use clicks are turned into a gesture
 * sequence, which is matched against the player's incantations and resolved into a spell cast.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class GestureInputHandler {

    public enum Phase {
        /**
         * No sequence open.
         */
        IDLE,
        /**
         * At least one gesture entered, sequence still open.
         */
        ENTERING,
        /**
         * Matched to a spell; held until release.
         */
        RESOLVED
    }

    /**
     * Ticks the resolved pose holds before releasing.
     */
    private static final int ANTICIPATION_TICKS = 4;

    static Phase phase = Phase.IDLE;
    /**
     * The entered sequence: 0 attack, 1 use, 2 both.
     */
    static final int[] BUFFER = new int[6];
    static int length;
    static int lastInput;
    /**
     * Tick at which the sequence or phase last changed.
     */
    static int lastChange;
    /**
     * Client tick counter.
     */
    static int ticks;
    static String resolved = "";
    static int releaseAt;

    /**
     * The resolved sequence, sent along with the cast.
     */
    private static byte[] resolvedSeq = new byte[0];

    private static int commitAt = -1;
    private static SpellDef pending;
    private static KeyMapping sustainKey;
    private static KeyMapping sustainKey2;
    private static int chordFirst = -1;
    private static int chordAt;

    /**
     * -1 fizzle, 1 cast released, 0 otherwise.
     */
    static int outcome;
    static int outcomeAt;
    /**
     * Id of the hold-to-sustain spell currently being sustained, or empty.
     */
    static String sustaining = "";
    /**
     * Tick until which a started sustain cannot be released and clicks are discarded.
     */
    private static int sustainArmUntil = -1;
    /**
     * Consecutive ticks with the sustain keys released.
     */
    private static int sustainUpTicks;
    /**
     * Ticks the sustain keys must stay released before the sustain ends.
     */
    private static final int SUSTAIN_RELEASE_TICKS = 3;

    private GestureInputHandler() {
    }

    /** Whether clicks are currently captured as gestures. */
    public static boolean capturing() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        return p != null
                && mc.screen == null
                && !p.isSpectator()
                && Mystic.stance(p)
                && !Mystic.busy(p);
    }

    /** Copy of the gestures entered so far. */
    public static int[] sequence() {
        int[] out = new int[length];
        System.arraycopy(BUFFER, 0, out, 0, length);
        return out;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        Options o = mc.options;

        boolean capture = capturing();
        // On entering capture, clicks queued outside it are stale.
        if (capture && !wasCapturing) drain(o);
        wasCapturing = capture;

        // Sustain release check, before the capture short-circuit so it runs either way: once the
        // arming window has passed and the sustain keys have been up for SUSTAIN_RELEASE_TICKS
        // consecutive ticks, the sustain ends.
        boolean sustainUp = !(sustainKey == null ? o.keyUse : sustainKey).isDown()
                && !(sustainKey2 != null && sustainKey2.isDown());
        // The counter resets whenever nothing is sustained or either sustain key is down, so only
        // an unbroken run of released ticks ends the sustain; a brief key flicker restarts the
        // count.
        sustainUpTicks = !sustaining.isEmpty() && sustainUp ? sustainUpTicks + 1 : 0;
        if (!sustaining.isEmpty() && ticks >= sustainArmUntil && sustainUpTicks >= SUSTAIN_RELEASE_TICKS) {
            PacketDistributor.sendToServer(new MysticPayloads.Sustain(sustaining, false));
            sustaining = "";
            sustainArmUntil = -1;
            sustainUpTicks = 0;
        }

        if (phase == Phase.RESOLVED && ticks >= releaseAt) release(mc, p);
        // Commit waits while a chord half is held, since that half may still extend the sequence
        // past the pending spell.
        if (phase == Phase.ENTERING && pending != null && commitAt >= 0
                && ticks >= commitAt && chordFirst < 0) {
            resolve(p, pending);
        }

        // Gap timeout: an open sequence with no new input for too long is dropped.
        if (phase == Phase.ENTERING && chordFirst < 0
                && ticks - lastInput > MysticConfig.get(MysticConfig.GESTURE_GAP_TICKS)
                // Outside practice, a matched inactive-tree incantation fizzles instead.
                && (!MysticClient.practicing.isEmpty() || !idleHint(p))) {
            clear();
        }

        if (!capture) {
            chordFirst = -1;
            // An open sequence does not survive losing capture.
            if (phase == Phase.ENTERING) clear();
            return;
        }
        // Clicks are discarded until the arming window ends, so the key held to sustain the spell
        // is not also read as new gestures.
        if (!sustaining.isEmpty() && ticks < sustainArmUntil) {
            // Clicks during the sustain arming window are discarded.
            drain(o);
            return;
        }

        // Consume this tick's clicks as gestures.
        int lc = 0;
        int rc = 0;
        while (o.keyAttack.consumeClick()) lc++;
        while (o.keyUse.consumeClick()) rc++;
        chords(p, lc, rc);
    }

    /**
     * Chord grouping over this tick's edges. Both on one tick is an exact seal; one alone is a
     * pending half held for the chord window and emitted as itself when nothing completes it.
     */
    private static void chords(LocalPlayer p, int lc, int rc) {
        // A configured chord window of zero or less still gives one tick, so a lone half is always
        // held at least until the next tick before being emitted alone.
        int window = Math.max(1, MysticConfig.get(MysticConfig.CHORD_TICKS));
        while (lc > 0 || rc > 0) {
            if (chordFirst >= 0) {
                // A held attack half is completed only by a use edge and vice versa; a second edge
                // of the same kind emits the held half alone and then starts over with the new
                // edge.
                boolean partner = chordFirst == 0 ? rc > 0 : lc > 0;
                if (partner) {
                    if (chordFirst == 0) rc--;
                    else lc--;
                    chordFirst = -1;
                    input(p, 2);
                    continue;
                }
                int g = chordFirst;
                chordFirst = -1;
                input(p, g);
                continue;
            }
            if (lc > 0 && rc > 0) {
                lc--;
                rc--;
                input(p, 2);
            } else if (lc > 0) {
                lc--;
                chordFirst = 0;
                chordAt = ticks;
            } else {
                rc--;
                chordFirst = 1;
                chordAt = ticks;
            }
        }
        // Checked after this tick's edges are consumed, so a partner arriving on the last tick of
        // the window still forms a chord.
        if (chordFirst >= 0 && ticks - chordAt >= window) {
            int g = chordFirst;
            chordFirst = -1;
            input(p, g);
        }
    }

    /**
     * Empty the click queues so nothing accumulated outside capture can materialize later.
     */
    private static void drain(Options o) {
        while (o.keyAttack.consumeClick()) {
        }
        while (o.keyUse.consumeClick()) {
        }
        chordFirst = -1;
    }

    /**
     * Cancels vanilla attack and use while in stance.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Cancelled whenever the player is in stance, even when capture is off because a screen is
        // open or the player is busy.
        if ((event.isAttack() || event.isUseItem()) && p != null && !p.isSpectator() && Mystic.stance(p)) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /**
     * Slows movement while in stance.
     */
    @SubscribeEvent
    public static void onMovement(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // STANCE_SLOW scales both movement impulses, so 0.5 halves walking speed and 1 leaves it
        // unchanged.
        if (event.getEntity() != mc.player || !Mystic.stance(mc.player)) return;
        Input in = event.getInput();
        float slow = (float) MysticConfig.get(MysticConfig.STANCE_SLOW);
        in.forwardImpulse *= slow;
        in.leftImpulse *= slow;
    }

    // ---- input and matching ----

    static void input(LocalPlayer p, int g) {
        if (phase == Phase.RESOLVED) return;
        // The buffer holds six gestures; a full buffer starts over.
        if (length >= 6) clear();
        BUFFER[length++] = g;
        phase = Phase.ENTERING;
        lastInput = ticks;
        lastChange = ticks;
        int index = length - 1;
        MysticClientHooks.fire(l -> l.gesture(p, g, index));
        PacketDistributor.sendToServer(new MysticPayloads.Input(2, g, index, ""));

        // Practice mode: the sequence must follow the studied incantation; a full match resolves,
        // any deviation fizzles.
        String practice = MysticClient.practicing;
        if (!practice.isEmpty()) {
            SpellDef target = SpellRegistry.get(SpellTiers.baseId(practice));
            int[] study = SpellTiers.studyOf(practice);
            // The prefix check fails at once when the practised spell is not registered or the
            // sequence is longer than the study pattern, and any failure fizzles.
            boolean prefix = target != null && length <= study.length;
            for (int i = 0; prefix && i < length; i++) prefix = BUFFER[i] == study[i];
            if (!prefix) fizzle(p, null);
            else if (length == study.length) resolve(p, target);
            return;
        }

        // Match against the player's incantations.
        pending = null;
        commitAt = -1;
        // An exact match with no longer continuation resolves at once; with a longer continuation
        // it is held as pending until commitAt. Each new gesture discards an earlier pending match
        // first.
        SpellTiers.Incantation in = Mystic.incantation(p, BUFFER, length);
        boolean more = Mystic.incantationBegun(p, BUFFER, length);
        if (in != null) {
            SpellDef def = SpellRegistry.get(in.spell());
            if (!more) {
                // No longer incantation can follow: resolve now.
                resolve(p, def);
            } else {
                // Longer incantations share this prefix: resolve after a short delay unless more
                // input arrives.
                pending = def;
                // The commit delay is kept below the gap timeout: with a commit setting of 10 and
                // a gap of 8, commitAt is ticks + 7, so the pending spell resolves before the gap
                // rule could drop the sequence. The floor of 2 applies only when the gap setting
                // is 2 or less.
                commitAt = ticks + Math.min(MysticConfig.get(MysticConfig.CAST_COMMIT_TICKS),
                        Math.max(2, MysticConfig.get(MysticConfig.GESTURE_GAP_TICKS) - 1));
            }
            return;
        }
        // A sequence that is still the start of one of the player's incantations keeps waiting,
        // even when it already matches nothing.
        if (more) return;
        // An incantation belonging to an inactive tree fizzles immediately.
        if (idleHint(p)) return;
        // A spell the player does not know fizzles with a message.
        SpellDef match = SpellRegistry.match(BUFFER, length);
        if (match != null && !Mystic.knows(p, match.id())) {
            fizzle(p, Component.translatable("message.melmelix.mystic.unknown", match.displayName()));
            return;
        }
        // Keep waiting only while the sequence can still grow into a spell.
        boolean alive = SpellRegistry.prefixOfAny(BUFFER, length, d -> !Mystic.knows(p, d.id()));
        if (!alive) fizzle(p, null);
    }

    /**
     * A matching incantation on an inactive tree reads at entry as a deliberate attempt, not
     * gesture noise: it fizzles immediately, with the same leaving of the buffer as any miss.
     */
    private static boolean idleHint(LocalPlayer p) {
        SpellTiers.Incantation idle = Mystic.inactiveIncantation(p, BUFFER, length);
        if (idle == null) return false;
        fizzle(p, null);
        return true;
    }

    private static KeyMapping keyOf(int gesture) {
        Options o = Minecraft.getInstance().options;
        return gesture == 0 ? o.keyAttack : o.keyUse;
    }

    /**
     * Locks in a matched spell; the cast is sent on release.
     */
    private static void resolve(LocalPlayer p, SpellDef def) {
        phase = Phase.RESOLVED;
        resolved = def.id();
        // The sequence is copied now because release() clears the buffer before it sends the cast.
        resolvedSeq = new byte[length];
        for (int i = 0; i < length; i++) resolvedSeq[i] = (byte) BUFFER[i];
        pending = null;
        commitAt = -1;
        releaseAt = ticks + ANTICIPATION_TICKS;
        lastChange = ticks;
        MysticClientHooks.fire(l -> l.complete(p, def.id()));
        PacketDistributor.sendToServer(new MysticPayloads.Input(4, 0, length, def.id()));

        // Hold-to-sustain spells start sustaining at once, tied to the key(s) of the last gesture.
        KeyMapping last = length > 0 ? keyOf(BUFFER[length - 1]) : Minecraft.getInstance().options.keyUse;
        KeyMapping last2 =
                length > 0 && BUFFER[length - 1] == 2 ? Minecraft.getInstance().options.keyAttack : null;
        // A practice run never starts a sustain, so releasing it reports practice completion only.
        if (def.holdToSustain() && MysticClient.practicing.isEmpty()) {
            sustaining = def.id();
            sustainKey = last;
            sustainKey2 = last2;
            // Arming covers the anticipation hold plus at least 8 ticks; with a gap setting of 12
            // the sustain cannot end until ticks + 16.
            sustainArmUntil = ticks
                    + ANTICIPATION_TICKS
                    + Math.max(8, MysticConfig.get(MysticConfig.GESTURE_GAP_TICKS));
            PacketDistributor.sendToServer(new MysticPayloads.Sustain(def.id(), true));
        }
    }

    /**
     * Sends the cast, or the practice completion, once the resolved pose has been held.
     */
    private static void release(Minecraft mc, LocalPlayer p) {
        // The id and sequence are read before clear() wipes them.
        String id = resolved;
        byte[] seq = resolvedSeq;
        clear();
        outcome = 1;
        outcomeAt = ticks;
        // Completion is reported only when the resolved spell is the practised spell's base; any
        // other id is cast normally.
        if (!MysticClient.practicing.isEmpty() && id.equals(SpellTiers.baseId(MysticClient.practicing))) {
            // A finished practice run reports completion instead of casting.
            PacketDistributor.sendToServer(
                    new MysticPayloads.Practice(2, MysticClient.practicing));
            return;
        }
        PacketDistributor.sendToServer(new MysticPayloads.CastSpell(id, targetHint(mc, p), seq));
    }

    /**
     * Drops the sequence and reports the fizzle, optionally with a message.
     */
    private static void fizzle(LocalPlayer p, Component why) {
        clear();
        outcome = -1;
        outcomeAt = ticks;
        MysticClientHooks.fire(l -> l.fizzle(p));
        PacketDistributor.sendToServer(new MysticPayloads.Input(3, 0, 0, ""));
        if (why != null) p.displayClientMessage(why, true);
    }

    /**
     * Chord and sustain state are left as they are; callers that need them reset clear those
     * fields themselves.
     */
    private static void clear() {
        phase = Phase.IDLE;
        length = 0;
        resolved = "";
        pending = null;
        commitAt = -1;
        lastChange = ticks;
    }

    private static boolean wasCapturing;

    /**
     * Id of the living entity the caster is looking at, or -1.
     */
    private static int targetHint(Minecraft mc, LocalPlayer p) {
        // A living crosshair entity is preferred; otherwise a 64-block ray is cut short at the first
        // colliding block, so targets behind walls are not picked.
        Entity pick = mc.crosshairPickEntity;
        if (pick instanceof LivingEntity && pick.isAlive() && !pick.isSpectator()) return pick.getId();
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(64.0D));
        BlockHitResult block = p.level()
                .clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        // The search box covers the whole ray, widened by one block on every side.
        AABB box = p.getBoundingBox()
                .expandTowards(end.subtract(eye))
                .inflate(1.0D);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                p, eye, end, box, e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator(), eye.distanceToSqr(end));
        Entity e = hit == null ? null : hit.getEntity();
        return e == null ? -1 : e.getId();
    }

    // ---- server-driven ----

    static void stanceChanged(boolean on) {
        if (!on) clear();
        lastChange = ticks;
    }

    /**
     * Only the outcome flags are set; the local sequence state is left unchanged.
     */
    static void serverFizzle() {
        outcome = -1;
        outcomeAt = ticks;
    }

    static void practiceEnded() {
        clear();
    }

    static void reset() {
        clear();
        chordFirst = -1;
        sustaining = "";
        sustainArmUntil = -1;
        outcome = 0;
        wasCapturing = false;
    }

    /**
     * Drops an open sequence and any held chord half; returns false while a spell is resolved or
     * being sustained.
     */
    public static boolean abandonForTug() {
        // A resolved or sustained spell is not interrupted; the caller gets false and nothing is
        // changed.
        if (!sustaining.isEmpty() || phase == Phase.RESOLVED) return false;
        if (phase == Phase.ENTERING || chordFirst >= 0) {
            clear();
            chordFirst = -1;
        }
        return true;
    }
}
