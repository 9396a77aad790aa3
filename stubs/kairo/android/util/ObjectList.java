/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.util;

/** A growing list with its items and size open to the caller. */
public class ObjectList {

    public Object[] items = new Object[8];
    public int size;

    private void grow(int n) {
        if (n > items.length) {
            Object[] a = new Object[Math.max(n, items.length * 2)];
            System.arraycopy(items, 0, a, 0, size);
            items = a;
        }
    }

    public void add(Object o) {
        grow(size + 1);
        items[size++] = o;
    }

    public void insert(Object o, int index) {
        grow(size + 1);
        System.arraycopy(items, index, items, index + 1, size - index);
        items[index] = o;
        size++;
    }

    public Object lastElement() {
        return items[size - 1];
    }

    /** Keeps the first n items. */
    public void setSize(int n) {
        grow(n);
        for (int i = n; i < size; i++) {
            items[i] = null;
        }
        size = n;
    }

    public void clear() {
        setSize(0);
    }
}
