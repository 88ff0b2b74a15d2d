/*
 * Runs multi-step crafting jobs on a workbench, one job per main bench position, kept in level
 * saved data and mirrored to clients. A right click on the bench drives each job. In the gather
 * phase, held ingredients are counted in. An empty-handed click then starts assembly, and the
 * level tick moves an assembling job to done once enough game time has passed. Finished disc jobs
 * take particle vials and extra empty discs, and an empty-handed click collects everything and
 * removes the job. Each change marks the saved data dirty and sends a sync packet to players
 * tracking the chunk, and a chunk being sent to a player carries its jobs, so the client map stays
 * in step.
 */
package com.melmelix.quantum.belt;

import com.melmelix.gamma.materials.GammaMaterials;
import com.melmelix.ironman.bench.BenchCrafting;
import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.generator.ArcGenerators;
import com.melmelix.ironman.workshop.AdvancedWorkbenchBlock;
import com.melmelix.ironman.workshop.BenchRecipes;
import com.melmelix.ironman.workshop.MakeshiftWorkbenchBlock;
import com.melmelix.ironman.workshop.MakeshiftWorkbenchBlockEntity;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.quantum.QuantumRegistry;
import com.melmelix.quantum.QuantumStory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Quantum jobs on the workbench: gather the parts, assemble for a few
 *  seconds, then collect the product. Disc jobs also fill empty discs
 *  with particle vials before collection. */
public final class BeltBench {
    /**
     * Game ticks between the click that starts assembly and completion. onLevelTick compares it
     * with the game time elapsed since Job.started; 50 ticks is 2.5 seconds at the standard 20
     * ticks per second.
     */
    public static final int ASSEMBLE_TICKS = 50;
    /**
     * Number of empty discs a finished disc job starts with; onLevelTick sets it when the job
     * turns DONE.
     */
    public static final int DISC_BATCH = 4;
    /**
     * Cap on empty, red and blue discs together on a finished disc job; finished() loads no more
     * empty discs once they reach it.
     */
    public static final int MAX_DISCS_ON_BENCH = 16;

    /**
     * Values of Job.phase, saved as a plain int. onUse treats any value other than GATHER and
     * ASSEMBLING like DONE.
     */
    public static final int GATHER = 0, ASSEMBLING = 1, DONE = 2;

    /** What the bench can build. */
    public enum Kind {
        DISC, BELT, GAMMA;

        /** Ingredients, matched by index with counts(). */
        public Item[] need() {
            // Entry i pairs with counts()[i]. gather(), next(), contents() and needsText() all
            // walk both arrays by the same index, so the two switches must keep the same length
            // and order. Each call builds a new array.
            Item ti = LabComputerRegistry.TITANIUM_INGOT.get();
            Item chip = LabComputerRegistry.ELECTRONIC_CHIP.get();
            return switch (this) {
                case DISC -> new Item[] { ti, Items.GLASS_PANE, chip };
                case BELT -> new Item[] { ti, ArcGenerators.RED_IRON_BLOCK_ITEM.get(),
                        Items.RED_WOOL, Items.RED_STAINED_GLASS, chip };
                case GAMMA -> new Item[] { ti,
                        LabComputerRegistry.TITANIUM_BLOCK_ITEM.get(), Items.IRON_INGOT, Items.CHEST };
            };
        }
        public int[] counts() {
            return switch (this) {
                // For DISC this means 3 titanium ingots, 2 glass panes and 1 electronic chip,
                // matching need() entry by entry.
                case DISC -> new int[] { 3, 2, 1 };
                case BELT -> new int[] { 6, 1, 3, 1, 2 };
                case GAMMA -> new int[] { 2, 1, 5, 1 };
            };
        }
        public Item product() {
            // The single item a finished BELT or GAMMA job pays out; disc jobs pay out per-disc
            // counts instead in finished() and contents().
            return switch (this) {
                case DISC -> BeltRegistry.SUBATOMIC_DISC.get();
                case BELT -> BeltRegistry.QUANTUM_BELT.get();
                case GAMMA -> GammaMaterials.GAMMA_CONTAINMENT_UNIT_EMPTY.get();
            };
        }
        public Item blueprint() {
            // Blueprint handed back with the outputs when Job.blueprint is set.
            return switch (this) {
                case DISC -> BeltRegistry.DISC_BLUEPRINT.get();
                case BELT -> BeltRegistry.BELT_BLUEPRINT.get();
                case GAMMA -> Workshop.GAMMA_UNIT_BLUEPRINT.get();
            };
        }

        static Kind of(QuantumBlueprintItem.Kind k) {
            // Maps the blueprint item's kind onto this enum constant by constant; a new constant
            // needs a case here and in the reverse switch inside finished().
            return switch (k) {
                case DISC -> DISC;
                case BELT -> BELT;
                case GAMMA -> GAMMA;
            };
        }
    }

    /** A job on one bench; also mirrored on the client. */
    public static final class Job {
        public Kind kind;
        /**
         * One of GATHER, ASSEMBLING or DONE.
         */
        public int phase;
        /**
         * Units of each ingredient gathered so far, indexed like kind.need(); gather() never
         * raises an entry past its count.
         */
        public int[] have;
        /**
         * Game time when assembly began. It stays 0 until then, which finished() uses to decide
         * whether the job counts as made.
         */
        public long started;
        /**
         * Disc tallies for a finished disc job: discs still empty and discs filled with red or
         * blue vials. Filling moves units from empty to a colour, and loading checks the room
         * left, so the sum stays within MAX_DISCS_ON_BENCH.
         */
        public int empty, red, blue;
        /**
         * When set, the job's blueprint comes back on collect, clear or break.
         */
        public boolean blueprint;
        /** Who last worked the bench; swings during assembly and gets the done-message. */
        public UUID worker;

        /**
         * Sizes have to the kind's ingredient count, with every entry zero.
         */
        Job(Kind kind) { this.kind = kind; this.have = new int[kind.counts().length]; }

        /**
         * True once every ingredient count is reached; an entry above its count also passes.
         */
        public boolean gathered() {
            int[] c = kind.counts();
            for (int i = 0; i < c.length; i++) if (have[i] < c[i]) return false;
            return true;
        }

        /**
         * Writes every field except worker, so a job loaded from disk or on the client has a null
         * worker until a player clicks the bench again.
         */
        public CompoundTag save() {
            var t = new CompoundTag();
            t.putInt("kind", kind.ordinal());
            t.putInt("phase", phase);
            t.putIntArray("have", have);
            t.putLong("started", started);
            t.putInt("empty", empty);
            t.putInt("red", red);
            t.putInt("blue", blue);
            t.putBoolean("blueprint", blueprint);
            return t;
        }

        /**
         * Reads what save() writes. The kind index is wrapped with floorMod, so a stored 4 with
         * three kinds gives BELT and -1 gives GAMMA. A have array of another length is cut short
         * or left zero-padded, and missing keys read as 0 or false.
         */
        public static Job load(CompoundTag t) {
            var ks = Kind.values();
            var j = new Job(ks[Math.floorMod(t.getInt("kind"), ks.length)]);
            j.phase = t.getInt("phase");
            int[] h = t.getIntArray("have");
            System.arraycopy(h, 0, j.have, 0, Math.min(h.length, j.have.length));
            j.started = t.getLong("started");
            j.empty = t.getInt("empty");
            j.red = t.getInt("red");
            j.blue = t.getInt("blue");
            j.blueprint = t.getBoolean("blueprint");
            return j;
        }
    }

    /**
     * Saved data holding every job in one server level, one entry per main bench position.
     */
    public static final class Jobs extends SavedData {
        final Map<Long, Job> jobs = new HashMap<>(); // keyed by BlockPos.asLong()

        static Jobs get(ServerLevel level) {
            // Loads or creates the level's single instance under a fixed data name; every handler
            // goes through here, so they all share one map per level.
            return level.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Jobs::new, Jobs::load), "melmelix_quantum_bench");
        }

        static Jobs load(CompoundTag tag, HolderLookup.Provider registries) {
            var j = new Jobs();
            // Type 10 is the compound tag id, so entries of other types are not read. A duplicate
            // position keeps the last entry.
            ListTag list = tag.getList("jobs", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                j.jobs.put(t.getLong("pos"), Job.load(t.getCompound("job")));
            }
            return j;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Each entry stores the packed position beside the job's own tag, the layout load()
            // reads back.
            ListTag list = new ListTag();
            jobs.forEach((pos, job) -> {
                var t = new CompoundTag();
                t.putLong("pos", pos);
                t.put("job", job.save());
                list.add(t);
            });
            tag.put("jobs", list);
            return tag;
        }
    }

    /**
     * Client copy of the jobs sent by the server, keyed like Jobs.jobs and filled only through
     * receive(). onUse reads it on the client so both sides cancel the same clicks.
     */
    public static final Map<Long, Job> CLIENT = new HashMap<>();

    private BeltBench() {
    }

    static void register() {
        // HIGH priority runs onUse before listeners at normal priority, so its cancellation is
        // already set when they run.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, BeltBench::onUse);
        NeoForge.EVENT_BUS.addListener(BeltBench::onBreak);
        NeoForge.EVENT_BUS.addListener(BeltBench::onLevelTick);
        NeoForge.EVENT_BUS.addListener(BeltBench::onWatch);
    }

    // -------------------------------------------------------------------------
    // tooltip

    /** The ingredient list for the blueprint tooltip. One list, read by the item. */
    public static MutableComponent needsText(QuantumBlueprintItem.Kind k) {
        // For DISC this builds the text key followed by " 3x titanium ingot, 2x glass pane, 1x
        // electronic chip": a space before the first entry and a comma before each later one.
        Kind kind = Kind.of(k);
        var out = Component.translatable("tooltip.melmelix.quantum_blueprint.needs");
        Item[] items = kind.need();
        int[] c = kind.counts();
        for (int i = 0; i < items.length; i++)
            out.append(i == 0 ? " " : ", ").append(c[i] + "x ").append(items[i].getDescription());
        // Gamma also lists copper wiring.
        if (kind == Kind.GAMMA) out.append(", 4x ").append(Workshop.COPPER_WIRING.get().getDescription());
        return out;
    }

    // -------------------------------------------------------------------------
    // click

    /** True when the workbench has nothing else going on. */
    private static boolean idle(Level level, BlockPos pos) {
        // A block entity of another type at pos counts as busy, not idle.
        return level.getBlockEntity(pos) instanceof MakeshiftWorkbenchBlockEntity be
                && be.stage() == 0 && be.count() == 0 && !be.suitMode() && be.flyPiece() < 0;
    }

    private static void onUse(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        // Runs on both client and server. Everything up to the cancellation must reach the same
        // answer on both sides, which is why the client reads CLIENT.
        if (!(level.getBlockState(event.getPos()).getBlock() instanceof MakeshiftWorkbenchBlock)) return;
        // A click on any part of the bench is redirected to its main position, the key every job
        // is stored under.
        BlockPos pos = AdvancedWorkbenchBlock.mainPos(level, event.getPos());

        Player player = event.getEntity();
        ItemStack held = player.getItemInHand(event.getHand());
        Job job = level.isClientSide ? CLIENT.get(pos.asLong())
                : level instanceof ServerLevel sl ? Jobs.get(sl).jobs.get(pos.asLong()) : null;
        // Without a job, only a blueprint or an empty subatomic disc in hand starts anything; with
        // a job present, any held item goes on to the phase handlers.
        boolean starts = job == null && (held.getItem() instanceof QuantumBlueprintItem
                || held.getItem() instanceof SubatomicDiscItem d
                && d.kind() == SubatomicDiscItem.Kind.EMPTY);
        if (job == null && !starts) return; // a plain workbench click
        // Both hands are cancelled so the workbench itself doesn't react.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // One interaction per click.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Only the server changes jobs; the client has already cancelled to match.
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server)) return;
        Jobs jobs = Jobs.get(server);
        if (job == null) {
            // No job yet: needs the full bench, then opens the bench menu.
            if (!AdvancedWorkbenchBlock.fullBench(server, pos)) {
                // The true flag shows the message in the action bar instead of chat.
                sp.displayClientMessage(AdvancedWorkbenchBlock.needsAdvanced()
                        .withStyle(ChatFormatting.YELLOW), true);
                return;
            }
            // A held blueprint is learned and opens the bench menu.
            if (held.getItem() instanceof QuantumBlueprintItem) {
                BenchRecipes.learnFromHand(sp, held);
                BenchCrafting.open(sp, pos);
                return;
            }
            // Only the empty-disc path reaches this point. It needs the workbench free of its own
            // stage, items, suit work and flying piece.
            if (!idle(server, pos)) {
                say(sp, "message.melmelix.quantum_bench.busy", ChatFormatting.GRAY);
                return;
            }
            // The bench runs one craft at a time; show the running one.
            var host = BenchHost.at(server, pos);
            if (host != null && !host.craft().idle()) {
                BenchCrafting.open(sp, pos);
                return;
            }
            // Starts the bench craft that loads discs, with an empty data tag.
            BenchCrafting.begin(sp, pos, "cm:pym_discs_load", new CompoundTag());
            return;
        }
        // Whoever clicks an existing job becomes its worker, so the done message goes to the
        // latest clicker.
        job.worker = sp.getUUID();
        // Creative players add ingredients and vials without losing items.
        boolean creative = sp.getAbilities().instabuild;
        switch (job.phase) {
            case GATHER -> gather(server, pos, sp, job, held, creative, jobs);
            case ASSEMBLING -> say(sp, "message.melmelix.quantum_bench.assembling", ChatFormatting.GRAY);
            default -> finished(server, pos, sp, job, held, creative, jobs);
        }
    }

    private static void gather(ServerLevel server, BlockPos pos, ServerPlayer sp,
                               Job job, ItemStack held, boolean creative, Jobs jobs) {
        if (held.isEmpty()) {
            // Sneaking with an empty hand abandons the job and returns what was gathered, whatever
            // the counts.
            if (sp.isSecondaryUseActive()) {
                clear(server, pos, sp, job, jobs);
            } else if (job.gathered()) {
                // Assembly starts only from an empty-handed click once every count is met; from
                // here onLevelTick drives the job.
                job.phase = ASSEMBLING;
                job.started = server.getGameTime();
                sound(server, pos, SoundEvents.SMITHING_TABLE_USE, 1, 1.1F);
                changed(server, pos, jobs);
            } else {
                next(sp, job);
            }
            return;
        }
        Item[] need = job.kind.need();
        int[] c = job.kind.counts();
        // The first ingredient that matches the held item and is still short takes it. A held item
        // that matches nothing, or only complete ingredients, just repeats the missing list.
        for (int i = 0; i < need.length; i++) {
            if (held.is(need[i]) && job.have[i] < c[i]) {
                // Sneaking adds as much of the stack as still fits; a plain click adds one.
                // Example: 6 titanium needed and 2 on the bench, a sneak-click with 10 gives n =
                // min(4, 10) = 4, leaving 6 in hand.
                int n = Math.min(c[i] - job.have[i], sp.isSecondaryUseActive() ? held.getCount() : 1);
                job.have[i] += n;
                if (!creative) held.shrink(n);
                // Pitch rises by 0.1 per ingredient index, so each ingredient sounds different.
                sound(server, pos, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.7F, 1.2F + 0.1F * i);
                changed(server, pos, jobs);
                next(sp, job);
                return;
            }
        }
        next(sp, job);
    }

    private static void finished(ServerLevel server, BlockPos pos, ServerPlayer sp,
                                 Job job, ItemStack held, boolean creative, Jobs jobs) {
        // Disc jobs: vials fill empty discs, more empty discs can be loaded.
        boolean isDisc = job.kind == Kind.DISC;
        boolean redVial = held.is(QuantumRegistry.P_PARTICLES_RED.get());
        boolean blueVial = held.is(QuantumRegistry.P_PARTICLES_BLUE.get());
        // Vials only fill discs already counted as empty. At collection, red discs come out as
        // shrink discs and blue ones as grow discs.
        if (isDisc && (redVial || blueVial)) {
            if (job.empty <= 0) {
                say(sp, "message.melmelix.quantum_bench.no_empty", ChatFormatting.GRAY);
                return;
            }
            // Example: with 4 empty discs, a sneak-click holding 3 red vials gives n = 3, leaving
            // 1 empty and 3 red. A survival player gets the same number of empty vials back.
            int n = Math.min(job.empty, sp.isSecondaryUseActive() ? held.getCount() : 1);
            job.empty -= n;
            if (redVial) job.red += n; else job.blue += n;
            if (!creative) {
                held.shrink(n);
                give(sp, new ItemStack(QuantumRegistry.EMPTY_VIAL.get(), n));
            }
            sound(server, pos, SoundEvents.BREWING_STAND_BREW, 0.8F, redVial ? 0.8F : 1.4F);
            sound(server, pos, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9F, redVial ? 0.6F : 1.6F);
            server.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 1.1,
                    pos.getZ() + 0.5, 6, 0.15, 0.05, 0.15, 0.01);
            changed(server, pos, jobs);
            return;
        }
        if (isDisc && held.getItem() instanceof SubatomicDiscItem d
                && d.kind() == SubatomicDiscItem.Kind.EMPTY) {
            // Room is what remains under MAX_DISCS_ON_BENCH: with 4 empty and 3 red, room = 9. A
            // full bench gives n <= 0, and nothing changes.
            int room = MAX_DISCS_ON_BENCH - job.empty - job.red - job.blue;
            int n = Math.min(room, sp.isSecondaryUseActive() ? held.getCount() : 1);
            if (n > 0) {
                job.empty += n;
                held.shrink(n);
                sound(server, pos, SoundEvents.CHAIN_PLACE, 0.8F, 1.5F);
                changed(server, pos, jobs);
            }
            return;
        }
        // Any other held item only prints a hint, so collecting needs an empty hand.
        if (!held.isEmpty()) {
            say(sp, isDisc
                    ? "message.melmelix.quantum_bench.load"
                    : "message.melmelix.quantum_bench.take", ChatFormatting.AQUA);
            return;
        }
        // Collect everything at once, blueprint included.
        if (isDisc) {
            // give() skips zero counts, so a colour with no discs adds nothing.
            give(sp, new ItemStack(BeltRegistry.SUBATOMIC_DISC.get(), job.empty));
            give(sp, new ItemStack(BeltRegistry.SHRINK_DISC.get(), job.red));
            give(sp, new ItemStack(BeltRegistry.GROW_DISC.get(), job.blue));
        } else {
            give(sp, new ItemStack(job.kind.product()));
            if (job.kind == Kind.BELT) QuantumStory.mark(sp, "qr.belt");
        }
        if (job.blueprint) give(sp, new ItemStack(job.kind.blueprint()));
        // Only jobs that went through assembly count as made.
        if (job.have.length > 0 && job.started != 0L) BenchRecipes.made(sp, switch (job.kind) {
            case DISC -> QuantumBlueprintItem.Kind.DISC;
            case BELT -> QuantumBlueprintItem.Kind.BELT;
            case GAMMA -> QuantumBlueprintItem.Kind.GAMMA;
        });
        sound(server, pos, SoundEvents.ITEM_PICKUP, 0.7F, 1);
        // Removing the job before changed() makes the sync packet carry an empty tag, which
        // receive() reads as removal on clients.
        jobs.jobs.remove(pos.asLong());
        changed(server, pos, jobs);
    }

    private static void clear(ServerLevel server, BlockPos pos, ServerPlayer sp, Job job, Jobs jobs) {
        // Contents go into the player's inventory, and overflow drops at the player.
        for (ItemStack s : contents(job)) give(sp, s);
        jobs.jobs.remove(pos.asLong());
        sound(server, pos, SoundEvents.BOOK_PAGE_TURN, 1, 0.8F);
        say(sp, "message.melmelix.quantum_bench.cleared", ChatFormatting.GRAY);
        changed(server, pos, jobs);
    }

    /** What's on the bench, as stacks. */
    private static List<ItemStack> contents(Job job) {
        var out = new ArrayList<ItemStack>();
        // Before DONE the bench returns the gathered ingredients; after it, only the outputs.
        if (job.phase != DONE) {
            Item[] need = job.kind.need();
            for (int i = 0; i < need.length; i++) add(out, need[i], job.have[i]);
        } else if (job.kind == Kind.DISC) {
            add(out, BeltRegistry.SUBATOMIC_DISC.get(), job.empty);
            add(out, BeltRegistry.SHRINK_DISC.get(), job.red);
            add(out, BeltRegistry.GROW_DISC.get(), job.blue);
        } else {
            add(out, job.kind.product(), 1);
        }
        if (job.blueprint) add(out, job.kind.blueprint(), 1);
        return out;
    }

    private static void add(List<ItemStack> out, Item item, int n) {
        // Splits n into stacks of at most the item's max size: 70 of a 64-stack item gives 64 and
        // 6, and n of zero or less adds nothing.
        while (n > 0) {
            var s = new ItemStack(item);
            int k = Math.min(n, s.getMaxStackSize());
            out.add(s.copyWithCount(k));
            n -= k;
        }
    }

    private static void give(ServerPlayer sp, ItemStack stack) {
        // Inventory.add takes what fits and returns false when some is left in the stack; that
        // remainder drops at the player. Empty stacks are skipped.
        if (!stack.isEmpty() && !sp.getInventory().add(stack)) sp.drop(stack, false);
    }

    // -------------------------------------------------------------------------
    // the bench you're waiting at

    /** True if a quantum job sits on the bench at pos. */
    public static boolean hasJob(ServerLevel server, BlockPos pos) {
        // Checks the exact main position; another part of the bench gives false unless the caller
        // resolves mainPos first.
        return Jobs.get(server).jobs.containsKey(pos.asLong());
    }

    private static void next(ServerPlayer sp, Job job) {
        // A fully gathered job prompts for the empty-handed click that starts assembly.
        if (job.gathered()) {
            say(sp, "message.melmelix.quantum_bench.ready", ChatFormatting.AQUA);
            return;
        }
        var out = Component.translatable("message.melmelix.quantum_bench.needs");
        Item[] need = job.kind.need();
        int[] c = job.kind.counts();
        boolean first = true;
        for (int i = 0; i < need.length; i++) {
            if (job.have[i] < c[i]) {
                // Example: a DISC job with have {1, 2, 0} lists " 2x titanium ingot, 1x electronic
                // chip" and skips the complete glass panes.
                out.append(first ? " " : ", ").append((c[i] - job.have[i]) + "x ").append(need[i].getDescription());
                first = false;
            }
        }
        sp.displayClientMessage(out.withStyle(ChatFormatting.AQUA), true);
    }

    private static void say(ServerPlayer sp, String key, ChatFormatting style) {
        // The true flag sends the text to the action bar instead of chat.
        sp.displayClientMessage(Component.translatable(key).withStyle(style), true);
    }

    private static void sound(ServerLevel level, BlockPos pos, SoundEvent s, float vol, float pitch) {
        // A null player means the sound plays for everyone nearby, the clicking player included.
        level.playSound(null, pos, s, SoundSource.BLOCKS, vol, pitch);
    }

    // -------------------------------------------------------------------------
    // assembly

    private static void onLevelTick(LevelTickEvent.Post event) {
        // Runs after each level tick, on the server only, and touches only that level's jobs.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Jobs jobs = Jobs.get(level);
        if (jobs.jobs.isEmpty()) return;
        long now = level.getGameTime();
        // Iterates a copy of the entries, so a change to the map during the loop doesn't break
        // iteration.
        for (var e : new ArrayList<>(jobs.jobs.entrySet())) {
            Job job = e.getValue();
            if (job.phase != ASSEMBLING) continue;
            BlockPos pos = BlockPos.of(e.getKey());
            if (!level.isLoaded(pos)) continue; // resumes once loaded again
            // Elapsed time comes from game time, so ticks spent unloaded still count, and an
            // overdue job finishes on its first loaded tick.
            long t = now - job.started;
            double x = pos.getX() + 0.5, y = pos.getY() + 1.05, z = pos.getZ() + 0.5;
            // Sparks, sounds and the nearby worker's swing every 5 ticks.
            if (t % 5 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 4, 0.15, 0.03, 0.15, 0.08);
                // Every 10 ticks the anvil sound replaces the chain hit.
                level.playSound(null, pos, t % 10 == 0 ? SoundEvents.ANVIL_USE : SoundEvents.CHAIN_HIT,
                        SoundSource.BLOCKS, 0.35F, 1.4F + level.random.nextFloat() * 0.4F);
                ServerPlayer w = job.worker == null ? null : level.getServer().getPlayerList().getPlayer(job.worker);
                // The worker swings only when in this level and within 5 blocks, since 25 is the
                // squared distance.
                if (w != null && w.level() == level && w.distanceToSqr(x, y, z) < 25)
                    w.swing(InteractionHand.MAIN_HAND, true);
            }
            if (t < ASSEMBLE_TICKS && t >= 0) continue; // a negative elapsed time finishes at once
            job.phase = DONE;
            // A finished disc job starts with DISC_BATCH empty discs, replacing any earlier tally.
            if (job.kind == Kind.DISC) job.empty = DISC_BATCH;
            level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.6F, 1.8F);
            level.sendParticles(ParticleTypes.END_ROD, x, y, z, 10, 0.2, 0.05, 0.2, 0.02);
            ServerPlayer w = job.worker == null ? null : level.getServer().getPlayerList().getPlayer(job.worker);
            // The done message reaches the worker anywhere on the server; a null or offline worker
            // gets none.
            if (w != null) say(w, switch (job.kind) {
                case DISC -> "message.melmelix.quantum_bench.discs_done";
                case BELT -> "message.melmelix.quantum_bench.belt_done";
                case GAMMA -> "message.melmelix.quantum_bench.gamma_done";
            }, ChatFormatting.AQUA);
            changed(level, pos, jobs);
        }
    }

    // -------------------------------------------------------------------------
    // life with the block

    /** Breaking the bench drops everything on it. */
    private static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Jobs jobs = Jobs.get(level);
        // The main position comes from the broken block's state, so breaking any part of the bench
        // finds the job.
        BlockPos pos = AdvancedWorkbenchBlock.mainPos(event.getPos(), event.getState());
        // Removing first drops a job's contents once and clears the entry in the same step.
        Job job = jobs.jobs.remove(pos.asLong());
        if (job == null) return;
        // Every stack drops at the main position, through the block drop helper.
        for (ItemStack s : contents(job)) Block.popResource(level, pos, s);
        changed(level, pos, jobs);
    }

    private static void onWatch(ChunkWatchEvent.Sent event) {
        ServerLevel level = event.getLevel();
        Jobs jobs = Jobs.get(level);
        if (jobs.jobs.isEmpty()) return;
        ChunkPos cp = event.getPos();
        jobs.jobs.forEach((p, job) -> {
            BlockPos pos = BlockPos.of(p);
            // A block's chunk coordinate is its coordinate shifted right by 4, which is floor
            // division by 16: x = -1 lies in chunk -1 and x = 17 in chunk 1. Only the player
            // receiving the chunk gets these packets, so they learn jobs already on benches there.
            if (pos.getX() >> 4 == cp.x && pos.getZ() >> 4 == cp.z)
                PacketDistributor.sendToPlayer(event.getPlayer(),
                        new BeltNetwork.BenchSync(pos, job.save()));
        });
    }

    private static void changed(ServerLevel level, BlockPos pos, Jobs jobs) {
        // The dirty flag makes the level save the jobs; the packet reaches every player tracking
        // the bench's chunk.
        jobs.setDirty();
        Job job = jobs.jobs.get(pos.asLong());
        // A removed job goes out as an empty tag.
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(pos),
                new BeltNetwork.BenchSync(pos, job == null ? new CompoundTag() : job.save()));
    }

    public static void receive(BlockPos pos, CompoundTag tag) {
        // An empty tag removes the client copy; any other tag replaces it with a freshly loaded
        // job.
        if (tag.isEmpty()) CLIENT.remove(pos.asLong());
        else CLIENT.put(pos.asLong(), Job.load(tag));
    }
}
