/*
 * Stand-in for the support library's small set under its shrunk name, which no served library
 * holds; a hash set does the same work.
 */
package android.support.v4.f;

import java.util.HashSet;

public class b<E> extends HashSet<E> {
}
