/*
 * Stand-in for hdf-java's ncsa.hdf.object.h5.H5File, whose native library no registry serves. It
 * holds only what this project calls: open a file for reading, get a dataset by its path, close.
 * The reading is handed on to jhdf (io.jhdf, pure Java).
 */
package ncsa.hdf.object.h5;

import io.jhdf.HdfFile;
import io.jhdf.api.Node;
import io.jhdf.exceptions.HdfInvalidPathException;

import java.io.File;

import ncsa.hdf.object.Dataset;

public class H5File {
  /**
   * Read-only access, the only one this stand-in offers
   */
  public static final int READ = 0;

  private final String mFileName;
  private HdfFile mFile;

  public H5File(String fileName, int access) {
    if (access != READ) {
      throw new UnsupportedOperationException("Only read access is supported");
    }
    mFileName = fileName;
  }

  /**
   * Opens the file and gives a non-negative id
   */
  public int open() throws Exception {
    if (mFile == null) {
      mFile = new HdfFile(new File(mFileName));
    }
    return 0;
  }

  public void close() throws Exception {
    if (mFile != null) {
      mFile.close();
      mFile = null;
    }
  }

  /**
   * The dataset at the path, or null when the file has none there
   */
  public Dataset get(String path) throws Exception {
    open();
    Node node;
    try {
      node = mFile.getByPath(path);
    } catch (HdfInvalidPathException ex) {
      return null;
    }
    if (!(node instanceof io.jhdf.api.Dataset)) {
      throw new IllegalArgumentException(path + " is not a dataset");
    }
    return new Dataset((io.jhdf.api.Dataset) node);
  }
}
