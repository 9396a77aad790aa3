package game2;

/** A scrolling text line of the header: tick moves it one pixel on, wrapping after its width. */
public class Ticker {

    public String text = "";
    public int offset;
    public int width = 240;

    public void tick() {
        offset = (offset + 1) % (width + text.length() * 10 + 1);
    }
}
