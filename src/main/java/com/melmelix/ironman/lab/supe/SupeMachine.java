package com.melmelix.ironman.lab.supe;

import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A SUPE machine: a multiblock a player builds by hand and then drives. Its shape comes from
 * {@link #buildParts}; the parts are kept sorted by layer, which is the order a blueprint
 * reveals them in. {@link Part#air} parts are spaces that must stay replaceable.
 */
public abstract class SupeMachine {

    /**
     * One cell of the shape, matched by predicate.
     *
     * @param ghost   blueprint representation for this slot
     * @param fits    true for every block state that belongs here
     * @param air     a space that must stay clear rather than hold a block
     */
    public record Part(int x, int y, int z, BlockState ghost, Predicate<BlockState> fits, boolean air) {

        /** A solid part wanting this block, shown in its default state. */
        public static Part block(int x, int y, int z, Block block) {
            // The predicate ignores block state properties, so a block with any facing or property
            // values counts.
            return new Part(x, y, z, block.defaultBlockState(), s -> s.is(block), false);
        }

        /** A solid part shown as an exact blockstate; any state of its block matches. */
        public static Part state(int x, int y, int z, BlockState ghost) {
            Block b = ghost.getBlock();
            return new Part(x, y, z, ghost, s -> s.is(b), false);
        }

        /** A solid part where any block satisfying {@code fits} counts. */
        public static Part of(int x, int y, int z, BlockState ghost, Predicate<BlockState> fits) {
            return new Part(x, y, z, ghost, fits, false);
        }

        /** A space that matches any replaceable block. */
        public static Part air(int x, int y, int z) {
            // Any replaceable block counts here, so grass or water in such a cell still lets the
            // frame form.
            return new Part(x, y, z, Blocks.AIR.defaultBlockState(), s -> s.canBeReplaced(), true);
        }

        /**
         * Checks only the block state; the coordinates play no part.
         */
        public boolean matches(BlockState s) {
            return fits.test(s);
        }
    }

    private final String id;
    private final int order;

    /** The full part list sorted by layer; built lazily on first use. */
    private List<Part> parts;
    /** The solid parts only. */
    private List<Part> solid;
    /** Origin-relative bounding box, recomputed by {@link #bounds()}. */
    private int minX, minY, minZ, maxX, maxY, maxZ;

    protected SupeMachine(String id, int order) {
        this.id = id;
        this.order = order;
    }

    public final String id() {
        return id;
    }

    public final int order() {
        return order;
    }

    /** Display title. */
    public Component title() {
        // The translation keys are built from the id, so renaming an id means renaming its lang
        // entries too.
        return Component.translatable("supe.melmelix." + id);
    }

    /** Name, kept separate from the title. */
    public Component name() {
        return Component.translatable("supe.melmelix." + id + ".name");
    }

    public Component description() {
        return Component.translatable("supe.melmelix." + id + ".desc");
    }

    /** The parts of the shape. */
    protected abstract List<Part> buildParts();

    /** Whether the player may use this machine. */
    public boolean unlocked(ServerPlayer player) {
        return true;
    }

    /** Whether the player completed {@code quest}, or true when story mode is off. */
    protected static boolean afterQuest(ServerPlayer player, String quest) {
        // A null player, or one without a server, never passes, even when story mode is off.
        return player != null && player.server != null
                && (StoryMode.off(player.server) || QuestProgress.complete(player, quest));
    }

    public boolean needsPower() {
        return true;
    }

    // --------------------------------------------------------------- service

    /** Status lines for the formed machine's readout. */
    public List<Component> status(ServerPlayer player, SupeFormed formed) {
        return List.of();
    }

    /** Whether the machine may be activated right now. */
    public boolean canActivate(ServerPlayer player, SupeFormed formed) {
        return true;
    }

    /** Runs the machine's action. */
    public abstract void activate(ServerPlayer player, SupeFormed formed);

    /** Block interaction with a formed machine; true if handled. */
    public boolean use(ServerPlayer player, SupeFormed formed, BlockPos clicked,
                       InteractionHand hand, ItemStack stack) {
        return false;
    }

    /** Called once the machine has formed. */
    public void onFormed(ServerLevel level, SupeFormed formed, ServerPlayer player) {
        // Subclasses that override this without calling super lose the sound, sparks and overlay
        // message.
        formedFeedback(level, formed, player);
    }

    /** Called when a formed machine is broken. */
    public void onBroken(ServerLevel level, SupeFormed formed) {
    }

    /** A complete frame of this machine containing the block at {@code seat}, or null. */
    public SupeFormed find(BlockGetter level, BlockPos seat) {
        return SupeMachines.findComplete(level, this, seat);
    }

    /** Every part present and correct. */
    public boolean isFormed(BlockGetter level, SupeFormed formed) {
        return SupeMachines.complete(level, formed);
    }

    /** Whether SUPE formation scans this machine when one of its blocks is placed. */
    public boolean formsOnPlace() {
        return true;
    }

    // ---------------------------------------------------------------- shape

    /** Where the starter blueprint goes: at x 0 on the bottom layer, one block before the
     * shape's lowest z. */
    public BlockPos blueprintSpot() {
        // Refreshes the cached bounds first, because minY and minZ are only valid after bounds()
        // has run.
        bounds();
        // For example, a shape spanning z -1..2 on layer y 0 gets its blueprint at local (0,0,-2).
        return new BlockPos(0, minY, minZ - 1);
    }

    /** The parts sorted by layer. Computed once. */
    public final List<Part> parts() {
        if (parts == null) {
            List<Part> p = new ArrayList<>(buildParts());
            // List.sort is stable, so parts within one layer keep the order buildParts gave them;
            // currentLayer and the blueprint reveal rely on that order.
            p.sort(Comparator.comparingInt(Part::y)); // stable: layout order within a layer
            List<Part> s = new ArrayList<>();
            for (Part q : p) {
                if (!q.air()) {
                    s.add(q);
                }
            }
            // Both lists are built before parts is assigned, so a non-null parts always comes with
            // a filled solid list.
            solid = List.copyOf(s);
            parts = List.copyOf(p);
        }
        return parts;
    }

    /** The solid parts. */
    public final List<Part> solidParts() {
        // Forces the lazy build, because solid stays null until parts() has run once.
        parts();
        return solid;
    }

    private void bounds() {
        // With no parts the min values stay at Integer.MAX_VALUE and the max values at
        // Integer.MIN_VALUE, so callers would get an inverted box.
        minZ = Integer.MAX_VALUE; minY = Integer.MAX_VALUE; minX = Integer.MAX_VALUE;
        maxZ = Integer.MIN_VALUE; maxY = Integer.MIN_VALUE; maxX = Integer.MIN_VALUE;
        // Air parts count too, so the box covers the spaces that must stay clear, not only the
        // solid blocks.
        for (Part p : parts()) {
            minX = Math.min(minX, p.x()); minY = Math.min(minY, p.y()); minZ = Math.min(minZ, p.z());
            maxX = Math.max(maxX, p.x()); maxY = Math.max(maxY, p.y()); maxZ = Math.max(maxZ, p.z());
        }
    }

    /** {minX,minY,minZ,maxX,maxY,maxZ}, origin-relative. */
    public final int[] bounds3() {
        bounds();
        return new int[] {minX, minY, minZ, maxX, maxY, maxZ};
    }

    /** The part at this local cell, or null for empty space. */
    public final Part partAt(int x, int y, int z) {
        // A linear scan over every part; if two parts share a cell, the first one in layer order
        // wins.
        for (Part p : parts()) {
            if (p.x() == x && p.y() == y && p.z() == z) {
                return p;
            }
        }
        return null;
    }

    public final int count(java.util.function.Predicate<Part> which) {
        int n = 0;
        // Only solid parts are counted; air spaces never reach the predicate.
        for (Part p : solidParts()) {
            if (which.test(p)) {
                n++;
            }
        }
        return n;
    }

    /** Formation acknowledgement: sounds, sparks on every solid part and an overlay line. */
    public void formedFeedback(ServerLevel level, SupeFormed formed, ServerPlayer player) {
        // The sounds play at local (0,1,0) turned into world space, not at the centre of the
        // bounding box.
        BlockPos mid = formed.at(0, 1, 0); // one block above the origin
        level.playSound(null, mid, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.9f, 1.4f);
        level.playSound(null, mid, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0f, 1.2f);
        for (Part p : solidParts()) {
            BlockPos at = formed.at(p);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                    3, 0.35, 0.35, 0.35, 0.03);
        }
        if (player != null) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.supe.formed", title())
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }
}
