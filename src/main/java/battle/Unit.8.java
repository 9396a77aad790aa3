package battle;

import core.GameState;
import data.Character;
import data.FacilityType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import kairo.android.engine.math.FastMath;
import kairo.android.engine.math.Trace;
import kairo.android.util.Bits;
import kairo.android.util.Stream;

/**
 * A unit on a stage. Its state round-trips through load and save, which must read and write the
 * same fields in the same order and widths. Unit and facility links are saved as indices and kept
 * in the private index fields after load.
 */
public final class Unit
{
    private static GameState game;
    //현재 스테이지
    public Stage map;

    private int tileX;

    public Facility assignedFacility;
    public Facility target;
    public Facility reservedFacility;
    public int rank;
    public int energy;
    public int routeId;
    public int stamina;
    public Unit leader;
    public Vector children;
    public Unit host;
    public int mode;
    public int subMode;
    public Vector labels;
    public int state;
    public int lockTimer;
    public int blockCount;
    public int aggroTimer;
    public int aggroDuration;
    public int slot;
    public int baseX;
    public int baseY;
    private int morale;
    private int energyMax;
    private int cost;
    private int counter;
    private int defense;
    private int frameIndex;
    private int frameCount2;
    private int[][] pathCache;
    private int childIndex;
    private int targetTimer;
    private int mapId;
    private int tileY;
    private int blockedSlot;
    private int buffTimer;
    private int bonusStage;
    public int baseFloor;
    public int agility;
    public int luck;
    public int charm;
    public int skill;
    public int tileProgress;
    public FacilityType tileType;
    private int animFrame;
    private int aggression;
    private int fromLane;
    private int pathEndX;
    private int[] lastTile;
    public int uniqueId;
    private int assignedMapId;
    private int assignedIndex;
    private int attackerMapId;
    private int attackerIndex;
    private int targetMapId;
    private int targetIndex;
    private int reservedMapId;
    private int reservedIndex;
    private int carriedItemIndex;
    private int hostIndex;
    private int leaderIndex;
    private int[] childIndices;
    public int kind;
    public int category;
    public float posX;
    public float posY;
    public int facing;
    public int floor;
    public int direction;
    public int age;
    public int flags;
    public int wage;
    public int idZ;
    public int armor;
    public int armor2;
    public int armor3;
    public int bonus2;
    public int combo;
    public int freezeTimer;
    public int pendingCombo;
    public int comboTimer;
    public int recoil;
    public int recoilLimit;
    public Facility attacker;
    private int cacheY = 0;
    private int contactIndex;
    public int lockId;
    public int aggroPriority;
    private int bonusMode;

            public final void queueMove(int x, int y, int z)
            {
                pushCommand(new int[] { 0, x, y, z });
            }


     /**
      * Keeps two separate priority channels: a lock (lockId, lockTimer, targetTimer) and an aggro
      * (aggroPriority, aggroTimer, aggroDuration). An entry is taken only if game.isHigherPriority
      * prefers it over the current one, and taking it restarts that channel's timer.
      */
     public final void applyPriority(int priority, int duration, boolean aggro)
     {
         // Expired entries are cleared to -1 first, so an old priority whose time has run out
         // cannot block a new, lower one.
         if (aggroTimer >= aggroDuration)
             aggroPriority = -1;
         if (lockTimer >= targetTimer)
             lockId = -1;
         if (!aggro)
         {
             if (game.isHigherPriority(priority, lockId))
             {
                 lockId = priority;
                 targetTimer = duration;
                 lockTimer = 0;
                 // A new lock also clears the grace count that holds back lockTimer in runAI.
                 blockCount = 0;
             }

         }else if (game.isHigherPriority(priority, aggroPriority))
         {
             aggroPriority = priority;
             aggroDuration = duration;
             aggroTimer = 0;
         }
     }


public Vector queue;

    public int[] counts = null;

public final void queueToggle(int id, boolean enabled)
{
pushCommand(new int[] { 7, id, enabled ? 1 : 0 });
}

public int[] bonusStats;

public final void assignTile(Stage stage, int tileX, int tileY, int blockedSlot, int duration) {
    // The cell is looked up as layers[tileX].cells[blockedSlot][tileY]. When there is no cell
    // there, the unit keeps its previous tile.
    Cell2 cell = stage.layers[tileX].cells[blockedSlot][tileY];
    if (cell == null) {
        return;
    }
    this.tileProgress = 0;
    this.mapId = stage.id;
    this.tileX = tileX;
    this.tileY = tileY;
    this.blockedSlot = blockedSlot;
    this.tileType = cell.getType();
}

public Facility carriedItem;
    public int[] stats;

    private float velX = 0.0f;

    private float velY = 0.0f;

    public final void load(InputStream stream)
    {
        int index = 0;
        // Every read here pairs with a write in save, in the same order and width. Reordering or
        // resizing one side misaligns every later field.
        this.map = game.stages[Stream.readByte(stream)];
        this.uniqueId = Stream.readInt(stream);
        this.kind = Stream.readShort(stream);
        this.category = Stream.readByte(stream);
        this.mode = Stream.readByte(stream);
        this.subMode = Stream.readByte(stream);
        this.posX = Stream.readFloat(stream);
        this.posY = Stream.readFloat(stream);
        this.facing = Stream.readByte(stream);
        this.floor = Stream.readByte(stream);
        this.velX = Stream.readFloat(stream);
        this.velY = Stream.readFloat(stream);
        this.direction = Stream.readByte(stream);
        this.age = Stream.readInt(stream);
        this.flags = Stream.readInt(stream);
        this.cost = Stream.readInt(stream);
        this.armor = Stream.readInt(stream);
        this.armor2 = Stream.readInt(stream);
        this.animFrame = Stream.readInt(stream);
        this.armor3 = Stream.readInt(stream);
        this.bonus2 = Stream.readInt(stream);
        this.combo = Stream.readInt(stream);
        this.freezeTimer = Stream.readShort(stream);
        this.fromLane = Stream.readByte(stream);
        this.pathEndX = Stream.readByte(stream);
        this.aggression = Stream.readByte(stream);
        this.pendingCombo = Stream.readByte(stream);
        this.comboTimer = Stream.readByte(stream);
        this.recoil = Stream.readShort(stream);
        this.recoilLimit = Stream.readShort(stream);
        this.counter = Stream.readInt(stream);
        this.idZ = Stream.readInt(stream);
        this.bonusMode = Stream.readInt(stream);
        this.bonusStage = Stream.readInt(stream);
        // Each facility link is a stage id byte, followed by a short index only when the id is not
        // -1. Only the index pair is restored here; the Facility fields are not set by load.
        this.attackerMapId = Stream.readByte(stream);
        if (this.attackerMapId != -1)
            this.attackerIndex = Stream.readShort(stream);
        this.assignedMapId = Stream.readByte(stream);
        if (this.assignedMapId != -1)
            this.assignedIndex = Stream.readShort(stream);
        this.targetMapId = Stream.readByte(stream);
        if (this.targetMapId != -1)
            this.targetIndex = Stream.readShort(stream);
        this.reservedMapId = Stream.readByte(stream);
        if (this.reservedMapId != -1)
            this.reservedIndex = Stream.readShort(stream);
        this.defense = Stream.readShort(stream);
        this.stamina = Stream.readShort(stream);
        this.state = Stream.readByte(stream);
        this.baseX = Stream.readByte(stream);
        this.baseY = Stream.readByte(stream);
        this.baseFloor = Stream.readByte(stream);
        this.slot = Stream.readShort(stream);
        this.agility = Stream.readByte(stream);
        this.luck = Stream.readByte(stream);
        this.charm = Stream.readByte(stream);
        this.skill = Stream.readByte(stream);
        this.morale = Stream.readByte(stream);
        this.rank = Stream.readByte(stream);
        this.energy = Stream.readInt(stream);
        this.energyMax = Stream.readInt(stream);
        this.routeId = Stream.readShort(stream);
        this.wage = Stream.readInt(stream);
        this.tileProgress = Stream.readByte(stream);
        this.mapId = Stream.readByte(stream);
        this.tileX = Stream.readByte(stream);
        this.tileY = Stream.readByte(stream);
        this.blockedSlot = Stream.readByte(stream);
        short typeId = Stream.readShort(stream);
        if (typeId == -1)
            this.tileType = null;
        else
            this.tileType = game.facilityTypes[typeId];
        // Carried item, host, leader and children come back as plain indices (-1 for none),
        // matching what save writes.
        this.carriedItemIndex = Stream.readInt(stream);
        this.hostIndex = Stream.readInt(stream);
        this.frameIndex = Stream.readByte(stream);
        this.frameCount2 = Stream.readByte(stream);
        // Each trail row is five values: stage id, floor, x, y and one more byte. Ids, floor and
        // the last value are bytes; x and y are ints. runAI reads rows 0 to 3 as stage, floor and
        // position.
        this.pathCache = new int[Stream.readByte(stream)][5];
        for (int row = 0; row < this.pathCache.length; ++row)
        {
            this.pathCache[row][0] = Stream.readByte(stream);
            this.pathCache[row][1] = Stream.readByte(stream);
            this.pathCache[row][2] = Stream.readInt(stream);
            this.pathCache[row][3] = Stream.readInt(stream);
            this.pathCache[row][4] = Stream.readByte(stream);
        }
        this.leaderIndex = Stream.readInt(stream);
        this.childIndex = Stream.readByte(stream);
        this.childIndices = new int[Stream.readByte(stream)];
        for (int n = 0; n < this.childIndices.length; ++n)
        this.childIndices[n] = Stream.readInt(stream);
        this.stats = null;
        byte statCount = Stream.readByte(stream);
        // A count of zero or less leaves stats null, and save writes 0 for a null array, so null
        // round-trips.
        if (statCount > 0)
        {
            this.stats = new int[statCount];
            for(int n=0; n<this.stats.length; n++)
            {
                this.stats[n] = Stream.readInt(stream);
            }
        }
        this.bonusStats = null;
        // A marker byte of 1 means four bonus values follow. Any other value leaves bonusStats
        // null.
        if (Stream.readByte(stream) == 1)
        {
            this.bonusStats = new int[4];
            for(int n = 0; n < this.bonusStats.length; n++)
            {
                this.bonusStats[n] = Stream.readInt(stream);
            }
        }
        // each label is a name from the shared name table plus three values
        this.labels = new Vector();
        int labelCount = Stream.readInt(stream);
        for (int n = 0; n < labelCount; ++n)
        {
            Object[] label = new Object[2];
            short nameIndex = Stream.readShort(stream);
            // The short index must point into the same name table that save added to. Otherwise
            // the wrong name, or none, is restored.
            label[0] = ((String)game.nameTable.elementAt(nameIndex));
            int[] values = new int[3];
            for (int m = 0; m < values.length; ++m)
                values[m] = Stream.readInt(stream);
            label[1] = values;
            this.labels.addElement(label);
        }
        byte countSize = Stream.readByte(stream);
        this.counts = new int[countSize];
        for(; (index<this.counts.length) && (index<countSize); ++index)
        {
            this.counts[index] = Stream.readByte(stream);
        }
        //큐
        this.queue = GameState.readVector(stream);
        // Runs only after every field is read, so both calls see the loaded position and
        // direction.
        resetCache();
        setTarget(this.posX, this.posY, this.direction);
    }

    public final void save(OutputStream stream)
    throws IOException
    {
        int index = 0;
        Stream.write(stream, (byte)this.map.id);
        Stream.write(stream, this.uniqueId);
        Stream.write(stream, (short)this.kind);
        Stream.write(stream, (byte)this.category);
        Stream.write(stream, (byte)this.mode);
        Stream.write(stream, (byte)this.subMode);
        Stream.write(stream, this.posX);
        Stream.write(stream, this.posY);
        Stream.write(stream, (byte)this.facing);
        Stream.write(stream, (byte)this.floor);
        Stream.write(stream, this.velX);
        Stream.write(stream, this.velY);
        Stream.write(stream, (byte)this.direction);
        Stream.write(stream, this.age);
        Stream.write(stream, this.flags);
        Stream.write(stream, this.cost);
        Stream.write(stream, this.armor);
        Stream.write(stream, this.armor2);
        Stream.write(stream, this.animFrame);
        Stream.write(stream, this.armor3);
        Stream.write(stream, this.bonus2);
        Stream.write(stream, this.combo);
        Stream.write(stream, (short)this.freezeTimer);
        Stream.write(stream, (byte)this.fromLane);
        Stream.write(stream, (byte)this.pathEndX);
        Stream.write(stream, (byte)this.aggression);
        Stream.write(stream, (byte)this.pendingCombo);
        Stream.write(stream, (byte)this.comboTimer);
        Stream.write(stream, (short)this.recoil);
        Stream.write(stream, (short)this.recoilLimit);
        Stream.write(stream, this.counter);
        Stream.write(stream, this.idZ);
        Stream.write(stream, this.bonusMode);
        Stream.write(stream, this.bonusStage);
        // facilities are stored as their stage id and their index in that stage
        Stream.write(stream, (byte)((this.attacker == null) ? -1 : this.attacker.stage.id));
        if (this.attacker != null)
            Stream.write(stream, (short)this.attacker.stage.facilities.indexOf(this.attacker));
        Stream.write(stream, (byte)((this.assignedFacility == null) ? -1 : this.assignedFacility.stage.id));
        if (this.assignedFacility != null)
            Stream.write(stream, (short)this.assignedFacility.stage.facilities.indexOf(this.assignedFacility));
        Stream.write(stream, (byte)((this.target == null) ? -1 : this.target.stage.id));
        if (this.target != null)
            Stream.write(stream, (short)this.target.stage.facilities.indexOf(this.target));
        Stream.write(stream, (byte)((this.reservedFacility == null) ? -1 : this.reservedFacility.stage.id));
        if (this.reservedFacility != null)
            Stream.write(stream, (short)this.reservedFacility.stage.facilities.indexOf(this.reservedFacility));
        Stream.write(stream, (short)this.defense);
        Stream.write(stream, (short)this.stamina);
        Stream.write(stream, (byte)this.state);
        Stream.write(stream, (byte)this.baseX);
        Stream.write(stream, (byte)this.baseY);
        Stream.write(stream, (byte)this.baseFloor);
        Stream.write(stream, (short)this.slot);
        Stream.write(stream, (byte)this.agility);
        Stream.write(stream, (byte)this.luck);
        Stream.write(stream, (byte)this.charm);
        Stream.write(stream, (byte)this.skill);
        Stream.write(stream, (byte)this.morale);
        Stream.write(stream, (byte)this.rank);
        Stream.write(stream, this.energy);
        Stream.write(stream, this.energyMax);
        Stream.write(stream, (short)this.routeId);
        Stream.write(stream, this.wage);
        Stream.write(stream, (byte)this.tileProgress);
        Stream.write(stream, (byte)this.mapId);
        Stream.write(stream, (byte)this.tileX);
        Stream.write(stream, (byte)this.tileY);
        Stream.write(stream, (byte)this.blockedSlot);
        Stream.write(stream, (short)((this.tileType != null) ? this.tileType.id : -1));
        // The carried item is looked up only in stage 0's facility list and written as -1 when not
        // found there.
        Stream.write(stream, game.stages[0].facilities.indexOf(this.carriedItem));
        Stream.write(stream, game.units.indexOf(this.host));
        Stream.write(stream, (byte)this.frameIndex);
        Stream.write(stream, (byte)this.frameCount2);
        Stream.write(stream, (byte)((this.pathCache == null) ? 0 : this.pathCache.length));
        if (this.pathCache != null)
        {
            for (int row = 0; row < this.pathCache.length; ++row)
            {
                Stream.write(stream, (byte)this.pathCache[row][0]);
                Stream.write(stream, (byte)this.pathCache[row][1]);
                Stream.write(stream, this.pathCache[row][2]);
                Stream.write(stream, this.pathCache[row][3]);
                Stream.write(stream, (byte)this.pathCache[row][4]);
            }
        }
        Stream.write(stream, game.units.indexOf(this.leader));
        Stream.write(stream, (byte)this.childIndex);
        Stream.write(stream, (byte)((this.children == null) ? 0 : this.children.size()));
        if (this.children != null)
        {
            for (int n = 0; n < this.children.size(); ++n)
            {
                Unit child = (Unit)this.children.elementAt(n);
                Stream.write(stream, game.units.indexOf(child));
            }
        }
        if (this.stats == null){
            Stream.write(stream, (byte)0);
        }
        else
        {
            Stream.write(stream, (byte)this.stats.length);
            for (int n = 0; n < this.stats.length; ++n)
                Stream.write(stream, this.stats[n]);
        }
        Stream.write(stream, (byte)((this.bonusStats == null) ? 0 : 1));
        if (this.bonusStats != null)
            for (int n = 0; n < this.bonusStats.length; ++n)
                Stream.write(stream, this.bonusStats[n]);
        Stream.write(stream, this.labels.size());
        for(int n=0; n<this.labels.size(); ++n)
        {
            Object[] label = (Object[])this.labels.elementAt(n);
            int[] values = (int[])label[1];
            String name = (String)label[0];
            // Unknown names are appended to the shared table, so saving can grow it. Indices are
            // written as shorts, so they stay usable only below 32768.
            int nameIndex = game.nameTable.indexOf(name);
            if (nameIndex == -1)
            {
                game.nameTable.addElement(name);
                nameIndex = game.nameTable.size() - 1;
            }
            Stream.write(stream, (short)nameIndex);
            for(int m=0; m<values.length; ++m)
            Stream.write(stream, values[m]);
        }
        // The length goes out as a byte, so counts longer than 127 entries do not round-trip.
        Stream.write(stream, (byte)this.counts.length);
        for(; index<this.counts.length; ++index)
        {
            Stream.write(stream, (byte)this.counts[index]);
        }
        GameState.writeVector(stream, this.queue);
    }

    public final void queueVisit(int id)
    {
        pushCommand(new int[] { 5, id, 1 });
    }

    public final void queueCapture(int id, int value)
    {
        pushCommand(new int[] { 68, id, 9 });
    }

    public final void queueWork(int id, int x, int y)
    {
        enqueue(5, x, y, 0, -1);
    }

    /**
     * Runs one tick. Returns runQueue's result. When that is false, timers and lock bookkeeping
     * have still advanced, but no movement, age or combo step happens.
     */
    public final boolean runAI() {
        this.contactIndex = -1;

        if ((this.category == 1) && (this.children != null) && (this.children.size() > 0)) {
            // Walks backwards so removing a child does not skip the next one. A child is dropped
            // once its leader field no longer points here.
            for (int n = this.children.size() - 1; n >= 0; --n) {
                if (n >= this.children.size())
                    continue;
                Unit child = (Unit)this.children.elementAt(n);
                if (child.leader != this)
                    this.children.removeElement(child);
            }
            if (this.children.size() == 0)
                this.pathCache = null;
        }
        if (this.bonusMode == 1) {
            this.bonusStage += 1;
            // Bonus mode 1 lasts 600 ticks, then ends as -1.
            if (this.bonusStage >= 600) {
                this.bonusMode = -1;
            }
        }
        Character character = getAdjacentTiles();
        if (this.lockId != -1)
            if (this.blockCount-- <= 0) {
                this.lockTimer += 1;
                if (this.lockTimer >= this.targetTimer)
                    this.lockId = -1;
            }
        // An animFrame of -1 means armor2 has no expiry. Otherwise armor2 resets to 0 when the
        // countdown reaches 0.
        if ((this.armor2 != 0) && (this.animFrame != -1)) {
            this.animFrame -= 1;
            if (this.animFrame <= 0) {
                this.armor2 = 0;
                this.animFrame = -1;
            }
        }
        // Integer division: the flag needs at least 28800 elapsed frames (8 × 3600), not just over
        // 7 × 3600.
        if ((character.hasTrait(256)) && (game.phase == 3) && (this.rank > 0) && (this.map.id == 0) && (this.leader == null) && (7 < game.getElapsedFrames() / 3600) && (this.carriedItem == null) && (this.leader == null) && ((this.target == null) || (this.target.type.id != 143)))
            this.flags |= 128;
        // State 13 ages here, before the queue runs, so it ages even on ticks where runQueue
        // returns false. The branch below leaves it alone.
        if (this.state == 13)
             this.age += 1;
        if (runQueue()) {
            if (this.state == 3) {
                if (this.target != null) {
                    int targetTypeId = this.target.type.id;
                    this.flags = Bits.clear(this.flags, 1);
                    this.buffTimer = 0;
                    if ((targetTypeId == 134) || (targetTypeId == 132) || (targetTypeId == 131)) {
                        this.flags |= 1;
                        this.buffTimer = 20;
                    }
                }
            }
            // Counts the setting tick too. A buff set to 20 above is 19 after this tick and clears
            // on the 20th.
            if ((this.buffTimer -= 1) <= 0) {
                this.flags = Bits.clear(this.flags, 1);
                this.buffTimer = 0;
            }
            if ((this.category == 2) && ((this.velX != 0.0F) || (this.velY != 0.0F))) {
                int[] screenPos = game.toScreen((int)this.posX, (int)this.posY);
                int screenX = screenPos[0];
                int screenY = screenPos[1];
                int[] screenStep = game.toScreen((int)this.velX, (int)this.velY);
                int stepX = screenStep[0];
                int stepY = screenStep[1];
                int viewFloor = this.map.getViewFloor();
                for (int n = 0; n < this.map.unitsByMode[2].size(); ++n) {
                    Unit other = (Unit)this.map.unitsByMode[2].elementAt(n);
                    if (other == this)
                        continue;
                    if ((other.state == 11) || (other.state == 1) || (other.state == 18))
                        continue;
                    // Two units collide when they share a floor, or when neither is on the viewed
                    // floor, whatever their own floors are.
                    if (!(((this.floor != viewFloor) && (other.floor != viewFloor)) || (this.floor == other.floor)))
                        continue;
                    int[] otherPos = game.toScreen((int)other.posX, (int)other.posY);
                    int otherX = otherPos[0];
                    int otherY = otherPos[1];
                    int nextX = screenX + stepX;
                    int nextY = screenY + stepY;
                    // Screen boxes 44 wide and 52 tall. A move is stopped only when it overlaps
                    // and brings the units closer, so units already touching can still move apart.
                    if (nextX > otherX + 44 || nextY > otherY + 52 || nextX + 44 < otherX || nextY + 52 < otherY ||
                    //부딪친 거리 확인
                    (nextY - otherY) * (nextY - otherY) + (nextX - otherX) * (nextX - otherX) >= (screenX - otherX) * (screenX - otherX) + (screenY - otherY) * (screenY - otherY))
                        continue;
                    this.velX = 0.0F;
                    this.velY = 0.0F;
                    break;
                }
            }
            if (this.leader != null)
            {
                if (hasFlag(64)) {
                    if (this.leader.pathCache != null)
                    {
                        // Followers wait until the leader has recorded more than six trail entries
                        // per place in line.
                        if ((this.leader.pathCache.length > 0) && ((this.childIndex + 1) * 6 < this.leader.frameCount2))
                        {
                            // follow the leader's recorded trail, six entries behind per place in line
                            int trailIndex = (this.leader.frameIndex - (this.childIndex + 1) * 6 + this.leader.pathCache.length) % this.leader.pathCache.length;
                            // Example: leader frameIndex 10, childIndex 0, trail length 64 → (10 −
                            // 6 + 64) % 64 = 4. Adding the length keeps the index non-negative.
                            int[] trailStep = this.leader.pathCache[trailIndex];
                            if ((this.map.id == trailStep[0]) && (this.floor == trailStep[1])) {
                                this.velX = (trailStep[2] - (int)this.posX);
                                this.velY = (trailStep[3] - (int)this.posY);
                                // Steps toward the trail point, capped at 1.5 × move speed per
                                // tick.
                                float speed = 1.5F * getMoveSpeed();
                                if (speed * speed < this.velX * this.velX + this.velY * this.velY) {
                                    Trace heading = new Trace(this.velX, 0.0F, this.velY);
                                    if (heading.x == 0.0F && heading.y == 0.0F && heading.z == 0.0F) {
                                        throw new ArithmeticException();
                                    }
                                    float length = FastMath.sqrt(heading.x * heading.x + heading.y * heading.y + heading.z * heading.z);
                                    if (length != 0.0F) {
                                        heading.x /= length;
                                        heading.y /= length;
                                        heading.z /= length;
                                    }
                                    this.velX = heading.x * speed;
                                    this.velY = speed * heading.z;
                                }
                            }
                            else
                            {
                                // On another floor or stage the follower jumps straight to the
                                // trail point. A stage change also moves it between both stage
                                // lists.
                                this.floor = trailStep[1];
                                this.posX = trailStep[2];
                                this.posY = trailStep[3];
                                if (this.map.id != trailStep[0]) { this.map.units.removeElement(this); this.map.unitsByMode[this.category].removeElement(this);
                                    this.map = game.stages[trailStep[0]]; this.map.units.addElement(this); this.map.unitsByMode[this.category].addElement(this);
                                    this.cacheY = 0;
                                    smoothPosition();
                                }
                            }
                        }
                    }
                }
            }

            if (this.state == 0)
            {
                // Age wraps at 1073741823 (2^30 − 1) in these states instead of overflowing.
                if (this.kind == 9) this.age = ((this.age + 1) % 1073741823);
                else if ((this.velX != 0.0F) || (this.velY != 0.0F))
                     this.age = ((this.age + 1) % 1073741823);
            } else if (this.state == 15)
                 this.age = ((this.age + 1) % 1073741823);
            else if (this.state == 2)
                 this.age = 0;
            else if (this.state == 12) {
                 this.age += 1;
                // age == 30 is tested after each single increment, so the doubled step under
                // upgrade 80 cannot step over 30.
                if ((this.category == 1) && (this.age == 30) && (this.attacker != null)) {
                    this.attacker.timer = 0;
                    this.attacker.stage.refreshFacility(this.attacker);
                }
                if (game.upgrades.levels[80] > 0) {
                     this.age += 1;
                    if ((this.category == 1) && (this.age == 30) && (this.attacker != null)) {
                        this.attacker.timer = 0;
                        this.attacker.stage.refreshFacility(this.attacker);
                    }
                }
                // From upgrade level 2, ages 20 to 39 jump ahead by 20. Example: age 20 becomes
                // 40.
                if ((game.upgrades.levels[80] >= 2) && (20 <= this.age) && (this.age < 40))
                    this.age += 20;
            }
            else if ((this.state == 3) && (this.target != null))
                this.age += 1;
            else if (this.state == 13)
            {
                // already advanced before the queue ran
            }
            else if (this.state == 14)
                this.age += 1;
            else if (this.state == 7)
                this.age += 1;
            else if (this.state == 17)
                 this.age += 1;
            else
            {
                this.age = 0;
            }
            if ((this.velX != 0.0F) || (this.velY != 0.0F)) {
                // pick one of four directions on the 2:1 isometric grid
                float alongX = this.velX + this.velY * 22.0F / 11.0F;
                float alongY = this.velY - this.velX * 11.0F / 22.0F;
                float absX = (float)((alongX >= 0.0F) ? alongX : -alongX);
                float absY = (float)((alongY >= 0.0F) ? alongY : -alongY);
                if (absX > absY) {
                    this.direction = ((alongX < 0.0F) ? 3 : 1);
                } else if (absX < absY) {
                    this.direction = ((alongY < 0.0F) ? 0 : 2);
                }
            }
            Cell2 previousCell = this.map.getCellAt(this.floor, this.posX, this.posY);
            this.posX += this.velX;
            this.posY += this.velY;
            if (this.kind == 9) {
                if (this.children != null) {
                    for (int n = 0; n < this.children.size(); ++n) {
                        Unit child = (Unit)this.children.elementAt(n);
                        // Only children with flag 1024 ride along with a kind 9 unit.
                        if (child.hasFlag(1024)) {
                            child.posX += this.velX;
                            child.posY += this.velY;
                        }
                    }
                }
            }
            if ((this.children != null) && ((this.velX != 0.0F) || (this.velY != 0.0F)))
            {
                // The trail is recorded only while moving, so followers do not pile up on a
                // standing leader.
                recordTrail();
            }
            Cell2 currentCell = this.map.getCellAt(this.floor, this.posX, this.posY);
            if ((this.category == 1) && 
            (currentCell != previousCell) && (currentCell != null) && (currentCell.getKind() == 1)){
                // Experience comes once per entry into a kind 1 cell, not once per tick spent in
                // it.
                addExperience(currentCell.bonus);
                }
            // Velocity lasts one tick. Whatever set it must set it again next tick.
            this.velX = 0.0F;
            this.velY = 0.0F;
            if (this.comboTimer > 0) {
                this.comboTimer += 1;
                // After reaching 21, the timer is put back to 20, so while something is pending a
                // share is released every tick. It only reaches 40 and resets once nothing is
                // pending.
                if ((this.comboTimer >= 21) && (this.pendingCombo != 0))
                {
                    // hand over a fifth of the pending amount, at least one
                    int amount = this.pendingCombo / 5;
                    if ((amount == 0) && (this.pendingCombo > 0))
                    amount = GameState.min(1, this.pendingCombo);
                    if ((amount == 0) && (this.pendingCombo < 0)) amount = GameState.max(-1, this.pendingCombo);
                    this.pendingCombo -= amount;
                    this.comboTimer = 20;
                    this.combo = GameState.max(this.combo + amount, 0);
                    if (character.hasGauge()) {
                        this.recoil = GameState.max(amount + this.recoil, 0);
                        // From level 100, recoil is held at its limit instead of firing the gauge
                        // events. Below level 100, filling the gauge drops what is still pending.
                        if (character.level >= 100) {
                            this.recoil = GameState.min(this.recoil, this.recoilLimit);
                        }
                        else if (this.recoil >= this.recoilLimit) {
                            game.onGaugeFilled(this);
                            game.announceGaugeFilled(this);

                            this.pendingCombo = 0;
                        }
                    }
                }
                if (this.comboTimer >= 40)
                {
                    this.comboTimer = 0;
                }
            }
            if (this.routeId != -1) {
                //현재 스테이지의 위치
                int[] tile = this.map.toTile((int)this.posX, (int)this.posY);
                if (this.lastTile == null) {
                    this.lastTile = new int[] { tile[0], tile[1] };
                }
                // Updates at most one coordinate per tick. When both change, Y catches up on the
                // next tick.
                if (tile[0] != this.lastTile[0]) {
                    this.lastTile[0] = tile[0];
                } else if (tile[1] != this.lastTile[1]) {
                    this.lastTile[1] = tile[1];
                }
            }
            return true;
        }
        return false;
    }
}
