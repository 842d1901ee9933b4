/*
 * Stand-in for hdf-java's ncsa.hdf.object.Dataset (see h5.H5File). It holds only what this project
 * calls, reading through a jhdf dataset.
 */
package ncsa.hdf.object;

public class Dataset {
  private final io.jhdf.api.Dataset mDataset;
  private Datatype mDatatype;

  public Dataset(io.jhdf.api.Dataset dataset) {
    mDataset = dataset;
  }

  /**
   * Gives a non-negative id; jhdf needs no open
   */
  public int open() {
    return 0;
  }

  public void init() {
    mDatatype = new Datatype(mDataset.getDataType());
  }

  public Datatype getDatatype() {
    return mDatatype;
  }

  /**
   * Sizes of the dimensions, the first one slowest
   */
  public long[] getDims() {
    int[] dims = mDataset.getDimensions();
    long[] ret = new long[dims.length];
    for (int i = 0; i < dims.length; i++) {
      ret[i] = dims[i];
    }
    return ret;
  }

  /**
   * All values as a one-dimensional array of the element type, e.g. float[] for 4-byte floats
   */
  public Object getData() throws Exception {
    return mDataset.getDataFlat();
  }

  public void close(int id) {
  }
}
