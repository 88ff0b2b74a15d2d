// Stand-in for the host's MerchantOffers: only the members this mod calls.
package net.minecraft.world.item.trading;

public class MerchantOffers {
}
