/*
 * Implements java.util.Map on top of the superclass u_2 and exposes three live views: entrySet,
 * keySet and values. Each view is an inner class created on first request and cached in n, o or
 * p_3. Views read and remove through the inherited index-based calls f, j, h and i, so a change
 * made through a view changes the map, and the reverse. Entry iteration reuses one d_2 object as
 * both iterator and entry, while key and value iteration go through l_2 subclasses. The bulk
 * helpers k, m and n back the key view's containsAll, removeAll and retainAll.
 */
package p;

import java.lang.reflect.Array;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class a_2 extends u_2 implements Map {

    /**
     * One object serves as both the iterator and each entry it returns. next moves position l
     * forward and returns this, so an entry kept across another next call reflects the newer
     * position. k is the last index to visit, and m records whether next has run since the last
     * remove; entry methods throw until it has.
     */
    final class d_2 implements Iterator, Map.Entry {

        int k;
        int l;
        boolean m;

        /**
         * Starts before the first element. For a size-3 map, k is 2 and l is -1, so hasNext is
         * true at l = -1, 0 and 1, giving three calls to next.
         */
        d_2() {
            k = size() - 1;
            l = -1;
        }

        @Override
        public Map.Entry next() {
            if (!hasNext())
                throw new NoSuchElementException();
            l++;
            m = true;
            return this;
        }

        @Override
        public boolean equals(Object object) {
            if (!m)
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            if (!(object instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry) object;
            // Compares, via q.a_2.c, the other entry's key with f(l) and its value with j(l) at
            // the current position.
            return q.a_2.c(e.getKey(), f(l))
                    && q.a_2.c(e.getValue(), j(l));
        }

        @Override
        public Object getKey() {
            if (!m)
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            return f(l);
        }

        @Override
        public Object getValue() {
            if (!m)
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            return j(l);
        }

        @Override
        public boolean hasNext() {
            return l < k;
        }

        @Override
        public int hashCode() {
            if (!m)
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            Object key = f(l);
            Object value = j(l);
            // Follows the Map.Entry hash rule: key hash XOR value hash, with null counting as 0.
            return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
        }

        @Override
        public void remove() {
            if (!m)
                throw new IllegalStateException();
            // Both l and k drop by one afterwards, so the next call to next returns to the same
            // index. For size 3, removing at l = 0 gives l = -1 and k = 1, leaving two more
            // visits.
            h(l);
            l--;
            k--;
            // Clearing m forbids a second remove, or any entry access, until next runs again.
            m = false;
        }

        @Override
        public Object setValue(Object object) {
            if (!m)
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            // Writes through i at the current position and returns whatever i returns.
            return i(l, object);
        }

        @Override
        public String toString() {
            return getKey() + "=" + getValue();
        }
    }

    /**
     * Entry-set view: size comes from the map, and each iterator call builds a fresh d_2. Other
     * Set operations come from AbstractSet's iterator-based defaults.
     */
    final class a_3 extends AbstractSet {

        a_3() {
        }

        @Override
        public int size() {
            return a_2.this.size();
        }

        @Override
        public Iterator iterator() {
            return new d_2();
        }
    }

    /**
     * Key iterator that gives l_2 the current size, reads through f and removes through h.
     */
    final class b_2 extends l_2 {

        b_2() {
            super(a_2.this.size());
        }

        @Override
        protected Object b(int index) {
            return a_2.this.f(index);
        }

        @Override
        protected void c(int index) {
            a_2.this.h(index);
        }
    }

    /**
     * Key-set view backed by the map. Membership and removal use the map's key lookups, and the
     * bulk operations delegate to k, m and n.
     */
    final class c_2 implements Set {

        c_2() {
        }

        public int size() {
            return a_2.this.size();
        }

        public boolean isEmpty() {
            return a_2.this.isEmpty();
        }

        public boolean contains(Object o) {
            return containsKey(o);
        }

        public Iterator iterator() {
            return new b_2();
        }

        public Object[] toArray() {
            int size = size();
            Object[] result = new Object[size];
            for (int i = 0; i < size; i++) {
                result[i] = f(i);
            }
            return result;
        }

        /**
         * Follows Collection.toArray(T[]): an array that is too short is replaced by a new one of
         * the same component type. When the array is longer, the slot after the last element is
         * nulled. With length 5 and size 3, indexes 0–2 are filled, index 3 becomes null and index
         * 4 is left as it was.
         */
        public Object[] toArray(Object[] a) {
            int size = size();
            if (a.length < size) {
                Class<? extends Object[]> clazz = a.getClass();
                a = (Object[]) Array.newInstance(clazz.getComponentType(), size);
            }
            for (int i = 0; i < size; i++) {
                a[i] = f(i);
            }
            if (a.length > size) {
                a[size] = null;
            }
            return a;
        }

        public boolean add(Object o) {
            // A key cannot be added without a value, so add and addAll are unsupported.
            throw new UnsupportedOperationException();
        }

        public boolean addAll(Collection collection) {
            throw new UnsupportedOperationException();
        }

        public boolean remove(Object o) {
            // A negative index from d is treated as absent, and nothing is removed.
            int index = d(o);
            if (index >= 0) {
                h(index);
                return true;
            } else {
                return false;
            }
        }

        public boolean containsAll(Collection collection) {
            return k(collection);
        }

        public boolean removeAll(Collection collection) {
            return m(collection);
        }

        public boolean retainAll(Collection collection) {
            return n(collection);
        }

        public void clear() {
            a_2.this.clear();
        }

        public boolean equals(Object o) {
            return l(this, o);
        }

        public int hashCode() {
            // Set hash rule: the sum of element hashes, with null counting as 0; int overflow
            // simply wraps.
            int hash = 0;
            for (int i = size() - 1; i >= 0; i--) {
                Object k = f(i);
                hash += k == null ? 0 : k.hashCode();
            }
            return hash;
        }
    }

    /**
     * Values view: a value may occur at several indexes, so remove drops only the one index a
     * reports, while removeAll and retainAll test every index.
     */
    final class e_2 implements Collection {

        e_2() {
        }

        @Override
        public boolean add(Object object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            a_2.this.clear();
        }

        @Override
        public boolean contains(Object object) {
            return a(object) >= 0;
        }

        @Override
        public boolean containsAll(Collection collection) {
            Iterator<Object> it = collection.iterator();
            while (it.hasNext()) {
                if (!contains(it.next()))
                    return false;
            }
            return true;
        }

        @Override
        public boolean isEmpty() {
            return a_2.this.isEmpty();
        }

        @Override
        public Iterator iterator() {
            return new f_2();
        }

        @Override
        public boolean remove(Object object) {
            int index = a(object);
            if (index >= 0) {
                h(index);
                return true;
            } else {
                return false;
            }
        }

        /**
         * After h(i), the loop steps i back and lowers size, so the same index is checked again.
         * Removing at index 1 of 4 rechecks index 1 with a bound of 3.
         */
        @Override
        public boolean removeAll(Collection collection) {
            int size = size();
            boolean changed = false;
            for (int i = 0; i < size; i++) {
                if (collection.contains(j(i))) {
                    h(i);
                    i--;
                    size--;
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        public boolean retainAll(Collection collection) {
            int size = size();
            boolean changed = false;
            for (int i = 0; i < size; i++) {
                if (!collection.contains(j(i))) {
                    h(i);
                    i--;
                    size--;
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        public int size() {
            return a_2.this.size();
        }

        @Override
        public Object[] toArray() {
            int size = size();
            Object[] result = new Object[size];
            for (int i = 0; i < size; i++) {
                result[i] = j(i);
            }
            return result;
        }

        @Override
        public Object[] toArray(Object[] array) {
            int size = size();
            if (array.length < size) {
                Class<? extends Object[]> clazz = array.getClass();
                array = (Object[]) Array.newInstance(clazz.getComponentType(), size);
            }
            for (int i = 0; i < size; i++) {
                array[i] = j(i);
            }
            if (array.length > size) {
                array[size] = null;
            }
            return array;
        }
    }

    /**
     * Value iterator: like b_2, but reads through j.
     */
    final class f_2 extends l_2 {

        f_2() {
            super(a_2.this.size());
        }

        @Override
        protected Object b(int index) {
            return a_2.this.j(index);
        }

        @Override
        protected void c(int index) {
            a_2.this.h(index);
        }
    }

    /**
     * View caches, each filled on the first call to entrySet, keySet or values, which return that
     * same object afterwards.
     */
    a_3 n;
    c_2 o;
    e_2 p_3;

    /**
     * Set equality as the Set contract defines it: the same object, or a Set of equal size that
     * contains every element. A NullPointerException or ClassCastException from containsAll counts
     * as not equal.
     */
    static boolean l(Set set, Object object) {
        if (set == object)
            return true;
        if (object instanceof Set) {
            Set another = (Set) object;
            try {
                return set.size() == another.size()
                        && set.containsAll(another);
            } catch (NullPointerException | ClassCastException ignore) {
            }
        }
        return false;
    }

    public a_2() {
    }

    public a_2(int size) {
        super(size);
    }

    public a_2(u_2 map) {
        super(map);
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return super.containsValue(value);
    }

    @Override
    public Set entrySet() {
        a_3 es = n;
        if (es == null)
            n = es = new a_3();
        return es;
    }

    @Override
    public Object get(Object key) {
        return super.get(key);
    }

    /**
     * True only when every element of the collection is a key; an empty collection gives true.
     */
    public boolean k(Collection collection) {
        Iterator<Object> it = collection.iterator();
        while (it.hasNext()) {
            if (!containsKey(it.next()))
                return false;
        }
        return true;
    }

    @Override
    public Set keySet() {
        c_2 ks = o;
        if (ks == null)
            o = ks = new c_2();
        return ks;
    }

    /**
     * Removes each element as a key and reports whether the size changed. Duplicates or non-keys
     * in the collection change nothing.
     */
    public boolean m(Collection collection) {
        int size = size();
        Iterator<Object> it = collection.iterator();
        while (it.hasNext()) {
            remove(it.next());
        }
        return size != size();
    }

    /**
     * Walks from the last index down to 0, calling h on each position whose f value the collection
     * does not contain, then reports whether the size changed.
     */
    public boolean n(Collection collection) {
        int size = size();
        for (int i = size() - 1; i >= 0; i--) {
            if (!collection.contains(f(i))) {
                h(i);
            }
        }
        return size != size();
    }

    @Override
    public void putAll(Map map) {
        // b receives size() + map.size(), the largest size the map can reach after these puts.
        // Overlapping keys make the final size smaller than that.
        b(size() + map.size());
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public Object remove(Object key) {
        return super.remove(key);
    }

    @Override
    public Collection values() {
        e_2 vs = p_3;
        if (vs == null)
            p_3 = vs = new e_2();
        return vs;
    }
}
