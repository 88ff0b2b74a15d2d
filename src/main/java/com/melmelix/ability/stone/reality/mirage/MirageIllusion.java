package com.melmelix.ability.stone.reality.mirage;

import com.melmelix.ability.stone.reality.RealityFx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Tracks what a mirage cast conjured. Items carry the cast id in their custom data under
 * {@code melmelix_mirage}, entities carry it in their persistent data, and anything tagged
 * with a cast that no longer exists is removed.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MirageIllusion {

    public static final String KEY = "melmelix_mirage";

    /** Containers are swept this many blocks past the box when a cast is purged. */
    static final int PURGE_MARGIN = 48;

    /** Item entities that are real mob drops this tick; {@link #onJoin} leaves them alone. */
    private static final Set<Entity> NOT_OURS = Collections.newSetFromMap(new IdentityHashMap<>());

    private MirageIllusion() {}

    /** The cast an item was pulled from, or {@code null} if it is real. */
    public static String idOf(ItemStack stack) {
        if (stack.isEmpty()) return null;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null || !cd.contains(KEY)) return null;
        // getUnsafe(): the tag is only read here, never modified.
        String id = cd.getUnsafe().getString(KEY);
        return id.isEmpty() ? null : id;
    }

    public static boolean illusory(ItemStack stack) {
        return idOf(stack) != null;
    }

    /** True if {@code stack} is tagged with a cast that no longer exists. */
    static boolean stale(ItemStack stack) {
        String id = idOf(stack);
        return id != null && Mirage.cast(id) == null;
    }

    static void mark(ItemStack stack, String id) {
        if (stack.isEmpty() || id.equals(idOf(stack))) return;
        CustomData.update(
                DataComponents.CUSTOM_DATA,
                stack,
                tag -> tag.putString(KEY, id));
    }

    /** The cast an entity belongs to, or {@code null} if it is real. */
    static String idOf(Entity e) {
        CompoundTag tag = e.getPersistentData();
        return tag.contains(KEY, net.minecraft.nbt.Tag.TAG_STRING) ? tag.getString(KEY) : null;
    }

    /** Tags an entity as belonging to the cast {@code id}. */
    static void mark(Entity e, String id) {
        e.getPersistentData().putString(KEY, id);
    }

    static final String BOSS_KEY = "melmelix_mirage_boss";
    static final String WAS_KEY = "melmelix_mirage_was";

    /** Marks the cast's leader. */
    static void markBoss(Entity e) {
        e.getPersistentData().putBoolean(BOSS_KEY, true);
    }

    static boolean isBoss(Entity e) {
        return e != null && idOf(e) != null && e.getPersistentData().getBoolean(BOSS_KEY);
    }

    /**
     * Tags every item compound found anywhere inside {@code root}, however deep, except trade
     * costs ({@code buy}, {@code buyB}).
     */
    static void markNbt(CompoundTag root, String id) {
        walk(root, id, true, 0);
    }

    private static void walk(net.minecraft.nbt.Tag tag, String id, boolean root, int depth) {
        // Past depth 24 the rest of the tree is left untagged.
        if (depth > 24) return; // guards against pathological nesting
        if (tag instanceof CompoundTag t) {
            // An item is `{id: "...", components: {"minecraft:custom_data": {...}}}`; entities
            // also have an id but carry a Pos.
            if (!root && t.contains("id", net.minecraft.nbt.Tag.TAG_STRING)
                    && !t.contains("Pos")
                    && isItemId(t.getString("id"))) {
                CompoundTag comps = t.getCompound("components");
                CompoundTag data =
                        comps.getCompound("minecraft:custom_data");
                data.putString(KEY, id);
                comps.put(
                        "minecraft:custom_data", data);
                t.put("components", comps);
            }
            for (String k : t.getAllKeys()) {
                // Trade costs are skipped along with everything nested under them.
                if (k.equals("buy") || k.equals("buyB")) continue; // trade costs stay real
                net.minecraft.nbt.Tag child = t.get(k);
                if (child instanceof CompoundTag || child instanceof net.minecraft.nbt.ListTag) {
                    walk(child, id, false, depth + 1);
                }
            }
        } else if (tag instanceof net.minecraft.nbt.ListTag l) {
            for (net.minecraft.nbt.Tag child : l) {
                if (child instanceof CompoundTag || child instanceof net.minecraft.nbt.ListTag) {
                    walk(child, id, false, depth + 1);
                }
            }
        }
    }

    private static boolean isItemId(String s) {
        ResourceLocation rl = ResourceLocation.tryParse(s);
        return rl != null
                && BuiltInRegistries.ITEM.containsKey(rl)
                && !rl.getPath().equals("air");
    }

    /**
     * Tags {@code stack} with the cast and records the real item it replaced, so that
     * {@link #leftOf} can hand that back later.
     */
    static void markWas(ItemStack stack, String id, ItemStack was) {
        mark(stack, id);
        if (was.isEmpty() || illusory(was)) return;
        String item = BuiltInRegistries.ITEM.getKey(was.getItem()).toString();
        int n = was.getCount();
        CustomData.update(
                DataComponents.CUSTOM_DATA,
                stack,
                t -> {
                    t.putString(KEY + "_was", item);
                    t.putInt(KEY + "_was_n", n);
                });
    }

    /** What to hand back for a spent illusion. Empty unless it was marked with its real stack. */
    static ItemStack leftOf(ItemStack s) {
        CustomData cd = s.get(DataComponents.CUSTOM_DATA);
        if (cd == null || !cd.contains(KEY + "_was")) return ItemStack.EMPTY;
        CompoundTag t = cd.getUnsafe();
        ResourceLocation rl = ResourceLocation.tryParse(t.getString(KEY + "_was"));
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) return ItemStack.EMPTY;
        // A missing or zero count still gives back 1 item, and an id no longer in the registry
        // gives back nothing.
        return new ItemStack(BuiltInRegistries.ITEM.get(rl), Math.max(1, t.getInt(KEY + "_was_n")));
    }

    /** The real items inside a container item or a bundle, as copies. */
    static List<ItemStack> realInside(ItemStack s) {
        List<ItemStack> out = new ArrayList<>();
        var box = s.get(DataComponents.CONTAINER);
        if (box != null && box != ItemContainerContents.EMPTY) {
            // The container stacks are copied here because this list is handed to callers that
            // keep or give them; itemsCopy already returns copies for the bundle.
            box.nonEmptyStream().filter(i -> !illusory(i)).forEach(i -> out.add(i.copy()));
        }
        var bundle = s.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null && !bundle.isEmpty()) {
            for (ItemStack in : bundle.itemsCopy()) {
                if (!illusory(in)) out.add(in);
            }
        }
        return out;
    }

    /**
     * Returns what is safe to keep of {@code s}: if the stack itself belongs to a doomed cast,
     * the real item it replaced (or nothing); otherwise the stack itself, with doomed stacks
     * removed from its container or bundle contents.
     */
    static ItemStack clean(ItemStack s, Predicate<String> doomed) {
        return clean(s, doomed, null);
    }

    /** As {@link #clean(ItemStack, Predicate)}, but hand each illusion's true contents over. */
    static ItemStack clean(ItemStack s, Predicate<String> doomed, Consumer<ItemStack> spill) {
        if (s.isEmpty()) return s;
        String id = idOf(s);
        // A doomed stack is replaced by the real item it stood for, so its own contents are never
        // cleaned in place; the real part of them goes to spill instead.
        if (id != null && doomed.test(id)) {
            if (spill != null) realInside(s).forEach(spill);
            return leftOf(s);
        }
        var box = s.get(DataComponents.CONTAINER);
        if (box != null && box != ItemContainerContents.EMPTY) {
            boolean changed = false;
            // The slot positions are kept, with doomed stacks replaced by EMPTY, so the remaining
            // items stay in their slots.
            List<ItemStack> items = new ArrayList<>(box.stream().toList());
            for (int k = 0; k < items.size(); k++) {
                ItemStack in = items.get(k);
                String iid = idOf(in);
                if (iid != null && doomed.test(iid)) {
                    items.set(k, ItemStack.EMPTY);
                    changed = true;
                }
            }
            if (changed) s.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
        }
        var bundle = s.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null && !bundle.isEmpty()) {
            List<ItemStack> keep = new ArrayList<>();
            boolean changed = false;
            for (ItemStack in : bundle.itemsCopy()) {
                String iid = idOf(in);
                if (iid != null && doomed.test(iid)) {
                    changed = true;
                } else keep.add(in);
            }
            if (changed) s.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(keep));
        }
        return s;
    }

    /** Clean every slot of {@code c} in place. Returns how many were touched. */
    static int clean(Container c, Predicate<String> doomed) {
        return clean(c, doomed, null);
    }

    /** As {@link #clean(Container, Predicate)}, but hand each illusion's true contents over. */
    static int clean(Container c, Predicate<String> doomed, Consumer<ItemStack> spill) {
        int n = 0;
        for (int k = 0; k < c.getContainerSize(); k++) {
            ItemStack s = c.getItem(k);
            if (s.isEmpty()) continue;
            ItemStack after = clean(s, doomed, spill);
            // The stack is rewritten only when a new stack comes back. Cleaning contents in place
            // returns the same instance and is not counted as a touch.
            if (after != s) {
                c.setItem(k, after);
                n++;
            }
        }
        if (n > 0) c.setChanged();
        return n;
    }

    /**
     * Cleans everything a player holds: the inventory, the ender chest, and the cursor and slots
     * of both the inventory menu and the open menu.
     *
     * <p>The real contents of removed illusions are collected and given back at the end, not in
     * the middle of the sweep.
     */
    static void clean(ServerPlayer p, Predicate<String> doomed) {
        List<ItemStack> spilt = new ArrayList<>();
        clean(p.getInventory(), doomed, spilt::add);
        clean(p.getEnderChestInventory(), doomed, spilt::add);
        for (AbstractContainerMenu menu :
                new AbstractContainerMenu[] {p.inventoryMenu, p.containerMenu}) {
            ItemStack carried = menu.getCarried();
            ItemStack after = clean(carried, doomed, spilt::add);
            if (after != carried) menu.setCarried(after);
            for (Slot slot : menu.slots) {
                ItemStack s = slot.getItem();
                if (s.isEmpty()) continue;
                ItemStack a = clean(s, doomed, spilt::add);
                if (a != s) slot.set(a);
            }
            // Changes are broadcast for each menu; setting slots directly does not sync the client
            // by itself.
            menu.broadcastChanges();
        }
        // The spilt items are given only after every slot is cleaned, so they cannot land in a
        // slot the sweep has not yet reached and get cleaned again.
        for (ItemStack s : spilt) MirageWorld.give(p, s);
    }

    /** Matches the ids of casts that no longer exist. */
    private static Predicate<String> staleIds() {
        return id -> Mirage.cast(id) == null;
    }

    /**
     * When a cast ends, every illusion it made ends with it: on all players, on the entities of
     * every level, and in the loaded containers around the box.
     */
    static void purge(MirageCast cast) {
        String id = cast.tag;
        Predicate<String> doomed = id::equals;
        for (ServerPlayer p : cast.level.getServer().getPlayerList().getPlayers()) {
            clean(p, doomed);
        }
        // Entities of every level: the cast's own are discarded, others are cleaned.
        for (ServerLevel level : cast.level.getServer().getAllLevels()) {
            List<Entity> drop = new ArrayList<>();
            List<Runnable> later = new ArrayList<>();
            for (Entity e : level.getAllEntities()) {
                // Players are skipped because clean(ServerPlayer) has already handled them above.
                if (e == null || e instanceof Player) continue;
                if (id.equals(idOf(e))) {
                    drop.add(e);
                    continue;
                }
                cleanEntity(e, doomed, drop, later);
            }
            // Discards and drops wait until the entity iteration has ended, because changing a
            // level's entities while iterating them is not safe.
            for (Entity e : drop) e.discard();
            later.forEach(Runnable::run);
        }
        // Block entities in loaded chunks near the box; `getChunkNow` loads nothing.
        ServerLevel level = cast.level;
        // A chunk coordinate is the block coordinate shifted right by 4. For example, a box at
        // minX 100 with the 48-block margin gives (100-48)>>4 = 3.
        int x0 = (cast.geo.minX - PURGE_MARGIN) >> 4;
        int x1 = (cast.geo.maxX + PURGE_MARGIN) >> 4;
        int z0 = (cast.geo.minZ - PURGE_MARGIN) >> 4;
        int z1 = (cast.geo.maxZ + PURGE_MARGIN) >> 4;
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                // The block entity map is copied first, because cleaning may cause changes to it
                // while it is being iterated.
                for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
                    if (be instanceof Container c) clean(c, doomed);
                }
            }
        }
    }

    private static void cleanEntity(
            Entity e, Predicate<String> doomed, List<Entity> drop, List<Runnable> later) {
        // Real contents of a removed item are dropped where the entity stood, after the
        // entity loop has finished.
        if (e instanceof ItemEntity ie) {
            ItemStack s = ie.getItem();
            List<ItemStack> spilt = new ArrayList<>();
            ItemStack after = clean(s, doomed, spilt::add);
            if (after != s) {
                // An item entity that has nothing left to hold is discarded along with the cast's
                // own entities.
                if (after.isEmpty()) drop.add(e);
                else ie.setItem(after);
            }
            Vec3 at = e.position();
            ServerLevel lv = (ServerLevel) e.level();
            for (ItemStack in : spilt) {
                later.add(
                        () -> {
                            MirageWorld.dropAt(lv, at, in);
                        });
            }
            return;
        }
        if (e instanceof ItemFrame f) {
            ItemStack s = f.getItem();
            ItemStack after = s.isEmpty() ? s : clean(s, doomed);
            if (after != s) f.setItem(after);
        }
        if (e instanceof LivingEntity le) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack s = le.getItemBySlot(slot);
                ItemStack after = s.isEmpty() ? s : clean(s, doomed);
                if (after != s) le.setItemSlot(slot, after);
            }
        }
        if (e instanceof net.minecraft.world.entity.npc.InventoryCarrier ic) {
            clean(ic.getInventory(), doomed);
        }
        if (e instanceof Container c) clean(c, doomed);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getEntity() instanceof Player) return;

        Entity e = event.getEntity();
        String mark = idOf(e);
        if (mark != null) {
            // One of ours: it may join only while its cast is alive in this level.
            MirageCast cast = Mirage.cast(mark);
            // A tagged entity is refused once its cast has gone or lives in another level, which
            // also stops one from being reloaded from disk after its cast ended.
            if (cast == null || cast.level != level) {
                event.setCanceled(true);
            } else {
                cast.adopt(e);
            }
            return;
        }

        if (e instanceof ItemEntity ie) {
            ItemStack s = ie.getItem();
            String id = idOf(s);
            if (id != null) {
                MirageCast cast = Mirage.cast(id);
                if (cast == null
                        || cast.level != level
                        || !cast.inBox(ie.getX(), ie.getY(), ie.getZ(), 1.5)) {
                    event.setCanceled(true);
                }
                return;
            }
            // Only freshly spawned drops without an owner are considered.
            if (event.loadedFromDisk() || ie.getOwner() != null) return;
            // Real mob drops recorded this tick.
            if (NOT_OURS.contains(ie)) return;
            // Drops from breaking a cast block are suppressed.
            if (!BREAKING.isEmpty() && near(BREAKING, level, ie.position(), 1.6)) {
                event.setCanceled(true);
                return;
            }
            // Drops from using a cast block or creature belong to the cast.
            if (!USING.isEmpty() && near(USING, level, ie.position(), 2.0)) {
                for (MirageCast cast : Mirage.casts(level)) {
                    if (cast.inBox(ie.getX(), ie.getY(), ie.getZ(), 1.0)) {
                        mark(s, cast.tag);
                        return;
                    }
                }
            }
            for (MirageCast cast : Mirage.casts(level)) {
                if (cast.inBox(ie.getX(), ie.getY(), ie.getZ(), 0.0) && cast.nearCreature(ie.position(), 1.6)) {
                    mark(s, cast.tag);
                    return;
                }
            }
            return;
        }

        // Experience from breaking a cast block is suppressed.
        if (e instanceof net.minecraft.world.entity.ExperienceOrb xp) {
            if (event.loadedFromDisk()) return;
            if (!BREAKING.isEmpty() && near(BREAKING, level, xp.position(), 1.6)) {
                event.setCanceled(true);
            }
            return;
        }

        // A block falling from a cast into air stays part of the cast.
        if (e instanceof FallingBlockEntity fb) {
            if (event.loadedFromDisk()) return;
            BlockPos at = fb.blockPosition();
            MirageCast cast = Mirage.castAt(level, at);
            if (cast == null) return;
            LevelChunk chunk =
                    level.getChunkSource().getChunkNow(at.getX() >> 4, at.getZ() >> 4);
            // Only a block landing in air inside the cast is turned into a cast block; anywhere
            // else it falls as a real entity.
            if (chunk == null || !chunk.getBlockState(at).isAir()) return;
            event.setCanceled(true);
            MirageWorld.put(level, chunk, at, fb.getBlockState(), null);
            return;
        }

        // A creature spawning on a cast's ground or next to its creatures belongs to the cast.
        if (e instanceof LivingEntity && !event.loadedFromDisk()) {
            for (MirageCast cast : Mirage.casts(level)) {
                if (cast.inBox(e.getX(), e.getY(), e.getZ(), 0.0)
                        && (cast.columnOn(Mth.floor(e.getX()), Mth.floor(e.getZ()))
                                || cast.nearCreature(e.position(), 2.5))) {
                    mark(e, cast.tag);
                    cast.adopt(e);
                    return;
                }
            }
            return;
        }

        // Knowhere entities spawning on a cast's ground belong to the cast.
        if (e.getClass().getName().startsWith("com.melmelix.knowhere.")) {
            if (event.loadedFromDisk()) return;
            for (MirageCast cast : Mirage.casts(level)) {
                if (cast.inBox(e.getX(), e.getY(), e.getZ(), 0.0)
                        && cast.columnOn(Mth.floor(e.getX()), Mth.floor(e.getZ()))) {
                    mark(e, cast.tag);
                    cast.adopt(e);
                    return;
                }
            }
        }
    }

    // --- Death ---------------------------------------------------------------------------

    /** A cast's entity never runs the death logic; its health is just set to zero. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide || e instanceof Player) return;
        if (idOf(e) != null) {
            // Cancelling the death skips drops and any death triggers; zero health still lets the
            // entity die out.
            event.setCanceled(true);
            if (e.getHealth() > 0) e.setHealth(0);
        }
    }

    /** A cast's boss does not hurt players the cast spares. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer target)) return;
        Entity by = event.getSource().getEntity();
        Entity direct = event.getSource().getDirectEntity();
        // The direct entity is checked too, for projectiles, but only when it is not the same
        // entity as the causing one.
        if ((by != null && isBoss(by) && Mirage.spares(by, target))
                || (direct != null
                        && direct != by
                        && isBoss(direct)
                        && Mirage.spares(direct, target))) event.setCanceled(true);
    }

    /** A cast's entities do not grief. */
    @SubscribeEvent
    public static void onGrief(EntityMobGriefingEvent event) {
        Entity e = event.getEntity();
        if (e == null || e.level().isClientSide) return;
        if (idOf(e) != null) event.setCanGrief(false);
    }

    // --- Spent illusions ---------------------------------------------------------------

    /** Starting to eat or drink an illusory item makes it poof instead. */
    @SubscribeEvent
    public static void onUseStart(LivingEntityUseItemEvent.Start event) {
        ItemStack s = event.getItem();
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!illusory(s)) return;
        if (!consumable(s)) return;
        event.setCanceled(true);
        poof(p, s);
    }

    /** Whether using the item would consume it. */
    static boolean consumable(ItemStack s) {
        UseAnim anim = s.getUseAnimation();
        Item it = s.getItem();
        return s.has(DataComponents.FOOD)
                || anim == UseAnim.EAT
                || anim == UseAnim.DRINK
                || it instanceof net.minecraft.world.item.PotionItem
                || it instanceof net.minecraft.world.item.ExperienceBottleItem
                || it instanceof net.minecraft.world.item.EnderpearlItem
                || it instanceof net.minecraft.world.item.EnderEyeItem
                || it instanceof net.minecraft.world.item.FireworkRocketItem;
    }

    /** Removes the illusory stack, gives back what it replaced, and shows a poof. */
    static void poof(ServerPlayer p, ItemStack s) {
        ItemStack left = leftOf(s);
        // The hand is found by identity with the stack, so a matching copy in the off hand does
        // not count.
        InteractionHand hand =
                p.getItemInHand(InteractionHand.OFF_HAND) == s
                        ? InteractionHand.OFF_HAND
                        : InteractionHand.MAIN_HAND;
        // The count is set to zero rather than the slot emptied, so the stack is spent wherever it
        // is held.
        s.setCount(0);
        // The real item goes back into the hand only when that hand is now empty; otherwise it is
        // given.
        if (p.getItemInHand(hand).isEmpty()) p.setItemInHand(hand, left);
        else MirageWorld.give(p, left);
        ServerLevel level = p.serverLevel();
        Vec3 at = p.getEyePosition().add(p.getLookAngle().scale(0.5)).add(0, -0.3, 0);
        level.sendParticles(ParticleTypes.POOF, at.x, at.y, at.z, 6, 0.1, 0.1, 0.1, 0.02);
        level.sendParticles(
                new net.minecraft.core.particles.DustParticleOptions(RealityFx.RED, 0.7f),
                at.x,
                at.y,
                at.z,
                4,
                0.15,
                0.15,
                0.15,
                0.0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.5f, 1.8f);
        p.inventoryMenu.broadcastChanges();
        tell(p);
    }

    // --- Spawners ----------------------------------------------------------------------

    /** Mobs from spawners in or near a cast belong to it. */
    @SubscribeEvent
    public static void onFinalizeSpawn(
            net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        MobSpawnType type = event.getSpawnType();
        if (type != MobSpawnType.SPAWNER && type != MobSpawnType.TRIAL_SPAWNER) return;
        BlockPos at = BlockPos.containing(event.getX(), event.getY(), event.getZ());
        for (MirageCast cast : Mirage.casts(level)) {
            // Spawner mobs within 6 blocks of a box are claimed by that cast.
            if (cast.inBox(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 6)) {
                mark(event.getEntity(), cast.tag);
                return;
            }
        }
    }

    /** A cast's entities drop nothing. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDropsFirst(LivingDropsEvent event) {
        if (idOf(event.getEntity()) != null && !event.getEntity().level().isClientSide) {
            event.setCanceled(true);
        }
    }

    /** Records this tick's real mob drops so that {@link #onJoin} does not claim them. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDropsLast(LivingDropsEvent event) {
        // LOWEST runs after onDropsFirst, so the drops of a cast's entities, which are cancelled,
        // are never recorded.
        if (!event.getEntity().level().isClientSide && !event.isCanceled()) {
            NOT_OURS.addAll(event.getDrops());
        }
    }

    /** A cast's entities drop no experience. */
    @SubscribeEvent
    public static void onExperience(
            net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent event) {
        if (idOf(event.getEntity()) != null) event.setCanceled(true);
    }

    /** A trade with a cast's villager is refunded by the cast. */
    @SubscribeEvent
    public static void onTrade(
            net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent event) {
        String id = idOf(event.getAbstractVillager());
        MirageCast cast = id == null ? null : Mirage.cast(id);
        if (cast == null) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        cast.refund(p, event.getMerchantOffer().getCostA().copy(), event.getMerchantOffer().getCostB().copy());
    }

    // --- Breaking ----------------------------------------------------------------------

    /** A cast block drops nothing, unless it is a block a player deposited there. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBlockDrops(BlockDropsEvent event) {
        ServerLevel level = event.getLevel();
        MirageCast cast = Mirage.castAt(level, event.getPos());
        if (cast == null) return;
        int cell = cast.appliedCell(event.getPos());
        // A deposited real block drops normally, and takeDeposit is expected to use up the deposit
        // as it does so.
        if (cast.takeDeposit(cell, event.getState())) return;
        event.getDrops().clear();
        event.setDroppedExperience(0);
        event.setCanceled(true);
        cast.broke(event.getPos());
    }

    /** Where a break or a use happened during the current tick. */
    private record Spot(ServerLevel level, Vec3 at) {}

    private static final List<Spot> BREAKING = new ArrayList<>();
    private static final List<Spot> USING = new ArrayList<>();

    private static boolean near(List<Spot> spots, ServerLevel level, Vec3 p, double r) {
        for (Spot s : spots) {
            if (s.level() == level && s.at().distanceToSqr(p) <= r * r) return true;
        }
        return false;
    }

    /**
     * A player breaking a cast block that was not deposited: the real contents of a container
     * there are given to the player, illusory ones are dropped, and the cast records the break.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Placed at LOW priority so a break another handler cancelled is ignored.
        if (event.isCanceled()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;
        BlockPos pos = event.getPos();
        MirageCast cast = Mirage.castAt(level, pos);
        if (cast == null) return;
        // A deposited block is real and breaks normally.
        if (cast.deposited(cast.appliedCell(pos), event.getState())) return;
        if (event.getState().hasBlockEntity()
                && level.getBlockEntity(pos) instanceof Container c) {
            for (int k = 0; k < c.getContainerSize(); k++) {
                ItemStack s = c.getItem(k);
                if (s.isEmpty()) continue;
                // Every slot is emptied first. Illusory items then vanish, and real ones go to the
                // breaker, not to the drops.
                c.setItem(k, ItemStack.EMPTY);
                if (!illusory(s)) {
                    MirageWorld.give(p, s);
                }
            }
            c.setChanged();
        }
        // The break spot is recorded so the item and experience entities it spawns this tick are
        // suppressed in onJoin.
        BREAKING.add(new Spot(level, Vec3.atCenterOf(pos)));
        cast.broke(pos);
    }

    // --- Explosions --------------------------------------------------------------------

    /**
     * Cast blocks hit by an explosion are taken out of the blast and vanished by their cast. A
     * blast centred inside a cast breaks no real blocks.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (Mirage.casts(level).isEmpty()) return;
        Vec3 c = event.getExplosion().center();
        MirageCast inside = Mirage.castAt(level, BlockPos.containing(c));
        List<BlockPos> list = event.getAffectedBlocks();
        List<BlockPos> vanish = new ArrayList<>();
        list.removeIf(
                p -> {
                    MirageCast cast = Mirage.castAt(level, p);
                    if (cast != null) {
                        vanish.add(p);
                        return true;
                    }
                    // Inside a cast's blast every block is removed from the list; outside one,
                    // only the cast's blocks are.
                    return inside != null;
                });
        vanish.forEach(
                p -> {
                    // The cast is looked up again, after the list has been edited, before each
                    // block is vanished.
                    MirageCast cast = Mirage.castAt(level, p);
                    if (cast != null) cast.vanish(p);
                });
    }

    // --- Pistons -----------------------------------------------------------------------

    /** Pistons may not move blocks into or out of a cast, only within one. */
    @SubscribeEvent
    public static void onPiston(net.neoforged.neoforge.event.level.PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (Mirage.casts(level).isEmpty()) return;
        BlockPos pos = event.getPos();
        MirageCast home = Mirage.castAt(level, pos);
        // 14 steps cover the cells a piston can reach, so any cast cell in the push path is
        // checked.
        for (int i = 1; i <= 14; i++) {
            BlockPos p = pos.relative(event.getDirection(), i);
            MirageCast cast = Mirage.castAt(level, p);
            if (cast != null) {
                // Allowed only when the piston is in the same cast and the far end stays in it.
                BlockPos end = pos.relative(event.getDirection(), 14);
                // The far end at 14 steps must also lie in the same cast's box.
                if (home == cast
                        && cast.inBox(end.getX() + .5, end.getY() + .5, end.getZ() + .5, 0))
                    continue;
                event.setCanceled(true);
                return;
            }
        }
        // A piston inside a cast may not push out of it.
        if (home != null) {
            BlockPos end = pos.relative(event.getDirection(), 14);
            if (!home.inBox(end.getX() + .5, end.getY() + .5, end.getZ() + .5, 0))
                event.setCanceled(true);
        }
    }

    /** Fluid flowing out of a cast does not change the blocks outside it. */
    @SubscribeEvent
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (Mirage.casts(level).isEmpty()) return;
        if (Mirage.castAt(level, event.getLiquidPos()) != null
                && Mirage.castAt(level, event.getPos()) == null)
            event.setNewState(event.getOriginalState());
    }

    // --- Placing -----------------------------------------------------------------------

    /**
     * An illusory block may only be placed inside its own cast. A real block placed in a cast
     * is deposited there.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockState placed = event.getPlacedBlock();
        String id = null;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            // A held illusory block item of the same block means the placement came from an
            // illusion; when both hands qualify, the last hand checked wins.
            if (held.getItem() instanceof BlockItem bi
                    && bi.getBlock() == placed.getBlock()
                    && illusory(held)) id = idOf(held);
        }
        MirageCast cast = Mirage.castAt(level, event.getPos());
        if (id != null) {
            if (cast == null || !cast.tag.equals(id)) {
                event.setCanceled(true);
                tell(player);
            }
            return;
        }
        // A real placement is deposited only if no other handler cancelled it.
        if (cast != null && !event.isCanceled()) {
            cast.deposit(cast.appliedCell(event.getPos()), placed, player);
        }
    }

    /**
     * Whether an illusory item must not be used here. One whose cast is gone is deleted; spawn
     * eggs are always refused; others work only inside their own cast.
     */
    private static boolean refuse(ServerPlayer player, ItemStack held) {
        String id = idOf(held);
        if (id == null) return false;
        MirageCast cast = Mirage.cast(id);
        if (cast == null) {
            // An illusion whose cast is gone is spent right away.
            held.setCount(0);
            return true;
        }
        if (held.getItem() instanceof SpawnEggItem) return true;
        if (cast.level == player.level()
                && cast.inBox(player.getX(), player.getY(), player.getZ(), 1.0)) return false;
        tell(player);
        return true;
    }

    /** Tells the player the item is an illusion, at most once every 60 ticks. */
    private static void tell(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        Long last = TOLD.get(player.getUUID());
        // For example, after a message at tick 1000, the next comes at tick 1061 at the earliest.
        if (last == null || now - last > 60) {
            TOLD.put(player.getUUID(), now);
            player.displayClientMessage(
                    Component.translatable("message.melmelix.mirage.illusory")
                            .withStyle(ChatFormatting.GRAY),
                    true);
        }
    }

    private static final Map<UUID, Long> BOUND = new HashMap<>();
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    /** Illusory items are refused where they may not be used; instant consumables poof. */
    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        ItemStack held = event.getItemStack();
        if (refuse(p, held)) {
            event.setCanceled(true);
        } else if (illusory(held) && consumable(held) && held.getUseDuration(p) <= 0) {
            event.setCanceled(true);
            poof(p, held);
        }
    }

    /** Catches fished on a cast's ground belong to the cast. */
    @SubscribeEvent
    public static void onFished(net.neoforged.neoforge.event.entity.player.ItemFishedEvent event) {
        Entity hook = event.getHookEntity();
        if (hook == null || !(hook.level() instanceof ServerLevel level)) return;
        for (MirageCast cast : Mirage.casts(level)) {
            if (cast.inBox(hook.getX(), hook.getY(), hook.getZ(), 0.5)
                    && cast.columnOn(Mth.floor(hook.getX()), Mth.floor(hook.getZ()))) {
                for (ItemStack s : event.getDrops()) mark(s, cast.tag);
                return;
            }
        }
    }

    /** Using a cast block is recorded, and the player's inventory is watched for its yield. */
    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Only the item use is blocked; the block itself still responds to the click.
        if (refuse(p, event.getItemStack())) event.setUseItem(TriState.FALSE);
        MirageCast cast = Mirage.castAt(p.serverLevel(), event.getPos());
        if (cast != null) {
            BOUND.put(p.getUUID(), p.serverLevel().getGameTime());
            cast.opened(cast.appliedCell(event.getPos()), p);
            USING.add(new Spot(p.serverLevel(), Vec3.atCenterOf(event.getPos())));
            watch(p, cast);
        }
    }

    /** Using a cast's entity is recorded, and the player's inventory is watched for its yield. */
    @SubscribeEvent
    public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (refuse(p, event.getItemStack())) {
            event.setCanceled(true);
            return;
        }
        String id = idOf(event.getTarget());
        // For an untagged target id is null, and it is passed to Mirage.cast as it stands.
        MirageCast cast = Mirage.cast(id);
        if (cast != null) {
            BOUND.put(p.getUUID(), p.serverLevel().getGameTime());
            USING.add(new Spot(p.serverLevel(), event.getTarget().position()));
            watch(p, cast);
        }
    }

    /** Whether the item is a filled container such as a bucket, bottle or bowl. */
    static boolean filled(ItemStack s) {
        Item it = s.getItem();
        return it instanceof net.minecraft.world.item.BucketItem
                || it instanceof net.minecraft.world.item.MilkBucketItem
                || it instanceof net.minecraft.world.item.SolidBucketItem
                || s.is(net.minecraft.world.item.Items.POTION)
                || s.is(net.minecraft.world.item.Items.HONEY_BOTTLE)
                || s.is(net.minecraft.world.item.Items.MUSHROOM_STEW)
                || s.is(net.minecraft.world.item.Items.SUSPICIOUS_STEW);
    }

    private static final Set<UUID> WATCHED = new HashSet<>();

    /**
     * Snapshots the inventory and, on the next server tick, tags what the interaction put into
     * it as belonging to the cast, recording what each new item replaced.
     */
    private static void watch(ServerPlayer p, MirageCast cast) {
        // WATCHED keeps a second use in the same tick from taking a second snapshot; the first
        // snapshot runs to completion and then frees the player.
        if (!WATCHED.add(p.getUUID())) return;
        Inventory inv = p.getInventory();
        ItemStack[] before = new ItemStack[inv.getContainerSize()];
        for (int k = 0; k < before.length; k++) before[k] = inv.getItem(k).copy();
        net.minecraft.server.MinecraftServer server = p.server;
        // The TickTask carries the current tick count, so it runs on the next pass of the server's
        // task queue, after the interaction has changed the inventory.
        server.tell(
                new net.minecraft.server.TickTask(
                        server.getTickCount(),
                        () -> {
                            WATCHED.remove(p.getUUID());
                            // Nothing is tagged if the player has left or the cast ended before
                            // the task ran; WATCHED is still cleared first either way.
                            if (p.isRemoved() || Mirage.cast(cast.tag) == null) return;
                            List<ItemStack> split = new ArrayList<>();
                            // The inventory size can differ between the snapshot and the task, so
                            // only the slots present in both are compared.
                            int n = Math.min(before.length, inv.getContainerSize());
                            // The first stack that shrank: what was spent on this use.
                            ItemStack spent = ItemStack.EMPTY;
                            for (int j = 0; j < n; j++) {
                                ItemStack b = before[j];
                                ItemStack a = inv.getItem(j);
                                // A slot is ignored when it was empty before, or now holds a
                                // different item, since neither can have shrunk in place. A slot
                                // that is now empty counts as fully spent.
                                if (b.isEmpty() || (!a.isEmpty() && !ItemStack.isSameItemSameComponents(a, b)))
                                    continue;
                                // Only the first shrinking slot counts as spent. For example, 5
                                // wheat before and 3 after gives a spent stack of 2 wheat.
                                if (a.getCount() < b.getCount() && spent.isEmpty())
                                    spent = b.copyWithCount(b.getCount() - a.getCount());
                            }
                            for (int j = 0; j < n; j++) {
                                ItemStack b = before[j];
                                ItemStack a = inv.getItem(j);
                                if (a.isEmpty() || illusory(a)) continue;
                                // An unchanged item or a newly filled slot is tagged only when it
                                // is a filled container, so ordinary pickups in the same tick stay
                                // real.
                                if (b.isEmpty() || ItemStack.isSameItemSameComponents(a, b)) {
                                    if (!filled(a)) continue;
                                    if (b.isEmpty()) {
                                        markWas(a, cast.tag, spent);
                                        // spent is cleared once it has been attached, so the same
                                        // real stack is never recorded as replaced by two new
                                        // items.
                                        spent = ItemStack.EMPTY;
                                    } else if (a.getCount() > b.getCount()) {
                                        // Split the newly filled part off and leave the rest real.
                                        ItemStack extra = a.split(a.getCount() - b.getCount());
                                        markWas(extra, cast.tag, spent);
                                        spent = ItemStack.EMPTY;
                                        split.add(extra);
                                    }
                                } else {
                                    // A slot replaced: tag the new item with what it replaced,
                                    // unless it is just what a spent illusion handed back.
                                    if (illusory(b)
                                            && a.is(leftOf(b).getItem())
                                            && !leftOf(b).isEmpty()) continue;
                                    // The recorded stack is capped at the new count. For example,
                                    // 16 stone replaced by 1 illusory item records 1 stone.
                                    markWas(a, cast.tag, b.copyWithCount(Math.min(b.getCount(), a.getCount())));
                                }
                            }
                            // The split stacks are given only after both loops have finished, so
                            // giving cannot shift the slots still being compared.
                            for (ItemStack s : split) MirageWorld.give(p, s);
                            inv.setChanged();
                            p.inventoryMenu.broadcastChanges();
                        }));
    }

    /** Illusory items are refused on entity interactions too. */
    @SubscribeEvent
    public static void onUseEntityAt(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (refuse(p, event.getItemStack())) event.setCanceled(true);
    }

    /** Crafting with an illusory ingredient makes an illusory result. */
    @SubscribeEvent
    public static void onCrafted(net.neoforged.neoforge.event.entity.player.PlayerEvent.ItemCraftedEvent event) {
        Container grid = event.getInventory();
        for (int k = 0; k < grid.getContainerSize(); k++) {
            String id = idOf(grid.getItem(k));
            if (id != null) {
                mark(event.getCrafting(), id);
                return;
            }
        }
    }

    /** The output of an anvil is tagged if either of the inputs is. */
    @SubscribeEvent
    public static void onAnvil(net.neoforged.neoforge.event.entity.player.AnvilRepairEvent event) {
        String id = idOf(event.getLeft());
        if (id == null) id = idOf(event.getRight());
        if (id != null) mark(event.getOutput(), id);
    }

    /** Brewing does not run with an illusory item in the stand. */
    @SubscribeEvent
    public static void onBrew(
            net.neoforged.neoforge.event.brewing.PotionBrewEvent.Pre event) {
        for (int k = 0; k < event.getLength(); k++) {
            if (illusory(event.getItem(k))) {
                event.setCanceled(true);
                return;
            }
        }
    }

    /**
     * Watches a menu's non-inventory slots.
     *
     * <ul>
     *   <li>In a crafting menu, an illusory item placed in an input slot poofs.
     *   <li>In a menu not opened on a cast, an illusory item is taken back out and returned to
     *       the player, unless its cast is gone.
     *   <li>In a cast's menu, a real item appearing in an output slot is tagged with the cast.
     * </ul>
     */
    private static final class Guard implements ContainerListener {

        private final ServerPlayer player;
        private final boolean mirage;
        private final String merchant;
        private final boolean crafter;
        boolean primed;
        private boolean busy;

        Guard(ServerPlayer player, boolean mirage, String merchant) {
            this.player = player;
            this.mirage = mirage;
            this.merchant = merchant;
            crafter = false;
        }

        Guard(ServerPlayer player, boolean mirage, String merchant, boolean crafter) {
            this.player = player;
            this.mirage = mirage;
            this.merchant = merchant;
            this.crafter = crafter;
        }

        @Override
        public void slotChanged(AbstractContainerMenu menu, int index, ItemStack copy) {
            if (busy || copy.isEmpty() || index < 0 || index >= menu.slots.size()) return;
            Slot slot = menu.getSlot(index);
            // The player's own inventory slots are left alone.
            if (slot.container instanceof Inventory) return;
            ItemStack real = slot.getItem();
            // The busy flag stops re-entry: slot.set below fires slotChanged again on this same
            // listener, and without the flag the guard would act on its own change.
            busy = true;
            try {
                // primed is set only after addSlotListener returns, so the initial sync that
                // addSlotListener sends does not poof illusions already sitting in a cast's
                // crafting menu; a menu that is not the cast's poofs them at once.
                if (crafter && (primed || !mirage) && illusory(real) && slot.mayPlace(real)) {
                    slot.set(ItemStack.EMPTY);
                    poofFx(player);
                    tell(player);
                } else if (!mirage) {
                    if (illusory(real)) {
                        ItemStack back = real.copy();
                        slot.set(ItemStack.EMPTY);
                        // A copy is taken before the slot is emptied, because the stack returned
                        // by getItem may be the very instance that set(EMPTY) replaces; a stale
                        // copy is dropped rather than handed back.
                        if (!stale(back)) MirageWorld.give(player, back);
                        tell(player);
                    }
                } else if (!illusory(real) && !slot.mayPlace(real)) {
                    // A trader's menu uses the trader's cast; any other cast menu takes the id of
                    // the first illusory input it holds, and an output with no illusory input
                    // stays untagged.
                    String id = merchant != null ? merchant : inputId(menu);
                    if (id != null) mark(real, id);
                }
            } finally {
                busy = false;
            }
        }

        @Override
        public void dataChanged(AbstractContainerMenu menu, int index, int value) {}

        /** Menus that turn inputs into a result. */
        static boolean crafts(AbstractContainerMenu menu) {
            return menu instanceof net.minecraft.world.inventory.CraftingMenu
                    || menu instanceof net.minecraft.world.inventory.InventoryMenu
                    || menu
                            instanceof net.minecraft.world.inventory.ItemCombinerMenu
                    || menu
                            instanceof net.minecraft.world.inventory.StonecutterMenu
                    || menu
                            instanceof net.minecraft.world.inventory.GrindstoneMenu
                    || menu instanceof net.minecraft.world.inventory.LoomMenu
                    || menu
                            instanceof net.minecraft.world.inventory.CartographyTableMenu
                    || menu
                            instanceof
                            net.minecraft.world.inventory.AbstractFurnaceMenu
                    || menu
                            instanceof
                            net.minecraft.world.inventory.BrewingStandMenu
                    || menu
                            instanceof
                            net.minecraft.world.inventory.EnchantmentMenu
                    || menu instanceof net.minecraft.world.inventory.BeaconMenu
                    || menu
                            instanceof net.minecraft.world.inventory.CrafterMenu;
        }

        private static String inputId(AbstractContainerMenu menu) {
            for (Slot s : menu.slots) {
                if (s.container instanceof Inventory) continue;
                String id = idOf(s.getItem());
                if (id != null) return id;
            }
            return null;
        }
    }

    /**
     * Cleans stale illusions out of an opened menu and guards it. The menu counts as the cast's
     * when it belongs to a cast's trader or was opened right after using a cast block.
     */
    @SubscribeEvent
    public static void onOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        AbstractContainerMenu menu = event.getContainer();
        Predicate<String> doomed = staleIds();
        for (Slot slot : menu.slots) {
            ItemStack s = slot.getItem();
            ItemStack after = s.isEmpty() ? s : clean(s, doomed);
            if (after != s) slot.set(after);
        }
        // The inventory menu is already guarded once per player in onPlayerJoin, so it gets no
        // second listener here.
        if (menu instanceof InventoryMenu) return;
        Long bound = BOUND.remove(p.getUUID());
        String merchant = menu instanceof MerchantMenu ? mirageTrader(p) : null;
        // The menu counts as the cast's only if it opens within one tick of using a cast block;
        // BOUND is removed here, so a single use binds at most one menu.
        boolean mirage = merchant != null || (bound != null && p.serverLevel().getGameTime() - bound <= 1);
        Guard guard = new Guard(p, mirage, merchant, Guard.crafts(menu));
        menu.addSlotListener(guard);
        guard.primed = true;
    }

    /** Inventory menus that already carry a guard; weakly held. */
    private static final java.util.Set<AbstractContainerMenu> GUARDED =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());

    /** Guards each player's own inventory menu once. */
    @SubscribeEvent
    public static void onPlayerJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // GUARDED holds menus weakly, so a player's re-join adds no second listener while a
        // replaced menu can still be collected.
        if (GUARDED.add(p.inventoryMenu)) {
            Guard guard = new Guard(p, false, null, true);
            p.inventoryMenu.addSlotListener(guard);
            guard.primed = true;
        }
    }

    /** A small poof shown to the player alone. */
    static void poofFx(ServerPlayer p) {
        Vec3 at = p.getEyePosition().add(p.getLookAngle().scale(0.6));
        p.serverLevel()
                .sendParticles(p, ParticleTypes.POOF, false, at.x, at.y, at.z, 4, 0.08, 0.08, 0.08, 0.01);
        p.playNotifySound(SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.4f, 1.9f);
    }

    /** The cast whose villager is trading with the player, or {@code null}. */
    private static String mirageTrader(ServerPlayer p) {
        for (MirageCast cast : Mirage.casts(p.serverLevel())) {
            for (Entity e : cast.creaturesNow()) {
                if (e instanceof net.minecraft.world.entity.npc.AbstractVillager v
                        && v.getTradingPlayer() == p) return cast.tag;
            }
        }
        return null;
    }

    // --- Players -----------------------------------------------------------------------

    /** Illusions from casts that ended while the player was away are removed on login. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        clean(p, staleIds());
    }

    /** Forgets the player's per-player state. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        BOUND.remove(event.getEntity().getUUID());
        TOLD.remove(event.getEntity().getUUID());
    }

    /**
     * Sweeps each player for stale illusions every {@link #SCAN_EVERY} ticks, staggered by
     * entity id so players are not all swept on the same tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Adding the entity id staggers the sweeps. For example, with SCAN_EVERY 100, ids 3 and 4
        // are swept on different ticks.
        if ((p.tickCount + p.getId()) % SCAN_EVERY == 0) clean(p, staleIds());
    }

    /** The per-tick records are cleared at the end of each server tick. */
    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // The per-tick records are cleared here, so a break, use or drop is matched only during
        // the tick it happened in.
        NOT_OURS.clear();
        BREAKING.clear();
        USING.clear();
    }

    /** Ticks between sweeps of a player for stale illusions. */
    private static final int SCAN_EVERY = 100;

    // --- Machines ----------------------------------------------------------------------

    /**
     * The mod's machines do not work inside a cast. Sneaking with a block in hand still places
     * it instead of using the machine.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseMachine(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (Mirage.casts(p.serverLevel()).isEmpty()) return;
        BlockState state = p.serverLevel().getBlockState(event.getPos());
        if (!inertMachine(state)) return;
        if (Mirage.castAt(p.serverLevel(), event.getPos()) == null) return;
        // Sneaking with a block in hand skips only the machine's use, so the block can still be
        // placed.
        if (event.getItemStack().getItem() instanceof BlockItem
                && p.isSecondaryUseActive()) {
            event.setUseBlock(TriState.FALSE);
            return;
        }
        event.setCanceled(true);
        // The result is SUCCESS, so the click counts as handled and nothing else acts on it.
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** Whether the block belongs to one of the {@link #INERT} packages and is not {@link #SHOWN}. */
    static boolean inertMachine(BlockState state) {
        String name = state.getBlock().getClass().getName();
        if (SHOWN.contains(name)) return false;
        // Matching by class name prefix covers the listed packages without loading their classes.
        for (String p : INERT) if (name.startsWith(p)) return true;
        return false;
    }

    private static final String[] INERT = {
        "com.melmelix.ironman.",
        "com.melmelix.helicarrier.",
        "com.melmelix.kolkata.",
        "com.melmelix.westview.",
        "com.melmelix.tesseract.",
        "com.melmelix.gamma.",
        "com.melmelix.flashback.",
        "com.melmelix.asgardforge.",
        "com.melmelix.chambers."
    };

    /** Blocks from the {@link #INERT} packages that still respond inside a cast. */
    private static final Set<String> SHOWN =
            Set.of(
                    "com.melmelix.ironman.lab.computer.LabComputerBlock",
                    "com.melmelix.ironman.lab.computer.LabMonitorBlock",
                    "com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlock",
                    "com.melmelix.ironman.lab.gantry.GantryPartBlock");

    /** A powered cast block does not update real, non-air blocks beside it. */
    @SubscribeEvent
    public static void onNeighbourNotify(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (Mirage.casts(level).isEmpty()) return;
        BlockPos pos = event.getPos();
        if (Mirage.castAt(level, pos) == null) return;
        // Only a powered cast block, or one receiving a signal, is kept from updating its
        // neighbours.
        if (!(event.getState().isSignalSource() || level.hasNeighborSignal(pos))) return;
        for (Direction d : event.getNotifiedSides()) {
            BlockPos n = pos.relative(d);
            // A single real, non-air neighbour cancels the whole notification, for every side.
            if (Mirage.castAt(level, n) == null && !level.getBlockState(n).isAir()) {
                event.setCanceled(true);
                return;
            }
        }
    }
}
