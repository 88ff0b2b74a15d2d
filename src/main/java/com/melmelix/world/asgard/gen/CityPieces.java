package com.melmelix.world.asgard.gen;

/** The dense district structures: towers, domes, gabled shops and gardens, plus the
 *  city's roads, canal, bridge and landmark pieces. Each is a {@link Piece} built from
 *  clean geometric silhouettes in cream/gold materials.
 *
 * <p>Coordinates are absolute. The {@code static} helpers below carry the per-instance
 * seeded variation (doorway facing, dome usage, gable use, shop front and shopkeeper). */
final class CityPieces {
    private CityPieces(){}

    /** Side of a building that faces (tx,tz): 0 = +x, 1 = -x, 2 = +z, 3 = -z. */
    static int doorToward(int cx, int cz, int tx, int tz) {
        // Ties go to the z sides: when |dx| equals |dz|, including a target at the centre itself,
        // the result is 2 or 3, never 0 or 1.
        int dx = tx - cx, dz = tz - cz;
        if(Math.abs(dx)>Math.abs(dz)) return dx>0?0:1;   // 0 = +x, 1 = -x, 2 = +z, 3 = -z
        return dz>0?2:3;
    }

    /** Per-instance deterministic [0,1) hash for seeded variant selection at world-gen. */
    static double variant(int cx, int cz, int salt) { return Noise.hash(cx, cz, salt); }

    /** True if (dx,dz) lies in the doorway gap on the `door` side. */
    static boolean isDoor(int dx, int dz, int door, int halfWidth) {
        // The gap spans the whole half-space on the door side, so callers must also restrict to
        // the wall shell; only the lateral offset is bounded, by 2*halfWidth+1 blocks.
        return switch(door){
            case 0 -> dx>0 && Math.abs(dz)<=halfWidth;
            case 1 -> dx<0 && Math.abs(dz)<=halfWidth;
            case 2 -> dz>0 && Math.abs(dx)<=halfWidth;
            default -> dz<0 && Math.abs(dx)<=halfWidth;
        };
    }

    /* ── 1. Towers ── */

    /** A cylindrical or square tower: banded, glazed walls, furnished floors reached by a
     *  ladder, and a stepped cone, pyramid or dome roof. */
    static final class Tower extends Piece {
        final int cx,cz,r,base,top,roofH,door;
        final boolean square;
        final int roofStyle;
        final boolean apron;
        final Mat wall,trim,roof;

        /** Cylindrical tower with a cone roof and no apron. */
        Tower(int cx,int cz,int r,int base,int height,int door,Mat wall,Mat trim,Mat roof){
            this(cx,cz,r,base,height,door,wall,trim,roof, false, 0, false);
        }
        /** Full-control ctor: `square` turns the shell into a square tower with its own
         *  pyramidal cap; `roofStyle` picks the fluted cone or the golden dome; `apron`
         *  paves a ring around the base. */
        Tower(int cx,int cz,int r,int base,int height,int door,Mat wall,Mat trim,Mat roof,
              boolean square,int roofStyle,boolean apron){
            // The box height assumes the cone roof, about r*2.6 plus margin; the dome roof with
            // its r+6 finial also fits, since r+7 never exceeds round(r*2.6)+8 for r of zero or
            // more.
            super(30, new Box(cx-r-3,base,cz-r-3,cx+r+3,base+height+(int)Math.round(r*2.6)+8,cz+r+3));
            this.cx=cx; this.cz=cz; this.r=r; this.base=base; this.top=base+height;
            // roofH for a dome is unused by the dome branch in at; for the cone it sets tier
            // count, e.g. r=4 gives round(10.4)+2=12, so 4 tiers of 3 levels.
            this.roofH=roofStyle==ROOF_DOME ? r+2 : (int)Math.round(r*2.6)+2;
            this.door=door; this.wall=wall; this.trim=trim; this.roof=roof;
            this.square=square; this.roofStyle=roofStyle; this.apron=apron;
        }

        private double footprint(int dx,int dz){
            // Square towers use the Chebyshev distance so every ring of equal distance is a square
            // outline rather than a circle.
            return square ? Math.max(Math.abs(dx), Math.abs(dz)) : dist(dx,dz);
        }

        @Override protected Mat at(int x,int y,int z){
            int dx=x-cx, dz=z-cz; double d=footprint(dx,dz);
            // The base course is paving under the whole footprint; the apron extends it two more
            // blocks out, which the box padding of 3 still covers.
            if(y==base) return d<=r+0.5?Mat.PAVING:(apron && d<=r+2.5?Mat.PAVING:null);
            if(y<=top){
                // Outside the shell only the top course juts one block out as a cornice;
                // everything else outside is left to other pieces.
                if(d>r+0.5) return (y==top && d<=r+1.5)?trim:null;
                int level=y-base-1;
                if(d>r-0.5){
                    // The doorway is 3 blocks high (levels 0 to 2) and 3 wide, and overrides the
                    // plinth trim so there is no sill.
                    if(level<3 && isDoor(dx,dz,door,1)) return Mat.AIR; // portal height, no jambs
                    if(level==0 || y==top) return trim;                   // plinth / ring cornice
                    // Fluting wins over floor bands and windows, giving 6 vertical gold ribs on
                    // round towers of radius 3 or more.
                    if(!square && r>=3 && Math.cos(6*angle(dx,dz))>0.86) return Mat.GOLD_FLUTED;
                    // Every second 8-level floor gets a trim band on the outside; level 0 was
                    // already handled above.
                    if(level%16==0) return trim;                          // inhabited-floor bands
                    int f=level%8;
                    // Square towers read flat-faced: windows every third column of a face,
                    // clear of the corner pilasters.
                    boolean window=square
                            ? Math.floorMod(Math.abs(dx)==r?dz:dx,3)==1
                              && Math.abs(Math.abs(dx)-Math.abs(dz))>1
                            : Math.cos(4*angle(dx,dz))>0.75;
                    // Windows sit on levels 2 to 6 of each 8-level storey, leaving the slab level
                    // and the one below it solid.
                    if(f>=2&&f<=6&&window) return Mat.GLASS;              // windows
                    if(square && Math.abs(dx)==r && Math.abs(dz)==r) return trim; // corner pilasters
                    return wall;
                }
                // The ladder column sits just inside the wall opposite the door side's x, and it
                // is checked before the floor slab so the slabs have a hole for it.
                if(dx==ladderX() && dz==0) return door==0?Mat.LADDER_E:Mat.LADDER_W;
                if(level%8==0 && level>0) return wall;                     // floor slab
                // One light hangs in the centre under each slab, on the last level of every
                // storey.
                if(level%8==7 && dx==0 && dz==0) return Mat.LIGHT;
                Mat f=furniture(dx,dz,level,d); return f!=null?f:Mat.AIR;
            }
            int k=y-top;
            if(roofStyle==ROOF_DOME){
                // The dome is a hemisphere centred at the wall top, always measured by true
                // distance even on square towers.
                double big=Math.sqrt(dist(dx,dz)*dist(dx,dz)+(double)k*k);
                if(big<=r+1.3) return roof;
                // Gold shaft + orb finial climbing above the dome.
                if(dx==0 && dz==0 && k<=r+6) return k==r+6?Mat.GOLD_BLOCK:Mat.GOLD_FLUTED;
                return null;
            }
            if(square){
                if(k>roofH) return null;
                // The pyramid shrinks linearly from r+1 at k=0 to zero at k=roofH; the top two
                // courses are gold.
                double rr=(r+1.0)*(1.0-(double)k/roofH);
                if(d<=rr+0.35) return k>=roofH-1?Mat.GOLD_BLOCK:roof;
                return null;
            }
            // Golden pinnacle: stepped tiers with gold collars, then a spire finial.
            int tiers=Math.max(2, roofH/3);
            int tier=k/3;
            if(tier<tiers){
                // Each tier's radius steps down evenly; with r=4 and 4 tiers that is 4.5, 3.375,
                // 2.25, 1.125.
                double rr=(r+0.5)*(1.0-(double)tier/tiers);
                if(rr<0.6) return (dx==0&&dz==0)?Mat.GOLD_FLUTED:null;
                if(d<=rr+0.35){
                    boolean cap=k%3==2;   // collar course of each tier
                    // Only the outer shell of each tier is built; a collar course closes the
                    // interior with roof, the other two courses leave it hollow.
                    if(cap) return d>rr-0.65?Mat.GOLD:roof;
                    return d>rr-0.65?Mat.GOLD_FLUTED:null;
                }
                return null;
            }
            // The 5-block needle starts directly above the last tier and ends in a gold block.
            int needle=k-tiers*3;
            if(dx==0&&dz==0&&needle<=4) return needle==4?Mat.GOLD_BLOCK:Mat.GOLD_FLUTED;
            return null;
        }

        // Each upper floor is 8 levels high; its furnishing is picked per floor by hash,
        // with the ladder column kept clear.
        private int ladderX(){ return door==0?-(r-1):r-1; }
        private Mat furniture(int dx,int dz,int level,double d){
            int floor=level/8, k=level%8;
            // Furniture only on upper storeys of towers with radius 4 or more, and only on the
            // three levels above the slab.
            if(floor==0||r<4||k==0||k>3) return null;
            // A 3x3 area around the ladder stays clear so it can be climbed.
            if(Math.abs(dx-ladderX())<=1&&Math.abs(dz)<=1) return null;
            // Seeded per storey, so every block of one storey agrees on the same room type.
            double h=Noise.hash(cx*31L+floor,cz,101);
            int inner=r-2;
            boolean rim=square ? Math.max(Math.abs(dx),Math.abs(dz))==r-1
                    : d>r-1.6&&d<=r-0.5;
            if(h<0.22) return null;                               // ~a fifth of floors are empty
            if(h<0.50){ // sleeping chamber
                if(k!=1) return null;
                if(dx==-1&&dz==-inner) return Mat.BED_HEAD_N;
                if(dx==-1&&dz==-inner+1) return Mat.BED_FOOT_N;
                if(dx==-inner&&dz==1) return Mat.BARREL;
                if(dx==1&&dz==-inner) return Mat.CRAFTING;
                // Red carpet around the centre of the room.
                if(Math.abs(dx)<=1&&Math.abs(dz)<=1&&(dx!=0||dz!=0)) return Mat.RED_CARPET;
            }else if(h<0.70){ // study
                return rim?Mat.BOOKSHELF:(k==1&&dx==0&&dz==1?Mat.CRAFTING:null);
            }else if(h<0.85){ // stores
                // Separate hashes decide whether a rim spot is stocked and, on level 1, whether it
                // is hay.
                if(rim&&k<=2&&Noise.hash3(cx+dx,level,cz+dz,102)<0.55)
                    return (k==1&&Noise.hash3(cx+dx,0,cz+dz,103)<0.3)?Mat.HAY:Mat.BARREL;
            }else{ // feast hall: table with slab seats, lantern on the table
                if(k==1){ if(Math.abs(dz)<=1&&dx==0) return Mat.DARK_PLANKS;
                          if(Math.abs(dz)<=1&&Math.abs(dx)==1) return Mat.ROOF_SLAB; }
                if(k==2&&dx==0&&dz==0) return Mat.LANTERN;
            }
            return null;
        }
    }

    /** Cone roof style for {@link Tower}. */
    static final int ROOF_CONE=0;
    /** Dome roof style for {@link Tower} — capped by a golden shaft/orb finial. */
    static final int ROOF_DOME=1;

    /* ── 2. Circular domed halls ── */

    /** A circular hall under a dome: a wall ring with a low doorway and a glazed band, and
     *  a floor furnished according to {@link #domeUse}. */
    static final class DomeHall extends Piece {
        final int cx,cz,r,wallTop,door; final Mat wall,trim,dome;
        DomeHall(int cx,int cz,int r,int wallH,int door,Mat wall,Mat trim,Mat dome){
            // The hall floor is fixed at y=104 for every DomeHall, matching the plaza and garden
            // surface level.
            super(30, new Box(cx-r-3,104,cz-r-3,cx+r+3,104+wallH+r+3,cz+r+3));
            this.cx=cx; this.cz=cz; this.r=r; this.wallTop=104+wallH; this.door=door;
            this.wall=wall; this.trim=trim; this.dome=dome;
        }
        private Mat hallFloor(int dx,int dz,double d){
            // The doorway aisle is kept free of furniture from the wall inward to 0.45 of the
            // radius.
            if(isDoor(dx,dz,door,2)&&d>r*0.45) return null;
            int use=domeUse(cx,cz);
            // Angle is mapped from [-pi,pi] into 8 sectors, 0 to 7, used to alternate benches and
            // barrels.
            int sector=(int)Math.floor((angle(dx,dz)+Math.PI)/(2*Math.PI)*8);
            if(use==0){                                      // forge: fire pit, bench ring, barrels
                // Unlike the other uses, the forge returns no furniture at all on the aisle via
                // later checks, so its centre fire pit is the only block there.
                if(d<0.8) return Mat.CAMPFIRE;
                if(Math.abs(d-r*0.55)<0.7&&sector%2==0) return Mat.DARK_PLANKS;
                if(d>r-1.6&&sector%2==1) return Mat.BARREL;
                return null;
            }
            if(use==1){                                      // reliquary: still pool + benches
                if(d<1.5) return d<0.5?Mat.QUARTZ:Mat.WATER;
                if(d<2.5) return Mat.QUARTZ;
                if(d>r-2.6&&d<=r-1.5&&sector%2==0) return Mat.SPRUCE_PLANKS;
                if(d>r-1.5&&sector%2==0) return Noise.hash(cx+dx,cz+dz,112)<0.5?Mat.BARREL:Mat.HAY;
                return null;
            }                                                // shrine: lantern + gold carpet ring
            if(d<1.0) return Mat.LANTERN;
            return Math.abs(d-r*0.6)<0.5?Mat.CARPET_GOLD:null;
        }
        @Override protected Mat at(int x,int y,int z){
            int dx=x-cx, dz=z-cz; double d=dist(dx,dz);
            // The hall's paving reaches 2 blocks beyond the wall, with a single gold block at the
            // centre.
            if(y==104) return d<=r+2.5?(d<1.0?Mat.GOLD:Mat.PAVING):null;
            if(y<=wallTop){
                if(d>r+0.5) return null;
                int level=y-104-1;
                if(d>r-0.5){                              // wall ring, low doorway
                    if(level<4 && isDoor(dx,dz,door,1)) return Mat.AIR;
                    if(y==wallTop || level==0) return trim;
                    if(level>=3&&level<=5&&Math.cos(6*angle(dx,dz))>0.8) return Mat.GLASS;
                    return wall;
                }
                // Furniture goes only on the first level inside; everything else inside is forced
                // to air so terrain is cleared.
                Mat f=level==0?hallFloor(dx,dz,d):null;
                return f!=null?f:Mat.AIR;
            }
            double dy=y-wallTop;                          // dome
            double big=Math.sqrt(d*d+dy*dy);
            // The dome is a shell between r+0.3 and r+1.5 from the wall top centre; its crown
            // directly over the middle (within 1.2) is light.
            if(big<=r+1.5) return big>r+0.3?( d<1.2?Mat.LIGHT:dome ):Mat.AIR;
            return null;
        }
    }

    /** 0=forge, 1=reliquary, 2=shrine ({@link DomeHall}) — varies the interior furnishing. */
    static int domeUse(int cx,int cz){
        double h=variant(cx,cz,111);
        return h<0.4?0:(h<0.75?1:2);
    }

    /* ── 3. Gabled halls ── */

    /** A rectangular hall under a gable roof, its depth along x or z ({@code alongX}).
     *  {@link #gableUse}/{@link #frontOf}/{@link #keeperSpot} give a seeded use, front side
     *  and shopkeeper anchor. */
    static final class GableHall extends Piece {
        final int cx,cz,hw,hl,wallTop,door,front; final boolean alongX;
        final Mat wall,roof,pillar;
        GableHall(int cx,int cz,int hw,int hl,boolean alongX,int wallH,Mat wall,Mat roof,Mat pillar){
            super(30, alongX
                ? new Box(cx-hl-2,104,cz-hw-2,cx+hl+2,104+wallH+hw+3,cz+hw+2)
                : new Box(cx-hw-2,104,cz-hl-2,cx+hw+2,104+wallH+hw+3,cz+hl+2));
            this.cx=cx; this.cz=cz; this.hw=hw; this.hl=hl; this.alongX=alongX;
            // door is always 0 here; the doorway is placed by front instead, at v=hl.
            this.wallTop=104+wallH; this.door=0;
            this.front=frontOf(cx,cz,alongX);
            this.wall=wall; this.roof=roof; this.pillar=pillar;
        }
        // Interior in local coordinates: u across the hall, v along its depth with the
        // front doorway at +v.
        private Mat inside(int u,int v,int level){
            int au=Math.abs(u);
            // The three-wide aisle from the doorway to two blocks in stays clear for every use.
            if(v>=hl-2&&au<=1) return null;          // keep the doorway aisle clear
            switch(gableUse(cx,cz)){
                case 0 -> {                         // shop: counter, keeper's back wall, side stock
                    int counter=-(hl-3);
                    if(v==counter&&au<=hw-1){
                        // The counter ends one block short of each side wall so the keeper can
                        // walk round it.
                        if(au==hw-1) return null;
                        return level==0?Mat.SPRUCE_PLANKS:(u==0?Mat.LANTERN:null);
                    }
                    int keeper=shopKeeper(cx,cz);
                    if(v==-(hl-1)){
                        return switch(keeper){
                            case 0 -> level==0?(au%2==0?Mat.HAY:Mat.BARREL):(au%2==0?Mat.HAY:null);
                            case 1 -> level==0?(u==-2?Mat.ANVIL:u==2?Mat.GRINDSTONE:u==0?Mat.SMITHING:Mat.BARREL):null;
                            case 2 -> au%2==1?(level==0?Mat.SPRUCE_LOG:Mat.FENCE):null;
                            default -> level==0?Mat.BARREL:Mat.BOOKSHELF;
                        };
                    }
                    // Side stock sits every third block along the side walls between the counter
                    // and the aisle.
                    if(v>counter+1&&v<hl-2&&level==0&&au==hw-1&&Math.floorMod(v,3)==0){
                        return switch(keeper){
                            case 0 -> Math.floorMod(v,6)==0?Mat.COMPOSTER:Mat.HAY;
                            case 1 -> Mat.BARREL;
                            case 2 -> Math.floorMod(v,6)==0?Mat.TARGET:Mat.BARREL;
                            default -> Mat.BARREL;
                        };
                    }
                    return null;
                }
                case 1 -> {                         // workshop: long bench with lanterns
                    if(level==0&&Math.abs(v)<=hl-3){
                        if(u==0) return Mat.DARK_PLANKS;
                        if(au==1&&Math.floorMod(v,4)!=0) return Mat.ROOF_SLAB;
                    }
                    if(level==1&&u==0&&Math.floorMod(v,5)==0&&Math.abs(v)<=hl-3) return Mat.LANTERN;
                    if(level==0&&au==hw-1&&Math.abs(v)==hl-1) return Mat.BARREL;
                    return null;
                }
                case 2 -> {                         // cabin: bed in the back corner, barrel, table, rug
                    if(level!=0) return null;
                    int bu=-(hw-1), bv=-(hl-1);      // back corner
                    // The bed keeps the same block facing in both orientations; along z it flips
                    // with the front so the head stays at the back wall.
                    if(alongX){
                        if(v==bv&&u==bu) return Mat.BED_HEAD_N;
                        if(v==bv&&u==bu+1) return Mat.BED_FOOT_N;
                    }else{
                        if(u==bu&&v==bv) return front>0?Mat.BED_HEAD_N:Mat.BED_HEAD_S;
                        if(u==bu&&v==bv+1) return front>0?Mat.BED_FOOT_N:Mat.BED_FOOT_S;
                    }
                    if(u==hw-1&&v==-(hl-1)) return Mat.BARREL;
                    if(u==0&&v==0) return Mat.CRAFTING;
                    if(au<=1&&Math.abs(v)<=1) return Mat.RED_CARPET;
                    return null;
                }
                default -> { return null; }         // lean-to: left empty
            }
        }
        @Override protected Mat at(int x,int y,int z){
            // v is multiplied by front so +v always points at the doorway whichever way the hall
            // faces.
            int v=(alongX?x-cx:z-cz)*front, u=alongX?z-cz:x-cx, au=Math.abs(u), av=Math.abs(v);
            if(y==104) return (au<=hw+2&&av<=hl+2)?Mat.PAVING:null;
            if(y<=wallTop){
                if(au>hw||av>hl) return null;
                int level=y-104-1;
                boolean edge=au==hw||av==hl;
                if(!edge){                           // open interior: one story
                    // Ceiling lights run along the centre line every 6 blocks.
                    if(y==wallTop&&u==0&&Math.floorMod(v,6)==0) return Mat.LIGHT;
                    // Only the two lowest interior levels can hold furniture.
                    Mat f=level<=1?inside(u,v,level):null;
                    return f!=null?f:Mat.AIR;
                }
                if(au==hw&&av==hl) return pillar;   // corner post
                // The front doorway is 3 wide and 4 high, placed after the corner check so posts
                // stay.
                if(v==hl&&au<=1&&level<4) return Mat.AIR; // front doorway
                if(y==wallTop) return pillar;
                if(au==hw&&Math.floorMod(v,4)==0&&level>=2&&level<=4) return Mat.GLASS;
                return wall;
            }
            // Each course up the roof steps one block inward from hw+1; the two-block slope is
            // filled with roof, the gable ends at av==hl are walled.
            int k=y-wallTop, roofU=hw+1-k;           // gable roof sloping across the width
            if(roofU<0||av>hl+1) return null;
            if(au==roofU||au==roofU+1) return roof;
            if(au<roofU) return av==hl?wall:(av<hl?Mat.AIR:null);
            return null;
        }
    }

    /** 0=shop, 1=workshop, 2=cabin, 3=lean-to ({@link GableHall}). */
    static int gableUse(int cx,int cz){
        double h=variant(cx,cz,121);
        return h<0.4?0:(h<0.65?1:(h<0.85?2:3));
    }

    /** Sign of the front along the hall's depth axis; the front faces the city centre. */
    static int frontOf(int cx,int cz,boolean alongX){
        // Halls on the positive side of the axis face negative, so the front points toward the
        // origin; at 0 it faces positive.
        return (alongX?cx:cz)>0?-1:1;
    }

    /** Which shopkeeper anchors this hall: 0=farmer, 1=smith, 2=archer, 3=librarian. */
    static int shopKeeper(int cx,int cz){ return Math.min(3,(int)(variant(cx,cz,122)*4)); }

    /** Where this hall's shopkeeper stands: on the centre line, two blocks in from the
     *  back wall. */
    static int[] keeperSpot(int cx,int cz,int hl,boolean alongX){
        // Two blocks in from the back wall, i.e. one block behind the counter at -(hl-3).
        int back=-(hl-2)*frontOf(cx,cz,alongX);
        return alongX?new int[]{cx+back,cz}:new int[]{cx,cz+back};
    }

    /* ── 4. Fountain-anchored gardens ── */

    /** A round garden with a walkway ring and cross paths, flowers and grass, and a
     *  central fountain. */
    static final class Garden extends Piece {
        final int cx,cz,r;
        Garden(int cx,int cz,int r){
            super(30, new Box(cx-r-1,104,cz-r-1,cx+r+1,109,cz+r+1));
            this.cx=cx; this.cz=cz; this.r=r;
        }
        @Override protected Mat at(int x,int y,int z){
            int dx=x-cx, dz=z-cz; double d=dist(dx,dz);
            if(d>r+0.5) return null;
            // Math.abs(..)<=0 only holds at zero, so the cross paths are one block wide.
            boolean path=d>r-1.5||Math.abs(dx)<=0||Math.abs(dz)<=0; // walkway ring + cross paths
            if(y==104) return d<=3.5?Mat.QUARTZ:(path?Mat.PAVING:Mat.GRASS);
            if(y==105){
                if(d>2.5&&d<=3.5) return Mat.QUARTZ;          // fountain basin rim
                if(d<=2.5) return d<0.5?Mat.QUARTZ:Mat.WATER; // central water column base
                if(path) return null;
                double h=Noise.hash3(x,y,z,31);
                if(h<0.22) return flower(Noise.hash3(x,y,z,32));
                return h<0.45?Mat.SHORT_GRASS:null;
            }
            // The jet column rises through the basin to y=107 and is capped by gold at y=108,
            // within the box top of 109.
            if(d<0.5) return y<=107?Mat.QUARTZ:(y==108?Mat.GOLD_BLOCK:null); // rising jet pillar
            return null;
        }
    }

    /** A deciduous tree: straight trunk and a flattened round crown with a ragged edge. */
    static final class Tree extends Piece {
        final int tx,tz,base,h,lr; final Mat log,leaves;
        Tree(int tx,int tz,int base,int h,int lr,Mat log,Mat leaves){
            super(60, new Box(tx-lr-1,base,tz-lr-1,tx+lr+1,base+h+lr+1,tz+lr+1));
            this.tx=tx; this.tz=tz; this.base=base; this.h=h; this.lr=lr; this.log=log; this.leaves=leaves;
        }
        @Override protected Mat at(int x,int y,int z){
            int dx=x-tx, dz=z-tz;
            if(dx==0&&dz==0&&y<base+h) return log;
            // The vertical distance is stretched by 1.25, flattening the crown; it is centred on
            // the trunk's top block.
            double dy=(y-(base+h-1))*1.25, d=Math.sqrt(dx*dx+dz*dz+dy*dy);
            double edge=lr+0.3;                       // punch a dithered ragged rim on the crown
            if(d<=edge){
                // About 30% of blocks in the outer 1.1 of the crown are removed, seeded per block
                // so results repeat.
                if(d>lr-0.8&&Noise.hash3(x,y,z,41)<0.3) return null;  // thin the crown edge
                return leaves;
            }
            return null;
        }
    }

    /* ── 5. Avenues ──────────────────────────────────────────────────────────
     * Straight radial roads: gold-centred paving in the city, a dirt-and-cobble road
     * in the country beyond radius 930, with lamps along both kerbs. */

    /** One road span from radius {@code r0} to {@code r1} along heading {@code angle};
     *  spans can be laid end-to-end. */
    static final class Avenue extends Piece.Surface {
        static final int HALF=4;               // centre-to-kerb
        private static final int PAD=HALF+3;   // bounds padding around the span

        final double dirX, dirZ, r0, r1;

        Avenue(double angle, double r0, double r1){
            // The box is the span's two end points on the heading, padded by PAD on every side, so
            // any angle fits.
            super(20,
                (int)Math.floor(Math.min(Math.cos(angle)*r0, Math.cos(angle)*r1)) - PAD,
                (int)Math.floor(Math.min(Math.sin(angle)*r0, Math.sin(angle)*r1)) - PAD,
                (int) Math.ceil(Math.max(Math.cos(angle)*r0, Math.cos(angle)*r1)) + PAD,
                (int) Math.ceil(Math.max(Math.sin(angle)*r0, Math.sin(angle)*r1)) + PAD,
                4);
            this.dirX=Math.cos(angle); this.dirZ=Math.sin(angle);
            this.r0=r0; this.r1=r1;
        }

        @Override protected boolean covers(int x,int z){
            double along=x*dirX+z*dirZ;
            // along is distance from the origin on the heading and the second term is
            // perpendicular offset, so roads are always radial from the origin.
            return along>=r0 && along<=r1 && Math.abs(-x*dirZ+z*dirX)<=HALF+1.5;
        }

        @Override protected Mat surface(int x,int z,int k){
            double along=x*dirX+z*dirZ, q=Math.abs(-x*dirZ+z*dirX);
            boolean country=along>930;          // beyond the city proper
            if(k==0){                           // road surface, gold centre line in the city
                if(q<=HALF+0.5){
                    // Country roads have cobble kerbs and a random quarter of cobble in a path
                    // bed.
                    if(country) return q>HALF-0.5?Mat.COBBLE:(Noise.hash(x,z,92)<0.25?Mat.COBBLE:Mat.PATH);
                    return q<0.5?Mat.GOLD:Mat.PAVING;
                }
                return null;
            }
            // Lamps on both kerbs every 24 blocks.
            boolean lampSpot=Math.round(q)==HALF+1&&Math.floorMod(Math.round(along),24)==0;
            if(!lampSpot) return null;
            if(country) return k<3?Mat.FENCE:(k==3?Mat.LANTERN:null);  // country lanterns on posts
            return k<4?Mat.GOLD_FLUTED:Mat.LANTERN;                    // city lampposts, Pylon-style
        }
    }

    /* ── 6. Ring road ────────────────────────────────────────────────────────
     * A concentric road: gold-centred paving inside radius 930, path and cobble
     * beyond. It is laid only on city ground and skips landmark footprints. */
    static final class RingRoad extends Piece.Surface {
        final double radius; final Landmarks landmarks;

        /** @param landmarks the ring is not paved where a landmark blocks the ground. */
        RingRoad(double radius, Landmarks landmarks){
            super(20, (int)-radius-6, (int)-radius-6, (int)radius+6, (int)radius+6, 0);
            this.radius=radius; this.landmarks=landmarks;
        }

        @Override protected boolean covers(int x,int z){
            // Only a 7-wide band around the radius, and only where terrain is city ground and no
            // landmark claims the spot.
            return Math.abs(dist(x,z)-radius)<=3.5
                && Terrain.isCityGround(x,z) && !landmarks.blocks(x,z,0.0);
        }

        @Override protected Mat surface(int x,int z,int k){
            double d=dist(x,z);
            // Rings outside radius 930 are a country road: cobble edges and a fifth of cobble
            // scattered in the path.
            if(radius>930) return (Math.abs(d-radius)>2.5||Noise.hash(x,z,93)<0.2)?Mat.COBBLE:Mat.PATH;
            return Math.abs(d-radius)<0.5?Mat.GOLD:Mat.PAVING;
        }
    }

    /* ── 7. Canal ────────────────────────────────────────── */

    /**
     * A ring canal between radii {@code inner} and {@code outer} around the origin.
     *
     * Water level: the cream bed reaches y=100, water fills y=101..103, and y=104
     * above the channel is left open.
     *
     * Bank: a kerb at both rims, gold on top, marks the canal shoreline.
     */
    static final class Canal extends Piece {
        final double inner, outer;
        /** @param innerRadius distance from origin to canal inner bank
         *  @param outerRadius distance from origin to canal outer bank */
        Canal(double innerRadius, double outerRadius){
            // Footprint is the AABB of the outer ring padded by 2.
            super(10, new Box(
                (int)-outerRadius - 2, 99,
                (int)-outerRadius - 2,
                (int) outerRadius + 2, 104,
                (int) outerRadius + 2
            ));
            this.inner = innerRadius; this.outer = outerRadius;
        }

        @Override protected Mat at(int x,int y,int z){
            double d = dist(x, z);
            // Bounds are widened by half a block so the rim stones fill whole blocks on both
            // edges.
            if(d < inner - 0.5 || d > outer + 0.5) return null;   // out-of-ring: not ours
            // Bank stones at the inner and outer rims.
            boolean rim = d < inner + 0.5 || d > outer - 0.5;
            // The rim runs from y=99 up to a gold cap at 104, so the banks rise above the water.
            if(rim) return y == 104 ? Mat.GOLD : Mat.CREAM;
            // Canal floor: a cream basin filled with water.
            if(y <= 100) return Mat.CREAM;
            if(y == 104) return Mat.AIR;                          // open channel: you can see below
            return Mat.WATER;
        }
    }

    /* ── 8. Plaza ────────────────────────────────────────────────────────────
     * A round paved square on a cream plinth, with concentric gold rings. */
    static final class Plaza extends Piece {
        final int cx, cz, r;
        Plaza(int cx, int cz, int radius){
            // Footprint: AABB of the paved disc, padded by 1.
            super(25, new Box(
                cx - radius - 1, 103, cz - radius - 1,
                cx + radius + 1, 104, cz + radius + 1
            ));
            this.cx = cx; this.cz = cz; this.r = radius;
        }
        @Override protected Mat at(int x,int y,int z){
            double d = dist(x - cx, z - cz);
            if(d > r + 0.5) return null;
            // y=103 is a one-block-deep plinth so the disc has weight; y=104 is the paved top.
            if(y == 103) return Mat.CREAM;
            // Concentric gold rings at 1/3, 2/3, and the rim.
            boolean ring = Math.abs(d - r)        < 0.5
                        || Math.abs(d - r * 0.66) < 0.5
                        || Math.abs(d - r * 0.33) < 0.5;
            return ring ? Mat.GOLD : Mat.PAVING;
        }
    }

    /* ── 9. Pylon ────────────────────────────────────────────────────────────
     * A tapering square obelisk on a wide plinth: fluted gold corners, gold bands,
     * glazed slits and a gold finial. */
    static final class Pylon extends Piece {
        final int cx, cz, half, height;
        Pylon(int cx, int cz, int halfWidth, int height){
            // halfWidth is the shaft's base half-width; +2 covers the plinth.
            super(30, new Box(
                cx - halfWidth - 2, 104,
                cz - halfWidth - 2,
                cx + halfWidth + 2, 104 + height + 4,
                cz + halfWidth + 2
            ));
            this.cx = cx; this.cz = cz; this.half = halfWidth; this.height = height;
        }
        @Override protected Mat at(int x,int y,int z){
            int dx = Math.abs(x - cx);
            int dz = Math.abs(z - cz);
            // Plinth: four cream courses, the top one gold.
            int k = y - 104;
            if(k <= 3){
                // Wide low plinth so the pylon reads as architecture, not a pillar.
                if(Math.max(dx, dz) <= half + 2) return k == 3 ? Mat.GOLD : Mat.CREAM;
                return null;
            }
            // Shaft: square cross-section with a linear taper toward the top.
            double hs = half * (1.0 - (double)(k - 4) / (double)height);
            if(hs < 0.4){
                // Apex: a single gold block finial.
                if(dx == 0 && dz == 0 && k <= height + 3) return Mat.GOLD_BLOCK;
                return null;
            }
            int m = Math.max(dx, dz);
            if(m > hs + 0.5) return null;
            // Fluted gold strips along the four outer corners.
            boolean apexBand = (Math.abs(dx - dz) <= 1 && m > hs - 1.5);
            if(apexBand) return Mat.GOLD_FLUTED;
            // Gold band every 16th course, and gold over the top of the shaft.
            if(k % 16 == 0 || k > height * 0.78) return Mat.GOLD;
            // Glazed slits down the middle of each face.
            int across = (dx >= dz) ? dz : dx;       // offset from the face centre
            // Slits are three wide, on courses 3 to 13 of each 16-course band, so they never touch
            // the bands.
            if(m > hs - 1.5 && across <= 1 && k % 16 >= 3 && k % 16 <= 13)
                return Mat.GLASS;
            return Mat.CREAM;
        }
    }

    /**
     * The canal bridge, running along z at x=0: a Bifrost deck with gold kerbs, a gold
     * rail, and fluted posts topped by lanterns every 24 blocks.
     */
    static final class Bridge extends Piece {
        final int z0, z1;
        /**
         * @param z0 first z of the span
         * @param z1 last z of the span
         */
        Bridge(int z0, int z1){
            // The bridge always sits at x=0 and spans z0 to z1 inclusive; posts fall on multiples
            // of 24 in world z, not span-relative.
            super(30, new Box(-7, 103, z0, 7, 108, z1));
            this.z0 = z0; this.z1 = z1;
        }
        @Override protected Mat at(int x,int y,int z){
            int ax = Math.abs(x);
            boolean postSlot = ax == 6 && Math.floorMod(z, 24) == 0;
            switch(y - 104){
                case -1: return ax <= 5 ? Mat.BIFROST : null;   // deck underlay
                case 0:  return ax <= 4 ? Mat.BIFROST
                        : (ax == 5 ? Mat.GOLD : (ax == 6 ? Mat.GOLD_FLUTED : null));
                case 1:  // gold rail + clear deck
                    if(ax == 6) return postSlot ? Mat.GOLD_FLUTED : Mat.GOLD;
                    return ax <= 5 ? Mat.AIR : null;
                case 2:
                case 3:  // gold posts; air above the rail
                    if(postSlot) return Mat.GOLD_FLUTED;
                    return ax <= 5 ? Mat.AIR : null;
                case 4:  // lanterns on the posts
                    return postSlot ? Mat.LANTERN : null;
            }
            return null;
        }
    }

    /* ── 10. Arena ───────────────────────────────────────────────────────────
     * A shallow oval bowl: sand floor under open sky, stepped stone seat tiers climbing
     * to a gold rim with lanterns, and gate passages through both x ends. */
    static final class Arena extends Piece {
        final int cx,cz,a,b; // oval semi-axes: a along x, b along z
        Arena(int cx,int cz,int a,int b){
            super(30, new Box(cx-a-4,104,cz-b-4,cx+a+4,118,cz+b+4));
            this.cx=cx; this.cz=cz; this.a=a; this.b=b;
        }
        @Override protected Mat at(int x,int y,int z){
            int dx=x-cx, dz=z-cz;
            // e is the normalised elliptic radius, 1.0 on the oval edge; the rim wall reaches
            // 1.08.
            double e=Math.sqrt((double)dx/a*((double)dx/a)+(double)dz/b*((double)dz/b));
            if(e>1.08) return null;
            // Gates cut a 7-wide passage along x through the outer 45% of each half.
            boolean gate=Math.abs(dz)<=3&&Math.abs(dx)>a*0.55;
            if(y==104) return e<=0.62?Mat.SAND:Mat.CREAM;     // flat sand floor, cream kerb
            if(gate&&y<=110) return Mat.AIR;                  // gate passage through the tiers
            if(e<=0.62) return y<=110?Mat.AIR:null;           // open air over the floor
            if(e<=1.0){                                       // stone tiers, each 2 blocks up
                // Seat tiers are 0.095 wide in e from 0.62, capped at tier 3, so seat tops run 106
                // to 112.
                int tier=Math.min(3,(int)((e-0.62)/0.095));
                int seatTop=106+tier*2;
                if(y<seatTop) return Mat.CREAM;
                if(y==seatTop) return Mat.QUARTZ;             // seat row
                return y<=116?Mat.AIR:null;                   // above the seats: open air
            }
            if(y<116) return Mat.CREAM;                       // rim wall
            if(y==116) return Mat.GOLD;                       // gold rim band
            // The angle is taken on the normalised oval so the 16 lantern clusters spread evenly
            // around it.
            if(y==117&&Math.cos(16*angle((double)dx/a,(double)dz/b))>0.92) return Mat.LANTERN;
            return null;
        }
    }

    /* ── 11. Hedge-rowed orchard ─────────────────────────────────────────────
     * A round garden: hedge quarters at the rim, ring and cross paths, flowers and
     * grass, and a central pond with a gold jet. */
    static final class Orchard extends Piece {
        final int cx,cz,r;
        Orchard(int cx,int cz,int r){
            super(30, new Box(cx-r-1,104,cz-r-1,cx+r+1,110,cz+r+1));
            this.cx=cx; this.cz=cz; this.r=r;
        }
        @Override protected Mat at(int x,int y,int z){
            int dx=x-cx, dz=z-cz; double d=dist(dx,dz);
            if(d>r+0.5) return null;
            // Hedges fill the outer two blocks of the rim but leave 7-wide gaps on both axes for
            // the cross paths.
            boolean hedge=d>r-2&&Math.abs(dx)>3&&Math.abs(dz)>3;
            boolean path=Math.abs(d-r*0.65)<1.5||Math.abs(dx)<=1||Math.abs(dz)<=1;
            if(y==104) return d<=4.5?Mat.QUARTZ:(path?Mat.PAVING:Mat.GRASS);
            if(hedge) return y<=106?Mat.LEAVES:null;
            if(d<=4.5){                                   // pond basin with central gold jet
                if(d<0.5) return y<=108?Mat.GOLD_FLUTED:(y==109?Mat.GOLD_BLOCK:null);
                if(y==105) return d>3.5?Mat.QUARTZ:Mat.WATER;
                return null;
            }
            if(y==105&&!path){
                double h=Noise.hash3(x,y,z,51);
                if(h<0.25) return flower(Noise.hash3(x,y,z,52));
                return h<0.5?Mat.SHORT_GRASS:null;
            }
            return null;
        }
    }

    /* ── 12. Great hall ──────────────────────────────────────────────────────
     * A long hall along z: plank floor, log pillars, benches and a line of fires down
     * the middle, glazed cream walls with gold bands, a grand doorway at each end and a
     * striped gold gable roof. */
    static final class Valhalla extends Piece {
        final int cx,cz,hw,hl,wallTop;
        Valhalla(int cx,int cz,int hw,int hl,int wallH){
            super(30, new Box(cx-hw-2,104,cz-hl-2,cx+hw+2,104+wallH+hw+4,cz+hl+2));
            this.cx=cx; this.cz=cz; this.hw=hw; this.hl=hl; this.wallTop=104+wallH;
        }
        @Override protected Mat at(int x,int y,int z){
            int dx=x-cx, dz=z-cz, ax=Math.abs(dx), az=Math.abs(dz);
            if(y==104) return ax<=hw&&az<=hl?Mat.PLANKS:null;
            if(y<=wallTop){
                if(ax>hw||az>hl) return null;
                boolean edge=ax==hw||az==hl;
                if(!edge){
                    // Log pillars assume hw above 11; with a narrower hall they fall on the walls
                    // or outside and never appear.
                    if(ax==11&&Math.floorMod(dz,8)==0) return Mat.LOG; // log pillars
                    if(y==105){                           // benches and a line of fires
                        if((ax==5||ax==6)&&az<=hl-6) return Mat.PLANKS;
                        if(dx==0&&Math.floorMod(dz,6)==0&&az<=hl-4) return Mat.CAMPFIRE;
                    }
                    return Mat.AIR;
                }
                if(ax==hw&&az==hl) return Mat.GOLD_FLUTED; // corner posts
                // Doorways are 7 wide and up to y=112 at both ends, cut before the gold bands.
                if(az==hl&&ax<=3&&y<=112) return Mat.AIR; // grand doorway
                if(y==105||y==wallTop) return Mat.GOLD;
                if(ax==hw&&Math.floorMod(dz,6)==0&&y>=wallTop-10&&y<=wallTop-6) return Mat.GLASS;
                if(ax==hw&&Math.floorMod(dz,6)==3&&y==wallTop-8) return Mat.LIGHT;
                return Mat.CREAM;
            }
            int k=y-wallTop, roofU=hw+1-k;             // gable roof sloping across the width
            if(roofU<0||az>hl+1) return null;
            // Stripes shift by one per course so the gold blocks run diagonally up the slope.
            if(ax==roofU||ax==roofU+1) return Math.floorMod(dz+k,3)==0?Mat.GOLD_BLOCK:Mat.GOLD; // striped roof slope
            if(ax<roofU){ if(az==hl) return Mat.CREAM; if(az<hl) return k==1&&Math.floorMod(dz,8)==0?Mat.LOG:Mat.AIR; }
            return null;
        }
    }
}
