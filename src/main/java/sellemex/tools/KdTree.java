package sellemex.tools;

import java.util.List;

/**
 * A k-d tree of values keyed by points of a fixed number of dimensions, searched for the nearest
 * keys by squared Euclidean distance.
 */
public abstract class KdTree<T> {

	/** One search result: a value and the squared distance of its key from the searched point. */
	public static class Entry<T> {
		public final double distance;
		public final T value;

		public Entry(double distance, T value) {
			this.distance = distance;
			this.value = value;
		}
	}

	/**
	 * Adds a value under the key; throws IllegalArgumentException if the key has the wrong number
	 * of dimensions and IllegalStateException if the tree is full.
	 */
	public abstract void addPoint(double[] key, T value);

	public abstract int size();

	/**
	 * Up to count values whose keys lie nearest to key, nearest first, or farthest first with
	 * farthestFirst.
	 */
	public abstract List<Entry<T>> nearestNeighbor(double[] key, int count, boolean farthestFirst);
}
