package sellemex.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * KdTree that collects its points and builds a balanced tree (median splits on the widest
 * dimension, leaves of up to BUCKET points) before the first search after a change.
 */
public class KdTreeImpl<T> extends KdTree<T> {

	private static final int BUCKET = 16;

	private final int m_Dimensions;
	private final Integer m_SizeLimit;
	private final ArrayList<double[]> m_Keys = new ArrayList<double[]>();
	private final ArrayList<T> m_Values = new ArrayList<T>();

	// built tree: m_Order holds point indices, each node a range of it
	private int[] m_Order;
	private Node m_Root;

	private static class Node {
		int from, to;		// range in m_Order
		int dim = -1;		// split dimension, -1 for a leaf
		double split;
		Node left, right;
	}

	/** sizeLimit caps the number of points; null means no cap. */
	public KdTreeImpl(int dimensions, Integer sizeLimit) {
		m_Dimensions = dimensions;
		m_SizeLimit = sizeLimit;
	}

	@Override
	public void addPoint(double[] key, T value) {
		if (key.length != m_Dimensions)
			throw new IllegalArgumentException("key has " + key.length + " dimensions, not " + m_Dimensions);
		if (m_SizeLimit != null && m_Keys.size() >= m_SizeLimit)
			throw new IllegalStateException("k-d tree is full (" + m_SizeLimit + ")");
		m_Keys.add(key.clone());
		m_Values.add(value);
		m_Root = null;
	}

	@Override
	public int size() {
		return m_Keys.size();
	}

	@Override
	public List<Entry<T>> nearestNeighbor(double[] key, int count, boolean farthestFirst) {
		if (key.length != m_Dimensions)
			throw new IllegalArgumentException("key has " + key.length + " dimensions, not " + m_Dimensions);
		ArrayList<Entry<T>> result = new ArrayList<Entry<T>>();
		if (count <= 0 || m_Keys.isEmpty())
			return result;
		if (m_Root == null)
			build();
		// the count nearest so far, farthest on top
		PriorityQueue<Entry<T>> best = new PriorityQueue<Entry<T>>(count + 1, new Comparator<Entry<T>>() {
			@Override
			public int compare(Entry<T> a, Entry<T> b) {
				return Double.compare(b.distance, a.distance);
			}
		});
		search(m_Root, key, count, best);
		result.addAll(best);
		Collections.sort(result, new Comparator<Entry<T>>() {
			@Override
			public int compare(Entry<T> a, Entry<T> b) {
				return farthestFirst ? Double.compare(b.distance, a.distance) : Double.compare(a.distance, b.distance);
			}
		});
		return result;
	}

	private void search(Node node, double[] key, int count, PriorityQueue<Entry<T>> best) {
		if (node.dim < 0) {
			for (int i = node.from; i < node.to; i++) {
				int p = m_Order[i];
				double d = distance(m_Keys.get(p), key);
				if (best.size() < count) {
					best.add(new Entry<T>(d, m_Values.get(p)));
				} else if (d < best.peek().distance) {
					best.poll();
					best.add(new Entry<T>(d, m_Values.get(p)));
				}
			}
			return;
		}
		double diff = key[node.dim] - node.split;
		Node near = diff < 0 ? node.left : node.right;
		Node far = diff < 0 ? node.right : node.left;
		search(near, key, count, best);
		if (best.size() < count || diff * diff < best.peek().distance)
			search(far, key, count, best);
	}

	private static double distance(double[] a, double[] b) {
		double sum = 0;
		for (int i = 0; i < a.length; i++) {
			double d = a[i] - b[i];
			sum += d * d;
		}
		return sum;
	}

	private void build() {
		int n = m_Keys.size();
		m_Order = new int[n];
		for (int i = 0; i < n; i++)
			m_Order[i] = i;
		m_Root = build(0, n);
	}

	private Node build(int from, int to) {
		Node node = new Node();
		node.from = from;
		node.to = to;
		if (to - from <= BUCKET)
			return node;
		// widest dimension of the range
		int dim = 0;
		double widest = -1;
		for (int d = 0; d < m_Dimensions; d++) {
			double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
			for (int i = from; i < to; i++) {
				double v = m_Keys.get(m_Order[i])[d];
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			if (max - min > widest) {
				widest = max - min;
				dim = d;
			}
		}
		if (widest <= 0)
			return node;	// all keys equal: one leaf
		final int sortDim = dim;
		Integer[] range = new Integer[to - from];
		for (int i = from; i < to; i++)
			range[i - from] = m_Order[i];
		java.util.Arrays.sort(range, (a, b) -> Double.compare(m_Keys.get(a)[sortDim], m_Keys.get(b)[sortDim]));
		for (int i = from; i < to; i++)
			m_Order[i] = range[i - from];
		int mid = (from + to) / 2;
		node.dim = dim;
		node.split = m_Keys.get(m_Order[mid])[dim];
		// keys equal to the split go right; left holds only smaller ones
		while (mid > from && m_Keys.get(m_Order[mid - 1])[dim] == node.split)
			mid--;
		if (mid == from) {
			// the lower half all equals the median: split above it at the next larger key
			mid = (from + to) / 2;
			while (m_Keys.get(m_Order[mid])[dim] == node.split)
				mid++;
			node.split = m_Keys.get(m_Order[mid])[dim];
		}
		node.left = build(from, mid);
		node.right = build(mid, to);
		return node;
	}
}
