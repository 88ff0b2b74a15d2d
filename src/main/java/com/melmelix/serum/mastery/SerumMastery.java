package com.melmelix.serum.mastery;

import com.melmelix.MelmeLixMod;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.flashback.FlashbackPowers;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.serum.SerumBody;
import com.melmelix.serum.SuperSoldier;
import com.melmelix.vibranium.ShieldDefence;
import com.melmelix.vibranium.VibraniumShieldItem;
import com.melmelix.worthy.BossHarm;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Super Soldier Serum mastery — an experience bar, not a switch. The level is a
 * persistent attachment ({@link #XP}, 0..{@link #MAX}) that only grows while the
 * serum is worn: by fighting in combat, sprinting, landing fist hits on enemies,
 * blocking and parrying with the shield, landing shield throws, casting serum
 * abilities and killing mobs, players and bosses. Every serum stat below scales
 * off this one bar, and {@link SerumUnlock} gates abilities by it.
 *
 * Non-boss gains are capped per rolling {@link #WINDOW}: movement ("time" and
 * "sprint") on one bucket, everything else on another. Boss kills bypass the cap.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SerumMastery {

    /** The mastery scale. */
    public static final float MAX = 10000f;

    /** Points per rolling {@link #WINDOW} from movement trickles ("time", "sprint"). */
    public static final float MOVE_CAP = 40f;
    /** Points per rolling {@link #WINDOW} from every other non-boss source. */
    public static final float FIGHT_CAP = 90f;
    /** Rolling window (server ticks) the capped gains are measured over — 60 seconds. */
    private static final int WINDOW = 20 * 60;

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melmelix");

    /** The mastery bar: 0..{@link #MAX}. Copied on death. */
    public static final Supplier<AttachmentType<Float>> XP = ATTACHMENTS.register("serum_mastery",
            () -> AttachmentType.builder(() -> 0f).serialize(Codec.FLOAT).copyOnDeath().build());

    /** Serum combat speed setting, default 100. Copied on death. */
    public static final Supplier<AttachmentType<Integer>> COMBAT_SPEED = ATTACHMENTS.register("serum_combat_speed",
            () -> AttachmentType.builder(() -> 100).serialize(Codec.INT).copyOnDeath().build());

    private SerumMastery() {}

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    // ---------------------------------------------------------------- level

    /** Raw level, 0..{@link #MAX}; creative and forced-max players read {@link #MAX}. */
    public static float xp(Player p) {
        if (p == null) return 0f;
        // Creative and forced-max players read full mastery for stats and unlocks, though award
        // never adds to a creative player's bar.
        if (p.isCreative() || FlashbackPowers.forcedMax(p)) return MAX;
        Float v = p.getData(XP);
        // A stored value outside 0..MAX is clamped on read, so every stat sees a sane level even
        // if the attachment holds junk.
        return v == null ? 0f : Mth.clamp(v, 0f, MAX);
    }

    /** 0..1 — the one number every serum stat scales off. */
    public static float level(Player p) {
        return xp(p) / MAX;
    }

    // -------------------------------------------------- unlocks (hard gates)
    //
    // Only abilities with a SerumUnlock are mastery-gated; everything else is
    // always unlocked.

    public static boolean unlocked(Player p, SerumUnlock u) {
        // The 0.0001 slack lets a bar set to exactly a threshold percent still unlock despite
        // float rounding in xp / MAX.
        return u == null || level(p) + 0.0001f >= u.threshold;
    }

    /** True if this ability is mastery-locked for this player right now. */
    public static boolean locks(Player p, GemAbility ability) {
        return !unlocked(p, SerumUnlock.of(ability));
    }

    /** True while the serum is worn. */
    public static boolean soldier(Player p) {
        return CoreSlot.serumWorn(p);
    }

    /** Damage multiplier: 1 at level 0, rising so that {@link #fist} reaches
     *  {@link #FIST_TOP} at full level. */
    public static float damageMul(Player p) {
        // 1.3809524 is 50 / 21 - 1, so fist reaches FIST_TOP at full level: 21 × 2.3809524 = 50.
        return 1f + 1.3809524f * level(p);
    }

    /** Bare-handed hit damage at level 0. */
    public static final float FIST = 21f;
    /** Bare-handed hit damage at full level. */
    public static final float FIST_TOP = 50f;
    /** Multiplier on the fist damage when striking with the {@link VibraniumShieldItem}. */
    public static final float SHIELD_MELEE = 1.1f;

    public static float fist(Player p) {
        return FIST * damageMul(p);
    }

    /** Multiplier on melee hits with a held weapon. */
    public static float weaponMul(Player p) {
        return 1.25f + 0.35f * level(p);
    }

    /** Multiplier on damage dealt TO the player: 0.5 at level 0 down to 0.22 at max. */
    public static float damageTaken(Player p) {
        // Example: at level 0.5 the player takes 0.36 of incoming damage.
        return Mth.lerp(level(p), 0.5f, 0.22f);
    }

    /** Multiplier on the soldier's speed. */
    public static float speedMul(Player p) {
        return 0.9f + 0.2f * level(p);
    }

    /** Shield toss speed multiplier. */
    public static float tossSpeedMul(Player p) {
        return 1.0f + 0.6f * level(p);
    }

    /** Fraction of fall damage removed while the serum is worn. */
    public static float fallCut(Player p) {
        return 0.55f + 0.25f * level(p);
    }

    /** Armour while the serum is worn, rounded to halves. */
    public static double armour(Player p) {
        // Rounded to the nearest 0.5: level 0.3 gives 6 + 2.4 = 8.4, which becomes 8.5.
        return Math.round((6.0 + 8.0 * level(p)) * 2.0) / 2.0;
    }

    /** Armour toughness while the serum is worn, rounded to halves. */
    public static double toughness(Player p) {
        return Math.round((4.0 + 8.0 * level(p)) * 2.0) / 2.0;
    }

    /** Shield deflect tier: 3 without a player, 1 when the serum isn't worn,
     *  otherwise 0..3 by level. */
    public static int deflectTier(Player p) {
        if (p == null) return 3;
        if (!soldier(p)) return 1;
        float m = level(p);
        // Bands are 0.08, 0.40 and 0.85: below 8% the soldier gets tier 0, lower than an unserumed
        // player's 1.
        return m >= 0.85f ? 3 : m >= 0.40f ? 2 : m >= 0.08f ? 1 : 0;
    }

    // ----------------------------------------------------------------- awards

    /** Magic power damage types; {@link #layer} treats them like armour-bypassing damage. */
    private static final TagKey<DamageType> MAGIC_POWER =
            TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE,
                    MelmeLixMod.id("is_magic_power"));

    /** Per-player rolling-window bookkeeping for the {@code award} caps:
     *  {@code [moveStart, moveSpent, fightStart, fightSpent]}. */
    private static final Map<UUID, float[]> WINDOWS = new HashMap<>();

    /** Adds mastery points while the serum is worn. "boss" awards are uncapped;
     *  "time"/"sprint" draw from {@link #MOVE_CAP}, everything else from
     *  {@link #FIGHT_CAP}, each per rolling {@link #WINDOW}. */
    public static void award(ServerPlayer p, float xp, String why) {
        if (p == null || xp <= 0 || p.isSpectator() || p.isCreative()) return;
        if (!soldier(p)) return;
        float before = xp(p);
        // A full bar earns nothing, and the window is left untouched.
        if (before >= MAX) return;
        boolean boss = "boss".equals(why);
        boolean move = "time".equals(why) || "sprint".equals(why);
        float[] w = null;
        int slot = move ? 0 : 2;
        if (!boss) {
            // The starts begin at -WINDOW, so the first award of each bucket always opens a fresh
            // window.
            w = WINDOWS.computeIfAbsent(p.getUUID(), k -> new float[] {-WINDOW, 0f, -WINDOW, 0f});
            int now = p.server.getTickCount();
            // A window restarts once it has run out, or if the tick counter went backwards.
            if (now - w[slot] >= WINDOW || now < w[slot]) { w[slot] = now; w[slot + 1] = 0f; }
            // The award is trimmed to what is left in the bucket: with 85 of 90 fight points
            // spent, an award of 10 grants 5.
            xp = Math.min(xp, (move ? MOVE_CAP : FIGHT_CAP) - w[slot + 1]);
            if (xp <= 0) return;
        }
        float after = Math.min(MAX, before + xp);
        // Only points actually added count against the cap, so a bar stopped by MAX does not burn
        // window allowance.
        if (w != null) w[slot + 1] += after - before;
        set(p, after, true);
    }

    /** Sets the bar. With {@code announce} it messages and plays a sound when a
     *  {@link SerumUnlock} threshold is crossed. Syncs the client on an unlock,
     *  on a new 10% milestone, or whenever it doesn't announce. */
    public static void set(ServerPlayer p, float xp, boolean announce) {
        // This reads the raw attachment, not xp(), so the unlock check compares real stored values
        // even for creative players.
        float before = p.getData(XP);
        float after = Mth.clamp(xp, 0f, MAX);
        p.setData(XP, after);
        SerumUnlock crossed = null;
        if (announce && !p.isCreative()) {
            for (SerumUnlock u : SerumUnlock.values()) {
                // Threshold-0 unlocks never announce, since every bar already has them.
                if (u.threshold > 0f
                        && before / MAX + 0.0001f < u.threshold
                        && after / MAX + 0.0001f >= u.threshold) {
                    // If one change crosses several thresholds, each gets a message but only the
                    // last is sent to the client as the toast.
                    crossed = u;
                    p.displayClientMessage(Component.translatable(
                            u.passive() ? "message.melmelix.serum_mastery.unlocked_passive"
                                    : "message.melmelix.serum_mastery.unlocked",
                            u.displayName()).withColor(0x2EA6D0), false);
                }
            }
            if (crossed != null) {
                p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.3f);
            }
        }
        // Milestones are the 10% bands: going from 19.9% to 20.1% crosses one, and so does a drop.
        boolean milestone = Mth.floor(before / MAX * 10) != Mth.floor(after / MAX * 10);
        // Silent sets always sync, so a command or reset reaches the client even without a toast.
        if (crossed != null || milestone || !announce) {
            // A milestone is sent as its percent, only when announced and no unlock took the toast.
            sync(p, crossed != null ? crossed.ordinal() : -1,
                    milestone && announce && crossed == null
                            ? Mth.floor(after / MAX * 10) * 10 : -1);
        }
    }

    /** Pushes the level to the player's client, with an unlock ordinal and a
     *  milestone percent to toast ({@code -1} for none). */
    public static void sync(ServerPlayer p, int unlock, int milestone) {
        float v = p.getData(XP);
        // Recording what was sent lets the once-a-second check in onPlayerTick skip needless
        // resyncs.
        SENT.put(p.getUUID(), v);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new SerumMasteryPayload(v, unlock, milestone));
    }

    /**
     * Called when a serum ability is used: +2 points plus the ability's cooldown
     * in ticks / 40, capped at 10. Passive and ungated abilities earn nothing.
     */
    private static final java.util.Map<UUID, Long> TOGGLED = new java.util.HashMap<>();

    public static void onUsed(ServerPlayer p, GemAbility ability) {
        if (SerumUnlock.of(ability) == null || ability.isPassive()) return;
        // Combat doctrine is a toggle: 1 point, and a re-cast inside 20 seconds
        // earns nothing.
        if (ability == GemAbility.SERUM_COMBAT) {
            long now = p.serverLevel().getGameTime();
            Long at = TOGGLED.get(p.getUUID());
            // now >= at guards against game time going backwards; in that case the cast earns
            // again.
            if (at != null && now - at < 400 && now >= at) return;
            TOGGLED.put(p.getUUID(), now);
            award(p, 1f, "ability");
            return;
        }
        // Example: a 200-tick cooldown earns 2 + 5 = 7; anything from 320 ticks up hits the cap of
        // 10.
        float pts = Math.min(10f, 2 + ability.cooldownTicks() / 40f);
        award(p, pts, "ability");
    }

    // ------------------------------------------------------- the fiction floor

    @SubscribeEvent
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Serum stats follow wearing, not combat.
        boolean worn = soldier(p) && p.isAlive() && !p.isSpectator();
        // Amount 0 removes the modifier, so taking the serum off or dying strips the armour.
        modifier(p, Attributes.ARMOR, ARMOR_ID, worn ? armour(p) : 0);
        modifier(p, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID, worn ? toughness(p) : 0);
        // Fall cut, gated on wear.
        modifier(p, Attributes.FALL_DAMAGE_MULTIPLIER, SuperSoldier.FALL_ID,
                worn ? -Math.round(fallCut(p) * 100f) / 100.0 : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // The run bank is dropped when not worn, so distance never carries over across wear
        // sessions.
        if (!worn) { RUN.remove(p.getUUID()); return; }
        if (SuperSoldier.combat(p)) {
            if (p.tickCount % 60 == 0) award(p, 1f, "time");
            // Sprinting earns a trickle of its own: every 25 sprinted blocks
            // lands a point. Measured off the last tick's position; jumps of 8
            // blocks or more (teleports) are not banked.
            double[] run = RUN.computeIfAbsent(p.getUUID(), k -> new double[] {0, p.getX(), p.getZ()});
            double dx = p.getX() - run[1], dz = p.getZ() - run[2];
            // The last position is updated even when not sprinting or after a jump, so the next
            // delta measures only one tick.
            run[1] = p.getX(); run[2] = p.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (p.isSprinting() && d < 8) {
                run[0] += d;
                if (run[0] >= 25) { run[0] -= 25; award(p, 1f, "sprint"); }
            }
        } else {
            RUN.remove(p.getUUID());
        }
        if (p.tickCount % 20 == 0) {
            // Once a second, resync if the bar drifted by a point or more since the last sync.
            Float sent = SENT.get(p.getUUID());
            float now = p.getData(XP);
            if (sent == null || Math.abs(sent - now) >= 1f) sync(p, -1, -1);
        }
    }

    /** The level as last pushed to each player. Cleared on logout. */
    private static final java.util.Map<UUID, Float> SENT = new java.util.HashMap<>();

    public static final net.minecraft.resources.ResourceLocation ARMOR_ID =
            MelmeLixMod.id("serum_armor");
    public static final net.minecraft.resources.ResourceLocation TOUGHNESS_ID =
            MelmeLixMod.id("serum_toughness");

    private static void modifier(Player player,
            net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
            net.minecraft.resources.ResourceLocation id, double amount) {
        modifier(player, attribute, id, amount, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void modifier(Player player,
            net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
            net.minecraft.resources.ResourceLocation id, double amount,
            AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) return;
        AttributeModifier current = inst.getModifier(id);
        // A zero amount means no modifier at all, not a zero-valued modifier.
        if (amount == 0) {
            if (current != null) inst.removeModifier(id);
            return;
        }
        // Re-adding only on change avoids rewriting the attribute every tick.
        if (current == null || current.amount() != amount) {
            inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    /** Per-player {swing tick, target id} of the latest attack, so the hurt-time
     *  boost only applies to the hit that swing caused. Cleared on logout. */
    private static final java.util.Map<UUID, long[]> SWING = new java.util.HashMap<>();

    @SubscribeEvent
    public static void onAttack(net.neoforged.neoforge.event.entity.player.AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !soldier(p)) return;
        SWING.put(p.getUUID(), new long[] {p.serverLevel().getGameTime(), event.getTarget().getId()});
    }

    private static boolean swinging(ServerPlayer p, LivingEntity target) {
        long[] at = SWING.get(p.getUUID());
        // Damage must land on the swing's tick and target, so later hits, such as sweeps or
        // thorns, are not rescaled.
        return at != null && at[0] == p.serverLevel().getGameTime() // same tick as the swing
                && at[1] == target.getId();
    }

    /** Scales the soldier's own melee hits: a held weapon by {@link #weaponMul};
     *  a bare fist (or the vibranium shield, ×{@link #SHIELD_MELEE}) towards
     *  {@link #fist}, by the swing's charge. Fist hits on enemies earn a point. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOutgoing(LivingIncomingDamageEvent event) {
        DamageSource src = event.getSource();
        if (!(src.getEntity() instanceof ServerPlayer p) || src.getDirectEntity() != p
                || !src.is(DamageTypes.PLAYER_ATTACK) || !soldier(p)
                || !swinging(p, event.getEntity()) || event.getEntity() == p) return;
        ItemStack main = p.getMainHandItem();
        float amount = event.getAmount();
        if (!main.isEmpty() && !VibraniumShieldItem.is(main)) {
            event.setAmount(amount * weaponMul(p));
        } else {
            // The base is floored at 1 so the charge ratio cannot divide by zero or blow up on a
            // tiny attack attribute.
            double base = Math.max(1.0, p.getAttributeValue(Attributes.ATTACK_DAMAGE));
            float charge = (float) Math.min(1.5, amount / base);
            float target = fist(p) * (main.isEmpty() ? 1f : SHIELD_MELEE);
            // A full charge (1.0) yields amount + fist - 1; the charge is capped at 1.5, allowing
            // crits to overshoot.
            event.setAmount(amount + (target - 1f) * charge);
            if (event.getEntity() instanceof Enemy) award(p, 0.5f, "melee");
        }
    }

    @SubscribeEvent
    public static void onTaken(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof Player p)) return;
        if (soldier(p) && !p.level().isClientSide) {
            event.setNewDamage(event.getNewDamage() * layer(event.getSource(), damageTaken(p)));
            return;
        }
    }

    /** The damage multiplier for a source: boss harm, fall, invulnerability-
     *  bypassing and starvation damage are untouched; armour-bypassing and magic
     *  power damage keep 60% of the reduction; everything else takes it in full. */
    public static float layer(DamageSource src, float taken) {
        if (BossHarm.is(src)) return 1f;
        if (src.is(DamageTypeTags.IS_FALL)
                || src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || src.is(DamageTypes.STARVE)) return 1f;
        if (src.is(DamageTypeTags.BYPASSES_ARMOR) || src.is(MAGIC_POWER))
                    return 1f - 0.6f * (1f - taken);
        return taken;
    }

    /** The same layering for {@link SerumBody} mobs, using their own
     *  {@link SerumBody#serumDamageTaken}. */
    @SubscribeEvent
    public static void onSerumBodyTaken(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof SerumBody b)
                || event.getEntity().level().isClientSide) return;
        event.setNewDamage(event.getNewDamage() * layer(event.getSource(), b.serumDamageTaken()));
    }

    /** Awards a shield guard that cancelled the hit: a parry earns 6, a block a
     *  third of the damage, capped at 10. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onGuarded(LivingIncomingDamageEvent event) {
        if (!event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)
                || !soldier(p) || !ShieldDefence.raised(p)) return;
        if (ShieldDefence.isParryWindow(p)) award(p, 6f, "parry");
        else award(p, Math.min(10f, event.getAmount() / 3f), "block");
    }

    /** A landed shield throw earns 2 points plus an eighth of the damage dealt. */
    @SubscribeEvent
    public static void onDealt(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
        net.minecraft.world.damagesource.DamageSource src = event.getSource();
        if (!(src.getEntity() instanceof ServerPlayer p)) return;
        if (src.is(ShieldDefence.THROWN) && event.getEntity() != p)
            award(p, 2f + event.getNewDamage() / 8f, "throw");
    }

    /**
     * Points for kills: slayable and boss-tagged kills are flat and uncapped, a
     * player is a flat 20, and any other mob scales with its max HP (capped at 70).
     */
    @SubscribeEvent
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer) || killer == victim
                || !soldier(killer)) return;
        // Slayable is checked before the boss tag, so a Slayable that is also tagged gets 400, not
        // 250.
        if (victim instanceof com.melmelix.bossfight.Slayable) {
            award(killer, 400f, "boss");
        } else if (victim.getType().is(net.neoforged.neoforge.common.Tags.EntityTypes.BOSSES)) {
            award(killer, 250f, "boss");
        } else if (victim instanceof Player) {
            award(killer, 20f, "kill");
        } else if (victim instanceof Mob) {
            // Example: a 20 HP mob gives 2 + 2.5 = 4.5; 544 HP or more reaches the 70 cap.
            award(killer, Math.min(70f, 2f + victim.getMaxHealth() / 8f), "kill");
        }
    }

    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p, -1, -1);
    }


    @SubscribeEvent public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p, -1, -1);
    }

    @SubscribeEvent public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p, -1, -1);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // All per-player maps are keyed by UUID and dropped here so they do not grow with every
        // player seen.
        WINDOWS.remove(id);
        RUN.remove(id);
        SWING.remove(id);
        TOGGLED.remove(id);
        SENT.remove(id);
    }

    /** Per-player rolling run-distance bucket: {@code [bank, lastX, lastZ]}. */
    private static final java.util.Map<UUID, double[]> RUN = new java.util.HashMap<>();
}
