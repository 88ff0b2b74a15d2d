package com.melmelix.kolkata;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Trail gear: one item class, the role picks what it is (0 flashlight, 1 battery, 2 motion
 * tracker, 3 gamma counter). What each does is handled by {@link Flashlight},
 * {@link MotionTracker} and {@link MonsoonTrail}; this class only tells them apart.
 */
public class TrailGearItem extends Item {

    private final int role;

    public TrailGearItem(Properties properties, int role) {
        super(properties);
        this.role = role;
    }

    public int role() {
        return role;
    }

    /** Is {@code s} trail gear of this role? */
    public static boolean is(ItemStack s, int role) {
        return s != null && s.getItem() instanceof TrailGearItem g && g.role == role;
    }

    /** Held in the main hand or the offhand. */
    public static boolean holding(Player p, int role) {
        return is(p.getMainHandItem(), role) || is(p.getOffhandItem(), role);
    }

    /** Anywhere in the inventory, offhand included. */
    public static boolean carries(Player p, int role) {
        return p.getInventory().contains(s -> is(s, role));
    }

    /** Hands {@code p} the gear of this role unless they carry it; dropped if the inventory is full. */
    public static void give(Player p, int role) {
        if (carries(p, role)) return;
        ItemStack s = new ItemStack(switch (role) {
            case 0 -> KolkataRegistry.FLASHLIGHT.get();
            case 1 -> KolkataRegistry.FLASH_BATTERY.get();
            case 2 -> KolkataRegistry.MOTION_TRACKER.get();
            default -> KolkataRegistry.GAMMA_COUNTER.get();
        });
        if (!p.getInventory().add(s)) p.drop(s, false);
    }
}
