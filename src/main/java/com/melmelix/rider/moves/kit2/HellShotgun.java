package com.melmelix.rider.moves.kit2;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.Rider;
import com.melmelix.rider.chain.ChainLasso;
import com.melmelix.rider.chain.ChainRegistry;
import com.melmelix.rider.moves.RiderDamage;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.moves.RiderMove;
import com.melmelix.rider.moves.RiderMoves;
import com.melmelix.rider.moves.Soulfire;
import com.melmelix.rider.moves.kit1.SpiritUnleashed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Hellfire Shotgun move. Puts an owner-stamped gun into the offhand (or a
 * hotbar slot when the offhand item has nowhere to go), fires a pellet ring
 * plus a slug that bursts after its flight, and either holsters the gun or
 * removes it when the run ends.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HellShotgun extends RiderMove {

    /**
     * Run stages, kept in the run's stage field. DISMISS is the only stage that ends the run by
     * itself.
     */
    public static final int MANIFEST = 0, READY = 1, FIRE = 2, RELOAD = 3, DISMISS = 4;
    public static final int MANIFEST_TICKS = 6, FIRE_TICKS = 7, DISMISS_TICKS = 6;

    /** Slug travel, blocks per tick. */
    public static final double SLUG_SPEED = 4.0;

    /** The owner's identity, stamped into the item's {@code minecraft:custom_data}. */
    private static final String OWNER = "melmelix_shotgun_owner";

    /** Ammo accounting: the remaining fractional charge and the game time it was set. */
    private static final Map<UUID, double[]> AMMO = new ConcurrentHashMap<>();

    /** When an empty-gun warning was last given, so it repeats at most once a second. */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();

    /**
     * A pending slug burst. direct is the entity the slug struck, or null.
     */
    private record Burst(ServerPlayer owner, ServerLevel level, Vec3 at, long when,
                         LivingEntity direct) {}

    /**
     * Guarded by synchronizing on itself.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();

    /** The offhand item moved aside for the gun, and the slot it was moved to. */
    private record Stash(int slot, ItemStack stack) {}

    private static final Map<UUID, Stash> STASH = new ConcurrentHashMap<>();

    /**
     * Players whose gun stays out between runs. While a player has an entry here, holsterTick
     * checks them every tick.
     */
    private static final Map<UUID, ServerPlayer> HOLSTER = new ConcurrentHashMap<>();

    public HellShotgun() { super(GemAbility.HELLFIRE_SHOTGUN); }

    @Override public int cooldown() { return 0; }

    // --- the owned item ----------------------------------------------------

    public static boolean isGun(ItemStack stack) { return stack.getItem() instanceof HellShotgunItem; }

    /**
     * Null for a non-gun stack or a gun with no owner stamp. owns is then false for every player.
     */
    public static UUID owner(ItemStack stack) {
        if (!isGun(stack)) return null;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.hasUUID(OWNER) ? tag.getUUID(OWNER) : null;
    }

    public static boolean owns(Player player, ItemStack stack) {
        return player != null && player.getUUID().equals(owner(stack));
    }

    /** The gun is in the main hand. */
    public static boolean held(Player player) { return player != null && isGun(player.getMainHandItem()); }

    /** The gun is in the off hand and not in the main hand. */
    public static boolean offhand(Player player) {
        return player != null && isGun(player.getOffhandItem()) && !isGun(player.getMainHandItem());
    }

    /** The gun sits in either hand. */
    public static boolean armed(Player player) { return held(player) || offhand(player); }

    /** The gun stack from whichever hand carries it, main hand first. */
    public static ItemStack gunStack(Player player) {
        return held(player) ? player.getMainHandItem()
                : offhand(player) ? player.getOffhandItem() : ItemStack.EMPTY;
    }

    /** The arm that carries the gun. */
    public static HumanoidArm gunArm(Player player) {
        // With the gun in the offhand, the arm is the one opposite the main arm.
        return offhand(player) ? player.getMainArm().getOpposite() : player.getMainArm();
    }

    private static ItemStack make(ServerPlayer player) {
        ItemStack stack = new ItemStack(Kit2.HELLFIRE_SHOTGUN.get());
        CompoundTag tag = new CompoundTag();
        tag.putUUID(OWNER, player.getUUID());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** The stack may stay with its living, non-spectating owner while the move runs or is holstered. */
    static boolean keep(ItemStack stack, Entity holder) {
        // True only for the owner while the owner is alive, not spectating, and either running the
        // move or holstered.
        return holder instanceof ServerPlayer p && owns(p, stack) && p.isAlive() && !p.isSpectator()
                && (RiderMoves.running(p, GemAbility.HELLFIRE_SHOTGUN) || HOLSTER.containsKey(p.getUUID()));
    }

    /** The player's gun is holstered (server side only). */
    public static boolean holstered(Player p) {
        return p != null && !p.level().isClientSide && HOLSTER.containsKey(p.getUUID());
    }

    /** The player still carries their own gun - inventory or cursor. */
    static boolean carried(Player player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (owns(player, inv.getItem(i))) return true;
        }
        return owns(player, player.containerMenu.getCarried());
    }

    /**
     * Removes every gun from the player's inventory and cursor, restores the
     * stashed offhand item and clears the holster. Returns true when one of
     * the player's own guns was taken.
     */
    static boolean purge(Player player) {
        boolean had = false;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isGun(inv.getItem(i))) {
                // Every gun is removed, but only the player's own guns count toward the result.
                had |= owns(player, inv.getItem(i));
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        if (isGun(player.containerMenu.getCarried())) {
            had |= owns(player, player.containerMenu.getCarried());
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        unstash(player);
        HOLSTER.remove(player.getUUID());
        return had;
    }

    /**
     * Moves the stashed offhand item back to the offhand, but only if the
     * offhand is empty and the stash slot still holds the same stack.
     */
    private static void unstash(Player player) {
        Stash st = STASH.remove(player.getUUID());
        if (st == null || player.level().isClientSide) return;
        Inventory inv = player.getInventory();
        ItemStack there = st.slot >= 0 && st.slot < inv.items.size()
                ? inv.items.get(st.slot) : ItemStack.EMPTY;
        // The item is only restored into an empty offhand, so it never overwrites whatever the
        // player put there.
        if (player.getOffhandItem().isEmpty() && !there.isEmpty()
                && ItemStack.matches(there, st.stack)) {
            inv.items.set(st.slot, ItemStack.EMPTY);
            player.setItemSlot(EquipmentSlot.OFFHAND, there);
        }
    }

    /**
     * Main inventory slots are tried first, then hotbar slots other than the selected one. Returns
     * -1 when every candidate is full.
     */
    private static int freeSlot(Inventory inv) {
        for (int i = Inventory.getSelectionSize(); i < inv.items.size(); i++) {
            if (inv.items.get(i).isEmpty()) return i;
        }
        for (int i = 0; i < Inventory.getSelectionSize(); i++) {
            if (i != inv.selected && inv.items.get(i).isEmpty()) return i;
        }
        return -1;
    }

    // --- ammunition ----------------------------------------------------------

    public static double ammo(ServerPlayer p) {
        int max = Kit2Config.get(Kit2Config.GUN_SHOTS);
        double[] a = AMMO.get(p.getUUID());
        // A player who has never fired has a full gun.
        if (a == null) return max;
        int refill = Kit2Config.get(Kit2Config.GUN_REFILL_TICKS);
        double per = refill <= 0 ? 0 : (double) refill / max / SpiritUnleashed.gunRegen(p);
        double now = p.serverLevel().getGameTime();
        // The charge refills linearly from the value stored at the last shot. per is the number of
        // ticks for one shot: refill 60, 3 shots and regen 1 give 20. So a gun left at 1.0 at tick
        // 100 reads 2.0 at tick 120. A refill of zero or less means the gun always reads full.
        double v = per <= 0 ? max : a[0] + Math.max(0, now - a[1]) / per;
        return Math.min(max, v);
    }

    private static void spend(ServerPlayer p) {
        // The charge drops by one from its current refilled value, never below zero. The time is
        // reset so the refill counts from this shot.
        AMMO.put(p.getUUID(), new double[] { Math.max(0, ammo(p) - 1), p.serverLevel().getGameTime() });
    }

    // --- RiderMove ---------------------------------------------------------

    @Override
    public Run start(ServerPlayer p) {
        // Starting the move while holstered works as a toggle. It removes the gun and starts
        // nothing.
        if (HOLSTER.containsKey(p.getUUID())) {
            if (purge(p)) {
                RiderFx.send(p.serverLevel(), 5, p.getId(),
                        p.getEyePosition().add(p.getViewVector(1f).scale(0.6)), new Vec3(0, 0.04, 0), 1f);
                RiderFx.sound(p.serverLevel(), p.getEyePosition(), ChainRegistry.DISMISS.get(), 0.7f, 1.2f);
            }
            return null;
        }
        Inventory inv = p.getInventory();
        purge(p); // never two guns
        // Prefer the offhand: whatever it holds moves to a free slot and the
        // gun takes its place.
        ItemStack off = p.getOffhandItem();
        // -2 marks an empty offhand, so nothing needs stashing. -1 means the offhand item has
        // nowhere to go, so the gun falls back to the hotbar.
        int put = off.isEmpty() ? -2 : freeSlot(inv);
        if (put != -1) {
            if (put >= 0) { // the offhand item is stashed and restored later
                STASH.put(p.getUUID(), new Stash(put, off.copy()));
                // The stash keeps its own copy. unstash later checks the slot still matches it, so
                // an item changed or moved in the meantime is not pulled back.
                inv.items.set(put, off.copy());
            }
            p.setItemSlot(EquipmentSlot.OFFHAND, make(p));
            return started(p);
        }
        // No room for the offhand item: use the selected slot if empty, else
        // the first empty hotbar slot.
        int slot = -1;
        // With the selected slot taken, the gun goes to the first empty hotbar slot and selection
        // moves there. The client is told because it does not follow a server-side change of
        // selection.
        if (!inv.getSelected().isEmpty()) {
            for (int i = 0; i < Inventory.getSelectionSize(); i++) {
                if (inv.getItem(i).isEmpty()) { slot = i; break; }
            }
        } else {
            slot = inv.selected;
        }
        if (slot < 0) {
            refuse(p, "gun_no_room");
            return null;
        }

        inv.setItem(slot, make(p));
        if (inv.selected != slot) {
            inv.selected = slot;
            p.connection.send(new ClientboundSetCarriedItemPacket(slot));
        }
        return started(p);
    }

    private Run started(ServerPlayer p) {
        GunRun r = new GunRun(this, p);
        // data holds the whole shots left, shown on the bar.
        r.data = (int) Math.floor(ammo(p));
        RiderFx.sound(p.serverLevel(), p.getEyePosition(), Kit2.MANIFEST.get(), 0.9f, 1.0f);
        RiderFx.send(p.serverLevel(), 4, p.getId(),
                p.getEyePosition().add(p.getViewVector(1f).scale(0.6)), new Vec3(0, 0.05, 0), 1f);
        return r;
    }

    /** The click: launch a ready chain lasso, else fire the gun. */
    public static void action(ServerPlayer p) {
        // A ready lasso takes the click. The gun fires only when no lasso is launched.
        if (ChainLasso.launchReady(p) && ChainLasso.launch(p)) return;
        request(p);
    }

    /** Latches a fire request on the running gun. */
    public static void request(ServerPlayer p) {
        // Only the owner of the gun in hand can queue a shot.
        if (!armed(p) || !owns(p, gunStack(p)) || !p.isAlive() || p.isSpectator()) return;
        if (RiderMoves.running(p) instanceof GunRun r) {
            r.fire = true;
            r.fireAt = p.serverLevel().getGameTime();
        }
    }

    @Override
    public int barState(Run run) { return 1; }

    private static final class GunRun extends Run {
        boolean fire;
        /** When the fire request was made, so a stale request expires. */
        long fireAt;

        /** Fire and reload lengths, rescaled by the rider's rate on each shot. */
        int fireLen = FIRE_TICKS;
        int reloadLen = Kit2Config.get(Kit2Config.GUN_RELOAD_TICKS);

        GunRun(RiderMove move, ServerPlayer p) { super(move, p); }

        @Override
        protected boolean tick() {
            // End once the gun is no longer carried, unless already dismissing.
            if (stage != DISMISS && !carried(p)) return false;

            int shots = (int) Math.floor(ammo(p));
            // The shot count shown to the client is not changed during fire or reload. The tick
            // that finishes the reload sets it.
            if (shots != data && stage != FIRE && stage != RELOAD) {
                data = shots;
                sync();
            }
            yaw = p.getYRot();
            pitch = p.getXRot();

            // A fire request left unused for longer than one full fire-and-reload cycle is
            // dropped. This stops a click made long ago from firing later.
            if (fire && level().getGameTime() - fireAt > reloadLen + fireLen) fire = false;

            switch (stage) {
                case MANIFEST -> {
                    if (stageAge >= MANIFEST_TICKS) stage(READY);
                }
                case READY -> {
                    if (fire && armed(p)) {
                        fire = false;
                        if (ammo(p) >= 1) fire();
                        else empty();
                    }
                }
                case FIRE -> {
                    if (stageAge >= fireLen) {
                        // Reload only plays when a shell is left to load. An empty gun goes
                        // straight back to READY.
                        if (ammo(p) >= 1) {
                            stage(RELOAD);
                            RiderFx.sound(level(), p.getEyePosition(), Kit2.BREAK.get(), 0.9f, 1.0f);
                        } else stage(READY);
                    }
                }
                case RELOAD -> {
                    int len = reloadLen;
                    // Reload sound cues fall at 42% and 82% of the reload. A 20-tick reload plays
                    // them at ticks 8 and 16. The check uses ==, so the cues only play if those
                    // exact ages are reached.
                    if (stageAge == Math.round(len * 0.42f)) {
                        RiderFx.sound(level(), p.getEyePosition(), Kit2.LOAD.get(), 0.85f, 1.0f);
                    }
                    if (stageAge == Math.round(len * 0.82f)) {
                        RiderFx.sound(level(), p.getEyePosition(), Kit2.CLOSE.get(), 0.95f, 1.0f);
                    }
                    if (stageAge >= len) {
                        data = (int) Math.floor(ammo(p));
                        stage(READY);
                    }
                }
                default -> { // DISMISS
                    // The run ends once the dismiss animation has played.
                    return stageAge < DISMISS_TICKS;
                }
            }
            return true;
        }

        @Override
        protected void press() {
            if (stage == DISMISS) return;
            stage(DISMISS);
            RiderFx.sound(level(), p.getEyePosition(), ChainRegistry.DISMISS.get(), 0.7f, 1.2f);
        }

        @Override
        public boolean exclusive() { return stage == MANIFEST || stage == FIRE || stage == RELOAD; }

        @Override
        protected boolean recovering() { return true; }

        @Override
        protected void end(boolean interrupted) {
            // This move never leaves a cooldown, whichever way it ends.
            cooldown = 0;
            // A normal end with the gun still carried and the flame on holsters
            // the gun; any other end removes it.
            if (!interrupted && stage != DISMISS && carried(p) && p.isAlive()
                    && Rider.isFlameOn(p)) {
                HOLSTER.put(p.getUUID(), p);
                return;
            }
            if (purge(p) && p.isAlive()) {
                RiderFx.send(level(), 5, p.getId(),
                        p.getEyePosition().add(p.getViewVector(1f).scale(0.6)), new Vec3(0, 0.04, 0), 1f);
            }
        }

        /** Warns of an empty gun, at most once a second. */
        private void empty() {
            long now = level().getGameTime();
            Long last = TOLD.get(p.getUUID());
            // now < last covers a game clock that went backwards, so the warning is not held back
            // forever.
            if (last == null || now - last > 20 || now < last) {
                TOLD.put(p.getUUID(), now);
                RiderMove.refuse(p, "gun_empty");
                RiderFx.sound(level(), p.getEyePosition(), Kit2.CLOSE.get(), 0.5f, 1.6f);
            }
        }

        /** One shot: spend ammo, hit with the pellet ring and slug, and schedule the slug's burst. */
        private void fire() {
            ServerLevel level = level();
            spend(p);
            data = (int) Math.floor(ammo(p));
            // Fire and reload lengths scale with the rider's gun rate and reload speed.
            float rate = SpiritUnleashed.gunRate(p);
            // Fire and reload times shrink as the rate grows, never below 2 ticks. With rate 2,
            // the 7 fire ticks become round(3.5) = 4.
            fireLen = Math.max(2, Math.round(FIRE_TICKS / rate));
            reloadLen = Math.max(2, Math.round(
                    Kit2Config.get(Kit2Config.GUN_RELOAD_TICKS) / (rate * SpiritUnleashed.gunReload(p))));
            stage(FIRE);

            Vec3 eye = p.getEyePosition();
            Vec3 look = p.getViewVector(1.0f);
            Vec3 side = new Vec3(-look.z, 0, look.x);
            // Looking straight up or down makes the horizontal side vector zero, so the run's own
            // right vector is used instead.
            if (side.lengthSqr() < 1.0E-6) side = right();
            side = side.normalize();
            Vec3 up = side.cross(look).normalize();
            float hand = HellShotgun.gunArm(p) == HumanoidArm.RIGHT ? 1.0f : -1.0f;
            Vec3 muzzle = eye.add(look.scale(1.05)).add(side.scale(0.26 * hand)).add(up.scale(-0.2));

            double range = Kit2Config.get(Kit2Config.GUN_RANGE);

            // The pellet ring: damage falls off past the falloff start and is
            // summed per entity.
            Map<LivingEntity, Float> dealt = new LinkedHashMap<>();
            int pellets = Kit2Config.get(Kit2Config.GUN_PELLETS);
            float spread = (float) Math.toRadians(Kit2Config.get(Kit2Config.GUN_SPREAD));
            // Three floats per pellet, the x, y and z of where that pellet stopped, so eight
            // pellets give 24 values for the shot payload.
            float[] ends = new float[pellets * 3];
            double fs = Kit2Config.get(Kit2Config.GUN_FALLOFF_START);
            float pd = Kit2Config.f(Kit2Config.GUN_PELLET_DAMAGE);
            for (int i = 0; i < pellets; i++) {
                // Pellets sit evenly on a circle split into pellets - 1 steps, plus up to 0.4
                // radians of jitter. Pellet 0 gets angle 0 but a small radius, so it lands near
                // the centre. With one pellet the divisor is clamped to 1.
                double ang = i * (Math.PI * 2 / Math.max(1, pellets - 1)) + level.random.nextDouble() * 0.4;
                // The centre pellet strays 15% of the spread. The others stray between 55% and
                // 100% of it.
                double rad = i == 0 ? spread * 0.15 : spread * (0.55 + 0.45 * level.random.nextDouble());
                Vec3 dir = look.add(side.scale(Math.cos(ang) * Math.tan(rad)))
                        .add(up.scale(Math.sin(ang) * Math.tan(rad))).normalize();
                Hit h = trace(eye, dir, range);
                ends[i * 3] = (float) h.end.x;
                ends[i * 3 + 1] = (float) h.end.y;
                ends[i * 3 + 2] = (float) h.end.z;
                if (h.entity == null) continue;
                double d = h.end.distanceTo(eye);
                // Full damage up to the falloff start, then a linear drop to 25% at full range.
                // With falloff start 8 and range 24, a hit at 16 blocks deals 0.625 of the pellet
                // damage. The 0.1 floor keeps the division finite when the falloff start reaches
                // the range.
                float k = d <= fs ? 1f : (float) Mth.lerp(
                        Mth.clamp((d - fs) / Math.max(0.1, range - fs), 0, 1), 1.0, 0.25);
                // Several pellets hitting one entity add up, so each entity is hurt once, with the
                // total.
                dealt.merge(h.entity, pd * k, Float::sum);
            }

            // The slug hits instantly; its burst follows after the flight time.
            Hit slug = trace(eye, look, range);
            if (slug.entity != null) {
                dealt.merge(slug.entity, Kit2Config.f(Kit2Config.GUN_SLUG_DAMAGE), Float::sum);
            }

            // Apply the summed damage once per entity, with soulfire, burning and knockback.
            int fireSec = Kit2Config.get(Kit2Config.GUN_FIRE_SECONDS);
            for (var en : dealt.entrySet()) {
                LivingEntity e = en.getKey();
                RiderDamage.hurt(p, e, en.getValue(), true, GemAbility.HELLFIRE_SHOTGUN);
                Soulfire.add(e, p, 1, false);
                if (fireSec > 0) e.igniteForSeconds(fireSec);
                Vec3 kb = new Vec3(look.x, 0, look.z);
                if (kb.lengthSqr() > 1.0E-6) {
                    RiderDamage.push(e, kb.normalize().scale(0.45).add(0, 0.12, 0));
                }
            }

            // Flight time is the muzzle-to-impact distance over 4 blocks per tick, rounded up and
            // at least 1. A 10-block shot bursts 3 ticks later. The same value goes to clients so
            // the tracer and the burst line up.
            int flight = Math.max(1, (int) Math.ceil(slug.end.distanceTo(muzzle) / SLUG_SPEED));
            synchronized (BURSTS) {
                BURSTS.add(new Burst(p, level, slug.end, level.getGameTime() + flight, slug.entity));
            }

            PacketDistributor.sendToPlayersNear(level, null, muzzle.x, muzzle.y, muzzle.z, 96.0,
                    new Kit2Net.ShotPayload(p.getId(), (float) muzzle.x, (float) muzzle.y, (float) muzzle.z,
                            (float) slug.end.x, (float) slug.end.y, (float) slug.end.z, flight, ends,
                            reloadLen, fireLen));

            RiderFx.sound(level, muzzle, Kit2.BLAST.get(), 1.8f, 0.92f + level.random.nextFloat() * 0.1f);
            RiderFx.shake(level, p.position(), 10, 8, 0.7f);

            // Recoil pushes the wielder against the look direction, added to
            // the current motion and capped at the recoil maximum.
            double recoil = Kit2Config.get(Kit2Config.GUN_RECOIL);
            if (!p.isPassenger() && recoil > 0) {
                Vec3 moving = new Vec3(p.getX() - p.xo, p.getY() - p.yo, p.getZ() - p.zo);
                // A move of more than 3 blocks in one tick counts as a teleport, not motion, so it
                // does not add to the recoil.
                if (moving.lengthSqr() > 9) moving = Vec3.ZERO;
                Vec3 v = moving.add(look.scale(-recoil));
                double max = Kit2Config.get(Kit2Config.GUN_RECOIL_MAX);
                // Only the combined speed is capped, not the recoil alone, so momentum and kick
                // together never pass the maximum.
                if (v.length() > max) v = v.normalize().scale(max);
                drive(v);
            }
        }

        private record Hit(Vec3 end, LivingEntity entity) {}

        /** The nearest valid entity along the ray before any block, else the ray's end. */
        private Hit trace(Vec3 from, Vec3 dir, double range) {
            Vec3 to = from.add(dir.scale(range));
            BlockHitResult bh = level().clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            // Entities behind the first solid block are out of reach, because the ray is cut at
            // the block.
            if (bh.getType() != HitResult.Type.MISS) to = bh.getLocation();

            AABB box = new AABB(from, to).inflate(1.0);
            LivingEntity best = null;
            double bestD = Double.MAX_VALUE;
            Vec3 bestAt = null;
            for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, box,
                    e -> RiderDamage.valid(p, e))) {
                // Boxes are grown by 0.25 to make small or fast targets easier to hit. A target
                // whose box already contains the eye is hit at distance zero.
                AABB eb = e.getBoundingBox().inflate(0.25);
                Optional<Vec3> hit = eb.clip(from, to);
                if (eb.contains(from)) hit = Optional.of(from);
                if (hit.isPresent()) {
                    double d = hit.get().distanceToSqr(from);
                    if (d < bestD) {
                        bestD = d;
                        best = e;
                        bestAt = hit.get();
                    }
                }
            }
            // On a miss the end is pulled 0.05 back along the ray, so it does not sit inside the
            // block that was hit.
            return best != null ? new Hit(bestAt, best) : new Hit(to.subtract(dir.scale(0.05)), null);
        }
    }

    // --- holster and bursts ------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!HOLSTER.isEmpty()) holsterTick();

        if (BURSTS.isEmpty()) return;
        List<Burst> due;
        // The list is edited only under its lock. Due bursts are collected first and run outside
        // the lock, since a burst can cause damage events.
        synchronized (BURSTS) {
            due = new ArrayList<>();
            Iterator<Burst> it = BURSTS.iterator();
            while (it.hasNext()) {
                Burst b = it.next();
                // Bursts whose owner is gone are discarded. A burst is also silently dropped if
                // the owner has since moved to another level.
                if (b.owner.isRemoved() || b.level.getGameTime() >= b.when) {
                    it.remove();
                    if (!b.owner.isRemoved() && b.owner.level() == b.level) due.add(b);
                }
            }
        }
        for (Burst b : due) burst(b);
    }

    /**
     * Resumes the gun run for holstered players with no move running, and
     * purges the gun of any holstered player who no longer qualifies.
     */
    private static void holsterTick() {
        // Snapshot, since purging and resuming change the map.
        for (ServerPlayer p : List.copyOf(HOLSTER.values())) {
            // getPlayer(...) != p catches a stale player object left over from a respawn or a
            // relog.
            if (p.isRemoved() || !p.isAlive() || p.isSpectator()
                    || !Rider.isFlameOn(p) || !Rider.contractWorn(p)
                    || p.server.getPlayerList().getPlayer(p.getUUID()) != p
                    || !carried(p)) {
                purge(p);
                continue;
            }
            if (RiderMoves.running(p) == null) {
                RiderMove move = RiderMoves.get(GemAbility.HELLFIRE_SHOTGUN);
                if (move == null) { purge(p); continue; }
                GunRun r = new GunRun(move, p);
                r.stage(READY);
                r.data = (int) Math.floor(ammo(p));
                // The holster entry is dropped before resuming, and put back only if the resume is
                // refused. This way a player never has both a running move and a holster entry.
                HOLSTER.remove(p.getUUID());
                if (!RiderMoves.resume(p, r)) HOLSTER.put(p.getUUID(), p);
            }
        }
    }

    private static void burst(Burst b) {
        ServerLevel level = b.level;
        ServerPlayer p = b.owner;
        double r = Kit2Config.get(Kit2Config.GUN_BLAST_RADIUS);
        float dmg = Kit2Config.f(Kit2Config.GUN_BLAST_DAMAGE);
        double push = Kit2Config.get(Kit2Config.GUN_BLAST_PUSH);
        Vec3 at = b.at;

        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(r + 1), e -> RiderDamage.valid(p, e))) {
            Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
            double d = Math.max(0, Math.sqrt(e.getBoundingBox().distanceToSqr(at)));
            if (d > r) continue;
            // The slug's direct target skips the line-of-sight check.
            if (e != b.direct && level.clip(new ClipContext(at, mid,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getType() != HitResult.Type.MISS) {
                continue;
            }
            // Damage falls from full at the centre to 40% at the edge of the radius, and the push
            // falls to half. Distance is measured to the entity's box, not its centre.
            float k = (float) (1.0 - 0.6 * d / r);
            RiderDamage.hurt(p, e, dmg * k, true, GemAbility.HELLFIRE_SHOTGUN);
            Soulfire.add(e, p, 1, true);
            Vec3 away = mid.subtract(at);
            // An entity right at the burst point is thrown straight up, since there is no
            // direction to push it in.
            away = away.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : away.normalize();
            double s = push * (1.0 - 0.5 * d / r);
            RiderDamage.push(e, new Vec3(away.x * s, 0.35 + 0.25 * s, away.z * s));
        }

        RiderFx.send(level, 52, p.getId(), at, new Vec3(r, 0, 0), 1f);
        RiderFx.send(level, 1, p.getId(), at, RiderFx.AMBER, (float) r * 1.4f);
        RiderFx.sound(level, at, Kit2.EXPLODE.get(), 1.4f, 0.95f + level.random.nextFloat() * 0.1f);
        RiderFx.shake(level, at, r * 3, 6, 0.3f);
    }

    // --- events ------------------------------------------------------------

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // With the gun in hand a click never strikes: it launches a ready
        // lasso or fires instead.
        if (event.getEntity() instanceof ServerPlayer p && armed(p)) {
            // Cancelled so the click does no melee hit while the gun is out.
            event.setCanceled(true);
            action(p);
        }
    }

    /**
     * Highest priority, so the gun is gone before drops are collected.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) purge(p);
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Every gun is removed from drops, whoever owns it.
        event.getDrops().removeIf(e -> isGun(e.getItem()));
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) purge(p);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only a holstered gun is removed on a dimension change.
        if (event.getEntity() instanceof ServerPlayer p && HOLSTER.containsKey(p.getUUID())) purge(p);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // No gun survives a login.
        if (event.getEntity() instanceof ServerPlayer p) purge(p);
    }

    // The gun cannot be given to item frames, armor stands or allays.
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (isGun(event.getItemStack()) && keeper(event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isGun(event.getItemStack()) && keeper(event.getTarget())) event.setCanceled(true);
    }

    private static boolean keeper(Entity e) {
        return e instanceof ItemFrame || e instanceof ArmorStand || e instanceof Allay;
    }

    // Guns in any non-player slot of a menu are removed when it opens or closes.
    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        purgeMenu(event.getContainer(), event.getEntity());
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        purgeMenu(event.getContainer(), event.getEntity());
    }

    private static void purgeMenu(AbstractContainerMenu menu, Player player) {
        if (player.level().isClientSide) return;
        for (Slot slot : menu.slots) {
            // Slots backed by the player's own inventory are left alone. Only guns placed into
            // other containers are wiped.
            if (slot.container != player.getInventory() && isGun(slot.getItem())) {
                slot.set(ItemStack.EMPTY);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        AMMO.remove(event.getEntity().getUUID());
        TOLD.remove(event.getEntity().getUUID());
        // purge already restores the stash, so the later remove only clears anything left over.
        purge(event.getEntity());
        STASH.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        AMMO.clear();
        STASH.clear();
        HOLSTER.clear();
        synchronized (BURSTS) { BURSTS.clear(); }
    }
}
