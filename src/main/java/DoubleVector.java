/**
 * Holds a vector of doubles in the public array data and provides in-place arithmetic, geometric
 * operations (dot, cross and triple products, triangle normals, signed angles, polygon turning
 * angles), componentwise minimum and maximum over vector arrays, and copying and array management.
 * Instance setters write their result into data. Many of them first size an empty receiver to
 * their first operand, and return without change on a null operand or a length mismatch. Several
 * static helpers allocate a fresh vector and delegate to an instance setter, such as weightedSum
 * to setWeightedSum, cross to setCross and copy to copyFrom. Because resize may swap in a new
 * array, a reference to data taken before a resizing call can go stale.
 */
public class DoubleVector extends PVector implements Cloneable {
    /**
     * The array length is the vector's dimension; size() reports 0 when it is null.
     */
    public double[] data;

    // Inverse stereographic projection of the plane point (x, y) onto the unit sphere.
    public void setStereographic(double x, double y) {
        // Only a 3-component receiver is written; any other length is left unchanged.
        if (data.length != 3) {
            return;
        }
        // denom is at least 1, so the division never fails; (0,0) gives denom 1 and the pole
        // (0,0,1), while (1,0) gives denom 2 and (1,0,0).
        double denom = 1.0 + x * x + y * y;
        data[0] = 2.0 * x / denom;
        data[1] = 2.0 * y / denom;
        data[2] = (2.0 - denom) / denom;
    }
    
    /**
     * Stores weight0*dv0 + weight1*dv1 componentwise, so weights 0.5 and 0.5 give the midpoint.
     */
    public void setWeightedSum(double weight0, DoubleVector dv0, double weight1, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return;
        }
        // A null receiver takes dv0's length; a zero-length receiver is not grown here and then
        // fails the length check below.
        if (data == null) {
            resize(dv0.data.length);
        }
        // All three lengths must agree, otherwise data keeps its old values.
        if (data.length != dv0.data.length || data.length != dv1.data.length) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = weight0 * dv0.data[i] + weight1 * dv1.data[i];
        }
    }
    
    /**
     * Returns a new vector dv0 - dv1, or null when either operand is null.
     */
    public static DoubleVector difference(DoubleVector dv0, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return null;
        }
        int size = dv0.size();
        int otherSize = dv1.size();
        // Mismatched sizes are truncated to the shorter one, so sizes 3 and 2 give a 2-component
        // result from the first two components.
        if (size != otherSize) {
            size = Math.min(size, otherSize);
        }
        DoubleVector result = new DoubleVector(size);
        for (int k = 0; k < size; k++) {
            result.data[k] = dv0.data[k] - dv1.data[k];
        }
        return result;
    }
    
    public void set(double x, double y, double z, double w) {
        // Grows the receiver to 4 if it is shorter; a longer receiver keeps its components beyond
        // index 3.
        if (data == null || data.length < 4) {
            resize(4);
        }
        data[0] = x;
        data[1] = y;
        data[2] = z;
        data[3] = w;
    }
    
    public void set(double x, double y, double z) {
        // Grows to 3 if shorter; extra components of a longer receiver are kept.
        if (data == null || data.length < 3) {
            resize(3);
        }
        data[0] = x;
        data[1] = y;
        data[2] = z;
    }
    
    public DoubleVector(double x, double y, double z, double w) {
        this(4);
        data[0] = x;
        data[1] = y;
        data[2] = z;
        data[3] = w;
    }
    
    public DoubleVector(double x, double y, double z) {
        this(3);
        data[0] = x;
        data[1] = y;
        data[2] = z;
    }
    
    public DoubleVector(double x, double y) {
        this(2);
        data[0] = x;
        data[1] = y;
    }
    
    public DoubleVector(double x) {
        this(1);
        data[0] = x;
    }
    
    public DoubleVector(int i) {
        // The new array is zero-filled; a negative i makes the array allocation throw.
        data = new double[i];
    }
    
    public DoubleVector() {
        // Leaves data as a non-null empty array, so size() is 0 and many setters will auto-size
        // it.
        this(0);
    }
    
    public void scale(double factor) {
        for (int i = 0; i < data.length; i++) {
            data[i] *= factor;
        }
    }
    
    public static DoubleVector weightedSum(double weight0, DoubleVector dv0, double weight1,
            DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return null;
        }
        // The result is zero-filled and sized to dv0, so it stays all zeros when dv1's length
        // differs and setWeightedSum returns early.
        DoubleVector result = new DoubleVector(dv0.size());
        result.setWeightedSum(weight0, dv0, weight1, dv1);
        return result;
    }
    
    public double min() {
        // An empty vector returns Double.MAX_VALUE as its minimum.
        double result = Double.MAX_VALUE;
        for (int i = 0; i < data.length; i++) {
            if (data[i] < result) {
                result = data[i];
            }
        }
        return result;
    }
    
    /**
     * Writes the componentwise minimum of dvs[0..count-1] into dv and returns true, or false when
     * a guard fails.
     */
    public final static boolean minimumInto(DoubleVector dv, DoubleVector[] dvs, int count) {
        if (dvs == null || dvs.length == 0 || dvs.length < count || dvs[0] == null) {
            return false;
        }
        if (dv == null || dv.data == null) {
            return false;
        }
        int dim = dv.size();
        // min aliases dv.data, so every update below lands directly in dv.
        double[] min = dv.data;
        // Starting from MAX_VALUE means any real component replaces it; with count 0 dv stays
        // filled with MAX_VALUE and true is still returned.
        dv.fill(Double.MAX_VALUE);
        for (int i2 = 0; i2 < count; i2++) {
            if (dvs[i2] != null && dvs[i2].data != null) {
                double[] values = dvs[i2].data;
                int len = values.length;
                // Components past dv's dimension are ignored, and a shorter input only affects its
                // own leading components; null entries are skipped.
                if (len > dim) {
                    len = dim;
                }
                for (int i4 = 0; i4 < len; i4++) {
                    if (min[i4] > values[i4]) {
                        min[i4] = values[i4];
                    }
                }
            }
        }
        return true;
    }
    
    public void transformBy(PdMatrix matrix) {
        if (matrix == null) {
            return;
        }
        // Requires a square matrix of the vector's own dimension; otherwise data is left
        // unchanged.
        if (matrix.rows != matrix.cols || matrix.rows != data.length) {
            return;
        }
        // The product goes into a scratch array because each output component reads every input
        // component, and writing in place would feed already-changed values into later rows.
        double[] result = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = 0.0;
            for (int i0 = 0; i0 < data.length; i0++) {
                result[i] += matrix.data[i][i0] * data[i0];
            }
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = result[i];
        }
    }
    
    /**
     * Copies dv's components into this vector without changing its length once it is non-empty.
     */
    public void copyData(DoubleVector dv) {
        if (dv == null) {
            return;
        }
        if (dv.data == null) {
            return;
        }
        int count = dv.data.length;
        // An empty or null receiver first takes dv's length.
        if (data == null || data.length == 0) {
            resize(count);
        }
        // A longer receiver gets its tail zeroed; a shorter one copies only as many components as
        // it holds.
        if (data.length > count) {
            for (int i0 = count; i0 < data.length; i0++) {
                data[i0] = 0.0;
            }
        } else {
            count = data.length;
        }
        // Cases 3, 2 and 1 fall through on purpose: count 2 copies index 1, then index 0, then
        // stops at case 0; lengths above 3 use arraycopy.
        switch (count) {
            case 3:
                data[2] = dv.data[2];
            case 2:
                data[1] = dv.data[1];
            case 1:
                data[0] = dv.data[0];
            case 0:
                break;
            default:
                System.arraycopy(dv.data, 0, data, 0, count);
        }
    }
    
    /**
     * Stores dv0 + dv1; a receiver whose length differs from dv0 is left unchanged.
     */
    public void add(DoubleVector dv0, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return;
        }
        if (data == null || data.length == 0) {
            resize(dv0.data.length);
        }
        if (data.length != dv0.data.length) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = dv0.data[i] + dv1.data[i];
        }
    }
    
    /**
     * Adds dv in place; an empty receiver first takes dv's length, and a length mismatch leaves
     * data unchanged.
     */
    public void add(DoubleVector dv) {
        if (dv == null) {
            return;
        }
        if (data == null || data.length == 0) {
            resize(dv.data.length);
        }
        if (data.length != dv.data.length) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] += dv.data[i];
        }
    }
    
    /**
     * Adds d to every component; an empty or null vector is left as it is.
     */
    public void addScalar(double d) {
        if (data == null || data.length == 0) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] += d;
        }
    }
    
    /**
     * Returns (dv0 x dv1) . dv2 from the first three components, the signed volume spanned by the
     * three vectors; (1,0,0), (0,1,0), (0,0,1) give 1.
     */
    public static double tripleProduct(DoubleVector dv0, DoubleVector dv1, DoubleVector dv2) {
        if (dv0 == null || dv1 == null || dv2 == null) {
            return 0.0;
        }
        double crossX = dv0.data[1] * dv1.data[2] - dv0.data[2] * dv1.data[1];
        double crossY = -dv0.data[0] * dv1.data[2] + dv0.data[2] * dv1.data[0];
        double crossZ = dv0.data[0] * dv1.data[1] - dv0.data[1] * dv1.data[0];
        return crossX * dv2.data[0] + crossY * dv2.data[1] + crossZ * dv2.data[2];
    }
    
    /**
     * Returns false when the vector was empty or too short to scale; see normalizeTo.
     */
    public boolean normalize() {
        return this.normalizeTo(1.0);
    }
    
    /**
     * Returns 0.0 for null or different-length operands, which callers cannot tell apart from
     * orthogonal vectors.
     */
    public static double dot(DoubleVector dv0, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return 0.0;
        }
        if (dv0.data.length != dv1.data.length) {
            return 0.0;
        }
        double result = 0.0;
        for (int i = 0; i < dv0.data.length; i++) {
            result += dv0.data[i] * dv1.data[i];
        }
        return result;
    }
    
    /**
     * Writes dv0 x dv1 into a 3-component receiver, treating a 2-component operand as having z =
     * 0.
     */
    public boolean setCross(DoubleVector dv0, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return false;
        }
        if (data.length != 3) {
            return false;
        }
        int size0 = dv0.size();
        int size1 = dv1.size();
        if (size0 == 3 && size1 == 3) {
            data[0] = dv0.data[1] * dv1.data[2] - dv0.data[2] * dv1.data[1];
            data[1] = -dv0.data[0] * dv1.data[2] + dv0.data[2] * dv1.data[0];
            data[2] = dv0.data[0] * dv1.data[1] - dv0.data[1] * dv1.data[0];
        } else if (size0 == 2 && size1 == 3) {
            data[0] = dv0.data[1] * dv1.data[2];
            data[1] = -dv0.data[0] * dv1.data[2];
            data[2] = dv0.data[0] * dv1.data[1] - dv0.data[1] * dv1.data[0];
        } else if (size0 == 3 && size1 == 2) {
            data[0] = -dv0.data[2] * dv1.data[1];
            data[1] = dv0.data[2] * dv1.data[0];
            data[2] = dv0.data[0] * dv1.data[1] - dv0.data[1] * dv1.data[0];
        } else if (size0 == 2 && size1 == 2) {
            // Two planar vectors give a product along z only; the receiver already has length 3,
            // so set does not resize.
            this.set(0.0, 0.0, dv0.data[0] * dv1.data[1] - dv0.data[1] * dv1.data[0]);
        } else {
            // Any other size combination leaves data unchanged and returns false.
            return false;
        }
        return true;
    }
    
    /**
     * Returns an array of exactly count non-null vectors, reusing dvs itself when its length
     * already matches.
     */
    public static DoubleVector[] ensureArray(DoubleVector[] dvs, int count) {
        if (dvs == null || dvs.length != count) {
            DoubleVector[] result = new DoubleVector[count];
            int copied = 0;
            if (dvs != null) {
                // The first min(length, count) references are carried over, not copied, so a
                // length-5 array with count 3 keeps its first three vectors and drops the rest.
                copied = dvs.length < count ? dvs.length : count;
                System.arraycopy(dvs, 0, result, 0, copied);
                for (int i1 = 0; i1 < copied; i1++) {
                    if (result[i1] == null) {
                        result[i1] = new DoubleVector();
                    }
                }
            }
            // Slots beyond the old array are filled with new empty vectors.
            for (int i1 = copied; i1 < count; i1++) {
                result[i1] = new DoubleVector();
            }
            return result;
        }
        for (int i0 = 0; i0 < dvs.length; i0++) {
            if (dvs[i0] == null) {
                dvs[i0] = new DoubleVector();
            }
        }
        return dvs;
    }
    
    /**
     * Like ensureArray, but every returned vector is also sized to dimensionNeeded.
     */
    public static DoubleVector[] ensureArrayDim
        (DoubleVector[] vectors,
         int numberOfVectorsNeeded,
         int dimensionNeeded) {
        int numberOfVectorsWorthCopying = 0;
        
        if (vectors == null
                || vectors.length != numberOfVectorsNeeded) {
            DoubleVector[] result = new DoubleVector[numberOfVectorsNeeded];
            if (vectors == null)
                numberOfVectorsWorthCopying = 0;
            else {
                numberOfVectorsWorthCopying =
                    vectors.length < numberOfVectorsNeeded ?
                    vectors.length : numberOfVectorsNeeded;
                System.arraycopy(vectors,
                        0,
                        result, 0,
                        numberOfVectorsWorthCopying);
            }
            // Carried-over vectors are resized in place, so anyone holding the old array sees the
            // new dimension.
            for (int i1 = 0; i1 < numberOfVectorsWorthCopying; i1++) {
                if (result[i1] == null)
                    result[i1] = new DoubleVector(dimensionNeeded);
                else if (result[i1].data == null
                        || result[i1].data.length != dimensionNeeded) {
                    result[i1].resize(dimensionNeeded);
                }
            }
            // Slots beyond the old array get fresh zero-filled vectors of the needed dimension.
            for (int i1 = numberOfVectorsWorthCopying;
                i1 < numberOfVectorsNeeded; i1++) {
                result[i1] = new DoubleVector(dimensionNeeded);
            }
            return result;
        } else {
            for (int i0 = 0; i0 < vectors.length; i0++) {
                if (vectors[i0] == null)
                    vectors[i0] = new DoubleVector(dimensionNeeded);
                else {
                    if (vectors[i0].data == null
                        || vectors[i0].data.length != dimensionNeeded)
                        // adjust the array
                        vectors[i0].resize(dimensionNeeded);
                }
            }
            return vectors;
        }
    }
    
    public int indexOfMin() {
        // Returns 0 for an empty vector; the strict comparison keeps the first index among equal
        // minima.
        int result = 0;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < data.length; i++) {
            if (data[i] < min) {
                min = data[i];
                result = i;
            }
        }
        return result;
    }
    
    public void fill(double d) {
        if (data == null || data.length == 0) {
            return;
        }
        // Each component receives d; the loop direction has no effect on the result.
        for (int i = data.length - 1; i >= 0; i--) {
            data[i] = d;
        }
    }
    
    public static void fillAll(DoubleVector[] dvectors, DoubleVector fill_value) {
        if (fill_value == null || fill_value.data == null) {
            return;
        }
        // Delegates with the raw component array, so each vector receives its own copy of the
        // values.
        DoubleVector.fillAll(dvectors, fill_value.data);
    }
    
    public static void fillAll(DoubleVector[] dvs, double[] fill_value) {
        if (dvs == null || dvs.length == 0 || dvs[0] == null) {
            return;
        }
        // Only dvs[0]'s length is compared, and nothing is written unless it equals the fill
        // length.
        if (dvs[0].data.length != fill_value.length) {
            return;
        }
        // After the check above both lengths are equal, so goodLength is the fill length.
        int goodLength = Math.min(dvs[0].data.length, fill_value.length);
        for (int i = 0; i < dvs.length; i++) {
            for (int j = 0; j < goodLength; j++)
                dvs[i].data[j] = fill_value[j];
        }
    }
    
    /**
     * Fills every vector in the array with the same scalar.
     */
    public static void fillAll(DoubleVector[] dvs, double fill_value) {
        if (dvs == null || dvs.length == 0 || dvs[0] == null) {
            return;
        }
        for (int i = 0; i < dvs.length; i++) {
            dvs[i].fill(fill_value);
        }
    }
    
    /**
     * Copies the first min(length, count) values and zeroes the rest; with length 4 and count 2,
     * indices 2 and 3 become 0.
     */
    public void copyFrom(double[] values, int count) {
        if (values == null) {
            return;
        }
        if (data == null || data.length == 0) {
            // An empty or null receiver is first sized to count.
            resize(count);
        }
        int copied = data.length < count ? data.length : count;
        System.arraycopy(values, 0, data, 0, copied);
        for (int i1 = copied; i1 < data.length; i1++) {
            data[i1] = 0.0;
        }
    }
    
    public void copyFrom(DoubleVector dv) {
        if (dv == null)
            return;
        if (dv.data == null)
            return;
        // Copies the components, then passes dv to the superclass copyFrom as well.
        copyData(dv);
        super.copyFrom(dv);
    }
    
    /**
     * Grows this vector to hold the destination range, then copies numToCopy components from
     * dv_src; arraycopy throws when the source range is out of bounds.
     */
    public boolean copyRange
        (int int_dst_index, DoubleVector dv_src, int int_src_index, int numToCopy) {
        if (data == null || data.length < int_dst_index + numToCopy)
            resize(int_dst_index + numToCopy);
        System.arraycopy
            (dv_src.data, int_src_index, data, int_dst_index, numToCopy);
        return true;
    }
    
    public static boolean copyArrayRange
                (DoubleVector[] dst, int int_dst_index,
                 DoubleVector[] src, int int_src_index, int numToCopy) {
        // A zero count succeeds before any null or length check.
        if (numToCopy == 0)
            return true;
        // Returns false when dst cannot hold the range; otherwise each entry is overwritten
        // through copyFrom, reusing the existing dst objects.
        if (dst == null || dst.length < int_dst_index + numToCopy)
            return false;
        for (int i0 = 0; i0 < numToCopy; i0++)
            dst[int_dst_index + i0].copyFrom(src[int_src_index + i0]);
        return true;
    }
    
    /**
     * Stores dv0 - dv1; an empty receiver is first sized to dv0, and a length mismatch with dv0
     * leaves it unchanged.
     */
    public void setDifference(DoubleVector dv0, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return;
        }
        if (data == null || data.length == 0) {
            resize(dv0.data.length);
        }
        if (data.length != dv0.data.length) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = dv0.data[i] - dv1.data[i];
        }
    }
    
    /**
     * Subtracts dv in place, with the same auto-sizing and mismatch rule as add(DoubleVector).
     */
    public void subtract(DoubleVector dv) {
        if (dv == null) {
            return;
        }
        if (data == null || data.length == 0) {
            resize(dv.data.length);
        }
        if (data.length != dv.data.length) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] -= dv.data[i];
        }
    }
    
    /**
     * Returns 0.0 for null or different-length operands, so such pairs read as coincident.
     */
    public static double squaredDistance(DoubleVector dv0, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return 0.0;
        }
        if (dv0.data.length != dv1.data.length) {
            return 0.0;
        }
        double result = 0.0;
        for (int i = 0; i < dv0.data.length; i++) {
            double diff = dv0.data[i] - dv1.data[i];
            result += diff * diff;
        }
        return result;
    }
    
    public double max() {
        // An empty vector returns negative infinity.
        double result = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < data.length; i++) {
            if (data[i] > result) {
                result = data[i];
            }
        }
        return result;
    }
    
    /**
     * Writes the componentwise maximum of dvs[0..count-1] into dv, mirroring minimumInto.
     */
    public final static boolean maximumInto(DoubleVector dv, DoubleVector[] dvs, int count) {
        if (dvs == null || dvs.length == 0 || dvs.length < count || dvs[0] == null) {
            return false;
        }
        if (dv == null || dv.data == null) {
            return false;
        }
        // Unlike minimumInto, a zero count zeroes dv and reports false.
        if (count == 0) {
            dv.fill(0.0);
            return false;
        }
        int dim = dv.size();
        double[] max = dv.data;
        // Negative infinity is the starting value, so any finite component replaces it.
        dv.fill(Double.NEGATIVE_INFINITY);
        for (int i1 = 0; i1 < count; i1++) {
            if (dvs[i1] != null && dvs[i1].data != null) {
                double[] values = dvs[i1].data;
                int len = values.length;
                if (len > dim) {
                    len = dim;
                }
                for (int i3 = 0; i3 < len; i3++) {
                    if (max[i3] < values[i3]) {
                        max[i3] = values[i3];
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Sets this to the unit normal of the triangle; (0,0,0), (1,0,0), (0,1,0) give differences
     * (-1,0,0) and (0,-1,0), whose cross product is (0,0,1).
     */
    public boolean setNormalOfTriangle(DoubleVector dv0, DoubleVector dv1, DoubleVector dv2) {
        if (dv0 == null || dv1 == null || dv2 == null) {
            return false;
        }
        if (!this.setCross(DoubleVector.difference(dv0, dv1),
                DoubleVector.difference(dv0, dv2))) {
            return false;
        }
        // Returns false for a degenerate triangle, and normalizeTo then leaves the vector as
        // (0,0,1).
        return this.normalize();
    }
    
    public String toString() {
        StringBuffer result = new StringBuffer("");
        result.append(super.toString());
        result.append("\t ******* PdVector ***********\n");
        int size = this.size();
        result.append("\t size\t = " + size + "\n");
        // A zero-length vector prints the same null line as one whose array is null.
        if (size > 0) {
            result.append("\t m_data = (" + data[0]);
            for (int i = 1; i < size; i++)
                result.append(", " + data[i]);
            result.append(")\n");
        } else
            result.append("\t m_data = null\n");
        return result.toString();
    }
    
    /**
     * Scales the vector to the given length; (3,4) scaled to 10 has norm 5 and factor 2, giving
     * (6,8).
     */
    public boolean normalizeTo(double length) {
        int numDim = size();
        if (numDim == 0) {
            return false; // zero-length
        }
        double norm = this.norm();
        // A norm below 1e-10 is treated as zero: the vector becomes (0,...,0,length), so it still
        // has the requested length, and false is returned.
        if (norm < 1.0e-10) {
            fill(0.0);
            setAt(numDim - 1, length);
            return false; // zero-length for underflow
        }
        double unit = length / norm;
        for (int i = 0; i < numDim; i++) {
            data[i] *= unit;
        }
        return true; // no underflow
    }
    
    /**
     * Sums only the first length entries, so length must not exceed a.length.
     */
    public static double norm(int length, double[] a) {
        double result = 0.0;
        for (int i = 0; i < length; i++) {
            result += a[i] * a[i];
        }
        return Math.sqrt(result);
    }
    
    public double norm() {
        return DoubleVector.norm(data.length, data);
    }
    
    public double squaredNorm() {
        double result = 0.0;
        for (int i = 0; i < data.length; i++) {
            result += data[i] * data[i];
        }
        return result;
    }
    
    public Object clone() {
        // Builds the clone through copy, so superclass state is copied too, and null is returned
        // when data is null.
        return copy(this);
    }
    
    /**
     * Stores dv0 + factor*dv1; all three lengths must match or data is left unchanged.
     */
    public void setScaledSum(DoubleVector dv0, double factor, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return;
        }
        if (data == null || data.length == 0) {
            resize(dv0.data.length);
        }
        if (data.length != dv0.data.length || data.length != dv1.data.length) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = dv0.data[i] + factor * dv1.data[i];
        }
    }
    
    public int resize(int asize) {
        // A null array is replaced by a zero-filled one; an array of the requested length is kept
        // as it is.
        if (data == null) {
            data = new double[asize];
        } else if (data.length != asize) {
            data = ArrayUtils.resize(data, asize);
        }
        // Returns the requested size, not a length read back from data.
        return asize;
    }
    
    public int size() {
        if (data == null) {
            return 0;
        } else {
            return data.length;
        }
    }
    
    /**
     * Returns a new 3-vector that stays zero when setCross rejects the operand sizes.
     */
    public static DoubleVector cross(DoubleVector dv0, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return null;
        }
        DoubleVector result = new DoubleVector(3);
        result.setCross(dv0, dv1);
        return result;
    }
    
    public static DoubleVector copy(DoubleVector dv) {
        if (dv == null) {
            return null;
        }
        if (dv.data == null) {
            return null;
        }
        // The copy goes through copyFrom, so superclass state is copied along with the components.
        DoubleVector result = new DoubleVector(dv.data.length);
        result.copyFrom(dv);
        return result;
    }
    
    public static double distance(DoubleVector dv0, DoubleVector dv1) {
        // Inherits squaredDistance's rule that null or mismatched operands give 0.0.
        return Math.sqrt(DoubleVector.squaredDistance(dv0, dv1));
    }
    
    /**
     * Returns the angle between dv0 and dv1, with a negative sign when the triple product with dv2
     * is negative, so the result lies in [-pi, pi].
     */
    public static double angle(DoubleVector dv0, DoubleVector dv1, DoubleVector dv2) {
        if (dv0 == null || dv1 == null || dv2 == null) {
            return 0.0;
        }
        double d = dv0.norm();
        double d0 = dv1.norm();
        // A zero-length operand returns 0 instead of dividing by zero.
        if (d == 0.0 || d0 == 0.0) {
            return 0.0;
        }
        d = DoubleVector.dot(dv0, dv1) / d / d0;
        // Clamping keeps rounding drift just past +-1 from turning acos into NaN.
        if (d < -1.0) {
            d = -1.0;
        } else if (d > 1.0) {
            d = 1.0;
        }
        d = Math.acos(d);
        // For (1,0,0) and (0,1,0) the magnitude is pi/2; reference (0,0,1) gives +pi/2 and
        // (0,0,-1) gives -pi/2.
        if (DoubleVector.tripleProduct(dv0, dv1, dv2) < 0.0)
            d = -d;
        return d;
    }
    
    /**
     * Fills angles with the signed turning angle at each vertex of a closed polygon and returns
     * the absolute sum; a unit square turns pi/2 four times and returns 2*pi.
     */
    public static double polygonAngles(double[] angles, DoubleVector[] points,
            int numVertices) {
        if (angles == null || points == null) {
            return 0.0;
        }
        if (angles.length < numVertices || points.length < numVertices) {
            return 0.0;
        }
        if (points.length < 1 || points[0] == null) {
            return 0.0;
        }
        int dim = points[0].size();
        DoubleVector[] edges = new DoubleVector[numVertices];
        DoubleVector result = new DoubleVector(dim);
        DoubleVector result1 = new DoubleVector(dim);
        for (int i = 0; i < numVertices; i++) {
            // Edge i runs from vertex i to the next vertex, wrapping to vertex 0, and is
            // normalized so that dot products are cosines.
            edges[i] = DoubleVector.difference(points[(i + 1) % numVertices], points[i]);
            edges[i].normalize();
        }
        boolean flipflop = true;
        double cumSum = 0.0;
        for (int i = 0; i < numVertices; i++) {
            int iPrev = (i - 1 + numVertices) % numVertices;
            // The angle at vertex i lies between the incoming edge iPrev and the outgoing edge i.
            angles[i] = DoubleVector.dot(edges[iPrev], edges[i]);
            if (angles[i] < -1.0)
                angles[i] = -1.0;
            else if (angles[i] > 1.0)
                angles[i] = 1.0;
            angles[i] = Math.acos(angles[i]);
            // The sign is chosen before this vertex's side test, so a flip detected here changes
            // the sign from the next vertex on.
            if (!flipflop)
                angles[i] = -angles[i];
            cumSum += angles[i];
            int iNext = (i + 1 + numVertices) % numVertices;
            // result and result1 are scratch vectors reused every iteration; they hold the
            // neighbouring edges with their components along edge i removed.
            result = edges[iPrev].orthogonalize(result, edges[i]);
            result1 = edges[iNext].orthogonalize(result1, edges[i]);
            // the sign flips when both neighbouring edges lie on the same side of this edge
            if (DoubleVector.dot(result1, result) > 1.0e-10)
                flipflop = !flipflop;
        }
        // If the signed sum is negative, every angle is negated so the returned total is
        // non-negative.
        if (cumSum < 0.0) {
            for (int i = 0; i < numVertices; i++)
                angles[i] = -angles[i];
            return -cumSum;
        } else
            return cumSum;
    }
    
    /**
     * Writes this - (this . otherDirection) * otherDirection into result, allocating result if it
     * is null; (1,1) against (1,0) gives (0,1), and the component is fully removed only when
     * otherDirection has unit length.
     */
    public DoubleVector orthogonalize(DoubleVector result, DoubleVector otherDirection) {
        if (otherDirection == null)
            return null;
        if (result == null) {
            result = new DoubleVector(this.size());
        }
        result.setScaledSum(this, -dot(this, otherDirection), otherDirection);
        return result;
    }
    
    public void setAt(int index, double a) {
        // Negative indices are ignored; an index past the end grows the vector to index+1.
        if (index < 0) {
            return;
        }
        if (data.length <= index) {
            resize(index + 1);
        }
        data[index] = a;
    }
    
    public double get(int index) {
        // Out-of-range indices read as 0.0.
        if (index < 0 || data.length <= index) {
            return 0.0;
        }
        return data[index];
    }
    
    /**
     * Sets this to mat * vec, optionally adding mat's last column as an offset; a 2x3 matrix
     * [[a,b,t],[c,d,u]] and (x,y) give (ax+by+t, cx+dy+u).
     */
    public void setMatrixProduct(PdMatrix mat, DoubleVector vec, boolean withOffset) {
        if (vec == null || mat == null) {
            return;
        }
        // Aliasing is refused because each output row is written while vec's components are still
        // being read.
        if (this == vec) {
            return;
        }
        int nRows = data.length;
        int nColsOfVec = vec.size();
        // the matrix needs one extra column, used as the offset when the flag is set
        if (mat.rows < nRows || mat.cols - 1 != nColsOfVec) {
            return;
        }
        // The offset column seeds the sums; without the flag they start from zero and that column
        // is ignored.
        if (withOffset) {
            for (int i = 0; i < nRows; i++)
                data[i] = mat.data[i][nColsOfVec];
        } else
            this.fill(0.0);
        // Only the first nRows matrix rows are used, so extra rows are ignored.
        for (int i = 0; i < nRows; i++) {
            for (int k = 0; k < nColsOfVec; k++)
                data[i] += mat.data[i][k] * vec.data[k];
        }
    }
    
// class DoubleVector
}
