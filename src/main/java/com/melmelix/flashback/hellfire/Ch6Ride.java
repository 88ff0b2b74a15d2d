/*
 * Scripts each ride sequence as a tick-by-tick bike path plus a list of camera shots. Each
 * sequence method drives a Track through chained moves, and every move appends one Frame per tick
 * while step() eases heading, pitch and wall blend. The finished trail becomes Seq.bike. Tick
 * indices read back from lastIndex() then place named marks and the t0/t1 bounds of shots, so
 * shots are built only after bike is set, and each shot starts where the previous one ends.
 * Seq.view() later turns a tick into a camera position and look-at point by interpolating the
 * sampled keys of the shot covering that tick.
 */
package com.melmelix.flashback.hellfire;

import com.melmelix.flashback.hellfire.story.ch6.Ch6Plan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Ch6Ride {
    private Ch6Ride() {}

    /**
     * FACE is used as the z of the face the bike rides, one unit past Ch6Plan.TWR[3]; UP_Z and
     * DOWN_Z keep the bike 0.55 and 0.20 beyond it while climbing and descending.
     */
    public static final double FACE = Ch6Plan.TWR[3] + 1.000;
    public static final double UP_Z = FACE + 0.55;
    public static final double DOWN_Z = FACE + 0.20;

    /**
     * Every ground-level move uses y=G; the climb ends just below RY and the descent starts at RY;
     * the bridge jump lands at y=61, the same value as WY, which the water shots sit above.
     */
    public static final double TX = 150.5;
    public static final double G = 64.000;
    public static final double RY = 214.000;
    public static final double WY = 61.000;

    /**
     * Maps any angle into [-180,180): 270 becomes -90, -190 becomes 170 and exactly 180 becomes
     * -180, so a difference passed through it is the shorter way round.
     */
    static float wrap(float a){a%=360f;return a>=180f?a-360f:a<-180f?a+360f:a;}
    /**
     * Clamps u to [0,1], then shapes it by curve k: IN gives u², OUT gives 1-(1-u)², SMOOTH gives
     * u²(3-2u), and any other k is linear; at u=0.5 these give 0.25, 0.75, 0.5 and 0.5.
     */
    static double ease(double u,int k){
        u=Math.max(0,Math.min(1,u));if(k==1)return u*u;if(k==2)return 1-(1-u)*(1-u);if(k==3)return u*u*(3-2*u);return u;
    }

    /**
     * Number of ticks that seen() trails behind the real bike.
     */
    public static final int LAG = 3;
    /**
     * Added to the bike's y to form the origin of follow shots in view().
     */
    public static final double RIDER_Y = 0.31;
    /**
     * Added to the y of every follow-shot offset before it is stored as a key.
     */
    public static final double FOLLOW_LIFT = 0.6200000000000001;

    // bike modes
    public static final int GROUND=0,AIR=1,WALL=2,DOWN=3;
    // ease curves
    static final int LIN=0,IN=1,OUT=2,SMOOTH=3;

    /**
     * Builds a bike path one tick at a time. cur is the live, mutable state and trail receives a
     * copy after every step, so trail index i is the frame for tick i and index 0 is the start
     * pose. Builders return this so moves chain, and each move starts from where cur was left.
     */
    static final class Track {
        final List<Frame> trail=new ArrayList<>();
        final Frame cur=new Frame();
        /**
         * Pitch offset used only in the ground branch of step(); it stays in force until lift() is
         * called again, so sequences reset it with lift(0f) after a wheelie.
         */
        float lift;
        /**
         * The start frame is stored with mode GROUND and with zero pitch and wall.
         */
        Track(double x,double y,double z,float yaw){cur.x=x;cur.y=y;cur.z=z;cur.yaw=yaw;trail.add(cur.copy());}
        /**
         * Equals the number of ticks stepped so far, so callers read it as the tick at which the
         * last move ended.
         */
        int lastIndex(){return trail.size()-1;}
        Track mode(int m){cur.mode=m;return this;}
        Track lift(float pitch){lift=pitch;return this;}

        /**
         * Advances one tick to (nx,ny,nz). A non-NaN yawTo is taken outright, since its 360° limit
         * cannot bind after wrap. Otherwise, when turn is set and the bike moves more than 0.05
         * horizontally in GROUND or AIR, the heading points along the motion and changes by at
         * most 16° per tick.
         */
        private void step(double nx,double ny,double nz,float yawTo,boolean turn){
            double dx=nx-cur.x,dy=ny-cur.y,dz=nz-cur.z,dh=Math.sqrt(dx*dx+dz*dz);
            float wantYaw=cur.yaw;
            if(!Float.isNaN(yawTo))wantYaw=yawTo;
            else if(turn&&dh>0.05&&cur.mode<=AIR)wantYaw=(float)Math.toDegrees(Math.atan2(-dx,dz));
            float turnamt=wrap(wantYaw-cur.yaw),lim=Float.isNaN(yawTo)?16f:360f;
            cur.yaw=wrap(cur.yaw+Math.max(-lim,Math.min(lim,turnamt)));

            // Target pitch by mode: 90 heading down the face, 0 on the wall, and in the air the
            // travel slope with horizontal distance floored at 0.3, held within [-50,60]. On the
            // ground it is the slope plus lift. Climbing gives a negative pitch: dy=0.5 over
            // dh=0.5 asks for -45.
            float wantPitch;
            if(cur.mode==DOWN)wantPitch=90f;
            else if(cur.mode==WALL)wantPitch=0f;
            else if(cur.mode==AIR)wantPitch=(float)Math.max(-50,Math.min(60,-Math.toDegrees(Math.atan2(dy,Math.max(0.3,dh)))));
            else{wantPitch=dh>0.05?(float)-Math.toDegrees(Math.atan2(dy,dh)):0f;wantPitch+=lift;}
            // Pitch closes at most 13° per tick in DOWN and 9° otherwise, so going from 0 to 90
            // takes seven ticks.
            float pl=(cur.mode==DOWN)?13f:9f;
            cur.pitch+=Math.max(-pl,Math.min(pl,wantPitch-cur.pitch));
            // wall moves toward 1 on the wall and toward 0 elsewhere by at most 0.25 per tick, so
            // it reaches its target four ticks after a mode change.
            float wantWall=cur.mode==WALL?1f:0f;
            cur.wall+=Math.max(-0.25f,Math.min(0.25f,wantWall-cur.wall));
            // Storing a copy keeps recorded frames unaffected by later changes to cur.
            cur.x=nx;cur.y=ny;cur.z=nz;trail.add(cur.copy());
        }

        /**
         * Adds n stationary ticks, and n ≤ 0 adds none. Yaw stays put while pitch and wall keep
         * settling toward their targets.
         */
        Track hold(int n){for(int i=0;i<n;i++)step(cur.x,cur.y,cur.z,Float.NaN,false);return this;}
        /**
         * Turns in place over n ticks along a smoothstep, taking the short way through wrap; from
         * 270 to 0 the delta is +90. Because yawTo is given, each tick lands exactly on the curve.
         */
        Track turn(float yaw,int n){
            float y0=cur.yaw,d=wrap(yaw-y0);
            for(int i=1;i<=n;i++)step(cur.x,cur.y,cur.z,y0+d*(float)ease((double)i/n,3),false);
            return this;
        }
        /**
         * Moves in a straight line to the target over n ticks, spacing points by the chosen ease
         * curve. With turn set, the heading follows the motion, capped at 16° per tick.
         */
        Track go(double tx,double ty,double tz,int n,int ease){
            double x0=cur.x,y0=cur.y,z0=cur.z;
            for(int i=1;i<=n;i++){
                double u=ease((double)i/n,ease);
                step(x0+(tx-x0)*u,y0+(ty-y0)*u,z0+(tz-z0)*u,Float.NaN,true);
            }
            return this;
        }
        /**
         * Slides horizontally to (tx,tz) with OUT easing while y is kept. The heading swings to
         * yawEnd on a smoothstep regardless of travel direction, which produces a sideways stop.
         */
        Track skid(double tx,double tz,int n,float yawEnd){
            double x0=cur.x,z0=cur.z;float y0=cur.yaw,d=wrap(yawEnd-y0);
            for(int i=1;i<=n;i++)
                step(x0+(tx-x0)*ease((double)i/n,2),cur.y,z0+(tz-z0)*ease((double)i/n,2),
                     y0+d*(float)ease((double)i/n,3),false);
            return this;
        }
        // Jump of height h: pre ticks reach u0, slow ticks creep to u1, post ticks finish
        Track arc(double tx,double ty,double tz,double h,
                  int pre,double u0,int slow,double u1,int post){
            // Forces AIR for the whole jump, so pitch follows the flight slope; callers switch
            // back with mode(0) or mode(DOWN) afterwards.
            double x0=cur.x,y0=cur.y,z0=cur.z;int n=pre+slow+post;cur.mode=AIR;
            for(int i=1;i<=n;i++){
                // Progress is piecewise linear. pre=8, u0=0.32, slow=44, u1=0.64, post=8 gives
                // u=0.32 at tick 8, 0.64 at tick 52 and 1 at tick 60. With slow ≤ 0, progress is
                // uniform i/n and the other split values are ignored.
                double u=slow<=0?(double)i/n:i<=pre?u0*i/pre
                        :i<=pre+slow?u0+(u1-u0)*(i-pre)/slow
                        :u1+(1-u1)*(i-pre-slow)/post;
                // The 4u(1-u) term is a parabola that peaks at h when u=0.5 and is zero at both
                // ends, so the jump still ends exactly on the target.
                step(x0+(tx-x0)*u,y0+(ty-y0)*u+h*4*u*(1-u),z0+(tz-z0)*u,Float.NaN,true);
            }
            return this;
        }
        /**
         * Array snapshot of the trail, assigned to Seq.bike once the path is complete.
         */
        Frame[] frames(){return trail.toArray(new Frame[0]);}
    }

    // ================================================================
    //  Confrontation
    // ================================================================

    public static final double[] CONFRONT_START={-146.0,G,0.5};
    public static final double[] CONFRONT_STOP={-128.0,G,1.2};
    /**
     * Fixed point that several confront() shots aim near.
     */
    public static final double[] ABIGOR_AT={-104.0,70.5,0.5};

    /**
     * Ticks: approach to 9 (gust), skid to 24 (stop), hold to 236, turn back to 270 plus hold to
     * 256 (launch), then over=285, wheel=315, pass=329, ending at tick 355. The path ends at
     * (0,G,0.5), where chase() starts.
     */
    public static Seq confront(){
        Seq q=new Seq("confront");
        Track tr=new Track(CONFRONT_START[0],G,CONFRONT_START[2],270f);

        tr.go(-135.0,G,0.5,9,LIN);q.marks.put("gust",tr.lastIndex());
        tr.skid(CONFRONT_STOP[0],CONFRONT_STOP[2],15,304f);
        int stop=tr.lastIndex();q.marks.put("stop",stop);
        // Pads the stop so the turn always begins at tick 236, which requires stop ≤ 236.
        tr.hold(236-stop);
        tr.turn(270f,12).hold(8);
        int rev=tr.lastIndex();q.marks.put("rev",240);

        // Adds 26° of nose-up during the IN-eased pull away; the next move clears it.
        tr.lift(-26f).go(-121.0,G,0.5,9,IN);q.marks.put("launch",rev);
        tr.lift(0f).go(-96.0,G,0.5,20,LIN);
        int over=tr.lastIndex();
        tr.go(-54.0,G,0.5,30,LIN);
        int wheel=tr.lastIndex();
        tr.go(-34.0,G,0.5,14,LIN);
        int pass=tr.lastIndex();
        tr.go(-4.0,G,0.5,22,LIN);
        tr.go(0.0,G,0.5,4,OUT);
        q.bike=tr.frames();

        // The head and mid points of the stop frame anchor the static shots around the standing
        // rider.
        Frame at=q.at(stop);double[] head=at.head(),mid=at.mid();

        q.pan("wind_hits",0,24,v(-124.6,G+0.45,3.4),v(-124.6,G+0.45,3.4),0.2);

        q.drift("profile",24,60,
            rel(at,mid,0.6,5.4,-0.55),rel(at,mid,0.2,5.0,-0.50),mid,mid);
        q.marks.put("form",60);
        q.drift("skull",60,100,
            rel(at,head,1.90,0.90,0.05),rel(at,head,1.30,0.55,0.0),head,head);
        q.marks.put("taunt1",104);
        q.drift("wind_takes_shape",100,150,
            v(-113.5,G+0.35,2.8),v(-111.5,G+0.35,2.4),
            add(ABIGOR_AT,0,0.6,0),add(ABIGOR_AT,0,1.0,0)).roll(-14f);
        q.marks.put("taunt2",156);
        // heading from the rider's head towards Abigor
        Frame to=new Frame();to.yaw=(float)Math.toDegrees(
                Math.atan2(-(ABIGOR_AT[0]-head[0]),ABIGOR_AT[2]-head[2]));
        // A negative ahead places the camera 2.5 behind the head on that line, so the shot looks
        // past the rider toward the fixed point.
        q.drift("over_shoulder",150,200,
            rel(to,head,-2.5,0.75,0.30),rel(to,head,-2.0,0.65,0.25),
            add(ABIGOR_AT,0,-1.20,0),add(ABIGOR_AT,0,-1.20,0));
        q.marks.put("flee",200);
        q.drift("cruiser",200,236,v(-144.4,G+0.45,3.3),v(-143.8,G+0.45,3.2),
            v(-158.0,G+0.9,0.6),v(-151.0,G+0.9,1.4));
        // Spans ticks 236 to 261. The camera is offset from the stop frame and aims at the head as
        // seen LAG ticks late, rolled 9°.
        q.world("revs",236,over-24,t->cat(rel(at,mid,3.5,-1.7,-0.75),q.seen(t).head())).roll(9f);
        q.drift("birds_eye",over-24,over+6,
            v(-120.0,G+34,0.5),v(-102.0,G+30,0.5),
            v(-116.0,G,0.5),v(-96.0,G,0.5));
        // With over=285 and wheel=315, u runs 0→1 over ticks 291..315. The world-axis offset
        // therefore slides from (6.2,0,1.0) to (3.8,-0.2,-0.5); Math.max guards an empty range.
        q.follow("head_on",over+6,wheel,t->{
            double u=(double)(t-over-6)/Math.max(1,wheel-over-6);
            return v(6.2-2.4*u,0.0-0.2*u,1.0-1.5*u);
        });
        q.follow("wheel",wheel,pass,t->v(-1.6,-0.5,2.5));
        q.pan("goes_by",pass,q.length()-1,v(-15.0,G+0.6,4.8),v(-15.0,G+0.6,4.8),0);
        return q;
    }

    // ================================================================
    //  The Climb
    // ================================================================

    public static final double[] CLIMB_START={104.0,G,0.5};
    public static final double[] ROOF_END={TX,RY,-55.0};

    /**
     * Ticks: road run to 52, hit at 58 with a 30° wheelie into the face, WALL climb through 72,
     * 90, 120, 156 and 182 to 197 (leap, one below RY), a 60-tick arc to 257 (land), then skid and
     * hold to 297. step() never turns in WALL, so the heading held on arrival persists up the
     * face.
     */
    public static Seq climb(){
        Seq q=new Seq("climb");
        Track tr=new Track(CLIMB_START[0],G,CLIMB_START[2],270f);

        tr.go(143.0,G,0.5,28,LIN);
        tr.go(TX,G,-7.0,8,LIN)
         .go(TX,G,-30.0,16,LIN);
        tr.lastIndex();
        tr.lift(-30f).go(TX,G,UP_Z,6,LIN);
        int hit=tr.lastIndex();q.marks.put("hit",hit);

        // WALL sets the pitch target to 0 and starts the wall blend; each later go() only raises
        // y.
        tr.lift(0f).mode(WALL).go(TX,G+16,UP_Z,14,LIN);
        int wheel=tr.lastIndex();
        tr.go(TX,G+36,UP_Z,18,LIN);
        int side=tr.lastIndex();
        tr.go(TX,G+68,UP_Z,30,LIN);
        int far=tr.lastIndex();
        tr.go(TX,G+104,UP_Z,36,LIN);
        int top=tr.lastIndex();
        tr.go(TX,G+130,UP_Z,26,LIN);
        int under=tr.lastIndex();
        tr.go(TX,RY-1,UP_Z,15,LIN);
        int leap=tr.lastIndex();q.marks.put("leap",leap);

        // Rises 1 to RY plus a 7.5 bump. Progress reaches 0.32 after 8 ticks and 0.64 after 52, so
        // most of the 60 ticks are spent near the apex.
        tr.arc(TX,RY,-48.0,7.5,8,0.32,44,0.64,8);
        int land=tr.lastIndex();q.marks.put("apex",leap+30);q.marks.put("land",land);
        // mode(0) returns to GROUND before skidding to ROOF_END and swinging to face 252°.
        tr.mode(0).skid(ROOF_END[0],ROOF_END[2],18,252f).hold(22);
        q.bike=tr.frames();

        // World-axis offset whose x grows 0.02 per tick, so the camera closes from -5.2 to -4.6
        // over 30 ticks.
        q.follow("chase_cam",0,30,t->v(-5.2+t*0.02,0.5,1.2));
        q.marks.put("cops",30);
        q.drift("cruiser_stops",30,52,
            v(125.0,G+17,5.0),v(124.0,G+15,4.0),
            v(121.0,G,0.5),v(121.0,G,0.5));
        q.pan("takes_the_glass",52,wheel,
            v(TX+10,G+0.7,-29.0),v(TX+9.5,G+0.9,-29.5),1.4).roll(-10f);
        q.follow("wheel_on_glass",wheel,side,t->v(2.6,-1.3,1.3));
        // The camera keeps fixed x and z but tracks the lagged bike height plus 2.5, aiming at its
        // mid point.
        q.world("alongside",side,far,t->{
            Frame b=q.seen(t);
            return cat(v(163.5,b.y+2.5,-32.5),b.mid());
        });
        q.drift("thread_of_fire",far,top,
            v(100.5,G+5,7.0),v(102.0,G+7,6.0),
            v(TX,G+66,FACE),v(TX,G+80,FACE));
        q.pan("down_the_face",top,under,v(TX+0.7,RY+3,FACE+2.6),v(TX+0.7,RY+2,FACE+2.4),0);
        q.world("to_the_storm",under,leap,t->{
            Frame b=q.seen(t);
            return cat(v(152.4,b.y-7.0,FACE+1.5),add(b.head(),0,2.0,0));
        }).roll(12f);
        q.pan("over_the_top",leap,land,v(TX+9.0,RY+0.8,-54.0),v(TX+8.0,RY+0.8,-53.0),0);
        q.pan("landing",land,q.length()-1,v(142.0,RY+0.55,-54.5),v(142.6,RY+0.6,-55.0),0);
        return q;
    }

    // ================================================================
    //  The Descent
    // ================================================================

    public static final double[] DESCENT_START={TX,RY,-66.0};
    public static final double[] CRATER={TX,G,-25.0};
    public static final double[] HOOK_AT={TX,199.0,FACE-0.40};

    /**
     * Ticks: hold to 44 (go), roll to the edge by 66, a 42-tick arc to 108 (whip), two DOWN moves
     * onto DOWN_Z by 124 (on), drops through 150, 164 and 182 to 200 (off), a 14-tick arc to the
     * crater at 214 (impact), and a hold to 310. The path ends at CRATER, where breakout() starts.
     */
    public static Seq descent(){
        Seq q=new Seq("descent");
        Track tr=new Track(DESCENT_START[0],RY,DESCENT_START[2],0f);

        tr.hold(44);q.marks.put("rev",12);q.marks.put("go",44);
        tr.lift(-14f).go(TX,RY,FACE-0.30,22,IN);
        int edge=tr.lastIndex();q.marks.put("edge",edge);

        tr.lift(0f).arc(TX,RY-5,-25.5,3.0,6,0.36,30,0.62,6);
        int whip=tr.lastIndex();q.marks.put("chain",edge+14);q.marks.put("whip",whip);

        // DOWN targets pitch 90 and keeps yaw fixed; IN then OUT easing speeds into the drop and
        // settles onto the face.
        tr.mode(DOWN).go(TX,RY-15,-30.5,8,IN)
                     .go(TX,RY-26,DOWN_Z,8,OUT);
        int on=tr.lastIndex();q.marks.put("on",on);
        tr.go(TX,RY-62,DOWN_Z,26,LIN);
        int skull=tr.lastIndex();
        tr.go(TX,RY-84,DOWN_Z,14,LIN);
        int crowd=tr.lastIndex();
        tr.go(TX,RY-111,DOWN_Z,18,LIN);
        int above=tr.lastIndex();
        tr.go(TX,RY-138,DOWN_Z,18,LIN);
        int off=tr.lastIndex();q.marks.put("off",off);

        // With slow=0 the drop is uniform over 14 ticks and sets AIR; mode(0) afterwards grounds
        // the bike.
        tr.arc(CRATER[0],G,CRATER[2],2.0,0,0,0,0,14);
        int hit=tr.lastIndex();q.marks.put("impact",hit);
        tr.mode(0).hold(96);
        q.marks.put("word",hit+52);
        q.marks.put("answer",hit+78);
        q.bike=tr.frames();
        // Frame two ticks after impact, used to place the final crater shot around the head.
        Frame cr=q.at(hit+2);

        Frame r0=q.at(0);
        q.drift("engine",0,40,
            rel(r0,r0.head(),5.6,1.5,-1.20),rel(r0,r0.head(),4.4,1.2,-1.15),r0.head(),r0.head());
        q.drift("long_way_down",40,edge,
            v(146.4,RY+3.2,FACE+1.2),v(TX-3.7,RY+2.6,FACE+1.6),
            v(150.0,G,-17.0),v(150.0,G,-19.0));
        q.pan("off_the_roof",edge,whip,v(TX+16.0,RY+1.6,-29.0),v(TX+15.0,RY-1,-28.0),0);
        q.world("chain_whip",whip,on,t->{
            Frame b=q.seen(t);
            return cat(v(154.7,b.y-1.0,-21.5),b.mid());
        });
        q.world("plunge",on,skull,t->{
            Frame b=q.seen(t);
            // u runs 0→1 across the shot, raising the camera from 14 to 8 below the lagged bike.
            double u=(double)(t-on)/Math.max(1,skull-on);
            return cat(v(152.5,b.y-14.0+6.0*u,FACE+2.2),b.head());
        }).roll(-16f);
        q.world("burning_skull",skull,crowd,t->{
            Frame b=q.seen(t);double[] h=b.head();
            return cat(add(h,1.5,-2.5,1.7),h);
        });
        q.marks.put("crowd",crowd);
        q.drift("they_look_up",crowd,above,
            v(TX-9.0,G+0.5,-9.5),v(TX-8.6,G+0.5,-10.2),
            v(TX,RY-116,FACE),v(TX,RY-124,FACE));
        q.world("plaza_coming_up",above,off,t->{
            Frame b=q.seen(t);
            return cat(v(151.4,b.y+9.0,FACE+2.6),v(TX,b.y-22.0,FACE+1.6));
        }).roll(14f);
        q.drift("impact",off,hit+6,
            v(TX,G+2.2,-3.0),v(TX,G+2.0,-4.0),
            v(TX,G+5,-30.0),v(TX,G+2.5,-27.0));
        q.drift("smoke",hit+6,hit+44,
            v(142.4,G+1.1,-16.5),v(143.4,G+1.1,-17.5),
            v(TX,G+1.2,-25.0),v(TX,G+1.2,-25.0)).roll(-8f);
        q.drift("crater",hit+44,q.length()-1,rel(cr,cr.head(),5.2,3.6,-1.35),
                rel(cr,cr.head(),3.6,2.4,-1.30),cr.head(),cr.head());
        return q;
    }


    // ================================================================
    //  The Bridge
    // ================================================================

    public static final double[] BRIDGE_START={100.5,G,96.0};
    public static final double BLOCK_Z=140.0;

    /**
     * Ticks: block at 22, smash at 30, crane 40, ramp 55, leap 70 after rising 9.5, a 68-tick arc
     * to 138 (splash), 157 (away), ending at 257.
     */
    public static Seq bridge(){
        Seq q=new Seq("bridge");
        double bx=BRIDGE_START[0];
        Track tr=new Track(bx,G,BRIDGE_START[2],0f);

        tr.go(bx,G,BLOCK_Z-12,22,LIN);
        int block=tr.lastIndex();
        tr.go(bx,G,BLOCK_Z,8,LIN);q.marks.put("smash",tr.lastIndex());
        tr.go(bx,G,154,10,LIN);
        int crane=tr.lastIndex();
        tr.go(bx,G,175,15,LIN);
        int ramp=tr.lastIndex();
        tr.go(bx,G+9.5,199.6,15,LIN);
        int leap=tr.lastIndex();q.marks.put("leap",leap);

        // Arc from y=G+9.5 down to 61 with an 11-unit bump, shifting 23.5 in x.
        tr.arc(bx+23.5,61.0,228.0,11.0,8,0.30,50,0.64,10);
        int splash=tr.lastIndex();q.marks.put("apex",leap+30);q.marks.put("splash",splash);
        tr.mode(0).go(150.0,61.0,235.0,19,LIN);
        int away=tr.lastIndex();
        tr.go(284.0,61.0,240.0,100,LIN);
        q.marks.put("word",away+14);
        q.marks.put("fade",away+24);
        q.bike=tr.frames();

        // World-axis offset that moves with the tick, drifting -0.02 in x and -0.06 in z per tick.
        q.follow("wall_of_fire",0,block,t->v(3.6-t*0.02,-0.25,1.8-t*0.06));
        q.pan("roadblock",block,crane,v(bx+2.9,G+0.55,147.5),v(bx+2.9,G+0.55,147.5),0).roll(8f);
        q.pan("the_bridge_is_up",crane,ramp,v(bx+16.5,G+13,166.0),v(bx+14.5,G+10,174.0),0);
        q.pan("up_the_leaf",ramp,leap,v(bx+1.3,G+9.7,198.4),v(bx+1.3,G+9.7,198.4),0.2);
        q.pan("the_leap",leap,leap+46,v(bx+20.5,G+0.6,203.5),v(bx+20.0,G+0.6,205.0),0);
        q.pan("down_to_the_water",leap+46,splash,v(bx+33.5,WY+0.8,221.5),v(bx+33.1,WY+0.8,222.0),0.3);
        q.pan("on_the_water",splash,away,v(bx+31.5,WY+0.7,233.4),v(bx+31.5,WY+0.7,233.4),0.2);
        q.pan("into_the_dark",away,q.length()-1,v(bx+40.5,WY+1.6,238.6),v(bx+38.5,WY+10,239.2),0);
        return q;
    }

    // ================================================================
    //  The Chase
    // ================================================================

    public static final double[] TWISTER_AT={78.0,G,0.5};

    /**
     * Ticks: swerve at 32, above at 72, twist at 85, wheelie to 96, skull at 109 (flee), ending at
     * 133 on CLIMB_START, where climb() begins.
     */
    public static Seq chase(){
        Seq q=new Seq("chase");
        Track tr=new Track(0.0,G,0.5,270f);

        q.marks.put("blade1",2);
        tr.go(14.0,G,0.5,17,LIN).go(26.0,G,4.5,15,LIN);
        int swerve=tr.lastIndex();
        tr.go(40.0,G,4.5,17,LIN);
        q.marks.put("blade2",tr.lastIndex()-6);
        tr.go(44.0,G,4.5,6,LIN)
         .go(56.0,G,-3.5,17,LIN);
        int above=tr.lastIndex();
        tr.go(66.0,G,-3.5,13,LIN);
        int twist=tr.lastIndex();q.marks.put("twister",above-12);
        // Adds 20° of nose-up for the 11-tick run past the twister; the next move clears it.
        tr.lift(-20f).go(75.0,G,-4.6,11,LIN);
        tr.lift(0f).go(85.0,G,0.5,13,LIN);
        int skull=tr.lastIndex();q.marks.put("flee",skull);
        tr.go(CLIMB_START[0],G,CLIMB_START[2],24,LIN);
        q.bike=tr.frames();

        q.follow("after_him",0,swerve-5,t->v(-5.8+t*0.015,1.5,0.9));
        q.pan("the_blade",swerve-5,above-11,
            v(41.0,G+0.55,-2.4),v(41.6,G+0.6,-2.6),0.2).roll(8f);
        q.drift("across_the_lanes",above-11,twist,
            v(47.0,G+21,-1.0),v(60.0,G+18,-2.0),v(52.0,G,1.0),v(68.0,G,-3.0));
        q.pan("round_the_twister",twist,skull,
            v(82.0,G+0.6,-5.0),v(82.6,G+0.7,-4.6),0.6).roll(-10f);
        q.follow("dead_end",skull,q.length()-1,t->v(5.4-(t-skull)*0.04,0.25,-1.5));
        return q;
    }


    // ================================================================
    //  Breakout
    // ================================================================

    public static Seq breakout(){
        // Starts at CRATER. Ticks: hold to 22 (go), wheelie and run to 39 (shoulder), 45 (main),
        // corner at 75, avenue at 90, ending at 148 on BRIDGE_START, where bridge() begins.
        Seq q=new Seq("breakout");
        double bx=BRIDGE_START[0];

        Track tr=new Track(CRATER[0],G,CRATER[2],0f);
        tr.hold(22);q.marks.put("go",22);
        tr.lift(-22f).go(CRATER[0],G,-14.0,10,IN).lift(0f).go(CRATER[0],G,-6.0,7,LIN);
        int through=tr.lastIndex();q.marks.put("shoulder",through);
        tr.go(146.0,G,0.5,6,LIN);
        int main=tr.lastIndex();q.marks.put("main",main);
        tr.go(112.0,G,0.5,30,LIN);
        int corner=tr.lastIndex();
        tr.go(104.0,G,3.0,7,LIN);
        tr.go(bx,G,12.0,8,LIN);
        int avenue=tr.lastIndex();q.marks.put("avenue",avenue);
        tr.go(bx,G,BRIDGE_START[2],58,LIN);
        q.bike=tr.frames();

        q.drift("their_line",0,28,
            v(150.0,G+1.6,-12.4),v(150.3,G+1.4,-13.8),
            v(CRATER[0],G+1.2,-25.0),v(CRATER[0],G+1.2,-21.0));
        q.pan("through_them",28,main+8,v(157.0,G+0.6,3.6),v(156.6,G+0.7,3.8),0.3).roll(9f);
        q.follow("down_main",main+8,corner-2,t->v(-5.2,0.2,2.3));
        q.drift("the_corner",corner-2,avenue+8,
            v(bx+1.5,G+9,34.0),v(bx+1.0,G+7.5,38.0),
            v(103.0,G+1,3.0),v(bx,G+1,18.0));
        q.follow("the_avenue",avenue+8,q.length()-1,t->v(1.2,1.9,-6.2));
        return q;
    }

    // ================================================================
    //  Reckless
    // ================================================================

    public static Seq reckless(){
        // Ticks: hold to 16 (go), wheelie pull away to 25, corner at 49, onto the avenue by 60,
        // then 86 ticks to tick 146. away is set 12 ticks after the avenue is reached.
        Seq q=new Seq("reckless");
        double bx=BRIDGE_START[0];

        Track tr=new Track(50.5,G,2.0,270f);
        tr.hold(16);q.marks.put("rev",2);q.marks.put("go",16);
        tr.lift(-24f).go(60.0,G,1.0,9,IN).lift(0f);
        tr.go(92.0,G,0.5,24,LIN);
        int corner=tr.lastIndex();
        q.marks.put("siren1",40);
        tr.go(98.5,G,4.0,5,LIN).go(bx,G,12.0,6,LIN);
        int away=tr.lastIndex()+12;
        q.marks.put("siren2",away);
        q.marks.put("fade",away+4);
        tr.go(bx,G,132.0,86,LIN);
        q.bike=tr.frames();

        q.pan("tears_out",0,30,v(58.5,G+0.6,5.0),v(58.0,G+0.6,4.6),0.3).roll(-8f);
        q.follow("reckless",30,corner-4,t->v(5.6-(t-30)*0.04,0.3,1.5));
        q.drift("the_lamps_go",corner-4,away,
            v(91.0,G+20,-5.0),v(95.0,G+16,3.0),
            v(98.0,G,2.0),v(bx,G,20.0));
        q.pan("into_the_night",away,q.length()-1,
            v(103.6,G+0.7,28.0),v(103.6,G+1.1,28.0),0);
        return q;
    }

    // ---------------------------------------------------------------- helpers
    static double[] v(double x,double y,double z){return new double[]{x,y,z};}
    /**
     * Linear blend of the first three components: u=0 gives a and u=1 gives b.
     */
    static double[] mix(double[] a,double[] b,double u){return new double[]{a[0]+(b[0]-a[0])*u,a[1]+(b[1]-a[1])*u,a[2]+(b[2]-a[2])*u};}
    /**
     * Packs a camera position and a look-at point into the six-value form that world keys and
     * view() use.
     */
    static double[] cat(double[] a,double[] b){return new double[]{a[0],a[1],a[2],b[0],b[1],b[2]};}
    /**
     * Returns a new offset point; a is not modified.
     */
    static double[] add(double[] a,double x,double y,double z){return new double[]{a[0]+x,a[1]+y,a[2]+z};}
    /**
     * {@code p} moved along {@code f}'s heading: {@code ahead} along it,
     * {@code right} across it and {@code up} vertically.
     */
    static double[] rel(Frame f,double[] p,double ahead,double right,double up){
        // With heading d=(dx,0,dz), right moves along (-dz,0,dx). For yaw 270 the heading is +x
        // and right is +z.
        double[] d=f.fwd();
        return new double[]{p[0]+d[0]*ahead-d[2]*right,p[1]+up,p[2]+d[2]*ahead+d[0]*right};
    }

    // ================================================================
    //  Structures
    // ================================================================

    public static final class Frame{
        public double x,y,z;
        public float yaw,pitch,wall;public int mode;
        /**
         * Copies every field.
         */
        Frame copy(){Frame f=new Frame();f.x=x;f.y=y;f.z=z;f.yaw=yaw;f.pitch=pitch;f.wall=wall;f.mode=mode;return f;}
        /**
         * Unit heading in the x-z plane: yaw 0 is +z, 90 is -x and 270 is +x. Pitch is not
         * included.
         */
        public double[] fwd(){double a=Math.toRadians(yaw);return new double[]{-Math.sin(a),0,Math.cos(a)};}
        // point on the rider's body; on the wall and heading down the axes are swapped
        public double[] body(double up,double ahead){
            // Offsets produced: head() sits 1.75 up and 0.05 ahead on the ground, 0.95 up and 1.2
            // behind on the wall, and 0.70 up and 1.60 ahead heading down. Only mode selects the
            // mapping, and AIR uses the ground one.
            double[] f=fwd();double dy,dz;
            if(mode==WALL){dy=ahead+0.9;dz=-up+0.55;}
            else if(mode==DOWN){dy=0.45-(ahead-0.30);dz=0.30+(up-0.45);}
            else{dy=up;dz=ahead;}
            return new double[]{x+f[0]*dz,y+dy,z+f[2]*dz};
        }
        public double[] head(){return body(1.75,0.05);}
        public double[] mid(){return body(1.10,-0.2);}
    }

    /**
     * One sequence: bike is the per-tick path with index equal to tick, shots hold camera segments
     * in the order added, and marks maps names to cue ticks in insertion order.
     */
    public static final class Seq{
        public final String name;
        /**
         * Null until the sequence method assigns it; length(), at() and view() need it set.
         */
        public Frame[] bike;
        public final List<Shot> shots=new ArrayList<>();
        public final Map<String,Integer> marks=new LinkedHashMap<>();
        Seq(String name){this.name=name;}
        public int length(){return bike.length;}
        /**
         * Clamps the tick, so negative ticks give the first frame and ticks past the end give the
         * last.
         */
        public Frame at(int tick){return bike[Math.max(0,Math.min(bike.length-1,tick))];}
        /**
         * Returns -1 for a name that was never marked.
         */
        public int m(String mark){Integer t=marks.get(mark);return t==null?-1:t;}
        /**
         * Ranges are half-open [t0,t1), so a tick equal to t1 belongs to the next shot. The first
         * match in list order wins, and null means no shot covers the tick.
         */
        public Shot shot(int tick){
            for(Shot s:shots)if(tick>=s.t0&&tick<s.t1)return s;
            return null;
        }
        /**
         * Returns {camX,camY,camZ,lookX,lookY,lookZ}, or null when no shot covers the tick. It
         * walks keys, summing their trailing deltas until tick-t0 falls in a span. For a drift
         * over 24..60 with keys every 9 ticks, tick 40 lands in the second span at u=7/9.
         */
        public double[] view(int tick){
            Shot s=shot(tick);if(s==null)return null;
            double at=tick-s.t0,before=0,u=0;
            double[] a=s.keys.get(0),b=a;
            for(int i=1;i<s.keys.size();i++){
                double[] k=s.keys.get(i);double d=k[k.length-1];
                // A zero-length span gives u=1, so the later key is used whole.
                if(at<=before+d){a=s.keys.get(i-1);b=k;u=d<=0?1:(at-before)/d;break;}
                // If tick-t0 lies past every key, a and b both end on the last key with u=0.
                before+=d;b=k;a=k;
            }
            double[] out=new double[6];
            // Follow keys are offsets from the current, unlagged bike position raised by RIDER_Y,
            // and the camera looks 0.9 above that origin.
            if(s.follow){
                Frame o=at(tick);double[] origin={o.x,o.y+RIDER_Y,o.z};
                for(int i=0;i<3;i++){
                    out[i]=origin[i]+a[i]+(b[i]-a[i])*u;
                    out[3+i]=origin[i]+(i==1?0.9:0);
                }
            }else for(int i=0;i<6;i++)out[i]=a[i]+(b[i]-a[i])*u;
            return out;
        }
        /**
         * The rider as the cameras see him: {@link #LAG} ticks behind the
         * real bike.
         */
        Frame seen(int tick){return at(tick-LAG);}
        /**
         * Samples v at t0, t0+step and so on below t1, and always at t1. The ticks since the
         * previous sample are appended as the last value, so the first key's delta is 0. world()
         * from 236 to 261 samples every 2 ticks through 260, then 261 with delta 1.
         */
        Shot shot(String name,int t0,int t1,boolean follow,int step,View v){
            Shot s=new Shot(name,t0,t1,follow);
            int prev=t0;
            for(int t=t0;t<t1;t+=step){
                double[] k=v.at(t);double[] key=new double[k.length+1];
                System.arraycopy(k,0,key,0,k.length);key[k.length]=t-prev;s.keys.add(key);prev=t;
            }
            double[] k=v.at(t1);double[] key=new double[k.length+1];
            System.arraycopy(k,0,key,0,k.length);key[k.length]=t1-prev;s.keys.add(key);
            shots.add(s);return s;
        }
        /**
         * Six-value keys sampled every 2 ticks.
         */
        Shot world(String name,int t0,int t1,View v){return shot(name,t0,t1,false,2,v);}
        /**
         * Three-value offset keys sampled every 4 ticks, each raised by FOLLOW_LIFT.
         */
        Shot follow(String name,int t0,int t1,View v){
            return shot(name,t0,t1,true,4,t->{double[] o=v.at(t);return new double[]{o[0],o[1]+FOLLOW_LIFT,o[2]};});
        }
        /**
         * The step is max(2,(t1-t0)/4); for 24..60 that is 9. Both blends are linear in t, so
         * interpolating the samples reproduces the straight move exactly.
         */
        Shot drift(String name,int t0,int t1,double[] cam0,double[] cam1,double[] at0,double[] at1){
            return shot(name,t0,t1,false,Math.max(2,(t1-t0)/4),t->{
                double u=(double)(t-t0)/Math.max(1,t1-t0);
                return cat(mix(cam0,cam1,u),mix(at0,at1,u));
            });
        }
        // world shot aimed at the middle of the rider as seen, raised by lift
        Shot pan(String name,int t0,int t1,double[] cam0,double[] cam1,double lift){
            return world(name,t0,t1,t->{
                // The camera blends across the shot while the aim tracks the lagged rider, so the
                // 2-tick sampling matters here.
                double u=(double)(t-t0)/Math.max(1,t1-t0);double[] m=seen(t).mid();
                return cat(mix(cam0,cam1,u),new double[]{m[0],m[1]+lift,m[2]});
            });
        }
        /**
         * Supplies the raw key values for a tick; shot() appends the delta.
         */
        interface View{double[] at(int tick);}
    }
    /**
     * One camera segment over [t0,t1). follow selects offset keys over world keys, and roll()
     * stores degrees and returns the shot so it can chain after a builder.
     */
    public static final class Shot{
        public final String name;
        public final int t0,t1;
        public final boolean follow;
        public float roll;
        Shot roll(float degrees){roll=degrees;return this;}
        /**
         * Each entry holds the sampled values followed by the ticks since the previous key.
         */
        public final List<double[]> keys=new ArrayList<>();  // {...,deltaTicks}
        Shot(String name,int t0,int t1,boolean follow){this.name=name;this.t0=t0;this.t1=t1;this.follow=follow;}
    }
}
