/*
 * Runs the Hellfire finale, beats 20 to 24, on top of a Hellfire show. enter points the show at
 * the arena course and a beat, marks earlier progress when needed, calls the beat's entry in
 * FinaleSwamp, FinaleBoss or FinaleEnd, and only then switches the show to the FINALE phase. tick
 * first advances any running arena rebuild, then calls the current beat's per-tick handler and
 * reports the beat and sub-step to SceneWatch. All per-run data lives in one State on show.fin; st
 * creates it lazily, and clear drops it only once the show is over. The static block wires client
 * mashing and entity hits into that State, and Morph with stage rebuilds the arena between plan
 * stages as a growing ring of columns.
 */
package com.melmelix.flashback.hellfire;

import com.melmelix.cast.CastTalk;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.hellfire.finale.BlackheartEntity;
import com.melmelix.flashback.hellfire.finale.CarterEntity;
import com.melmelix.flashback.hellfire.finale.FinaleNet;
import com.melmelix.flashback.hellfire.finale.FinalePlan;
import com.melmelix.flashback.hellfire.finale.FinaleRegistry;
import com.melmelix.flashback.hellfire.finale.FinaleSet;
import com.melmelix.flashback.hellfire.finale.SoulKnotEntity;
import com.melmelix.flashback.hellfire.finale.WallowEntity;
import com.melmelix.npc.Dialogue;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Hellfire finale: beats 20 to 24, their progress marks, and the block rebuilds between
 * arena stages.
 */
final class Finale {
   /**
    * Holds only static members and is never instantiated.
    */
   private Finale() {}

   //
   // ── Beats ───────────────────────────────────────────────────────────────
   //

   static final int B_CABIN = 20;
   /**
    * The beat numbers run consecutively from B_CABIN to B_EPILOGUE, which next and resume rely on
    * when they step by one.
    */
   static final int B_SWAMP = 21;
   static final int B_CHURCH = 22;
   static final int B_DEFIANCE = 23;
   static final int B_EPILOGUE = 24;

   /**
    * markOf never returns M_TOWN or M_CHURCH, so resume does not look at those two marks.
    */
   static final String M_CARTER = "hf.carter";
   static final String M_WALLOW = "hf.wallow";
   static final String M_CHURCH = "hf.church";
   static final String M_BLACKHEART = "hf.blackheart";
   static final String M_DEFIED = "hf.defied";
   static final String M_TOWN = "hf.town";

   static final int DAWN = 20;
   static final int DUSK = 21;
   static final int SWAMP = 22;
   static final int NIGHT = 23;
   static final int ASCENSION = 24;
   static final int LEGION = 25;
   static final int DAYBREAK = 26;
   static final int BLACK = 27;
   static final String K = "fin.";

   static final String BH = "entity.melmelix.hf_blackheart";
   static final String CARTER = "entity.melmelix.hf_carter";
   static final double G = 65.0;

   /** Routes client mashing and hits on the finale entities into the running show. */
   static {
      // The mash count is added to the running State, and it is dropped when the player has no
      // show or the show has no finale State.
      FinaleNet.onMash = (p, n) -> { Hellfire.Show f = Hellfire.showOf(p); if (f != null && f.fin != null) f.fin.mash += n; };
      // A player's hit counts only when the struck Blackheart is the one held in this show's
      // State, and any other Blackheart entity is ignored.
      BlackheartEntity.hits = (boss, src, dmg) -> { if (src.getEntity() instanceof ServerPlayer p) { Hellfire.Show f = Hellfire.showOf(p); if (f != null && f.fin != null && f.fin.bh == boss) FinaleBoss.struck(f, p, f.fin, dmg); } };
      // Unlike boss hits, any knot struck by a player is forwarded, together with the knot itself.
      SoulKnotEntity.hits = (knot, src, dmg) -> { if (src.getEntity() instanceof ServerPlayer p) { Hellfire.Show f = Hellfire.showOf(p); if (f != null && f.fin != null) FinaleBoss.knotStruck(f, p, f.fin, knot); } };
      Hellfire.onReturned(FinaleEnd::returned);
   }

   /** Everything the finale keeps while it runs. */
   static final class State {
      /**
       * The plan stage the arena was last asked to become; stage compares against it, and each new
       * Morph rebuilds from it.
       */
      int stage;
      /**
       * Starts at 1, and phase clamps it into 1 to 3 when jumping into the church beat.
       */
      int checkpoint = 1;
      boolean sawChurch;
      /**
       * The sub-step within the current beat; enter resets it to 0, and tick passes it to
       * SceneWatch.
       */
      int sub;
      /**
       * mash is filled by the FinaleNet mash callback and zeroed by clear.
       */
      int mash, fc;
      float meter;
      float air;
      long stareAt;
      int fails;
      int idle;
      CarterEntity carter;
      WallowEntity wallow;
      BlackheartEntity bh;
      Entity bike;
      Entity prop;
      ServerBossEvent bar;
      /** The rebuild in progress, if any. */
      Morph morph;
      // ── Boss fight ──────────────────────────────────────────────────────
      int phase, hp, hpMax, move, moveT, cool, seq, combo, iframes, wind, stun, lastSwing, core;
      int musicAt = -10000, rainAt, swarmAt, beamAt, waveAt, hintAt = -1000, tauntAt;
      int orbId = 1, lookTicks;
      boolean transformed, beamOn, exposed, follow;
      int beamColour;
      Vec3 a, b, home;
      double beamA0, beamW;
      int beamT0, beamWarn, beamEnd, beams;
      final List<FinaleBoss.Haz> hazards = new ArrayList<>();
      final List<FinaleBoss.Orb> orbs = new ArrayList<>();
      final List<FinaleBoss.Pool> pools = new ArrayList<>();
      final List<double[]> waves = new ArrayList<>();
      /**
       * Three knot slots; clear discards whichever of them are still alive and nulls all three.
       */
      final SoulKnotEntity[] knots = new SoulKnotEntity[3];
      final int[] knotHp = new int[3];
   }

   /**
    * Never returns null, so a fresh State with its field defaults appears the first time any
    * caller asks.
    */
   static State st(Hellfire.Show show) {
      if (show.fin == null) show.fin = new State();
      return show.fin;
   }

   /** Puts the show at the given beat and hands it to that beat's entry. */
   static void enter(Hellfire.Show show, ServerPlayer player, int beat, boolean carry) {
      State st = st(show);
      show.area = FlashbackLayout.Area.HF_STORY;
      show.course = Course.ARENA;
      show.beat = beat;
      st.sub = 0; st.fc = 0;
      // These client messages and the greyscale switch-off run on every entry, before the beat's
      // own entry runs.
      FinaleNet.fx(player, 19, Vec3.ZERO, null, 0, 0, 0);
      FinaleNet.qte(player, 0, 0, 1);
      ScreenFx.greyscale(player, false);
      // From the defiance beat on, the earlier marks count as earned.
      if (beat >= B_DEFIANCE) for (String m : new String[] { M_CARTER, M_WALLOW, M_TOWN, M_CHURCH, M_BLACKHEART })
         if (!ChapterProgress.hasMark(player, m)) Hellfire.mark(player, m);
      // For beats 22 to 24 the village is mended before the beat entry runs, so a jump straight
      // into a late beat still finds it repaired.
      if (beat >= B_CHURCH) FinaleSwamp.mendVillage(show, st);
      // An unknown beat falls back to the cabin entry, but show.beat keeps the unknown value, so
      // tick's switch then runs nothing for it.
      switch (beat) {
         case B_CABIN -> FinaleSwamp.enterCabin(show, player, st);
         case B_SWAMP -> FinaleSwamp.enterSwamp(show, player, st);
         case B_CHURCH -> FinaleBoss.enter(show, player, st);
         case B_DEFIANCE -> FinaleEnd.enterDefiance(show, player, st);
         case B_EPILOGUE -> FinaleEnd.enterEpilogue(show, player, st);
         default -> FinaleSwamp.enterCabin(show, player, st);
      }
      // The phase changes only after the beat entry has set things up.
      show.go(Hellfire.Phase.FINALE);
   }

   static void tick(Hellfire.Show show, ServerPlayer player) {
      State st = st(show);
      // The rebuild advances one step before the beat logic, and the reference is cleared on the
      // tick it reports completion.
      if (st.morph != null && st.morph.tick(show)) st.morph = null;
      switch (show.beat) {
         case B_CABIN -> FinaleSwamp.cabin(show, player, st);
         case B_SWAMP -> FinaleSwamp.swamp(show, player, st);
         case B_CHURCH -> FinaleBoss.tick(show, player, st);
         case B_DEFIANCE -> FinaleEnd.defiance(show, player, st);
         case B_EPILOGUE -> FinaleEnd.epilogue(show, player, st);
         default -> {}
      }
      // This runs only while finale State exists and the show is still in FINALE. The key packs
      // beat and sub, so beat 22 with sub 3 gives 22003.
      if (show.fin != null && show.phase == Hellfire.Phase.FINALE) SceneWatch.tick(show, player, show.beat * 1000 + show.fin.sub);
   }

   /** Removes the boss bar, the finale's entities and its transient fight state. */
   static void clear(Hellfire.Show show) {
      State st = show.fin;
      if (st == null) return;
      // Music is stopped only when a boss bar existed, and the player is found through the level's
      // server.
      if (st.bar != null) { st.bar.removeAllPlayers(); st.bar = null; ServerPlayer pp = show.level == null ? null : show.player(show.level.getServer()); if (pp != null) stopMusic(pp); }
      // Entities that are null or already removed are skipped, and the bike is only nulled below,
      // never discarded here.
      for (Entity e : new Entity[] { st.carter, st.wallow, st.bh, st.prop, st.knots[0], st.knots[1], st.knots[2] })
         if (e != null && !e.isRemoved()) e.discard();
      st.carter = null; st.wallow = null; st.bh = null; st.prop = null; st.bike = null; st.knots[0] = st.knots[1] = st.knots[2] = null;
      st.hazards.clear(); st.orbs.clear(); st.pools.clear(); st.waves.clear(); st.beamOn = false; st.mash = 0;
      // The state is kept for resuming unless the show is over.
      if (show.over) show.fin = null;
   }

   /**
    * Beats 20 to 23 each map to one mark, and the epilogue or any other value maps to hf.done.
    */
   static String markOf(int beat) {
      return switch (beat) {
         case B_CABIN -> M_CARTER;
         case B_SWAMP -> M_WALLOW;
         case B_CHURCH -> M_BLACKHEART;
         case B_DEFIANCE -> M_DEFIED;
         default -> "hf.done";
      };
   }

   /**
    * Maps 20 to 21 and so on up to 23 to 24; the epilogue and any out-of-range beat give -1.
    */
   static int next(int beat) {
      return beat >= B_CABIN && beat < B_EPILOGUE ? beat + 1 : -1;
   }

   /** The first beat whose mark is missing, or the epilogue when all are there. */
   static int resume(ServerPlayer player) {
      // Only beats 20 to 23 are checked, never hf.done. For example, with hf.carter and hf.wallow
      // set but hf.blackheart missing, this returns 22.
      for (int beat = B_CABIN; beat < B_EPILOGUE; beat++)
         if (!ChapterProgress.hasMark(player, markOf(beat))) return beat;
      return B_EPILOGUE;
   }

   /** Jumps to a named finale phase; false for an unknown name. */
   static boolean phase(Hellfire.Show show, ServerPlayer player, String name) {
      // sub picks a point inside the beat: 1 for the swamp means the pool, and 1 to 4 for the
      // church are boss checkpoints and the stare.
      int beat; int sub = 0;
      switch (name) {
         case "cabin" -> beat = B_CABIN;
         case "swamp" -> beat = B_SWAMP;
         case "wallow" -> { beat = B_SWAMP; sub = 1; }
         case "church" -> beat = B_CHURCH;
         case "blackheart", "bh1" -> { beat = B_CHURCH; sub = 1; }
         case "bh2" -> { beat = B_CHURCH; sub = 2; }
         case "bh3" -> { beat = B_CHURCH; sub = 3; }
         case "stare" -> { beat = B_CHURCH; sub = 4; }
         case "defiance" -> beat = B_DEFIANCE;
         case "epilogue" -> beat = B_EPILOGUE;
         default -> { return false; }
      }
      State st = st(show);
      // sawChurch is true for any church sub above 0, and checkpoint is clamped. "church" with sub
      // 0 becomes 1, and "stare" with sub 4 becomes 3.
      if (beat == B_CHURCH) {
         st.sawChurch = sub > 0;
         st.checkpoint = Math.max(1, Math.min(3, sub));
      }
      Beats.enter(show, player, beat, true);
      // These jumps happen after the beat entry. Church subs 1 to 3 act only through checkpoint
      // and sawChurch, set above.
      if (beat == B_SWAMP && sub == 1) FinaleSwamp.toPool(show, player, st);
      if (beat == B_CHURCH && sub == 4) FinaleBoss.toWeak(show, player, st);
      return true;
   }

   static String[] marks() {
      // Five marks; unlike questMarks, M_TOWN and hf.done are not included.
      return new String[] { M_CARTER, M_WALLOW, M_CHURCH, M_BLACKHEART, M_DEFIED };
   }

   /** The marks the finale owes to the given quest. */
   static String[] questMarks(String questId) {
      // Only "san_venganza" owes marks, seven of them including hf.done, and any other id gets an
      // empty array.
      return switch (questId) {
         case "san_venganza" -> new String[] { M_CARTER, M_WALLOW, M_TOWN, M_CHURCH, M_BLACKHEART, M_DEFIED, "hf.done" };
         default -> new String[0];
      };
   }

   static int[] bookEnds() {
      return new int[] { 1, 2, 3, 4, 5, 7 };
   }

   /** A Blackheart placed as a figure in a scene; null when the show, its level or the spot is missing. */
   static net.minecraft.world.entity.Entity blackheartCameo(Hellfire.Show show, Vec3 at, float yaw) {
      // The entity is placed through Beats.person with pitch 0.
      if (show == null || show.level == null || at == null) return null;
      var e = new BlackheartEntity(FinaleRegistry.BLACKHEART.get(), show.level);
      return Beats.person(show, e, at, yaw, 0);
   }

   /** A course offset to a world point. */
   static Vec3 at(Hellfire.Show show, double ax, double ay, double az) {
      // Course coordinates are shifted by (-390, 0, -150) before the area mapping, so the plaza
      // point (0.5, 65, 250.5) is passed on as (-389.5, 65, 100.5).
      return show.a(ax - 390, ay, az - 150);
   }

   /** The same offset as an area-local location. */
   static Vec3 loc(double ax, double ay, double az) {
      return new Vec3(ax - 390, ay, az - 150);
   }

   /** The x/z offset of a world point from the course origin. */
   static double[] local(Hellfire.Show show, Vec3 world) {
      // The origin used here is course point (0, 0, 0), not the area origin, so the result is
      // directly in course x and z.
      Vec3 origin = at(show, 0, 0, 0);
      return new double[] { world.x - origin.x, world.z - origin.z };
   }

   static void carry(Hellfire.Show show, ServerPlayer player, double ax, double ay, double az,
                     float yaw, boolean far) {
      // loc applies the same offset as at, so a carried player lands where at would place the same
      // course point.
      show.carry(player, FlashbackLayout.Area.HF_STORY, loc(ax, ay, az), yaw, far);
   }

   /** The yaw that looks from one point toward another. */
   static float yawTo(Vec3 from, Vec3 to) {
      // Subtracting 90 turns the atan2 angle into Minecraft yaw, where 0 faces +Z. A target
      // straight along +Z gives 90 - 90 = 0, and one along +X gives -90.
      return (float) (Math.toDegrees(Math.atan2(to.z - from.z, to.x - from.x)) - 90);
   }

   static void face(ServerPlayer player, Vec3 lookAt) {
      Vec3 eye = player.getEyePosition();
      double dx = lookAt.x - eye.x, dy = lookAt.y - eye.y, dz = lookAt.z - eye.z;
      // Measured from the eye, not the feet, and the pitch is negated because Minecraft pitch is
      // negative when looking up.
      float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
      float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
      // Teleports in place, so only the view angles change.
      player.connection.teleport(player.getX(), player.getY(), player.getZ(), yaw, pitch);
   }

   //
   // ── Wire ────────────────────────────────────────────────────────────────
   //
   // Music shares one effect kind; track 0 stops it.

   static void fx(ServerPlayer p, int kind, net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                  float arg, int colour, int after) {
      // Plain effects always use id 0; fxId is the variant that passes an id.
      FinaleNet.fx(p, kind, 0, a, b, arg, colour, after);
   }

   static void fxId(ServerPlayer p, int kind, int id, net.minecraft.world.phys.Vec3 a,
                    net.minecraft.world.phys.Vec3 b, float arg, int colour, int after) {
      FinaleNet.fx(p, kind, id, a, b, arg, colour, after);
   }

   static void sound(ServerPlayer p, SoundEvent s, float vol, float pitch) {
      Hellfire.playTo(p, s, vol, pitch);
   }

   static void music(ServerPlayer p, int track) {
      // Music uses effect kind 28, with the track passed in the id slot.
      FinaleNet.fx(p, 28, track, Vec3.ZERO, null, 0, 0, 0);
   }

   static void stopMusic(ServerPlayer p) {
      FinaleNet.fx(p, 28, 0, Vec3.ZERO, null, 0, 0, 0);
   }

   // ── Dialogue and camera ─────────────────────────────────────────────────

   /** Shows a finale line for its reading time plus a second. */
   static void line(ServerPlayer p, String speaker, String key) {
      // The key is appended to the fixed prefix, and the added 20 ticks are one second at the
      // server's 20 ticks per second.
      Component text = Component.translatable("message.melmelix.hellfire.fin." + key);
      Dialogue.line(p, Hellfire.speaker(p, speaker), text, CastTalk.readTicks(text) + 20);
   }

   static void look(ServerPlayer p, Vec3 from, Vec3 at) {
      // Two keys with the same eye and target at times 0 and 4000 hold a still framing, and they
      // are passed through CamGuard.safe before playing.
      List<SceneCam.Key> keys = CamGuard.safe(p.serverLevel(), List.of(Hellfire.look(from, at, 0),
            Hellfire.look(from, at, 4000)));
      SceneCam.play(List.of(p), new SceneCam.Path(keys, -1, true, false));
      // SceneWatch is given the guarded keys, the same ones that were played.
      SceneWatch.camStarted(p, keys);
   }

   static void shot(ServerPlayer p, boolean held, SceneCam.Key... keys) {
      keys = CamGuard.safe(p.serverLevel(), keys);
      // held is passed into the path's last flag, which look always sets to false.
      SceneCam.play(List.of(p), new SceneCam.Path(List.of(keys), -1, true, held));
      SceneWatch.camStarted(p, List.of(keys));
   }

   static void endShot(ServerPlayer p) {
      Ch6.endCam(p);
   }

   /** Removes the effects the finale may leave on the player. */
   static void calm(ServerPlayer p) {
      p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN); p.removeEffect(MobEffects.DARKNESS);
      p.removeEffect(MobEffects.BLINDNESS); p.removeEffect(MobEffects.WATER_BREATHING);
      p.removeEffect(MobEffects.JUMP);
   }

   //
   // ── Block rebuilds ──────────────────────────────────────────────────────
   //
   // A Morph turns the arena from one plan stage into another, column by column, as a ring that
   // grows out from (ox, oz) until it reaches REACH.

   static final class Morph {
      final int from, to; final double ox, oz, speed; double radius;
      private static final double REACH = 150;

      /**
       * Speed is REACH divided by frames, and frames of 0 or less count as 1. For example, 30
       * frames gives 5 blocks per tick, and 1 frame finishes the rebuild in a single tick.
       */
      Morph(int from, int to, double ox, double oz, int frames) {
         this.from = from; this.to = to; this.ox = ox; this.oz = oz;
         speed = REACH / Math.max(1, frames);
      }

      /** Rebuilds the columns the ring swept since the last call; {@code true} when done. */
      boolean tick(Hellfire.Show show) {
         // Each call covers the ring from r0 up to but not including r1, so across calls every
         // column within reach is rebuilt exactly once.
         double r0 = radius, r1 = radius + speed; radius = r1;
         // This box quickly skips x columns that cannot lie within r1 before any distance is
         // computed.
         int minX = (int) Math.floor(-r1), maxX = (int) Math.ceil(r1);
         // The x range -46 to 46 and z range 204 to 332 match the canyon box that stage registers.
         for (int x = -46; x <= 46; x++) {
            double dx = x - ox;
            if (dx < minX || dx > maxX) continue;
            for (int z = 204; z <= 332; z++) {
               double dz = z - oz, d = Math.sqrt(dx * dx + dz * dz);
               if (d < r0 || d >= r1) continue;
               column(show, x, z);
            }
         }
         return radius >= REACH;
      }

      private void column(Hellfire.Show show, int x, int z) {
         Vec3 w = at(show, x, 0, z);
         int wx = (int) Math.floor(w.x), wz = (int) Math.floor(w.z);
         BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
         for (int y = 59; y <= 100; y++) {
            // Only cells where the two plan stages differ are written; plan values -1 and 0 both
            // become air.
            int before = FinalePlan.at(x, y, z, from), after = FinalePlan.at(x, y, z, to);
            if (before == after) continue;
            BlockState want = after == -1 || after == 0 ? Blocks.AIR.defaultBlockState() : FinaleSet.block(after);
            mut.set(wx, y, wz);
            if (show.level.getBlockState(mut) == want) continue; // already there
            // Flag 18 combines 2 and 16: the change is sent to clients while neighbour shape
            // updates are skipped.
            show.level.setBlock(mut, want, 18);
         }
      }
   }

   /** Finishes any running rebuild at once, then starts one towards the given stage unless it is already current. */
   static void stage(Hellfire.Show show, State st, int stage, double ox, double oz, int frames) {
      if (st.morph != null) {
         // A pending rebuild is run to completion at once, so no columns are left half-changed
         // before the next one starts.
         while (!st.morph.tick(show)) {}
         st.morph = null;
      }
      // This check comes after the flush, so asking again for the current stage still completes
      // any pending rebuild.
      if (st.stage == stage) return;
      Vec3 canyonA = at(show, -46, 58, 204);
      Vec3 canyonB = at(show, 46, 100, 332);
      // The whole canyon box is reported as touched before any block changes.
      Hellfire.touched(show, BlockPos.containing(canyonA), BlockPos.containing(canyonB));
      show.hold(at(show, 0.5, 65, 270), 6);
      // The new Morph starts from the stage recorded in st.stage, which is only updated on the
      // following line.
      st.morph = new Morph(st.stage, stage, ox, oz, frames);
      st.stage = stage;
   }

   /** The plaza point of the arena. */
   static Vec3 plaza(Hellfire.Show show) {
      return at(show, 0.5, 65, 250.5);
   }

}
