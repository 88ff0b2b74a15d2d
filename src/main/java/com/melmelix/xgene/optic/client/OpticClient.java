/*
 * Keeps client-side, per-entity records of the optic abilities, built from server packets
 * (`handle`, `bolt`, `boom`, `output`), and uses them for world rendering, the screen overlay,
 * looping sounds, recoil pushes and particles. The records live in static maps keyed by entity id.
 * Packet handlers write to them, `onClientTick` drops stale entries and `onLogout` clears them
 * all. `onStage` reads them and draws beams, charge effects, bolts and bursts in two passes: a
 * glow pass, then a dark decal pass. Other client code reads the same records through
 * package-private queries such as `dialAngle`, `visor`, `press` and the `self*` helpers.
 */
package com.melmelix.xgene.optic.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.xgene.optic.OpticBeam;
import com.melmelix.xgene.optic.OpticBlast;
import com.melmelix.xgene.optic.OpticNetwork;
import com.melmelix.xgene.optic.OpticOutput;
import com.melmelix.xgene.optic.OpticVisorItem;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class OpticClient {

private static final ResourceLocation WHITE =
MelmeLixMod.id("textures/misc/white.png");

/**
 * Durations in ticks: `OPEN_IN` is how long a beam takes to open and `TAPER` how long it takes to
 * close. `CHARGE_FADE` both offsets the charge curve and fades charge effects after they end,
 * `VISOR_FADE` fades the visor after an end, and `IGNITE` divides the ignite age.
 */
static final float OPEN_IN = 3f;
static final float TAPER = 7f;
static final float CHARGE_FADE = 4f;
static final float VISOR_FADE = 12f;
static final float IGNITE = 7f;

private static final double RECOIL = 0.018;
private static final double RECOIL_MORE = 0.045;
private static final double RECOIL_WILD = 0.075;

/**
 * A wild beam always returns the strongest push. Otherwise a clamped level of 1 or below gives no
 * push, and higher levels grow linearly from `RECOIL`. For example, level 6 gives 0.018 + 0.045 *
 * 4 / 8 = 0.0405.
 */
static double recoil(int level, boolean wild) {
if (wild) return RECOIL_WILD;
int l = OpticOutput.clamp(level);
return l <= 1 ? 0 : RECOIL + RECOIL_MORE * (l - 2) / 8.0;
}

static final float SHOULDER_NEAR = 0.55f;
static final float SHOULDER_BURST = 0.45f;

/**
 * `since` is the tick the current phase began, possibly backdated. `updated` is the tick of the
 * last packet, which the tick pruning uses. Flag bit 1 marks a wild beam.
 */
private record St(int phase, long since, long updated, int flags) {}

/**
 * `ran` is how many ticks the phase lasted before ending. `hot` is set when the ending packet
 * carried aux 1.
 */
private record Ended(long at, int phase, float ran, boolean hot, int flags) {}

/**
 * A travelling shot. `stop` stays negative until a matching burst packet sets the distance where
 * it hit.
 */
private static final class Bolt {
final int id;
final int shooter;
final Vec3 from;
final Vec3 dir;
final float speed;
final float range;
final float power;
final float length;
final long born;
float stop = -1;
long stopped;
boolean fizzled;

Bolt(OpticNetwork.OpticBolt p, long now) {
id = p.id();
shooter = p.shooter();
from = new Vec3(p.x(), p.y(), p.z());
// The direction is normalized so that `head` and `range` are measured in blocks along it.
dir = new Vec3(p.dx(), p.dy(), p.dz()).normalize();
speed = p.speed();
range = p.range();
power = p.power();
// A floor of 0.5 keeps the tail-pour division in `drawShots` away from tiny lengths.
length = Math.max(0.5f, p.length());
born = now;
}

/**
 * The distance travelled grows by `speed` per tick, counting the birth tick as one tick, and is
 * capped by `range` and then by `stop`. For example, speed 2, born 100 and t 103.5 give 2 * 4.5 =
 * 9 blocks.
 */
float head(float t) {
float d = Math.min(speed * Math.max(0, t - born + 1f), range);
return stop >= 0 ? Math.min(d, stop) : d;
}
}

private record Boom(int id, Vec3 at, Vec3 dir, float power, long born) {}

/**
 * All maps are keyed by entity id and are touched only from client packet handlers, ticks and
 * rendering.
 */
private static final Map<Integer, St> STATE = new HashMap<>();
private static final Map<Integer, Ended> ENDED = new HashMap<>();
private static final Map<Integer, OpticLoopSound> LOOPS = new HashMap<>();
private record Turn(int from, int to, long at) {}
private static final Map<Integer, Integer> LEVEL = new HashMap<>();
private static final Map<Integer, Turn> TURNED = new HashMap<>();
private static final Map<Integer, Long> SHOT = new HashMap<>();

/**
 * `CLICK` is the length in ticks of the dial turn and the press bump. `HAND_TURN` and `HAND_SHOT`
 * are the windows after a turn or a shot during which `handWanted` stays true.
 */
static final float CLICK = 4f;
static final float HAND_TURN = 10f;
static final float HAND_SHOT = 8f;

private static final List<Bolt> BOLTS = new ArrayList<>();
private static final List<Boom> BOOMS = new ArrayList<>();
/**
 * Starting far in the past means the overlay shows no flash before the first call to `flash`.
 */
private static long flashAt = -1000;
private static float flashStrength;

private OpticClient() {}

public static void handle(OpticNetwork.OpticFx p) {
Minecraft mc = Minecraft.getInstance();
if (mc.level == null) return;
long now = mc.level.getGameTime();
St was = STATE.get(p.entity());
// Phase 0 ends whatever was running. The last phase is kept in `ENDED` so that fade-outs can play.
if (p.phase() == 0) {
if (was != null) {
ENDED.put(p.entity(),
new Ended(now, was.phase(), now - was.since(), p.aux() == 1,
was.flags()));
// The local player's overheat response runs only when a normal (non-wild) firing phase ends with
// aux 1.
if (p.aux() == 1 && was.phase() == 2
&& (was.flags() & 1) == 0 && mc.player != null
&& p.entity() == mc.player.getId()) {
OpticThrust.overheated(mc.player);
}
}
STATE.remove(p.entity());
return;
}
// A repeated packet for the same phase keeps the original start, so animations do not restart. A
// new phase is backdated by aux ticks, with negative aux read as 0. For example, now 200 and aux 5
// give since 195.
long since = (was != null && was.phase() == p.phase())
? was.since() : now - Math.max(0, p.aux());
STATE.put(p.entity(), new St(p.phase(), since, now, p.flags()));
// A live state supersedes any fade-out, so the two are never drawn together.
ENDED.remove(p.entity());
// A short flash marks the start of the local player's own wild firing, when aux is 0.
if (p.phase() == 2 && (p.flags() & 1) != 0 && p.aux() == 0
&& mc.player != null && p.entity() == mc.player.getId()) {
flash(0.22f);
}
}

public static void bolt(OpticNetwork.OpticBolt p) {
Minecraft mc = Minecraft.getInstance();
if (mc.level == null) return;
BOLTS.add(new Bolt(p, mc.level.getGameTime()));
SHOT.put(p.shooter(), mc.level.getGameTime());
Player me = mc.player;
if (me != null && p.shooter() == me.getId()) {
// The shooter is pushed opposite the shot direction unless flying. On the ground the vertical part
// is a fixed hop: kick 0.5 gives 0.12 + 0.09 = 0.21.
if (p.kick() > 0 && !me.getAbilities().flying) {
me.push(-p.dx() * p.kick(),
me.onGround() ? 0.12 + 0.18 * p.kick()
: -p.dy() * p.kick() * 0.5,
-p.dz() * p.kick());
}
// The flash scales with power: power 1 gives 0.25.
if (p.power() > 0.15f) flash(0.05f + 0.2f * p.power());
}
}

public static void boom(OpticNetwork.OpticBoom p) {
Minecraft mc = Minecraft.getInstance();
if (mc.level == null) return;
long now = mc.level.getGameTime();
Vec3 at = new Vec3(p.x(), p.y(), p.z());
// The bolt with the same id that has not stopped yet is frozen at the hit distance from its
// origin. A negative burst power marks it as fizzled.
for (Bolt b : BOLTS) {
if (b.id == p.id() && b.stop < 0) {
b.stop = (float) at.distanceTo(b.from);
b.stopped = now;
b.fizzled = p.power() < 0;
}
}
BOOMS.add(new Boom(p.id(), at, new Vec3(p.dx(), p.dy(), p.dz()),
p.power(), now));
// The flash reach grows with power: power 0.5 reaches 20 blocks and flashes at 0.07.
if (p.power() >= 0.3f && mc.player != null
&& mc.player.position().distanceTo(at) < 10 + 20 * p.power()) {
flash(0.14f * p.power());
}
}

public static void output(OpticOutput.Sync p) {
Minecraft mc = Minecraft.getInstance();
if (mc.level == null) return;
boolean self = mc.player != null && p.entity() == mc.player.getId();
// For the local player the level goes to `OpticOutputClient` and is not kept in `LEVEL`. Turned
// packets do not overwrite the stored level there.
if (self) {
if (!p.turned()) OpticOutputClient.stored(p.level());
return;
}
// With no earlier entry, the previous level defaults to the incoming one. An in-range first turn
// therefore plays as a same-notch wobble in `dialAngle`.
int was = LEVEL.getOrDefault(p.entity(), p.level());
LEVEL.put(p.entity(), OpticOutput.clamp(p.level()));
if (p.turned())
TURNED.put(p.entity(), new Turn(was, OpticOutput.clamp(p.level()),
mc.level.getGameTime()));
}

static void turnedSelf(int from, int to) {
Minecraft mc = Minecraft.getInstance();
if (mc.level != null && mc.player != null)
TURNED.put(mc.player.getId(),
new Turn(from, to, mc.level.getGameTime()));
}

/**
 * Looks up the level in order: the local player's own stored level, then the synced level, then
 * the level encoded in a non-wild state's flags, and finally 1.
 */
static int outputOf(Player p) {
Player me = Minecraft.getInstance().player;
if (me != null && p.getId() == me.getId())
return OpticOutputClient.level();
Integer l = LEVEL.get(p.getId());
if (l != null) return l;
St s = STATE.get(p.getId());
return s != null && (s.flags() & 1) == 0
? OpticBlast.level(s.flags()) : 1;
}

/**
 * Returns 1000 when no turn is recorded, which is far past every window that compares against it.
 */
static float sinceTurn(Player p, float partial) {
Minecraft mc = Minecraft.getInstance();
Turn t = TURNED.get(p.getId());
return t != null && mc.level != null
? mc.level.getGameTime() - t.at() + partial : 1000f;
}

/**
 * `f` runs from 0 to 1 over `CLICK` ticks, and after that the plain notch angle is returned.
 */
static float dialAngle(Player p, float partial) {
int level = outputOf(p);
float to = notch(level);
Turn t = TURNED.get(p.getId());
float f = sinceTurn(p, partial) / CLICK;
if (t == null || f >= 1f) return to;
// A turn that did not change the level becomes a 0.18-radian sine wobble. Its sign is positive
// when the level is 10 or more and negative otherwise.
if (t.from() == t.to()) {
return to
+ (t.to() >= 10 ? 1f : -1f) * 0.18f
* net.minecraft.util.Mth.sin((float) Math.PI * f);
}
// This is a back-ease-out with overshoot. At f = 0.5, u = -0.5 and e = 1 - 0.4 + 0.55 = 1.15, so
// the dial swings past the target before settling.
float c = 2.2f;
float u = f - 1f;
float e = 1f + (c + 1f) * u * u * u + c * u * u;
return net.minecraft.util.Mth.lerp(e, notch(t.from()), to);
}

/**
 * Maps the output fraction onto -100 to +100 degrees, in radians. A fraction of 0.5 gives 0.
 */
static float notch(int level) {
return (-100f + 200f * OpticOutput.t(level))
* (float) (Math.PI / 180.0);
}

/**
 * Returns true only while the visor is worn and one of these holds: a normal beam is live in phase
 * 1, 2 or 3; firing ended less than 7 ticks ago; a shot is newer than `HAND_SHOT`; or a turn is
 * newer than `HAND_TURN`.
 */
static boolean handWanted(Player p) {
Minecraft mc = Minecraft.getInstance();
if (mc.level == null || !OpticVisorItem.worn(p)) return false;
long now = mc.level.getGameTime();
St s = STATE.get(p.getId());
if (s != null && (s.flags() & 1) == 0
&& (s.phase() == 1 || s.phase() == 2 || s.phase() == 3)) return true;
Ended e = ENDED.get(p.getId());
if (e != null && e.phase() == 2 && now - e.at() < 7) return true;
Long shot = SHOT.get(p.getId());
if (shot != null && now - shot < HAND_SHOT) return true;
return sinceTurn(p, 0f) < HAND_TURN;
}

static boolean charging(Player p) {
St s = STATE.get(p.getId());
return s != null && (s.phase() == 1 || s.phase() == 3);
}

/**
 * Measures from whichever of the last turn or last shot is more recent, then draws a sine bump
 * that peaks at half of `CLICK` and is 0 outside 0 to `CLICK` ticks.
 */
static float press(Player p, float partial) {
Minecraft mc = Minecraft.getInstance();
float since = sinceTurn(p, partial);
Long shot = SHOT.get(p.getId());
if (shot != null && mc.level != null) {
since = Math.min(since,
mc.level.getGameTime() - shot + partial);
}
if (since < 0f || since > CLICK) return 0f;
return net.minecraft.util.Mth.sin((float) Math.PI * since / CLICK);
}

/**
 * Only the latest flash is kept, and `overlay` fades it out over 2 ticks.
 */
private static void flash(float strength) {
Minecraft mc = Minecraft.getInstance();
if (mc.level != null) {
flashAt = mc.level.getGameTime();
flashStrength = strength;
}
}

public static void holdReleased(GemAbility ability) {
// Only the two optic abilities send a release. The packet carries the ability's ordinal.
if (ability == GemAbility.OPTIC_BLAST
|| ability == GemAbility.OPTIC_BEAM) {
net.neoforged.neoforge.network.PacketDistributor.sendToServer(
new OpticNetwork.Release(ability.ordinal()));
}
}

static boolean firing(Player p) {
St s = STATE.get(p.getId());
return s != null && s.phase() == 2;
}

/** Output fraction of a normal (non-wild) beam; 0 when wild or idle. */
static float burnOutput(Player p) {
St s = STATE.get(p.getId());
return s != null && (s.flags() & 1) == 0
? OpticOutput.t(OpticBlast.level(s.flags())) : 0f;
}

static boolean wild(Player p) {
St s = STATE.get(p.getId());
return s != null && (s.flags() & 1) != 0;
}

static boolean selfRooted() {
Player me = Minecraft.getInstance().player;
return me != null && firing(me);
}

/**
 * Returns 0 while firing wild, the level's move factor while firing normally, and 1 when not
 * firing.
 */
static float selfMove() {
Player me = Minecraft.getInstance().player;
St s = me == null ? null : STATE.get(me.getId());
if (s != null && s.phase() == 2) {
return (s.flags() & 1) != 0 ? 0f
: OpticOutput.moveFactor(OpticBlast.level(s.flags()));
}
return 1f;
}

static int selfThrust() {
Player me = Minecraft.getInstance().player;
St s = me == null ? null : STATE.get(me.getId());
return s != null && s.phase() == 2 && (s.flags() & 1) == 0
? OpticBlast.level(s.flags()) : 0;
}

/**
 * Live phases 1 and 2 count. Phase 4 counts after 15 ticks unless flag bit 2 is set. After the
 * state is gone, a firing phase that ended less than 10 ticks ago still counts.
 */
static boolean selfShoulder() {
Minecraft mc = Minecraft.getInstance();
Player me = mc.player;
if (me == null || mc.level == null) return false;
St s = STATE.get(me.getId());
if (s != null) {
return s.phase() == 1 || s.phase() == 2
|| (s.phase() == 4
&& !((s.flags() & 2) != 0)
&& mc.level.getGameTime() - s.since() > 15);
}
Ended e = ENDED.get(me.getId());
return e != null && e.phase() == 2
&& mc.level.getGameTime() - e.at() < 10;
}

static float visor(Player p, float partial) {
Minecraft mc = Minecraft.getInstance();
if (mc.level == null) return 0;
long now = mc.level.getGameTime();
St s = STATE.get(p.getId());
if (s != null) {
float age = (now - s.since()) + partial;
float f;
// Firing returns 2, which is above the 0 to 1 range of the other cases. Phase 4 ramps from 0.3 to
// 1 over 30 ticks. Phase 1 and any other phase ease in over about 7.2 ticks.
switch (s.phase()) {
case 2 -> f = 2.0f;
case 3 -> f = 0.35f + 0.65f * OpticBlast.charge(age + CHARGE_FADE);
case 4 -> f = 0.3f
+ 0.7f * net.minecraft.util.Mth.clamp(age / 30f, 0f, 1f);
default -> f = OpticDraw.smooth(age / 7.2000003f);
}
return f;
}
Ended e = ENDED.get(p.getId());
if (e == null) return 0;
// After an end the value fades over `VISOR_FADE` ticks. Only an ended firing phase fades from full
// strength; the others fade from 0.6.
float k = 1f - OpticDraw.smooth((now - e.at() + partial) / VISOR_FADE);
return e.phase() == 2 ? k : k * 0.6f;
}

static float flicker(Player p, float partial) {
Minecraft mc = Minecraft.getInstance();
St s = STATE.get(p.getId());
if (s == null || mc.level == null) return 1f;
float time = mc.level.getGameTime() + partial;
// Phase 4 picks full or dim brightness from a hash bucket that changes every 1.5 ticks. The
// threshold rises from 0.3 to 0.9 over 30 ticks, so full brightness wins more often as the phase
// goes on.
if (s.phase() == 4) {
float f = net.minecraft.util.Mth.clamp(
(time - s.since()) / 30f, 0f, 1f);
return OpticDraw.hash(p.getId(), (long) Math.floor(time / 1.5f),
131) < 0.3f + 0.6f * f ? 1f : 0.25f;
}
// A wild beam jitters at 0.85 plus 0.15 times a hash that changes every half tick. Any other state
// returns 1.
return (s.flags() & 1) != 0
? 0.85f + 0.15f
* OpticDraw.hash(p.getId(),
(long) (time * 2f), 17) : 1f;
}

private static boolean firstPersonSelf(Player p) {
Minecraft mc = Minecraft.getInstance();
return p == mc.getCameraEntity()
&& mc.options.getCameraType().isFirstPerson();
}

private static boolean shoulderSelf(Player p) {
Minecraft mc = Minecraft.getInstance();
return p == mc.getCameraEntity()
&& !mc.options.getCameraType().isFirstPerson();
}

@SubscribeEvent
public static void onClientTick(ClientTickEvent.Post event) {
Minecraft mc = Minecraft.getInstance();
if (mc.level == null) return;
long now = mc.level.getGameTime();
// Entries are dropped when the entity is no longer a player, when no packet has arrived for 40
// ticks, or when the game clock went backwards past their stamp.
STATE.entrySet().removeIf(e -> !(mc.level.getEntity(e.getKey())
instanceof Player) || now - e.getValue().updated() > 40
|| now < e.getValue().updated());
ENDED.entrySet().removeIf(e -> now - e.getValue().at() > 40
|| now < e.getValue().at());
// A stopped bolt lingers 12 ticks after its hit. An unstopped bolt lingers 200 ticks after its
// birth.
BOLTS.removeIf(b -> now < b.born || (b.stop >= 0
? now - b.stopped > 12 : now - b.born > 200));
BOOMS.removeIf(b -> now < b.born() || now - b.born() > 60);
LEVEL.keySet().removeIf(id -> !(mc.level.getEntity(id) instanceof Player));
TURNED.entrySet().removeIf(e -> now - e.getValue().at() > 60
|| now < e.getValue().at());
SHOT.entrySet().removeIf(e -> now - e.getValue() > 40
|| now < e.getValue());
// A loop is dropped when its player is gone or not firing, or when the sound is bound to a
// different player object than the one now under that id.
LOOPS.entrySet().removeIf(l -> {
Entity entity = mc.level.getEntity(l.getKey());
return !(entity instanceof Player p)
|| (!firing(p) || l.getValue().player() != p);
});
for (Map.Entry<Integer, St> e : STATE.entrySet()) {
if (e.getValue().phase() != 2) continue;
if (!(mc.level.getEntity(e.getKey()) instanceof Player p)) continue;
boolean wild = (e.getValue().flags() & 1) != 0;
OpticLoopSound had = LOOPS.get(e.getKey());
// A missing or dropped loop is restarted, with the old sound object passed to `start`.
if (had == null || OpticLoopSound.dropped(had))
LOOPS.put(e.getKey(), OpticLoopSound.start(p, had));
double r = recoil(OpticBlast.level(e.getValue().flags()), wild);
// Recoil applies only to the local player when not flying. A normal beam pushes only while
// `OpticThrust` is not pushing. Looking upward while on the ground gives no vertical push.
if (p == mc.player && !p.getAbilities().flying && r > 0
&& (wild || !OpticThrust.pushing())) {
Vec3 look = p.getLookAngle();
p.push(-look.x * r,
look.y > 0 && p.onGround() ? 0 : -look.y * r * 0.6,
-look.z * r);
}
// Extra motes are drawn for wild beams and for outputs above 0.6.
if (!LowPerf.on())
glowMotes(mc, p, wild || OpticOutput.t(
OpticBlast.level(e.getValue().flags())) > 0.6f);
}
}

private static final net.minecraft.core.particles.DustParticleOptions MOTE =
new net.minecraft.core.particles.DustParticleOptions(
new org.joml.Vector3f(1f, 0.16f, 0.2f), 1.6f);

private static void glowMotes(Minecraft mc, Player p, boolean wild) {
Vec3 from = OpticBlast.mouth(p, 1f);
Vec3 to = OpticBeam.end(p, 1f);
Vec3 d = to.subtract(from);
double len = d.length();
// Beams shorter than a block get no particles.
if (len < 1) return;
net.minecraft.util.RandomSource r = p.getRandom();
double spread = wild ? 1.4 : 0.9;
// The motes land at random points along the beam, scattered by a Gaussian offset that is wider for
// wild beams.
for (int i = 0; i < (wild ? 7 : 4); i++) {
double t = r.nextDouble() * len;
Vec3 at = from.add(d.scale(t / len));
mc.level.addParticle(MOTE,
at.x + r.nextGaussian() * spread,
at.y + r.nextGaussian() * spread,
at.z + r.nextGaussian() * spread, 0, 0, 0);
}
// While the beam is not spent, lava drips 0.6 blocks before its end, with a 1 in 3 chance per tick
// (1 in 2 when wild).
if (!OpticBeam.spent(p, to, 1f)
&& r.nextInt(wild ? 2 : 3) == 0) {
Vec3 back = to.subtract(d.scale(0.6 / len));
mc.level.addParticle(
net.minecraft.core.particles.ParticleTypes.LAVA,
back.x, back.y, back.z, 0, 0, 0);
}
if (wild) {
for (int i = 0; i < 2; i++) {
mc.level.addParticle(
net.minecraft.core.particles.ParticleTypes
.ELECTRIC_SPARK,
from.x, from.y, from.z,
r.nextGaussian() * 0.3, r.nextGaussian() * 0.3,
r.nextGaussian() * 0.3);
}
if (r.nextInt(3) == 0) {
mc.level.addParticle(
net.minecraft.core.particles.ParticleTypes.LAVA,
from.x, from.y, from.z, 0, 0, 0);
}
}
}

@SubscribeEvent
public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
// Clearing everything keeps entity ids from one world from matching entities in the next.
STATE.clear();
ENDED.clear();
LOOPS.clear();
LEVEL.clear();
TURNED.clear();
SHOT.clear();
BOLTS.clear();
BOOMS.clear();
}

@SubscribeEvent
public static void onStage(RenderLevelStageEvent event) {
// Nothing is drawn when no records exist, or during a shader shadow pass.
if ((STATE.isEmpty() && ENDED.isEmpty() && BOLTS.isEmpty()
&& BOOMS.isEmpty())
|| com.melmelix.client.ShaderCompat.shadowPass()) return;
// The after-entities stage only asks `LateGlow` for a later pass. The drawing itself happens at
// the stage `LateGlow.stage()` returns.
if (event.getStage()
== RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
com.melmelix.client.LateGlow.request();
return;
}
if (event.getStage() != com.melmelix.client.LateGlow.stage()) return;
Minecraft mc = Minecraft.getInstance();
if (mc.level == null) return;
float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
long now = mc.level.getGameTime();
Vec3 cam = event.getCamera().getPosition();
Matrix4f m = com.melmelix.client.LateGlow.basePose(event).last().pose();
MultiBufferSource.BufferSource buffer
= mc.renderBuffers().bufferSource();
// Players with either a live or an ended record are drawn, each once.
Set<Integer> ids = new HashSet<>(STATE.keySet());
ids.addAll(ENDED.keySet());
// Pending batches are flushed before `LateGlow.begin` changes state.
buffer.endBatch();
boolean solid = com.melmelix.client.LateGlow.begin();
try {
OpticDraw.emissive = com.melmelix.client.LateGlow.emissive();
OpticDraw.low = LowPerf.on();
net.minecraft.client.renderer.RenderType glow = OpticDraw.emissive
? net.minecraft.client.renderer.RenderType.eyes(WHITE)
: com.melmelix.client.LateGlow.glowType();
net.minecraft.client.renderer.RenderType dark =
com.melmelix.client.ModRenderTypes.decal(WHITE);
// Pass 0 gets only the glow consumer and pass 1 only the dark decal consumer. Every draw call must
// therefore accept a null for the other one.
for (int pass = 0; pass < 2; pass++) {
VertexConsumer vc = pass == 0 ? buffer.getBuffer(glow) : null;
VertexConsumer dk = pass == 1 ? buffer.getBuffer(dark) : null;
OpticDraw.reset();
for (int id : ids) {
if (!(mc.level.getEntity(id) instanceof Player p)
|| !p.isAlive() || p.isInvisible()) continue;
// A failure while drawing one player is reported and skipped, so the other players and the shots
// still render.
try {
drawPlayer(vc, dk, m, mc, p, cam, now, partial,
event);
} catch (RuntimeException | LinkageError ex) {
com.melmelix.client.LateGlow.drawFailed(
"optic blast", ex);
}
}
try {
drawShots(vc, dk, m, mc, cam, now, partial);
} catch (RuntimeException | LinkageError ex) {
com.melmelix.client.LateGlow.drawFailed(
"optic blast shots", ex);
}
buffer.endBatch(pass == 0 ? glow : dark);
}
} finally {
// The shared draw settings are restored even if drawing threw, so later frames start from the
// defaults.
OpticDraw.spread = 0.45f;
OpticDraw.boost = 1f;
com.melmelix.client.LateGlow.end(solid);
}
}

/**
 * Positions are made camera-relative before the narrowing to float, which keeps precision far from
 * the world origin.
 */
private static Vector3f rel(Vec3 w, Vec3 cam) {
return new Vector3f((float) (w.x - cam.x),
(float) (w.y - cam.y), (float) (w.z - cam.z));
}

/**
 * Wild beams are drawn at the scale of level 10.
 */
static float drawScale(int flags) {
return (flags & 1) != 0 ? OpticOutput.scale(10)
: OpticOutput.scale(OpticBlast.level(flags));
}

private static void drawPlayer(VertexConsumer vc, VertexConsumer dk,
Matrix4f m, Minecraft mc, Player p,
Vec3 cam, long now, float partial,
RenderLevelStageEvent event) {
St s = STATE.get(p.getId());
// A live state wins over an ended one, and the ended record is read only when no state exists.
Ended e = s == null ? ENDED.get(p.getId()) : null;
float time = now + partial;
boolean self = firstPersonSelf(p);
boolean shoulder = shoulderSelf(p);
OpticDraw.spread = self ? 0.28f : 0.45f;
Vec3 lookW = p.getViewVector(partial);
Vector3f look = new Vector3f((float) lookW.x, (float) lookW.y,
(float) lookW.z);
int phase = s != null ? s.phase() : e != null ? e.phase() : 0;
int flags = s != null ? s.flags() : e != null ? e.flags() : 0;
if (phase != 2) {
// Charge and warning effects are not drawn for the local player in first person. An ended phase
// uses the age it had reached when it ended, then fades over `CHARGE_FADE` ticks.
if (self) return;
float age = s != null ? now - s.since() + partial : e.ran();
float fade = s != null ? 1f
: 1f - OpticDraw.smooth((now - e.at() + partial) / CHARGE_FADE);
Vector3f eye = rel(p.getEyePosition(partial), cam);
switch (phase) {
case 1 -> OpticDraw.charge(vc, dk, m, eye, look,
net.minecraft.util.Mth.clamp(age / 12f, 0f, 1f),
time, p.getId(), fade);
case 3 -> OpticDraw.blastCharge(vc, dk, m, eye, look,
OpticBlast.charge(age + CHARGE_FADE), time, p.getId(), fade);
// The phase 4 warning is drawn only while live. `right` is the horizontal vector perpendicular to
// the view yaw.
case 4 -> {
if (s != null) {
float yaw = p.getViewYRot(partial)
* (float) (Math.PI / 180.0);
Vector3f right = new Vector3f(
-net.minecraft.util.Mth.cos(yaw), 0f,
-net.minecraft.util.Mth.sin(yaw));
OpticDraw.warn(vc, dk, m, eye, look, right,
net.minecraft.util.Mth.clamp(age / 30f, 0f, 1f), time,
p.getId(), (flags & 2) != 0);
}
}
default -> {
}
}
return;
}
boolean wild = (flags & 1) != 0;
float out = wild ? 1f : OpticOutput.t(OpticBlast.level(flags));
float sc = drawScale(flags);
// The swell grows a third as fast as the scale: a scale of 4 gives 1.99.
float swell = 1f + 0.33f * (sc - 1f);
float open;
// Adding one tick makes the beam partly open on its first frame. An ended beam multiplies the
// taper fade by how open it had become, so a short beam closes from a partial width.
if (s != null)
open = OpticDraw.easeOut(
(now - s.since() + partial + 1f) / OPEN_IN);
else {
float since = now - e.at() + partial;
open = (1f - OpticDraw.smooth(since / TAPER))
* OpticDraw.easeOut((e.ran() + 1f) / OPEN_IN);
}
if (open <= 0.002f) return;
Vec3 endW = OpticBeam.end(p, partial);
boolean spent = OpticBeam.spent(p, endW, partial);
Vector3f a;
// In first person, the beam starts 0.35 ahead of the camera and 0.2 below it instead of at the
// mouth, so it does not begin inside the view.
if (self) {
net.minecraft.client.Camera camera = event.getCamera();
a = new Vector3f(camera.getLookVector()).mul(0.35f)
.add(new Vector3f(camera.getUpVector()).mul(-0.2f));
} else a = rel(OpticBlast.mouth(p, partial), cam);
Vector3f b = rel(endW, cam);
float near = shoulder ? SHOULDER_NEAR : 1f;
if (vc != null) {
// The scale boost applies only to the beam core and is reset right after.
OpticDraw.boost = sc;
OpticDraw.beam(vc, m, a, b, open, time, spent, self, wild, near);
OpticDraw.boost = 1f;
// Side arcs appear above 0.2 output on normal beams. Output 0.6 gives strength 0.5 times open,
// reduced to 60% in first person.
if (out > 0.2f && !wild)
OpticDraw.arcs(vc, m, a, b,
(0.9f + 0.9f * out) * open, time, p.getId() + 5L,
open * (out - 0.2f) * 1.25f * (self ? 0.6f : 1f));
// Mouth, ignite and wild extras are drawn only when not in first person.
if (!self) {
OpticDraw.mouth(vc, m, a, open, time, p.getId(),
near * swell);
if (s != null)
OpticDraw.ignite(vc, m, a,
(now - s.since() + partial) / IGNITE, p.getId(),
near * swell);
if (wild) {
float w = open * 1.45f
* (1f + 0.5f * (sc - 1f) / 3f);
OpticDraw.ribbons(vc, m, a, b, 1.3f * w, 3, 22f, time,
p.getId(), open);
OpticDraw.arcs(vc, m, a, b, 1.1f * w, time, p.getId(), open);
OpticDraw.eyeBurst(vc, m, a, look, shoulder ? SHOULDER_BURST : 1f,
open, time, p.getId());
}
}
}
if (!spent) {
// The impact is pulled back along the view by half the beam length, capped at 0.8: a 1-block beam
// moves it back 0.5, and a 10-block beam 0.8. It is drawn in both passes.
Vector3f back = new Vector3f(look).mul(
Math.min(0.8f, new Vector3f(b).sub(a).length() * 0.5f));
OpticDraw.impact(vc, dk, m, new Vector3f(b).sub(back),
open * (wild ? 1.15f * swell : swell), time, p.getId());
}
}

private static void drawShots(VertexConsumer vc, VertexConsumer dk,
Matrix4f m, Minecraft mc, Vec3 cam, long now, float partial) {
float t = now + partial;
for (Bolt b : BOLTS) {
Entity shooter = mc.level.getEntity(b.shooter);
boolean self = shooter instanceof Player sp && firstPersonSelf(sp);
boolean shoulder = shooter instanceof Player sp && shoulderSelf(sp);
OpticDraw.spread = self ? 0.28f : 0.45f;
float age = t - b.born;
// Other viewers see a muzzle flash at the shooter's mouth for the first `muzzleTicks(power)`
// ticks.
if (!self && age < OpticDraw.muzzleTicks(b.power)
&& shooter instanceof Player sp)
OpticDraw.muzzle(vc, dk, m, rel(OpticBlast.mouth(sp, partial), cam),
new Vector3f((float) b.dir.x, (float) b.dir.y, (float) b.dir.z),
age, b.power, b.id, shoulder ? SHOULDER_NEAR : 1f);
float head = b.head(t);
float tail = Math.min(head, b.length);
float alpha = 1f;
// After a hit the tail pours into the hit point at bolt speed, or fades over 3 ticks, whichever
// leaves more. For example, speed 2, tail 4 and 1 tick since the hit give pour 0.5. A fizzled bolt
// also fades its alpha over 4 ticks.
if (b.stop >= 0) {
float since = Math.max(0f, t - b.stopped);
float pour = 1f - since * b.speed / Math.max(0.5f, tail);
tail *= Math.max(pour, 1f - OpticDraw.smooth(since / 3f));
alpha = b.fizzled ? 1f - OpticDraw.smooth(since / 4f) : 1f;
}
Vec3 hw = b.from.add(b.dir.scale(head));
Vector3f h = rel(hw, cam);
// In first person, the tail keeps 1.5 blocks behind the head. The bolt fades in as its head moves
// from 1.5 to 5.5 blocks away from the camera.
if (self) {
tail = Math.min(tail, head - 1.5f);
alpha *= OpticDraw.smooth((h.length() - 1.5f) / 4f);
}
if (vc != null && tail > 0.05f && alpha > 0.002f)
OpticDraw.shot(vc, m, h,
new Vector3f((float) b.dir.x, (float) b.dir.y, (float) b.dir.z),
tail, b.power, t, b.id, alpha);
}
OpticDraw.spread = 0.45f;
for (Boom b : BOOMS) {
float age = t - b.born();
Vector3f p = rel(b.at(), cam);
// A negative power is a fizzle: it draws only a puff, in the glow pass, growing over 6 ticks.
if (b.power() < 0) {
if (vc != null) OpticDraw.puff(vc, m, p, 0f, age / 6f);
continue;
}
OpticDraw.boom(vc, dk, m, p,
new Vector3f((float) b.dir().x, (float) b.dir().y,
(float) b.dir().z),
b.power(), age, b.id());
}
}

static void overlay(GuiGraphics g,
DeltaTracker delta) {
Minecraft mc = Minecraft.getInstance();
Player p = mc.player;
// Drawn only while the camera is the local player.
if (p == null || mc.level == null
|| mc.getCameraEntity() != p) return;
float partial = delta.getGameTimeDeltaPartialTick(false);
long now = mc.level.getGameTime();
float time = now + partial;
int w = g.guiWidth();
int h = g.guiHeight();
float fa = time - flashAt;
// The flash fades linearly over 2 ticks: at 1 tick it is half the stored strength.
float flash = (fa >= 0 && fa < 2f) ? flashStrength * (1f - fa / 2f) : 0f;
St s = STATE.get(p.getId());
Ended e = s == null ? ENDED.get(p.getId()) : null;
float edge = 0f;
if (s != null || e != null) {
int phase = s != null ? s.phase() : e.phase();
float age = s != null ? time - s.since() : e.ran();
// An ended phase keeps its recorded flags and run time and fades the edge over 11 ticks.
float fade = s != null ? 1f
: 1f - OpticDraw.smooth((now - e.at() + partial) / 11f);
float f = switch (phase) {
case 1 -> 0.12f + 0.25f
* net.minecraft.util.Mth.clamp(age / 12f, 0f, 1f);
case 2 -> ((s != null ? s.flags() : e.flags()) & 1) != 0
? 0.42f + 0.12f * net.minecraft.util.Mth.sin(time * 2.9f)
: 0.32f + 0.06f * net.minecraft.util.Mth.sin(time * 1.7f);
case 3 -> 0.12f + 0.3f
* OpticBlast.charge(age + CHARGE_FADE);
case 4 -> 0.35f * flicker(p, partial);
default -> 0f;
};
edge = fade * f;
}
if (edge <= 0.004f && flash <= 0.004f) return;
RenderSystem.enableBlend();
RenderSystem.defaultBlendFunc();
RenderSystem.disableDepthTest();
try {
if (edge > 0.004f) {
// The band height is 4.5% of the screen height with a minimum of 4 pixels: 480 pixels gives 22.
int band = Math.max(4, Math.round(h * 0.045f));
// The edge strength becomes the alpha byte, and the gradient fades to the same red with zero alpha
// toward the screen centre.
int c = ((int) (net.minecraft.util.Mth.clamp(edge, 0f, 1f)
* 255f) << 24) | 0xE8102A;
g.fillGradient(0, 0, w, band, c, 0xE8102A);
g.fillGradient(0, h - band, w, h, 0xE8102A, c);
}
if (flash > 0.004f) {
g.fill(0, 0, w, h,
((int) (net.minecraft.util.Mth.clamp(flash, 0f, 1f)
* 255f) << 24) | 0xFFF4F0);
}
} finally {
// Blend and depth state are restored even if a fill throws.
RenderSystem.defaultBlendFunc();
RenderSystem.disableBlend();
RenderSystem.enableDepthTest();
}
}
}
