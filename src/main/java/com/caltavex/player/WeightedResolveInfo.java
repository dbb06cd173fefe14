/*
 * Pairs a ResolveInfo with a mutable float weight so that entries can be sorted. Comparison,
 * equality and hash use only the weight, never the resolve info or the owner, so two entries with
 * equal weights are equal.
 */
package com.caltavex.player;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

/**
 * Resolve info with a weight, ordered by descending weight.
 */
public final class WeightedResolveInfo implements Comparable {

	public float weight;
	final AppRegistry owner;
	public final ResolveInfo resolveInfo;

	public WeightedResolveInfo(AppRegistry owner, ResolveInfo resolveInfo) {
		this.owner = owner;
		this.resolveInfo = resolveInfo;
	}

	@Override
	public final int compareTo(Object other) {
		// For non-negative weights, subtracting this entry's bits from the other's puts heavier
		// entries first: for 2.0f against 1.0f, 0x3F800000 - 0x40000000 is negative, so 2.0f sorts
		// first.
		return Float.floatToIntBits(((WeightedResolveInfo)other).weight) - Float.floatToIntBits(weight);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WeightedResolveInfo other = (WeightedResolveInfo) obj;
		if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight))
			return false;
		return true;
	}

	@Override
	public final int hashCode() {
		return Float.floatToIntBits(weight) + 31;
	}

	@Override
	public final String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("[");
		buf.append("resolveInfo:").append(resolveInfo.toString());
		// A BigDecimal built from the float prints its exact binary value, for example 0.1f as
		// 0.100000001490116119384765625.
		buf.append("; weight:").append(new BigDecimal(weight));
		buf.append("]");
		return buf.toString();
	}
}
