/*
 * Stand-in for hdf-java's ncsa.hdf.object.Datatype (see h5.H5File). It holds only what this
 * project calls: the class (integer or float) and the size in bytes of a jhdf data type.
 */
package ncsa.hdf.object;

import io.jhdf.object.datatype.DataType;
import io.jhdf.object.datatype.FixedPoint;
import io.jhdf.object.datatype.FloatingPoint;

public class Datatype {
  public static final int CLASS_INTEGER = 0;
  public static final int CLASS_FLOAT = 1;

  private final DataType mType;

  public Datatype(DataType type) {
    mType = type;
  }

  /**
   * CLASS_INTEGER, CLASS_FLOAT, or -1 for any other class
   */
  public int getDatatypeClass() {
    if (mType instanceof FixedPoint) {
      return CLASS_INTEGER;
    }
    if (mType instanceof FloatingPoint) {
      return CLASS_FLOAT;
    }
    return -1;
  }

  public int getDatatypeSize() {
    return mType.getSize();
  }
}
