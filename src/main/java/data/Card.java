package data;

/**
 * A card (country) definition: one line of countries.txt, built by BootForm. Columns,
 * tab-separated: 0 id, 1 name, 2 rate in percent, 3 points, 4 equipment ids, 5 tier ids (into
 * GameState.levels), 6 type (1 announces its event once), 7 rank, 8 event id, 9 icon frame,
 * 10 goal (the progress that completes it). selectedIndex is the chosen equipment (-1 none);
 * level, the tier reached (-1 past the last), progress toward goal, locked and announced are set
 * in play. Several names hold the same value: levelIds, milestones and costs; type and kind;
 * frameIndex and icon; goal and total.
 */
public class Card {

    public int id;
    public String name;
    public int rate;
    public int points;
    public int[] equipmentIds;
    public int selectedIndex = -1;
    public int[] levelIds;
    /** The same array as levelIds. */
    public int[] milestones;
    public int[] costs;
    public int level;
    public int progress;
    /** The same number as type. */
    public int kind;
    public int type;
    public int rank;
    public int eventId;
    /** The frame of the card's icon; icon holds the same number. */
    public int frameIndex;
    public int icon;
    /** The progress that completes the card; total holds the same number. */
    public int goal;
    public int total;
    public boolean locked;
    /** Its event (type 1) has been shown. */
    public boolean announced;

    public Card(String line) {
        Fields f = new Fields(line);
        this.id = f.num(0);
        this.name = f.str(1);
        this.rate = f.num(2);
        this.points = f.num(3);
        this.equipmentIds = f.list(4);
        this.levelIds = this.milestones = this.costs = f.list(5);
        this.type = this.kind = f.num(6);
        this.rank = f.num(7);
        this.eventId = f.num(8);
        this.frameIndex = this.icon = f.num(9);
        this.goal = this.total = f.num(10);
    }
}
