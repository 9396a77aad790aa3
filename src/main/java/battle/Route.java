package battle;

/** One way toward a goal on another floor: the link tile to walk to, its cost and side (0 left exit). */
public final class Route {

    public Tile tile;
    public int cost;
    public int side;

    public Route(Tile tile, int cost, int side) {
        this.tile = tile;
        this.cost = cost;
        this.side = side;
    }
}
