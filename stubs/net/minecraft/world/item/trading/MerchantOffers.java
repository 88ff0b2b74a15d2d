// Stand-in for the host's MerchantOffers: only the members this mod calls.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

import net.minecraft.world.item.ItemStack;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    /** The offer the payment pays for: the selected one, or with none selected the first that it pays for; else null. */
    public MerchantOffer getRecipeFor(ItemStack paymentA, ItemStack paymentB, int index) {
        if (index >= 0 && index < size()) {
            return get(index).satisfiedBy(paymentA, paymentB) ? get(index) : null;
        }
        for (MerchantOffer offer : this) {
            if (offer.satisfiedBy(paymentA, paymentB)) {
                return offer;
            }
        }
        return null;
    }
}
