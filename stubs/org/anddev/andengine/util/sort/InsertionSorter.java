// Stand-in for the AndEngine GLES1 engine: stable in-place insertion sort, no rendering.
package org.anddev.andengine.util.sort;

import java.util.Comparator;
import java.util.List;

public class InsertionSorter<T> {
	public void sort(final List<T> pList, final Comparator<T> pComparator) {
		for (int i = 1; i < pList.size(); i++) {
			final T current = pList.get(i);
			int j = i - 1;
			while (j >= 0 && pComparator.compare(pList.get(j), current) > 0) {
				pList.set(j + 1, pList.get(j));
				j--;
			}
			pList.set(j + 1, current);
		}
	}
}
