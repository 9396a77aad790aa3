package battle;

import b.Building2;
import b.Character;
import b.Tile;
import game2.GameState;
import java.util.Vector;

/**
 * Links to facilities and other units are held as object fields at run time and as slot and index
 * numbers (idA/indexA, idZ/indexZ and so on) until resolveLinks turns them back into objects.
 */
public final class Unit
{
    private static GameState gs;
    public Facility anchor;
    public Facility target;
    public Facility reserve;
    public int actionState;
    public int group;
    public Unit leader;
    public Vector children;
    public Unit host;
    public int[] extraData;
    public int level;
    public Vector attackers;
    public int state;
    public Vector queue;
    public int actionTime;
    public int actionType;
    public int tileX;
    private int animTimer;
    private int[][] pathCache;
    public int tileY2;
    public int defense;
    public int agility;
    public int slot;
    public int cellId;
    public int direction;
    public Tile currentTile;
    public Facility carriedItem;
    private int fromLane;
    private int pathEndX;
    private int[] lastTile;
    public int kind;
    private int idA;
    private int indexA;
    private int idZ;
    private int indexZ;
    private int dropSlot;
    private int dropAmount;
    private int extraSlot;
    private int extraAmount;
    private int idOrigin;
    private int fireTimer;
    private int idLinked;
    private int[] counters;
    public int cooldown4;
    public int mode2;
    public float posX;
    public float posY;
    public int variant;
    public int facing;
    public int serial;
    public int flags;
    public int delay;
    public int energy;
    public int stamina;
    public int freezeTimer;
    public int speed;
    public int power;
    public int armor2;
    public int score;
    public int timer;
    public int stepCount;
    public Facility attacker;
    private float[][] cacheTable = null;
    public int[][] costTable;
    public Stage map;

    public final void clearTarget()
    {
        // A unit in state 17 is left exactly as it is.
        if(state != 17)
        {
            clearQueue();
            // It leaves the attacker's member list while attacker still points at it; after the
            // null below it could no longer be reached.
            if(attacker != null)
                attacker.members.removeElement(this);
            direction = -1;
            stopUnit();
            attacker = null;
            target = null;
            flags = kairo.android.util.Bits.clear(flags, 16);
            freezeTimer = 0;
            queueWait(0);
            if(map.mode == 1)
            {
                // elementAt throws on an empty Vector whatever the index, so pools[139] must hold
                // at least one facility in mode 1.
                int i = GameState.random(map.pools[139].size());
                Facility facility = (Facility) map.pools[139].elementAt(i);
                queueCommand(facility.cell.mapIndex(), 0, 0);
                finishMove();
            } else
            {
                if(group != -1)
                {
                    // firstElement throws on an empty Vector, so pools[57] must not be empty when
                    // the unit has a group.
                    Facility facility = (Facility) map.pools[57].firstElement();
                    enterMap(map, facility.cell.mapId, facility.cell.x, facility.cell.y, 0);
                } else
                {
                    Cell2 cell = map.findCell(123, 0);
                    if(cell == null)
                        finishMove();
                    else
                        enterMap(map, cell.mapId, cell.x, cell.y, 0);
                }
                if(getAdjacentTiles().hasFlag(256) && !hasFlag(4))
                {
                    int i = -1;
                    // vars[8] is set before showDialog, so it holds cooldown4 while the dialog is
                    // shown.
                    gs.vars.values[8] = cooldown4;
                    if(gs.phase == 3)
                        i = actionState < 2 ? 202 : 203;
                    else
                    if(i == -1)
                        i = 194;
                    gs.showDialog(i, null, null);
                    gs.vars.values[72] = gs.vars.values[1] + 1;
                }
            }
            // Bit 4 is set only after the hasFlag(4) test above, so that test sees the value from
            // before this call.
            flags |= 4;
            if(leader != null)
                detach(true);
            if(children != null && children.size() > 0)
                clearChildren();
        }
    }

    /**
     * Every link is read from gs.slots and gs.units, so both must be fully filled first; -1 means
     * no link. counters is set to null at the end, so a second call fails on counters.length.
     */
    public final void resolveLinks()
    {
        anchor = null;
        attacker = null;
        target = null;
        reserve = null;
        carriedItem = null;
        host = null;
        leader = null;
        children = new Vector();
        if(idA != -1)
            anchor = (Facility) gs.slots[idA].members.elementAt(indexA);
        if(idZ != -1)
            attacker = (Facility) gs.slots[idZ].members.elementAt(indexZ);
        if(dropSlot != -1)
            target = (Facility) gs.slots[dropSlot].members.elementAt(dropAmount);
        if(extraSlot != -1)
            reserve = (Facility) gs.slots[extraSlot].members.elementAt(extraAmount);
        // carriedItem always comes from slot 0; only its index is stored.
        if(idOrigin != -1)
            carriedItem = (Facility) gs.slots[0].members.elementAt(idOrigin);
        if(fireTimer != -1)
            host = (Unit) gs.units.elementAt(fireTimer);
        if(idLinked != -1)
            leader = (Unit) gs.units.elementAt(idLinked);
        for(int i = 0; i < counters.length; i++)
            if(counters[i] != -1)
                children.addElement(gs.units.elementAt(counters[i]));

        counters = null;
    }

    /**
     * A unit with no map or no action only has its action fields reset. Otherwise, other units on
     * layers[1] on the same floor and with no slot, whose next order is type 12 and not two long,
     * have order[2] set when they stand on this unit's facility or tile.
     */
    public final void stopUnit()
    {
        if(map == null || actionType == -1 || tileX == -1 || tileY2 == -1)
        {
            actionType = -1;
            actionTime = -1;
            tileX = -1;
            tileY2 = -1;
            defense = -1;
            agility = -1;
            slot = -1;
            cellId = -1;
            return;
        }
        // Cells are indexed row first: [y][x].
        Cell2[][] cells = map.floors[facing].cells;
        if(cells[tileY2][tileX] != null)
        {
            Facility facility = cells[tileY2][tileX].getFacility();
            for(int i = 0; i < map.layers[1].size(); i++)
            {
                Unit other = (Unit) map.layers[1].elementAt(i);
                if(other == this || other.actionType == -1 || other.slot != -1 || other.facing != facing)
                    continue;
                int order[] = other.peekOrder();
                if(order != null && order[0] == 12 && order.length != 2)
                {
                    if(cells[other.tileY2][other.tileX] != null)
                    {
                        Facility otherFacility = cells[other.tileY2][other.tileX].getFacility();
                        // same facility, or the same tile
                        boolean flag = facility != null && facility == otherFacility
                                || other.tileX == tileX && other.tileY2 == tileY2;
                        if(flag)
                            order[2] = other.agility + 1;
                    }
                }
            }

        }
        actionType = -1;
        actionTime = -1;
        tileX = -1;
        tileY2 = -1;
        defense = -1;
        agility = -1;
        slot = -1;
        cellId = -1;
    }

    public final void dispatch()
    {
        if(group == -1 || mode2 == 2)
            return;
        Character character = getAdjacentTiles();
        for(int i = 0; i < map.facilities.size(); i++)
        {
            Facility facility = (Facility) map.facilities.elementAt(i);
            if(facility.group == group)
            {
                facility.group = -1;
                facility.container.remove(facility);
            }
        }

        // group is still set here; it is reset only at the end, so each group is handled once.
        Building2 building = gs.buildingDefs[group];
        gs.vars.values[8] = character.value;
        gs.activeCharacter = character.index;
        // Success needs armor2 to reach the character's required level; success sets building
        // status 3 and failure sets status 1.
        if(armor2 >= character.requiredLevel())
        {
            if(character.hasFlag(512))
                gs.characters[character.index].joined = true;
            gs.showEvent(building.successEvent, true, null, null, 0);
            building.setStatus(3);
        } else
        {
            gs.showEvent(building.failEvent, true, null, null, 0);
            building.setStatus(1);
            if(character.hasFlag(512) && character.tier < 4 && !gs.hasEvent(208))
                gs.showDialog(208, null, null);
        }
        group = -1;
    }

    public final int evaluateMove()
    {
        // The result is the floor's base cost plus adjustments for the cell under posX/posY; a
        // null cell returns the base alone.
        int i = Stage.baseCost(facing);
        map.touch((int) posX, (int) posY);
        Cell2 cell = map.cellAt(facing, posX, posY, false);
        if(cell == null)
            return i;
        boolean flag1 = false;
        int j = cell.typeId();
        if(cell == null)
            return i;
        if(j == 0)
        {
            // an empty cell may sit on top of a slope on the floor below
            Cell2 lower = map.cellAt(facing - 1, posX, posY, false);
            switch(lower.typeId())
            {
            case 116:
            case 117:
            case 124:
                // The cost is computed from the lower cell, 30 below the base.
                i -= 30;
                flag1 = true;
                cell = lower;
                break;
            }
        }
        int k = cell.typeId();
        if(!cell.isBlocked())
        {
            if(k == 116)
            {
                Facility facility = cell.getFacility();
                int dx = cell.x - facility.footprint[0][0].x;
                int dy = cell.y - facility.footprint[0][0].y;
                int world[] = gs.toWorld(cell.x, cell.y);
                int cellGrid[] = gs.toGrid(world[0], world[1]);
                int cellGx = cellGrid[0];
                int cellGy = cellGrid[1];
                int posGrid[] = gs.toGrid((int) posX, (int) posY);
                int posGx = posGrid[0];
                int posGy = posGrid[1];
                // dx and dy are the cell's offset inside the facility footprint, so each part of a
                // multi-cell ramp adds a different amount.
                if(dx == 1 && dy == 0)
                    i += 15;
                else
                if(dx == 1 && dy == 1)
                    i += ((cellGy - posGy + 11) * 15) / 21;
                else
                if(dx == 0 && dy == 0)
                {
                    // posGx - cellGx = 22 gives offset 44, adding 30; 66 gives offset 0, adding
                    // 15.
                    int offset = 44 - (posGx - cellGx - 22);
                    i += (offset * 15) / 44 + 15;
                } else
                if(dx == 2 && dy == 0)
                {
                    int offset = posGx - cellGx - 22;
                    i += (offset * 15) / 44 + 15;
                }
            } else
            if(k == 117)
            {
                // The unit is on the higher of two different floors fromLane and pathEndX and did
                // not arrive through the lower-cell step; the end parts of the ramp then add 15
                // less than an unbounded ramp would.
                if(!flag1 && ((fromLane < pathEndX && pathEndX == facing) || (fromLane > pathEndX && fromLane == facing)))
                {
                    Facility facility = cell.getFacility();
                    int dx = cell.x - facility.footprint[0][0].x;
                    int dy = cell.y - facility.footprint[0][0].y;
                    int world[] = gs.toWorld(cell.x, cell.y);
                    int cellGx = gs.toGrid(world[0], world[1])[0];
                    int posGx = gs.toGrid((int) posX, (int) posY)[0];
                    if(dx == 0 && dy == 0)
                    {
                        int offset = 44 - (posGx - cellGx - 22);
                        i += (offset * 15) / 44 - 15;
                    } else
                    if(dx == 2 && dy == 0)
                    {
                        int offset = posGx - cellGx - 22;
                        i += (offset * 15) / 44 - 15;
                    }
                } else
                {
                    Facility facility = cell.getFacility();
                    int dx = cell.x - facility.footprint[0][0].x;
                    int dy = cell.y - facility.footprint[0][0].y;
                    int world[] = gs.toWorld(cell.x, cell.y);
                    int cellGx = gs.toGrid(world[0], world[1])[0];
                    int posGx = gs.toGrid((int) posX, (int) posY)[0];
                    if(dx == 1 && (dy == 0 || dy == 1))
                        i += 15;
                    else
                    if(dx == 0 && dy == 1)
                    {
                        int offset = posGx - cellGx - 22;
                        // j is reused as a scratch value here; branching uses k.
                        j = (offset * 15) / 44;
                        i += j;
                    } else
                    if(dx == 2 && dy == 1)
                    {
                        int offset = 44 - (posGx - cellGx - 22);
                        j = (offset * 15) / 44;
                        i += j;
                    } else
                    if(dx == 0 && dy == 0)
                    {
                        int offset = 44 - (posGx - cellGx - 22);
                        i += (offset * 15) / 44 + 15;
                    } else
                    if(dx == 2 && dy == 0)
                    {
                        int offset = posGx - cellGx - 22;
                        i += (offset * 15) / 44 + 15;
                    }
                }
            } else
            if(k == 124)
            {
                Facility facility = cell.getFacility();
                if(facility != null)
                {
                    int world[] = gs.toWorld(facility.cell.x, facility.cell.y);
                    // For a height difference of 0 this subtracts 9 * 30 / 42 - 2 = 4; for 33 it
                    // subtracts 42 * 30 / 42 - 2 = 28.
                    i -= ((GameState.heightAt(world[0], world[1]) - GameState.heightAt((int) posX, (int) posY) + 9) * 30) / 42 - 2;
                }
            }
            // A blocked cell adds no move cost, but the -30 from the lower-cell step still
            // applies.
            i += cell.tile().moveCost;
        }
        return i;
    }

    public final void invalidate()
    {
        direction = -1;
    }

    public final void detachFromLeader()
    {
        detach(true);
    }

    public final void clearChildren()
    {
        if(children != null && children.size() > 0)
        {
            // The list is swapped out first, so the loop walks a Vector that is no longer
            // reachable as children.
            Vector oldChildren = children;
            children = new Vector();
            for(int i = 0; i < oldChildren.size(); i++)
            {
                Unit child = (Unit) oldChildren.elementAt(i);
                child.detach(false);
            }

            oldChildren.removeAllElements();
        }
        // pathCache is cleared even when there were no children.
        pathCache = null;
    }

    public final void release()
    {
        // It detaches while its links are still set; they are cleared below.
        if(leader != null)
            detach(true);
        map = null;
        lastTile = null;
        attacker = null;
        anchor = null;
        target = null;
        reserve = null;
        pathCache = null;
        leader = null;
        host = null;
        // Vectors are emptied before being dropped, so any other holder of the same Vector sees it
        // empty.
        if(children != null)
            children.removeAllElements();
        children = null;
        if(attackers != null)
            attackers.removeAllElements();
        attackers = null;
        if(queue != null)
            queue.removeAllElements();
        queue = null;
        cacheTable = null;
        currentTile = null;
        costTable = null;
        carriedItem = null;
    }

    public final void scheduleStart()
    {
        if(gs.isNight())
        {
            flags |= 4096;
            // a minute of the day between 23:00 and 00:59, scaled by 60
            animTimer = (GameState.random(120) + 1380) % 1440 * 60;
        }
    }

    public final boolean isBusy()
    {
        boolean flag = false;
        Cell2 cell = map.cellAt(facing, posX, posY);
        if(cell != null)
        {
            int i = cell.typeId();
            // A null cell counts as not busy.
            if(i == 123 || i == 124 || i == 137 || i == 125)
                flag = true;
        }
        return flag;
    }
}
