package com.synovia.nn.spark.common;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;

/**
 * A derivative set that sums others. It owns copies of what it sums, so the summed sets may change
 * or be freed afterwards; free() releases the copies and leaves the set empty for reuse.
 */
public class SparkDerivativeSet extends DerivativeSet {

	/**
	 * Adds weight times each derivative of the set. A key first seen here gets a scaled copy.
	 */
	public void accumulate(DerivativeSet derivSet, float weight) {
		for (String key : derivSet.keySet()) {
			IMatrix deriv = derivSet.get(key).mNewDeriv;
			DerivativePair pair = get(key);
			if (pair == null) {
				IMatrix copy = deriv.copy();
				if (weight != 1f) {
					copy.multi(weight);
				}
				put(key, new DerivativePair(copy, null, null));
			} else {
				pair.mNewDeriv.addi(deriv, weight);
			}
		}
		mOwnsMatrices = true;
	}

	public void accumulate(SparkDerivativeSet derivSet) {
		accumulate(derivSet, 1f);
	}
}
