package com.melmelix.storm.mastery;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.Slayable;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.pointbreak.PointbreakPower;
import com.melmelix.pointbreak.jotun.JotunKit;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormLoyalty;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.storm.Weapon;
import com.mojang.serialization.Codec;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Mjölnir and Stormbreaker mastery — two progression bars that fill up as their owner uses and kills with them.
 *
 * <p>Both bars live as attachments on the player, capped at {@value #MAX}.</p>
 *
 * <p>Every {@link WeaponUnlock} has a level requirement; below it the ability is locked (see {@link #locks}).</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class WeaponMastery {

    /** The ceiling of each bar. */
    public static final float MAX = 80 * 100;

    /** Most XP one weapon earns per {@link #WINDOW} from capped sources. Boss kills ({@link #award} with
     * {@code boss}) are exempt. */
    public static final float CAP = 150f;
    /** Damage dealt per XP point. */
    public static final float DEALT_PER = 5f;
    /** Ticks before the same ability pays again on use. */
    public static final int USE_GAP = 100;

    /** Slow drip while an ability is being HELD: ticks per point. */
    private static final int HOLD_EVERY = 60;

    /** The rolling slow-drip window, in ticks. */
    private static final int WINDOW = 1200;

    /**
     * The attachment registry has to be handed to the mod bus through register before either
     * attachment supplier can be read.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melmelix");

    /**
     * Starts at 0, saved with a float codec and carried over on death, so dying never costs
     * mastery.
     */
    public static final Supplier<AttachmentType<Float>> MJOLNIR_XP = ATTACHMENTS.register(
            "mjolnir_mastery", () -> AttachmentType.builder(() -> 0f)
                    .serialize(Codec.FLOAT).copyOnDeath().build());
    public static final Supplier<AttachmentType<Float>> STORMBREAKER_XP = ATTACHMENTS.register(
            "stormbreaker_mastery", () -> AttachmentType.builder(() -> 0f)
                    .serialize(Codec.FLOAT).copyOnDeath().build());

    /** The slow-drip caps, tracked per player per weapon as {@code {windowStart, spent}}. SERVER state, cleared on
     * logout. */
    private static final Map<UUID, float[][]> WINDOWS = new HashMap<>();

    private WeaponMastery() {}

    public static void register(IEventBus bus) {
        ATTACHMENTS.register(bus);
    }

    /**
     * Any weapon other than MJOLNIR maps to the Stormbreaker bar, so a new Weapon value would
     * silently share that bar.
     */
    public static Supplier<AttachmentType<Float>> attachment(Weapon weapon) {
        return weapon == Weapon.MJOLNIR ? MJOLNIR_XP : STORMBREAKER_XP;
    }

    /** Current XP. Full for creative players. */
    public static float xp(Player p, Weapon weapon) {
        if (p == null) return 0f;
        if (p.isCreative()) return MAX;
        // Full Pointbreak power counts as full Mjölnir mastery.
        if (weapon == Weapon.MJOLNIR && PointbreakPower.full(p)) return MAX;
        // So does wielding the Jotun kit; neither applies to the Stormbreaker.
        if (weapon == Weapon.MJOLNIR && JotunKit.wields(p)) return MAX;
        // The stored value is clamped on read, so a bad saved value above MAX or below 0 never
        // leaks into level or unlock checks.
        Float v = p.getData(attachment(weapon));
        return v == null ? 0f : Mth.clamp(v, 0f, MAX);
    }

    /** Mastery as a {@code 0..1} fraction, for the bar. */
    public static float level(Player p, Weapon weapon) {
        return xp(p, weapon) / MAX;
    }

    /** Has this player climbed high enough for this unlock? A null unlock is never locked. */
    public static boolean unlocked(Player p, WeaponUnlock u) {
        // The 1e-4 slack keeps float rounding from locking an unlock exactly at its threshold,
        // e.g. 0.05 of 8000 read back as 0.04999.
        return u == null || level(p, u.weapon) + 1e-4f >= u.threshold;
    }

    /** Should this ability be locked for this player? True when its weapon's mastery is below the ability's unlock
     * threshold. Abilities not in the unlock table are never locked. */
    public static boolean locks(Player p, Weapon weapon, GemAbility ability) {
        return !unlocked(p, WeaponUnlock.of(weapon, ability));
    }

    /** Which weapon — if any — an ability belongs to. */
    public static Weapon ownerOf(GemAbility ability) {
        return switch (ability) {
            case ASGARD_BIFROST, THROW_MJOLNIR, RECALL_MJOLNIR, UNWORTHY_PIN, LIGHTNING_FIST, THUNDERCLAP,
                 MJOLNIR_CHARGE, MJOLNIR_SLAM, MJOLNIR_FLIGHT, LIGHTNING_STRIKE, GOD_OF_THUNDER -> Weapon.MJOLNIR;
            case SUMMON_BIFROST, THROW_STORMBREAKER, RECALL_STORMBREAKER, GOD_SLAM, THUNDER_CLEAVE, AXE_ORBIT, BRANCH_RECALL,
                 STORMBREAKER_FLIGHT, STORMBREAKER_GOD, STORM_BOLTS -> Weapon.STORMBREAKER;
            default -> null;
        };
    }

    /** Which weapon a player is holding, main hand first. The plain tool form of Mjölnir doesn't count. */
    public static Weapon held(Player p) {
        // Main hand is checked first, so a Stormbreaker in the offhand loses to a non-plain
        // Mjölnir in the main hand; a plain Mjölnir is skipped and the offhand still gets a look.
        for (ItemStack s : new ItemStack[]{p.getMainHandItem(), p.getOffhandItem()}) {
            if (s.getItem() instanceof MjolnirItem) {
                if (!MjolnirItem.plain(s)) return Weapon.MJOLNIR;
            } else if (s.getItem() instanceof StormbreakerItem) {
                return Weapon.STORMBREAKER;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Awarding

    /**
     * Pay out XP. All sources funnel through here so there's one choke point for balance.
     * {@code boss} bypasses the per-window anti-farm cap.
     */
    public static void award(ServerPlayer p, Weapon weapon, float xp, boolean boss) {
        // Creative players already read as full, so awarding them would only write a value no one
        // sees.
        if (p == null || weapon == null || xp <= 0f || p.isSpectator() || p.isCreative()) return;
        float before = xp(p, weapon);
        if (before >= MAX) return;
        float[] window = null;
        if (!boss) {
            float[][] all = WINDOWS.computeIfAbsent(p.getUUID(),
                    k -> new float[][]{{-WINDOW, 0f}, {-WINDOW, 0f}});
            // Indexed by ordinal, so this two-slot array assumes Weapon has exactly two values.
            window = all[weapon.ordinal()];
            int now = p.server.getTickCount();
            // The second test resets the window if the tick counter went backwards, so a stale
            // start can't block earning for ever.
            if (now - window[0] >= WINDOW || now < window[0]) {
                window[0] = now;
                window[1] = 0f;
            }
            // With 140 already spent, a 30 XP kill pays only 10; once 150 is spent, capped sources
            // pay nothing until the window rolls over.
            xp = Math.min(xp, CAP - window[1]);
            if (xp <= 0f) return;
        }
        float after = Math.min(MAX, before + xp);
        // Near the top of the bar the real gain can be smaller than xp, e.g. 7990 + 30 pays 10,
        // and only those 10 count against the cap.
        if (window != null) window[1] += after - before;   // charge exactly what the XP actually moved
        set(p, weapon, after, true);
    }

    /** Force the amount — also the path admin commands come through. */
    public static void set(ServerPlayer p, Weapon weapon, float xp, boolean announce) {
        Float had = p.getData(attachment(weapon));
        float before = had == null ? 0f : had;
        // Out-of-range input, such as from a command, is clamped to 0..MAX before it is stored.
        float after = Mth.clamp(xp, 0f, MAX);
        p.setData(attachment(weapon), after);

        // Announce every WeaponUnlock crossed. A single jump can pass several thresholds (e.g. 0 → 0.9), so we check
        // each one against the before/after values rather than just "the next one".
        WeaponUnlock crossed = null;
        if (announce && !p.isCreative()) {
            for (WeaponUnlock u : WeaponUnlock.of(weapon)) {
                // Both sides use the same 1e-4 slack as unlocked, so an unlock is announced
                // exactly when it becomes usable and never twice.
                if (before / MAX + 1e-4f < u.threshold && after / MAX + 1e-4f >= u.threshold) {
                    crossed = u;
                    p.displayClientMessage(Component.translatable(u.passive()
                            ? "message.melmelix.weapon_mastery.unlocked_passive"
                            : "message.melmelix.weapon_mastery.unlocked",
                            Component.translatable(nameKey(weapon)), u.displayName())
                            .withColor(0x5AB4FF), false);
                }
            }
            // One level-up sound per call, however many unlocks were crossed.
            if (crossed != null)
                p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 0.8f);
        }

        // Deciles: going from 2350 to 2450 of 8000 crosses 30%, so milestone is 30; no decile
        // crossed gives -1.
        int milestone = Mth.floor(before / MAX * 10) != Mth.floor(after / MAX * 10)
                ? Mth.floor(after / MAX * 10) * 10 : -1;
        // Silent sets always sync; announced sets sync only on an unlock or decile, and the
        // once-a-second tick sync covers smaller drift.
        if (crossed != null || milestone >= 0 || !announce) {
            sync(p, weapon, crossed == null ? -1 : crossed.ordinal(),
                    milestone >= 0 && announce && crossed == null ? milestone : -1);
        }
    }

    public static String nameKey(Weapon weapon) {
        return "weapon_mastery.melmelix." + (weapon == Weapon.MJOLNIR ? "mjolnir" : "stormbreaker");
    }

    // ---------------------------------------------------------------------------------------
    // Sync

    public static void sync(ServerPlayer p, Weapon weapon, int unlock, int milestone) {
        Float v = p.getData(attachment(weapon));
        float xp = v == null ? 0f : v;
        // Records what the client now holds, so onPlayerTick can skip bars that haven't moved.
        SENT.computeIfAbsent(p.getUUID(), k -> new float[]{-1f, -1f})[weapon.ordinal()] = xp;
        PacketDistributor.sendToPlayer(p, new Payload(weapon.ordinal(), xp, unlock, milestone));
    }

    /** Sends both bars. */
    private static void syncAll(ServerPlayer p) {
        for (Weapon w : Weapon.values()) sync(p, w, -1, -1);
    }

    // ---------------------------------------------------------------------------------------
    // Earning

    /** Per-player hold-tick counters per ability, for {@link #onHeld}. SERVER state, cleared on logout. */
    private static final Map<UUID, EnumMap<GemAbility, Integer>> HOLD_TICKS = new HashMap<>();

    /** Per-player last-use tick per ability, for the re-press cooldown in {@link #onUsed}. SERVER state, cleared on logout. */
    private static final Map<UUID, EnumMap<GemAbility, Long>> LAST_USE = new HashMap<>();

    /** A use rewards practice, not spam — repeats within {@link #USE_GAP} ticks pay nothing. */
    public static void onUsed(ServerPlayer p, GemAbility ability) {
        Weapon weapon = weaponFor(p, ability);
        // Branch Recall earns nothing per use.
        if (weapon == null || ability == GemAbility.BRANCH_RECALL) return;
        long now = p.serverLevel().getGameTime();
        var last = LAST_USE.computeIfAbsent(p.getUUID(), k -> new EnumMap<>(GemAbility.class));
        Long at = last.get(ability);
        // The now >= at test lets a use through if game time went backwards, for example after a
        // time reset.
        if (at != null && now - at < USE_GAP && now >= at) return;
        last.put(ability, now);
        // Pay grows with the ability's cooldown: 3 + 120/40 = 6 for a 120-tick cooldown, capped at
        // 12.
        award(p, weapon, Math.min(12f, 3f + ability.cooldownTicks() / 40f), false);
    }

    /** Slow drip while an ability is being HELD — every {@link #HOLD_EVERY} calls pays 1 XP through {@link #award},
     * so the anti-farm cap still applies. */
    public static void onHeld(ServerPlayer p, GemAbility ability) {
        Weapon weapon = weaponFor(p, ability);
        if (weapon == null) return;
        var held = HOLD_TICKS.computeIfAbsent(p.getUUID(), k -> new EnumMap<>(GemAbility.class));
        // The counter never resets while logged in, so it pays on every 60th call in total, not
        // per continuous hold.
        if (held.merge(ability, 1, Integer::sum) % HOLD_EVERY == 0)
            award(p, weapon, 1f, false);
    }

    /** The weapon an ability should be paid under (if any). A weapon ability pays its own weapon; LIGHTNING_MODE
     * falls back to the weapon in hand, then to a Stormbreaker bond. Anything else accrues nothing. */
    private static Weapon weaponFor(Player p, GemAbility ability) {
        Weapon own = ownerOf(ability);
        if (own != null) return own;
        if (ability == GemAbility.LIGHTNING_MODE) {
            Weapon held = held(p);
            if (held != null) return held;
            // A bonded Stormbreaker counts even when not held, so LIGHTNING_MODE can earn for it
            // empty-handed.
            if (StormLoyalty.bondId(p, Weapon.STORMBREAKER) != null) return Weapon.STORMBREAKER;
        }
        return null;
    }

    /** The weapon a damage source should be paid under. A THROWN stormbreaker is its own weapon — {@link #held} is
     * empty while it's mid-air, so the projectile is read instead. */
    private static Weapon weaponOf(DamageSource src, ServerPlayer p) {
        Entity direct = src.getDirectEntity();
        if (direct instanceof ThrownStormbreaker thrown) return Weapon.of(thrown.getItem());
        // Melee only: an indirect source that isn't a thrown Stormbreaker, such as another
        // projectile, pays nothing here.
        return direct == p ? held(p) : null;
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Self-damage is excluded so a player can't farm mastery by hurting themselves.
        if (victim.level().isClientSide || !(event.getSource().getEntity() instanceof ServerPlayer p) || p == victim) return;
        Weapon weapon = weaponOf(event.getSource(), p);
        if (weapon == null) return;
        // 25 damage pays 5 XP; a single hit pays at most 10.
        award(p, weapon, Math.min(10f, event.getNewDamage() / DEALT_PER), false);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide || !(event.getSource().getEntity() instanceof ServerPlayer killer) || killer == victim) return;
        Weapon weapon = weaponOf(event.getSource(), killer);
        // Unlike onDamage, a kill from any source falls back to the weapon in hand.
        if (weapon == null) weapon = held(killer);
        if (weapon == null) return;
        // Order matters: Slayable is checked before the boss tag, so a Slayable boss pays 400, not
        // 250; only these two skip the window cap.
        if (victim instanceof Slayable) award(killer, weapon, 400f, true);
        else if (victim.getType().is(Tags.EntityTypes.BOSSES)) award(killer, weapon, 250f, true);
        else if (victim instanceof Player) award(killer, weapon, 15f, false);
        else if (victim instanceof Mob)
            award(killer, weapon, Math.min(30f, 2f + victim.getMaxHealth() / 10f), false);
    }

    /**
     * Periodic bulk sync, once a second.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The offset 7 runs on one tick in twenty without landing on tick 0 with other
        // once-a-second work.
        if (p.tickCount % 20 != 7) return;

        // Safety-net bulk sync — only when a bar actually changed since the last send.
        var sent = SENT.get(p.getUUID());
        for (Weapon w : Weapon.values()) {
            Float now = p.getData(attachment(w));
            float v = now == null ? 0f : now;
            // Differences under 1 XP are left for the next announced sync or the next bar change.
            if (sent == null || Math.abs(sent[w.ordinal()] - v) >= 1f) sync(p, w, -1, -1);
        }
    }

    /** The last value synced per player per weapon, checked by {@link #onPlayerTick}. */
    private static final Map<UUID, float[]> SENT = new HashMap<>();

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) syncAll(p);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) syncAll(p);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) syncAll(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears every per-player server map; the bars stay on the player as attachments.
        UUID id = event.getEntity().getUUID();
        WINDOWS.remove(id);
        SENT.remove(id);
        LAST_USE.remove(id);
        HOLD_TICKS.remove(id);
    }

    // ---------------------------------------------------------------------------------------
    // Networking

    /** One weapon's mastery, server → client. {@code milestone} is the crossed decile (0–100) or -1. */
    public record Payload(int weapon, float xp, int unlock, int milestone) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Payload> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("weapon_mastery"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Payload::weapon,
                ByteBufCodecs.FLOAT, Payload::xp,
                ByteBufCodecs.VAR_INT, Payload::unlock,
                ByteBufCodecs.VAR_INT, Payload::milestone,
                Payload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client-side payload handler; a no-op until replaced. */
    public static Consumer<Payload> client = p -> {};

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // The client handler is run on the main thread through enqueueWork, since it isn't
            // safe to act on the network thread.
            event.registrar("weapon_mastery").playToClient(Payload.TYPE, Payload.CODEC, (p, ctx) ->
                    ctx.enqueueWork(() -> client.accept(p)));
        }
    }
}
