/* Stand-in for the support library's ArraySet (not served at the version used): a Set over a hash set, which is all its caller uses. */
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
