/*
 * Runs a multi-block trap as a server-side state machine. use() takes clicks from any block of the
 * structure and routes them by held item: supplies, tubing, nanite vial, matrix, empty vial, or an
 * empty hand through emptyHand. tickServer advances the phase on timers measured from `since`, and
 * every phase change goes through setPhase, which stamps the tick, syncs and refreshes the chamber
 * glow. Two static maps are shared by every trap. CARRY lets plugHook, called from the accelerator
 * side, find the trap whose hose a player holds, and FEEDS records the last tick a stock run drew
 * on an accelerator, for feedingFrom. The client derives its visuals from the synced fields
 * through the pure animation functions.
 */
package com.melmelix.quantum.trap;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.ironman.accelerator.AcceleratorBlockEntity;
import com.melmelix.ironman.accelerator.AcceleratorMachine;
import com.melmelix.ironman.lab.supe.SupeFormed;
import com.melmelix.ironman.lab.supe.SupeMachines;
import com.melmelix.nanotech.NanoRegistry;
import com.melmelix.nanotech.NanoResearch;
import com.melmelix.quantum.QuantumRegistry;
import com.melmelix.quantum.QuantumStory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Penning Trap. Once loaded, a run steps through these phases on a timer
 * (a nanite run goes from cooling straight to settling):
 *
 *   <ol>
 *     <li>{@link #EVACUATE} — the chamber is pumped down.</li>
 *     <li>{@link #COOL} — the chamber is cooled and the magnet goes
 *     superconducting.</li>
 *     <li>{@link #FEED} — the linked accelerator fires its bursts into the trap.</li>
 *     <li>{@link #DETACH} — the hose comes off the accelerator.</li>
 *     <li>{@link #INJECT} — the structure shakes and the chamber glows.</li>
 *     <li>{@link #SETTLE} — the chamber drains into the two tanks.</li>
 *     <li>{@link #READY} — the tanks hold four doses each.</li>
 *   </ol>
 *
 * The sequence runs on the server. The client reads the synced fields; the
 * animation helpers below are pure functions of the phase, the age, and the
 * world time.
 */
public class TrapBlockEntity extends BlockEntity {
  /**
   * Phase numbers are ordered and compared as ranges: running is EVACUATE..SETTLE, coldness is
   * full above COOL, and readState clamps to ASSEMBLY..READY. A new phase must fit those
   * comparisons.
   */
  public static final int ASSEMBLY  = 0;
  public static final int IDLE      = 1;
  public static final int LOADED    = 2;
  public static final int EVACUATE  = 3;
  public static final int COOL      = 4;
  public static final int FEED      = 5;
  public static final int DETACH    = 6;
  public static final int INJECT    = 7;
  public static final int SETTLE    = 8;
  public static final int READY     = 9;

  /**
   * Supplies needed at assembly. use() forms the machine once both counts reach these values, and
   * readState clamps loaded counts to them.
   */
  public static final int COPPER_NEED = 32;
  public static final int REDSTONE_NEED = 16;

  /**
   * Phase lengths in ticks, compared against t = now - since. FEED has no fixed length: with
   * lastBurst reset to 0 the first burst fires on the first FEED tick, the sixth at t=150, and
   * DETACH follows one full gap later at t=180.
   */
  public static final int EVAC_TICKS   = 80;
  public static final int COOL_TICKS   = 140;
  public static final int BURSTS       = 6;
  public static final int BURST_EVERY  = 30;
  public static final int DETACH_TICKS = 30;
  public static final int INJECT_TICKS = 200;
  public static final int SETTLE_TICKS = 160;
  /**
   * Each tank is filled to this count when SETTLE ends, and each harvest takes one.
   */
  public static final int DOSES        = 4;

  /**
   * Limit in blocks from the inlet to the accelerator window when plugging, and to the carrier's
   * eyes while carrying. Beyond it, plugging is refused and a carried hose is dropped.
   */
  public static final double HOSE_MAX = 24.0;

  /** The recessed inlet aperture, Supe-local (rot 0, core at origin). */
  public static final Vector3f INLET = new Vector3f(0f, 3.22f, -1.8f);

  /**
   * Radius of the screen shake. Strength falls off linearly with distance, so a player 4 blocks
   * away gets 1 - 4/16 = 0.75 of the full amount.
   */
  private static final double SHAKE_RANGE = 16.0;

  /** The client calls in here; the client registers it. */
  public static Consumer<TrapBlockEntity> clientHook = be -> { };

  /**
   * Maps a carrying player's UUID to the core position of the trap whose hose they hold. It is
   * static so plugHook, given only the accelerator and the player, can find the trap. Entries go
   * when the carry ends, on plugging, or when plugHook finds them stale, and the map is never
   * saved.
   */
  private static final Map<UUID, BlockPos> CARRY = new ConcurrentHashMap<>();

  /** Last tick each accelerator fed a trap, keyed by dimension and accelerator position. */
  private static final Map<String, Long> FEEDS = new ConcurrentHashMap<>();

  // ── synced state ───────────────────────────────────────────────────────────

  private int phase = ASSEMBLY;
  private int copper;
  private int redstone;
  private int bursts;
  /**
   * Doses left in the red tank. blue below works the same way: both are set to DOSES at the end of
   * SETTLE, and once both reach 0 the trap returns to IDLE.
   */
  private int red;
  private int blue;
  /**
   * Whether the sample is in. revert returns it only while the run has not yet charged the
   * chamber.
   */
  private boolean matrix;
  /**
   * Whether tubing is stowed in the trap. A player can only pick up the hose while this is set and
   * no link exists.
   */
  private boolean hose;
  /**
   * Set by plug and cleared at the end of DETACH or by unlink. While it is set and port is
   * non-null, feeder() resolves the accelerator.
   */
  private boolean linked;
  /**
   * A loaded nanite vial changes the run: COOL goes straight to SETTLE, nothing shakes, the tanks
   * yield nano liquid, and the sample counts as charged only from SETTLE.
   */
  private boolean nano;
  /**
   * Block position of the accelerator window the hose is plugged into. tickServer re-snaps it to
   * the window once a second.
   */
  private BlockPos port;

  /**
   * UUID of the player currently carrying the hose. It is held only in memory and cleared on load.
   */
  private UUID carrier;
  /**
   * Player who loaded the matrix or vial. That player is credited with "qr.injected" when a stock
   * run stabilises, wherever they stand.
   */
  private UUID loader;

  /** Entity id of the player carrying the hose, synced for rendering. */
  private int carrierId = -1;

  /**
   * Game tick when the current phase began. setPhase stamps it, and both t in tickServer and age()
   * count from it.
   */
  private long since;
  /**
   * Tick of the last burst. 0 means none this run: sinceBurst then reports a very large value, and
   * the first FEED burst fires at once.
   */
  private long lastBurst;

  /** What each solid part replaced at assembly, in solid-part order. */
  private final List<BlockState> originals = new ArrayList<>();
  /**
   * Set at the start of revert. From then on, revert, around() and serverTick all skip this core.
   */
  private boolean gone;

  public TrapBlockEntity(BlockPos pos, BlockState state) {
    super(TrapRegistry.CORE_BE.get(), pos, state);
  }

  // ── view for the renderer ──────────────────────────────────────────────────

  public int phase()           { return phase; }
  public int copper()          { return copper; }
  public int redstone()        { return redstone; }
  public int bursts()          { return bursts; }
  public int red()             { return red; }
  public int blue()            { return blue; }
  public boolean hasMatrix()   { return matrix; }
  public boolean hasHose()     { return hose; }
  public boolean linked()      { return linked; }
  public boolean nano()        { return nano; }
  public BlockPos port()       { return port; }
  public int carrierId()       { return carrierId; }

  /** True once the supplies are in and the framed look is on. */
  public boolean isFormedLook() { return phase != ASSEMBLY; }

  /** Ticks into the current phase, plus the partial tick. */
  public float age(float partial) {
    // Without a level there is no clock, so the age reads 0.
    if (level == null) return 0;
    // The clamp keeps the age at 0, not negative, when since lies ahead of the current game time.
    return Math.max(0, level.getGameTime() - since + partial);
  }

  /** Ticks since the last injector burst, eased. Large when none has happened. */
  public float sinceBurst(float partial) {
    // A lastBurst of 0 means no burst yet this run, so a value far beyond any burst timing is
    // returned.
    if (level == null || lastBurst == 0) return 1_000_000f;
    return Math.max(0, level.getGameTime() - lastBurst + partial);
  }

  /**
   * Turns FACING into SupeFormed's rotation. A state without FACING counts as rotation 0.
   */
  public int rot() {
    var s = getBlockState();
    return s.hasProperty(TrapBlock.FACING) ? SupeFormed.rotOf(s.getValue(TrapBlock.FACING)) : 0;
  }

  /**
   * A fresh SupeFormed on every call, anchored at this core with the current rotation. Every
   * local-to-world mapping in the class goes through it.
   */
  public SupeFormed formed() {
    return new SupeFormed(TrapRegistry.MACHINE, getBlockPos(), rot());
  }

  /** A Supe-local point mapped into level space. */
  public Vec3 at(double fx, double fy, double fz) {
    // Half a block is added to x and z before mapping, while y is passed as given.
    return formed().point(fx + 0.5, fy, fz + 0.5);
  }

  /**
   * Resolves a click on any machine block. The core answers directly, a part block goes through
   * around(), and anything else gives null.
   */
  public static TrapBlockEntity of(BlockGetter level, BlockPos pos) {
    var s = level.getBlockState(pos);
    // The block must be the core and its block entity this type; otherwise the position is only
    // tested as a part.
    if (s.getBlock() instanceof TrapBlock && level.getBlockEntity(pos) instanceof TrapBlockEntity b) {
      return b;
    }
    return s.getBlock() instanceof TrapPartBlock ? around(level, pos) : null;
  }

  /**
   * The core whose structure has a solid part at <code>pos</code>, searched in
   * the box the machine can span. A core already being taken down is skipped.
   */
  static TrapBlockEntity around(BlockGetter level, BlockPos pos) {
    // Searches every core candidate up to 3 blocks below and 2 blocks to each side of pos. That
    // box is the span the machine can cover.
    for (int dy = -3; dy <= 0; dy++) {
      for (int dx = -2; dx <= 2; dx++) {
        for (int dz = -2; dz <= 2; dz++) {
          var o = pos.offset(dx, dy, dz);
          if (!(level.getBlockState(o).getBlock() instanceof TrapBlock)) continue;
          if (!(level.getBlockEntity(o) instanceof TrapBlockEntity b) || b.gone) continue;
          // partAt puts pos in that core's frame. Only a non-air part there counts, so a nearby
          // core whose box merely overlaps pos is passed over.
          var p = SupeMachines.partAt(b.formed(), pos);
          if (p != null && !p.air()) return b;
        }
      }
    }
    return null;
  }

  /** Which chamber a block is, for the dose behaviour. */
  public enum Role { RED_TANK, BLUE_TANK, BODY }

  /**
   * Role is chosen by local x alone. For example, local (-2, 1, 0) is the red tank, and any other
   * x, including positions outside the machine, is BODY.
   */
  public Role role(BlockPos pos) {
    var l = formed().local(pos);
    if (l.getX() == -2) return Role.RED_TANK;
    if (l.getX() == 2)  return Role.BLUE_TANK;
    return Role.BODY;
  }

  // ── animation maths (pure, shared by both sides) ───────────────────────────

  /** 0 = warm, 1 = at the mK floor. */
  public static float coldness(int phase, float t) {
    // Rises linearly over COOL, so t=70 gives 0.5. Phases after COOL read fully cold, earlier ones
    // warm.
    if (phase == COOL) return Mth.clamp(t / COOL_TICKS, 0f, 1f);
    return phase > COOL ? 1f : 0f;
  }

  /** 0 = still, 1 = violently so. */
  public static float shake(int phase, float t) {
    if (phase == INJECT) {
      // Ramps in over the first 40 ticks and is squared so it starts gently. At t=20, in=0.5 and
      // in²=0.25, then the wobble scales that by 0.5 to 1.
      float in = Mth.clamp(t / 40f, 0f, 1f);
      // builds in, then holds with a slow wobble
      return in * in * (0.75f + 0.25f * Mth.sin(t * 0.09f));
    }
    // Decays linearly from 1 to 0 over the first 70 ticks of SETTLE. tickServer only shakes
    // players while t < 70.
    if (phase == SETTLE) return 1f - Mth.clamp(t / 70f, 0f, 1f);
    return 0f;
  }

  /** A nanite run never shakes. */
  public static float shake(int phase, float t, boolean nano) {
    return nano ? 0f : shake(phase, t);
  }

  /** 0 = closed, 1 = fully split. */
  public static float split(int phase, float t) {
    // Begins 60 ticks into INJECT and completes at t=200, the end of INJECT, so it meets the
    // constant 1 held from SETTLE on.
    if (phase == INJECT) return Mth.clamp((t - 60f) / 140f, 0f, 1f);
    return phase >= SETTLE ? 1f : 0f;
  }

  /** Fill level of the chamber, 0 to 1. */
  public static float chamberLevel(int phase, float t) {
    // The chamber is empty before loading and after draining. LOADED through INJECT read full.
    if (phase < LOADED || phase == READY) return 0f;
    // Drains between t=30 and t=140 (30 + 110); at t=85 the level is 0.5. tankLevel uses the same
    // window, so chamber and tanks sum to 1 throughout SETTLE.
    if (phase == SETTLE) return 1f - Mth.clamp((t - 30f) / 110f, 0f, 1f);
    return 1f;
  }

  /** How full the tanks are. */
  public static float tankLevel(int phase, float t, int doses) {
    // In READY the tanks show the remaining doses, so 3 doses read 3/4 = 0.75.
    if (phase == SETTLE) return Mth.clamp((t - 30f) / 110f, 0f, 1f);
    return phase == READY ? doses / (float) DOSES : 0f;
  }

  /**
   * (K) The chamber temperature. A pure function of phase and time, so it
   * needs no synced field: a fall from room temperature while cooling, a slow
   * drift down while feeding, a climb while injecting, and a fall back to the
   * floor while settling.
   */
  public static float temperatureK(int phase, float t, float time) {
    // Temperature is derived purely from phase, time in phase and world time, so no field is
    // synced for it.
    return switch (phase) {
      case COOL -> {
        float k = Mth.clamp(t / COOL_TICKS, 0f, 1f);
        // Exponential fall. At k=1 it reaches 293 × 0.000102389 ≈ 0.03 K, exactly where FEED
        // starts, so the curve is continuous.
        yield (float) (293.0 * Math.pow(0.00010238907849829352, k)); // logarithmic descent
      }
      // FEED falls linearly from 0.03 to 0.012 K over 180 ticks, the length of a full feed, and
      // DETACH then holds 0.012.
      case FEED     -> 0.03f - 0.018f * Mth.clamp(t / 180f, 0f, 1f);
      case DETACH   -> 0.012f;
      case INJECT -> {
        float k = Mth.clamp(t / INJECT_TICKS, 0f, 1f);
        // Climbs quadratically toward 38 K, plus a swing whose size grows with k. At t=200 it
        // reads about 38.01 ± 4.
        yield 0.012f + 38f * k * k + 4f * k * Mth.sin(time * 1.3f);
      }
      case SETTLE -> {
        float k = Mth.clamp(t / SETTLE_TICKS, 0f, 1f);
        // Geometric fall from 42 K at k=0 to 42 × 0.01/42 = 0.01 K at k=1, the level READY then
        // hovers around.
        yield (float) (42.0 * Math.pow(0.01 / 42.0, k));
      }
      case READY -> 0.01f + 0.0006f * Mth.sin(time * 0.3f);
      // Covers ASSEMBLY through EVACUATE: room temperature with a small slow drift.
      default -> 293.1f + 0.3f * Mth.sin(time * 0.05f);
    };
  }

  /** (T) The magnet's held field. */
  public static float fieldT(int phase, float t, float time) {
    // No field before COOL. During COOL it ramps from t=60, the tick the superconducting message
    // plays, to full at t=130.
    if (phase < COOL) return 0f;
    if (phase == COOL) return 9.4f * Mth.clamp((t - 60f) / 70f, 0f, 1f);
    // INJECT wobbles up to ±0.6 T around 9.4, using a product of two sines. Every other later
    // phase holds a steady 9.4.
    if (phase == INJECT) return 9.4f + 0.6f * Mth.sin(time * 2.1f) * Mth.sin(time * 0.7f);
    return 9.4f;
  }

  /** (Pa) Atmosphere, pumped down to vacuum, with a bump while detaching. */
  public static float pressurePa(int phase, float t) {
    if (phase < EVACUATE) return 101_325f;
    // The exponent goes from 5 to -9 linearly over EVAC_TICKS, so t=40 gives 10^-2 Pa and t=80
    // gives the 10^-9 held afterwards.
    if (phase == EVACUATE) return (float) Math.pow(10, 5.0 - 14.0 * Mth.clamp(t / EVAC_TICKS, 0f, 1f));
    // DETACH adds a half-sine bump. The exponent peaks at -6 mid-phase (t=15) and returns to -9.
    if (phase == DETACH) return (float) Math.pow(10, -9.0 + 3.0 * Mth.sin(Mth.PI * Mth.clamp(t / DETACH_TICKS, 0f, 1f)));
    return 1e-9f;
  }

  // ── the formed look ────────────────────────────────────────────────────────

  /**
   * Replace every solid part of the structure with trap blocks, remembering
   * what stood there.
   */
  static void assemble(ServerLevel level, SupeFormed f, ServerPlayer player) {
    // All states are read before any block is replaced. kindOf needs each replaced state, and the
    // list's order must match solidParts for originalAt and revert.
    var was = new ArrayList<BlockState>();
    for (var p : f.machine().solidParts()) was.add(level.getBlockState(f.at(p)));

    // Raised so any revert reached through these setBlock calls returns at once.
    busy = true;
    try {
      var parts = f.machine().solidParts();
      for (int i = 0; i < parts.size(); i++) {
        var p = parts.get(i);
        var at = f.at(p);
        // The local origin becomes the core, facing f.facing(). Every other solid part becomes a
        // part block styled from what it replaced.
        if (p.x() == 0 && p.y() == 0 && p.z() == 0) {
          level.setBlock(at, TrapRegistry.CORE.get().defaultBlockState()
            .setValue(TrapBlock.FACING, f.facing()), Block.UPDATE_ALL);
        } else {
          level.setBlock(at, TrapRegistry.PART.get().defaultBlockState()
            .setValue(TrapPartBlock.KIND, TrapPartBlock.kindOf(was.get(i))), Block.UPDATE_ALL);
        }
      }
    } finally {
      busy = false;
    }

    // The core's block entity only exists once the core block is set, so originals and phase are
    // stored afterwards.
    if (level.getBlockEntity(f.origin()) instanceof TrapBlockEntity be) {
      be.originals.clear();
      be.originals.addAll(was);
      be.phase = ASSEMBLY;
      be.since = level.getGameTime();
      be.sync();
    }

    var mid = f.origin().above(2);
    level.playSound(null, mid, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.7f, 0.8f);
    level.playSound(null, mid, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1f, 1.2f);
    for (var p : f.machine().solidParts()) {
      var at = f.at(p);
      level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
        at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 2, 0.35, 0.35, 0.35, 0.03);
    }
    if (player != null) {
      // Tells the player how much copper and redstone the frame still needs.
      bar(player, Component.translatable("message.melmelix.trap.frame_bar", COPPER_NEED, REDSTONE_NEED));
    }
  }

  /** Switch every part block between the framed and plain models. */
  private void setFormedLook(boolean on) {
    // Only blocks that have FORMED and differ from the wanted value are set, so repeat calls touch
    // nothing. The busy guard keeps revert from firing.
    if (!(level instanceof ServerLevel server)) return;
    var f = formed();
    busy = true;
    try {
      for (var p : f.machine().solidParts()) {
        var at = f.at(p);
        var s = server.getBlockState(at);
        if (!s.hasProperty(TrapPartBlock.FORMED)) continue;
        if (s.getValue(TrapPartBlock.FORMED) == on) continue;
        server.setBlock(at, s.setValue(TrapPartBlock.FORMED, on), Block.UPDATE_ALL);
      }
    } finally {
      busy = false;
    }
  }

  /** The supplies are in: the machine forms and goes idle. */
  private void form(ServerPlayer player) {
    if (!(level instanceof ServerLevel server)) return;
    // The part models change first. setPhase(IDLE) then stamps since and syncs.
    setFormedLook(true);
    setPhase(IDLE);

    var c = at(0, 2, 0);
    server.playSound(null, c.x, c.y, c.z, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1f, 0.6f);
    server.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 1.3f);
    server.playSound(null, c.x, c.y, c.z, SoundEvents.COPPER_BULB_TURN_ON, SoundSource.BLOCKS, 1f, 0.8f);

    var f = formed();
    for (var p : f.machine().solidParts()) {
      var a = f.at(p);
      server.sendParticles(ParticleTypes.ELECTRIC_SPARK,
        a.getX() + 0.5, a.getY() + 0.5, a.getZ() + 0.5, 3, 0.35, 0.35, 0.35, 0.04);
    }
    if (player != null) {
      // The story mark and message happen only when a player formed the machine.
      QuantumStory.mark(player, "qr.trap_built");
      bar(player, "message.melmelix.trap.formed_bar", ChatFormatting.AQUA);
    }
  }

  // ── taking the machine down ────────────────────────────────────────────────

  /** The state <code>pos</code> held before assembly, or null if it is not a part. */
  BlockState originalAt(BlockPos pos) {
    // Linear search by world position. The match index is used into originals, falling back to
    // SupeMachines.ghost when originals is shorter.
    var f = formed();
    var parts = f.machine().solidParts();
    for (int i = 0; i < parts.size(); i++) {
      if (f.at(parts.get(i)).equals(pos)) {
        return i < originals.size() ? originals.get(i) : SupeMachines.ghost(f, parts.get(i));
      }
    }
    return null;
  }

  /**
   * Take the whole machine apart. Supplies, tubing and an uncharged sample
   * drop above the core; the parts go back to whatever they replaced.
   * <code>broken</code> is left alone.
   */
  void revert(BlockPos broken) {
    // Only on the server, never while this class is setting blocks itself, and only once per core.
    if (!(level instanceof ServerLevel server) || busy || gone) return;
    // Nothing is taken down while Mirage is swapping blocks or when the core is a mirage block.
    if (Mirage.swapping() || Mirage.isMirageBlock(server, getBlockPos())) return;
    // Set before any block changes so around() and serverTick ignore this core during the
    // teardown.
    gone = true;

    // A carried hose is released first so CARRY no longer points at a core that is going away.
    dropCarry(server);

    var f = formed();
    var c = at(0, 2, 0);
    var drop = getBlockPos().above(4);

    var out = new ArrayList<ItemStack>();
    stacks(out, Items.COPPER_INGOT, copper);
    stacks(out, Items.REDSTONE, redstone);
    if (hose) out.add(new ItemStack(TrapRegistry.VACUUM_TUBING.get()));
    // Once the run has charged the chamber, the sample is lost with it.
    boolean charged = nano ? phase >= SETTLE : phase >= FEED;
    if (matrix && !charged) out.add(new ItemStack(QuantumRegistry.MOLECULAR_MATRIX.get()));
    if (nano && !charged)   out.add(new ItemStack(NanoRegistry.NANITE_VIAL.get()));

    if (charged && nano) {
      // A charged nanite run just thaws out.
      server.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 20, 0.9, 0.8, 0.9, 0.06);
      server.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, 24, 1.2, 1.0, 1.2, 0.05);
      server.playSound(null, c.x, c.y, c.z, SoundEvents.FIRE_EXTINGUISH,
        SoundSource.BLOCKS, 1f, 0.6f);
    } else if (charged) {
      // A charged stock run implodes.
      server.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
      server.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 30, 0.9, 0.8, 0.9, 0.12);
      server.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, 40, 1.2, 1.0, 1.2, 0.08);
      server.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(),
        SoundSource.BLOCKS, 0.6f, 1.7f);
      server.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK,
        SoundSource.BLOCKS, 1f, 0.7f);
      server.playSound(null, c.x, c.y, c.z, SoundEvents.FIRE_EXTINGUISH,
        SoundSource.BLOCKS, 1f, 0.6f);
      // Only players within 24 blocks (compared squared, 576) get the flash, the shake and the
      // message.
      for (var p : server.players()) {
        if (p.distanceToSqr(c) >= 24 * 24) continue;
        ScreenFx.flash(p, 0xC8E8FF, 6);
        ScreenFx.shake(p, 10, 0.25f);
        p.displayClientMessage(Component.translatable("message.melmelix.trap.implosion")
          .withStyle(ChatFormatting.GOLD), true);
      }
    }

    // The fields are reset directly, without setPhase, so since and the glow are left as they
    // were.
    bursts = 0; blue = 0; red = 0; redstone = 0; copper = 0;
    nano = false; linked = false; hose = false; matrix = false; port = null;
    phase = ASSEMBLY;

    // Each stack is popped at the drop point four blocks above the core.
    for (var s : out) Block.popResource(server, drop, s);

    busy = true;
    try {
      var parts = f.machine().solidParts();
      var origin = getBlockPos();
      for (int i = 0; i < parts.size(); i++) {
        var a = f.at(parts.get(i));
        // The broken block and the core are skipped here: the core is restored last, below.
        // Positions that no longer hold a part block are left alone.
        if (a.equals(broken) || a.equals(origin)) continue;
        if (!(server.getBlockState(a).getBlock() instanceof TrapPartBlock)) continue;
        server.setBlock(a, i < originals.size() ? originals.get(i) : SupeMachines.ghost(f, parts.get(i)),
          Block.UPDATE_ALL);
      }
      // The core goes last, back to what it replaced.
      if (!origin.equals(broken) && server.getBlockState(origin).getBlock() instanceof TrapBlock) {
        var was = originalAt(origin);
        // Iron is used only when originalAt finds no record, which happens when the origin is not
        // among the solid-part positions.
        server.setBlock(origin,
          was != null ? was : Blocks.IRON_BLOCK.defaultBlockState(),
          Block.UPDATE_ALL);
      }
      server.playSound(null, c.x, c.y, c.z, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1f, 0.5f);
      server.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 12, 0.8, 0.8, 0.8, 0.02);
    } finally {
      busy = false;
    }

    // The structure is forgotten only after every block has been restored.
    SupeMachines.forget(server, f);
  }

  private static void stacks(List<ItemStack> out, Item item, int n) {
    // Splits n into stacks of at most the item's default size. 32 copper with a size of 64 makes
    // one stack, and n ≤ 0 adds nothing.
    while (n > 0) {
      int k = Math.min(n, item.getDefaultMaxStackSize());
      out.add(new ItemStack(item, k));
      n -= k;
    }
  }

  // ── interaction ────────────────────────────────────────────────────────────

  /** Handles a click on any block of the machine; returns whether it was consumed. */
  public boolean use(Player player, ItemStack stack, BlockPos pos) {
    // sp is non-null only for a server player on a server level. The client returns the same
    // booleans without changing state, so both sides agree the click was used.
    var sp = player instanceof ServerPlayer s && level instanceof ServerLevel ? s : null;
    boolean sneak = player.isSecondaryUseActive();
    var role = role(pos);

    // ── forming the machine ──────────────────────────────────────────────────
    if (stack.is(Items.COPPER_INGOT) || stack.is(Items.REDSTONE)) {
      // Supplies are taken only during ASSEMBLY. Otherwise the click is not consumed.
      if (phase != ASSEMBLY) return false;
      if (sp == null) return true;
      boolean cu = stack.is(Items.COPPER_INGOT);
      int have = cu ? copper : redstone;
      int need = cu ? COPPER_NEED : REDSTONE_NEED;
      if (have >= need) {
        bar(sp, "message.melmelix.trap.supply_full", ChatFormatting.GRAY);
        return true;
      }
      // Sneaking takes the whole remainder, a plain click takes one. With 10 copper held in the
      // machine and 64 in hand, a sneak takes 22; holding only 5 takes 5.
      int n = take(sp, stack, sneak ? (need - have) : 1);
      if (cu) {
        copper += n;
        // Pitch rises with the fill level: 0.9 when empty, 1.2 when full.
        sound(SoundEvents.COPPER_PLACE, 0.8f, 0.9f + 0.3f * copper / COPPER_NEED, pos);
      } else {
        redstone += n;
        sound(SoundEvents.AMETHYST_BLOCK_PLACE, 0.8f, 0.8f + 0.4f * redstone / REDSTONE_NEED, pos);
      }
      bar(sp, Component.translatable("message.melmelix.trap.supplies",
        copper, COPPER_NEED, redstone, REDSTONE_NEED));
      // form() syncs through setPhase, so only the not-yet-formed case syncs here.
      if (copper >= COPPER_NEED && redstone >= REDSTONE_NEED) form(sp);
      else sync();
      return true;
    }

    // During assembly only an empty hand does anything here, showing the supply counts. Any other
    // item passes through.
    if (phase == ASSEMBLY) {
      if (stack.isEmpty() && sp != null) {
        bar(sp, Component.translatable("message.melmelix.trap.supplies",
          copper, COPPER_NEED, redstone, REDSTONE_NEED));
        return true;
      }
      return false;
    }

    // ── the hose ─────────────────────────────────────────────────────────────
    if (stack.is(TrapRegistry.VACUUM_TUBING.get())) {
      if (sp != null) {
        if (hose) bar(sp, "message.melmelix.trap.hose_have", ChatFormatting.GRAY);
        else {
          // The tubing is stowed in the trap, which is the precondition for carrying it out to an
          // accelerator.
          hose = true; take(sp, stack, 1);
          sound(SoundEvents.CHAIN_PLACE, 1f, 0.8f, pos);
          sound(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.6f, 1.2f, pos);
          bar(sp, "message.melmelix.trap.hose_stowed", ChatFormatting.AQUA);
          sync();
        }
      }
      return true;
    }

    // ── the nanite vial ──────────────────────────────────────────────────────
    if (stack.is(NanoRegistry.NANITE_VIAL.get())) {
      if (sp != null) loadNanites(sp, stack);
      return true;
    }

    // ── the matrix ───────────────────────────────────────────────────────────
    if (stack.is(QuantumRegistry.MOLECULAR_MATRIX.get())) {
      if (sp != null) {
        // The matrix goes in only from IDLE. LOADED gets its own message, other phases the busy
        // one.
        if (phase != IDLE) {
          bar(sp, phase == LOADED ? "message.melmelix.trap.matrix_have"
            : "message.melmelix.trap.busy", ChatFormatting.GRAY);
        } else {
          take(sp, stack, 1);
          // An empty vial comes back in exchange for the matrix.
          give(sp, new ItemStack(QuantumRegistry.EMPTY_VIAL.get()));
          matrix = true;
          loader = sp.getUUID();
          setPhase(LOADED);
          var c = at(0, 2, 0);
          play(SoundEvents.BOTTLE_EMPTY, 1f, 0.7f, c);
          play(SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, 0.8f, 1.3f, c);
          play(SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 0.7f, c);
          // The hint depends on the state: a nanite vial or a link means the run can start;
          // otherwise the player still needs to link.
          bar(sp, nano ? "message.melmelix.trap.nano_bar_go"
            : linked ? "message.melmelix.trap.loaded_bar_go"
            : "message.melmelix.trap.loaded_bar_link", ChatFormatting.AQUA);
        }
      }
      return true;
    }

    // ── the vials ────────────────────────────────────────────────────────────
    if (stack.is(QuantumRegistry.EMPTY_VIAL.get())) {
      if (sp != null) harvest(sp, stack, role, pos);
      return true;
    }

    // ── empty hand ───────────────────────────────────────────────────────────
    if (!stack.isEmpty()) return false;
    if (sp == null) return true;
    emptyHand(sp, sneak, pos);
    return true;
  }

  /**
   * The sneak branch does one thing per click, in priority order: return your own hose, refuse
   * during a run, unlink, drain a loaded sample, take back the nanite vial, take back the hose,
   * and finally show the status.
   */
  private void emptyHand(ServerPlayer sp, boolean sneak, BlockPos pos) {
    var server = (ServerLevel) level;
    // Running covers EVACUATE through SETTLE; READY and the earlier phases are not running.
    boolean running = phase >= EVACUATE && phase <= SETTLE;

    // Sneaking with an empty hand takes things back out, one at a time,
    // unless a run is going.
    if (sneak) {
      if (carrier != null && carrier.equals(sp.getUUID())) {
        dropCarry(server);
        bar(sp, "message.melmelix.trap.hose_back", ChatFormatting.GRAY);
      } else if (running) {
        bar(sp, "message.melmelix.trap.busy", ChatFormatting.GRAY);
      } else if (linked) {
        // Passing false clears port too, so linking again needs a fresh plug.
        unlink(server, false);
        bar(sp, "message.melmelix.trap.unlinked", ChatFormatting.GRAY);
      } else if (phase == LOADED) {
        // Draining LOADED returns the matrix and any nanite vial together, then drops back to
        // IDLE.
        matrix = false;
        give(sp, new ItemStack(QuantumRegistry.MOLECULAR_MATRIX.get()));
        if (nano) { nano = false; give(sp, new ItemStack(NanoRegistry.NANITE_VIAL.get())); }
        setPhase(IDLE);
        play(SoundEvents.BOTTLE_FILL, 1f, 0.8f, at(0, 2, 0));
        bar(sp, "message.melmelix.trap.drained", ChatFormatting.GRAY);
      } else if (nano && phase == IDLE) {
        // The nanite vial comes back out.
        nano = false;
        give(sp, new ItemStack(NanoRegistry.NANITE_VIAL.get()));
        sync();
        play(SoundEvents.BOTTLE_FILL, 1f, 1.3f, at(0, 2, 0));
        bar(sp, "message.melmelix.trap.nano_back", ChatFormatting.GRAY);
      } else if (hose && phase == IDLE) {
        // Another player may hold the hose, so that carry is ended before the tubing goes back to
        // the clicker.
        dropCarry(server);
        hose = false;
        give(sp, new ItemStack(TrapRegistry.VACUUM_TUBING.get()));
        sync();
        play(SoundEvents.CHAIN_STEP, 1f, 0.8f, at(0, 3.2, -1));
        bar(sp, "message.melmelix.trap.hose_taken", ChatFormatting.GRAY);
      } else {
        status(sp);
      }
      return;
    }

    // A plain click from the carrier puts the hose back.
    if (carrier != null && carrier.equals(sp.getUUID())) {
      dropCarry(server);
      bar(sp, "message.melmelix.trap.hose_back", ChatFormatting.GRAY);
      return;
    }

    // A nanite run needs no link, so LOADED with either a link or a vial starts.
    if (phase == LOADED && (linked || nano)) {
      start(sp);
    } else if ((phase == IDLE || phase == LOADED || phase == READY)
               && hose && !linked) {
      if (carrier != null) {
        bar(sp, "message.melmelix.trap.hose_busy", ChatFormatting.GRAY);
      } else {
        carrier = sp.getUUID();
        // The entity id is synced so the client can draw the hose to the carrier.
        carrierId = sp.getId();
        // The CARRY entry is what lets plugHook find this trap from a click on the accelerator.
        CARRY.put(carrier, getBlockPos().immutable());
        sync();
        play(SoundEvents.CHAIN_PLACE, 1f, 1.1f, at(0, 3.2, -1));
        bar(sp, "message.melmelix.trap.hose_carry", ChatFormatting.AQUA);
      }
    } else {
      status(sp);
    }
  }

  private void status(ServerPlayer sp) {
    String k = "message.melmelix.trap.status.";
    switch (phase) {
      // The key suffix follows the flags in order. For example, IDLE with a hose, no link and no
      // vial gives "idle_hose".
      case IDLE -> bar(sp, k + (nano ? "nano_idle"
        : !hose ? "idle" : linked ? "idle_linked" : "idle_hose"), ChatFormatting.AQUA);
      case LOADED -> bar(sp, k + (nano ? "nano_loaded"
        : linked ? "loaded_linked" : "loaded"), ChatFormatting.AQUA);
      // Running phases pass a nested translatable phase name built from the phase number.
      case EVACUATE, COOL, FEED, DETACH, INJECT, SETTLE -> bar(sp,
        Component.translatable(k + "running", Component.translatable(
          "gui.melmelix.supe.penning_trap.phase." + phase)));
      // A nanite trap reports the total across both tanks; a stock trap reports each tank.
      case READY -> bar(sp, nano ? Component.translatable(k + "nano_ready", red + blue)
        : Component.translatable(k + "ready", red, blue));
      default -> { }
    }
  }

  private void harvest(ServerPlayer sp, ItemStack vial, Role role, BlockPos pos) {
    // Before EVACUATE there is nothing to draw; from EVACUATE until READY the trap is busy.
    if (phase != READY) {
      bar(sp, phase >= EVACUATE ? "message.melmelix.trap.busy"
        : "message.melmelix.trap.nothing", ChatFormatting.GRAY);
      return;
    }
    // Only the tank blocks give doses.
    if (role == Role.BODY) {
      bar(sp, "message.melmelix.trap.harvest_where", ChatFormatting.GOLD);
      return;
    }
    boolean r = role == Role.RED_TANK;
    int have = r ? red : blue;
    if (have <= 0) {
      bar(sp, "message.melmelix.trap.tank_empty", ChatFormatting.GRAY);
      return;
    }
    // The tank is decremented before the item is given.
    if (r) red--; else blue--;
    take(sp, vial, 1);
    // In a nanite run both tanks give the same liquid, and the message shows the total left.
    if (nano) {
      give(sp, new ItemStack(NanoRegistry.NANO_LIQUID.get()));
      var c = Vec3.atCenterOf(pos);
      play(SoundEvents.BOTTLE_FILL, 1f, 0.75f, c);
      play(SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.6f, c);
      ((ServerLevel) level).sendParticles(
        new DustParticleOptions(new Vector3f(0.72f, 0.78f, 0.86f), 0.9f),
        c.x, c.y + 0.6, c.z, 10, 0.2, 0.2, 0.2, 0.0);
      bar(sp, Component.translatable("message.melmelix.trap.nano_harvest", red + blue));
      // When both tanks are empty the run is spent. The sample and vial flags clear and the trap
      // returns to IDLE; the hose and link state are untouched.
      if (red <= 0 && blue <= 0) {
        matrix = false; nano = false; setPhase(IDLE);
        play(SoundEvents.FIRE_EXTINGUISH, 0.6f, 1.4f, at(0, 2, 0));
        bar(sp, "message.melmelix.trap.spent", ChatFormatting.GRAY);
      } else sync();
      return;
    }
    // The red tank gives red particles, the blue tank blue.
    give(sp, new ItemStack(r ? QuantumRegistry.P_PARTICLES_RED.get()
                             : QuantumRegistry.P_PARTICLES_BLUE.get()));
    QuantumStory.mark(sp, r ? "qr.harvest_red" : "qr.harvest_blue");
    var c = Vec3.atCenterOf(pos);
    play(SoundEvents.BOTTLE_FILL, 1f, r ? 0.9f : 1.2f, c);
    play(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, r ? 0.8f : 1.4f, c);
    ((ServerLevel) level).sendParticles(
      new DustParticleOptions(r ? new Vector3f(1f, 0.2f, 0.15f) : new Vector3f(0.25f, 0.45f, 1f), 1f),
      c.x, c.y + 0.6, c.z, 8, 0.2, 0.2, 0.2, 0.0);
    bar(sp, Component.translatable(r ? "message.melmelix.trap.harvest_red"
      : "message.melmelix.trap.harvest_blue", r ? red : blue));
    // As in the nanite case, the last dose resets the trap to IDLE.
    if (red <= 0 && blue <= 0) {
      matrix = false;
      setPhase(IDLE);
      play(SoundEvents.FIRE_EXTINGUISH, 0.6f, 1.4f, at(0, 2, 0));
      bar(sp, "message.melmelix.trap.spent", ChatFormatting.GRAY);
    } else sync();
  }

  private static int take(ServerPlayer player, ItemStack stack, int n) {
    // Removes up to n but no more than the player holds. In creative nothing is removed and the
    // full n is reported, so a creative sneak fills the supply at once.
    int k = Math.min(n, stack.getCount());
    if (!player.getAbilities().instabuild) stack.shrink(k);
    else k = n;
    player.swing(InteractionHand.MAIN_HAND);
    // The result is never below 0.
    return Math.max(0, k);
  }

  private static void give(ServerPlayer player, ItemStack stack) {
    // Whatever doesn't fit in the inventory is dropped at the player.
    if (!player.getInventory().add(stack)) player.drop(stack, false);
  }

  private void dropCarry(ServerLevel server) {
    // Does nothing without a carrier. Otherwise it clears the map entry and both carrier fields,
    // then syncs.
    if (carrier == null) return;
    CARRY.remove(carrier);
    carrier = null;
    carrierId = -1;
    sync();
    play(SoundEvents.CHAIN_STEP, 0.8f, 0.7f, at(0, 3.2, -1));
  }

  /**
   * Plugs the hose the player carries into the clicked accelerator. True if
   * the player was carrying a hose.
   */
  public static boolean plugHook(AcceleratorBlockEntity accel, Player player,
      BlockPos pos, ItemStack stack) {
    // Returns false only for non-server players or a player who carries nothing, leaving the
    // accelerator to handle the click.
    if (!(player instanceof ServerPlayer sp) || !(player.level() instanceof ServerLevel server)) {
      return false;
    }
    var trapPos = CARRY.get(sp.getUUID());
    if (trapPos == null) return false;
    // The entry is stale if trapPos no longer holds a trap or that trap's carrier is someone else.
    // It is removed and the click still counts as handled.
    if (!(server.getBlockEntity(trapPos) instanceof TrapBlockEntity trap)
        || !sp.getUUID().equals(trap.carrier)) {
      CARRY.remove(sp.getUUID());
      return true;
    }
    trap.plug(sp, accel, pos);
    return true;
  }

  private void plug(ServerPlayer sp, AcceleratorBlockEntity accel, BlockPos clicked) {
    var server = (ServerLevel) level;
    // The window is resolved up front because both the distance check and the stored port use it.
    var ring = window(accel);

    // The accelerator must be formed and running, and its window centre within HOSE_MAX of the
    // inlet.
    if (!accel.isFormedLook()) {
      bar(sp, "message.melmelix.trap.plug_where", ChatFormatting.GOLD);
      return;
    }
    if (!accel.running()) {
      bar(sp, "message.melmelix.trap.plug_off", ChatFormatting.GOLD);
      return;
    }
    var inlet = at(INLET.x, INLET.y, INLET.z);
    if (inlet.distanceTo(Vec3.atCenterOf(ring)) > HOSE_MAX) {
      bar(sp, Component.translatable("message.melmelix.trap.plug_far",
        (int) HOSE_MAX).withStyle(ChatFormatting.GOLD));
      return;
    }

    // The carry ends and the link begins under a single sync.
    CARRY.remove(carrier);
    carrier = null;
    carrierId = -1;
    linked = true;
    port = ring.immutable();
    sync();
    QuantumStory.mark(sp, "qr.trap_linked");

    var c = Vec3.atCenterOf(ring);
    play(SoundEvents.CHAIN_PLACE, 1f, 0.9f, c);
    play(SoundEvents.IRON_DOOR_CLOSE, 0.8f, 1.3f, c);
    play(SoundEvents.LODESTONE_COMPASS_LOCK, 0.8f, 1.2f, inlet);
    // The hint tells a LOADED trap to start and an IDLE trap to load.
    bar(sp, phase == LOADED ? "message.melmelix.trap.linked_bar_go"
      : phase == IDLE ? "message.melmelix.trap.linked_bar_load"
      : "message.melmelix.trap.linked", ChatFormatting.AQUA);
  }

  /** Block-space coordinates of the feeder's aperture. */
  static BlockPos window(AcceleratorBlockEntity accel) {
    var w = AcceleratorMachine.WINDOW;
    return accel.formed().at(w.getX(), w.getY(), w.getZ());
  }

  // ── the feed link ──────────────────────────────────────────────────────────

  /** Whether the accelerator is still putting out a beam. */
  private static boolean feeding(AcceleratorBlockEntity accel) {
    // A LOCKED accelerator still counts as feeding. start() demands running(), but FEED tolerates
    // LOCKED.
    return accel.running() || accel.phase() == AcceleratorBlockEntity.LOCKED;
  }

  private static String feedKey(Level level, BlockPos accelOrigin) {
    // The dimension id is joined with the packed position, so equal coordinates in different
    // dimensions are separate entries.
    return level.dimension().location() + "@" + accelOrigin.asLong();
  }

  /** True on the server while a linked trap has drawn on this accelerator within the last few ticks. */
  public static boolean feedingFrom(AcceleratorBlockEntity accel) {
    var l = accel.getLevel();
    if (l == null || l.isClientSide) return false;
    var at = FEEDS.get(feedKey(l, accel.getBlockPos()));
    if (at == null) return false;
    // Fresh means stamped within the last 5 ticks and not in the future. tickServer stamps every
    // tick from EVACUATE through DETACH, so a longer gap means the run stopped, and the entry is
    // removed on read.
    if (l.getGameTime() - at <= 5L && l.getGameTime() >= at) return true;
    FEEDS.remove(feedKey(l, accel.getBlockPos()));
    return false;
  }

  private AcceleratorBlockEntity feeder(ServerLevel server) {
    // Null unless linked with a port; otherwise whatever AcceleratorBlockEntity.of finds at the
    // port.
    return linked && port != null ? AcceleratorBlockEntity.of(server, port) : null;
  }

  private void unlink(ServerLevel server, boolean self) {
    // Does nothing when not linked. self=true keeps port, false clears it.
    if (!linked) return;
    linked = false;
    if (!self) port = null;
    sync();
    var c = at(INLET.x, INLET.y, INLET.z);
    play(SoundEvents.PISTON_CONTRACT, 0.8f, 0.7f, c);
    play(SoundEvents.CHAIN_STEP, 0.8f, 0.6f, c);
  }

  // ── starting ───────────────────────────────────────────────────────────────

  void start(ServerPlayer player) {
    // Only a LOADED trap on the server can start.
    if (phase != LOADED || !(level instanceof ServerLevel server)) return;

    // A nanite run skips the link and accelerator checks.
    if (nano) { startNano(server, player); return; }

    // A stock run checks the link, then that the accelerator is running, then power, stopping at
    // the first failure with its message.
    var accel = feeder(server);
    if (accel == null || !linked) {
      bar(player, "message.melmelix.trap.no_link", ChatFormatting.GOLD);
      return;
    }
    if (!accel.running()) {
      bar(player, "message.melmelix.trap.plug_off", ChatFormatting.GOLD);
      return;
    }
    if (!SupeMachines.powered(server, getBlockPos())) {
      bar(player, "message.melmelix.trap.no_power", ChatFormatting.RED);
      return;
    }

    // Resetting lastBurst to 0 makes the first burst fire on the first FEED tick.
    bursts = 0;
    lastBurst = 0;
    setPhase(EVACUATE);
    var c = at(INLET.x, INLET.y, INLET.z);
    play(SoundEvents.PISTON_EXTEND, 0.8f, 0.5f, c);
    play(SoundEvents.BEACON_ACTIVATE, 0.9f, 0.6f, c);
    say(server, "message.melmelix.trap.evacuating");
  }

  /** Load a nanite vial. A nanite run needs no link to an accelerator. */
  private void loadNanites(ServerPlayer sp, ItemStack vial) {
    // A vial is accepted only in IDLE or LOADED. READY asks for a harvest first, and a running
    // trap is busy.
    if (phase != IDLE && phase != LOADED) {
      bar(sp, phase == READY ? "message.melmelix.trap.nano_harvest_first"
        : "message.melmelix.trap.busy", ChatFormatting.GRAY);
      return;
    }
    if (nano) { bar(sp, "message.melmelix.trap.nano_have", ChatFormatting.GRAY); return; }
    if (!NanoResearch.has(sp, "quantum.nanite_freeze")) {
      bar(sp, "message.melmelix.trap.nano_research", ChatFormatting.GOLD);
      return;
    }
    take(sp, vial, 1);
    give(sp, new ItemStack(QuantumRegistry.EMPTY_VIAL.get()));
    // The phase is unchanged. A run still needs the matrix to reach LOADED; if it is already
    // there, the run can start at once.
    nano = true;
    loader = sp.getUUID();
    sync();

    var c = at(0, 2, 0);
    play(SoundEvents.BOTTLE_EMPTY, 1f, 1.2f, c);
    play(SoundEvents.AMETHYST_CLUSTER_STEP, 0.9f, 1.6f, c);
    ((ServerLevel) level).sendParticles(
      new DustParticleOptions(new Vector3f(0.75f, 0.82f, 0.92f), 0.7f),
      c.x, c.y, c.z, 14, 0.25, 0.5, 0.25, 0.0);
    bar(sp, phase == LOADED ? "message.melmelix.trap.nano_bar_go"
      : "message.melmelix.trap.nano_bar_matrix", ChatFormatting.AQUA);
  }

  /** Starts a nanite run: it skips evacuation and feeding and goes straight to cooling. */
  private void startNano(ServerLevel server, ServerPlayer player) {
    // Power is the only check. The run enters COOL directly, never reaching EVACUATE, FEED or
    // DETACH.
    if (!SupeMachines.powered(server, getBlockPos())) {
      bar(player, "message.melmelix.trap.no_power", ChatFormatting.RED);
      return;
    }
    setPhase(COOL);
    var c = at(0, 2, 0);
    play(SoundEvents.BEACON_ACTIVATE, 0.9f, 0.8f, c);
    play(SoundEvents.POWDER_SNOW_BREAK, 1f, 0.6f, c);
    say(server, "message.melmelix.trap.nano_freezing");
  }

  /** Something was lost mid-run: the run stops and the machine goes back to loaded. */
  private void abort(ServerLevel server, String key) {
    // The link and port are cleared, so the hose must be replugged. The trap returns to LOADED,
    // keeping the matrix and vial.
    unlink(server, false);
    setPhase(LOADED);
    var c = at(0, 2, 0);
    play(SoundEvents.FIRE_EXTINGUISH, 1f, 0.7f, c);
    play(SoundEvents.BEACON_DEACTIVATE, 0.8f, 0.8f, c);
    server.sendParticles(ParticleTypes.CLOUD, c.x, c.y + 1.2, c.z, 24, 0.8, 0.4, 0.8, 0.08);
    say(server, key);
  }

  /**
   * Stamping since restarts every t and age() at 0 for the new phase.
   */
  private void setPhase(int p) {
    phase = p;
    since = level == null ? 0 : level.getGameTime();
    sync();
    updateLight();
  }

  /**
   * Static and shared by all traps. It is raised around this class's own block changes so revert
   * ignores them.
   */
  static boolean busy;

  // ── server tick ────────────────────────────────────────────────────────────

  public static void serverTick(Level level, BlockPos pos, BlockState state, TrapBlockEntity be) {
    // Cores being taken down and mirage blocks do not tick.
    if (!(level instanceof ServerLevel server) || be.gone) return;
    if (Mirage.isMirageBlock(server, pos)) return;
    be.tickServer(server);
  }

  /** Hands the client tick to whatever the client registered. */
  public static void clientTick(Level level, BlockPos pos, BlockState state, TrapBlockEntity be) {
    // Does nothing until the client replaces clientHook.
    clientHook.accept(be);
  }

  /**
   * Order each tick: check the carried hose, re-snap the port, then either run the active phase
   * and return, or do idle housekeeping.
   */
  private void tickServer(ServerLevel server) {
    long now = server.getGameTime();
    // Ticks since the current phase began, truncated to int.
    int t = (int) (now - since);

    // ── the carried hose ─────────────────────────────────────────────────────
    if (carrier != null) {
      // The carry drops when the carrier is offline, dead, in another dimension, or more than
      // HOSE_MAX from the inlet. The message goes only to a carrier still online.
      var p = server.getServer().getPlayerList().getPlayer(carrier);
      if (p == null || !p.isAlive() || p.level() != server
          || p.getEyePosition().distanceTo(at(INLET.x, INLET.y, INLET.z)) > HOSE_MAX) {
        dropCarry(server);
        if (p != null) {
          bar(p, "message.melmelix.trap.hose_snapped", ChatFormatting.GRAY);
        }
      }
    }

    // Re-resolve the feeder's window once a second.
    if (linked && port != null && now % 20 == 0) {
      var a = feeder(server);
      if (a != null && a.role(port) != AcceleratorBlockEntity.Role.WINDOW) {
        // the port no longer sits on the accelerator's window
        port = window(a);
        sync();
      }
    }

    // EVACUATE through SETTLE run here, and the return at the end skips the idle housekeeping.
    if (phase >= EVACUATE && phase != READY) {
      // Stamp the feeder while a stock run still draws on it.
      if (linked && !nano && phase <= DETACH) {
        var a = feeder(server);
        if (a != null) FEEDS.put(feedKey(server, a.getBlockPos()), now);
      }

      // Power is re-checked once a second until the feed is done.
      if (now % 20 == 0 && !SupeMachines.powered(server, getBlockPos()) && phase <= FEED) {
        abort(server, "message.melmelix.trap.power_lost");
        return;
      }

      var c = at(0, 2, 0);
      var inlet = at(INLET.x, INLET.y, INLET.z);
      var base = at(0, 1, 0);

      switch (phase) {
        case EVACUATE -> {
          // A hiss every 10 ticks, its pitch rising from 1.7 to 2.0 over the phase.
          if (t % 10 == 0) {
            play(SoundEvents.FIRE_EXTINGUISH, 0.25f, 1.7f + 0.3f * t / EVAC_TICKS, inlet);
            server.sendParticles(ParticleTypes.POOF, inlet.x, inlet.y, inlet.z - 0.2,
              2, 0.05, 0.05, 0.05, 0.02);
          }
          if (t >= EVAC_TICKS) {
            setPhase(COOL);
            play(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.9f, 0.6f, c);
            play(SoundEvents.POWDER_SNOW_BREAK, 1f, 0.5f, c);
            say(server, "message.melmelix.trap.cooling");
          }
        }

        case COOL -> {
          // Snow over the chamber and fog on the floor, heavier as it gets colder.
          float k = coldness(COOL, t);
          if (t % 6 == 0) {
            server.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z,
              2 + (int) (4 * k), 1.1, 1.0, 1.1, 0.02);
          }
          if (t % 10 == 0) {
            server.sendParticles(ParticleTypes.CLOUD, base.x, base.y + 0.1, base.z,
              1 + (int) (3 * k), 1.6, 0.05, 1.2, 0.01);
          }
          if (t % 25 == 0) {
            play(SoundEvents.POWDER_SNOW_STEP, 0.7f, 0.5f + 0.2f * k, c);
          }
          // This exact tick matches the start of the fieldT ramp.
          if (t == 60) {
            // the magnet goes superconducting: the field ramps up from here
            play(SoundEvents.COPPER_BULB_TURN_ON, 1f, 0.6f, c);
            play(SoundEvents.CONDUIT_ACTIVATE, 0.6f, 1.4f, c);
            say(server, "message.melmelix.trap.superconducting");
          }
          // A nanite run goes from COOL straight to SETTLE; a stock run goes on to FEED.
          if (t >= COOL_TICKS && nano) {
            setPhase(SETTLE);
            play(SoundEvents.BREWING_STAND_BREW, 0.9f, 0.7f, c);
            play(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 1.5f, c);
            say(server, "message.melmelix.trap.nano_flowing");
          } else if (t >= COOL_TICKS) {
            setPhase(FEED);
            play(SoundEvents.BEACON_POWER_SELECT, 1f, 1.2f, inlet);
            say(server, "message.melmelix.trap.feeding");
          }
        }

        case FEED -> {
          var a = feeder(server);
          // Losing the feeder or its beam aborts the run back to LOADED.
          if (a == null || !feeding(a)) {
            abort(server, "message.melmelix.trap.beam_lost");
            return;
          }
          // One burst every BURST_EVERY ticks, at the accelerator's window.
          if (bursts < BURSTS && now - lastBurst >= BURST_EVERY) {
            lastBurst = now;
            bursts++;
            sync();
            var p = Vec3.atCenterOf(port).add(0, 0.4, 0);
            play(SoundEvents.BEACON_POWER_SELECT, 0.7f, 1.7f + 0.05f * bursts, p);
            play(SoundEvents.TRIDENT_RIPTIDE_3.value(), 0.35f, 1.6f, p);
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK,
              p.x, p.y, p.z, 10, 0.25, 0.25, 0.25, 0.1);
          }
          // Each burst arrives in the chamber a little later.
          if (lastBurst != 0 && now - lastBurst == BURST_EVERY - 12) {
            play(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9f, 1.3f + 0.08f * bursts, c);
            play(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.4f, 1.8f, c);
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK,
              c.x, c.y, c.z, 14, 0.3, 0.5, 0.3, 0.08);
          }
          if (t % 8 == 0) {
            server.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z,
              2, 1.1, 1.0, 1.1, 0.02);
          }
          // Ends after the sixth burst plus one more full gap.
          if (bursts >= BURSTS && now - lastBurst >= BURST_EVERY) {
            setPhase(DETACH);
            play(SoundEvents.IRON_DOOR_CLOSE, 1f, 0.55f, inlet);
            play(SoundEvents.PISTON_CONTRACT, 1f, 0.6f, inlet);
            play(SoundEvents.FIRE_EXTINGUISH, 1f, 1.1f, inlet);
            server.sendParticles(ParticleTypes.CLOUD, inlet.x, inlet.y, inlet.z - 0.3,
              16, 0.2, 0.2, 0.3, 0.1);
            say(server, "message.melmelix.trap.detached");
          }
        }

        case DETACH -> {
          if (t == 12) play(SoundEvents.CHAIN_PLACE, 1f, 0.6f, inlet); // line parted
          // The link is cleared directly here, not through unlink, so no unlink sounds play and
          // port is dropped.
          if (t >= DETACH_TICKS) {
            linked = false;
            port = null;
            setPhase(INJECT);
            play(SoundEvents.ZOMBIE_VILLAGER_CURE, 0.8f, 1.6f, c);
            play(SoundEvents.RESPAWN_ANCHOR_CHARGE, 1f, 0.5f, c);
            say(server, "message.melmelix.trap.injecting");
          }
        }

        case INJECT -> {
          // The structure shakes and the chamber brightens.
          float s = shake(INJECT, t);
          float k = t / (float) INJECT_TICKS;

          if (t % 5 == 0) updateLight();

          if (t % 10 == 0) {
            for (var p : server.players()) {
              double d = p.position().distanceTo(c);
              if (d < SHAKE_RANGE) {
                // Strength is 0.04 + 0.3 × shake, scaled by distance. At s=1 and d=8 that is 0.34
                // × 0.5 = 0.17.
                ScreenFx.shake(p, 14, (0.04f + 0.3f * s) * (float) (1 - d / SHAKE_RANGE));
              }
            }
            // Pitch climbs from 0.6 to 1.8 across INJECT.
            play(SoundEvents.NOTE_BLOCK_BIT.value(), 0.5f, 0.6f + 1.2f * k, inlet);
          }
          // The offsets 3 and 7 keep these sounds off the 10-tick beat.
          if (t % 15 == 3) {
            play(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.22f, 1.5f + 0.4f * server.random.nextFloat(), c);
          }
          if (t % 20 == 7) {
            play(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.6f + 0.8f * server.random.nextFloat(), c);
            play(SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, 0.9f, 0.7f, c);
          }
          // The coloured dust starts only once the shake passes 0.2, which the ramp reaches about
          // 20 ticks in.
          if (t % 3 == 0 && s > 0.2f) {
            boolean r = server.random.nextBoolean();
            server.sendParticles(new DustParticleOptions(
                r ? new Vector3f(1f, 0.25f, 0.2f) : new Vector3f(0.3f, 0.5f, 1f), 1.3f),
              c.x, c.y, c.z, 2, 0.6, 0.9, 0.6, 0.0);
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK,
              c.x, c.y, c.z, 1, 0.9, 1.0, 0.9, 0.15);
          }

          if (t >= INJECT_TICKS) {
            setPhase(SETTLE);
            play(SoundEvents.BEACON_DEACTIVATE, 1f, 0.6f, c);
            play(SoundEvents.POWDER_SNOW_BREAK, 1f, 0.4f, c);
            say(server, "message.melmelix.trap.settling");
          }
        }

        case SETTLE -> {
          // Fog rolls across the floor while the chamber drains.
          if (t % 5 == 0) updateLight();
          if (t % 20 == 0) {
            play(SoundEvents.BREWING_STAND_BREW, 0.5f, 0.6f, c);
            play(SoundEvents.POWDER_SNOW_STEP, 0.6f, 0.45f, c);
            server.sendParticles(ParticleTypes.CLOUD, base.x, base.y + 0.1, base.z,
              4, 1.6, 0.05, 1.2, 0.01);
          }
          // Shaking fades only during the first 70 ticks, and only in stock runs.
          if (t % 10 == 0 && t < 70 && !nano) {
            // The shake dies away; a nanite run never shook.
            float s = shake(SETTLE, t);
            for (var p : server.players()) {
              double d = p.position().distanceTo(c);
              if (d < SHAKE_RANGE) {
                ScreenFx.shake(p, 12, 0.25f * s * (float) (1 - d / SHAKE_RANGE));
              }
            }
          }
          // Both run types fill each tank to DOSES. Only the stock run credits the loader and
          // players within 16 blocks.
          if (t >= SETTLE_TICKS && nano) {
            blue = DOSES; red = DOSES;
            setPhase(READY);
            play(SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.5f, c);
            play(SoundEvents.BEACON_POWER_SELECT, 0.7f, 1.4f, c);
            say(server, "message.melmelix.trap.nano_stable");
          } else if (t >= SETTLE_TICKS) {
            blue = DOSES; red = DOSES;
            setPhase(READY);
            play(SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.2f, c);
            play(SoundEvents.BEACON_POWER_SELECT, 0.8f, 1f, c);
            play(SoundEvents.VAULT_ACTIVATE, 0.6f, 1.3f, c);
            say(server, "message.melmelix.trap.stable");

            var who = loader != null ? server.getServer().getPlayerList().getPlayer(loader) : null;
            if (who != null) QuantumStory.mark(who, "qr.injected");
            for (var p : server.players()) {
              if (p.distanceToSqr(c) < 16 * 16) QuantumStory.mark(p, "qr.injected");
            }
          }
        }

        default -> { }
      }
      return;
    }

    // The feeder has been broken out from under the link.
    if (linked && now % 20 == 0 && feeder(server) == null) {
      unlink(server, false);
    }

    // A faint local snowfall while the doses wait.
    if (phase == READY && t % 60 == 0) {
      var cc = at(0, 1, 0);
      server.sendParticles(ParticleTypes.SNOWFLAKE, cc.x, cc.y, cc.z, 3, 1.6, 0.1, 1.0, 0.01);
    }
  }

  /** Sets the chamber blocks' glow for the current phase. */
  private void updateLight() {
    if (!(level instanceof ServerLevel server)) return;
    // The target glow follows the phase. INJECT gives 6 + 9 × shake, so shake 0.5 gives
    // round(10.5) = 11; a nanite SETTLE has no shake and stays at 5.
    int want = switch (phase) {
      case INJECT -> Math.round(6f + 9f * shake(INJECT, age(0)));
      case SETTLE -> Math.round(5f + 6f * shake(SETTLE, age(0), nano));
      case COOL, FEED, DETACH -> 4;
      case READY -> 6;
      default -> 0;
    };
    var f = formed();
    busy = true;
    try {
      // Only the two chamber blocks glow, and only when their value differs.
      for (var lbl : new BlockPos[] {
        TrapMachine.CHAMBER_LOW, TrapMachine.CHAMBER_HIGH }) {
        var at = f.at(lbl.getX(), lbl.getY(), lbl.getZ());
        var s = server.getBlockState(at);
        if (s.hasProperty(TrapPartBlock.GLOW)
            && s.getValue(TrapPartBlock.GLOW) != want) {
          // The glow is clamped to 0..15 and set with client updates only.
          server.setBlock(at, s.setValue(TrapPartBlock.GLOW, Mth.clamp(want, 0, 15)),
            Block.UPDATE_CLIENTS);
        }
      }
    } finally {
      busy = false;
    }
  }

  private void sound(SoundEvent sound, float volume, float pitch, BlockPos at) {
    if (level != null && !level.isClientSide) {
      play(sound, volume, pitch, Vec3.atCenterOf(at));
    }
  }

  private void play(SoundEvent sound, float volume, float pitch, Vec3 c) {
    if (level != null && !level.isClientSide) {
      level.playSound(null, c.x, c.y, c.z, sound, SoundSource.BLOCKS, volume, pitch);
    }
  }

  private static void bar(ServerPlayer player, String key, ChatFormatting style) {
    player.displayClientMessage(Component.translatable(key).withStyle(style), true);
  }

  private static void bar(ServerPlayer player, Component line) {
    // Keeps any colour the component already has, otherwise aqua. The copy leaves the caller's
    // component unchanged.
    player.displayClientMessage(line.copy().withStyle(s ->
      s.getColor() == null ? s.withColor(ChatFormatting.AQUA) : s), true);
  }

  private void say(ServerLevel server, String key) {
    var c = at(0, 2, 0);
    for (var p : server.players()) {
      // Only players within 32 blocks (1024 squared) of the chamber hear it.
      if (p.distanceToSqr(c) < 32 * 32) bar(p, key, ChatFormatting.AQUA);
    }
  }

  // ── sync + persistence ─────────────────────────────────────────────────────

  public void sync() {
    // setChanged marks the entity for saving. sendBlockUpdated with the same state makes the level
    // send the update packet to clients.
    setChanged();
    if (level != null && !level.isClientSide) {
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
  }

  /**
   * Shared by save and sync. port is written only when set.
   */
  private void writeState(CompoundTag tag) {
    tag.putInt("phase", phase);
    tag.putInt("copper", copper);
    tag.putInt("redstone", redstone);
    tag.putInt("bursts", bursts);
    tag.putInt("red", red);
    tag.putInt("blue", blue);
    tag.putBoolean("matrix", matrix);
    tag.putBoolean("hose", hose);
    tag.putBoolean("linked", linked);
    tag.putBoolean("nano", nano);
    tag.putLong("since", since);
    tag.putLong("lastBurst", lastBurst);
    if (port != null) tag.put("port", NbtUtils.writeBlockPos(port));
  }

  private void readState(CompoundTag tag) {
    // Phase and counts are clamped into range. A missing port reads as null.
    phase = Mth.clamp(tag.getInt("phase"), ASSEMBLY, READY);
    copper = Mth.clamp(tag.getInt("copper"), 0, COPPER_NEED);
    redstone = Mth.clamp(tag.getInt("redstone"), 0, REDSTONE_NEED);
    bursts = tag.getInt("bursts");
    red = Mth.clamp(tag.getInt("red"), 0, DOSES);
    blue = Mth.clamp(tag.getInt("blue"), 0, DOSES);
    matrix = tag.getBoolean("matrix");
    hose = tag.getBoolean("hose");
    linked = tag.getBoolean("linked");
    nano = tag.getBoolean("nano");
    since = tag.getLong("since");
    lastBurst = tag.getLong("lastBurst");
    port = NbtUtils.readBlockPos(tag, "port").orElse(null);
  }

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    writeState(tag);
    // loader and originals go only into saves, never into the update tag.
    if (loader != null) tag.putUUID("loader", loader);
    ListTag was = new ListTag();
    for (var s : originals) was.add(NbtUtils.writeBlockState(s));
    tag.put("originals", was);
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    readState(tag);
    loader = tag.hasUUID("loader") ? tag.getUUID("loader") : null;
    // A reload always starts with no carrier.
    carrier = null; // a carried hose is not saved
    carrierId = -1;
    // originals is replaced only when the tag carries the list. The client's handleUpdateTag never
    // reaches this code.
    if (tag.contains("originals", Tag.TAG_LIST)) {
      originals.clear();
      var blocks = registries.lookupOrThrow(Registries.BLOCK);
      for (var t : tag.getList("originals", Tag.TAG_COMPOUND)) {
        originals.add(NbtUtils.readBlockState(blocks, (CompoundTag) t));
      }
    }
  }

  @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    // Holds the synced fields plus carrierId; loader, originals and the carrier UUID stay on the
    // server.
    var tag = new CompoundTag();
    writeState(tag);
    tag.putInt("carrier", carrierId);
    return tag;
  }

  @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
    // The packet carries this entity's update tag.
    return ClientboundBlockEntityDataPacket.create(this);
  }

  @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
    readState(tag);
    // A missing carrier id reads as -1, meaning nobody carries the hose.
    carrierId = tag.contains("carrier", Tag.TAG_INT) ? tag.getInt("carrier") : -1;
  }

  @Override public void onDataPacket(
      Connection net, ClientboundBlockEntityDataPacket packet,
      HolderLookup.Provider registries) {
    var tag = packet.getTag();
    // A packet without a tag is ignored.
    if (tag != null) handleUpdateTag(tag, registries);
  }
}
