// Stand-in for the host's MerchantOffer: only the members this mod calls.
package net.minecraft.world.item.trading;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    /**
     * Always true here, while the game sets it per offer.
     */
    private final boolean rewardExp = true;
    private int specialPriceDiff;
    private final float priceMultiplier;
    private final int xp;

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp,
            float priceMultiplier) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public ItemStack getBaseCostA() {
        return baseCostA.itemStack();
    }

    /**
     * Adds only the special price difference, clamped to 1 through the stack size (base 10 with a
     * difference of -12 gives 1); the game also adds a demand markup scaled by the price
     * multiplier, which this stub never applies.
     */
    public ItemStack getCostA() {
        ItemStack cost = baseCostA.itemStack();
        cost.setCount(Math.max(1, Math.min(cost.getCount() + specialPriceDiff, cost.getMaxStackSize())));
        return cost;
    }

    public ItemStack getCostB() {
        return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY);
    }

    public void increaseUses() {
        uses++;
    }

    public void resetUses() {
        uses = 0;
    }

    public void addToSpecialPriceDiff(int add) {
        specialPriceDiff += add;
    }

    public void resetSpecialPriceDiff() {
        specialPriceDiff = 0;
    }

    public boolean shouldRewardExp() {
        return rewardExp;
    }

    public ItemStack getResult() {
        return result;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    /** Whether the two payment stacks pay for this offer: the first cost, and the second one or nothing. */
    public boolean satisfiedBy(ItemStack playerOfferA, ItemStack playerOfferB) {
        return baseCostA.test(playerOfferA) && playerOfferA.getCount() >= getCostA().getCount()
                && costB.map(c -> c.test(playerOfferB) && playerOfferB.getCount() >= c.count())
                        .orElse(playerOfferB.isEmpty());
    }

    /** Uses up the payment for one trade, if it pays for this offer. */
    public boolean take(ItemStack playerOfferA, ItemStack playerOfferB) {
        if (!satisfiedBy(playerOfferA, playerOfferB)) {
            return false;
        }
        playerOfferA.shrink(getCostA().getCount());
        if (!getCostB().isEmpty()) {
            playerOfferB.shrink(getCostB().getCount());
        }
        return true;
    }
}
