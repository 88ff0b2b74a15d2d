package com.melmelix.quantum.resize;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.quantum.realm.QuantumRealm;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The resize engine. While {@link QuantumBelt#resizing} is on, scroll notches set a target height
 * that each tick eases toward in log space, driving vanilla {@link Attributes#SCALE} through one
 * transient modifier that is removed at 1×. Shrinking drains the <em>red</em> charge, growing the
 * <em>blue</em>; a disc refills an empty charge, and with no disc left the player eases back to 1×.
 * With the regulator off, shrinking past {@link #ENTRY_AT} crosses into the quantum realm and
 * growing past {@link #EXIT_AT} there crosses back.
 *
 * <p>Everything runs server-side; the client only keeps the charge mirror sent by
 * {@link ResizeNet.StatePayload}. Charge and XP only touch the network when they actually moved.
 */
public final class Resize {
    private Resize() {
    }

    /** Max shrink (10 %) and max growth. */
    public static final float MIN = 0.1f;
    public static final float MAX = 8.0f;
    /** Shrink floor while the regulator is off. */
    public static final float QUANTUM_MIN = 0.0625f;
    /** Below this the player has left the universe: enter the realm. */
    public static final float ENTRY_AT = 0.066f;
    /** Above this the player has left the realm: return to Earth. */
    public static final float EXIT_AT = 1.5f;

    /** Per-scroll-notch height multiplier. */
    public static final float STEP = 1.15f;
    /** Ticks a full charge lasts at the end of each measure (0.1× shrinking, 4× growing). */
    public static final int EXTREME_TICKS = 400;
    /** Crossing lengths in ticks; a player who has entered before gets the shorter entry. */
    public static final int ENTRY_TICKS = 150;
    public static final int EXIT_TICKS = 80;
    public static final int FIRST_ENTRY_TICKS = 300;

    /** Has this player ever completed the down crossing? Kept in the {@code PlayerPersisted}
     *  compound, which survives death. */
    private static final String PERSISTED = "PlayerPersisted";
    private static final String SEEN_ENTRANCE = "melmelix_quantum_seen_entrance";

    public static boolean seenEntrance(ServerPlayer p) {
        return p.getPersistentData().getCompound(PERSISTED).getBoolean(SEEN_ENTRANCE);
    }

    public static void setSeenEntrance(ServerPlayer p, boolean seen) {
        CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
        if (seen) {
            persisted.putBoolean(SEEN_ENTRANCE, true);
        } else {
            persisted.remove(SEEN_ENTRANCE);
        }
        // The compound is written back because the read may return a fresh empty compound when the
        // key is absent.
        p.getPersistentData().put(PERSISTED, persisted);
    }

    private static final float LN10 = (float) Math.log(10.0);
    private static final float LN4 = (float) Math.log(4.0);
    private static final ResourceLocation MOD_ID = MelmeLixMod.id("quantum_resize");

    // Attachments
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melmelix");

    /** The applied scale factor. */
    public static final Supplier<AttachmentType<Float>> NOW = ATTACHMENTS.register("quantum_scale",
            () -> AttachmentType.<Float>builder(() -> 1.0f).serialize(Codec.FLOAT).build());
    public static final Supplier<AttachmentType<Float>> CHARGE_RED = ATTACHMENTS.register("quantum_charge_red",
            () -> AttachmentType.<Float>builder(() -> 0.0f).serialize(Codec.FLOAT).copyOnDeath().build());
    public static final Supplier<AttachmentType<Float>> CHARGE_BLUE = ATTACHMENTS.register("quantum_charge_blue",
            () -> AttachmentType.<Float>builder(() -> 0.0f).serialize(Codec.FLOAT).copyOnDeath().build());

    /** The client's mirror of the local player's charges (written by {@link ResizeNet}). */
    public static volatile float clientRed;
    public static volatile float clientBlue;

    // ---- server session state ----

    private static final class State {
        /**
         * NaN means the session is new; the first tick or scroll resolves it from the stored
         * scale.
         */
        float target = Float.NaN; // in ×; NaN = first tick, resolve from current scale
        boolean returning;
        int crossing; // > 0 while mid-animation
        boolean exiting;
        /**
         * Far in the past so the first message is never throttled.
         */
        int toldRoom = -1000;
        int toldLimit = -1000;
        int beepAt;
        float sentRed = -1;
        float sentBlue = -1;
        float sentXp = -1;
        /**
         * Starts dirty so the first tick after a new session always sends the charge mirror.
         */
        boolean dirty = true;
        int resizedFor; // ticks the scale has been meaningfully off 1× (the story's "you resized" trigger)
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    // ---- registration & public API ----

    public static void register(IEventBus modBus) {
        // Reading a static field forces class initialisation, registering their statics before the
        // bus starts.
        Object touch = QuantumMastery.XP;   // load the classes so their statics initialise
        touch = QuantumSize.FX;
        ATTACHMENTS.register(modBus);
        ResizeNet.register(modBus);
        QuantumBelt.regulatorUnlock = QuantumMastery::regulatorUnlocked;
        ServerAbilities.register(GemAbility.QUANTUM_RESIZE, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) { return toggle(player); }
            @Override public int state(ServerPlayer player) { return QuantumBelt.resizing(player) ? 1 : 0; }
        });
        var bus = NeoForge.EVENT_BUS;
        bus.addListener(Resize::onTick);
        bus.addListener(Resize::onLogin);
        bus.addListener(Resize::onRespawn);
        bus.addListener(Resize::onLogout);
        bus.addListener(ResizeStory::onTick);
        QuantumSize.register();
    }

    /** The player's current height ×. Client reads the attribute modifier; server reads the
     *  stored value. */
    public static float scale(Player p) {
        if (p == null) {
            return 1.0f;
        }
        if (p.level().isClientSide) {
            AttributeInstance a = p.getAttribute(Attributes.SCALE);
            AttributeModifier m = a == null ? null : a.getModifier(MOD_ID);
            return m == null ? 1.0f : (float) (1.0 + m.amount());
        }
        Float v = p.getData(NOW);
        return v == null ? 1.0f : v;
    }

    /** [0,1] remaining red/blue charge. Server: the attachment. Client: the mirrored local reading. */
    public static float charge(Player p, boolean red) {
        if (p == null) {
            return 0.0f;
        }
        if (p.level().isClientSide) {
            return red ? clientRed : clientBlue;
        }
        Float v = p.getData(red ? CHARGE_RED : CHARGE_BLUE);
        return v == null ? 0.0f : v;
    }

    public static boolean crossing(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        return s != null && s.crossing > 0;
    }

    // ---- player actions (server) ----

    /** Toggle resize mode. True when a press means something. */
    public static boolean toggle(ServerPlayer p) {
        if (!QuantumBelt.suited(p)) {
            p.displayClientMessage(Component.translatable("message.melmelix.quantum_resize.suit_off"), true);
            return false;
        }
        State st = state(p);
        if (st.crossing > 0) {
            return false; // the crossing owns the player
        }
        boolean on = !QuantumBelt.resizing(p);
        QuantumBelt.setResizing(p, on);
        if (on) {
            // Turning on while easing home holds the current size instead of snapping back out to
            // an old target.
            st.target = scale(p); // flip mid-relax: hold where you are instead of snapping back out
            st.returning = false;
        } else {
            st.target = 1.0f;
            st.returning = true;
        }
        p.displayClientMessage(Component.translatable(on
                ? "message.melmelix.quantum_resize.on" : "message.melmelix.quantum_resize.off")
                .withColor(0xE8504A), true);
        sound(p, on ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE, 0.5f, 1.8f);
        return true;
    }

    /** Stop resizing and start easing to 1×. The return costs no charge. */
    public static void reset(ServerPlayer p) {
        State st = state(p);
        QuantumBelt.setResizing(p, false);
        st.target = 1.0f;
        st.returning = true;
    }

    /** A scroll notch with resize engaged. */
    static void scroll(ServerPlayer p, int dir) {
        if (dir == 0 || !QuantumBelt.resizing(p) || !p.isAlive()) {
            return;
        }
        State st = state(p);
        if (st.crossing > 0) {
            return;
        }
        float now = scale(p);
        float base = Float.isNaN(st.target) ? now : st.target;
        float lo = QuantumBelt.regulatorOff(p) ? QUANTUM_MIN : MIN;

        float t = base * (float) Math.pow(STEP, dir > 0 ? 1 : -1);
        // A single notch that jumps over 1×, or lands within about 5 % of it in log terms, snaps
        // to exactly 1× so the target can equal 1.0f and the modifier is removed; for example 0.9
        // × 1.15 = 1.035 snaps to 1.
        if (base < 1.0f && t > 1.0f || base > 1.0f && t < 1.0f || Math.abs(Math.log(t)) < 0.05) {
            t = 1.0f; // cross the identity cleanly
        }
        if (t < lo) {
            // The limit message only fires when the target already sat on the floor, so the first
            // notch that clamps to the floor is silent and only a further push tells the player.
            if (base <= lo + 1e-4f) {
                tellLimit(p, st);
            }
            t = lo;
        }
        t = Math.min(MAX, t);

        // Moving AWAY from 1× needs the matching charge; with none and no disc to load, the move
        // is refused. Creative moves freely.
        boolean away = Math.abs(Math.log(t)) > Math.abs(Math.log(base)) + 1e-4;
        if (away) {
            boolean red = t < 1.0f;
            if (charge(p, red) <= 0.0f && !p.isCreative()) {
                if (QuantumBelt.consumeDisc(p, red)) {
                    setCharge(p, red, 1.0f);
                    QuantumMastery.award(p, 12.0f);
                    sound(p, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.5f, 1.6f);
                } else {
                    p.displayClientMessage(Component.translatable(red
                            ? "message.melmelix.quantum_resize.no_red"
                            : "message.melmelix.quantum_resize.no_blue"), true);
                    p.playNotifySound(SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.7f, 0.6f);
                    return;
                }
            } else if (charge(p, red) <= 0.0f) {
                // Creative refills an empty bar without spending a disc, so the display stays
                // full.
                setCharge(p, red, 1.0f); // creative: "infinite" means the bar says so too
            }
            st.returning = false; // leaving 1× shrugs off a pending relax
        }
        st.target = t;
        // Pitch follows height: smaller is higher.
        sound(p, dir > 0 ? SoundEvents.PUFFER_FISH_BLOW_UP : SoundEvents.PUFFER_FISH_BLOW_OUT, 0.35f,
                (float) Math.max(0.5, Math.min(2.0, 1.2 / Math.sqrt(t))));
    }

    // ---- the tick ----

    private static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.isSpectator()) {
            return;
        }
        State st = state(p);
        float now = scale(p);
        if (Float.isNaN(st.target)) {
            st.target = QuantumBelt.resizing(p) ? now : 1.0f;
            st.returning = !QuantumBelt.resizing(p);
        }

        if (st.crossing > 0) {
            tickCrossing(p, st);
            sync(p, st);
            return;
        }

        boolean on = QuantumBelt.resizing(p);
        // Any path that clears the resizing flag, not only toggle, leads here into an eased return
        // to 1×.
        if (!on && (st.target != 1.0f || now != 1.0f)) {
            // Whatever cleared the flag, relax back to 1×.
            st.target = 1.0f;
            st.returning = true;
        }
        float lo = QuantumBelt.regulatorOff(p) ? QUANTUM_MIN : MIN;
        if (st.target < lo) {
            st.target = lo; // clamp a held target to the current floor
        }

        // Ease toward the target in log space, one step per tick.
        float next = approach(now, st.target, QuantumMastery.speedMul(p));
        // Only growth is checked for room; shrinking always fits, so an eased return from large
        // size is never blocked by walls.
        if (next > now && !room(p, now, next)) {
            next = now;
            if (!st.returning) {
                // A held target is pinned to the current size so scrolling resumes from where the
                // player stopped; a return keeps its 1× target and retries each tick.
                st.target = now; // "stay here until there's room" — not a fight with the walls
            }
            if (p.tickCount - st.toldRoom > 60) {
                st.toldRoom = p.tickCount;
                p.displayClientMessage(Component.translatable("message.melmelix.quantum_resize.no_room"), true);
            }
        }

        if (next != now) {
            p.setData(NOW, next);
            apply(p, next);
        } else if (p.tickCount % 20 == 3) {
            ensure(p, now);
        }
        // Only a completed return to exactly 1× ends returning; drain stays off while returning,
        // so the trip home costs no charge.
        if (Math.abs(next - 1.0f) < 1e-4f && st.target == 1.0f) {
            st.returning = false; // fully relaxed
        }

        float ln = (float) Math.abs(Math.log(next));
        if (on && !st.returning && ln > 0.01f) {
            drain(p, st, next, ln);
        }
        if (on && ln > 0.05f && p.tickCount % 20 == 0) {
            QuantumMastery.award(p, 1.0f);
        }

        st.resizedFor = on && ln > 0.2f ? st.resizedFor + 1 : 0;
        if (st.resizedFor == 40) {
            ResizeStory.mark(p, "qr.resized");
        }

        if (on && QuantumBelt.regulatorOff(p)) {
            boolean in = QuantumRealm.inRealm(p);
            // Entry needs both the current and the target size past ENTRY_AT, so passing through
            // while easing the other way does not trigger a crossing.
            if (!in && next <= ENTRY_AT && st.target <= ENTRY_AT) {
                startCrossing(p, st, false);
            } else if (in && next >= EXIT_AT) {
                startCrossing(p, st, true);
            }
        }
        sync(p, st);
    }

    /** One log-space approach step: at least 0.03 or 18 % of the remaining log gap per tick (both
     *  scaled by speed), never overshooting. */
    private static float approach(float now, float target, float speed) {
        if (Math.abs(now - target) < 1e-4f) {
            return target;
        }
        double a = Math.log(now);
        double b = Math.log(target);
        double d = b - a;
        // The 0.03 floor keeps the last bit of the ease from crawling; with speed 1 and a gap of
        // ln 2 ≈ 0.693, the first step is about 0.125 in log.
        double step = Math.max(0.03 * speed, Math.abs(d) * 0.18 * speed);
        double n = Math.abs(d) <= step ? b : a + Math.signum(d) * step;
        return (float) Math.exp(n);
    }

    /** Would the player's box still fit at the new scale? The height checked is at least three
     *  widths, so the answer doesn't depend on the current pose. */
    private static boolean room(ServerPlayer p, float now, float next) {
        AABB bb = p.getBoundingBox();
        // The box is scaled from its present size by the ratio next/now; the 0.001 floor only
        // guards against division by zero.
        double k = next / Math.max(0.001, now);
        double hw = bb.getXsize() * k / 2.0;
        // The height is at least three scaled widths so a crouching or swimming pose does not make
        // a tight space look large enough.
        double h = Math.max(bb.getYsize() * k, bb.getXsize() * k * 3.0);
        AABB nb = new AABB(p.getX() - hw, bb.minY, p.getZ() - hw,
                p.getX() + hw, bb.minY + h, p.getZ() + hw).deflate(1.0e-3);
        return p.level().noCollision(p, nb);
    }

    /** Charge drain for the current size: proportional to ln s, measured against ln 10 when
     *  shrinking and ln 4 when growing, and scaled by {@link QuantumMastery#drainMul}. */
    private static void drain(ServerPlayer p, State st, float s, float ln) {
        boolean red = s < 1.0f;
        // Worked rate at full mastery multiplier 1: at 0.1× ln/ln10 = 1, so a full charge lasts
        // 400 ticks; at 4× ln/ln4 = 1, also 400 ticks; at 2× it is 0.5/400 per tick, lasting 800
        // ticks.
        float rate = ln / (red ? LN10 : LN4) / (float) EXTREME_TICKS * QuantumMastery.drainMul(p);
        float c = charge(p, red) - rate;
        if (c <= 0.0f) {
            if (p.isCreative()) {
                // Adding 1 rather than resetting keeps the overdrawn remainder, so the new disc
                // starts just below full.
                c += 1.0f; // the bar stays full; nothing was spent
            } else if (QuantumBelt.consumeDisc(p, red)) {
                c += 1.0f;
                QuantumMastery.award(p, 12.0f);
                sound(p, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.5f, 1.6f);
            } else {
                // The emptied tank is the limit: ease back to 1×.
                c = 0.0f;
                st.target = 1.0f;
                st.returning = true;
                p.displayClientMessage(Component.translatable(red
                        ? "message.melmelix.quantum_resize.out_red"
                        : "message.melmelix.quantum_resize.out_blue").withColor(0xFF6040), true);
                p.playNotifySound(SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 0.9f, 0.5f);
            }
        }
        setCharge(p, red, c);
        // The warning flutter: only when running dry AND unable to refill (no disc to chew)
        if (!p.isCreative() && QuantumBelt.discs(p, red) == 0 && c < 0.25f && c > 0.0f) {
            int gap = c < 0.08f ? 6 : 20;
            if (p.tickCount - st.beepAt >= gap) {
                st.beepAt = p.tickCount;
                p.playNotifySound(SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 0.6f, 1.8f);
            }
        }
    }

    private static void tellLimit(ServerPlayer p, State st) {
        if (p.tickCount - st.toldLimit > 40) {
            st.toldLimit = p.tickCount;
            p.displayClientMessage(Component.translatable(QuantumBelt.regulatorUnlocked(p)
                    ? "message.melmelix.quantum_resize.limit_unlockable"
                    : "message.melmelix.quantum_resize.limit"), true);
        }
    }

    // ---- dimension crossings ----

    private static void startCrossing(ServerPlayer p, State st, boolean exit) {
        st.crossing = exit ? EXIT_TICKS : (seenEntrance(p) ? ENTRY_TICKS : FIRST_ENTRY_TICKS);
        st.exiting = exit;
        int d = st.crossing + 40; // a short tail past the crossing
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, d, 0, false, false));
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, d, 4, false, false));
        PacketDistributor.sendToPlayer(p,
                new ResizeNet.CrossingPayload(exit ? 2 : 1, st.crossing));
    }

    private static void tickCrossing(ServerPlayer p, State st) {
        if (!p.isAlive()) {
            st.crossing = 0;
            return;
        }
        p.fallDistance = 0.0F; // no fall damage from the crossing
        // Tick 95 of a down crossing warms the landing area ahead of arrival; the 300 and 150 tick
        // entries both pass through it, since the countdown runs from the top.
        if (st.crossing == 95 && !st.exiting) {
            QuantumRealm.warmLanding(p.server);
        }
        // The crossing counts down here; every later step runs only on the final tick.
        if (--st.crossing > 0) {
            return;
        }
        // Land at 1×.
        p.setData(NOW, 1.0f);
        apply(p, 1.0f);
        st.target = 1.0f;
        st.returning = false;
        QuantumBelt.setResizing(p, false);
        boolean ok = st.exiting ? QuantumRealm.leave(p) : QuantumRealm.enter(p);
        if (ok && !st.exiting) {
            QuantumMastery.award(p, 120.0f);
            setSeenEntrance(p, true); // later entries use the shorter crossing
        }
        // On failure the client's crossing animation is cleared with a zero payload; on success
        // the realm code handles the transition.
        if (!ok) {
            p.displayClientMessage(Component.translatable("message.melmelix.quantum_resize.cross_failed"), true);
            // Tell the client the crossing is over.
            PacketDistributor.sendToPlayer(p, new ResizeNet.CrossingPayload(0, 0));
        }
    }

    // ---- modifier plumbing ----

    /** Sets the size as one transient {@link Attributes#SCALE} modifier, removed at 1×, then
     *  updates the size-dependent stats. */
    static void apply(Player p, float s) {
        AttributeInstance a = p.getAttribute(Attributes.SCALE);
        if (a != null) {
            if (Math.abs(s - 1.0f) < 1.0e-5f) {
                a.removeModifier(MOD_ID);
            } else {
                AttributeModifier m = a.getModifier(MOD_ID);
                // The modifier is only rewritten when its amount actually changed, avoiding
                // redundant attribute updates each tick.
                if (m == null || Math.abs(m.amount() - (s - 1.0)) > 1.0e-6) {
                    a.addOrUpdateTransientModifier(new AttributeModifier(MOD_ID, s - 1.0,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            }
        }
        QuantumSize.stats(p);
    }

    /** Reapply the modifier when its presence disagrees with the stored scale. */
    private static void ensure(ServerPlayer p, float s) {
        AttributeInstance a = p.getAttribute(Attributes.SCALE);
        // Repairs only a mismatch in presence, not in amount: a missing modifier while off 1×, or
        // a stray one at exactly 1×.
        if (a != null && (a.getModifier(MOD_ID) == null) != (s == 1.0f)) {
            apply(p, s);
        }
    }

    private static State state(ServerPlayer p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    static void setCharge(ServerPlayer p, boolean red, float c) {
        p.setData(red ? CHARGE_RED : CHARGE_BLUE, Math.max(0.0f, Math.min(1.0f, c)));
    }

    static void syncSoon(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        if (s != null) {
            s.dirty = true;
        }
    }

    /** Send the mirror when a charge or the XP moved enough (or a sync was requested); otherwise
     *  stay off the network. */
    private static void sync(ServerPlayer p, State st) {
        float r = charge(p, true);
        float b = charge(p, false);
        float x = QuantumMastery.xp(p);
        // Crossing zero is always sent, even within the 0.004 tolerance, so the client bar shows
        // empty and full states exactly.
        if (st.dirty || Math.abs(r - st.sentRed) > 4.0e-3f || Math.abs(b - st.sentBlue) > 4.0e-3f
                || (r == 0) != (st.sentRed == 0) || (b == 0) != (st.sentBlue == 0)
                || Math.abs(x - st.sentXp) >= 1.0f) {
            st.dirty = false;
            st.sentRed = r;
            st.sentBlue = b;
            st.sentXp = x;
            PacketDistributor.sendToPlayer(p, new ResizeNet.StatePayload(r, b, x));
        }
    }

    private static void sound(ServerPlayer p, SoundEvent s, float vol, float pitch) {
        p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(), s, SoundSource.PLAYERS, vol, pitch);
    }

    // ---- lifecycle ----

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Session state is discarded so the first tick resolves the target again from the
            // stored scale.
            STATES.remove(p.getUUID());
            // Attribute modifiers are transient and not saved, so the modifier is rebuilt from the
            // persisted NOW value on login.
            ensure(p, scale(p)); // the stored scale outlives the transient modifier
        }
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            STATES.remove(p.getUUID());
            // Respawn always restores 1× and clears any client crossing animation; charges survive
            // through copyOnDeath.
            p.setData(NOW, 1.0f);
            apply(p, 1.0f);
            PacketDistributor.sendToPlayer(p, new ResizeNet.CrossingPayload(0, 0));
        }
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().getUUID());
    }
}
