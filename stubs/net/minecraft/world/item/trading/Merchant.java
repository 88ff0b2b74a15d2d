// Stand-in for the host's Merchant: only the members this mod calls.
package net.minecraft.world.item.trading;

public interface Merchant {
}
