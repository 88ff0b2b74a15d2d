package com.melmelix.client;

import com.melmelix.gauntlet.GauntletItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Client mirror of the server's per-entity effect flags and aux mask. Entries older than
 *  {@link #STALE_MS} read as empty. */
public final class ClientFx {
    /**
     * Static-only holder; every map here is keyed by entity id or a derived key and is wiped
     * together in clear().
     */
    private ClientFx() {}

    /**
     * Applies to the per-entity flags and aux mask; a mirror not refreshed for 2.5 s reads as 0,
     * so a missed clearing update cannot leave an effect stuck on.
     */
    private static final long STALE_MS = 2_500L;

    private record Fx(int flags, int aux, long stamp) {}

    private static final java.util.Map<Integer, Fx> FX = new java.util.HashMap<>();

    /** eased pose blend per key (0 = off, 1 = fully on) and the last time it was stepped */
    private static final java.util.Map<Integer, float[]> POINT_BLEND = new java.util.HashMap<>();
    /**
     * Keys are entityId*2 for the pointing pose and entityId*2+1 for the rod pose, so the two
     * blends of one entity never share a slot.
     */
    private static final java.util.Map<Integer, long[]> POINT_TIME = new java.util.HashMap<>();

    /** entity ids currently snared */
    private static final java.util.Set<Integer> SNARED = new java.util.HashSet<>();

    public static void setSnared(int entityId, boolean on) {
        if (on) SNARED.add(entityId);
        else SNARED.remove(entityId);
    }

    /** Whether a given entity is currently snared. */
    public static boolean snared(net.minecraft.world.entity.Entity entity) {
        // The isEmpty check skips the hash lookup in the common case where nothing is snared.
        return !SNARED.isEmpty() && SNARED.contains(entity.getId());
    }

    private static net.minecraft.world.item.ItemStack copyIcon = net.minecraft.world.item.ItemStack.EMPTY;

    /** Set the icon shown for the copy effect, or EMPTY to clear. */
    public static void setCopyIcon(net.minecraft.world.item.ItemStack icon) {
        copyIcon = icon;
    }

    /** The current copy icon, or EMPTY when none is set. */
    public static net.minecraft.world.item.ItemStack copyIcon() {
        return copyIcon;
    }

    /** entity id → client-clock ms when its dust effect started. */
    private static final java.util.Map<Integer, Long> DUST = new java.util.HashMap<>();

    public static void startDust(int entityId) {
        // Restarting replaces the old start time, so a repeat call resets the ramp to 0.
        DUST.put(entityId, System.currentTimeMillis());
    }
    /** 0..1 intensity of the dust effect on this entity, or -1 if none. Ramps up over 2.5s,
     *  holds at 1, and expires after 7.5s. */
    public static float dust(net.minecraft.world.entity.Entity entity) {
        // A missing entry yields null, which is reported as -1 rather than 0 so callers can tell
        // "no effect" apart from "just started".
        Long start = DUST.isEmpty() ? null : DUST.get(entity.getId());
        if (start == null) return -1f;
        // t counts 2.5 s units: 1250 ms gives 0.5, 2500 ms reaches 1, and past 7500 ms (t > 3) the
        // entry is dropped.
        float t = (System.currentTimeMillis() - start) / 2500f;
        // Expiry only happens when this is read, so an entity never queried keeps its entry until
        // clear().
        if (t > 3f) { DUST.remove(entity.getId()); return -1f; }
        return Math.min(1f, t);
    }

    // ---- world time-control state ----
    private static float worldRate = 1f;
    private static boolean worldFrozen;
    private static boolean worldTemporal;
    private static long worldStamp;
    /**
     * A stale or non-temporal state reads as normal speed 1; frozen overrides the stored rate with
     * 0 only while fresh.
     */
    public static float worldRate() { return worldFresh() ? (worldFrozen ? 0f : worldRate) : 1f; }
    public static boolean worldFrozen() { return worldFresh() && worldFrozen; }
    /**
     * Temporal means a setWorld with temporal=true arrived within the last 5 s.
     */
    public static boolean worldTemporal() { return worldFresh(); }

    /** Blend of the pointing pose (flag 1). */
    public static float pointBlend(net.minecraft.world.entity.Entity entity, float partialTick) {
        // partialTick is unused; the blend is driven by real time rather than by render ticks.
        return blend(entity, 1, entity.getId() * 2);
    }

    /** Blend of the rod pose (flag 8388608). */
    public static float rodBlend(net.minecraft.world.entity.Entity entity, float partialTick) {
        return blend(entity, 8388608, entity.getId() * 2 + 1);
    }

    /** Picks the rod or pointing blend depending on what the given arm holds. */
    public static float armBlend(net.minecraft.world.entity.LivingEntity entity,
                                 net.minecraft.world.entity.HumanoidArm arm, float partialTick) {
        net.minecraft.world.item.ItemStack held = arm == entity.getMainArm()
                ? entity.getMainHandItem() : entity.getOffhandItem();
        return held.getItem() instanceof com.melmelix.ronan.CosmiRodItem
                ? rodBlend(entity, partialTick) : pointBlend(entity, partialTick);
    }

    /** Blend eased toward 1 while the flag is set and toward 0 otherwise (exp ease-out on
     *  real time), snapping once close enough. */
    private static float blend(net.minecraft.world.entity.Entity entity, int flag, int key) {
        // Both arrays start on the first query, so a newly seen entity eases in from 0 instead of
        // jumping.
        float[] b = POINT_BLEND.computeIfAbsent(key, id -> new float[]{0f});
        long[] t = POINT_TIME.computeIfAbsent(key, id -> new long[]{System.nanoTime()});
        float target = has(entity, flag) ? 1f : 0f;
        long now = System.nanoTime();
        // The step is capped at 0.1 s so a long pause (menu, lag) cannot make one frame jump too
        // far.
        float dt = Math.min(0.1f, (now - t[0]) / 1_000_000_000f);
        t[0] = now;
        // Ease-out: at 60 fps, dt is about 0.0167, so the blend covers about 15% of the remaining
        // gap per frame; dt of 0.1 s or more closes 90%.
        b[0] += (target - b[0]) * Math.min(1f, dt * 9f);
        // Without the snap the value would approach the target without ever reaching it exactly,
        // so 0 and 1 could not be tested by equality.
        if (Math.abs(target - b[0]) < 0.002f) b[0] = target;
        return b[0];
    }

    /** The player holding the given stack in either hand, or null. */
    public static Player holderOf(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // The local player is checked first because it is the likeliest holder; the scan below
        // covers other players.
        if (mc.player != null && (mc.player.getMainHandItem() == stack || mc.player.getOffhandItem() == stack))
            return mc.player;
        for (Player player : mc.level.players())
            if (player.getMainHandItem() == stack || player.getOffhandItem() == stack) return player;
        return null;
    }

    /** Whether the player holds a gauntlet or a stone-bearing Cosmi-Rod in either hand. */
    public static boolean holdsGauntlet(Player player) {
        return player.getMainHandItem().getItem() instanceof GauntletItem
                || player.getOffhandItem().getItem() instanceof GauntletItem
                || com.melmelix.ronan.CosmiRodItem.stone(player.getMainHandItem()) != null
                || com.melmelix.ronan.CosmiRodItem.stone(player.getOffhandItem()) != null;
    }

    /** Replace the entity's mirrored state; all-zero removes it. */
    public static void set(int entityId, int flags, int aux) {
        // An all-zero update counts as a removal, so an entity with no effects takes no entry.
        if (flags == 0 && aux == 0) FX.remove(entityId);
        else FX.put(entityId, new Fx(flags, aux, System.currentTimeMillis()));
        // keep the invisibility and intangibility caches in step with their flag bits
        Minecraft mc = Minecraft.getInstance();
        // The entity may not be loaded yet; then the invisibility and intangibility caches stay
        // unchanged until a later update.
        net.minecraft.world.entity.Entity entity = mc.level == null ? null : mc.level.getEntity(entityId);
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            // Bit 6 (64) is invisibility and bit 9 (512) is intangibility; these are set every
            // time, including when the entry is removed, so both are cleared on all-zero.
            com.melmelix.power.Aberration.setInvisibleClient(player.getUUID(), (flags & (1 << 6)) != 0);
            com.melmelix.power.Cognition.setIntangibleClient(player.getUUID(), (flags & (1 << 9)) != 0);
        }
    }

    public static void clear() {
        FX.clear();
        SNARED.clear();
        DUST.clear();
        copyIcon = net.minecraft.world.item.ItemStack.EMPTY;
        POINT_BLEND.clear();
        POINT_TIME.clear();
        // worldStamp is left as is; with worldTemporal false the world state reads as inactive
        // whatever the stamp says.
        worldTemporal = false; worldFrozen = false; worldRate = 1f;
    }

    public static void setWorld(float rate, boolean frozen, boolean temporal) {
        worldRate = rate; worldFrozen = frozen; worldTemporal = temporal;
        // The stamp is client-clock time, so the server must keep resending within 5 s for the
        // state to stay active.
        worldStamp = System.currentTimeMillis();
    }
    private static boolean worldFresh() {
        return worldTemporal && System.currentTimeMillis() - worldStamp < 5_000L;
    }

    /** Fresh flags for an entity (0 if never seen or stale). */
    public static int flags(net.minecraft.world.entity.Entity entity) {
        Fx fx = entity == null ? null : FX.get(entity.getId());
        // Stale entries are left in the map and only read as 0; they are replaced or removed by
        // the next set().
        return fx == null || System.currentTimeMillis() - fx.stamp > STALE_MS ? 0 : fx.flags;
    }

    /** The entity's mirrored active-Stones mask (0 = nothing active or stale). */
    public static int activeStones(net.minecraft.world.entity.Entity entity) {
        Fx fx = entity == null ? null : FX.get(entity.getId());
        return fx == null || System.currentTimeMillis() - fx.stamp > STALE_MS ? 0 : fx.aux;
    }

    public static boolean has(net.minecraft.world.entity.Entity entity, int flag) {
        // flag is a bit mask; it is true if any of its bits are set, so passing several bits tests
        // "any", not "all".
        return (flags(entity) & flag) != 0;
    }
}
