package com.synovia.nn.model;

import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Derivative pairs keyed by the key of the layer or edge that owns the parameters. A set collected
 * from a model refers to the model's own matrices; a set read by fromProto owns its matrices and
 * free() releases them.
 */
public class DerivativeSet {
  protected Map<String, DerivativePair> mDerivs = new HashMap<String, DerivativePair>();
  protected boolean mOwnsMatrices = false;

  public void put(String key, DerivativePair pair) {
    mDerivs.put(key, pair);
  }

  public DerivativePair get(String key) {
    return mDerivs.get(key);
  }

  public boolean containsKey(String key) {
    return mDerivs.containsKey(key);
  }

  public Set<String> keySet() {
    return mDerivs.keySet();
  }

  /**
   * Replaces the pairs with the new derivatives of the message
   */
  public void fromProto(Adann.ModelDerivatives derivs) {
    free();
    for (Adann.NamedMatrix m : derivs.getDerivativesList()) {
      mDerivs.put(m.getName(), new DerivativePair(MatrixFactory.getFactory().createMatrix(m.getMat()), null, null));
    }
    mOwnsMatrices = true;
  }

  public Adann.ModelDerivatives toProto() {
    Adann.ModelDerivatives.Builder builder = Adann.ModelDerivatives.newBuilder();
    for (Map.Entry<String, DerivativePair> e : mDerivs.entrySet()) {
      builder.addDerivatives(Adann.NamedMatrix.newBuilder().setName(e.getKey())
          .setMat(e.getValue().mNewDeriv.toProto()));
    }
    return builder.build();
  }

  /**
   * Empties the set, releasing the matrices it owns
   */
  public void free() {
    if (mOwnsMatrices) {
      for (DerivativePair pair : mDerivs.values()) {
        pair.mNewDeriv.free();
      }
    }
    mDerivs.clear();
    mOwnsMatrices = false;
  }
}
