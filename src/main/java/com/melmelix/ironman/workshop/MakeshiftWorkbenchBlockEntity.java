package com.melmelix.ironman.workshop;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.accelerator.AcceleratorRegistry;
import com.melmelix.ironman.bench.BenchCrafting;
import com.melmelix.ironman.bench.BenchFrame;
import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.bench.CraftSession;
import com.melmelix.ironman.cave.CaveWatch;
import com.melmelix.ironman.cave.CraftGames;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.story.IronManProgress;
import com.melmelix.quest.StoryMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * The assembly stand — where the arc reactor is built, wired, seated,
 * fuelled and finally ignited. Each step is a right-click while the relevant
 * material is in hand; mis-clicks tell the player what to use.
 */
public class MakeshiftWorkbenchBlockEntity extends BlockEntity implements BenchHost {

    // ---- the shared parts bench ----------------
    private final CraftSession craft = new CraftSession();
    @Override public CraftSession craft() { return craft; }
    @Override public BenchFrame benchFrame() {
        net.minecraft.world.level.block.state.BlockState st = getBlockState();
        // The facing is negated into a yaw for the frame; a block without FACING gets yaw 0.
        float yaw = st.hasProperty(MakeshiftWorkbenchBlock.FACING)
                ? -st.getValue(MakeshiftWorkbenchBlock.FACING).toYRot() : 0f;
        // The advanced stand gets a wider, taller frame.
        boolean wide = st.getBlock() instanceof AdvancedWorkbenchBlock;
        return BenchFrame.table(getBlockPos(), yaw, wide ? 0.5 : 0.0,
                wide ? 1.0f : 0.5f, 0.5f);
    }
    @Override public void benchChanged() { changed(); }

    /** Which bench surface this block is: 2 for the advanced stand, 1 for
     *  the basic one. */
    @Override public int benchKind() {
        // The value comes from the block type, so it changes when the block is swapped.
        return getBlockState().getBlock() instanceof AdvancedWorkbenchBlock
                ? 2 : 1;
    }

    // stages
    public static final int EMPTY = 0, HOUSING = 1, RING = 2, WRAPPED = 3,
            SEATED = 4, CYCLOTRON = 5, FUELLED = 6, COMPLETE = 7, IGNITING = 8,
            LIT = 9;
    public static final int IRON = 10, PALLADIUM = 8, WRAPS = 10, DEUTERIUM = 3;

    public static final int IGNITE_TICKS = 80;           // ~4 s
    /** Id of the modifier that holds the worker still while forging. */
    private static final ResourceLocation HOLD_ID = MelmeLixMod.id("workbench_hold");

    private int stage;
    private int count;
    private boolean cabled;
    private long igniteStart;

    // The player working the stand; others are locked out while they are online.
    private java.util.UUID worker;

    // The running work animation (0 none, 1 hammering, 2 soldering, 3 forging)
    // and the tick it started.
    private int anim;
    private long animStart;
    private boolean suitMode;   // forging a Mark-I armour piece, not a reactor
    private int suitPiece;      // the piece being forged
    private int matIron, matScrap, matWiring;   // materials fed so far
    /** Saved flag; with {@link #crafted} it exempts the stand from the
     *  journal requirement. */
    private boolean playerBuilt;
    /** True once a player placed this stand; exempts it from the journal
     *  requirement. */
    private boolean crafted;
    /** Suit piece flying out to its gantry (-1 = none), its launch time and
     *  where it is flying to. */
    private int flyPiece = -1;
    private long flyStart;
    private net.minecraft.core.BlockPos flyTo = net.minecraft.core.BlockPos.ZERO;
    /** How long the part flies before it drops onto its gantry. */
    public static final int FLY_TICKS = 25;

    /** The player driving an automatic feed ("press Apply"), so finished work
     *  can carry the feed on for them. */
    private java.util.UUID autoBy;
    /** True while this stand is building the advanced (Clean-Core) reactor
     *  from titanium instead of the stock one. */
    private boolean advanced;

    /** Materials loaned into the current craft. They are used before the
     *  player's own inventory and handed back when the reactor is taken or
     *  the craft is cancelled. */
    private final List<ItemStack> kit = new ArrayList<>();
    /** True while an automatic feed is resolving — learned minigames then
     *  play straight through. */
    private boolean autoRun;
    /** True for a suit piece finished from the lab computer: once it lands,
     *  the stand is freed instead of moving on to the next piece. */
    private boolean cmPiece;

    public MakeshiftWorkbenchBlockEntity(BlockPos pos, BlockState state) {
        super(Workshop.WORKBENCH_BE.get(), pos, state);
    }

    public int stage() { return stage; }

    public int count() { return count; }

    public boolean cabled() { return cabled; }

    public boolean suitMode() { return suitMode; }

    public boolean advanced() { return advanced; }

    /** Parts for the advanced reactor — the lab pipeline's own materials,
     *  titanium in place of iron plating. */
    private static Item titanium() { return LabComputerRegistry.TITANIUM_INGOT.get(); }
    private static Item chip() { return LabComputerRegistry.ELECTRONIC_CHIP.get(); }
    private static Item cleanCore() { return AcceleratorRegistry.CLEAN_CORE.get(); }

    /** The wrap step's solder: chips on the advanced chain, scrap on the
     *  stock one. */
    private Item solder() { return advanced ? chip() : Workshop.ELECTRONIC_SCRAP.get(); }

    // Mark-I piece materials, fed one at a time.
    public int matIron() { return matIron; }
    public int matScrap() { return matScrap; }
    public int matWiring() { return matWiring; }
    public int suitPiece() { return suitPiece; }
    /** Fraction of the current piece's materials fed in (for the screen). */
    public float suitMaterials() {
        int need = SuitRecipe.iron(suitPiece) + SuitRecipe.scrap(suitPiece) + SuitRecipe.wiring(suitPiece);
        // The total is the piece's three recipe amounts added together; a recipe total of 0 would
        // divide by zero.
        return (float) (matIron + matScrap + matWiring) / need;
    }

    /** 0..1 progress through the suit forging animation. */
    public float forging(long gameTime, float partialTick) {
        if (anim != WorkbenchAnims.FORGE) return 0f;
        // The result is clamped to 0..1 and partialTick smooths it between ticks.
        return Math.max(0f, Math.min(1f, (gameTime - animStart + partialTick) / WorkbenchAnims.FORGE_TICKS));
    }

    /** The suit part flying out (or -1), its launch time and the gantry it is
     *  heading to. */
    public int flyPiece() { return flyPiece; }
    public long flyStart() { return flyStart; }
    public net.minecraft.core.BlockPos flyTo() { return flyTo; }

    /** The player currently working this stand, if anyone. */
    public java.util.UUID worker() { return worker; }

    /** True while no reactor or suit build is underway. */
    private boolean idle() {
        // count is included because EMPTY with count > 0 means housing ingots are already in.
        return stage == EMPTY && count == 0 && !suitMode;
    }

    /** No craft of any kind in progress — the menu may open. */
    public boolean menuIdle() {
        // craft.idle() is also required, so a parts build in progress blocks the menu.
        return idle() && anim == WorkbenchAnims.NONE && flyPiece < 0 && kit.isEmpty()
                && craft.idle();
    }

    /** A fresh suit piece can begin for {@code player} on this stand. */
    public boolean suitWaiting(ServerPlayer player) {
        if (!idle() || anim != WorkbenchAnims.NONE || flyPiece >= 0) return false;
        IronManProgress.Rec rec = IronManProgress.of(player);
        return suitReady(rec);
    }

    /** The materials currently loaned into the craft. */
    public List<ItemStack> kit() { return kit; }

    /** A material of {@code item} to work with — a kit loan before the
     *  player's own inventory. */
    private ItemStack src(Player player, Item item, boolean creative) {
        // Kit loans are spent before the player's inventory. In creative the kit is still checked
        // first.
        for (ItemStack s : kit) if (!s.isEmpty() && s.is(item)) return s;
        return find(player, item, creative);
    }

    /** True when the worker has material for this beat, kit or inventory. */
    private boolean hasSrc(Player player, Item item) {
        for (ItemStack s : kit) if (!s.isEmpty() && s.is(item)) return true;
        return has(player, item);
    }

    /** Spend one unit of material for a beat: a kit loan first, the player's
     *  inventory otherwise. */
    private void takeSrc(Player player, Item item) {
        for (ItemStack s : kit) {
            if (!s.isEmpty() && s.is(item)) { s.shrink(1); return; }
        }
        takeOne(player, item);
    }

    /** 0..1 — how far the ignition sequence has got (for the screen). */
    public float ignition(long gameTime, float partialTick) {
        if (stage == LIT) return 1f;
        if (stage != IGNITING) return 0f;
        // partialTick is added so the screen moves smoothly between server ticks.
        return Math.max(0f, Math.min(1f, (gameTime - igniteStart + partialTick) / (float) IGNITE_TICKS));
    }

    /**
     * Whether {@code player} may work this stand. Free while no worker holds
     * it; otherwise locked to that worker. A worker who is offline loses the
     * stand, so the next player to use it claims it.
     */
    private boolean mayWork(ServerLevel server, Player player) {
        // A null worker, or the same worker, may always work the stand.
        if (worker == null || worker.equals(player.getUUID())) return true;
        // An offline worker's claim is dropped here, so the stand is never locked for good.
        if (server.getServer().getPlayerList().getPlayer(worker) == null) {
            worker = null;
            changed();
            return true;
        }
        return false;
    }

    /** A player touched the stand — advance the build if their hand fits. */
    public void use(Player player, ItemStack held) {
        if (!(level instanceof ServerLevel server)) return;
        // While an animation or a flight runs, clicks are ignored, so a step can't be started
        // twice.
        if (anim != WorkbenchAnims.NONE || flyPiece >= 0) return; // work or flight animation running
        if (!mayWork(server, player)) {
            say(player, "message.melmelix.workbench.busy", ChatFormatting.RED);
            return;
        }
        // A standing cave alert means no work at the stand.
        if (CaveWatch.alert(server, getBlockPos())) {
            say(player, "message.melmelix.cave.hide_work", ChatFormatting.RED);
            return;
        }
        // A minigame is due: any click opens it.
        if (dueGame() != 0) {
            startGame(server, player);
            return;
        }
        // A held car battery clamps onto a completed reactor.
        CarBatteryBlockEntity carBattery = CarBatteryBlockEntity.heldBy(server, player, getBlockPos());
        if (carBattery != null) {
            if (stage == COMPLETE && !cabled) {
                cabled = true;
                carBattery.clampTo(getBlockPos());
                changed();
                server.playSound(null, getBlockPos(), SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.8F, 0.7F);
                server.playSound(null, getBlockPos(), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8F, 1.3F);
                sparks(server, 6);
                say(player, "message.melmelix.workbench.clamped", ChatFormatting.AQUA);
            } else {
                say(player, "message.melmelix.workbench.not_ready", ChatFormatting.RED);
            }
            return;
        }
        // An idle stand opens the shared parts bench.
        if (legacyIdle() && player instanceof ServerPlayer sp) {
            BenchCrafting.open(sp, getBlockPos());
            return;
        }
        // A player ready for their next suit piece starts it here; otherwise
        // an unbuilt stand asks for the journal first.
        IronManProgress.Rec rec = player instanceof ServerPlayer sp0
                ? IronManProgress.of(sp0) : null;
        if (idle() && rec != null) {
            // A suit piece starts only with an empty kit, so reactor loans never mix with suit
            // materials.
            if (kit.isEmpty() && suitReady(rec)) {
                suitMode = true;
                // The next piece index equals the number of pieces already done.
                suitPiece = rec.suitPieces;
                matWiring = 0;
                matScrap = 0;
                matIron = 0;
                claim(player);
                changed();
            } else if (!playerBuilt && !crafted && !rec.has(1)
                    && !rec.has(2)
                    && !StoryMode.off(server)) {
                // Neither built nor placed by a player, and the player knows
                // neither blueprint: outside a relaxed world, the journal comes first.
                say(player, "message.melmelix.workbench.need_journal", ChatFormatting.YELLOW);
                return;
            }
        }
        boolean creative = player.getAbilities().instabuild;

        if (suitMode) {                                      // Mark-I piece assembly
            suitInput(server, player, held, creative);
            return;
        }

        switch (stage) {
            case EMPTY -> {
                boolean ti = held.is(titanium());
                // The first ingot may be either iron or titanium. After that only the metal
                // matching the chosen chain is accepted.
                if (count == 0 ? !(ti || held.is(Items.IRON_INGOT))
                        : !held.is(advanced ? titanium() : Items.IRON_INGOT)) { next(player); return; }
                // Titanium, or a player who already knows the reactor,
                // needs the full advanced bench.
                if (count == 0 && !AdvancedWorkbenchBlock.fullBench(server, getBlockPos())
                        && (ti || (rec != null && rec.has(2)))) {
                    player.displayClientMessage(AdvancedWorkbenchBlock.needsAdvanced()
                            .withStyle(ChatFormatting.YELLOW), true);
                    return;
                }
                // On the advanced bench the reactor recipe must be learned first.
                if (count == 0 && rec != null && server.getBlockState(getBlockPos()).getBlock()
                        instanceof AdvancedWorkbenchBlock
                        && !BenchRecipes.learned((ServerPlayer) player,
                                ti ? BenchRecipes.Recipe.ADVANCED_ARC_REACTOR
                                        : BenchRecipes.Recipe.ARC_REACTOR)) {
                    player.displayClientMessage(Component.translatable(
                            "message.melmelix.bench.not_learned",
                            (ti ? BenchRecipes.Recipe.ADVANCED_ARC_REACTOR
                                    : BenchRecipes.Recipe.ARC_REACTOR).title())
                            .withStyle(ChatFormatting.YELLOW), true);
                    return;
                }
                // The chain is fixed by the first ingot and stays fixed until the stand is reset.
                if (count == 0) advanced = ti;
                claim(player);
                consume(held, creative);
                count++;
                clank(server, (advanced ? 1.15F : 1.0F) + count * 0.04F);
                // At 10 ingots the housing minigame opens, and dueGame() then reports 3.
                if (count >= 10) startGame(server, player);
                else progress(player, advanced ? "housing_ti" : "housing", count, 10);
            }
            case HOUSING -> {
                if (!held.is(Workshop.PALLADIUM_PIECE.get())) { next(player); return; }
                claim(player);
                consume(held, creative);
                count++;
                // Each palladium piece sends up a glowing fleck.
                clank(server, 1.3F + count * 0.05F);
                server.sendParticles(ParticleTypes.LAVA,
                        x(), y(), z(), 1, 0.1, 0.0, 0.1, 0.0);
                if (count >= 8) {
                    advance(RING);
                    say(player, "message.melmelix.workbench.done.ring", ChatFormatting.GOLD);
                } else progress(player, "ring", count, 8);
            }
            case RING -> {
                if (!held.is(Workshop.COPPER_WIRING.get())) { next(player); return; }
                // Solder is checked before anything is spent, so a failed click costs nothing.
                if (!creative && !hasSrc(player, solder())) {
                    say(player, advanced ? "message.melmelix.workbench.need_chip"
                            : "message.melmelix.workbench.need_scrap", ChatFormatting.RED);
                    return;
                }
                claim(player);
                // Solder comes from the kit or the inventory, while the wiring itself comes from
                // the held stack.
                if (!creative) takeSrc(player, solder());
                consume(held, creative);
                count++;
                // Rising pitch as the ring fills — you can hear you're winning.
                server.playSound(null, getBlockPos(), SoundEvents.CHAIN_PLACE,
                        SoundSource.BLOCKS, 0.7F, 1.4F + count * 0.03F);
                if (count >= 10) startGame(server, player);
                else progress(player, "wrap", count, 10);
            }
            case WRAPPED -> {
                // An empty hand is what seats the case, so any held item only shows the hint.
                if (!held.isEmpty()) { next(player); return; }   // empty hand seats the case
                claim(player);
                advance(SEATED);
                server.playSound(null, getBlockPos(), SoundEvents.IRON_DOOR_CLOSE,
                        SoundSource.BLOCKS, 0.6F, 1.6F);
                say(player, "message.melmelix.workbench.done.seated", ChatFormatting.GOLD);
            }
            case SEATED -> {
                if (!held.is(Workshop.CYCLOTRON.get())) { next(player); return; }
                claim(player);
                consume(held, creative);
                advance(CYCLOTRON);
                server.playSound(null, getBlockPos(), SoundEvents.IRON_DOOR_CLOSE,
                        SoundSource.BLOCKS, 0.7F, 1.2F);
                server.playSound(null, getBlockPos(), SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.BLOCKS, 0.3F, 1.8F);
                say(player, "message.melmelix.workbench.done.cyclotron", ChatFormatting.GOLD);
            }
            case CYCLOTRON -> {
                if (!held.is(Workshop.DEUTERIUM_CANISTER.get())) { next(player); return; }
                claim(player);
                consume(held, creative);
                count++;
                server.playSound(null, getBlockPos(), SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.BLOCKS, 0.35F, 1.5F);   // the pressurised charge hiss
                server.sendParticles(ParticleTypes.CLOUD, x(), y(), z(), 3, 0.08, 0.02, 0.08, 0.01);
                if (count >= 3) {
                    advance(FUELLED);
                    say(player, advanced ? "message.melmelix.workbench.done.fuelled_core"
                            : "message.melmelix.workbench.done.fuelled", ChatFormatting.GOLD);
                } else progress(player, "deuterium", count, 3);
            }
            case FUELLED -> {
                if (advanced) {
                    // Clean-Core branch: seating the core starts the ignition
                    // straight away — no converter, no battery.
                    if (!held.is(cleanCore())) { next(player); return; }
                    claim(player);
                    consume(held, creative);
                    // The advanced chain skips COMPLETE and the battery and goes straight to the
                    // spin-up.
                    stage = IGNITING;
                    count = 0;
                    igniteStart = server.getGameTime();
                    changed();
                    server.playSound(null, getBlockPos(), SoundEvents.LEVER_CLICK,
                            SoundSource.BLOCKS, 0.8F, 1.3F);
                    server.playSound(null, getBlockPos(), SoundEvents.BEACON_POWER_SELECT,
                            SoundSource.BLOCKS, 0.6F, 1.4F);
                    server.playSound(null, getBlockPos(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                            SoundSource.BLOCKS, 0.7F, 1.6F);
                    server.sendParticles(ParticleTypes.END_ROD,
                            x(), y(), z(), 6, 0.04, 0.04, 0.04, 0.04);
                    say(player, "message.melmelix.workbench.done.core", ChatFormatting.AQUA);
                    return;
                }
                if (!held.is(Workshop.ENERGY_CONVERTER.get())) { next(player); return; }
                claim(player);
                consume(held, creative);
                advance(COMPLETE);
                server.playSound(null, getBlockPos(), SoundEvents.LEVER_CLICK,
                        SoundSource.BLOCKS, 0.8F, 1.1F);
                server.playSound(null, getBlockPos(), SoundEvents.IRON_DOOR_CLOSE,
                        SoundSource.BLOCKS, 0.5F, 1.8F);
                say(player, "message.melmelix.workbench.done.complete", ChatFormatting.AQUA);
            }
            case LIT -> {
                // The lit reactor is taken with an empty hand.
                if (!held.isEmpty()) { next(player); return; }
                boolean adv = advanced;
                ItemStack reactor = new ItemStack(adv ? Workshop.ADVANCED_ARC_REACTOR.get()
                        : Workshop.ARC_REACTOR.get());
                if (!player.getInventory().add(reactor)) player.drop(reactor, false);
                for (ItemStack s : kit) {              // leftover loaned materials
                    // add() may take only part of the stack, so the emptiness check is repeated
                    // before dropping the rest.
                    if (!s.isEmpty() && !player.getInventory().add(s) && !s.isEmpty()) {
                        player.drop(s, false);
                    }
                }
                // The kit is emptied only after every loan has been handed back or dropped.
                kit.clear();
                // Record the recipe as made by this player.
                if (player instanceof ServerPlayer owner) {
                    BenchRecipes.made(owner,
                            adv ? BenchRecipes.Recipe.ADVANCED_ARC_REACTOR
                                    : BenchRecipes.Recipe.ARC_REACTOR);
                }
                // The stand resets after the reactor has been given out; playerBuilt and crafted
                // are left as they are.
                stage = EMPTY;
                count = 0;
                cabled = false;
                advanced = false;
                worker = null;
                // Bit 2 in the progress record marks the reactor as made; both the journal check
                // in use() and suitReady() read it.
                if (rec != null) {
                    rec.set(2, true);
                    // The cast holds because rec is non-null only when the player is a
                    // ServerPlayer.
                    IronManProgress.changed((ServerPlayer) player);
                    IronManProgress.tryAlign((ServerPlayer) player);
                }
                setLit(false);
                changed();
                server.playSound(null, getBlockPos(), SoundEvents.BEACON_DEACTIVATE,
                        SoundSource.BLOCKS, 0.4F, 1.6F);
                server.playSound(null, getBlockPos(), SoundEvents.ITEM_PICKUP,
                        SoundSource.PLAYERS, 0.6F, 0.8F);
                say(player, adv ? "message.melmelix.workbench.taken_advanced"
                        : "message.melmelix.workbench.taken", ChatFormatting.AQUA);
            }
            // COMPLETE waits for a battery clamp and the button; IGNITING waits for serverTick.
            default -> next(player); // COMPLETE / IGNITING: nothing for a hand to do
        }
    }

    /**
     * Whether the player is ready to forge their next suit piece here: fewer
     * than four pieces and the suit not yet forged, and either the lab-lit
     * state with all placements, or a relaxed world where the reactor is known
     * and this is not a full advanced bench.
     */
    private boolean suitReady(IronManProgress.Rec rec) {
        // Four pieces, or flag 4, means the suit is finished.
        if (rec == null || rec.suitPieces >= 4 || rec.has(4)) {
            return false;
        }
        // Story path: all placement bits, 15 = 1|2|4|8, together with flag 64.
        if (rec.placed == 15 && rec.has(64)) {
            return true;
        }
        // Relaxed-world path: it needs the reactor to be known and the stand not to be a full
        // advanced bench.
        return level != null && !level.isClientSide
                && StoryMode.off(level)
                && rec.has(2)
                && !AdvancedWorkbenchBlock.fullBench(level, getBlockPos());
    }

    /** A one-click build: feed every beat in order from the player's stock
     *  and kit, start each due minigame, and carry on (via
     *  {@link #continueAuto}) after each piece of work finishes. */
    public void autoApply(Player player) {
        if (!(level instanceof ServerLevel server)) return;
        if (anim != WorkbenchAnims.NONE || flyPiece >= 0) return;
        if (!mayWork(server, player)) {
            say(player, "message.melmelix.workbench.busy", ChatFormatting.RED);
            return;
        }
        if (CaveWatch.alert(server, getBlockPos())) {
            say(player, "message.melmelix.cave.hide_work", ChatFormatting.RED);
            return;
        }
        autoBy = null;
        // An idle stand behaves like a bare-handed click.
        if (legacyIdle()) {
            use(player, ItemStack.EMPTY);
            return;
        }
        if (dueGame() != 0) {     // a minigame is due: drive it
            // autoBy is recorded so continueAuto() can carry on for this player after the work
            // animation.
            autoBy = player.getUUID();
            autoRun = true;
            // The try/finally makes sure autoRun never stays set after an exception.
            try {
                startGame(server, player);
            } finally {
                autoRun = false;
            }
            return;
        }
        boolean creative = player.getAbilities().instabuild;
        boolean any = false;
        autoRun = true;
        try {
            any = autoFeed(player, creative);
        } finally {
            autoRun = false;
        }
        if (!any) {
            use(player, ItemStack.EMPTY);   // nothing new to feed: show the hint
            return;
        }
        player.getInventory().setChanged();
        // Work was started, so the feed resumes when finishWork() or landed() calls
        // continueAuto().
        if (anim != WorkbenchAnims.NONE || dueGame() != 0) {
            autoBy = player.getUUID();      // continueAuto redrives it
        } else if (flyPiece < 0 && (suitMode || stage < COMPLETE)) {
            // Fed what it could but ran short of materials.
            say(player, "message.melmelix.workbench.auto_short", ChatFormatting.YELLOW);
        } else if (stage == COMPLETE && !cabled) {
            next(player);           // the battery still needs clamping
        }
    }

    /** Feed the stand from the player's stock until a beat refuses, work
     *  starts, or materials run out. Returns whether anything went in. */
    private boolean autoFeed(Player player, boolean creative) {
        boolean any = false;
        // Bounded so a feed can never loop without end.
        for (int guard = 0; guard < 256 && anim == WorkbenchAnims.NONE && flyPiece < 0 && dueGame() == 0; guard++) {
            ItemStack src = autoSource(player, creative);
            if (src == null) break;
            long before = signature();
            // The feed goes through use() so it passes the same checks, claims and sounds as a
            // hand click. Kit stacks and inventory stacks are shrunk in place by consume().
            use(player, src);
            // An unchanged signature means use() refused the material, so feeding it again would
            // only repeat the refusal.
            if (signature() == before) break;     // beat refused
            any = true;
        }
        return any;
    }

    /** Re-drive an automatic feed after its work finishes — only for the
     *  worker who started it. */
    private void continueAuto(Player player) {
        java.util.UUID by = autoBy;
        autoBy = null;
        // The feed continues only for the player who started it, and only while that player still
        // holds the stand.
        if (by != null && player != null && by.equals(player.getUUID())
                && by.equals(worker)) {
            autoApply(player);
        }
    }

    /** A comparable fingerprint of the stand's progress plus whether an
     *  animation runs, so the feed can tell whether a click advanced anything. */
    private long signature() {
        // Packs progress into one long so a click that changed nothing reads as equal. The fields
        // get 64, 2, 8 and 128 slots, so counts up to 63 and materials up to 127 stay distinct.
        // For example, stage 2, count 5 and no suit mode give ((2*64+5)*2)*8 before the material
        // terms. Bit 60 marks a running animation, which lies far above the packed fields.
        return (((((stage * 64L + count) * 2 + (suitMode ? 1 : 0)) * 8 + suitPiece)
                * 128 + matIron) * 128 + matScrap) * 128 + matWiring
                + (anim != WorkbenchAnims.NONE ? (1L << 60) : 0);
    }

    /** One material the next beat wants, from the kit or the player's stock.
     *  null = nothing useful left. */
    private ItemStack autoSource(Player player, boolean creative) {
        IronManProgress.Rec rec = player instanceof ServerPlayer sp ? IronManProgress.of(sp) : null;
        // A suit piece in progress or ready to start: its materials.
        if (suitMode || (idle() && kit.isEmpty() && suitReady(rec))) {
            // When suit mode is not yet on, rec is non-null here, because suitReady() returned
            // true only for a non-null record.
            int p = suitMode ? suitPiece : rec.suitPieces;
            // Before the piece has started nothing has been fed, so the whole recipe is still
            // needed.
            int ni = SuitRecipe.iron(p) - (suitMode ? matIron : 0);
            int ns = SuitRecipe.scrap(p) - (suitMode ? matScrap : 0);
            int nw = SuitRecipe.wiring(p) - (suitMode ? matWiring : 0);
            // Materials are offered in a fixed order: iron first, then scrap, then wiring.
            ItemStack s = ni > 0 ? src(player, Items.IRON_INGOT, creative) : null;
            if (s == null && ns > 0) s = src(player, Workshop.ELECTRONIC_SCRAP.get(), creative);
            if (s == null && nw > 0) s = src(player, Workshop.COPPER_WIRING.get(), creative);
            return s;
        }
        return switch (stage) {
            case EMPTY -> count > 0
                    ? src(player, advanced ? titanium() : Items.IRON_INGOT, creative)
                    // On a full bench with a clean core in hand, titanium
                    // comes first.
                    : firstIngot(player, creative,
                            level != null && AdvancedWorkbenchBlock.fullBench(level, getBlockPos()));
            case HOUSING -> src(player, Workshop.PALLADIUM_PIECE.get(), creative);
            // Wiring is offered only while solder is on hand; otherwise the RING beat would refuse
            // it and the feed would stop anyway.
            case RING -> !creative && !hasSrc(player, solder())
                    ? null : src(player, Workshop.COPPER_WIRING.get(), creative);
            // An empty stack is non-null, so the feed goes on to click the case into its seat.
            case WRAPPED -> ItemStack.EMPTY;   // the seat click takes an empty hand
            case SEATED -> src(player, Workshop.CYCLOTRON.get(), creative);
            case CYCLOTRON -> src(player, Workshop.DEUTERIUM_CANISTER.get(), creative);
            case FUELLED -> src(player,
                    advanced ? cleanCore() : Workshop.ENERGY_CONVERTER.get(), creative);
            default -> null;   // complete / igniting / lit
        };
    }

    /** Titanium when a clean core is in hand on a full bench, else iron. */
    private static ItemStack firstIngot(Player player, boolean creative, boolean full) {
        // Creative is excluded, because find() in creative always returns a fresh stack and would
        // always pick titanium.
        if (!creative && full && has(player, cleanCore())) {
            ItemStack ti = find(player, titanium(), false);
            if (ti != null) return ti;
        }
        return find(player, Items.IRON_INGOT, creative);
    }

    /** A stack of {@code item} to spend: in creative a throwaway copy, else
     *  the first one found in {@code player}'s inventory, else null. */
    private static ItemStack find(Player player, Item item, boolean creative) {
        // Creative gets a new stack each time, so consume() never reaches the player's inventory.
        if (creative) return new ItemStack(item);
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.is(item)) return s;
        }
        return null;
    }

    /** True while there is something to take back. A part mid-flight and an
     *  igniting or lit reactor can't be cancelled; idle has nothing to return. */
    public boolean cancellable() {
        // A part in flight must land first; landed() credits it and cleans up.
        if (flyPiece >= 0) return false;
        if (suitMode) return true;
        return (stage != EMPTY || count > 0)
                && stage != IGNITING && stage != LIT;
    }

    /**
     * Abandon the craft in progress and hand back what was put into it
     * ({@link #contents()}), dropping what doesn't fit. Stops a running
     * animation, unclamps a cabled battery and frees the stand. Returns
     * whether the craft was cancelled.
     */
    public boolean cancel(Player player) {
        if (!(level instanceof ServerLevel server)) return false;
        if (!cancellable()) {
            // Only igniting or flying states are worth a message. LIT and an idle stand just
            // refuse without one.
            if (stage == IGNITING || flyPiece >= 0) {
                say(player, "message.melmelix.workbench.no_cancel", ChatFormatting.RED);
            }
            return false;
        }
        if (!mayWork(server, player)) {
            say(player, "message.melmelix.workbench.busy", ChatFormatting.RED);
            return false;
        }
        // The refund list is built before the state is reset, because contents() reads stage,
        // count and the kit.
        java.util.List<ItemStack> refund = player.getAbilities().instabuild
                ? java.util.List.of() : contents();  // creative: stock already infinite
        // released() is called before worker is cleared, so it can still find the player to
        // release.
        released();               // stop a forging arm
        autoBy = null;            // a one-click feed loses its worker
        if (cabled) {
            CarBatteryBlockEntity.releaseFrom(server, getBlockPos());
            cabled = false;
        }
        stage = EMPTY;
        count = 0;
        advanced = false;
        suitMode = false;
        matWiring = 0;
        matScrap = 0;
        matIron = 0;
        worker = null;            // free the stand for the next worker
        kit.clear();              // the loaned materials come back via `refund`
        setLit(false);
        changed();

        for (ItemStack s : refund) {
            // Copies are handed out, so the refund list never shares stacks with the player's
            // inventory.
            ItemStack give = s.copy();
            if (!player.getInventory().add(give) && !give.isEmpty()) {
                player.drop(give, false);
            }
        }
        player.getInventory().setChanged();

        server.playSound(null, getBlockPos(), SoundEvents.CHAIN_BREAK,
                SoundSource.BLOCKS, 0.8F, 0.9F);
        server.playSound(null, getBlockPos(), SoundEvents.ITEM_PICKUP,
                SoundSource.PLAYERS, 0.6F, 0.8F);
        server.sendParticles(ParticleTypes.POOF, x(), y(), z(), 6, 0.15, 0.05, 0.15, 0.01);
        say(player, refund.isEmpty()
                        ? "message.melmelix.workbench.cancelled_free"
                        : "message.melmelix.workbench.cancelled",
                ChatFormatting.GOLD);
        return true;
    }

    /** One right-click in suit assembly: a material toward the part, and once
     *  all are in, the piece's minigame. */
    private void suitInput(ServerLevel server, Player player, ItemStack held, boolean creative) {
        int p = suitPiece;
        // Each material is accepted only up to the recipe's amount; anything more falls through to
        // the hint.
        if (held.is(Items.IRON_INGOT) && matIron < SuitRecipe.iron(p)) {
            consume(held, creative); matIron++;
            clank(server, 0.9F + matIron * 0.03F);
        } else if (held.is(Workshop.ELECTRONIC_SCRAP.get()) && matScrap < SuitRecipe.scrap(p)) {
            consume(held, creative); matScrap++;
            server.playSound(null, getBlockPos(), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.6F, 1.5F);
        } else if (held.is(Workshop.COPPER_WIRING.get()) && matWiring < SuitRecipe.wiring(p)) {
            consume(held, creative); matWiring++;
            server.playSound(null, getBlockPos(), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.7F, 1.2F);
        } else {
            suitProgress(player, ChatFormatting.YELLOW);   // wrong/extra material — tell them what it needs
            return;
        }
        changed();
        boolean full = matIron >= SuitRecipe.iron(p)
                && matScrap >= SuitRecipe.scrap(p)
                && matWiring >= SuitRecipe.wiring(p);
        // Once all three materials are in, minigame 5 is due, which matches dueGame().
        if (full) startGame(server, player);
        else suitProgress(player, ChatFormatting.GOLD);
    }

    private void suitProgress(Player player, ChatFormatting style) {
        if (player == null) return;
        int p = suitPiece;
        player.displayClientMessage(Component.translatable(
                "message.melmelix.suit.progress",
                Component.translatable("message.melmelix.suit.piece." + SuitRecipe.NAMES[p]),
                matIron, SuitRecipe.iron(p),
                matScrap, SuitRecipe.scrap(p),
                matWiring, SuitRecipe.wiring(p)).withStyle(style), true);
    }

    /** The piece is forged — send it flying to the nearest gantry; it lands
     *  in {@link #landed}. */
    private void pieceDone(ServerLevel server) {
        flyPiece = suitPiece;
        flyStart = server.getGameTime();
        flyTo = nearestGantry(server);
        server.playSound(null, getBlockPos(), SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.4F, 1.3F);
        server.playSound(null, getBlockPos(), SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.6F, 0.8F);
        changed();
    }

    /** The part settled into its gantry — credit the worker, then either move
     *  on to the next piece or free the stand. */
    private void landed(ServerLevel server) {
        // The worker is read before any reset, because landed() may free the stand.
        java.util.UUID who = worker;
        int piece = flyPiece;
        flyPiece = -1;
        Player player = who == null ? null : server.getPlayerByUUID(who);
        server.playSound(null, flyTo, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8F, 0.8F);
        if (who != null) {
            IronManProgress.Rec rec = IronManProgress.of(server.getServer(), who);
            // Credit the landed piece index rather than incrementing, so a
            // piece is never counted twice.
            rec.suitPieces = Math.max(rec.suitPieces, piece + 1);
            // After the fourth piece the placement bits are cleared.
            if (rec.suitPieces >= 4) rec.placed = 0;
            // An offline worker has no player to sync; mark the data dirty instead.
            if (player instanceof ServerPlayer sp) IronManProgress.changed(sp);
            else IronManProgress.dirty(server.getServer());
            if (rec.suitPieces >= 4) {
                // All four parts are done — free the stand.
                suitMode = false;
                worker = null;
                autoBy = null;
                if (player != null) say(player, "message.melmelix.suit.done", ChatFormatting.AQUA);
            } else {
                suitPiece = rec.suitPieces;            // straight on to the next part
                if (player != null) say(player, "message.melmelix.suit.next." + SuitRecipe.NAMES[suitPiece], ChatFormatting.GOLD);
            }
        } else {
            // No worker to credit — just free the stand.
            suitMode = false;
            autoBy = null;
        }
        // A lab computer piece frees the stand even when pieces remain, overriding the next-piece
        // branch above.
        if (cmPiece) {           // a lab computer piece never continues to the next one
            cmPiece = false;
            suitMode = false;
            worker = null;
            autoBy = null;
        }
        matWiring = 0; matScrap = 0; matIron = 0;
        changed();
        // Keep an automatic feed going onto the next piece.
        if (suitMode) continueAuto(player);
    }

    /** The nearest suit gantry to the stand (where a suit part lands), or a
     *  spot just above the stand if none is in range. */
    private net.minecraft.core.BlockPos nearestGantry(ServerLevel server) {
        // If no gantry is found, the part lands two blocks above the stand.
        net.minecraft.core.BlockPos best = getBlockPos().above(2);
        double bd = Double.MAX_VALUE;
        net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
        net.minecraft.core.BlockPos c = getBlockPos();
        // The search covers a 25 x 7 x 25 box and skips unloaded positions, so no chunk gets
        // loaded.
        for (int dx = -12; dx <= 12; dx++)
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -12; dz <= 12; dz++) {
                    p.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                    // isLoaded() is checked first so getBlockState() never forces a chunk to load.
                    if (!server.isLoaded(p) || !server.getBlockState(p).is(Workshop.SUIT_GANTRY.get())) continue;
                    double d = p.distSqr(c);
                    // The mutable position is copied with immutable() before it is kept, because p
                    // changes on each step.
                    if (d < bd) { bd = d; best = p.immutable(); }
                }
        return best;
    }

    public boolean playerBuilt() {
        return playerBuilt;
    }

    /** A player placed this stand — mark it {@link #crafted}. */
    public void placedByPlayer() {
        crafted = true;
        setChanged();
    }

    /** First feed claims the stand for {@code player}. */
    private void claim(Player player) {
        // A claim never replaces an existing worker.
        if (worker == null) {
            worker = player.getUUID();
            changed();
        }
    }

    private static void consume(ItemStack held, boolean creative) {
        if (!creative) held.shrink(1);
    }

    private static boolean has(Player player, Item item) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(item)) return true;
        }
        return false;
    }

    private static boolean takeOne(Player player, Item item) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) {
                s.shrink(1);
                inv.setChanged();
                return true;
            }
        }
        return false;
    }

    private void advance(int to) {
        stage = to;
        count = 0;
        changed();
    }

    /** What the stand is waiting for — shown on a wrong click and by the
     *  screen. */
    public Component hint() {
        // The Clean-Core steps carry their own text.
        if (advanced) switch (stage) {
            case EMPTY -> {
                return Component.translatable("message.melmelix.workbench.next.housing_ti",
                        count, 10);
            }
            case RING -> {
                return Component.translatable("message.melmelix.workbench.next.wrap_chip",
                        count, 10);
            }
            case FUELLED -> {
                return Component.translatable("message.melmelix.workbench.next.core");
            }
            case IGNITING -> {
                return Component.translatable("message.melmelix.workbench.core_igniting");
            }
            default -> { /* the stock hints below cover the rest */ }
        }
        return switch (stage) {
            case EMPTY -> Component.translatable(count == 0
                    ? "message.melmelix.workbench.next.housing_start"
                    : "message.melmelix.workbench.next.housing", count, 10);
            case HOUSING -> Component.translatable("message.melmelix.workbench.next.ring", count, 8);
            case RING -> Component.translatable("message.melmelix.workbench.next.wrap", count, 10);
            case WRAPPED -> Component.translatable("message.melmelix.workbench.next.seat");
            case SEATED -> Component.translatable("message.melmelix.workbench.next.cyclotron");
            case CYCLOTRON -> Component.translatable("message.melmelix.workbench.next.deuterium", count, 3);
            case FUELLED -> Component.translatable("message.melmelix.workbench.next.converter");
            case COMPLETE -> Component.translatable(cabled
                    ? "message.melmelix.workbench.next.button"
                    : "message.melmelix.workbench.next.cables");
            case IGNITING -> Component.translatable("message.melmelix.workbench.igniting");
            default -> Component.translatable("message.melmelix.workbench.next.take");
        };
    }

    private void next(Player player) {
        player.displayClientMessage(hint().copy().withStyle(ChatFormatting.YELLOW), true);
    }

    private static void progress(Player player, String step, int n, int of) {
        player.displayClientMessage(Component.translatable(
                "message.melmelix.workbench.progress." + step, n, of)
                .withStyle(ChatFormatting.GOLD), true);
    }

    private static void say(Player player, String key, ChatFormatting style) {
        player.displayClientMessage(Component.translatable(key).withStyle(style), true);
    }

    private double x() { return getBlockPos().getX() + 0.5; }
    private double y() { return getBlockPos().getY() + 1.08; }   // just above the stand's top
    private double z() { return getBlockPos().getZ() + 0.5; }

    private void clank(ServerLevel server, float pitch) {
        server.playSound(null, getBlockPos(), SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.35F, pitch);
        server.sendParticles(ParticleTypes.CRIT, x(), y(), z(), 4, 0.12, 0.02, 0.12, 0.08);
    }

    private void sparks(ServerLevel server, int n) {
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK, x(), y(), z(), n, 0.15, 0.05, 0.15, 0.2);
    }

    /** The minigame due now (3 = housing, 4 = wrap, 5 = suit piece), or 0. */
    public int dueGame() {
        // While an animation or flight is running, no minigame is due, so gameDone() rejects
        // results that arrive late.
        if (anim != WorkbenchAnims.NONE || flyPiece >= 0) return 0;
        if (suitMode) {
            int p = suitPiece;
            return matIron >= SuitRecipe.iron(p) && matScrap >= SuitRecipe.scrap(p)
                    && matWiring >= SuitRecipe.wiring(p) ? CraftGames.FIT : 0;   // 5 = iron suit
        }
        if (stage == EMPTY && count >= 10) return CraftGames.HOUSING;
        if (stage == RING && count >= 10) return CraftGames.WELD;
        return 0;
    }

    /** The work animation for a minigame: 1 hammering (housing), 2 soldering
     *  (wrap), 3 forging (suit piece). */
    private static int animFor(int game) {
        // 3→1 hammering and 4→2 soldering; every other game number, which in practice means 5, →3
        // forging.
        return game == CraftGames.HOUSING ? WorkbenchAnims.HAMMER
                : game == CraftGames.WELD ? WorkbenchAnims.SOLDER : WorkbenchAnims.FORGE;
    }

    /** Open the due minigame for the player. */
    private void startGame(ServerLevel server, Player player) {
        int game = dueGame();
        if (game == 0 || !(player instanceof ServerPlayer sp)) return;
        // During an automatic feed a game the player has already learned is
        // skipped and goes straight to the work animation.
        if (autoRun && com.melmelix.ironman.cave.CraftGames.learned(sp, game)) {
            worked(server, sp, game);
            return;
        }
        // Variant is the piece index for suit games, and 1 for Clean-Core or 0 for the stock
        // reactor otherwise.
        int variant = game == CraftGames.FIT ? suitPiece : (advanced ? 1 : 0);  // 1 = Clean-Core
        com.melmelix.ironman.cave.CraftGames.open(sp, game, getBlockPos(), variant);
        say(player, "message.melmelix.craft.open." + game, ChatFormatting.GOLD);
    }

    /** Start the work animation for a minigame's result; the step completes
     *  when it ends. */
    private void worked(ServerLevel server, Player player, int game) {
        int kind = animFor(game);
        begin(server, player, kind);
        say(player, kind == WorkbenchAnims.HAMMER ? "message.melmelix.workbench.hammering"
                : kind == WorkbenchAnims.SOLDER ? "message.melmelix.workbench.soldering"
                : "message.melmelix.workbench.forging", ChatFormatting.GOLD);
    }

    /** Accept a minigame result: a played housing or wrap game finishes at
     *  once; a skipped one, or a suit piece, runs the work animation. */
    public void gameDone(ServerPlayer player, int game, boolean skipped) {
        if (!(level instanceof ServerLevel server)) return;
        // A result that doesn't match the due game, or comes from a player who may not work the
        // stand, is dropped.
        if (dueGame() != game || !mayWork(server, player)) return; // stale / foreign result
        if (CaveWatch.alert(server, getBlockPos())) {
            say(player, "message.melmelix.cave.hide_work", ChatFormatting.RED);
            return;
        }
        // A skipped game, or any suit piece, goes through the timed animation; a played housing or
        // wrap game finishes at once.
        if (skipped || game == CraftGames.FIT) {
            worked(server, player, game);
        } else {
            clank(server, 1.2F);
            sparks(server, 10);
            server.playSound(null, getBlockPos(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.25F, 1.8F);
            finishWork(server, player, animFor(game));
        }
    }

    /** Start a work animation and hold the worker in place. */
    private void begin(ServerLevel server, Player player, int kind) {
        anim = kind;
        animStart = server.getGameTime();
        hold(player, true);
        changed();
    }

    /** Freeze {@code player}'s movement and jumping while they work
     *  ({@code on}), or release them. */
    private static void hold(Player player, boolean on) {
        if (player == null) return;
        // A -1 ADD_MULTIPLIED_TOTAL modifier brings movement speed and jump strength to zero.
        for (var attr : java.util.List.of(
                net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED,
                net.minecraft.world.entity.ai.attributes.Attributes.JUMP_STRENGTH)) {
            var inst = player.getAttribute(attr);
            if (inst == null) continue;
            // The fixed HOLD_ID keeps this from stacking when it is called every tick.
            if (on && !inst.hasModifier(HOLD_ID)) {
                inst.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        HOLD_ID, -1.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else if (!on && inst.hasModifier(HOLD_ID)) {
                inst.removeModifier(HOLD_ID);
            }
        }
    }

    /** Run the work animation on the server: swings, sounds and particles,
     *  then finish the step when it ends. */
    private void workTick(ServerLevel server) {
        long t = server.getGameTime() - animStart;
        Player player = worker == null ? null : server.getPlayerByUUID(worker);
        // The hold is applied again each tick, because transient modifiers can be lost, for
        // example when the player rejoins.
        if (player != null) hold(player, true);            // keep the worker held
        if (anim == WorkbenchAnims.FORGE) {
            // Suit forging — hammer blows, torch sparks and hissing.
            if (t % 8 == 4) {
                if (player != null) player.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
                server.playSound(null, getBlockPos(), SoundEvents.ANVIL_USE, SoundSource.BLOCKS,
                        0.45F, 0.8F + server.getRandom().nextFloat() * 0.3F);
                server.sendParticles(ParticleTypes.CRIT, x(), y() + 0.1, z(), 6, 0.1, 0.05, 0.1, 0.15);
            }
            if (t % 3 == 0) {                              // the torch orbits + sparks as it works the part
                double a = t * 0.4;
                double px = x() + Math.cos(a) * 0.15, pz = z() + Math.sin(a) * 0.1;
                server.sendParticles(ParticleTypes.ELECTRIC_SPARK, px, y() + 0.15, pz, 3, 0.02, 0.02, 0.02, 0.2);
                server.sendParticles(ParticleTypes.SMALL_FLAME, px, y() + 0.12, pz, 1, 0.01, 0.01, 0.01, 0);
            }
            if (t % 16 == 8) server.playSound(null, getBlockPos(), SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.15F, 1.6F);
        } else if (anim == WorkbenchAnims.HAMMER) {
            // Hammering the housing to one side, clanging.
            if (t % 8 == 4) {
                if (player != null) player.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
                server.playSound(null, getBlockPos(), SoundEvents.ANVIL_USE, SoundSource.BLOCKS,
                        0.45F, 0.9F + server.getRandom().nextFloat() * 0.3F);
                server.sendParticles(ParticleTypes.CRIT, x() - 0.2, y(), z(), 6, 0.08, 0.04, 0.08, 0.15);
                server.sendParticles(ParticleTypes.ELECTRIC_SPARK, x() - 0.2, y(), z(), 3, 0.05, 0.03, 0.05, 0.2);
            }
        } else {
            // Soldering — small orbiting sparks and smoke, a faint hiss.
            if (t % 10 == 2 && player != null) player.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
            if (t % 4 == 0) {
                double a = t * 0.63, px = x() + 0.22 + Math.cos(a) * 0.12, pz = z() + 0.05 + Math.sin(a) * 0.12;
                server.sendParticles(ParticleTypes.ELECTRIC_SPARK, px, y(), pz, 2, 0.01, 0.01, 0.01, 0.05);
                server.sendParticles(ParticleTypes.SMOKE, px, y() + 0.02, pz, 1, 0.01, 0, 0.01, 0.005);
            }
            if (t % 12 == 0) server.playSound(null, getBlockPos(), SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.12F, 1.9F);
        }
        // t < 0 covers a game time that is earlier than animStart, such as a time reset, so the
        // animation can't hang.
        if (t >= WorkbenchAnims.duration(anim) || t < 0) {
            int done = anim;
            // anim is cleared before finishWork(), so continueAuto() → autoApply() sees an idle
            // stand.
            anim = WorkbenchAnims.NONE;
            hold(player, false);                           // release — the work is over
            finishWork(server, player, done);
        }
    }

    /** Complete the step the finished work belongs to. */
    private void finishWork(ServerLevel server, Player player, int done) {
        if (done == WorkbenchAnims.FORGE) {
            pieceDone(server);
        } else if (done == WorkbenchAnims.HAMMER) {
            // From HOUSING the stock chain goes on to the palladium ring.
            advance(advanced ? RING : HOUSING);           // advanced skips the palladium ring
            server.playSound(null, getBlockPos(), SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.3F, 1.6F);
            if (player != null) say(player, advanced ? "message.melmelix.workbench.done.housing_ti"
                    : "message.melmelix.workbench.done.housing", ChatFormatting.GOLD);
            continueAuto(player);                          // drive on to the next step
        } else {
            advance(WRAPPED);
            if (player != null) say(player, "message.melmelix.workbench.done.wrapped", ChatFormatting.GOLD);
            continueAuto(player);
        }
    }

    /** Idle with no animation, no flight and nothing loaned. */
    public boolean legacyIdle() {
        // Unlike menuIdle(), a parts bench craft in progress does not stop this from being true.
        return idle() && anim == WorkbenchAnims.NONE && flyPiece < 0 && kit.isEmpty();
    }

    public boolean crafted() {
        return crafted;
    }

    /** Server check whether {@code player} is ready for a suit piece on this
     *  stand. */
    public boolean cmSuitWaiting(ServerPlayer player) {
        return player != null && level != null && !level.isClientSide
                && suitReady(com.melmelix.ironman.story.IronManProgress.of(player));
    }

    /** The reactor was finished elsewhere: set the stand to a complete,
     *  uncabled reactor owned by {@code owner}. */
    public void cmReactorDone(Player player, java.util.UUID owner) {
        if (!(level instanceof ServerLevel server)) return;
        stage = COMPLETE;
        count = 0;
        advanced = false;
        cabled = false;
        // The owner becomes the worker, so only that player can clamp, ignite or take the reactor.
        worker = owner;
        changed();
        server.playSound(null, getBlockPos(), SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.8F, 1.1F);
        server.playSound(null, getBlockPos(), SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.5F, 1.8F);
        if (player != null) say(player, "message.melmelix.workbench.done.complete", ChatFormatting.AQUA);
    }

    /** A suit piece was finished elsewhere: fill its materials and send it
     *  flying to the gantry for {@code owner}. */
    public void cmPieceDone(java.util.UUID owner, int piece) {
        if (!(level instanceof ServerLevel server) || owner == null) return;
        suitMode = true;
        cmPiece = true;
        // The index is clamped to 0..3 so it always addresses a valid SuitRecipe piece.
        suitPiece = Math.max(0, Math.min(3, piece));
        matIron = SuitRecipe.iron(suitPiece);
        matScrap = SuitRecipe.scrap(suitPiece);
        matWiring = SuitRecipe.wiring(suitPiece);
        worker = owner;
        // No materials are consumed here; the counts are filled only so contents() and the screen
        // show a full piece.
        pieceDone(server);
    }

    /** The battery let go; the stand is no longer cabled. */
    public void unclamp() {
        if (cabled) {
            cabled = false;
            changed();
        }
    }

    /** The ignition button: starts the spin-up once the reactor is complete
     *  and cabled. */
    public boolean ignite(Player presser) {
        if (!(level instanceof ServerLevel server)) return false;
        if (presser != null && !mayWork(server, presser)) {
            say(presser, "message.melmelix.workbench.busy", ChatFormatting.RED);
            return false;
        }
        // Both a complete reactor and a clamped battery are required before the spin-up starts.
        if (stage != COMPLETE || !cabled) {
            if (presser != null) next(presser);
            return false;
        }
        stage = IGNITING;
        igniteStart = server.getGameTime();
        changed();
        // A strike and a flare as the battery kicks in.
        server.playSound(null, getBlockPos(), SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.BLOCKS, 0.25F, 2.0F);
        server.playSound(null, getBlockPos(), SoundEvents.FIRECHARGE_USE,
                SoundSource.BLOCKS, 0.4F, 1.6F);
        sparks(server, 16);
        if (presser != null) {
            say(presser, "message.melmelix.workbench.igniting", ChatFormatting.AQUA);
        }
        return true;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  MakeshiftWorkbenchBlockEntity be) {
        if (!(level instanceof ServerLevel server)) return;

        // The parts bench runs on its own beat.
        BenchCrafting.tick(server, pos, be);
        // Every 10 ticks, a cave alert kicks the parts bench's operator.
        long now = server.getGameTime();
        // Checking every 10 ticks keeps the cave lookup off the per-tick path.
        if (be.craft.operator() != null && now % 10 == 0
                && com.melmelix.ironman.cave.CaveWatch.alert(server, pos)) {
            BenchCrafting.kick(server, pos);
        }
        if (be.anim != WorkbenchAnims.NONE) {
            // Returning early means the flight, ignition and lit effects wait until the animation
            // ends.
            be.workTick(server);  // a work animation is running — nothing else on this stand moves
            return;
        }
        // A finished suit part flying out: land it once the flight is over.
        if (be.flyPiece >= 0
                && (server.getGameTime() - be.flyStart >= FLY_TICKS || server.getGameTime() < be.flyStart)) {
            be.landed(server);
            return;
        }
        if (be.stage == IGNITING) {
            // A rising electric crackle over the 4 s spin-up, then ignition.
            long t = server.getGameTime() - be.igniteStart;
            float k = Math.min(1f, t / (float) IGNITE_TICKS);          // 0→1 spin-up
            if (t % 2 == 0) {                                          // sparks crawl, then crackle faster
                be.sparks(server, 1 + (int) (k * 4));
            }
            // The stock reactor stutters partway up (the hum drops out and it
            // smokes at 60%); the clean coil chimes all the way up instead.
            boolean stutter = !be.advanced && t > IGNITE_TICKS * 0.6 && t < IGNITE_TICKS * 0.72;
            if (t % 6 == 0 && !stutter) {                             // the build-up hum, rising in pitch
                server.playSound(null, pos, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.5F + k * 0.5F, 0.5F + k * 1.5F);
            }
            if (be.advanced && t % 16 == 8) {
                server.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.3F + k * 0.4F, 0.8F + k * 1.0F);
            }
            // 80*6/10 = 48, so the hiss and smoke happen once, at tick 48.
            if (!be.advanced && t == IGNITE_TICKS * 6 / 10) {          // the stutter: a hiss and smoke
                server.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5F, 1.2F);
                server.sendParticles(ParticleTypes.SMOKE, be.x(), be.y(), be.z(), 6, 0.1, 0.05, 0.1, 0.02);
            }
            // Ignition is forced if the clock runs backwards, the same way flights and animations
            // are.
            if (t >= IGNITE_TICKS || t < 0) {                         // ignition
                be.stage = LIT;
                be.count = 0;
                be.setLit(true);
                server.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.0F, 1.5F);
                server.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.0F, 1.2F);
                server.sendParticles(ParticleTypes.END_ROD, be.x(), be.y(), be.z(), 24, 0.05, 0.05, 0.05, 0.12);
                server.sendParticles(new DustParticleOptions(new Vector3f(0.4F, 0.85F, 1.0F), 1.2F),
                        be.x(), be.y(), be.z(), 20, 0.25, 0.1, 0.25, 0);
                // Once lit, the battery comes off.
                CarBatteryBlockEntity.releaseFrom(server, pos);
                be.cabled = false;
                be.changed();
            }
        } else if (be.stage == LIT) {
            // A lit reactor hums slowly and chimes now and then.
            if ((now + pos.asLong()) % 50 == 0) {
                server.playSound(null, pos, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.55F, 1.7F);
            }
            if (server.getRandom().nextInt(160) == 0) {
                server.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.35F, 1.6F);
            }
            // Keep the block state lit.
            if (!state.getValue(MakeshiftWorkbenchBlock.LIT)) be.setLit(true);
        }
    }

    /** The materials this stand holds so far: the parts bench's, the loaned
     *  kit, and what the current build has consumed — or the lit reactor. */
    public List<ItemStack> contents() {
        List<ItemStack> out = new ArrayList<>();
        craft.drops(out);                 // a parts build's partial materials
        for (ItemStack s : kit) if (!s.isEmpty()) out.add(s.copy());   // the loaned materials
        // A lit reactor comes back as the reactor, not its parts.
        if (stage == LIT) {
            out.add(new ItemStack(advanced ? Workshop.ADVANCED_ARC_REACTOR.get()
                    : Workshop.ARC_REACTOR.get()));
            return out;
        }
        // The advanced chain returns only what its own stages consumed.
        if (advanced && !suitMode) {
            // Every stage past EMPTY counts as having used the full 10 titanium. The advanced
            // chain has no palladium or converter to return.
            add(out, titanium(), stage == EMPTY ? count : IRON);
            // The number of wraps also gives the number of chips, since each wrap used one chip.
            int w = stage < RING ? 0 : stage == RING ? count : WRAPS;
            add(out, Workshop.COPPER_WIRING.get(), w);
            add(out, chip(), w);
            add(out, Workshop.CYCLOTRON.get(), stage >= CYCLOTRON ? 1 : 0);
            add(out, Workshop.DEUTERIUM_CANISTER.get(),
                    stage < CYCLOTRON ? 0 : stage == CYCLOTRON ? count : DEUTERIUM);
            // The core is returned only from IGNITING on, because seating it jumped straight
            // there.
            add(out, cleanCore(), stage >= IGNITING ? 1 : 0);
            return out;
        }
        // The counts below follow from the stage: a stage that is done returns its full constant,
        // and the current one returns count.
        int iron = stage == EMPTY ? count : IRON;
        int palladium = stage < HOUSING ? 0 : stage == HOUSING ? count : PALLADIUM;
        int wraps = stage < RING ? 0 : stage == RING ? count : WRAPS;
        int deuterium = stage < CYCLOTRON ? 0 : stage == CYCLOTRON ? count : DEUTERIUM;
        if (suitMode) {                                   // the partial Mark-I piece's materials
            // In suit mode the stage is EMPTY with count 0, so iron here is just the suit iron.
            iron += matIron;
            add(out, Workshop.ELECTRONIC_SCRAP.get(), matScrap);
            add(out, Workshop.COPPER_WIRING.get(), matWiring);
        }
        add(out, Items.IRON_INGOT, iron);
        add(out, Workshop.PALLADIUM_PIECE.get(), palladium);
        add(out, Workshop.COPPER_WIRING.get(), wraps);
        // Each wrap used one electronic scrap as solder.
        add(out, Workshop.ELECTRONIC_SCRAP.get(), wraps);
        add(out, Workshop.CYCLOTRON.get(), stage >= CYCLOTRON ? 1 : 0);
        add(out, Workshop.DEUTERIUM_CANISTER.get(), deuterium);
        add(out, Workshop.ENERGY_CONVERTER.get(), stage >= COMPLETE ? 1 : 0);
        return out;
    }

    /** Stop a running work animation, releasing its worker, and drop any
     *  automatic feed. */
    public void released() {
        // A worker is released only while an animation is running; their entity may be offline,
        // and hold() accepts null.
        if (anim != WorkbenchAnims.NONE && level instanceof ServerLevel server && worker != null) {
            hold(server.getPlayerByUUID(worker), false);   // let the worker move again
        }
        anim = WorkbenchAnims.NONE;
        autoBy = null;
    }

    private static void add(List<ItemStack> out, Item item, int n) {
        if (n > 0) out.add(new ItemStack(item, n));
    }

    /** Flip the LIT blockstate. No-op if already there. */
    private void setLit(boolean lit) {
        // Stands whose block has no LIT property are skipped.
        BlockState state = getBlockState();
        if (level != null && state.hasProperty(MakeshiftWorkbenchBlock.LIT)
                && state.getValue(MakeshiftWorkbenchBlock.LIT) != lit) {
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(getBlockPos(), state.setValue(MakeshiftWorkbenchBlock.LIT, lit), 3);
        }
    }

    private void changed() {
        setChanged();
        if (level != null) {
            BlockState s = getBlockState();
            // Flag 2 sends the new data to clients through getUpdatePacket().
            level.sendBlockUpdated(getBlockPos(), s, s, 2);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("stage", stage);
        tag.putInt("count", count);
        tag.putBoolean("cabled", cabled);
        tag.putBoolean("advanced", advanced);
        tag.putLong("ignite_start", igniteStart);
        if (worker != null) tag.putUUID("worker", worker);
        tag.putInt("anim", anim);
        tag.putLong("anim_start", animStart);
        tag.putBoolean("suit", suitMode);
        tag.putBoolean("player_built", playerBuilt);
        tag.putBoolean("crafted", crafted);
        tag.putInt("suit_piece", suitPiece);
        tag.putIntArray("suit_mats", new int[] { matIron, matScrap, matWiring });
        tag.putInt("fly_piece", flyPiece);
        tag.putLong("fly_start", flyStart);
        tag.putLong("fly_to", flyTo.asLong());
        craft.save(tag, registries);
        tag.putBoolean("cm_piece", cmPiece);
        // An empty kit writes no list; loading treats a missing list as empty.
        if (!kit.isEmpty()) {
            // The update tag is this same save, so the kit reaches the client too.
            ListTag list = new ListTag();
            for (ItemStack s : kit) if (!s.isEmpty()) list.add(s.save(registries));
            tag.put("kit", list);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The stage is clamped to EMPTY..LIT so broken data can't bring in an unknown stage.
        stage = Math.max(0, Math.min(LIT, tag.getInt("stage")));
        count = Math.max(0, tag.getInt("count"));
        cabled = tag.getBoolean("cabled");
        advanced = tag.getBoolean("advanced");
        igniteStart = tag.getLong("ignite_start");
        worker = tag.hasUUID("worker") ? tag.getUUID("worker") : null;
        anim = tag.getInt("anim");
        animStart = tag.getLong("anim_start");
        suitMode = tag.getBoolean("suit");
        playerBuilt = tag.getBoolean("player_built");
        crafted = tag.getBoolean("crafted");
        // suitPiece is clamped to 0..3 so it stays a valid index into SuitRecipe.NAMES.
        suitPiece = Math.max(0, Math.min(3, tag.getInt("suit_piece")));
        int[] m = tag.getIntArray("suit_mats");
        matIron = m.length > 0 ? m[0] : 0;
        matScrap = m.length > 1 ? m[1] : 0;
        matWiring = m.length > 2 ? m[2] : 0;
        // If the key is missing, the piece defaults to -1, meaning nothing is in flight.
        flyPiece = tag.contains("fly_piece") ? tag.getInt("fly_piece") : -1;
        flyStart = tag.getLong("fly_start");
        flyTo = net.minecraft.core.BlockPos.of(tag.getLong("fly_to"));
        craft.load(tag, registries, level != null && level.isClientSide);
        cmPiece = tag.getBoolean("cm_piece");
        // The kit is cleared first, so a save with no kit list empties the kit on the client as
        // well.
        kit.clear();
        ListTag list = tag.getList("kit", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = ItemStack.parseOptional(registries, list.getCompound(i));
            if (!s.isEmpty()) kit.add(s);
        }
        // Mirror the work animation onto the client.
        if (level != null && level.isClientSide) {
            // Clearing first means a finished animation on the client doesn't linger after an
            // update.
            WorkbenchAnims.clearBench(getBlockPos());
            WorkbenchAnims.set(worker, anim, animStart, getBlockPos());
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full save, so the client gets stage, kit and animation timing.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
