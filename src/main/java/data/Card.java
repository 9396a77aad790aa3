package data;

/**
 * A card (country) definition: one line of countries.txt, built by BootForm. Columns,
 * tab-separated: 0 id, 1 name, 2 rate in percent, 3 points, 4 equipment ids, 5 tier ids (into
 * GameState.levels). selectedIndex is the chosen equipment (-1 none); level, the tier reached (-1
 * past the last), and progress toward the next are set in play.
 */
public class Card {

    public int id;
    public String name;
    public int rate;
    public int points;
    public int[] equipmentIds;
    public int selectedIndex = -1;
    public int[] levelIds;
    public int level;
    public int progress;

    public Card(String line) {
        Fields f = new Fields(line);
        this.id = f.num(0);
        this.name = f.str(1);
        this.rate = f.num(2);
        this.points = f.num(3);
        this.equipmentIds = f.list(4);
        this.levelIds = f.list(5);
    }
}
