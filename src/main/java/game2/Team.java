package game2;

import java.util.Vector;

/** A side: its lists of facilities (nodes) and of members, each a Vector. */
public class Team {

    public Vector[] nodes = {new Vector(), new Vector()};
    public Vector[] members = {new Vector(), new Vector()};
}
