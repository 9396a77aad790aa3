package game2;

/** The header's two scrolling lines. */
public class Tickers {

    public Ticker[] items = {new Ticker(), new Ticker()};
}
