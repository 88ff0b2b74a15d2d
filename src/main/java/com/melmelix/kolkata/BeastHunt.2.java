package com.melmelix.kolkata;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.kolkata.plan.HuntPlan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * The Beast hunt, server side: the wall burst, the chase, the breach and the
 * kill cinematics.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BeastHunt {

  /** The hunt's phases. */
  enum Phase {
    IDLE,
    WAKE,
    BURST,
    CHASE,
    CAUGHT,
    VAULT,
    INTRO,
    HIDE,
    HUNT,
    QTE,
    WIN,
    DOWN,
    JOLT,
    LAB,
    GAS,
    BLACKOUT,
    HANDOFF,
    DONE,
    ROOM_DONE,
    HURL,
    CORRIDOR,
    COR_CAUGHT,
    CLAP,
    MAZE
  }

  private static Phase phase = Phase.IDLE;
  private static int clock, at; // the beat clock and the current beat's start tick
  private static ServerLevel lvl;
  private static Entity beast;
  private static final Map<UUID, Integer> CAUGHT = new HashMap<>(); // caught tick per player
  private static final Set<UUID> SHOWN = ConcurrentHashMap.newKeySet();
  private static boolean restarting; // the burst is a respawn cinematic, not the run
  private static int chaseFrom; // the tick the Beast starts chasing
  /**
   * Reset to -1 whenever the Beast is not through, so the roar plays again on each new breach.
   */
  private static int breachAt; // when the Beast got through the door (-1: not yet)
  private static boolean reachedDoor; // it got to the door at least once
  private static int killAt; // the kill cinematic's start tick
  private static UUID killVictim; // the kill's victim
  private static List<UUID> killWho; // everyone shown the kill
  /** The room currently being run */
  private static Room cur;

  private static final class Room {
    final int idx;
    final List<UUID> members = new ArrayList<>();
    Phase phase = Phase.IDLE;
    int at, hits, huntAt, glovesAt = -1;
    boolean glovesOpen, hiddenMarked, won;
    final Set<Integer> usedZones = new HashSet<>();
    final Map<UUID, Integer> caught = new HashMap<>();
    UUID engager;
    float bar;
    boolean qteFull;
    final ArrayDeque<Integer> presses = new ArrayDeque<>();
    float spinFrom, spinTo;
    /**
     * Starting at -1000 puts the kill window well in the past, so no kill beats fire before the
     * room's first catch.
     */
    int killAt = -1000, toEyesLater = -1;
    UUID killVictim;
    List<UUID> killWho = new ArrayList<>();

    Room(int idx) { this.idx = idx; }
  }

  private static void showAll(List<ServerPlayer> here) {
    for (ServerPlayer p : here) SHOWN.add(p.getUUID());
  }

  /** Drop shown ids of players who are no longer here */
  private static void holdShown(List<ServerPlayer> here) {
    if (SHOWN.isEmpty()) return;
    // Keeps only ids that match a player in the current list; an empty set skips the scan.
    SHOWN.removeIf(id -> here.stream().noneMatch(p -> p.getUUID().equals(id)));
  }

  /** Open the burst: the party to the chase start, then the wall scene (or the restart scene) */
  private static void startBurst(ServerLevel level, List<ServerPlayer> here,
                                  boolean restart) {
    go(Phase.BURST);
    showAll(here);
    HuntLinks.resetChase(level);
    var hole = HuntLinks.burstWall();
    var into = flat(HuntLinks.burstInto());
    float yawOut = KolkataTrip.yaw(hole, hole.add(into));
    int i = 0;
    // Each player goes to their own numbered chase start, in list order.
    for (ServerPlayer p : here)
      KolkataTrip.put(p, level, HuntLinks.chaseStart(i++), HuntLinks.chaseYaw());
    restarting = restart;
    if (restart) spawnBeast(level, hole, yawOut);
    // the first run spawns the Beast later in the burst
    else if (beast != null && !beast.isRemoved()) {
      HuntLinks.release(beast);
      beast.discard();
      beast = null;
    }
    if (restart) {
      HuntLinks.smash(level, HuntLinks.burstWallId());
      restartScene(level, here, hole, into);
    } else wallScene(here, hole, into);
  }

  /** The first burst's opening shot: a slow push towards the party and the wall */
  private static void wallScene(List<ServerPlayer> here, Vec3 hole, Vec3 into) {
    var g = centre(here);
    // A horizontal vector perpendicular to the burst direction, used as the sideways axis for
    // camera and debris offsets.
    var side = new Vec3(-into.z, 0, into.x);
    var aFrom = g.add(into.scale(7.0)).add(side.scale(1.5)).add(0, 1.4, 0);
    var aTo = g.add(into.scale(5.2)).add(side.scale(1.0)).add(0, 1.6, 0);
    var aLook = g.add(hole).scale(0.5).add(0, 1.6, 0); // midway between the party and the wall
    shot(here, key(aFrom, aLook, 0), key(aTo, aLook.add(0, 0.4, 0), 42));
  }

  /** The burst beats: blows on the wall, the break, the roar, then the chase. */
  private static void burst(ServerLevel level, List<ServerPlayer> here, int t) {
    var hole = HuntLinks.burstWall();
    var into = flat(HuntLinks.burstInto());
    var side = new Vec3(-into.z, 0, into.x);
    if (restarting) {
      // A restart skips all the wall beats and hands over to the chase at t = 52 with a 10-tick
      // head start, not the first run's 26.
      if (t >= 52) { restarting = false; startChase(level, here, 10); }
      return;
    }
    if (t == 0) {
      hear(here, LabSounds.RUMBLE, 0.9f, 0.8f);
      HuntLinks.play(beast, BruteAction.NONE, 0f);
    }
    if (t == 6 || t == 18 || t == 30) { // three blows on the wall, each harder
      // Blow strength n runs 1, 2, 3, raising pitch, smoke, ash, debris count and shake with each
      // blow.
      int n = t == 6 ? 1 : t == 18 ? 2 : 3;
      sound(level, hole, SoundEvents.ANVIL_LAND, 2.2f, 0.45f + 0.05f * n);
      sound(level, hole, SoundEvents.IRON_GOLEM_DAMAGE, 1.6f, 0.4f);
      level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, hole.x, hole.y + 2.5, hole.z,
          6 * n, 1.4, 1.2, 1.4, 0.010);
      level.sendParticles(ParticleTypes.ASH, hole.x, hole.y + 4, hole.z, 20 * n, 2.0, 0.5, 2.0, 0.02);
      for (int k = 0; k < n * 4; k++) {
        var bp = BlockPos.containing(hole.add(into.scale(0.6 + level.getRandom().nextDouble()))
            .add(side.scale((level.getRandom().nextDouble() - 0.5) * 4))
            .add(0, 1 + level.getRandom().nextInt(4), 0));
        level.levelEvent(2001, bp, Block.getId(Blocks.COBBLED_DEEPSLATE.defaultBlockState()));
      }
      shake(here, 14, 0.15f + 0.12f * n);
    }
    // spawn the Beast behind the wall early enough that its burst animation lands on the break at t=42
    int burstStart = 42 - Math.round(6.0f);
    if (t == Math.max(0, burstStart)) {
      spawnBeast(level, hole.subtract(into.scale(3)), KolkataTrip.yaw(hole, hole.add(into)));
      HuntLinks.play(beast, BruteAction.WALL_BURST, 1f);
    }
    if (t >= 40 && t <= 52 && beast != null) { // slide the Beast through the hole
      // Over t = 40..52 the Beast slides eased from three blocks behind the hole to 2.4 blocks in
      // front of it (-3 + 5.4).
      double k = Mth.clamp((t - 40) / 12.0, 0, 1);
      HuntLinks.place(beast, hole.subtract(into.scale(3)).add(into.scale(5.4 * smooth(k))),
          KolkataTrip.yaw(hole, hole.add(into)));
    }
    if (t == 42) { // the wall goes
      breakWall(level, here, hole, into, side);
      // a low shot on the breach
      var from = hole.add(into.scale(5.5)).add(side.scale(4.5)).add(0, 0.8, 0);
      var to = hole.add(into.scale(6.5)).add(side.scale(3.8)).add(0, 0.6, 0);
      shot(here, key(from, hole.add(into.scale(1.5)).add(0, 2.6, 0), 0),
                 key(to, hole.add(into.scale(3)).add(0, 3.0, 0), 18));
    }
    if (t == 60) { // the roar
      HuntLinks.play(beast, BruteAction.ROAR, 1f);
      var b = beastPos();
      var face = b.add(0, 3.7, 0); // the Beast's face height
      // camera low in front of the Beast, a little to the side, on its face
      var from = b.add(into.scale(4.8)).add(side.scale(-1.2)).add(0, 1.0, 0);
      var to = b.add(into.scale(3.4)).add(side.scale(-0.8)).add(0, 1.2, 0);
      shot(here, key(from, face, 0), key(to, face.add(0, 0.2, 0), 36));
      hear(here, LabSounds.ROAR, 1.6f, 0.85f);
      sound(level, b, SoundEvents.WARDEN_ROAR, 3f, 0.55f);
      sound(level, b, SoundEvents.RAVAGER_ROAR, 2f, 0.5f);
      shake(here, 34, 0.9f);
      level.sendParticles(ParticleTypes.POOF, face.x, face.y, face.z,
          30, 0.6, 0.4, 0.6, 0.12);
    }
    if (t == 96) { // back to the players' eyes, looking down the hall, and tell them to run
      var hall = HuntLinks.chaseFirst();
      var from = centre(here).add(side.scale(2.0)).add(0, 2.2, 0);
      toEyes(here, from, hall.add(0, 1.6, 0), 20);
      for (ServerPlayer p : here) HuntNetwork.hud(p, 4, 0, 0);
      tell(here, "run", ChatFormatting.RED);
      hear(here, LabSounds.RUMBLE, 0.6f, 1.2f);
    }
    // The first run reaches the chase at t = 116: 20 ticks after the cut back to the players'
    // eyes, with a 26-tick head start.
    if (t >= 116) startChase(level, here, 26); // then the chase starts
  }

  /** The restart after a catch: the Beast already through the wall and roaring. */
  private static void restartScene(ServerLevel level, List<ServerPlayer> here,
                                    Vec3 hole, Vec3 into) {
    var side = new Vec3(-into.z, 0, into.x);
    HuntLinks.place(beast, hole.add(into.scale(1.4)), KolkataTrip.yaw(hole, hole.add(into)));
    HuntLinks.play(beast, BruteAction.ROAR, 1f);
    var face = hole.add(into.scale(1.4)).add(0, 3.6, 0);
    var from = hole.add(into.scale(7.0)).add(side.scale(2.5)).add(0, 1.2, 0);
    // two keys on the Beast's face, then back to each player's own eyes
    var a = key(from, face, 0);
    var b = key(hole.add(into.scale(5.5)).add(side.scale(2.0)).add(0, 1.4, 0), face, 30);
    for (ServerPlayer p : here) {
      SceneCam.play(List.of(p), new SceneCam.Path(
          List.of(a, b, new SceneCam.Key(p.getEyePosition(), p.getYRot(), p.getXRot(), 22)),
          -1, true, false));
      HuntNetwork.hud(p, 4, 0, 0);
    }
    hear(here, LabSounds.ROAR, 1.4f, 0.9f);
    shake(here, 30, 0.7f);
    tell(here, "run_again", ChatFormatting.RED);
  }

  /** The wall break: the smash, sounds, particles, flash, shake and flung rubble */
  private static void breakWall(ServerLevel level, List<ServerPlayer> here,
                                   Vec3 hole, Vec3 into, Vec3 side) {
    HuntLinks.smash(level, HuntLinks.burstWallId());
    sound(level, hole, SoundEvents.GENERIC_EXPLODE.value(), 3f, 0.6f);
    sound(level, hole, LabSounds.CRUMBLE.get(), 3f, 0.8f);
    sound(level, hole, SoundEvents.ANVIL_LAND, 1.5f, 0.4f);
    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, hole.x, hole.y + 2, hole.z,
        1, 0, 0, 0, 0);
    level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
        hole.x, hole.y + 2, hole.z, 60, 2.0, 1.6, 2.0, 0.04);
    level.sendParticles(ParticleTypes.CLOUD, hole.x, hole.y + 1, hole.z,
        40, 2.5, 0.5, 2.5, 0.15);
    flash(here, 0xFFF4E0, 5);
    shake(here, 26, 1.3f);
    // rubble flung out of the hole, only from free spots
    for (int k = 0; k < 18; k++) {
      var from = hole.add(into.scale(1.2))
          .add(side.scale((level.getRandom().nextDouble() - 0.5) * 4))
          .add(0, 0.5 + level.getRandom().nextDouble() * 4, 0);
      var bp = BlockPos.containing(from);
      // Rubble is flung only from air blocks, so none spawns inside the remaining wall or the
      // floor.
      if (!level.getBlockState(bp).isAir()) continue;
      var v = into.scale(0.5 + level.getRandom().nextDouble() * 0.6)
          .add(side.scale((level.getRandom().nextDouble() - 0.5) * 0.6))
          .add(0, 0.2 + level.getRandom().nextDouble() * 0.35, 0);
      fling(level, bp, rubble(level), v, 18 + level.getRandom().nextInt(16));
    }
  }

  /** Start the chase; the Beast begins hunting after the head start. */
  private static void startChase(ServerLevel level, List<ServerPlayer> here, int headStart) {
    go(Phase.CHASE);
    SHOWN.clear();
    // Spawns a Beast at the wall, facing inward, if none is left, so the chase always has a
    // chaser.
    if (beast == null) spawnBeast(level, HuntLinks.burstWall(),
        KolkataTrip.yaw(HuntLinks.burstWall(), HuntLinks.burstWall().add(HuntLinks.burstInto())));
    HuntLinks.play(beast, BruteAction.ROAR, 1f);
    at = clock;
    chaseFrom = clock + headStart;
    reachedDoor = false;
    breachAt = -1;
  }

  /** The chase tick: release the Beast, watch for the breach, show the vault count. */
  private static void chase(ServerLevel level, List<ServerPlayer> here) {
    // Releases the Beast only on the exact head-start tick; a Beast missing at that moment is not
    // released later.
    if (clock == chaseFrom && beast != null) HuntLinks.chase(beast, BeastHunt::caught);
    trackRoute();
    if (breach(level, here)) return; // the Beast got through; the kill scene runs
    // Vault counting and the HUD update run on every tenth tick, and the chat-bar message on every
    // fortieth.
    if (clock % 10 != 0) return; // poll every 10 ticks
    int inside = 0;
    for (ServerPlayer p : here) if (HuntLinks.inVault(p)) inside++;
    hud(here, 4, inside, inside > 0 ? here.size() : 0); // the vault count
    if (inside > 0 && clock % 40 == 0)
      for (ServerPlayer p : here) if (HuntLinks.inVault(p))
        p.displayClientMessage(Component.translatable(
            "message.melmelix.kolkata.hunt."
                + (inside >= here.size() ? "vault_shut" : "vault_wait"),
            inside, here.size()).withStyle(ChatFormatting.GOLD), true);
  }

  /** Latch once the Beast has reached the vault door along the route. */
  private static void trackRoute() {
    if (reachedDoor || beast == null || beast.isRemoved()) return;
    double px = beast.getX() - 6144.0;
    // Counts the door as reached only within 4 blocks of z = 34.5 and, with x taken relative to
    // 6144, between two blocks past the route's fifth point and the door at 54.6.
    if (Math.abs(beast.getZ() - 34.5) < 4
        && px > HuntPlan.CHASE_PATH[4][0] + 2 && px <= 54.6)
      reachedDoor = true;
  }

  /** The Beast has reached the door and is past it. */
  static boolean through() {
    // Needs the latch as well as the x test, so a Beast that is past x = 54.6 without having come
    // along the route does not count as through.
    return reachedDoor && beast != null && !beast.isRemoved()
        && beast.getX() - 6144.0 > 54.6;
  }

  /** Once the Beast is through, it roars, then grabs the nearest player. */
  private static boolean breach(ServerLevel level, List<ServerPlayer> here) {
    // Resets the breach timer whenever the Beast falls back out of the door, so a later breach
    // gets its own roar and full delay.
    if (!through()) { breachAt = -1; return false; }
    if (breachAt < 0) {
      breachAt = clock;
      sound(level, beastPos(), LabSounds.ROAR.get(), 2.6f, 0.85f);
      shake(here, 16, 0.9f);
    }
    // Waits 30 ticks after the breach roar before grabbing, and never starts a second grab while a
    // kill is already playing.
    if (clock - breachAt < 30 || HuntLinks.killing(beast)) return false;
    // the nearest player who isn't spectating is the victim
    ServerPlayer victim = null;
    double best = Double.MAX_VALUE;
    for (ServerPlayer p : here) {
      double d = p.distanceToSqr(beast);
      if (!p.isSpectator() && d < best) { best = d; victim = p; }
    }
    // If every present player is spectating, nobody is grabbed and the chase goes on.
    if (victim == null) return false;
    breachAt = -1;
    go(Phase.CAUGHT);
    SHOWN.add(victim.getUUID());
    HuntLinks.cinematic(beast);
    // stand the Beast just short of the victim, facing them, and grab
    Vec3 to = victim.position();
    Vec3 from = beastPos();
    Vec3 dir = flat(to.subtract(from));
    // Stands the Beast 1.6 blocks short of the victim along the flat line, keeping its own height
    // so it is not lifted or sunk to the victim's.
    Vec3 stand = to.subtract(dir.scale(1.6));
    HuntLinks.place(beast, new Vec3(stand.x, from.y, stand.z), KolkataTrip.yaw(stand, to));
    HuntLinks.play(beast, BruteAction.GRAB_KILL, 1.0f);
    HuntLinks.grab(beast, victim);
    killScene(here, victim);
    tell(here, "caught", ChatFormatting.DARK_RED, victim.getDisplayName());
    return true;
  }

  /** The Beast caught a player: the kill scene for the chase, or for the victim alone while hiding or hunted. */
  static void caught(ServerPlayer victim) {
    // run in the victim's own room
    Room rv = roomFor(victim);
    // Reruns the catch inside the victim's own room, so the shared fields below belong to that
    // room.
    if (rv != null && rv != cur) { inRoom(rv, () -> caught(victim)); return; }
    ServerLevel level = lvl;
    if (level == null || victim == null || !KolkataTrip.member(victim)) return;
    var here = roomPresent();
    if (phase == Phase.CHASE) {
      go(Phase.CAUGHT);
      SHOWN.add(victim.getUUID());
      killScene(here, victim);
      tell(here, "caught", ChatFormatting.DARK_RED, victim.getDisplayName());
    } else if (phase == Phase.HUNT || phase == Phase.HIDE) {
      // A player is caught at most once per hide or hunt; later catches are ignored until the map
      // is cleared.
      if (CAUGHT.containsKey(victim.getUUID())) return; // already caught
      CAUGHT.put(victim.getUUID(), clock);
      SHOWN.add(victim.getUUID());
      // In hide or hunt the rest of the room goes on playing, so only the victim gets the kill
      // cam; the others get a message in the action bar.
      killScene(List.of(victim), victim); // only the victim sees it
      for (ServerPlayer p : here)
        if (p != victim) p.displayClientMessage(
            Component.translatable("message.melmelix.kolkata.hunt.caught_other",
                victim.getDisplayName()).withStyle(ChatFormatting.DARK_RED), true);
    }
  }

  // ---- the kill cam: keys follow the Beast, placed along its facing (f) and to its left (l).

  private static void killScene(List<ServerPlayer> who, ServerPlayer victim) {
    killScene(who, victim, false);
  }

  private static void killScene(List<ServerPlayer> who, ServerPlayer victim, boolean narrow) {
    if (beast == null) return;
    float yaw = beastYaw();
    var f = fwd(yaw);
    var l = left(yaw);
    // three keys in front of the Beast; narrow keeps them closer to its facing line
    var a = narrow ? f.scale(5.5).add(l.scale(1.4)).add(0, 1.3, 0)
                   : f.scale(5)  .add(l.scale(3.5)).add(0, 1.2, 0);
    var b = narrow ? f.scale(4.6).add(l.scale(-1.3)).add(0, 2.0, 0)
                   : f.scale(4)  .add(l.scale(-3)).add(0, 1.8, 0);
    var c = narrow ? f.scale(3.6).add(l.scale(-1.5)).add(0, 0.7, 0)
                   : f.scale(3)  .add(l.scale(-4.5)).add(0, 0.6, 0);
    follow(who, beast, new SceneCam.Key(a, 0, 0, 0),
        new SceneCam.Key(b, 0, 0, 28),
        new SceneCam.Key(c, 0, 0, catchLen() - 28));
    killAt = clock;
    killVictim = victim.getUUID();
    // A fresh list each kill, so viewers of an earlier kill get no cues from this one.
    killWho = new ArrayList<>();
    for (ServerPlayer p : who) killWho.add(p.getUUID());
  }

  /** The kill scene's sound, particle and screen cues at their beat ticks. */
  private static void killBeats(ServerLevel level, List<ServerPlayer> here) {
    int t = clock - killAt;
    // Beats fire only within the kill window; a Beast that is gone stops them.
    if (t < 0 || t > catchLen() || beast == null) return;
    List<ServerPlayer> who = new ArrayList<>();
    ServerPlayer victim = null;
    for (ServerPlayer p : here) {
      // Cues are limited to players who were shown the kill and are still present; the victim's
      // own screen effects are skipped once they have left.
      if (killWho.contains(p.getUUID())) who.add(p);
      if (p.getUUID().equals(killVictim)) victim = p;
    }
    var b = beastPos();
    if (t == Math.round(9.0f)) {
      sound(level, b, SoundEvents.RAVAGER_ROAR, 2f, 0.6f);
      if (victim != null) ScreenFx.shake(victim, 10, 0.8f);
    }
    if (t == Math.round(27.0f)
        || t == Math.round(43.0f)) { // the slams
      var slam = b.add(fwd(beastYaw()).scale(1.8));
      sound(level, slam, SoundEvents.ANVIL_LAND, 2f, 0.35f);
      sound(level, slam, SoundEvents.IRON_GOLEM_DAMAGE, 2f, 0.5f);
      sound(level, slam, SoundEvents.PLAYER_HURT, 1.5f, 0.6f);
      level.sendParticles(ParticleTypes.CLOUD, slam.x, slam.y + 0.2, slam.z,
          16, 0.8, 0.10, 0.8, 0.08);
      level.levelEvent(2001, BlockPos.containing(slam).below(),
          Block.getId(Blocks.COBBLED_DEEPSLATE.defaultBlockState()));
      shake(who, 12, 1.1f);
      if (victim != null) {
        ScreenFx.flash(victim, 0x8A0000, 8); // a dark red flash
        ScreenFx.shake(victim, 16, 2.0f);
      }
    }
    if (t == Math.round(57.0f))
      sound(level, b, SoundEvents.WARDEN_ROAR, 1.6f, 0.7f);
  }

  /** The kill during the chase; near its end, fade out and restart the burst. */
  private static void caughtInChase(ServerLevel level, List<ServerPlayer> here, int t) {
    killBeats(level, here);
    // Twelve ticks before the kill cam ends, the fade-in starts, so the screen is black by the
    // time the cam would release.
    if (t == catchLen() - 12) {
      var group = new ArrayList<>(here);
      ServerLevel l = level;
      Fade.fade(group, 12, 30, 30, 0,
          () -> {
            // under the black: heal the players, remove the Beast and restart the burst
            List<ServerPlayer> now = KolkataTrip.present();
            for (ServerPlayer p : now) { p.setHealth(p.getMaxHealth()); p.removeAllEffects(); }
            SHOWN.clear();
            if (beast != null) { HuntLinks.release(beast); beast.discard(); beast = null; }
            // Restarts the burst as a respawn cinematic, so the wall is already down and the Beast
            // is placed roaring in the hole.
            startBurst(l, now, true);
            Fade.holdThrough(now, 30);
      });
      go(Phase.CAUGHT);
      // Moving the beat start back by a full catch length keeps this phase's timer past the fade
      // trigger, so the fade is requested only once per catch while the callback waits under the
      // black.
      at = clock - catchLen();
    }
  }

}
