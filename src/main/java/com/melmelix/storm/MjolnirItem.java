package com.melmelix.storm;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.flight.Flight;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.pointbreak.jotun.JotunKit;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModSounds;
import com.melmelix.storm.charge.MjolnirBusy;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.WeaponLock;
import com.melmelix.worthy.Worthiness;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Mjolnir, a Stormbreaker variant. A plain (unenchanted) Mjolnir is inert. An enchanted one
 * charges flight while held in use, pins mobs with {@link UnworthyPin} on right-click, and
 * keeps the crater hammer's holder and position up to date in the {@link ArtifactRegistry}.
 * Crouching falls back to {@link StormbreakerItem}'s behaviour.
 */
public class MjolnirItem extends StormbreakerItem {

    public static final double DAMAGE = 59.0;
    /** Extra knockback modifier on the melee hit. */
    public static final double KNOCKBACK = 1.0;

    private static final String CRATER_TAG = "melmelix_crater_mjolnir";
    /** Registry marker set once a crater hammer has been held. */
    public static final String CRATER_CLAIMED = "mjolnir_crater_claimed";
    /** Registry marker set after the one-time check in {@link #craterClaimed}. */
    private static final String CRATER_CHECKED = "mjolnir_crater_checked";

    public MjolnirItem(Properties properties) {
        super(properties);
    }

    /** Main-hand damage, attack speed and knockback modifiers. */
    public static ItemAttributeModifiers createMjolnirAttributes() {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                        BASE_ATTACK_DAMAGE_ID, DAMAGE,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(
                        BASE_ATTACK_SPEED_ID, -2.8,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_KNOCKBACK, new AttributeModifier(
                        KNOCKBACK_ID, KNOCKBACK,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build();
    }

    /** True for a Mjolnir not marked as unenchanted. */
    public static boolean enchanted(ItemStack stack) {
        // A stack with no MJOLNIR_ENCHANTED component counts as enchanted; only an explicit false
        // makes it plain.
        boolean infused = !Boolean.FALSE.equals(stack.get(ModComponents.MJOLNIR_ENCHANTED.get()));
        return stack.getItem() instanceof MjolnirItem && infused;
    }

    /** True for a Mjolnir explicitly marked as unenchanted. */
    public static boolean plain(ItemStack stack) {
        boolean dormant = Boolean.FALSE.equals(stack.get(ModComponents.MJOLNIR_ENCHANTED.get()));
        return stack.getItem() instanceof MjolnirItem && dormant;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity,
                              int slot, boolean selected) {
        // JotunKit.stray decides whether this stack should not exist here; setting the count to 0
        // empties it in place.
        if (JotunKit.stray(stack, entity)) { stack.setCount(0); return; }
        // A plain Mjolnir does nothing.
        if (plain(stack)) return;
        // A holder who may not lift Mjolnir gets none of its effects (checked server-side).
        if (!level.isClientSide && entity instanceof ServerPlayer p && !WeaponLock.mayLiftMjolnir(p)) return;
        super.inventoryTick(stack, level, entity, slot, selected);
        // Registry writes run only on the server, every 10 ticks, and never for a stack emptied
        // earlier in this tick.
        if (!(level instanceof ServerLevel server)
                || !(entity instanceof ServerPlayer p)
                || p.tickCount % 10 != 0 || stack.isEmpty()) return;
        // A held crater hammer records its holder and marks the crater as claimed.
        if (fromCrater(stack)) {
            ArtifactRegistry reg = ArtifactRegistry.get(server);
            reg.heldBy("mjolnir", p.getGameProfile().getName());
            // CRATER_CLAIMED is a marker entry; the overworld origin position carries no meaning.
            if (!reg.isPlaced(CRATER_CLAIMED)) reg.placed(CRATER_CLAIMED, Level.OVERWORLD, BlockPos.ZERO);
        }
    }

    /** On the ground: non-crater hammers may be dropped onto an {@link UnworthyPin}; every
     *  100 ticks a legacy crater hammer gets the crater tag, and a crater hammer reports
     *  where it lies. */
    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        if (JotunKit.stray(stack, entity)) { entity.discard(); return true; }
        // A plain Mjolnir does nothing on the ground.
        if (plain(stack)) return false;
        // Checked every other tick; a crater hammer is never dropped onto a pin.
        if (!entity.level().isClientSide && entity.tickCount % 2 == 0
                && !fromCrater(stack) && UnworthyPin.dropOn(entity)) return true;
        if (entity.level() instanceof ServerLevel server && entity.tickCount % 100 == 0) {
            ArtifactRegistry reg = ArtifactRegistry.get(server);
            // Tags an older crater hammer that predates CRATER_TAG, identified by where it lies,
            // so it reports its position from then on.
            if (!fromCrater(stack) && isLegacyCraterHammer(reg, server, entity)) {
                markCrater(stack);
            }
            if (fromCrater(stack)) {
                reg.lying("mjolnir", server.dimension(), entity.blockPosition());
            }
        }
        return super.onEntityItemUpdate(stack, entity);
    }

    public static void markCrater(ItemStack stack) {
        CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        t.putBoolean(CRATER_TAG, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
    }

    public static boolean fromCrater(ItemStack stack) {
        return stack.getItem() instanceof MjolnirItem && stack.getOrDefault(
                DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBoolean(CRATER_TAG);
    }

    /** True for a heavy item in the overworld, before any crater claim, lying within three
     *  blocks of the recorded unheld Mjolnir position or within a chunk of its claimed chunk. */
    private static boolean isLegacyCraterHammer(ArtifactRegistry reg, ServerLevel level,
                                                ItemEntity entity) {
        if (entity instanceof HeavyItemEntity
                && level.dimension() == Level.OVERWORLD
                && !reg.isPlaced(CRATER_CLAIMED)) {
            ArtifactRegistry.Entry crater = reg.all().get("mjolnir");
            if (crater != null && crater.pos != null && (crater.holder == null || crater.holder.isEmpty())) {
                ChunkPos claimed = ArtifactRegistry.claimedChunk("mjolnir");
                ChunkPos here = entity.chunkPosition();
                // distSqr of 9 means within three blocks of the recorded position.
                return entity.blockPosition().distSqr(crater.pos) <= 9.0
                        || (claimed != null && Math.abs(claimed.x - here.x) <= 1
                                && Math.abs(claimed.z - here.z) <= 1);
            }
            return false;
        }
        return false;
    }

    public static boolean craterClaimed(MinecraftServer server) {
        ArtifactRegistry reg = ArtifactRegistry.get(server.overworld());
        if (reg.isPlaced(CRATER_CLAIMED)) return true;
        // One-time check: if the registry already records a holder for Mjolnir, the crater
        // counts as claimed.
        if (!reg.isPlaced(CRATER_CHECKED)) {
            // The checked marker is written before the holder is looked at, so the lookup happens
            // once per world whatever it finds.
            reg.placed(CRATER_CHECKED, Level.OVERWORLD, BlockPos.ZERO);
            ArtifactRegistry.Entry e = reg.all().get("mjolnir");
            if (e != null && e.holder != null && !e.holder.isEmpty()) {
                reg.placed(CRATER_CLAIMED, Level.OVERWORLD, BlockPos.ZERO);
                return true;
            }
        }
        return false;
    }

    /** Right-click a mob to pin it with {@link UnworthyPin}; fails if the player may not
     *  wield the hammer. */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player,
            LivingEntity target, InteractionHand hand) {
        if (plain(stack)) return InteractionResult.PASS;
        if (player.isShiftKeyDown()) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            if (WeaponLock.refuse(sp, stack)) {
                return InteractionResult.FAIL;
            }
            if (CoreSlot.refuseWeapon(sp, stack)) {
                return InteractionResult.FAIL;
            }
            return UnworthyPin.placeOn(sp, target)
                    ? InteractionResult.SUCCESS
                    : InteractionResult.PASS;
        }
        // On the client, reports success without pinning; the server decides the outcome.
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A plain Mjolnir has no use action.
        if (plain(stack)) return InteractionResultHolder.pass(stack);
        if (WeaponLock.refuse(player, stack)) return InteractionResultHolder.fail(stack);
        if (CoreSlot.refuseWeapon(player, stack)) return InteractionResultHolder.fail(stack);
        // Crouching uses the Stormbreaker action.
        if (player.isShiftKeyDown()) return super.use(level, player, hand);
        // Using it while flying ends the flight.
        if (player instanceof ServerPlayer sp && Flight.isFlying(sp)) {
            // The checks above still run first, so a player who is refused can't end a flight this
            // way.
            Flight.stop(sp);
            return InteractionResultHolder.success(stack);
        }
        // The client can't call Flight.isFlying, so it tests its own flight flag so that the same
        // click is consumed on both sides.
        if (level.isClientSide && Flight.clientFlying.test(player)) {
            return InteractionResultHolder.success(stack);
        }
        if (MjolnirBusy.isBusy(player)) {
            return InteractionResultHolder.pass(stack);
        }
        // Start the hold; releaseUsing starts the flight once it has charged.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72000 ticks is an hour, long enough that the hold ends only when the player lets go.
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        int used = getUseDuration(stack, entity) - remaining;
        // The spin sound repeats every 8 ticks at first, speeding up by one tick every 5 used
        // ticks down to every 3; its pitch rises from 0.8 to 1.4 over the first 24 ticks.
        int period = Math.max(3, 8 - used / 5);
        if (!level.isClientSide && used % period == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    ModSounds.FLIGHT_SPIN.get(), SoundSource.PLAYERS, 0.6F,
                    0.8F + Math.min(0.6F, used / 40.0F));
        }
        // 24 ticks is the charge threshold; releaseUsing ignores a shorter hold.
        if (!level.isClientSide && used == 24) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    ModSounds.LIGHTNING_CRACKLE.get(), SoundSource.PLAYERS, 0.7F, 1.2F);
        }
        if (level instanceof ServerLevel server && used >= 24 && used % 3 == 0) {
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK, entity.getX(), entity.getY() + 1.6,
                    entity.getZ(), 3, 0.5, 0.3, 0.5, 0.1);
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        int used = getUseDuration(stack, entity) - remaining;
        // A hold shorter than the charge threshold does nothing on release.
        if (used < 24) return;
        if (entity instanceof ServerPlayer sp) {
            if (MjolnirBusy.isBusy(sp)) return;
            // The hand is found by reference identity, so a stack that is not the main-hand object
            // counts as off-hand.
            InteractionHand hand = sp.getMainHandItem() == stack ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            Flight.start(sp, Flight.Source.MJOLNIR, hand);
            return;
        }
    }

    /**
     * Drops every enchanted Mjolnir from the player's inventory and cursor at their feet,
     * unbinding and uncharging it, then tells the player they are unworthy.
     */
    public static void rejectAll(ServerPlayer player) {
        Inventory inv = player.getInventory();
        boolean any = false;
        // Inventory + armor slots.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (enchanted(inv.getItem(i))) {
                // removeItemNoUpdate skips change notifications; setChanged and broadcastChanges
                // below cover every slot at once.
                drop(inv.removeItemNoUpdate(i), player);
                any = true;
            }
        }
        // The stack carried on the cursor.
        if (enchanted(player.containerMenu.getCarried())) {
            drop(player.containerMenu.getCarried(), player);
            // The cursor is cleared only after drop has copied the stack, so the dropped copy
            // still keeps its contents.
            player.containerMenu.setCarried(ItemStack.EMPTY);
            any = true;
        }
        // Returns early so a player with no enchanted hammer gets no message, sound or sync.
        if (!any) return;
        inv.setChanged();
        player.containerMenu.broadcastChanges();
        player.inventoryMenu.broadcastChanges();
        StormLoyalty.sync(player);
        player.displayClientMessage(Component.translatable("message.melmelix.mjolnir.unworthy")
                .withStyle(ChatFormatting.RED), true);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.8F, 0.5F);
    }

    /** Removes the stack's bond and charge and drops a copy near the player. */
    private static void drop(ItemStack stack, ServerPlayer player) {
        StormBond bond = stack.get(ModComponents.BOND.get());
        if (bond != null) {
            // Clears the server-side bond record as well as the component, so the owner's bond
            // list no longer points at this stack.
            StormBondData.get(player.server).unbond(bond);
            stack.remove(ModComponents.BOND.get());
        }
        stack.remove(ModComponents.CHARGED.get());
        // A copy is dropped because the cursor stack is still referenced by the menu until
        // setCarried runs.
        HeavyItemEntity.dropNear(player.level(), player.position().add(0, 0.3, 0), stack.copy());
    }

    // ---- tooltip ----

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.melmelix.mjolnir")
                .withStyle(ChatFormatting.GRAY));
        if (plain(stack)) {
            tooltip.add(Component.translatable("tooltip.melmelix.mjolnir.unenchanted")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            return;
        }
        StormBond bond = stack.get(ModComponents.BOND.get());
        tooltip.add(bond == null
                ? Component.translatable("tooltip.melmelix.stormbreaker.unbound")
                        .withStyle(ChatFormatting.DARK_GRAY)
                : Component.translatable("tooltip.melmelix.stormbreaker.bound", bond.ownerName())
                        .withStyle(ChatFormatting.AQUA));
        // Worthiness value and, when weapon locks and story mode apply, the binding gate.
        if (Worthiness.clientUnlocked()) {
            tooltip.add(Component.translatable("tooltip.melmelix.mjolnir.worthy_lift",
                            Worthiness.clientValue,
                            WeaponLock.on(null) && !StoryMode.clientOff ? Gate.BINDING.client() : 0)
                    .withStyle(ChatFormatting.GOLD));
        } else {
            tooltip.add(Component.translatable("tooltip.melmelix.worthy.locked")
                    .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("tooltip.melmelix.mjolnir.mastery")
                .withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("tooltip.melmelix.stormbreaker.throw")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
