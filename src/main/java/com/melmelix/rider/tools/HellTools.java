/*
 * Keeps a per-player Manifest Chain form (chain, hamaxe or sword) in persistent player data and
 * syncs it to the client. The form is chosen from a sub-menu or a key press, and manifest forges
 * an owner-tagged tool into the hotbar. An entry in OUT marks an open stance and counts ticks the
 * tool spends out of the main hand. The player tick handler keeps one owned hotbar tool, clears
 * every other tool, and stows the tool when allowed lapses or the count passes stow_seconds. Event
 * handlers strip tools from deaths, drops, foreign containers and entity interactions, and add the
 * tools' stats, melee scaling and drop smelting.
 */
package com.melmelix.rider.tools;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.submenu.SubMenuHandler;
import com.melmelix.ability.submenu.SubMenuOption;
import com.melmelix.ability.submenu.SubMenus;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.Rider;
import com.melmelix.rider.chain.ChainManifest;
import com.melmelix.rider.chain.ChainRegistry;
import com.melmelix.rider.moves.RiderMastery;
import com.melmelix.rider.moves.RiderUnlocks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Manifest Chain's tool forms: the hellfire hamaxe and the hellfire sword.
 * <p>
 * A tool is a personal item forged into its owner's hotbar and selected. It
 * leaves only on dismiss, on death (gone — never dropped), or after
 * {@code stow_seconds} out of your hand. A strict stray cleaner keeps it out
 * of the rest of the inventory, drops, and containers.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HellTools {
    /**
     * Only static members; the class is never instantiated.
     */
    private HellTools() {}

    // ===== Forms ============================================================
    public static final int CHAIN = 0;      // no tool — the chain of the Soulflame
    public static final int HAMAXE = 1;
    public static final int SWORD = 2;
    /**
     * Every stored or received form index is reduced with Math.floorMod against this count, so
     * KEYS must keep one entry per form in index order.
     */
    public static final int FORMS = 3;

    /**
     * Indexed by form number; the entries also serve as the sub-menu option keys.
     */
    private static final String[] KEYS = {"chain", "hamaxe", "sword"};

    public static Component name(int form) {
        // floorMod keeps any int in range, e.g. -1 maps to 2 (sword) and 4 maps to 1 (hamaxe), so
        // indexing KEYS never throws.
        return Component.translatable("message.melmelix.manifest_form." + KEYS[Math.floorMod(form, FORMS)]);
    }

    /** The Mastery required to pick a form (0 = always open). */
    public static double gate(int form) {
        // Read from the server config on each call, so a changed gate takes effect without a
        // restart of this code's state.
        if (form == HAMAXE) return HellToolsConfig.get(HellToolsConfig.HAMAXE_MASTERY);
        if (form == SWORD) return HellToolsConfig.get(HellToolsConfig.SWORD_MASTERY);
        // The chain and any unknown value need no Mastery.
        return 0.0;
    }

    public static boolean open(Player p, int form) {
        // The chain needs no checks, not even a non-null player.
        if (form == CHAIN) return true;
        // Other forms need a non-null player who is in creative, or who wears the contract and
        // whose mastery plus a 1.0e-4 tolerance reaches the gate. The tolerance lets a mastery
        // that rounds just under the configured gate still pass.
        return p != null && (p.isCreative() || (Rider.contractWorn(p) && RiderMastery.mastery(p) + 1.0e-4F >= gate(form)));
    }

    public static int form(ServerPlayer player) {
        // getCompound and getInt yield an empty tag and 0 when absent, so a player who never
        // picked a form is on the chain.
        return Math.floorMod(player.getPersistentData().getCompound(PERSISTED).getInt(FORM), FORMS);
    }

    private static void setForm(ServerPlayer player, int form) {
        // getCompound hands back a new empty tag when the key is missing, so the tag is put back
        // below for the write to stick.
        CompoundTag persisted = player.getPersistentData().getCompound(PERSISTED);
        persisted.putInt(FORM, Math.floorMod(form, FORMS));
        player.getPersistentData().put(PERSISTED, persisted);
        // Sends the value read back through form, so the client always gets the normalized index,
        // e.g. 5 arrives as 2.
        PacketDistributor.sendToPlayer(player, new FormPayload(form(player)));
    }

    /** Registers the form picker as Manifest Chain's sub-menu. Selecting an option picks that form. */
    public static void bootstrap() {
        SubMenus.register(GemAbility.MANIFEST_CHAIN, new SubMenuHandler() {
            @Override
            public List<SubMenuOption> options(ServerPlayer player) {
                // Read once so every option is compared against the same saved choice.
                int chosen = form(player);
                // Icon order must match the form indices 0, 1, 2.
                ItemStack[] icons = {
                    new ItemStack(ChainRegistry.HELL_CHAIN.get()),
                    new ItemStack(HAMAXE_ITEM.get()),
                    new ItemStack(SWORD_ITEM.get())
                };
                List<SubMenuOption> out = new ArrayList<>();
                for (int i = 0; i < FORMS; i++) {
                    // A locked form shows gray with its gate as a whole percentage, e.g. a gate of
                    // 0.35 shows 35. The chosen open form uses the chosen string, and other open
                    // forms show their plain name.
                    Component label = !HellTools.open(player, i)
                        ? Component.translatable("submenu.melmelix.manifest_chain.locked", HellTools.name(i),
                            Math.round((float) HellTools.gate(i) * 100.0F)).withStyle(ChatFormatting.GRAY)
                        : (i == chosen ? Component.translatable("submenu.melmelix.manifest_chain.chosen", HellTools.name(i)) : HellTools.name(i));
                    // The int before the empty string is 0xFFFFFF only for the chosen form and 0
                    // for the rest.
                    out.add(new SubMenuOption(KEYS[i], label, icons[i], 0, i == chosen ? 0xFFFFFF : 0, ""));
                }
                return out;
            }

            @Override public void select(ServerPlayer player, int index, SubMenuOption option) {
                // The raw index is passed on; pick normalizes it.
                HellTools.pick(player, index);
            }
        });
    }

    private static void pick(ServerPlayer player, int index) {
        // Normalizing here keeps a bad client index from reaching KEYS or setForm.
        int f = Math.floorMod(index, FORMS);
        // A locked pick only shows the gate and returns, leaving the saved form and anything
        // already out untouched.
        if (!open(player, f)) {
            player.displayClientMessage(Component.translatable("message.melmelix.manifest_form.locked",
                name(f), Math.round((float) gate(f) * 100.0F)).withStyle(ChatFormatting.RED), true);
            return;
        }
        boolean chainOut = ChainManifest.has(player);
        boolean toolOut = carried(player) != null;
        // same is true when the pick matches what is already shown. That means the chain picked
        // again while the chain is out or no tool is out, or the current tool form picked while a
        // tool is out or the chain is not. Example: form hamaxe with the hamaxe in the hotbar,
        // picking hamaxe gives same, so nothing is reforged.
        boolean same = f == form(player) && (f == CHAIN ? (chainOut || !toolOut) : (toolOut || !chainOut));
        // The form is saved even when same, which also resends the form payload.
        setForm(player, f);
        player.displayClientMessage(
            Component.translatable("message.melmelix.manifest_form.now", name(f)).withStyle(ChatFormatting.GOLD), true);
        // Pitch rises with the form: 0.9 for the chain, 1.05 for the hamaxe, 1.2 for the sword.
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
            ChainRegistry.CLINK.get(), SoundSource.PLAYERS, 0.9F, 0.9F + f * 0.15F);
        // Mid-stance? Carry the bind over to the new form now, not on next intent.
        if (!same && (chainOut || toolOut)) {
            // Whatever is out is removed first; the tool goes without effects because the new
            // form's own effects follow.
            if (chainOut) ChainManifest.dismiss(player);
            if (toolOut) dismiss(player, false);
            // Both are cleared at this point, so toggle brings the chain out. A tool form is
            // forged directly because open was already checked at the top.
            if (f == CHAIN) ChainManifest.toggle(player); else manifest(player, f);
        }
    }

    // ===== Items ============================================================
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("melmelix");

    /** The two tool forms — see {@link HellToolItem}. */
    public static final DeferredItem<HellToolItem> HAMAXE_ITEM = ITEMS.register("hellfire_hamaxe",
        () -> new HellToolItem(new Item.Properties()
            .stacksTo(1)
            .rarity(Rarity.EPIC)
            .fireResistant(), false));

    /**
     * Same properties as the hamaxe; only the final constructor flag differs.
     */
    public static final DeferredItem<HellToolItem> SWORD_ITEM = ITEMS.register("hellfire_sword",
        () -> new HellToolItem(new Item.Properties()
            .stacksTo(1)
            .rarity(Rarity.EPIC)
            .fireResistant(), true));

    public static boolean isTool(ItemStack stack) {
        // Matches any HellToolItem whatever its owner tag, so every purge below clears other
        // players' tools as well as the owner's.
        return stack.getItem() instanceof HellToolItem;
    }

    public static boolean isSword(ItemStack stack) {
        return stack.getItem() instanceof HellToolItem t && t.sword();
    }

    public static boolean isHamaxe(ItemStack stack) {
        // Both this and isSword are false for a non-tool stack, and a tool is never both.
        return stack.getItem() instanceof HellToolItem t && !t.sword();
    }

    // ===== State ============================================================
    private static final String OWNER = "melmelix_tool_owner";
    public static final int FORGE_TICKS = 16;

    // The player's chosen Manifest Chain form. Saved so it survives death.
    private static final String PERSISTED = "PlayerPersisted";
    /**
     * Key of the form inside the PlayerPersisted compound; onClone copies it across respawns.
     */
    private static final String FORM = "melmelix_manifest_form";

    /** How many server ticks each player's tool has been out of hand this stance. */
    private static final Map<UUID, Integer> OUT = new ConcurrentHashMap<>();

    /**
     * Client-side hooks that do nothing until replaced; the payload handlers run them on the main
     * thread through enqueueWork.
     */
    public static Consumer<FormPayload> onForm = p -> {};
    public static Consumer<ForgePayload> onForge = p -> {};

    /** Tells clients that an entity has just forged a tool. */
    public record ForgePayload(int entity) implements CustomPacketPayload {
        public static final Type<ForgePayload> TYPE =
            new Type<>(MelmeLixMod.id("rider_tool_forge"));
        /**
         * The single int is written as a VarInt, so an entity id costs one to five bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ForgePayload> CODEC =
            StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ForgePayload::entity, ForgePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Syncs the player's selected manifest form to their client. */
    public record FormPayload(int form) implements CustomPacketPayload {
        public static final Type<FormPayload> TYPE =
            new Type<>(MelmeLixMod.id("rider_tool_form"));
        /**
         * Forms sent from this file are always 0 to 2, so each fits in one VarInt byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FormPayload> CODEC =
            StreamCodec.composite(
                ByteBufCodecs.VAR_INT, FormPayload::form, FormPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ===== Networking ===================================================
    public static void register(IEventBus modBus, ModContainer container) {
        // Must run on the mod bus before registries freeze for HAMAXE_ITEM and SWORD_ITEM to
        // resolve.
        ITEMS.register(modBus);
        modBus.addListener(HellTools::payloads);
        // Registered as a server config, so the HellToolsConfig values read here come from the
        // server's file.
        container.registerConfig(ModConfig.Type.SERVER, HellToolsConfig.SPEC,
            "melmelix-rider-tools-server.toml");
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("rider_tools");
        // Both payloads are registered client-bound only; nothing in this file accepts them from a
        // client.
        r.playToClient(FormPayload.TYPE, FormPayload.CODEC,
            (payload, context) -> context.enqueueWork(() -> onForm.accept(payload)));
        r.playToClient(ForgePayload.TYPE, ForgePayload.CODEC,
            (payload, context) -> context.enqueueWork(() -> onForge.accept(payload)));
    }

    // ===== Summon / dismiss =============================================

    private static boolean owns(Player player, ItemStack stack) {
        if (player == null || !isTool(stack)) return false;
        // The owner is a UUID in the stack's custom data. A stack without that tag, or with
        // another player's UUID, is not owned.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag().hasUUID(OWNER) && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag().getUUID(OWNER).equals(player.getUUID());
    }

    private static boolean allowed(ServerPlayer player) {
        // Checked when forging, on every found tool in the tick handler, and in keep.
        return Rider.isFlameOn(player) && player.isAlive() && !player.isSpectator();
    }

    /**
     * Whether a tool may stay with its holder: owned by that player, who is
     * allowed to hold one and has the tool's form unlocked.
     */
    static boolean keep(ItemStack stack, Entity holder) {
        // Tests the stack's own form, so a sword is kept only while the sword form is open,
        // whatever form is currently chosen.
        return holder instanceof ServerPlayer p && owns(p, stack) && allowed(p)
            && open(p, isSword(stack) ? SWORD : HAMAXE);
    }

    private static ItemStack carried(Player player) {
        // Only the hotbar is searched, and the first owned tool is returned. An owned tool
        // elsewhere in the inventory does not count and yields null.
        Inventory inv = player.getInventory();
        for (int i = 0; i < Inventory.getSelectionSize(); i++)
            if (owns(player, inv.getItem(i))) return inv.getItem(i);
        return null;
    }

    public static boolean has(Player player) { return player != null && carried(player) != null; }

    /**
     * Press the binding. Already holding the tool → put it away. Holding the chain
     * of the Soulflame → toggle it. Otherwise forge the tool your form selected
     * — provided that form is unlocked (a locked high form falls back to the
     * chain).
     */
    public static boolean press(ServerPlayer player) {
        // Checked first, so pressing again with the tool out stows it with effects.
        if (carried(player) != null) { dismiss(player, true); return true; }
        if (ChainManifest.has(player)) return ChainManifest.toggle(player);

        int f = form(player);
        // Example: the sword form is saved but mastery has fallen below the sword gate, so the
        // chain is toggled instead.
        if (f != CHAIN && !open(player, f)) f = CHAIN;        // locked high form → chain
        return f == CHAIN ? ChainManifest.toggle(player) : manifest(player, f);
    }

    /** Forge form {@code form}'s tool into an empty hotbar slot and select it. */
    private static boolean manifest(ServerPlayer player, int form) {
        // A failed check leaves the inventory and OUT untouched.
        if (!allowed(player)) {
            player.displayClientMessage(Component.translatable("message.melmelix.hell_chain.no_flame"), true);
            return false;
        }
        Inventory inv = player.getInventory();
        // The selected slot is used if empty; otherwise the loop takes the first empty hotbar slot
        // from 0, with -1 meaning none. Example: slot 4 selected with a pickaxe, slots 0 and 1
        // filled, slot 2 empty, so slot 2 is chosen.
        int slot = inv.getSelected().isEmpty() ? inv.selected : -1;
        for (int i = 0; slot < 0 && i < Inventory.getSelectionSize(); i++)
            if (inv.getItem(i).isEmpty()) slot = i;
        if (slot < 0) {
            player.displayClientMessage(Component.translatable("message.melmelix.hell_tool.no_room"), true);
            return false;
        }

        ItemStack stack = new ItemStack(form == SWORD ? SWORD_ITEM.get() : HAMAXE_ITEM.get());
        CompoundTag tag = new CompoundTag();
        // The owner tag is what owns and carried look for; an untagged tool would be cleared as a
        // stray by the next tick scan.
        tag.putUUID(OWNER, player.getUUID());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        inv.setItem(slot, stack);
        // Changing inv.selected on the server alone would not move the client's hand, hence the
        // carried-item packet.
        if (slot != inv.selected) {                           // into your hand
            inv.selected = slot;
            player.connection.send(new ClientboundSetCarriedItemPacket(slot));
        }

        // Opening the stance at 0 makes the tick handler scan this player every tick from now on.
        OUT.put(player.getUUID(), 0);
        // Sent to tracking players and the forger, with the entity id so each client can place the
        // effect.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new ForgePayload(player.getId()));
        ServerLevel level = player.serverLevel();
        Vec3 h = hand(player);
        level.playSound(null, h.x, h.y, h.z, ChainRegistry.MANIFEST.get(), SoundSource.PLAYERS, 1.0F, 1.1F);
        level.playSound(null, h.x, h.y, h.z, ChainRegistry.RATTLE.get(), SoundSource.PLAYERS, 0.8F, 1.3F);
        level.playSound(null, h.x, h.y, h.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.25F, 1.6F);
        level.sendParticles(ParticleTypes.FLAME, h.x, h.y, h.z, 18, 0.2, 0.3, 0.2, 0.03);
        level.sendParticles(ParticleTypes.LAVA, h.x, h.y, h.z, 4, 0.15, 0.2, 0.15, 0.0);
        return true;
    }

    private static Vec3 hand(ServerPlayer p) {
        // Body yaw in radians gives the offset: 0.4 sideways toward the main arm, 0.45 forward and
        // 0.95 up. At yaw 0 a right-handed player gets x -0.4, z +0.45.
        float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
        double side = p.getMainArm() == HumanoidArm.RIGHT ? -0.4 : 0.4;
        return p.position().add(Mth.cos(yaw) * side - Mth.sin(yaw) * 0.45, 0.95,
            Mth.sin(yaw) * side + Mth.cos(yaw) * 0.45);
    }

    /** Stow the tool and end the stance. */
    public static void dismiss(ServerPlayer player, boolean fx) {
        // Removes every tool, owned or not; had reports whether any were found.
        boolean had = purge(player);
        OUT.remove(player.getUUID());
        // Effects need something removed, fx requested and a living player, so the silent switch
        // in pick shows nothing.
        if (had && fx && player.isAlive()) {
            ServerLevel level = player.serverLevel();
            Vec3 h = hand(player);
            level.playSound(null, h.x, h.y, h.z, ChainRegistry.DISMISS.get(), SoundSource.PLAYERS, 0.9F, 1.1F);
            level.sendParticles(ParticleTypes.SMOKE, h.x, h.y, h.z, 12, 0.2, 0.3, 0.2, 0.01);
            level.sendParticles(ParticleTypes.SMALL_FLAME, h.x, h.y, h.z, 14, 0.2, 0.3, 0.2, 0.02);
            level.sendParticles(ParticleTypes.ASH, h.x, h.y, h.z, 10, 0.25, 0.3, 0.25, 0.0);
        }
    }

    /** Remove every instance of a tool — inventory and the cursor. True if any found. */
    private static boolean purge(Player player) {
        boolean had = false;
        Inventory inv = player.getInventory();
        // getContainerSize spans the main inventory, armor and offhand, not just the hotbar.
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (isTool(inv.getItem(i))) { had = true; inv.setItem(i, ItemStack.EMPTY); }
        // A tool held on the cursor in an open menu is not in any slot, so it is cleared
        // separately.
        if (isTool(player.containerMenu.getCarried())) {
            had = true;
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        return had;
    }

    // ===== Latch: keep it in your hand, clear strays ====================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side player ticks are ignored; all inventory edits happen on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        Integer unheld = OUT.get(player.getUUID());
        // With no stance open, only every tenth tick is scanned, twice a second at 20 ticks per
        // second. During a stance every tick runs, so the stow count is in ticks.
        if (unheld == null && player.tickCount % 10 != 0) return;   // idle scan: ~2×/s

        Inventory inv = player.getInventory();
        boolean found = false, stray = false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!isTool(s)) continue;
            // Only your own tool in your HOTBAR survives — anything else is a stray.
            if (i < Inventory.getSelectionSize() && !found && owns(player, s)) found = true;
            else { inv.setItem(i, ItemStack.EMPTY); stray = true; }
        }
        // A tool left on the cursor is always a stray.
        if (isTool(player.containerMenu.getCarried())) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
            stray = true;
        }

        if (!found) {
            // Slot abandoned, or a stray we just cleared: clear the stance.
            if (unheld != null || stray) { dismissFx(player, unheld != null || stray); OUT.remove(player.getUUID()); }
            return;
        }
        // dismiss purges the kept tool too and closes the stance.
        if (!allowed(player)) { dismiss(player, true); return; }        // Flame out, dead or spectating

        // Out of the main hand longer than stow_seconds: put it away.
        int n = isTool(player.getMainHandItem()) ? 0 : (unheld == null ? 0 : unheld) + 1;
        // Example: with stow_seconds 5 the limit is 100, so the tool is stowed on the 101st tick
        // in a row out of the main hand.
        if (n > HellToolsConfig.get(HellToolsConfig.STOW_SECONDS) * 20.0) {
            dismiss(player, true);
            return;
        }
        // This also opens a stance for a tool found without one, such as after login, so per-tick
        // checks resume.
        OUT.put(player.getUUID(), n);
    }

    /**
     * Effects only; the caller handles the inventory and OUT.
     */
    private static void dismissFx(ServerPlayer player, boolean fx) {
        if (fx && player.isAlive()) {
            Vec3 h = hand(player);
            ServerLevel level = player.serverLevel();
            level.playSound(null, h.x, h.y, h.z, ChainRegistry.DISMISS.get(), SoundSource.PLAYERS, 0.7F, 1.2F);
            level.sendParticles(ParticleTypes.SMALL_FLAME, h.x, h.y, h.z, 10, 0.2, 0.3, 0.2, 0.02);
            level.sendParticles(ParticleTypes.SMOKE, h.x, h.y, h.z, 8, 0.2, 0.3, 0.2, 0.01);
        }
    }

    // ===== Never leaves its keeper ======================================

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Resends the saved form so the client's picker matches after login.
        if (event.getEntity() instanceof ServerPlayer p)
            PacketDistributor.sendToPlayer(p, new FormPayload(form(p)));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the counter; after the next login an idle scan rebuilds it if a tool is still in
        // the hotbar.
        OUT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData()
            .getCompound(PERSISTED);
        // If nothing was saved on the old player there is nothing to carry over.
        if (!old.contains(FORM)) return;

        CompoundTag now = event.getEntity().getPersistentData()
            .getCompound(PERSISTED);
        // Copies only when the new player has no value, so an existing form is never overwritten.
        if (!now.contains(FORM)) {
            now.putInt(FORM, old.getInt(FORM));
            // Put back because getCompound yields a new tag when the key is missing.
            event.getEntity().getPersistentData().put(PERSISTED, now);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Clears any tool the new player entity carries and restarts with no stance.
        purge(player);
        OUT.remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, new FormPayload(form(player)));
    }

    // Death: the tool is gone — generated, never dropped.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            purge(player);
            OUT.remove(player.getUUID());
        }
    }

    /**
     * Lowest priority runs after every other listener has added drops, so tools added by any of
     * them are removed too.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDropsLast(LivingDropsEvent event) {
        event.getDrops().removeIf(e -> isTool(e.getItem()));
    }

    // Keep it off item frames, armor stands and allays, which would take it.
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Cancels handing a tool to an item frame, armor stand or allay, whose owner it isn't.
        if (isTool(event.getItemStack()) && keeper(event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        // The position-specific variant is blocked as well.
        if (isTool(event.getItemStack()) && keeper(event.getTarget())) event.setCanceled(true);
    }

    private static boolean keeper(Entity e) {
        return e instanceof ItemFrame || e instanceof ArmorStand || e instanceof Allay;
    }

    // ===== No containers but your own ===================================

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        // Runs on both open and close, so a tool put in during the session is caught when the menu
        // closes.
        purge(event.getContainer(), event.getEntity());
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        purge(event.getContainer(), event.getEntity());
    }

    private static void purge(AbstractContainerMenu menu, Player player) {
        // Only the server edits slots; the change reaches the client through normal menu sync.
        if (player.level().isClientSide) return;
        // Slots backed by the player's own inventory are skipped and left to the tick handler;
        // chest and other foreign slots lose any tool.
        for (Slot slot : menu.slots)
            if (slot.container != player.getInventory() && isTool(slot.getItem()))
                slot.set(ItemStack.EMPTY);
    }

    // ===== The weapons ==================================================

    @SubscribeEvent
    public static void onAttributes(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        if (!isTool(stack)) return;

        boolean sword = isSword(stack);
        // Config is read on each event, so changes apply without rebuilding the items.
        double dmg = HellToolsConfig.get(sword ? HellToolsConfig.SWORD_DAMAGE : HellToolsConfig.HAMAXE_DAMAGE);
        double spd = HellToolsConfig.get(sword ? HellToolsConfig.SWORD_ATTACK_SPEED : HellToolsConfig.HAMAXE_ATTACK_SPEED);

        // Amounts are relative to the player's base values: damage minus the base 1, e.g. 9 gives
        // +8, and speed minus the base 4, e.g. 1.6 gives -2.4. The vanilla base ids are used, as
        // vanilla weapons do.
        event.addModifier(Attributes.ATTACK_DAMAGE,
            new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, dmg - 1, AttributeModifier.Operation.ADD_VALUE),
            EquipmentSlotGroup.MAINHAND);
        event.addModifier(Attributes.ATTACK_SPEED,
            new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, spd - 4, AttributeModifier.Operation.ADD_VALUE),
            EquipmentSlotGroup.MAINHAND);

        // Extra knockback on the sword, if configured.
        double kb = HellToolsConfig.get(HellToolsConfig.SWORD_KNOCKBACK);
        // Added only for the sword and only when the configured knockback is above 0.
        if (sword && kb > 0)
            event.addModifier(Attributes.ATTACK_KNOCKBACK,
                new AttributeModifier(KNOCKBACK_ID, kb, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);
    }

    // Direct melee hits with a tool are scaled by the attacker's Manifest Chain
    // strength, when weakening is enabled.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        DamageSource src = event.getSource();
        // Already-canceled hits and any source not caused by a server player are skipped.
        if (event.isCanceled() || !(src.getEntity() instanceof ServerPlayer p)) return;
        // The direct entity must be the player and the type a player attack, which excludes
        // projectiles and other indirect hits.
        if (src.getDirectEntity() != p || !src.is(DamageTypes.PLAYER_ATTACK)) return;
        // Scaling needs a tool in the main hand and the weakened option on.
        if (!isTool(p.getMainHandItem()) || !HellToolsConfig.get(HellToolsConfig.WEAKENED)) return;

        float k = RiderUnlocks.strength(p, GemAbility.MANIFEST_CHAIN);
        // Example: a strength of 0.6 turns 10 damage into 6. Factors at or above 0.999 leave the
        // amount unchanged, so a factor above 1 never raises damage.
        if (k < 0.999F) event.setAmount(event.getAmount() * k);
    }

    /**
     * True for a non-null player with the sword in the main hand while sword_burn is enabled.
     */
    public static boolean swordBurns(Player p) {
        return p != null && isSword(p.getMainHandItem()) && HellToolsConfig.get(HellToolsConfig.SWORD_BURN);
    }

    // What a furnace makes of a stack (one item), or nothing.
    private record Smelt(ItemStack result, float xp) {}

    private static Smelt smelt(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        // The recipe is looked up for a single item, so the result is per input item.
        SingleRecipeInput in = new SingleRecipeInput(stack.copyWithCount(1));
        Optional<RecipeHolder<SmeltingRecipe>> r =
            level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, in, level);
        if (r.isEmpty()) return null;
        ItemStack out = r.get().value().assemble(in, level.registryAccess());
        // Returns null for an empty stack, no smelting recipe or an empty result.
        return out.isEmpty() ? null : new Smelt(out, r.get().value().getExperience());
    }

    private static void award(ServerLevel level, Vec3 at, float total) {
        // Fractional experience is rounded at random; 2.3 gives 2, plus 1 with a 30% chance.
        int whole = Mth.floor(total);
        float frac = total - whole;
        if (frac > 0 && level.random.nextFloat() < frac) whole++;
        if (whole > 0) ExperienceOrb.award(level, at, whole);
    }

    // Replace every matching drop with its smelted result; count the experience.
    private static float smeltDrops(ServerLevel level, Collection<ItemEntity> drops,
                                    BiPredicate<ItemStack, Smelt> which) {
        float xp = 0;
        // Iterates over a copy because overflow stacks are appended to drops inside the loop.
        for (ItemEntity ie : new ArrayList<>(drops)) {
            ItemStack stack = ie.getItem();
            Smelt s = smelt(level, stack);
            if (s == null || !which.test(stack, s)) continue;
            int n = stack.getCount();
            // total is the input count times the per-item result. Example: 70 inputs each giving 1
            // item with stack size 64 become one entity of 64 and a new entity of 6.
            int total = n * s.result().getCount();
            ie.setItem(s.result().copyWithCount(Math.min(total, s.result().getMaxStackSize())));
            total -= ie.getItem().getCount();
            while (total > 0) {
                int k = Math.min(total, s.result().getMaxStackSize());
                drops.add(new ItemEntity(level, ie.getX(), ie.getY(), ie.getZ(), s.result().copyWithCount(k)));
                total -= k;
            }
            // Experience is the recipe's value per input item times the stack count.
            xp += s.xp() * n;
        }
        return xp;
    }

    // The hamaxe smelts the drops of blocks it breaks (not with Silk Touch),
    // optionally awarding the smelting experience.
    @SubscribeEvent
    public static void onBlockDrops(BlockDropsEvent event) {
        // Only a server player breaking with the hamaxe triggers smelting.
        if (!(event.getBreaker() instanceof ServerPlayer) || !isHamaxe(event.getTool())) return;
        if (!HellToolsConfig.get(HellToolsConfig.HAMAXE_SMELT) || event.getDrops().isEmpty()) return;

        ServerLevel level = event.getLevel();
        Holder<Enchantment> silk = level.registryAccess()
            .registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(Enchantments.SILK_TOUCH);
        // Any Silk Touch level keeps the drops as they are.
        if (EnchantmentHelper.getItemEnchantmentLevel(silk, event.getTool()) > 0) return;

        // Every smeltable drop is converted, not just ores.
        float xp = smeltDrops(level, event.getDrops(), (stack, s) -> true);
        if (xp > 0) {
            Vec3 c = event.getPos().getCenter();
            // Experience is optional by config, but the particles play whenever anything smelted.
            if (HellToolsConfig.get(HellToolsConfig.HAMAXE_XP)) award(level, c, xp);
            level.sendParticles(ParticleTypes.FLAME, c.x, c.y, c.z, 4, 0.25, 0.25, 0.25, 0.01);
            level.sendParticles(ParticleTypes.SMOKE, c.x, c.y, c.z, 2, 0.2, 0.2, 0.2, 0.01);
        }
    }

    // And the sword: food drops that smelt into food drop cooked.
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // The killer is the damage source's entity, and their main-hand item is checked when the
        // drops are made.
        if (!(event.getSource().getEntity() instanceof ServerPlayer p)) return;
        if (!isSword(p.getMainHandItem()) || !HellToolsConfig.get(HellToolsConfig.SWORD_COOK)) return;
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;

        // Both the raw drop and the result must be food: raw beef becoming steak qualifies, while
        // a drop that smelts into something inedible stays as it is.
        float xp = smeltDrops(level, event.getDrops(),
            (stack, s) -> stack.has(DataComponents.FOOD) && s.result().has(DataComponents.FOOD));
        // Unlike the hamaxe, the sword's cooking experience is always awarded when above 0.
        if (xp > 0) award(level, event.getEntity().position(), xp);
    }

    /**
     * Declared last but only read inside onAttributes, long after the class has finished
     * initializing.
     */
    private static final ResourceLocation KNOCKBACK_ID = MelmeLixMod.id("hellfire_sword_knockback");
}
