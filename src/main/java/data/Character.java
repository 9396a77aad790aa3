package data;

/**
 * A character (unit type) definition: one line of charas.txt, built by BootForm with its row
 * number. Columns, tab-separated: 0 name, 1 flags, 2 kind, 3 job, 4 level, 5 most hit points,
 * 6 gauge size, 7 sprite, 8 accessory frame (-1 none), 9 head offset, 10 tier, 11 value,
 * 12 level needed to join, 13 type id, 14 category, 15 face id, 16 colour id, 17 home card id
 * (-1 none), 18 offsets, 19 base offset (lift of its units on the board). Flag 1 marks a special
 * and 2 a rare variant, 4 a mounted and 8 a flying one.
 */
public class Character {

    public int id;
    /** The row number, as id. */
    public int index;
    public String name;
    public int flags;
    public int kind;
    public int job;
    public int level;
    public int spriteId;
    public int accessory;
    public int headOffset;
    public int tier;
    public int value;
    public int typeId;
    /** The cooldown gauge; it wraps to 0 at gaugeMax(). */
    public int gauge;
    /** Visits, capped at 9999 by the caller. */
    public int useCount;
    public boolean joined;
    /** The last event applied to this character. */
    public int event = -1;
    public int category;
    public int faceId;
    public int colorId;
    /** The card (port) it belongs to, -1 none. */
    public int cardId;
    public int[] offsets;
    /** Pixels its units are drawn above their position. */
    public int baseOffset;
    private int maxHp;
    private int gaugeMax;
    private int requiredLevel;

    public Character(int id, String line) {
        Fields f = new Fields(line);
        this.id = this.index = id;
        this.name = f.str(0);
        this.flags = f.num(1);
        this.kind = f.num(2);
        this.job = f.num(3);
        this.level = f.num(4);
        this.maxHp = f.num(5);
        this.gaugeMax = f.num(6);
        this.spriteId = f.num(7);
        this.accessory = f.num(8);
        this.headOffset = f.num(9);
        this.tier = f.num(10);
        this.value = f.num(11);
        this.requiredLevel = f.num(12);
        this.typeId = f.num(13);
        this.category = f.num(14);
        this.faceId = f.num(15);
        this.colorId = f.num(16);
        this.cardId = f.num(17);
        this.offsets = f.list(18);
        this.baseOffset = f.num(19);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public int maxHp() {
        return maxHp;
    }

    public int gaugeMax() {
        return gaugeMax;
    }

    public boolean hasGauge() {
        return gaugeMax > 0;
    }

    public int requiredLevel() {
        return requiredLevel;
    }

    public boolean isSpecial() {
        return hasFlag(1);
    }

    public boolean isRare() {
        return hasFlag(2);
    }

    public boolean isMounted() {
        return hasFlag(4);
    }

    public boolean isFlying() {
        return hasFlag(8);
    }

    public void applyEvent(int id) {
        this.event = id;
    }

    public boolean hasAttribute(int mask) {
        return hasFlag(mask);
    }

    public boolean hasTrait(int mask) {
        return hasFlag(mask);
    }
}
