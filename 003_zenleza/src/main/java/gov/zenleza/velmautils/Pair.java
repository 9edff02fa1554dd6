/*
 * Holds two values in final fields; equality and hashing go by both values, with nulls allowed.
 */
package gov.zenleza.velmautils;

import java.util.Objects;

/**
 * An immutable pair of values.
 */
public class Pair<L, R> {

	private final L left;
	private final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public L getLeft() { return left; }

	public R getRight() { return right; }

	@Override
	public boolean equals(Object obj) {
		// Type arguments are erased at run time, so only the two values decide equality.
		if (!(obj instanceof Pair)) return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(left, other.left) && Objects.equals(right, other.right);
	}

	@Override
	public int hashCode() {
		return Objects.hash(left, right);
	}
}
