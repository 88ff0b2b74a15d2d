package com.melmelix.ironman.lab.generator;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.workshop.CarBatteryBlockEntity;
import com.melmelix.ironman.workshop.Workshop;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Arc Generator, built and lit.
 *
 * <p>{@link #form} replaces the master and the rest of the pattern with generator blocks,
 * keeping every original block in {@link #originals} so that {@link #revert} can put the
 * scaffold back.
 *
 * <p>Ignition:
 *
 * <ul>
 *   <li>Car batteries are hooked onto the four endpoints.</li>
 *   <li>Each hooked endpoint is switched on or off by pressing its battery.</li>
 *   <li>With all four switched on, the arc gathers for {@link #IGNITE_TICKS} ticks;
 *       presses during the gather are ignored.</li>
 *   <li>Then the generator is lit and stays lit.</li>
 * </ul>
 */
public class ArcGeneratorBlockEntity extends BlockEntity {

    public static final int FORMED = 0;
    public static final int IGNITING = 1;
    public static final int LIT = 2;

    /** How long the arc is held before the core is lit. */
    public static final int IGNITE_TICKS = 80;

    /** Players within this range get the recipe unlocks. */
    public static final int UNLOCK_RANGE = 16;

    public static final String[] UNLOCKS = {
            "lab_computer", "lab_monitor", "electronic_chip"
    };

    /** The pattern's origin; null until formed. */
    private BlockPos origin;
    private int rot;
    private DyeColor colour = DyeColor.RED;

    /** One bit per endpoint that is switched on. */
    private int switches;
    private int stage = FORMED;
    private long igniteStart;

    private UUID builder;
    private UUID igniter;
    private UUID owner;

    /** The battery hooked at each endpoint, or null. */
    private final BlockPos[] hooks = new BlockPos[4];

    /** Side the blueprint sheet faced; null if there was none at forming time. */
    private Direction blueprint;

    /** The original blocks, indexed parallel to {@link ArcPattern#ENTRIES}; put back on
     *  {@link #revert}. */
    private final List<BlockState> originals = new ArrayList<>();

    public ArcGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(ArcGenerators.GENERATOR_BE.get(), pos, state);
    }

    /**
     * Before origin is recorded it is derived from the master position minus the pattern's master
     * offset.
     */
    public BlockPos origin() {
        return origin != null ? origin : getBlockPos().subtract(ArcPattern.MASTER);
    }

    public int rot() {
        return rot;
    }

    public DyeColor colour() {
        return colour;
    }

    public boolean switchedOn(int endpoint) {
        return (switches & (1 << endpoint)) != 0;
    }

    public int stage() {
        return stage;
    }

    public BlockPos hook(int i) {
        return hooks[i];
    }

    /** The endpoint a battery is hooked to, or -1. */
    public int hookOf(BlockPos battery) {
        for (int i = 0; i < 4; i++) {
            if (battery.equals(hooks[i])) return i;
        }
        return -1;
    }

    /** Gather progress 0..1. */
    public float ignition(float partialTick) {
        // Lit reads as full; any other stage without a level reads as empty, and the gather is
        // clamped to 0..1.
        if (stage == LIT) return 1f;
        if (stage != IGNITING || level == null) return 0f;
        return Math.max(0f, Math.min(1f,
                (level.getGameTime() - igniteStart + partialTick) / (float) IGNITE_TICKS));
    }

    // ---------- forming ----------

    /**
     * Builds the generator. Returns false if the pattern is missing or incomplete, or
     * lies inside a mirage.
     */
    public static boolean form(ServerLevel level, ArcPattern.Fit fit, ServerPlayer player) {
        if (fit == null || !ArcPattern.complete(level, fit)) return false;
        // Never form inside a mirage.
        if (Mirage.isMirageBlock(level, fit.origin())) return false;

        // The most common red iron colour becomes the generator's colour; red wins ties.
        List<BlockState> was = new ArrayList<>();
        int[] colours = new int[16];
        for (ArcPattern.Entry e : ArcPattern.ENTRIES) {
            BlockState s = level.getBlockState(ArcPattern.at(fit.origin(), fit.rot(), e));
            was.add(s);
            if (s.hasProperty(RedIronBlock.COLOR)) colours[s.getValue(RedIronBlock.COLOR).getId()]++;
        }
        // Starting top at red and replacing only on a strictly greater count makes red win ties;
        // for example 3 red and 3 blue keeps red.
        int top = DyeColor.RED.getId();
        for (int i = 0; i < 16; i++) {
            if (colours[i] > colours[top]) top = i;
        }

        BlockPos master = fit.origin().offset(ArcPattern.MASTER);
        // busy is raised around every block swap so generator blocks being replaced here don't
        // react as if broken; the finally clears it even when a swap returns early or throws.
        ArcGenerators.busy = true;
        ArcGeneratorBlockEntity be;
        try {
            level.setBlock(master,
                    ArcGenerators.GENERATOR.get().defaultBlockState(), 3);
            // If the block entity didn't appear, form gives up after setting only the master
            // block, and the finally still clears busy.
            if (!(level.getBlockEntity(master) instanceof ArcGeneratorBlockEntity b)) return false;
            be = b;

            be.origin = fit.origin().immutable();
            be.rot = fit.rot();
            be.colour = DyeColor.byId(top);
            be.builder = player != null ? player.getUUID() : null;
            be.originals.clear();
            be.originals.addAll(was);

            // The blueprint sheet is consumed by the build; its facing is kept for revert.
            BlockState sheet = level.getBlockState(fit.origin());
            if (sheet.getBlock() instanceof ArcBlueprintBlock) {
                be.blueprint = sheet.getValue(ArcBlueprintBlock.FACING);
                level.setBlock(fit.origin(), Blocks.AIR.defaultBlockState(), 3);
            }

            // Replace the rest of the pattern with generator parts.
            BlockState part = ArcGenerators.GENERATOR_PART.get().defaultBlockState();
            for (ArcPattern.Entry e : ArcPattern.ENTRIES) {
                BlockPos p = ArcPattern.at(fit.origin(), fit.rot(), e);
                if (!p.equals(master)) level.setBlock(p, part, 3);
            }
        } finally {
            ArcGenerators.busy = false;
        }

        // Registered unlit with no owner; light() later overwrites the entry with lit and the
        // owner.
        ArcGeneratorData.get(level).put(master, fit.origin(), fit.rot(), false, null);
        be.changed();

        double x = master.getX() + 0.5, y = master.getY() + 1.5, z = master.getZ() + 0.5;
        level.playSound(null, master, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.8f, 0.7f);
        level.playSound(null, master, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.0f, 0.6f);
        level.playSound(null, master, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.6f, 0.7f);
        level.sendParticles(ParticleTypes.CLOUD, x, y, z, 30, 2.5, 1.5, 2.5, 0.02);
        level.sendParticles(ParticleTypes.CRIT, x, y, z, 30, 3.0, 1.5, 3.0, 0.1);

        if (player != null) {
            LabProgress.mark(player, 2);
            say(player, "message.melmelix.arc_generator.formed", ChatFormatting.AQUA);
        }
        unlockRecipes(level, master, player);
        return true;
    }

    /** Awards the unlocked recipes to players nearby and to the finisher. */
    private static void unlockRecipes(ServerLevel level, BlockPos master, ServerPlayer finisher) {
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        for (String id : UNLOCKS) {
            level.getServer().getRecipeManager().byKey(MelmeLixMod.id(id)).ifPresent(recipes::add);
        }
        // Nothing is awarded when none of the recipe ids resolve.
        if (recipes.isEmpty()) return;
        Vec3 c = Vec3.atCenterOf(master);
        // A LinkedHashSet keeps the finisher from being awarded twice when also in range; the
        // range is compared squared, 16 * 16 = 256.
        Set<ServerPlayer> who = new LinkedHashSet<>(level.getPlayers(
                candidate -> candidate.distanceToSqr(c) <= UNLOCK_RANGE * UNLOCK_RANGE));
        if (finisher != null) who.add(finisher);
        for (ServerPlayer p : who) p.awardRecipes(recipes);
    }

    // ---------- tearing down ----------

    /**
     * Puts the original blocks back from {@link #originals} and returns the blueprint.
     * Does nothing during mirage swaps or for a mirage copy.
     *
     * @param broken the position already broken, which is left alone; may be null
     */
    public void revert(BlockPos broken) {
        // Only the server rebuilds blocks; on the client this is a no-op.
        if (!(level instanceof ServerLevel server)) return;
        if (Mirage.swapping()
                || Mirage.isMirageBlock(server, getBlockPos())) return;
        BlockPos master = getBlockPos();
        BlockPos o = origin();
        boolean wasLit = stage == LIT;
        // The registry entry is dropped before any block is set so nothing sees a half-reverted
        // generator still listed.
        ArcGeneratorData.get(server).remove(master);

        // was is a snapshot and the colour is read before the loop, so block callbacks during
        // setBlock can't change what is put back mid-loop.
        List<BlockState> was = new ArrayList<>(originals);
        DyeColor c = colour;
        BlockState masterWas = null;
        ArcGenerators.busy = true;
        try {
            for (int i = 0; i < ArcPattern.ENTRIES.size(); i++) {
                ArcPattern.Entry e = ArcPattern.ENTRIES.get(i);
                BlockPos p = ArcPattern.at(o, rot, e);
                BlockState back = original(was, i, e, c);
                if (p.equals(master)) {
                    masterWas = back;
                } else if (!p.equals(broken) && server.getBlockState(p).getBlock() instanceof ArcGeneratorBlock) {
                    server.setBlock(p, back, 3);
                }
            }
            // The master last, unless it is the broken block.
            if (!master.equals(broken) && masterWas != null) {
                server.setBlock(master, masterWas, 3);
            }

            // Put the blueprint back, or drop it if its spot is taken.
            if (blueprint != null) {
                // The blueprint returns at the origin only if that spot is replaceable; otherwise
                // it drops as an item so it is never lost.
                if (server.getBlockState(o).canBeReplaced()) {
                    server.setBlock(o, ArcGenerators.BLUEPRINT.get().defaultBlockState()
                            .setValue(ArcBlueprintBlock.FACING, blueprint), 3);
                } else {
                    Block.popResource(server, o, new ItemStack(ArcGenerators.BLUEPRINT_ITEM.get()));
                }
            }
        } finally {
            ArcGenerators.busy = false;
        }
        server.playSound(null, master, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.6f, 0.6f);
        server.playSound(null, master, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 0.7f, 0.8f);
        if (wasLit) {
            server.playSound(null, master, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.0f, 0.8f);
        }
    }

    /** What to put back for pattern entry {@code i}: the recorded block, or the entry's
     *  default block in the given colour when the record is missing or doesn't fit. */
    static BlockState original(List<BlockState> was, int i, ArcPattern.Entry e, DyeColor c) {
        // A missing, air or wrong-kind record falls back to the entry's default block, tinted to
        // the current colour if it takes one.
        BlockState s = i < was.size() ? was.get(i) : null;
        if (s == null || s.isAir() || !ArcPattern.fits(s, e.kind())) {
            s = ArcPattern.block(e.kind()).defaultBlockState();
            if (s.hasProperty(RedIronBlock.COLOR)) s = s.setValue(RedIronBlock.COLOR, c);
        }
        return s;
    }

    /** The original block at {@code pos}, or null if the pos isn't part of the pattern. */
    public BlockState originalAt(BlockPos pos) {
        ArcPattern.Entry hit = ArcPattern.entryAt(origin(), rot, pos);
        if (hit == null) return null;
        // indexOf returning -1 is guarded so a stray entry can't index originals.
        int i = ArcPattern.ENTRIES.indexOf(hit);
        return i < 0 ? null : original(originals, i, hit, colour);
    }

    /**
     * Changes the generator's colour and the colour of the recorded red iron.
     * Returns false when the colour is already the same.
     */
    public boolean dye(DyeColor c) {
        if (c == colour) return false;
        colour = c;
        // Recorded red iron is recoloured too, so a revert puts back blocks in the new colour;
        // null records are skipped.
        for (int i = 0; i < originals.size(); i++) {
            BlockState s = originals.get(i);
            if (s != null && s.hasProperty(RedIronBlock.COLOR)) {
                originals.set(i, s.setValue(RedIronBlock.COLOR, c));
            }
        }
        changed();
        return true;
    }

    // ---------- hooking up ----------

    /** Toggles the switch of the battery hooked at endpoint {@code i}. */
    public void pressBattery(ServerPlayer player, int i) {
        if (!(level instanceof ServerLevel server)) return;
        BlockPos at = hooks[i];
        if (at == null) return;

        server.playSound(null, at, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.8f, 0.6f);
        if (stage == LIT) {
            say(player, "message.melmelix.arc_generator.running", ChatFormatting.AQUA);
            return;
        }
        if (stage == IGNITING) return;              // a stray press mid-ignition

        // XOR toggles only bit i; n counts just the four endpoint bits, so 0b1011 gives n == 3.
        switches ^= 1 << i;
        boolean on = switchedOn(i);
        int n = Integer.bitCount(switches & 0xF);

        if (on) {
            server.playSound(null, at, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.7f, 1.4f);
            // Pitch rises with the number switched on, from 0.8 at one to 1.4 at four.
            server.playSound(null, at, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.4f, 0.6f + n * 0.2f);
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.getX() + 0.5, at.getY() + 0.8,
                    at.getZ() + 0.5, 10, 0.2, 0.05, 0.2, 0.2);
        } else {
            server.playSound(null, at, SoundEvents.STONE_BUTTON_CLICK_OFF, SoundSource.BLOCKS, 0.8f, 0.5f);
        }

        // The fourth switch starts the gather; the ignition time comes from the server clock so
        // ignition() and serverTick agree.
        if (n == 4) {
            stage = IGNITING;
            igniteStart = server.getGameTime();
            igniter = player.getUUID();
            BlockPos m = getBlockPos();
            server.playSound(null, m, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.BLOCKS, 0.4f, 1.8f);
            server.playSound(null, m, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.6f, 1.4f);
            say(player, "message.melmelix.arc_generator.igniting", ChatFormatting.AQUA);
        } else if (on) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.arc_generator.battery_on", n)
                    .withStyle(ChatFormatting.AQUA), true);
        } else {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.arc_generator.battery_off", n)
                    .withStyle(ChatFormatting.GRAY), true);
        }
        changed();
    }

    /**
     * Hooks a battery to the nearest free endpoint. Refuses once ignition has started,
     * when all endpoints are taken, or when the battery is too far away.
     */
    public boolean hook(ServerPlayer player, CarBatteryBlockEntity battery) {
        if (!(level instanceof ServerLevel server)) return false;
        // Hooking is closed once the gather starts, so hooks and switches are fixed from ignition
        // onward.
        if (stage != FORMED) {
            say(player, "message.melmelix.arc_generator.running", ChatFormatting.AQUA);
            return false;
        }
        BlockPos b = battery.getBlockPos();
        Vec3 bc = Vec3.atCenterOf(b);
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            // Only free endpoints count, so best is the nearest unhooked endpoint even if a hooked
            // one is closer.
            double d = ArcPattern.endpoint(origin(), rot, i).distanceTo(bc);
            if (hooks[i] == null && d < bestD) {
                bestD = d;
                best = i;
            }
        }
        if (best < 0) {
            say(player, "message.melmelix.arc_generator.endpoints_full", ChatFormatting.GRAY);
            return false;
        }
        // Hooking needs within 6.0 blocks, while the tick unhooks only past 6.5, so a battery
        // hooked at the limit isn't dropped at once.
        if (bestD > 6.0) {
            say(player, "message.melmelix.arc_generator.too_far", ChatFormatting.RED);
            return false;
        }
        hooks[best] = b.immutable();
        battery.putAway();

        Vec3 e = ArcPattern.endpoint(origin(), rot, best);
        server.playSound(null, e.x, e.y, e.z, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8f, 1.1f);
        server.playSound(null, e.x, e.y, e.z, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.6f, 1.3f);
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK, e.x, e.y, e.z, 6, 0.1, 0.1, 0.1, 0.1);
        say(player, "message.melmelix.arc_generator.hooked_up", ChatFormatting.AQUA);
        changed();
        return true;
    }

    /** Detaches the battery at endpoint {@code i} and switches that endpoint off. */
    public void unhook(int i) {
        if (hooks[i] == null) return;
        if (level != null) level.playSound(null, hooks[i],
                SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.7f, 0.9f);
        hooks[i] = null;
        // Unhooking also clears the switch, so a removed battery never counts toward the four.
        switches &= ~(1 << i);
        changed();
    }

    /** The plain right-click answer: where things stand. */
    public void status(Player player) {
        if (stage == LIT) {
            say(player, "message.melmelix.arc_generator.running", ChatFormatting.AQUA);
        } else if (stage == IGNITING) {
            say(player, "message.melmelix.arc_generator.igniting", ChatFormatting.AQUA);
        } else if (switches == 0) {
            int n = 0;
            for (BlockPos h : hooks) n += h != null ? 1 : 0;
            if (n == 0) say(player, "message.melmelix.arc_generator.hook_up", ChatFormatting.GRAY);
            else player.displayClientMessage(Component.translatable(
                    "message.melmelix.arc_generator.hooked", n).withStyle(ChatFormatting.GRAY), true);
        } else {
            int n = Integer.bitCount(switches & 0xF);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.arc_generator.battery_on", n).withStyle(ChatFormatting.GRAY), true);
        }
    }

    private static void say(Player player, String key, ChatFormatting style) {
        player.displayClientMessage(Component.translatable(key).withStyle(style), true);
    }

    // ---------- tick ----------

    public static void serverTick(Level level, BlockPos pos, BlockState state, ArcGeneratorBlockEntity be) {
        if (!(level instanceof ServerLevel server)) return;
        long now = server.getGameTime();
        double cx = pos.getX() + 0.5, cy = pos.getY() + 2.0, cz = pos.getZ() + 0.5;
        boolean mirage = Mirage.isMirageBlock(server, pos);

        // Every 10 ticks, unhook batteries that are gone or have moved too far away.
        if (now % 10 == 0) {
            for (int i = 0; i < 4; i++) {
                BlockPos h = be.hooks[i];
                if (h != null && (!server.getBlockState(h).is(Workshop.CAR_BATTERY.get())
                        || ArcPattern.endpoint(be.origin(), be.rot, i)
                        .distanceTo(Vec3.atCenterOf(h)) > 6.5)) {
                    be.unhook(i);
                }
            }
        }

        if (be.stage == FORMED) return;

        if (be.stage == IGNITING) {
            long t = now - be.igniteStart;
            // k runs from 0 to 1 over the gather and scales spark counts, volume and pitch.
            float k = Math.min(1f, t / (float) IGNITE_TICKS);

            // Sparks at the endpoints and the core, more as the gather builds.
            if (t % 2 == 0) {
                for (int i = 0; i < 4; i++) {
                    Vec3 s = ArcPattern.endpoint(be.origin(), be.rot, i);
                    server.sendParticles(ParticleTypes.ELECTRIC_SPARK, s.x, s.y, s.z,
                            1 + (int) (k * 3), 0.15, 0.15, 0.15, 0.15);
                }
                server.sendParticles(ParticleTypes.ELECTRIC_SPARK, cx, cy, cz,
                        2 + (int) (k * 6), 1.2, 0.3, 1.2, 0.2);
            }
            // The ambient hum is muted for t in 49..57 so the hiss at t == 48 is heard alone; with
            // t stepping by 5 this skips the sounds at 50 and 55.
            if (t % 5 == 0 && !(t > 48 && t < 57.6)) {
                server.playSound(null, pos, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS,
                        0.6f + k * 0.6f, 0.5f + k * 1.4f);
            }
            // A hiss and a puff of smoke partway through.
            if (t == 48) {
                server.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.6f, 1.1f);
                server.sendParticles(ParticleTypes.SMOKE, cx, cy, cz, 10, 1.0, 0.3, 1.0, 0.02);
            }
            // t < 0 covers a game time that went backwards (igniteStart later than now), which
            // lights at once instead of waiting; a mirage copy returns before light, so it keeps
            // gathering and never lights.
            if (t >= IGNITE_TICKS || t < 0) {
                if (mirage) return;            // a mirage copy never lights
                be.light(server);
            }
            return;
        }

        if (be.stage != LIT) return;
        // Offsetting by the low six bits of the packed position spreads the heartbeat so
        // neighbouring generators don't play in unison; for example pos & 63 == 20 plays the
        // beacon when now % 80 == 60.
        long beat = now + (pos.asLong() & 63);
        if (beat % 80 == 0) {
            server.playSound(null, pos, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.9f, 0.75f);
        }
        if (beat % 60 == 30) {
            server.playSound(null, pos, SoundEvents.CONDUIT_AMBIENT_SHORT, SoundSource.BLOCKS, 0.7f, 1.5f);
        }
        // Periodically re-light the blocks if the master isn't shown lit.
        if (now % 100 == 0 && !mirage && !state.getValue(ArcGeneratorBlock.LIT)) {
            be.setLit(server, true);
        }
    }

    private void light(ServerLevel server) {
        stage = LIT;
        // The igniter is credited if known, otherwise the builder; both may be null, leaving no
        // owner.
        owner = igniter != null ? igniter : builder;
        BlockPos pos = getBlockPos();
        setLit(server, true);
        ArcGeneratorData.get(server).put(pos, origin(), rot, true, owner);

        double cx = pos.getX() + 0.5, cy = pos.getY() + 2.0, cz = pos.getZ() + 0.5;
        server.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.2f, 0.9f);
        server.playSound(null, pos, SoundEvents.CONDUIT_ACTIVATE, SoundSource.BLOCKS, 1.0f, 1.0f);
        server.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.0f, 0.8f);
        server.sendParticles(ParticleTypes.END_ROD, cx, cy, cz, 40, 1.5, 0.3, 1.5, 0.08);
        server.sendParticles(new DustParticleOptions(
                new Vector3f(0.35f, 0.8f, 1.0f), 1.5f), cx, cy, cz, 40, 2.0, 0.4, 2.0, 0.0);

        // The owner is credited only while online.
        ServerPlayer p = owner != null && server.getServer().getPlayerList().getPlayer(owner) != null
                ? server.getServer().getPlayerList().getPlayer(owner) : null;
        if (p != null) {
            LabProgress.mark(p, 6);
            say(p, "message.melmelix.arc_generator.online", ChatFormatting.AQUA);
        }
        changed();
    }

    /** Lights the generator at once, crediting the given player if any. */
    public void lightNow(ServerLevel server, ServerPlayer by) {
        if (stage == LIT) return;
        // Lighting directly sets all four switches so the state reads as fully switched on.
        switches = 0xF;
        if (by != null) igniter = by.getUUID();
        light(server);
    }

    private void setLit(ServerLevel server, boolean lit) {
        BlockPos o = origin();
        ArcGenerators.busy = true;
        try {
            for (ArcPattern.Entry e : ArcPattern.ENTRIES) {
                BlockPos p = ArcPattern.at(o, rot, e);
                BlockState s = server.getBlockState(p);
                if (s.getBlock() instanceof ArcGeneratorBlock && s.getValue(ArcGeneratorBlock.LIT) != lit) {
                    // Flag 2 sends the change to clients without neighbour updates; only changed
                    // states are written.
                    server.setBlock(p, s.setValue(ArcGeneratorBlock.LIT, lit), 2);
                }
            }
        } finally {
            ArcGenerators.busy = false;
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Re-register with the generator data on load, but never for a mirage copy.
        if (level instanceof ServerLevel server && origin != null
                && !Mirage.isMirageBlock(server, getBlockPos())) {
            ArcGeneratorData.get(server).put(getBlockPos(), origin, rot, stage == LIT, owner);
        }
    }

    private void changed() {
        setChanged();
        if (level != null) {
            BlockState s = getBlockState();
            level.sendBlockUpdated(getBlockPos(), s, s, Block.UPDATE_CLIENTS);
        }
    }

    // ---------- nbt ----------

    private void writeShared(CompoundTag tag) {
        // These fields are shared by the save and the client update tag; owners, origin and
        // originals go only into the save.
        tag.putInt("rot", rot);
        tag.putInt("colour", colour.getId());
        tag.putInt("switches", switches);
        tag.putInt("stage", stage);
        tag.putLong("ignite_start", igniteStart);
        for (int i = 0; i < 4; i++) {
            // Long.MIN_VALUE marks an empty hook; loading reads a missing key the same way.
            tag.putLong("hook" + i, hooks[i] != null ? hooks[i].asLong() : Long.MIN_VALUE);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeShared(tag);
        if (origin != null) tag.putLong("origin", origin.asLong());
        if (builder != null) tag.putUUID("builder", builder);
        if (igniter != null) tag.putUUID("igniter", igniter);
        if (owner != null) tag.putUUID("owner", owner);
        if (blueprint != null) tag.putInt("blueprint", blueprint.get3DDataValue());
        ListTag list = new ListTag();
        for (BlockState s : originals) list.add(NbtUtils.writeBlockState(s));
        tag.put("originals", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // rot is masked to 0..3 and switches to the low four bits, so a corrupt tag can never
        // index past the four endpoints or count more than four switches.
        rot = tag.getInt("rot") & 3;
        colour = DyeColor.byId(tag.getInt("colour"));
        switches = tag.getInt("switches") & 0xF;
        stage = tag.getInt("stage");
        igniteStart = tag.getLong("ignite_start");
        for (int i = 0; i < 4; i++) {
            long h = tag.contains("hook" + i) ? tag.getLong("hook" + i) : Long.MIN_VALUE;
            hooks[i] = h == Long.MIN_VALUE ? null : BlockPos.of(h);
        }
        if (tag.contains("blueprint")) blueprint = Direction.from3DDataValue(tag.getInt("blueprint"));
        if (tag.contains("origin")) origin = BlockPos.of(tag.getLong("origin"));
        // A missing UUID keeps the current value rather than clearing it.
        builder = tag.hasUUID("builder") ? tag.getUUID("builder") : builder;
        igniter = tag.hasUUID("igniter") ? tag.getUUID("igniter") : igniter;
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : owner;
        // Originals are replaced only when the tag holds them, so the client update tag, which
        // lacks them, leaves them as they were.
        if (tag.contains("originals")) {
            originals.clear();
            ListTag list = tag.getList("originals", 10);
            HolderLookup.RegistryLookup<Block> blocks = registries.lookupOrThrow(Registries.BLOCK);
            for (int i = 0; i < list.size(); i++) {
                originals.add(NbtUtils.readBlockState(blocks, list.getCompound(i)));
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        writeShared(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
