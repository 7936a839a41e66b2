/*
 * Static sort helpers over java.util.Arrays: an Object sort with a supplied comparator, an int
 * range sort given a start and a count, and an int range sort that reorders a parallel shadow
 * array along with the keys.
 */
package com.belrilor.mdp.impl;

/**
 * ArraysImpl. Implementation class for java.util.Arrays
 */
public class ArraysImpl {

	public static final void sort(Object[] array, ComparatorImpl comparator) {
		java.util.Arrays.sort(array, comparator);
	}

	public static final void sort(int [] array, int fromIndex, int count) {
		// count becomes the exclusive end index, e.g. fromIndex 2 and count 3 sort indices 2 to 4.
		java.util.Arrays.sort(array, fromIndex, fromIndex + count);
	}

	// pairs a value with its shadow element while sorting
	private static class SortHolder implements java.util.Comparator {
		public int value;
		public Object shadow;
		public SortHolder(int value, Object shadow) {
			this.value = value;
			this.shadow = shadow;
		}

		public int compare(Object a, Object b) {
			// Compares the values directly, so values far apart still order correctly.
			int x = ((SortHolder)a).value;
			int y = ((SortHolder)b).value;
			return (x < y) ? -1 : ((x == y) ? 0 : 1);
		}
	}

	public static final void sort(int [] array, int fromIndex, int count, Object[] shadowArray) {
		// Keys [3, 1, 2] with shadows [a, b, c] become [1, 2, 3] and [b, c, a]; the object sort is
		// stable, so equal keys keep their shadows' order. A count of zero or less does nothing.
		if (count > 0) {
			SortHolder[] sortArray = new SortHolder[count];
			for (int i = fromIndex, j = 0, n = fromIndex + count; i < n; i++, j++) {
				sortArray[j] = new SortHolder(array[i], shadowArray[i]);
			}
			// Any holder can act as the comparator, since compare uses only its arguments.
			java.util.Arrays.sort(sortArray, 0, count, sortArray[0]);
			for (int i = fromIndex, j = 0, n = fromIndex + count; i < n; i++, j++) {
				SortHolder sortHolder = sortArray[j];
				array[i] = sortHolder.value;
				shadowArray[i] = sortHolder.shadow;
			}
		}
	}
}
