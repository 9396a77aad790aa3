package data;

/**
 * One line of a game table, split at tabs. A number field that is missing or not a number reads
 * as 0; list fields hold numbers split at ',', rows of them split at ';' and tables of rows split
 * at '/'.
 */
final class Fields {

    private final String[] parts;

    Fields(String line) {
        this.parts = line.split("\t", -1);
    }

    String str(int i) {
        return i < parts.length ? parts[i] : "";
    }

    int num(int i) {
        try {
            return Integer.parseInt(str(i).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    int[] list(int i) {
        return list(str(i));
    }

    int[][] rows(int i) {
        return rows(str(i));
    }

    int[][][] table(int i) {
        String s = str(i);
        if (s.length() == 0) return new int[0][][];
        String[] t = s.split("/", -1);
        int[][][] out = new int[t.length][][];
        for (int k = 0; k < t.length; k++) out[k] = rows(t[k]);
        return out;
    }

    private static int[][] rows(String s) {
        if (s.length() == 0) return new int[0][];
        String[] r = s.split(";", -1);
        int[][] out = new int[r.length][];
        for (int k = 0; k < r.length; k++) out[k] = list(r[k]);
        return out;
    }

    private static int[] list(String s) {
        if (s.trim().length() == 0) return new int[0];
        String[] v = s.split(",");
        int[] out = new int[v.length];
        for (int k = 0; k < v.length; k++) {
            try {
                out[k] = Integer.parseInt(v[k].trim());
            } catch (NumberFormatException e) {
                out[k] = 0;
            }
        }
        return out;
    }
}
