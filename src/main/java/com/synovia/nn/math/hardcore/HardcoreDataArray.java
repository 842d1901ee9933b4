/*
 * Holds a dense float tensor in one row-major array plus a shape whose last entry is the row count
 * and whose other entries multiply into the column count, so every shape can also be treated as a
 * 2D rows-by-columns matrix. Constructors fill it from raw slices, 2D arrays, protobuf Matrix
 * messages or lists of flattened samples. Each constructor except the copy constructor first calls
 * resize to check the shape and allocate storage. Row operations (append, copy, replicate, one-hot
 * expansion) work on that 2D view by offsetting into mData in multiples of getCols(). toProto and
 * the Matrix constructor carry the shape and values across unchanged.
 */
package com.synovia.nn.math.hardcore;

import com.synovia.nn.math.IDataArray;
import com.synovia.nn.proto.Adann;
import com.google.common.primitives.Floats;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

public class HardcoreDataArray implements IDataArray {
    private static final long serialVersionUID = 4136941107785448382L;

    /**
     * Flat storage of getRows() * getCols() floats; element (row, col) sits at row * getCols() +
     * col.
     */
    private float[] mData;

    // Major ... minor dimension.
    // Data is stored in row major format: e.g., for a 2D array
    // [[1. 2. 3.]
    // [4. 5. 6.]]
    // stored in [1. 2. 3. 4. 5. 6.]
    //
    // For an ND array of shape (d_0, d_1, d_2, ..., d_n)
    // Data is stored as co-dimensional arrays d_n, where the dimensionality of each
    // of these arrays is d_0 x d_1 x d_2 x ... x d_{n-1}
    private int[] mShape;

    /**
     * mShape is still null here, so resize always allocates a new zeroed buffer.
     */
    public HardcoreDataArray(int[] shape) {
        resize(shape);
    }

    /**
     * The shape is given column-first to match mShape, so nr=2, nc=3 gives shape {3, 2}; with
     * idxStart=4 the source needs at least 10 floats and elements 4..9 are copied.
     */
    public HardcoreDataArray(int nr, int nc, float[] data, int idxStart) {
        this(new int[] { nc, nr });

        if (data.length < idxStart + nr * nc) {
            throw new IllegalArgumentException("Invalid data size");
        }

        System.arraycopy(data, idxStart, mData, 0, nr * nc);
    }

    /**
     * The shape sets the row and column counts. arr must have exactly getRows() rows and a first
     * row of getCols() entries, and every later row must match the first row's length.
     */
    public HardcoreDataArray(float[][] arr, int[] shape) {
        this(shape);

        if (arr.length != getRows() || arr[0].length != getCols()) {
            throw new IllegalArgumentException("Inconsistent dimension between data and shape");
        }

        int iCols = -1;
        for (int i = 0; i < arr.length; i++) {
            if (iCols < 0) {
                iCols = arr[i].length;
            }

            if (iCols != arr[i].length) {
                throw new IllegalArgumentException(String.format("Inconsistent dimension between data and shape at row %d", i));
            }

            System.arraycopy(arr[i], 0, mData, i * iCols, iCols);
        }
    }

    /**
     * Shape entries are copied in stored order and the value count is checked against rows times
     * columns. The buffer that resize allocated is then replaced by the message's values.
     */
    public HardcoreDataArray(Adann.Matrix m) {
        int[] shape = new int[m.getShapeCount()];
        for (int i = m.getShapeCount() - 1; i >= 0; i--) {
            shape[i] = (int) m.getShape(i);
        }
        resize(shape);

        if (m.getValuesCount() != getCols() * getRows()) {
            throw new IllegalArgumentException(String.format("Inconsistent matrix shape and number of elements: %d vs %d x %d", m.getValuesCount(), getRows(), getCols()));
        }

        mData = Floats.toArray(m.getValuesList());
    }

    /**
     * Each list entry becomes one row of a 4D array {width, height, depth, count} whose column
     * count equals greatestDim; e.g. width 4, height 2, greatestDim 24 gives depth 3 and 24
     * columns. A sample shorter than greatestDim leaves the rest of its row zero.
     */
    public HardcoreDataArray(List<float[]> lsData, int greatestDim, int width, int height) {
        int sampleDim = width * height;
        if (greatestDim % sampleDim != 0) {
            throw new IllegalArgumentException("greatestDim must be divisible by width");
        }

        resize(new int[] { width, height, greatestDim / sampleDim, lsData.size() });
        for (int i = lsData.size() - 1; i >= 0; i--) {
            float[] srcData = lsData.get(i);
            if (srcData.length > greatestDim) {
                throw new IllegalArgumentException(String.format("lsData[%d] is longer than greatestDim(%d)", i,
                        greatestDim));
            }
            System.arraycopy(srcData, 0, mData, i * getCols(), srcData.length);
        }
    }

    /**
     * Deep copy: both the shape and the data are duplicated, so the two instances share no
     * storage.
     */
    public HardcoreDataArray(HardcoreDataArray other) {
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null data array");
        }

        mShape = Arrays.copyOf(other.mShape, other.mShape.length);
        mData = Arrays.copyOf(other.mData, other.mData.length);
    }

    /**
     * Rejects null, empty or non-positive shapes and returns a copy; a 1D shape {n} becomes {n,
     * 1}, i.e. one row of n columns.
     */
    private static int[] getValidShape(int[] shape) {
        if (shape == null || shape.length <= 0) {
            throw new IllegalArgumentException("Invalid shape");
        }

        for (int i : shape) {
            if (i <= 0) {
                throw new IllegalArgumentException(String.format("Invalid shape value: %d", i));
            }
        }

        if (shape.length == 1) {
            return new int[] {shape[0], 1};
        } else {
            return Arrays.copyOf(shape, shape.length);
        }
    }

    private int idx2Loc(int row, int col) {
        return row * getCols() + col;
    }

    public int[] shape() {
        return Arrays.copyOf(mShape, mShape.length);
    }

    @Override
    public int getRows() {
        return mShape[mShape.length - 1];
    }

    @Override
    public int getCols() {
        // Product of every dimension except the last, e.g. shape {4, 2, 3, 5} gives 24 columns and
        // 5 rows.
        int iCols = mShape[0];
        for (int i = 1; i < mShape.length - 1; i++) {
            iCols *= mShape[i];
        }
        return iCols;
    }

    @Override
    public void resize(int[] shape) {
        int[] newShape = getValidShape(shape);

        // An identical shape returns before anything changes, leaving the data intact.
        if (Arrays.equals(mShape, newShape)) {
            return;
        }

        int oldSize = 0;
        if (mShape != null) {
            oldSize = getRows() * getCols();
        }

        mShape = newShape;
        // Storage is reallocated and zeroed only when the element count changes. A reshape to the
        // same count, e.g. {6, 2} to {3, 4}, keeps the existing values in their flat order.
        if (oldSize != getRows() * getCols()) {
            mData = new float[getRows() * getCols()];
        }
    }

    /**
     * Arguments are row-first, but the shape is stored column-first.
     */
    public void resize(int nrows, int ncols) {
        resize(new int[] { ncols, nrows });
    }

    /**
     * m must be a HardcoreDataArray with the same column count. Its buffer and row count are read
     * before this shape and buffer change, so appending an array to itself duplicates its rows.
     */
    public void appendRows(IDataArray m) {
        if (getCols() != m.getCols()) {
            throw new IllegalArgumentException("The number of columns must be the same");
        }

        int oldRows = getRows();
        float[] arrOtherData = ((HardcoreDataArray) m).mData;
        mShape[mShape.length - 1] = oldRows + m.getRows();
        // copyOf keeps the existing rows and pads the new tail with zeros, which the arraycopy
        // below then fills.
        mData = Arrays.copyOf(mData, getRows() * getCols());
        System.arraycopy(arrOtherData, 0, mData, oldRows * getCols(), arrOtherData.length);
    }

    /**
     * Turns a column of label values into one-hot rows. Each value is truncated to an int, so a
     * row holding 2.0 or 2.9 with nLabels 4 becomes [0, 0, 1, 0].
     */
    public IDataArray unsparse(int nLabels) {
        // First, verify that this is a vector
        if (getCols() != 1) {
            throw new IllegalArgumentException("This operation only make sense on a vector");
        }

        int nRows = getRows();
        HardcoreDataArray denseArray = new HardcoreDataArray(new int[] { nLabels, nRows });
        for (int i = 0; i < nRows; i++) {
            int v = (int) mData[i];
            if (v < 0 || v >= nLabels) {
                throw new IllegalArgumentException(String.format("Invalid label at row %d", i));
            }
            denseArray.mData[denseArray.idx2Loc(i, v)] = 1;
        }
        return denseArray;
    }

    public IDataArray copy() {
        return new HardcoreDataArray(this);
    }

    public void copyTo(IDataArray other) {
        // Resizing first gives other the same shape; its buffer is then replaced by a fresh copy,
        // which requires other to be a HardcoreDataArray.
        other.resize(mShape);
        ((HardcoreDataArray) other).mData = Arrays.copyOf(mData, mData.length);
    }

    /**
     * Copies srcRowCount whole rows from srcStart into destMat at destStart. destMat needs the
     * same column count and enough rows after destStart.
     */
    public void copyRowsTo(int srcStart, int srcRowCount, int destStart, IDataArray destMat) {
        if (destMat.getCols() != getCols() || destMat.getRows() - destStart < srcRowCount) {
            throw new IllegalArgumentException("Invalid destination matrix");
        }

        if (destMat == this && srcStart == destStart) {
            return;
        }

        int nCols = getCols();
        // System.arraycopy handles overlapping ranges in one array as if through a temporary copy,
        // so shifting rows within this array works.
        System.arraycopy(mData, srcStart * nCols, ((HardcoreDataArray) destMat).mData, destStart * nCols, srcRowCount * nCols);
    }

    /**
     * Repeats each row in place and keeps the copies adjacent: rows [a, b] with replicates 2
     * become [a, a, b, b]. Only the last (row) dimension of a 2D or 4D shape grows.
     */
    public void replicateRows(int replicates) {
        if (replicates < 1) {
            throw new IllegalArgumentException("Invalid replicates");
        }

        if (mShape.length != 2 && mShape.length != 4) {
            throw new IllegalArgumentException("Don't know how to replicate for"
                + " Data Array of size different from 2 and 4");
        }

        if (replicates == 1) {
            return;
        }

        int[] newShape;
        if (mShape.length == 2) {
            newShape = new int[2];
            newShape[0] = mShape[0];
            newShape[1] = replicates * mShape[1];
        } else {
            newShape = new int[4];
            newShape[0] = mShape[0];
            newShape[1] = mShape[1];
            newShape[2] = mShape[2];
            newShape[3] = replicates * mShape[3];
        }
        float[] newData = new float[mData.length * replicates];
        int n = getCols();
        for (int i = 0; i < getRows(); i++) {
            for (int r = 0; r < replicates; r++) {
                System.arraycopy(mData, i * n, newData, (i * replicates + r) * n, n);
            }
        }

        mShape = newShape;
        mData = newData;
    }

    /**
     * Writes the shape in stored order and the values in row-major order, the layout the Matrix
     * constructor reads back.
     */
    public Adann.Matrix toProto() {
        Adann.Matrix.Builder builder = Adann.Matrix.newBuilder();

        for (int i : mShape) {
            builder.addShape(i);
        }

        return builder.addAllValues(Floats.asList(mData)).build();
    }

    @Override
    public float[][] toArray() {
        int nRows = getRows();
        int nCols = getCols();

        float[][] arr = new float[nRows][nCols];
        for (int i = 0; i < nRows; i++) {
            for (int j = 0; j < nCols; j++) {
                arr[i][j] = mData[idx2Loc(i, j)];
            }
        }
        return arr;
    }

    /**
     * Appends every value when there are at most four, otherwise the first two, an ellipsis and
     * the last two.
     */
    private static void arrToString(StringBuilder stringBuilder, float[] arr) {
        if (arr.length <= 4) {
            for (int i = 0; i < arr.length; i++) {
                stringBuilder.append(arr[i]);
                if (i < arr.length - 1) {
                    stringBuilder.append(", ");
                }
            }
        } else {
            stringBuilder.append(arr[0]).append(", ").append(arr[1]).append(", ..., ")
                    .append(arr[arr.length - 2]).append(", ").append(arr[arr.length - 1]);
        }
    }

    @Override
    public String toString() {
        // Shows only the first and last rows, with a "..." line between them when there are more
        // than two; a 2x2 array prints as [[1.0, 2.0],\n[3.0, 4.0]].
        StringBuilder stringBuilder = new StringBuilder("[[");

        float[][] arr = toArray();
        if (arr.length == 1) {
            arrToString(stringBuilder, arr[0]);
        } else if (arr.length > 1) {
            arrToString(stringBuilder, arr[0]);
            stringBuilder.append("]").append(",\n");
            if (arr.length > 2) {
                stringBuilder.append("...\n");
            }
            stringBuilder.append("[");
            arrToString(stringBuilder, arr[arr.length - 1]);
        }
        stringBuilder.append("]]");

        return stringBuilder.toString();
    }

    /**
     * Returns the internal buffer itself, so writes through it change this array. After a resize
     * that reallocates, the caller still holds the old buffer.
     */
    public float[] getData() {
        return mData;
    }

    // Serialization hooks that delegate to the default serialization.
    private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
        aInputStream.defaultReadObject();
    }

    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        aOutputStream.defaultWriteObject();
    }
}
