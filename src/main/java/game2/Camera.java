package game2;

/** The view onto the map: its zoom in percent, and the offset that takes map pixels to the screen. */
public class Camera {

    public int zoom = 100;

    public int getOffsetX() {
        return -GameState.getInstance().cameraX;
    }

    public int getOffsetY() {
        return -GameState.getInstance().cameraY;
    }
}
