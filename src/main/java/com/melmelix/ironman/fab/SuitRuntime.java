package com.melmelix.ironman.fab;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.AttachmentFit;
import com.melmelix.ironman.design.DefaultDesigns;
import com.melmelix.ironman.design.Fitting;
import com.melmelix.ironman.design.Limb;
import com.melmelix.ironman.design.Side;
import com.melmelix.ironman.design.SuitStats;
import com.melmelix.ironman.suit.CoreShape;
import com.melmelix.ironman.suit.MarkSuit;
import com.melmelix.ironman.suitfx.SuitBreak;
import com.melmelix.ironman.workshop.ArcReactors;
import com.melmelix.worthy.Worthiness;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The recognition, lockout and power handshake for custom suits: a player is
 * "wearing a custom suit" when all four slots hold a custom item stamped with
 * one design id ({@link CustomSuitItem}), or a full Mark-system set.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SuitRuntime {

    /** Head, chest, legs, feet — the one slot order every iteration uses. */
    public static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Resource id of the transient movement-speed modifier; its presence on the attribute is how
     * the tick handler tells the lock was already in place.
     */
    private static final ResourceLocation LOCKED_SPEED =
            MelmeLixMod.id("custom_suit_locked_speed");
    private static final ResourceLocation LOCKED_JUMP =
            MelmeLixMod.id("custom_suit_locked_jump");

    private SuitRuntime() {}

    /** The suit {@code player} wears: the full design, ready to read. */
    public record WornSuit(Player player, CustomSuitData data) {

        public UUID designId()            { return data.designId(); }
        public String name()              { return data.name(); }
        public int builtinMark()          { return data.builtinMark(); }
        public float scale()              { return data.scale(); }
        public CoreShape core()           { return data.core(); }
        public List<AttachmentFit> actives()  { return data.actives(); }
        public List<AttachmentFit> passives() { return data.passives(); }
        public List<AttachmentFit> fits()     { return data.fits(); }
        public int tier(String fittingId) { return data.fitted(fittingId); }

        /** 0 = not fitted. */
        public int tier(Fitting f)  { return tier(f.id()); }
        public boolean has(String fittingId) { return tier(fittingId) > 0; }
        public boolean has(Fitting f)        { return has(f.id()); }

        public boolean airBrakes() { return data.hasAirBrakes(); }
        public AttachmentFit fit(String fittingId) { return data.fit(fittingId); }
        public Side side(String fittingId) { return data.side(fittingId); }
        public int limbs(String fittingId) { return data.limbs(fittingId); }
        public boolean has(String fittingId, Side s) { return data.has(fittingId, s); }
        public boolean hasLimb(String fittingId, Limb l) { return data.hasLimb(fittingId, l); }
        public boolean canFly()     { return data.canFly(); }
        public boolean fullFlight() { return data.fullFlight(); }

        public boolean ices()         { return data.ices(); }

        /** The design's stats. */
        public SuitStats stats()      { return data.stats(); }
        /** Base flight speed from the stats. */
        public float flightSpeed()    { return stats().flightSpeed(); }

        /** The design needs an advanced arc reactor to run. */
        public boolean needsAdvanced() { return data.needsAdvanced(); }

        /** Are the capacitors live right now (bypassing players always are). */
        public boolean powered() {
            // Bypassing players count as powered whatever their reactor holds; otherwise a reactor
            // must be powered, and must also be advanced when the design asks for one.
            return Worthiness.bypass(player)
                    || (ArcReactors.powered(player)
                    && (!data.needsAdvanced() || ArcReactors.advanced(player)));
        }

        /** The suit is broken — still worn, but down. */
        public boolean broken() { return SuitBreak.broken(player); }

        /** Powered and intact. */
        public boolean active() { return powered() && !broken(); }
    }

    /**
     * The design this player wears, or empty when they aren't in the full
     * custom set. All four slots must hold one design — a mixed set is no
     * suit. Without a custom chest piece, a full Mark-system set is
     * presented as its default design, so every system reads it like a
     * custom design.
     */
    public static Optional<WornSuit> worn(Player player) {
        if (player == null) return Optional.empty();
        CustomSuitData chest = CustomSuitItem.data(
                player.getItemBySlot(EquipmentSlot.CHEST));
        // No custom chest piece means the player may still wear a full Mark-system set, so fall
        // back to presenting that as a default design.
        if (chest == null) return legacy(player);
        for (EquipmentSlot slot : SLOTS) {
            // The chest was already read above and sets the design id the other three slots must
            // match.
            if (slot == EquipmentSlot.CHEST) continue;
            CustomSuitData d = CustomSuitItem.data(player.getItemBySlot(slot));
            // One missing or foreign piece voids the whole suit, so a mixed set is never
            // recognised.
            if (d == null || !d.designId().equals(chest.designId())) return Optional.empty();
        }
        return Optional.of(new WornSuit(player, chest));
    }

    /**
     * Lazily built default designs indexed by mark number; entries are filled on first use and
     * then shared by every wearer of that mark.
     */
    private static final CustomSuitData[] LEGACY = new CustomSuitData[8];

    private static Optional<WornSuit> legacy(Player player) {
        MarkSuit mark = MarkSuit.of(player.getItemBySlot(EquipmentSlot.CHEST));
        if (mark == null || !mark.fullSet(player)) return Optional.empty();
        // The mark number is the enum ordinal offset by two, so the first constant reads as mark
        // 2; the array of 8 holds marks up to 7.
        int m = mark.ordinal() + 2;
        CustomSuitData d = LEGACY[m];
        // Built once per mark and cached, so repeated calls return the same data instance.
        if (d == null) { d = CustomSuitData.of(DefaultDesigns.of(m)); LEGACY[m] = d; }
        return Optional.of(new WornSuit(player, d));
    }

    /** How many of the four slots hold a custom suit piece. */
    public static int pieces(LivingEntity entity) {
        int n = 0;
        for (EquipmentSlot slot : SLOTS)
            if (CustomSuitItem.is(entity.getItemBySlot(slot))) n++;
        return n;
    }

    public static boolean has(Player player, String fittingId) {
        return tier(player, fittingId) > 0;
    }

    public static int tier(Player player, String fittingId) {
        return worn(player).map(w -> w.tier(fittingId)).orElse(0);
    }

    public static Side side(Player player, String fittingId) {
        return worn(player).map(w -> w.side(fittingId)).orElse(null);
    }

    /** Count of limbs carrying the fitting in a worn suit (0 if not worn). */
    public static int limbs(Player player, String fittingId) {
        return worn(player).map(w -> w.limbs(fittingId)).orElse(0);
    }

    /** A suit is worn and its capacitors are live. */
    public static boolean powered(Player player) {
        return worn(player).map(WornSuit::powered).orElse(false);
    }

    /** Powered and intact. */
    public static boolean active(Player player) {
        return worn(player).map(WornSuit::active).orElse(false);
    }

    /** A worn but unpowered suit locks its wearer (spectators excepted). */
    public static boolean locked(Player player) {
        // Spectators are never locked, even in an unpowered suit.
        return !player.isSpectator()
                && worn(player).map(w -> !w.powered()).orElse(false);
    }

    /** The design data on the entity's chest piece, or null. */
    public static CustomSuitData chest(LivingEntity entity) {
        return CustomSuitItem.data(entity.getItemBySlot(EquipmentSlot.CHEST));
    }

    /**
     * Enforce the lock each server tick. The two transient multipliers are
     * added and removed on the player's state change, so an unlocked player
     * returns to exactly their unsuited speed and jump.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only the server applies the lock, drain and messages; client-side ticks return here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Optional<WornSuit> suit =
                player.isAlive() ? worn(player) : Optional.empty();
        boolean powered = suit.isPresent() && suit.get().powered();
        // Locked means a suit is worn, has no live power, and the wearer is not a spectator.
        boolean locked = suit.isPresent() && !powered && !player.isSpectator();

        // The reactor drains once every 20 ticks while the suit is powered.
        if (powered && player.tickCount % 20 == 0) ArcReactors.drain(player);

        // whether the lock was in place before this tick
        boolean was = has(player, Attributes.MOVEMENT_SPEED, LOCKED_SPEED);
        set(player, Attributes.MOVEMENT_SPEED, LOCKED_SPEED, locked ? -1.0 : 0.0);
        set(player, Attributes.JUMP_STRENGTH, LOCKED_JUMP, locked ? -1.0 : 0.0);

        // Sound and message play only on a change of lock state, not on every tick the lock holds.
        if (locked != was) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    locked ? SoundEvents.IRON_GOLEM_DAMAGE : SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.PLAYERS, 0.6f, locked ? 0.6f : 1.6f);
            if (locked) {
                // no power at all, or power that isn't advanced enough
                boolean needsAdvanced = suit.get().needsAdvanced()
                        && ArcReactors.powered(player);
                player.displayClientMessage(Component.translatable(needsAdvanced
                                ? "message.melmelix.custom_suit.needs_advanced"
                                : "message.melmelix.custom_suit.no_power")
                        .withStyle(ChatFormatting.GRAY), true);
            }
        }
    }

    private static boolean has(ServerPlayer player, Holder<Attribute> attribute,
                               ResourceLocation id) {
        AttributeInstance instance = player.getAttribute(attribute);
        return instance != null && instance.hasModifier(id);
    }

    /** Add or remove the multiplier modifier so its total change equals {@code amount} (0 removes). */
    private static void set(ServerPlayer player, Holder<Attribute> attribute,
                            ResourceLocation id, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier now = instance.getModifier(id);
        // An amount of 0 means unlocked: the modifier is removed outright rather than kept at
        // zero.
        if (amount == 0) {
            if (now != null) instance.removeModifier(id);
            return;
        }
        // Re-adding an identical modifier each tick is skipped; only a changed amount replaces it.
        if (now != null && now.amount() == amount) return;
        if (now != null) instance.removeModifier(id);
        // ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount), so -1.0 drives speed and
        // jump to zero.
        instance.addTransientModifier(new AttributeModifier(id, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
}
