package battle;

import game2.GameState;
import java.util.Vector;
import model.Building;
import model.Character;

/**
 * A battle unit that lays out its own draw entries each frame from its layer, its orders and its
 * state. peekOrder returns the head order as an int array with the order code in slot 0.
 */
public final class Unit {
    /**
     * Shared by every Unit; layoutSprites reads sprites, settings and the timer from it.
     */
    private static GameState game;
    public Facility target;
    public int layerIndex;
    public Vector children;
    public Unit host;
    public int state;
    public int state2;
    public int age2;
    public Vector queue;
    private int motionFrame;
    public int unitKind;
    public int piece;
    public int[] bonusStats;
    /**
     * Number of valid costTable rows after the last layoutSprites call.
     */
    public int cooldown2;
    /**
     * cooldown3 and ammo hold the offsets passed to the last layoutSprites call.
     */
    public int cooldown3;
    public int ammo;
    /**
     * Centre of the body's main part, without the cursor offset; the bonus icons are placed from
     * it.
     */
    public int baseX;
    public int baseY;
    private int fromLane;
    private int mode2;
    public int level;
    public int power;
    public int mode;
    public float posX;
    public float posY;
    public int baseOffset;
    public int facing;
    public int facing2;
    public int age;
    public int cooldown5;
    public int exp;
    public int kill;
    public int x;
    public int y;
    public Facility attacker;
    /**
     * One draw entry per row. Slot 0 is a mode (1, 2, 4 or 16 here), 2 the depth, 3 the sprite id,
     * 4 the frame, 5 and 6 the x and y. Slot 8 is set only by the kind 9 second entry.
     */
    public int[][] costTable;
    public Stage map;
    private int lastDir;

    /**
     * Fills the sprite draw entries of this unit for the given screen offset
     * and stores how many entries were filled in cooldown2.
     */
    public final void layoutSprites(int cursorX, int ammo3) {
        int cmdIndex = 1;
        Character chara = this.getAdjacentTiles();
        this.cooldown3 = cursorX;
        this.ammo = ammo3;
        // Kind 13 fills two fixed entries and returns at once. They get neither the scroll offset
        // nor the bonus icons, and baseX/baseY are not updated.
        if (chara.kind == 13) {
            int[] costRow = this.costTable[0];
            costRow[1] = -1;
            costRow[0] = 1;
            costRow[5] = this.x + cursorX;
            costRow[6] = this.y + ammo3 - Stage.layerHeight(this.facing);
            costRow[3] = 49;
            costRow[4] = this.age % game.unitSprites.animations[49].frameCount();
            costRow[2] = Integer.MAX_VALUE;
            for (int layer = this.map.layers.length - 1; layer > 0; --layer) {
                Cell2 tile = this.map.cellAt(layer, this.posX, this.posY);
                if (tile != null && !tile.isEmpty() && tile.getType() != 10 && (!tile.isPassage() || tile.linkId != -1)) {
                    break;
                }
            }
            // Row 1 starts as a copy of row 0, so slots not set below, such as slot 1 = -1, carry
            // over.
            System.arraycopy(this.costTable[0], 0, this.costTable[1], 0, this.costTable[0].length);
            int[] shadowRow = this.costTable[1];
            shadowRow[0] = 4;
            shadowRow[5] = this.x + cursorX;
            // The second entry is anchored at layer 0's height whatever facing is, and sorts at
            // 50000001 instead of at the largest int.
            shadowRow[6] = this.y + ammo3 - Stage.layerHeight(0);
            shadowRow[3] = 96;
            shadowRow[4] = 0;
            shadowRow[2] = 50000001;
            this.cooldown2 = 2;
            return;
        }
        int destX = this.x;
        int destY = this.y;
        // The body is drawn evaluateMove() above y, while the kind 9 second entry uses y itself.
        int groundY = destY - this.evaluateMove();
        int[] requestStats = this.costTable[0];
        requestStats[1] = -1;
        requestStats[5] = destX + cursorX;
        requestStats[6] = groundY + ammo3 - this.baseOffset;
        // Slot 0 is 1 in zone 0 and 2 in any other zone.
        requestStats[0] = this.map.zone == 0 ? 1 : 2;
        if (chara.kind == 9) {
            int distanceValue = Stage.layerHeight(this.facing);
            int[] prevCmd = this.peekOrder();
            // A head order 67 moves the sprite by its slot 2. It moves up when facing is below the
            // order's slot 1 and down otherwise. distanceValue moves the opposite way so it keeps
            // the height that the second entry's slot 8 is computed from.
            if (prevCmd != null && prevCmd[0] == 67) {
                if (this.facing < prevCmd[1]) {
                    distanceValue += prevCmd[2];
                    requestStats[6] = requestStats[6] - prevCmd[2];
                } else {
                    distanceValue -= prevCmd[2];
                    requestStats[6] = requestStats[6] + prevCmd[2];
                }
            }
            // This is one below the kind 13 body's Integer.MAX_VALUE, and the second entry below
            // takes one less again.
            requestStats[2] = Integer.MAX_VALUE - 1;
            requestStats[3] = this.state == 0 ? 10 : 11;
            requestStats[4] = this.age % game.effectSprites.animations[requestStats[3]].frameCount();
            int row = this.map.currentLayer();
            if (this.map.cellAt(row, this.posX, this.posY) != null) {
                System.arraycopy(this.costTable[0], 0, this.costTable[1], 0, this.costTable[0].length);
                this.costTable[1][1] = 0;
                this.costTable[1][0] = 16;
                this.costTable[1][5] = destX + cursorX;
                this.costTable[1][6] = destY - Stage.layerHeight(row) + ammo3 - this.baseOffset;
                int[] arrn = this.costTable[1];
                arrn[2] = arrn[2] - 1;
                this.costTable[1][4] = 0;
                this.costTable[1][3] = 12;
                // Slot 8 drops by one per unit of height gap between the unit and the current
                // layer. A gap of 55 gives 200, a gap of 255 or more gives 0, and a negative gap
                // is held at 255.
                int c = distanceValue - Stage.layerHeight(row);
                this.costTable[1][8] = GameState.clamp(255 - c * 1, 0, 255);
                cmdIndex = 2;
            } else {
                cmdIndex = 1;
            }
        } else if (this.state == 16) {
            int[] prevCmd = this.peekOrder();
            Cell2 underFoot = this.map.cellAt(this.facing, this.posX, this.posY);
            // This is the fallback depth when no cell lies under the unit. Zone weighs
            // 1,000,000,000 and layer 50,000,000, so zone 1 on layer 2 gives 1,100,000,000. The
            // product leaves int range once zone reaches 3.
            int underFootM = 1000000000 * this.map.zone + 50000000 * this.facing;
            if (underFoot != null) {
                underFootM = underFoot.depthAt(Stage.layerHeight(this.facing) + groundY);
            }
            // With flag 1024 and a host, the host's head order 67 shifts this sprite the same way
            // a 67 order does for kind 9, judged on the host's facing.
            if (this.hasFlag(1024) && this.host != null) {
                int[] hostOrder = this.host.peekOrder();
                if (hostOrder != null && hostOrder[0] == 67) {
                    if (this.host.facing < hostOrder[1]) {
                        int n4 = 6;
                        requestStats[n4] = requestStats[n4] - hostOrder[2];
                    } else {
                        int n5 = 6;
                        requestStats[n5] = requestStats[n5] + hostOrder[2];
                    }
                }
            }
            // Order 69 raises the sprite by the order's slot 2, and order 70 lowers it by the same
            // amount.
            if (prevCmd != null && (prevCmd[0] == 69 || prevCmd[0] == 70)) {
                boolean straight = prevCmd[0] == 69;
                if (straight) {
                    int n6 = 6;
                    requestStats[n6] = requestStats[n6] - prevCmd[2];
                } else {
                    int n7 = 6;
                    requestStats[n7] = requestStats[n7] + prevCmd[2];
                }
                // Without flag 512 the depth follows the move. A 69 order with a layer above takes
                // that layer's cell depth plus one, so it sorts just over that cell. A 70 order,
                // or a 69 on the top layer, adds one 50,000,000 layer step instead. A 69 with no
                // cell above leaves the depth unchanged.
                if (!this.hasFlag(512)) {
                    if (prevCmd[0] == 69 && this.facing + 1 < this.map.layers.length) {
                        Cell2 nextCell = this.map.cellAt(this.facing + 1, this.posX, this.posY);
                        if (nextCell != null) {
                            underFootM = nextCell.depth + 1;
                        }
                    } else {
                        underFootM += 50000000;
                    }
                }
                requestStats[2] = underFootM;
                requestStats[3] = 58;
                // Order 69 animates by its slot 3 divided by sprite 58's duration,
                // spriteInfo[58][1], then wrapped by the frame count. Order 70 holds frame 0. For
                // example, slot 3 = 25 with duration 5 gives frame 5 before the wrap.
                requestStats[4] = straight ? prevCmd[3] / GameState.spriteInfo[58][1] % game.unitSprites.animations[58].frameCount() : 0;
            } else {
                requestStats[2] = 1000000000 * this.map.zone + 50000000 * this.facing;
                requestStats[3] = 58;
                requestStats[4] = 0;
            }
        } else {
            // No cell at this layer and position means nothing is drawn. cooldown2 becomes 0, and
            // the scroll offset and icons are skipped.
            Cell2 cell = this.map.cellAt(this.facing, this.posX, this.posY);
            if (cell == null) {
                this.cooldown2 = 0;
                return;
            }
            requestStats[2] = cell.depthAt(Stage.layerHeight(this.facing) + groundY);
            // This is the default pose: sprites 5 to 8 by facing2, with the raw age as frame.
            // facing2 is taken as 0 to 3, as the % 4 turns in order 40 and the flag 256 mapping
            // assume.
            requestStats[3] = this.facing2 + 5;
            requestStats[4] = this.age;
            if (cell.getType() == 117 && !cell.isHidden()) {
                // The lift of 25,000,000 is half of the 50,000,000 per-layer step. It is skipped
                // only when fromLane and mode2 differ and facing equals the larger of the two.
                // With fromLane 1 and mode2 2, facing 2 skips the lift and facing 1 keeps it.
                if ((this.fromLane >= this.mode2 || this.mode2 != this.facing) && (this.fromLane <= this.mode2 || this.fromLane != this.facing)) {
                    requestStats[2] = requestStats[2] + 25000000;
                }
            }
            // Mode 2 draws chara.spriteId from effectSprites at a tenth of the age rate, 100
            // deeper, with a frame 0 copy one below it. Kinds 3 to 8 swap the copy's sprite (3→1,
            // 4/5→4, 6/7→7, 8→9); other kinds keep chara.spriteId.
            if (this.mode == 2) {
                requestStats[3] = chara.spriteId;
                requestStats[4] = this.age / 10 % game.effectSprites.animations[requestStats[3]].frameCount();
                requestStats[2] = requestStats[2] + 100;
                System.arraycopy(this.costTable[0], 0, this.costTable[1], 0, this.costTable[0].length);
                this.costTable[1][2] = requestStats[2] - 1;
                this.costTable[1][4] = 0;
                if (chara.kind == 3) {
                    this.costTable[1][3] = 1;
                }
                if (chara.kind == 4 || chara.kind == 5) {
                    this.costTable[1][3] = 4;
                }
                if (chara.kind == 6 || chara.kind == 7) {
                    this.costTable[1][3] = 7;
                }
                if (chara.kind == 8) {
                    this.costTable[1][3] = 9;
                }
                cmdIndex = 2;
            } else {
                // Any exception while picking the pose is printed with the character id, the state
                // and the head order code. Entries filled so far are kept, and layout continues
                // with the scroll offset.
                try {
                    // A set lastDir fixes the sprite id and skips every order and state pose, so
                    // the frame stays at age.
                    if (this.lastDir != -1) {
                        requestStats[3] = this.lastDir;
                    } else {
                        int row2;
                        int[] prevData = null;
                        // prevData is null when there is no target or when motionFrame is past the
                        // building's last frame. Each pose adds prevData's slots 5, 6 and 7 to x,
                        // y and depth only when prevData is present.
                        if (this.target != null) {
                            Building building = this.target.building;
                            if (this.motionFrame < building.frames.length) {
                                prevData = building.frames[this.motionFrame];
                            }
                        }
                        // command is -1 on an empty queue, which falls to the default branch.
                        // cmdParam is 0 when the order holds only its code. Cases that read
                        // cmd[1], cmd[2] or cmd[5] directly rely on the order being that long.
                        int[] cmd = this.peekOrder();
                        int command = -1;
                        int cmdParam = 0;
                        if (cmd != null) {
                            command = cmd[0];
                            if (1 < cmd.length) {
                                cmdParam = cmd[1];
                            }
                        }
                        switch (command) {
                            case 35: {
                                requestStats[3] = this.facing2 + 35;
                                if (cmdParam < 15) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 40) {
                                    requestStats[4] = 1;
                                } else {
                                    requestStats[4] = 2;
                                }
                                this.cooldown5 = cmd[5];
                                if (prevData == null) break;
                                int n8 = 5;
                                requestStats[n8] = requestStats[n8] + prevData[5];
                                int n9 = 6;
                                requestStats[n9] = requestStats[n9] + prevData[6];
                                int n10 = 2;
                                requestStats[n10] = requestStats[n10] + prevData[7];
                                break;
                            }
                            case 38: {
                                requestStats[3] = this.facing2 + 61;
                                // Frames run 0, 2, 1, 2, 0 over the bands below 6, 6–9, 10–11,
                                // 12–19 and 20 on.
                                if (cmdParam < 6) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 10) {
                                    requestStats[4] = 2;
                                } else if (cmdParam < 12) {
                                    requestStats[4] = 1;
                                } else if (cmdParam < 20) {
                                    requestStats[4] = 2;
                                } else {
                                    requestStats[4] = 0;
                                }
                                if (prevData == null) break;
                                int n11 = 5;
                                requestStats[n11] = requestStats[n11] + prevData[5];
                                int n12 = 6;
                                requestStats[n12] = requestStats[n12] + prevData[6];
                                int n13 = 2;
                                requestStats[n13] = requestStats[n13] + prevData[7];
                                break;
                            }
                            case 40: {
                                requestStats[3] = this.facing2 + 5;
                                // originalFrame is still the age set above. Ages 30–35 turn the
                                // sprite one, two, then three quarters round, two values per step.
                                // Ages 66–71 turn it back the other way, and the frame is pinned
                                // to 0 during a turn. For example, facing2 2 at age 32 gives
                                // (2+2)%4+5 = 5.
                                int originalFrame = requestStats[4];
                                if (30 <= originalFrame && originalFrame < 36) {
                                    row2 = originalFrame - 30;
                                    requestStats[3] = row2 < 2 ? (this.facing2 + 1) % 4 + 5 : (row2 < 4 ? (this.facing2 + 2) % 4 + 5 : (row2 < 6 ? (this.facing2 + 3) % 4 + 5 : requestStats[3]));
                                    requestStats[4] = 0;
                                }
                                if (66 <= originalFrame && originalFrame < 72) {
                                    row2 = originalFrame - 66;
                                    requestStats[3] = row2 < 2 ? (this.facing2 + 3) % 4 + 5 : (row2 < 4 ? (this.facing2 + 2) % 4 + 5 : (row2 < 6 ? (this.facing2 + 1) % 4 + 5 : requestStats[3]));
                                    requestStats[4] = 0;
                                }
                                if (prevData == null) break;
                                int n14 = 5;
                                requestStats[n14] = requestStats[n14] + prevData[5];
                                int n15 = 6;
                                requestStats[n15] = requestStats[n15] + prevData[6];
                                int n16 = 2;
                                requestStats[n16] = requestStats[n16] + prevData[7];
                                break;
                            }
                            case 44: {
                                requestStats[3] = 67;
                                if (cmdParam < 18) {
                                    requestStats[4] = 2;
                                } else if (cmdParam < 36) {
                                    requestStats[4] = 3;
                                } else if (cmdParam < 40) {
                                    requestStats[4] = 4;
                                } else if (cmdParam < 42) {
                                    requestStats[4] = 5;
                                } else if (cmdParam < 44) {
                                    requestStats[4] = 6;
                                } else if (cmdParam < 46) {
                                    requestStats[4] = 7;
                                } else if (cmdParam < 48) {
                                    requestStats[4] = 8;
                                } else if (cmdParam < 50) {
                                    requestStats[4] = 9;
                                } else if (cmdParam < 60) {
                                    requestStats[4] = 3;
                                } else {
                                    requestStats[4] = 2;
                                }
                                this.cooldown5 = cmd[5];
                                if (prevData == null) break;
                                int n17 = 5;
                                requestStats[n17] = requestStats[n17] + prevData[5];
                                int n18 = 6;
                                requestStats[n18] = requestStats[n18] + prevData[6];
                                int n19 = 2;
                                requestStats[n19] = requestStats[n19] + prevData[7];
                                break;
                            }
                            case 77: {
                                requestStats[3] = 74;
                                // cmd[2] bounds the order. Values below 10 show frame 0, and from
                                // cmd[2] - 10 on they show frame 3. Between them frames 1 and 2
                                // alternate every 8. For example, cmdParam 18 gives 2 and 26 gives
                                // 1.
                                if (cmdParam < 10) {
                                    requestStats[4] = 0;
                                } else if (cmd[2] - 10 <= cmdParam) {
                                    requestStats[4] = 3;
                                } else {
                                    requestStats[4] = (cmdParam -= 10) / 8 % 2 + 1;
                                }
                                if (prevData == null) break;
                                int n20 = 5;
                                requestStats[n20] = requestStats[n20] + prevData[5];
                                int n21 = 6;
                                requestStats[n21] = requestStats[n21] + prevData[6];
                                int n22 = 2;
                                requestStats[n22] = requestStats[n22] + prevData[7];
                                break;
                            }
                            case 78: {
                                // This matches order 77 with sprite 75, drawn 3 higher when
                                // prevData is applied.
                                requestStats[3] = 75;
                                if (cmdParam < 10) {
                                    requestStats[4] = 0;
                                } else if (cmd[2] - 10 <= cmdParam) {
                                    requestStats[4] = 3;
                                } else {
                                    requestStats[4] = (cmdParam -= 10) / 8 % 2 + 1;
                                }
                                if (prevData == null) break;
                                int n23 = 5;
                                requestStats[n23] = requestStats[n23] + prevData[5];
                                int n24 = 6;
                                requestStats[n24] = requestStats[n24] + prevData[6] - 3;
                                int n25 = 2;
                                requestStats[n25] = requestStats[n25] + prevData[7];
                                break;
                            }
                            case 79: {
                                requestStats[3] = 76;
                                if (cmdParam < 10) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 25) {
                                    requestStats[4] = 2;
                                } else if (cmdParam < 45) {
                                    requestStats[4] = 3;
                                } else if (cmdParam < 60) {
                                    requestStats[4] = 4;
                                } else if (cmdParam < 75) {
                                    requestStats[4] = 5;
                                } else {
                                    requestStats[4] = 0;
                                }
                                this.cooldown5 = cmd[5];
                                if (prevData != null) {
                                    int n26 = 5;
                                    requestStats[n26] = requestStats[n26] + prevData[5];
                                    int n27 = 6;
                                    requestStats[n27] = requestStats[n27] + prevData[6];
                                    int n28 = 2;
                                    requestStats[n28] = requestStats[n28] + prevData[7];
                                }
                                // With an accessory, a mode 4 sprite 77 entry sorts one above the
                                // body and uses the accessory number as its frame.
                                if (chara.accessory == -1) break;
                                System.arraycopy(this.costTable[0], 0, this.costTable[1], 0, this.costTable[0].length);
                                this.costTable[1][0] = 4;
                                this.costTable[1][2] = requestStats[2] + 1;
                                this.costTable[1][3] = 77;
                                this.costTable[1][4] = chara.accessory;
                                cmdIndex = 2;
                                break;
                            }
                            case 74: {
                                requestStats[3] = 71;
                                if (cmdParam < 10) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 20) {
                                    requestStats[4] = 1;
                                } else if (cmdParam < 35) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 40) {
                                    requestStats[4] = 2;
                                } else if (cmdParam < 45) {
                                    requestStats[4] = 3;
                                } else if (cmdParam < 70) {
                                    requestStats[4] = 4;
                                } else if (cmdParam < 71) {
                                    requestStats[4] = 5;
                                } else if (cmdParam < 81) {
                                    requestStats[4] = 6;
                                } else {
                                    // Past 80, the pose switches to sprite 73: frame 0 below 86,
                                    // frame 1 below 91, then frames 2 and 3 alternating every 4.
                                    requestStats[3] = 73;
                                    if (cmdParam < 86) {
                                        requestStats[4] = 0;
                                    } else if (cmdParam < 91) {
                                        requestStats[4] = 1;
                                    } else {
                                        cmdParam -= 91;
                                        requestStats[4] = cmdParam / 4 % 2 + 2;
                                    }
                                }
                                if (prevData == null) break;
                                int n29 = 5;
                                requestStats[n29] = requestStats[n29] + prevData[5];
                                int n30 = 6;
                                requestStats[n30] = requestStats[n30] + prevData[6];
                                int n31 = 2;
                                requestStats[n31] = requestStats[n31] + prevData[7];
                                break;
                            }
                            case 75: {
                                requestStats[3] = 72;
                                if (cmdParam < 5) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 10) {
                                    requestStats[4] = 1;
                                } else {
                                    // From 10 on, frames 2 and 3 alternate every 4. For example,
                                    // cmdParam 12 gives 2 and 15 gives 3.
                                    requestStats[4] = (cmdParam -= 10) / 4 % 2 + 2;
                                }
                                if (prevData == null) break;
                                int n32 = 5;
                                requestStats[n32] = requestStats[n32] + prevData[5];
                                int n33 = 6;
                                requestStats[n33] = requestStats[n33] + prevData[6] - 3;
                                int n34 = 2;
                                requestStats[n34] = requestStats[n34] + prevData[7];
                                break;
                            }
                            case 76: {
                                requestStats[3] = 73;
                                if (cmdParam < 5) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 10) {
                                    requestStats[4] = 1;
                                } else {
                                    requestStats[4] = (cmdParam -= 10) / 4 % 2 + 2;
                                }
                                if (prevData == null) break;
                                int n35 = 5;
                                requestStats[n35] = requestStats[n35] + prevData[5];
                                int n36 = 6;
                                requestStats[n36] = requestStats[n36] + prevData[6];
                                int n37 = 2;
                                requestStats[n37] = requestStats[n37] + prevData[7];
                                break;
                            }
                            case 34: {
                                requestStats[3] = this.facing2 + 13;
                                if (cmdParam < 10) {
                                    requestStats[4] = 1;
                                } else if (cmdParam < 14) {
                                    requestStats[4] = 2;
                                } else {
                                    // From 14 on, frames 4 and 5 alternate every 5.
                                    requestStats[4] = (cmdParam -= 14) / 5 % 2 + 4;
                                }
                                this.cooldown5 = cmd[5];
                                if (prevData == null) break;
                                int n38 = 5;
                                requestStats[n38] = requestStats[n38] + prevData[5];
                                int n39 = 6;
                                requestStats[n39] = requestStats[n39] + prevData[6];
                                int n40 = 2;
                                requestStats[n40] = requestStats[n40] + prevData[7];
                                break;
                            }
                            case 42: {
                                requestStats[3] = this.facing2 == 1 || this.facing2 == 0 ? 46 : 47;
                                // Order 42 reads cmd[1] directly and loops every 30 after a delay
                                // of 5. Residues 2–12 step through frames 1 to 4, two values each
                                // and five on frame 4; all other values show frame 0.
                                int shifted = cmd[1] - 5;
                                requestStats[4] = 0;
                                if (shifted >= 0) {
                                    row2 = shifted % 30;
                                    if (2 <= row2) {
                                        if (row2 < 4) {
                                            requestStats[4] = 1;
                                        } else if (row2 < 6) {
                                            requestStats[4] = 2;
                                        } else if (row2 < 8) {
                                            requestStats[4] = 3;
                                        } else if (row2 < 13) {
                                            requestStats[4] = 4;
                                        } else {
                                            requestStats[4] = 0;
                                        }
                                    } else {
                                        requestStats[4] = 0;
                                    }
                                }
                                if (prevData == null) break;
                                int n41 = 5;
                                requestStats[n41] = requestStats[n41] + prevData[5];
                                int n42 = 6;
                                requestStats[n42] = requestStats[n42] + prevData[6];
                                int n43 = 2;
                                requestStats[n43] = requestStats[n43] + prevData[7];
                                break;
                            }
                            case 43: {
                                requestStats[3] = this.facing2 == 1 || this.facing2 == 0 ? 46 : 47;
                                // Order 43 uses the same frame steps on a 24 loop, starting after
                                // 8, or after 20 when piece is 1.
                                cmdParam -= 8;
                                if (this.piece == 1) {
                                    cmdParam -= 12;
                                }
                                requestStats[4] = 0;
                                if (cmdParam >= 0) {
                                    if (2 <= (row2 = cmdParam % 24)) {
                                        if (row2 < 4) {
                                            requestStats[4] = 1;
                                        } else if (row2 < 6) {
                                            requestStats[4] = 2;
                                        } else if (row2 < 8) {
                                            requestStats[4] = 3;
                                        } else if (row2 < 13) {
                                            requestStats[4] = 4;
                                        } else {
                                            requestStats[4] = 0;
                                        }
                                    } else {
                                        requestStats[4] = 0;
                                    }
                                }
                                if (prevData == null) break;
                                int n44 = 5;
                                requestStats[n44] = requestStats[n44] + prevData[5];
                                int n45 = 6;
                                requestStats[n45] = requestStats[n45] + prevData[6];
                                int n46 = 2;
                                requestStats[n46] = requestStats[n46] + prevData[7];
                                break;
                            }
                            case 46: {
                                requestStats[3] = 69;
                                if (cmdParam > 0) {
                                    requestStats[4] = cmdParam < 5 ? 1 : (cmdParam < 10 ? 2 : 0);
                                } else {
                                    requestStats[4] = 0;
                                }
                                if (prevData == null) break;
                                int n47 = 5;
                                requestStats[n47] = requestStats[n47] + prevData[5];
                                int n48 = 6;
                                requestStats[n48] = requestStats[n48] + prevData[6];
                                int n49 = 2;
                                requestStats[n49] = requestStats[n49] + prevData[7];
                                break;
                            }
                            case 45: {
                                requestStats[3] = 68;
                                if (cmdParam < 5) {
                                    requestStats[4] = 1;
                                } else {
                                    requestStats[4] = cmdParam < 35 ? 2 : (cmdParam < 40 ? 1 : 0);
                                }
                                if (prevData == null) break;
                                int n50 = 5;
                                requestStats[n50] = requestStats[n50] + prevData[5];
                                int n51 = 6;
                                requestStats[n51] = requestStats[n51] + prevData[6];
                                int n52 = 2;
                                requestStats[n52] = requestStats[n52] + prevData[7];
                                break;
                            }
                            case 39: {
                                requestStats[3] = 57;
                                if (cmdParam < 10) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 20) {
                                    requestStats[4] = 1;
                                } else if (cmdParam < 35) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 40) {
                                    requestStats[4] = 2;
                                } else if (cmdParam < 45) {
                                    requestStats[4] = 3;
                                } else if (cmdParam < 70) {
                                    requestStats[4] = 4;
                                } else if (cmdParam < 71) {
                                    requestStats[4] = 5;
                                } else if (cmdParam < 72) {
                                    requestStats[4] = 6;
                                } else if (cmdParam < 73) {
                                    requestStats[4] = 7;
                                } else {
                                    requestStats[4] = 8;
                                }
                                if (prevData == null) break;
                                int n53 = 5;
                                requestStats[n53] = requestStats[n53] + prevData[5];
                                int n54 = 6;
                                requestStats[n54] = requestStats[n54] + prevData[6];
                                int n55 = 2;
                                requestStats[n55] = requestStats[n55] + prevData[7];
                                break;
                            }
                            case 52: {
                                // Frame 1 of sprite facing2 + 41 shows for values 1–7 and 35–44;
                                // otherwise the default sprite holds frame 0.
                                if (cmdParam > 0 && cmdParam < 8) {
                                    requestStats[3] = this.facing2 + 41;
                                    requestStats[4] = 1;
                                } else if (35 <= cmdParam && cmdParam < 45) {
                                    requestStats[3] = this.facing2 + 41;
                                    requestStats[4] = 1;
                                } else {
                                    requestStats[4] = 0;
                                }
                                if (prevData == null) break;
                                int n56 = 5;
                                requestStats[n56] = requestStats[n56] + prevData[5];
                                int n57 = 6;
                                requestStats[n57] = requestStats[n57] + prevData[6];
                                int n58 = 2;
                                requestStats[n58] = requestStats[n58] + prevData[7];
                                break;
                            }
                            case 51: {
                                if (15 <= cmdParam && cmdParam < 25) {
                                    requestStats[3] = this.facing2 + 41;
                                    requestStats[4] = 1;
                                } else {
                                    requestStats[3] = this.facing2 + 1;
                                    requestStats[4] = 0;
                                }
                                if (prevData == null) break;
                                int n59 = 5;
                                requestStats[n59] = requestStats[n59] + prevData[5];
                                int n60 = 6;
                                requestStats[n60] = requestStats[n60] + prevData[6];
                                int n61 = 2;
                                requestStats[n61] = requestStats[n61] + prevData[7];
                                break;
                            }
                            case 36: {
                                requestStats[3] = 40;
                                requestStats[4] = cmdParam < 5 ? 0 : (cmdParam < 10 ? 1 : (cmdParam < 20 ? 2 : (cmdParam < 40 ? 3 : (cmdParam < 50 ? 4 : 0))));
                                this.cooldown5 = cmd[5];
                                if (prevData == null) break;
                                int n62 = 5;
                                requestStats[n62] = requestStats[n62] + prevData[5];
                                int n63 = 6;
                                requestStats[n63] = requestStats[n63] + prevData[6];
                                int n64 = 2;
                                requestStats[n64] = requestStats[n64] + prevData[7];
                                break;
                            }
                            case 41: {
                                requestStats[3] = this.facing2 + 5;
                                // Past 20, order 41 repeats every 60. Three-value windows at
                                // residues 0, 15, 30 and 45 keep the default sprite and its age
                                // frame; the rest show sprite facing2 + 21 at frame 1.
                                int shifted = cmd[1] - 20;
                                int p1 = shifted % 60;
                                if (shifted >= 0 && p1 != 0 && p1 != 1 && p1 != 2 && p1 != 45 && p1 != 46 && p1 != 47 && p1 != 15 && p1 != 16 && p1 != 17 && p1 != 30 && p1 != 31 && p1 != 32) {
                                    requestStats[3] = this.facing2 + 21;
                                    requestStats[4] = 1;
                                }
                                if (prevData == null) break;
                                int n65 = 5;
                                requestStats[n65] = requestStats[n65] + prevData[5];
                                int n66 = 6;
                                requestStats[n66] = requestStats[n66] + prevData[6];
                                int n67 = 2;
                                requestStats[n67] = requestStats[n67] + prevData[7];
                                break;
                            }
                            case 37: {
                                requestStats[3] = 45;
                                if (prevData == null) break;
                                int n68 = 5;
                                requestStats[n68] = requestStats[n68] + prevData[5];
                                int n69 = 6;
                                requestStats[n69] = requestStats[n69] + prevData[6];
                                int n70 = 2;
                                requestStats[n70] = requestStats[n70] + prevData[7];
                                break;
                            }
                            default: {
                                if (this.state == 17 && this.queue.size() == 0) {
                                    requestStats[3] = 22;
                                    requestStats[4] = this.age / GameState.spriteInfo[22][1] % game.unitSprites.animations[22].frameCount();
                                    break;
                                }
                                if (this.state == 13) {
                                    requestStats[3] = 24;
                                    requestStats[4] = this.age / GameState.spriteInfo[24][1] % game.unitSprites.animations[24].frameCount();
                                    break;
                                }
                                if (this.state == 14) {
                                    requestStats[4] = 0;
                                    // State 14 animates sprite 24 only when setting 45 is 5, 6 or
                                    // 7; otherwise it holds frame 0 of the default sprite.
                                    int special = game.settings.values[45];
                                    if (special != 7 && special != 5) {
                                        if (special != 6) break;
                                    }
                                    requestStats[3] = 24;
                                    requestStats[4] = this.age / GameState.spriteInfo[24][1] % game.unitSprites.animations[24].frameCount();
                                    break;
                                }
                                if (this.state == 12) {
                                    requestStats[4] = 0;
                                    // In mode 1, state 12 shows sprite 43 frame 1 at ages 0–9 and
                                    // 30–39 and adds no extra entries.
                                    if (this.mode == 1) {
                                        if (this.age >= 0 && this.age < 10) {
                                            requestStats[3] = 43;
                                            requestStats[4] = 1;
                                        }
                                        if (30 <= this.age && this.age < 40) {
                                            requestStats[3] = 43;
                                            requestStats[4] = 1;
                                        }
                                        break;
                                    }
                                    if (5 <= this.age && this.age < 15) {
                                        requestStats[3] = 41;
                                        requestStats[4] = 2;
                                    }
                                    if (25 <= this.age && this.age < 35) {
                                        requestStats[3] = 41;
                                        requestStats[4] = 2;
                                    }
                                    if (43 <= this.age) {
                                        requestStats[3] = 54;
                                        requestStats[4] = 0;
                                    }
                                    // Ages 1–14 add a sprite 86 entry at frame 1, offset +6, -12
                                    // and nudged one more each way before age 7. Ages 26–39 add
                                    // one at frame 0, nudged from age 32. The windows never
                                    // overlap, so at most one entry is added.
                                    if (this.age > 0 && this.age < 15) {
                                        System.arraycopy(this.costTable[0], 0, this.costTable[1], 0, this.costTable[0].length);
                                        this.costTable[1][0] = 4;
                                        int[] arrn = this.costTable[1];
                                        arrn[5] = arrn[5] + 6;
                                        arrn = this.costTable[1];
                                        arrn[6] = arrn[6] - 12;
                                        this.costTable[1][2] = requestStats[2] - 1;
                                        this.costTable[1][3] = 86;
                                        this.costTable[1][4] = 1;
                                        if (this.age < 7) {
                                            arrn = this.costTable[1];
                                            arrn[5] = arrn[5] + 1;
                                            arrn = this.costTable[1];
                                            arrn[6] = arrn[6] - 1;
                                        }
                                        cmdIndex = 2;
                                    }
                                    if (25 >= this.age || this.age >= 40) break;
                                    System.arraycopy(this.costTable[0], 0, this.costTable[cmdIndex], 0, this.costTable[0].length);
                                    this.costTable[cmdIndex][0] = 4;
                                    int[] arrn = this.costTable[cmdIndex];
                                    arrn[5] = arrn[5] + 6;
                                    arrn = this.costTable[cmdIndex];
                                    arrn[6] = arrn[6] - 12;
                                    this.costTable[cmdIndex][2] = requestStats[2] - 1;
                                    this.costTable[cmdIndex][3] = 86;
                                    this.costTable[cmdIndex][4] = 0;
                                    if (32 <= this.age) {
                                        arrn = this.costTable[cmdIndex];
                                        arrn[5] = arrn[5] + 1;
                                        arrn = this.costTable[cmdIndex];
                                        arrn[6] = arrn[6] - 1;
                                    }
                                    ++cmdIndex;
                                    break;
                                }
                                if (this.state == 4) {
                                    // State 4 takes its pose from the attacker's first pose frame.
                                    // A spriteInfo slot 2 other than -1 is the base to which
                                    // facing2 is added. Without an attacker the default pose
                                    // stays.
                                    if (this.attacker == null) break;
                                    int[] frame = this.attacker.building.poses[0][0];
                                    int frameId = frame[8];
                                    requestStats[3] = GameState.spriteInfo[frameId][2] != -1 ? GameState.spriteInfo[frameId][2] + this.facing2 : frameId;
                                    int n80 = 5;
                                    requestStats[n80] = requestStats[n80] + frame[5];
                                    int n81 = 6;
                                    requestStats[n81] = requestStats[n81] + frame[6];
                                    int n82 = 2;
                                    requestStats[n82] = frame[7] + requestStats[n82];
                                    requestStats[4] = 0;
                                    break;
                                }
                                // Reaching the target pose below needs a target plus either state
                                // 3 or order 47. Every other case is settled by the state checks
                                // inside this block.
                                if (this.state != 3 && command != 47 || this.target == null) {
                                    if (this.state == 5) {
                                        int arg = this.layerIndex;
                                        // Order 47 supplies the progress value; otherwise
                                        // layerIndex does. The frame is that value divided by the
                                        // chosen sprite's duration, spriteInfo[..][1].
                                        if (command == 47) {
                                            arg = cmdParam;
                                        }
                                        if (prevData != null) {
                                            int category = prevData[8];
                                            if (GameState.spriteInfo[category][2] != -1) {
                                                category = GameState.spriteInfo[category][2] + this.facing2;
                                            }
                                            requestStats[3] = category;
                                            int n89 = 5;
                                            requestStats[n89] = requestStats[n89] + prevData[5];
                                            int n90 = 6;
                                            requestStats[n90] = requestStats[n90] + prevData[6];
                                            int n91 = 2;
                                            requestStats[n91] = prevData[7] + requestStats[n91];
                                            requestStats[4] = arg / GameState.spriteInfo[category][1];
                                        }
                                        break;
                                    }
                                    if (this.state == 19) {
                                        // Once layerIndex reaches 40, state 19 switches to frame 0
                                        // of sprite 10 for facing2 0 or 1, or sprite 11 otherwise.
                                        if (this.layerIndex >= 40) {
                                            requestStats[3] = 11;
                                            if (this.facing2 == 0 || this.facing2 == 1) {
                                                requestStats[3] = 10;
                                            }
                                            requestStats[4] = 0;
                                        }
                                        break;
                                    }
                                    if (this.state == 7) {
                                        requestStats[3] = 22;
                                        requestStats[4] = this.age / GameState.spriteInfo[requestStats[3]][1];
                                        break;
                                    }
                                    if (this.state != 0 || cell == null || cell.isHidden()) break;
                                    int cellType = cell.getType();
                                    if (cellType == 132) {
                                        Building site = cell.getBuilding();
                                        int[] unitPos = game.project((int) this.posX, (int) this.posY);
                                        int sx = unitPos[0];
                                        int sy = unitPos[1];
                                        int[] origin = game.cellOrigin(cell.col, cell.row);
                                        int[] screen = game.project(origin[0] + 22, origin[1] + 21);
                                        // The unit's projected point must fall inside the site's
                                        // box, 44 by 21 per cell, inset 15 on each side, 4 at the
                                        // top and 8 at the bottom. A 2×2 site gives a 58 by 30
                                        // box.
                                        int ww = site.width * 44;
                                        int hh = site.height * 21;
                                        if (!kairo.android.util.Geometry.contains(sx, sy, screen[0] - ww + 15, screen[1] - hh + 4, ww - 30, hh - 12)) break;
                                        requestStats[3] = this.facing2 + 17;
                                        requestStats[4] = this.age / GameState.spriteInfo[requestStats[3]][1];
                                        break;
                                    }
                                    if (cellType != 131) break;
                                    int[] origin = game.cellOrigin(cell.col, cell.row);
                                    int dx = origin[0] + 22 - (int) this.posX;
                                    int dy = origin[1] - 1 - (int) this.posY;
                                    // squash the horizontal distance to compare against a round area
                                    if ((dx = dx * 21 / 47) * dx + dy * dy >= 144) break;
                                    requestStats[3] = this.facing2 + 17;
                                    requestStats[4] = this.age / GameState.spriteInfo[requestStats[3]][1];
                                    break;
                                }
                                Building building = this.target.building;
                                int arg = this.layerIndex;
                                if (command == 47) {
                                    arg = cmdParam;
                                }
                                if (prevData != null) {
                                    int category = prevData[8];
                                    if (GameState.spriteInfo[category][2] != -1) {
                                        category = GameState.spriteInfo[category][2] + this.facing2;
                                    }
                                    // Building types override the sprite: 136 from arg 8 on, 66
                                    // while 5 <= arg < duration - 10, and 55 when the character is
                                    // neither mounted nor flying. The frame then divides arg by
                                    // the overriding sprite's duration.
                                    if (building.buildingType == 136 && arg >= 8) {
                                        category = 39;
                                    }
                                    if (building.buildingType == 66 && 5 <= arg && arg < building.duration - 10) {
                                        category = 70;
                                    }
                                    if (building.buildingType == 55 && !chara.isMounted() && !chara.isFlying()) {
                                        category = 55;
                                    }
                                    requestStats[3] = category;
                                    int n86 = 5;
                                    requestStats[n86] = requestStats[n86] + prevData[5];
                                    int n87 = 6;
                                    requestStats[n87] = requestStats[n87] + prevData[6];
                                    int n88 = 2;
                                    requestStats[n88] = prevData[7] + requestStats[n88];
                                    requestStats[4] = arg / GameState.spriteInfo[category][1];
                                    // These checks come after the frame is computed, so they
                                    // replace sprite and frame together. Type 138 shows sprite 61
                                    // frame 2 in alternate 6-value blocks of arg 43–179. For
                                    // example, arg 48 shows it and arg 54 does not.
                                    if (building.buildingType == 59 && this.hasFlag(2048)) {
                                        requestStats[3] = 68;
                                        requestStats[4] = 2;
                                    }
                                    if (building.buildingType == 138 && 43 <= arg && arg < 180 && arg / 6 % 2 == 0) {
                                        requestStats[3] = 61;
                                        requestStats[4] = 2;
                                    }
                                }
                                // Sprite 25 with an accessory gets the same sprite 77 entry as
                                // order 79.
                                if (requestStats[3] != 25 || chara.accessory == -1) break;
                                System.arraycopy(this.costTable[0], 0, this.costTable[1], 0, this.costTable[0].length);
                                this.costTable[1][0] = 4;
                                this.costTable[1][2] = requestStats[2] + 1;
                                this.costTable[1][3] = 77;
                                this.costTable[1][4] = chara.accessory;
                                cmdIndex = 2;
                                break;
                            }
                        }
                    }
                    // Every pose above leaves an unbounded frame value such as age or arg /
                    // duration. It is wrapped here against the frame count of the chosen
                    // unitSprites animation.
                    requestStats[4] = requestStats[4] % game.unitSprites.animations[requestStats[3]].frameCount();
                    // Sprite 3 alone gets a copy of itself two higher in depth.
                    if (3 <= requestStats[3] && requestStats[3] <= 3) {
                        System.arraycopy(this.costTable[0], 0, this.costTable[cmdIndex], 0, this.costTable[0].length);
                        this.costTable[cmdIndex][2] = requestStats[2] + 2;
                        this.costTable[cmdIndex][3] = 3 + requestStats[3] - 3;
                        ++cmdIndex;
                    }
                    // Flag 256 adds an overlay for sprites 1–4 and 5–8, mapped to 0–3 and drawn as
                    // sprite 67 + that value with the body's frame. Values 2 and 3 sort two above
                    // the body, 0 and 1 two below. For example, sprite 7 maps to 2 and draws
                    // sprite 69 above.
                    if (this.hasFlag(256)) {
                        int category = -1;
                        if (5 <= requestStats[3] && requestStats[3] <= 8) {
                            category = requestStats[3] - 5;
                        }
                        if (1 <= requestStats[3] && requestStats[3] <= 4) {
                            category = requestStats[3] - 1;
                        }
                        if (category != -1) {
                            System.arraycopy(this.costTable[0], 0, this.costTable[cmdIndex], 0, this.costTable[0].length);
                            this.costTable[cmdIndex][0] = 4;
                            if (category == 2 || category == 3) {
                                this.costTable[cmdIndex][2] = requestStats[2] + 2;
                            } else {
                                this.costTable[cmdIndex][2] = requestStats[2] - 2;
                            }
                            this.costTable[cmdIndex][3] = 67 + category;
                            ++cmdIndex;
                        }
                    }
                    // This shift runs after the frame wrap and the flag 256 overlay. So the frame
                    // was wrapped against the unshifted sprite and the overlay was picked from it,
                    // while baseX/baseY below read parts of the shifted sprite.
                    if (chara.kind == 2 && this.children != null && this.children.size() > 0) {
                        requestStats[3] = requestStats[3] + 25;
                    }
                } catch (Exception e) {
                    System.out.println(new StringBuilder().append(this.getAdjacentTiles().id).append(":").append(this.state).append(",").append(this.peekOrder() != null ? this.peekOrder()[0] : -1).toString());
                }
            }
        }
        // Only entries filled so far get the map scroll added. The icon entries below pick it up
        // through baseX/baseY, which are read back from row 0 after this step.
        int[] offset = this.map.scrollOffset();
        int k = 0;
        while (k < cmdIndex) {
            int[] arrn = this.costTable[k];
            arrn[5] = arrn[5] + offset[0];
            int[] arrn2 = this.costTable[k];
            arrn2[6] = arrn2[6] + offset[1];
            ++k;
        }
        // This is skipped in mode 2, where slot 3 names an effectSprites animation rather than a
        // unitSprites one.
        if (this.mode != 2) {
            int[][] frames = game.unitSprites.animations[requestStats[3]].frameParts(requestStats[4]);
            k = 0;
            while (k < frames.length) {
                int[] frame = frames[k];
                // baseX/baseY are the centre of the first part whose slot 1 is 0 or 1. They
                // exclude the cursor offset but keep the scroll offset added above, and baseY is
                // raised a further 6 plus headOffset. If no part matches, both keep their values
                // from an earlier call.
                if (frame[1] == 0 || frame[1] == 1) {
                    this.baseX = requestStats[5] - cursorX + frame[6] + frame[4] / 2;
                    this.baseY = requestStats[6] - ammo3 + frame[7] + frame[5] / 2 - 6 - this.getAdjacentTiles().headOffset;
                    break;
                }
                ++k;
            }
        }
        // A bonus marker adds two icon entries 3 below the body's centre. The first is sprite 105
        // with facing2 as its frame. The second is sprite 106, one higher in depth and animated by
        // the global timer. costTable must hold two free rows past the last filled one for this.
        if (this.bonusStats != null && this.bonusStats[1] != -1) {
            System.arraycopy(this.costTable[0], 0, this.costTable[cmdIndex], 0, this.costTable[0].length);
            this.costTable[cmdIndex][0] = 4;
            this.costTable[cmdIndex][2] = requestStats[2] + 1;
            this.costTable[cmdIndex][3] = 105;
            this.costTable[cmdIndex][4] = this.facing2;
            this.costTable[cmdIndex][5] = this.baseX + cursorX;
            this.costTable[cmdIndex][6] = this.baseY + ammo3 + 3;
            System.arraycopy(this.costTable[cmdIndex], 0, this.costTable[cmdIndex + 1], 0, this.costTable[cmdIndex + 1].length);
            int[] arrn = this.costTable[cmdIndex + 1];
            arrn[2] = arrn[2] + 1;
            this.costTable[cmdIndex + 1][3] = 106;
            this.costTable[cmdIndex + 1][4] = game.timer.frame % game.iconSprites.animations[106].frameCount();
            cmdIndex += 2;
        }
        // Rows from cooldown2 on are never cleared and keep data from earlier calls.
        this.cooldown2 = cmdIndex;
    }
}
