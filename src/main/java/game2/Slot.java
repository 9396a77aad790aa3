package game2;

import java.util.Vector;

/** A group of facilities of one building type (typeId); members holds them. */
public class Slot {

    public int typeId = -1;
    public Vector members = new Vector();
}
