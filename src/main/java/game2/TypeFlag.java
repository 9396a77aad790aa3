package game2;

/** A mark on one building type: mode set while its facilities are shown highlighted. */
public class TypeFlag {

    public boolean mode;
}
