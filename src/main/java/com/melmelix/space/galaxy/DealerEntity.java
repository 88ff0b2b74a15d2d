/*
 * A stationary trader mob that never despawns. A main-hand click on the server either lets
 * KnowhereDealer handle the conversation or sends a random dialogue line and opens a trading
 * screen. That screen is backed by a fresh Trades merchant built from offers(), so use counts
 * start from zero at each interaction. Every 40 server ticks it refills an empty main hand with an
 * Andromeda star map. Damage is refused unless it comes from a creative player or a source tagged
 * to bypass invulnerability.
 */
package com.melmelix.space.galaxy;

import com.melmelix.npc.Talker;
import com.melmelix.registry.ModItems;
import com.melmelix.space.fuel.Oil;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/**
 * The Black Market Dealer. Sells galaxy star maps and supplies for emeralds.
 *
 * <p>Stands still, can't be pushed, never despawns, and only takes damage from
 * creative players or sources that bypass invulnerability.
 */
public class DealerEntity extends PathfinderMob implements Talker {

    private static final String P = "dialogue.melmelix.dealer.";
    /**
     * nextInt(LINES) yields 0 to 3, so a translation must exist for each of those four indices.
     */
    private static final int LINES = 4;

    public DealerEntity(EntityType<? extends DealerEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the dealer from despawning.
        this.setPersistenceRequired();
        this.setCustomName(Component.translatable("entity.melmelix.black_market_dealer.name")
                .withStyle(ChatFormatting.DARK_AQUA));
        this.setCustomNameVisible(false);
    }

    /**
     * A movement speed of 0 stops it walking; the push overrides below stop it being shoved.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D);
    }

    @Override
    protected void registerGoals() {
        // At priority 1, watching a player within 6 blocks wins over random looking at priority 2.
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 6.0F, 0.9F));
        this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // The first part makes it immune to everything but creative players and bypass-tagged
        // damage. Through the OR, anything the parent class already refuses stays refused.
        return (!source.isCreativePlayer() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
                || super.isInvulnerableTo(source);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks pass, so one click never runs the dialogue and trades twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // Only the server sends messages and opens trades; the client skips straight to the return
        // below.
        if (player instanceof ServerPlayer sp && this.isAlive()) {
            // KnowhereDealer may take over this conversation; if it does, skip the
            // usual line and trades.
            if (sp.level() instanceof ServerLevel sl
                    && KnowhereDealer.talkedTo(sl, this, sp)) {
                return InteractionResult.SUCCESS;
            }
            // Picks one of the LINES dialogue keys at random, e.g. 3 gives
            // dialogue.melmelix.dealer.3.
            int line = sp.getRandom().nextInt(LINES);
            sp.sendSystemMessage(Component.literal("<").append(this.getDisplayName()).append("> ")
                    .append(Component.translatable(P + line)).withStyle(ChatFormatting.DARK_AQUA));
            // Turns the head toward the player at up to 30 degrees per tick on both axes.
            this.getLookControl().setLookAt(sp, 30.0F, 30.0F);
            new Trades(offers()).open(sp, this.getDisplayName());
        }
        // As a well-known library rule, sidedSuccess gives SUCCESS on the client, which swings the
        // arm, and CONSUME on the server.
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public void tick() {
        super.tick();
        // Keeps an Andromeda star map in hand; it is never dropped.
        if (!this.level().isClientSide && this.tickCount % 40 == 0 && this.getMainHandItem().isEmpty()) {
            // The check runs only on the server and every 40 ticks, so an emptied hand is refilled
            // within two seconds.
            this.setItemSlot(EquipmentSlot.MAINHAND,
                    new ItemStack(GalaxyRegistry.STAR_MAPS.get(Galaxy.ANDROMEDA).get()));
            this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        }
    }

    // ── Talker ───────────────────────────────────────────────────────────────

    @Override
    public Component speakerName() {
        return this.getDisplayName();
    }

    @Override
    public void choose(ServerPlayer player, int option) {
    }

    // ── Trades (Merchant adapter) ────────────────────────────────────────────

    /** An offer paid in emeralds only. */
    private static MerchantOffer sell(int emeralds, ItemStack what, int uses) {
        // The arguments after the result are max uses, 4 villager xp and a 0.05 price multiplier.
        // For example, sell(18, map, 4) trades four times before the offer locks.
        return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds), Optional.empty(), what,
                uses, 4, 0.05F);
    }

    /** An offer paid in emeralds plus a second item. */
    private static MerchantOffer sell(int emeralds, ItemCost extra, ItemStack what, int uses) {
        return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds), Optional.of(extra), what,
                uses, 4, 0.05F);
    }

    /**
     * Builds a new list on every call; the order of the adds is the order shown on the trading
     * screen.
     */
    static MerchantOffers offers() {
        MerchantOffers o = new MerchantOffers();
        // Star maps
        o.add(sell(18, map(Galaxy.ANDROMEDA), 4));
        o.add(sell(22, map(Galaxy.LARGE_MAGELLANIC), 4));
        // The second cost slot comes from the extra ItemCost, so the Triangulum map costs 30
        // emeralds plus 1 diamond.
        o.add(sell(30, new ItemCost(Items.DIAMOND, 1), map(Galaxy.TRIANGULUM), 4));
        o.add(sell(26, new ItemCost(Items.GOLD_INGOT, 2), map(Galaxy.REALM_ETERNAL), 4));
        // Staples
        o.add(sell(6, new ItemStack(Oil.OIL_CANISTER.get(), 2), 12));
        o.add(sell(5, new ItemStack(Items.ENDER_PEARL, 3), 8));
        o.add(sell(4, new ItemStack(Items.FIREWORK_ROCKET, 12), 8));
        o.add(sell(9, new ItemStack(Items.TNT, 4), 6));
        // Curiosities
        o.add(sell(12, new ItemStack(Items.ECHO_SHARD, 2), 4));
        o.add(sell(5, new ItemStack(Items.NAME_TAG), 4));
        // Uru, once
        o.add(sell(40, new ItemCost(Items.GOLD_INGOT, 8),
                new ItemStack(ModItems.URU_INGOT.get()), 1));
        return o;
    }

    private static ItemStack map(Galaxy g) {
        return new ItemStack(GalaxyRegistry.STAR_MAPS.get(g).get());
    }

    /** A standalone Merchant holding a fixed list of offers. */
    private static final class Trades implements Merchant {
        private final MerchantOffers offers;
        /**
         * Holds the player who has this merchant open, as reported to the menu through
         * getTradingPlayer.
         */
        private Player trading;

        Trades(MerchantOffers offers) {
            this.offers = offers;
        }

        void open(Player player, Component title) {
            // The trading player must be set before the screen opens, so the merchant knows who is
            // trading while the menu is built.
            this.setTradingPlayer(player);
            // The 0 is the villager level passed to the screen; showProgressBar returns false, so
            // no level bar is drawn.
            this.openTradingScreen(player, title, 0);
        }

        @Override
        public void setTradingPlayer(Player player) {
            this.trading = player;
        }

        @Override
        public Player getTradingPlayer() {
            return this.trading;
        }

        @Override
        public MerchantOffers getOffers() {
            return this.offers;
        }

        @Override
        public void overrideOffers(MerchantOffers merchantOffers) {
        }

        @Override
        public void notifyTrade(MerchantOffer merchantOffer) {
            // Counts each completed trade against the offer's max uses. After four map sales that
            // offer stays locked until the next interaction builds a new Trades.
            merchantOffer.increaseUses();
        }

        @Override
        public void notifyTradeUpdated(ItemStack itemStack) {
        }

        @Override
        public int getVillagerXp() {
            // The dealer grants and tracks no trading xp.
            return 0;
        }

        @Override
        public void overrideXp(int xp) {
        }

        @Override
        public boolean showProgressBar() {
            return false;
        }

        @Override
        public SoundEvent getNotifyTradeSound() {
            return SoundEvents.VILLAGER_TRADE;
        }

        @Override
        public boolean isClientSide() {
            // Trades is only created in the server branch of mobInteract, so it reports itself as
            // server side.
            return false;
        }
    }
}
