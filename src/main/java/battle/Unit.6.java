package battle;

import game2.GameState;
import kairo.android.util.Bits;
import model.Character;
import model.Item;

public final class Unit {

    private static GameState game;

    public int baseId;

    public int age;
    private int cacheX;
    private int cacheY;
    private float[][] cacheTable;

    public Stage map;

    public int direction2;

    public float posX;
    public float posY;

    public Combatant siegeWall;
    public Combatant targetUnit;
    public int[] grabbing;
    public int armor;
    public int frameCount;

    public int owner;
    private int layerIndex;
    public int flags;
    public int buffTimer2;
    private int anchorIndex;
    private int lastTargetY;
    public int mode2;
    public int ammo3;

    public int landingDelay;
    public int surroundToggle;
    public int face;
    private int retargetTimer;
    private int surroundMode;
    public int landingMode;

    {
        cacheX = 0;
        cacheY = 0;
        cacheTable = null;
    }

    /**
     * Requires cacheTable to hold at least one row of two floats; it starts null, so calling this
     * before a table is assigned throws.
     */
    public final void smoothPosition() {
        // Record current position in the ring buffer
        cacheTable[cacheX][0] = posX;
        cacheTable[cacheX][1] = posY;
        // cacheY counts stored samples and stops at the table length, so early calls average only
        // the samples recorded so far.
        cacheY++;
        if (cacheY > cacheTable.length)
            cacheY = cacheTable.length;
        cacheX = (cacheX + 1) % cacheTable.length;

        // Compute average of stored positions
        int n = cacheY;
        float avgX = 0.0f;
        float avgY = 0.0f;
        for (int i = 0; i < n; i++) {
            // Walks back from the newest sample; adding the length keeps the index non-negative.
            // With length 4 and cacheX 1, i = 0 reads slot 0 and i = 1 reads slot 3.
            avgX += cacheTable[(cacheX + cacheTable.length - i - 1) % cacheTable.length][0];
            avgY += cacheTable[(cacheX + cacheTable.length - i - 1) % cacheTable.length][1];
        }
        if (n > 0) {
            avgX /= n;
            avgY /= n;
        }

        // Fall back to the raw position when the average drifts too far (half the limit for Y)
        float cap = 6.0f;
        if (mode2 == 2) {
            cap = 100.0f;
        }
        // The X limit is 6, or 100 when mode2 is 2, and Y uses half of it: 3 or 50. With posX 10
        // and an average of 17, X snaps back to 10.
        if (avgX - posX < -cap || cap < avgX - posX) {
            avgX = posX;
        }
        if (avgY - posY < -cap / 2.0f || cap / 2.0f < avgY - posY) {
            avgY = posY;
        }

        // Round to nearest integer and store in render position fields
        float frac = avgX - (int) avgX;
        // The cast truncates toward zero, so this rounds halves away from zero: 2.5 becomes 3 and
        // -2.5 becomes -3.
        if (0.5f <= frac) {
            avgX++;
        }
        if (frac <= -0.5f) {
            avgX--;
        }
        frac = avgY - (int) avgY;
        if (0.5f <= frac) {
            avgY++;
        }
        if (frac <= -0.5f) {
            avgY--;
        }
        ammo3 = (int) avgX;
        buffTimer2 = (int) avgY;
    }

    /**
     * Clearing the history first makes the render position the rounded new position at once
     * instead of easing from old samples.
     */
    public final void setTarget(float nx, float ny, int nd) {
        posX = nx;
        posY = ny;
        direction2 = nd;
        cacheX = 0;
        cacheY = 0;
        smoothPosition();
    }

    public final void handleMode(int nextMode) {
        // Repeats at most once: a mode 4 or 5 without a target becomes 19, which skips the retry
        // check and gets the counter resets.
        while (true) {
            landingDelay = 0;
            surroundToggle = -1;

            if (nextMode == 3 || nextMode == 4 || nextMode == 5 || nextMode == 19) {
                frameCount = 0;
                layerIndex = 0;
                anchorIndex = -1;
                lastTargetY = -1;
            }

            // Modes 4 and 5 need a target; without one, reset and retry as mode 19
            if ((nextMode == 4 || nextMode == 5) && targetUnit == null) {
                clearQueue();
                face = -1;
                stopUnit();
                nextMode = 19;
                continue;
            }

            if (nextMode == 11) {
                game.input.keys[61] = 0;
            }

            if (nextMode == 3 && siegeWall != null) {
                if (siegeWall.item.typeId == 138) {
                    if (siegeWall.queueSize() == 0) {
                        siegeWall.enqueue(new int[]{0, 0});
                    } else {
                        int[] entry = (int[]) siegeWall.queue.firstElement();
                        Item wallItem = siegeWall.item;
                        // Resets the first entry once its count is within 30 of the item's
                        // duration and current is not -1.
                        if (entry[0] >= wallItem.duration - 30 && siegeWall.current != -1) {
                            entry[1] = 0;
                            entry[0] = 0;
                        }
                    }
                }

                if (siegeWall != targetUnit) {
                    retargetTimer++;
                }

                int slot = game.findSlot(siegeWall.item.typeId);
                if (slot != -1) {
                    int[] tmplArr = findTemplate(siegeWall.item.typeId);
                    if (tmplArr != null) {
                        grabbing[slot] = tmplArr[5];
                    }
                }
            }

            if (nextMode == 4 || nextMode == 5) {
                surroundMode = -1;
                retargetTimer = 0;
            }

            if (nextMode == 5) {
                clearQueue();
            }

            // Bit 2 is set before striking, so later mode 4 entries skip this block until the bit
            // is cleared.
            if (nextMode == 4 && mode2 == 1 && !Bits.has(flags, 2)) {
                Combatant withdrawTarget = targetUnit;
                flags |= 2;
                flags = Bits.remove(flags, 256);

                if (withdrawTarget != null) {
                    Character adj = getAdjacentTiles();
                    if (adj.hasFlag(256)) {
                        game.effects[0].spawn(withdrawTarget, this, 0, null, -1);
                    }

                    int dmg = attackTarget(withdrawTarget, false);
                    queueToggle(20, true);
                    showMissEffect();
                    queueToggle(20, true);

                    // The same hit kind, -1 or 0, goes to both takeHit and recordDamage so they
                    // agree.
                    if (adj.hasFlag(256)) {
                        withdrawTarget.takeHit(this, dmg, -1);
                        recordDamage(withdrawTarget, dmg, -1);
                    } else {
                        withdrawTarget.takeHit(this, dmg, 0);
                        recordDamage(withdrawTarget, dmg, 0);
                    }

                    withdrawTarget.item.useCount++;
                }
            }

            landingMode = nextMode;
            return;
        }
    }

}
