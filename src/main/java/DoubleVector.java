public class DoubleVector extends PVector implements Cloneable {
    public double[] data;

    // Inverse stereographic projection of the plane point (d, d1) onto the unit sphere.
    public void setStereographic(double d, double d1) {
        if (data.length != 3) {
            return;
        }
        double d2 = 1.0 + d * d + d1 * d1;
        data[0] = 2.0 * d / d2;
        data[1] = 2.0 * d1 / d2;
        data[2] = (2.0 - d2) / d2;
    }
    
    public void setWeightedSum(double d, DoubleVector dv0, double d1, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return;
        }
        if (data == null) {
            resize(dv0.data.length);
        }
        if (data.length != dv0.data.length || data.length != dv1.data.length) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = d * dv0.data[i] + d1 * dv1.data[i];
        }
    }
    
    public static DoubleVector difference(DoubleVector dv0, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return null;
        }
        int i = dv0.size();
        int i1 = dv1.size();
        if (i != i1) {
            i = Math.min(i, i1);
        }
        DoubleVector dv2 = new DoubleVector(i);
        for (int k = 0; k < i; k++) {
            dv2.data[k] = dv0.data[k] - dv1.data[k];
        }
        return dv2;
    }
    
    public void set(double d, double d1, double d2, double d3) {
        if (data == null || data.length < 4) {
            resize(4);
        }
        data[0] = d;
        data[1] = d1;
        data[2] = d2;
        data[3] = d3;
    }
    
    public void set(double d, double d1, double d2) {
        if (data == null || data.length < 3) {
            resize(3);
        }
        data[0] = d;
        data[1] = d1;
        data[2] = d2;
    }
    
    public DoubleVector(double d, double d1, double d2, double d3) {
        this(4);
        data[0] = d;
        data[1] = d1;
        data[2] = d2;
        data[3] = d3;
    }
    
    public DoubleVector(double d, double d1, double d2) {
        this(3);
        data[0] = d;
        data[1] = d1;
        data[2] = d2;
    }
    
    public DoubleVector(double d, double d1) {
        this(2);
        data[0] = d;
        data[1] = d1;
    }
    
    public DoubleVector(double d) {
        this(1);
        data[0] = d;
    }
    
    public DoubleVector(int i) {
        data = new double[i];
    }
    
    public DoubleVector() {
        this(0);
    }
    
    public void scale(double d) {
        for (int i = 0; i < data.length; i++) {
            data[i] *= d;
        }
    }
    
    public static DoubleVector weightedSum(double d, DoubleVector dv0, double d1,
            DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return null;
        }
        DoubleVector dv2 = new DoubleVector(dv0.size());
        dv2.setWeightedSum(d, dv0, d1, dv1);
        return dv2;
    }
    
    public double min() {
        double d = Double.MAX_VALUE;
        for (int i = 0; i < data.length; i++) {
            if (data[i] < d) {
                d = data[i];
            }
        }
        return d;
    }
    
    public final static boolean minimumInto(DoubleVector dv, DoubleVector[] dvs, int i) {
        if (dvs == null || dvs.length == 0 || dvs.length < i || dvs[0] == null) {
            return false;
        }
        if (dv == null || dv.data == null) {
            return false;
        }
        int i1 = dv.size();
        double[] ds = dv.data;
        dv.fill(Double.MAX_VALUE);
        for (int i2 = 0; i2 < i; i2++) {
            if (dvs[i2] != null && dvs[i2].data != null) {
                double[] ds1 = dvs[i2].data;
                int i3 = ds1.length;
                if (i3 > i1) {
                    i3 = i1;
                }
                for (int i4 = 0; i4 < i3; i4++) {
                    if (ds[i4] > ds1[i4]) {
                        ds[i4] = ds1[i4];
                    }
                }
            }
        }
        return true;
    }
    
    public void transformBy(PdMatrix pdmatrix) {
        if (pdmatrix == null) {
            return;
        }
        if (pdmatrix.rows != pdmatrix.cols || pdmatrix.rows != data.length) {
            return;
        }
        double[] ds = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            ds[i] = 0.0;
            for (int i0 = 0; i0 < data.length; i0++) {
                ds[i] += pdmatrix.data[i][i0] * data[i0];
            }
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = ds[i];
        }
    }
    
    public void copyData(DoubleVector dv) {
        if (dv == null) {
            return;
        }
        if (dv.data == null) {
            return;
        }
        int i = dv.data.length;
        if (data == null || data.length == 0) {
            resize(i);
        }
        if (data.length > i) {
            for (int i0 = i; i0 < data.length; i0++) {
                data[i0] = 0.0;
            }
        } else {
            i = data.length;
        }
        switch (i) {
            case 3:
                data[2] = dv.data[2];
            case 2:
                data[1] = dv.data[1];
            case 1:
                data[0] = dv.data[0];
            case 0:
                break;
            default:
                System.arraycopy(dv.data, 0, data, 0, i);
        }
    }
    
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
    
    public void addScalar(double d) {
        if (data == null || data.length == 0) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] += d;
        }
    }
    
    public static double tripleProduct(DoubleVector dv0, DoubleVector dv1, DoubleVector dv2) {
        if (dv0 == null || dv1 == null || dv2 == null) {
            return 0.0;
        }
        double d = dv0.data[1] * dv1.data[2] - dv0.data[2] * dv1.data[1];
        double d0 = -dv0.data[0] * dv1.data[2] + dv0.data[2] * dv1.data[0];
        double d1 = dv0.data[0] * dv1.data[1] - dv0.data[1] * dv1.data[0];
        return d * dv2.data[0] + d0 * dv2.data[1] + d1 * dv2.data[2];
    }
    
    public boolean normalize() {
        return this.normalizeTo(1.0);
    }
    
    public static double dot(DoubleVector dv0, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return 0.0;
        }
        if (dv0.data.length != dv1.data.length) {
            return 0.0;
        }
        double d = 0.0;
        for (int i = 0; i < dv0.data.length; i++) {
            d += dv0.data[i] * dv1.data[i];
        }
        return d;
    }
    
    public boolean setCross(DoubleVector dv0, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return false;
        }
        if (data.length != 3) {
            return false;
        }
        int i = dv0.size();
        int i0 = dv1.size();
        if (i == 3 && i0 == 3) {
            data[0] = dv0.data[1] * dv1.data[2] - dv0.data[2] * dv1.data[1];
            data[1] = -dv0.data[0] * dv1.data[2] + dv0.data[2] * dv1.data[0];
            data[2] = dv0.data[0] * dv1.data[1] - dv0.data[1] * dv1.data[0];
        } else if (i == 2 && i0 == 3) {
            data[0] = dv0.data[1] * dv1.data[2];
            data[1] = -dv0.data[0] * dv1.data[2];
            data[2] = dv0.data[0] * dv1.data[1] - dv0.data[1] * dv1.data[0];
        } else if (i == 3 && i0 == 2) {
            data[0] = -dv0.data[2] * dv1.data[1];
            data[1] = dv0.data[2] * dv1.data[0];
            data[2] = dv0.data[0] * dv1.data[1] - dv0.data[1] * dv1.data[0];
        } else if (i == 2 && i0 == 2) {
            this.set(0.0, 0.0, dv0.data[0] * dv1.data[1] - dv0.data[1] * dv1.data[0]);
        } else {
            return false;
        }
        return true;
    }
    
    public static DoubleVector[] ensureArray(DoubleVector[] dvs, int i) {
        if (dvs == null || dvs.length != i) {
            DoubleVector[] dvs0 = new DoubleVector[i];
            int i0 = 0;
            if (dvs != null) {
                i0 = dvs.length < i ? dvs.length : i;
                System.arraycopy(dvs, 0, dvs0, 0, i0);
                for (int i1 = 0; i1 < i0; i1++) {
                    if (dvs0[i1] == null) {
                        dvs0[i1] = new DoubleVector();
                    }
                }
            }
            for (int i1 = i0; i1 < i; i1++) {
                dvs0[i1] = new DoubleVector();
            }
            return dvs0;
        }
        for (int i0 = 0; i0 < dvs.length; i0++) {
            if (dvs[i0] == null) {
                dvs[i0] = new DoubleVector();
            }
        }
        return dvs;
    }
    
    public static DoubleVector[] ensureArrayDim
        (DoubleVector[] donotUseAll,
         int numberOfVectorsNeeded,
         int dimensionNeeded) {
        int numberOfVectorsWorthCopying = 0;
        
        if (donotUseAll == null
                || donotUseAll.length != numberOfVectorsNeeded) {
            DoubleVector[] dvs0 = new DoubleVector[numberOfVectorsNeeded];
            if (donotUseAll == null)
                numberOfVectorsWorthCopying = 0;
            else {
                numberOfVectorsWorthCopying =
                    donotUseAll.length < numberOfVectorsNeeded ?
                    donotUseAll.length : numberOfVectorsNeeded;
                System.arraycopy(donotUseAll,
                        0,
                        dvs0, 0,
                        numberOfVectorsWorthCopying);
            }
            for (int i1 = 0; i1 < numberOfVectorsWorthCopying; i1++) {
                if (dvs0[i1] == null)
                    dvs0[i1] = new DoubleVector(dimensionNeeded);
                else if (dvs0[i1].data == null
                        || dvs0[i1].data.length != dimensionNeeded) {
                    dvs0[i1].resize(dimensionNeeded);
                }
            }
            for (int i1 = numberOfVectorsWorthCopying;
                i1 < numberOfVectorsNeeded; i1++) {
                dvs0[i1] = new DoubleVector(dimensionNeeded);
            }
            return dvs0;
        } else {
            for (int i0 = 0; i0 < donotUseAll.length; i0++) {
                if (donotUseAll[i0] == null)
                    donotUseAll[i0] = new DoubleVector(dimensionNeeded);
                else {
                    if (donotUseAll[i0].data == null
                        || donotUseAll[i0].data.length != dimensionNeeded)
                        // adjust the array
                        donotUseAll[i0].resize(dimensionNeeded);
                }
            }
            return donotUseAll;
        }
    }
    
    public int indexOfMin() {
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
        for (int i = data.length - 1; i >= 0; i--) {
            data[i] = d;
        }
    }
    
    public static void fillAll(DoubleVector[] dvectors, DoubleVector fill_value) {
        if (fill_value == null || fill_value.data == null) {
            return;
        }
        DoubleVector.fillAll(dvectors, fill_value.data);
    }
    
    public static void fillAll(DoubleVector[] dvs, double[] fill_value) {
        if (dvs == null || dvs.length == 0 || dvs[0] == null) {
            return;
        }
        if (dvs[0].data.length != fill_value.length) {
            return;
        }
        int goodLength = Math.min(dvs[0].data.length, fill_value.length);
        for (int i = 0; i < dvs.length; i++) {
            for (int j = 0; j < goodLength; j++)
                dvs[i].data[j] = fill_value[j];
        }
    }
    
    public static void fillAll(DoubleVector[] dvs, double fill_value) {
        if (dvs == null || dvs.length == 0 || dvs[0] == null) {
            return;
        }
        for (int i = 0; i < dvs.length; i++) {
            dvs[i].fill(fill_value);
        }
    }
    
    public void copyFrom(double[] ds, int i) {
        if (ds == null) {
            return;
        }
        if (data == null || data.length == 0) {
            resize(i);
        }
        int i0 = data.length < i ? data.length : i;
        System.arraycopy(ds, 0, data, 0, i0);
        for (int i1 = i0; i1 < data.length; i1++) {
            data[i1] = 0.0;
        }
    }
    
    public void copyFrom(DoubleVector dv) {
        if (dv == null)
            return;
        if (dv.data == null)
            return;
        copyData(dv);
        super.copyFrom(dv);
    }
    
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
        if (numToCopy == 0)
            return true;
        if (dst == null || dst.length < int_dst_index + numToCopy)
            return false;
        for (int i0 = 0; i0 < numToCopy; i0++)
            dst[int_dst_index + i0].copyFrom(src[int_src_index + i0]);
        return true;
    }
    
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
    
    public static double squaredDistance(DoubleVector dv0, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return 0.0;
        }
        if (dv0.data.length != dv1.data.length) {
            return 0.0;
        }
        double d = 0.0;
        for (int i = 0; i < dv0.data.length; i++) {
            double d0 = dv0.data[i] - dv1.data[i];
            d += d0 * d0;
        }
        return d;
    }
    
    public double max() {
        double d = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < data.length; i++) {
            if (data[i] > d) {
                d = data[i];
            }
        }
        return d;
    }
    
    public final static boolean maximumInto(DoubleVector dv, DoubleVector[] dvs, int i) {
        if (dvs == null || dvs.length == 0 || dvs.length < i || dvs[0] == null) {
            return false;
        }
        if (dv == null || dv.data == null) {
            return false;
        }
        if (i == 0) {
            dv.fill(0.0);
            return false;
        }
        int i0 = dv.size();
        double[] ds = dv.data;
        dv.fill(Double.NEGATIVE_INFINITY);
        for (int i1 = 0; i1 < i; i1++) {
            if (dvs[i1] != null && dvs[i1].data != null) {
                double[] ds0 = dvs[i1].data;
                int i2 = ds0.length;
                if (i2 > i0) {
                    i2 = i0;
                }
                for (int i3 = 0; i3 < i2; i3++) {
                    if (ds[i3] < ds0[i3]) {
                        ds[i3] = ds0[i3];
                    }
                }
            }
        }
        return true;
    }
    
    public boolean setNormalOfTriangle(DoubleVector dv0, DoubleVector dv1, DoubleVector dv2) {
        if (dv0 == null || dv1 == null || dv2 == null) {
            return false;
        }
        if (!this.setCross(DoubleVector.difference(dv0, dv1),
                DoubleVector.difference(dv0, dv2))) {
            return false;
        }
        return this.normalize();
    }
    
    public String toString() {
        StringBuffer result = new StringBuffer("");
        result.append(super.toString());
        result.append("\t ******* PdVector ***********\n");
        int size = this.size();
        result.append("\t size\t = " + size + "\n");
        if (size > 0) {
            result.append("\t m_data = (" + data[0]);
            for (int i = 1; i < size; i++)
                result.append(", " + data[i]);
            result.append(")\n");
        } else
            result.append("\t m_data = null\n");
        return result.toString();
    }
    
    public boolean normalizeTo(double length) {
        int numDim = size();
        if (numDim == 0) {
            return false; // zero-length
        }
        double norm = this.norm();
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
        return copy(this);
    }
    
    public void setScaledSum(DoubleVector dv0, double d, DoubleVector dv1) {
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
            data[i] = dv0.data[i] + d * dv1.data[i];
        }
    }
    
    public int resize(int asize) {
        if (data == null) {
            data = new double[asize];
        } else if (data.length != asize) {
            data = ArrayUtils.resize(data, asize);
        }
        return asize;
    }
    
    public int size() {
        if (data == null) {
            return 0;
        } else {
            return data.length;
        }
    }
    
    public static DoubleVector cross(DoubleVector dv0, DoubleVector dv1) {
        if (dv0 == null || dv1 == null) {
            return null;
        }
        DoubleVector dv3 = new DoubleVector(3);
        dv3.setCross(dv0, dv1);
        return dv3;
    }
    
    public static DoubleVector copy(DoubleVector dv) {
        if (dv == null) {
            return null;
        }
        if (dv.data == null) {
            return null;
        }
        DoubleVector dv0 = new DoubleVector(dv.data.length);
        dv0.copyFrom(dv);
        return dv0;
    }
    
    public static double distance(DoubleVector dv0, DoubleVector dv1) {
        return Math.sqrt(DoubleVector.squaredDistance(dv0, dv1));
    }
    
    public static double angle(DoubleVector dv0, DoubleVector dv1, DoubleVector dv2) {
        if (dv0 == null || dv1 == null || dv2 == null) {
            return 0.0;
        }
        double d = dv0.norm();
        double d0 = dv1.norm();
        if (d == 0.0 || d0 == 0.0) {
            return 0.0;
        }
        d = DoubleVector.dot(dv0, dv1) / d / d0;
        if (d < -1.0) {
            d = -1.0;
        } else if (d > 1.0) {
            d = 1.0;
        }
        d = Math.acos(d);
        if (DoubleVector.tripleProduct(dv0, dv1, dv2) < 0.0)
            d = -d;
        return d;
    }
    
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
            edges[i] = DoubleVector.difference(points[(i + 1) % numVertices], points[i]);
            edges[i].normalize();
        }
        boolean flipflop = true;
        double cumSum = 0.0;
        for (int i = 0; i < numVertices; i++) {
            int iPrev = (i - 1 + numVertices) % numVertices;
            angles[i] = DoubleVector.dot(edges[iPrev], edges[i]);
            if (angles[i] < -1.0)
                angles[i] = -1.0;
            else if (angles[i] > 1.0)
                angles[i] = 1.0;
            angles[i] = Math.acos(angles[i]);
            if (!flipflop)
                angles[i] = -angles[i];
            cumSum += angles[i];
            int iNext = (i + 1 + numVertices) % numVertices;
            result = edges[iPrev].orthogonalize(result, edges[i]);
            result1 = edges[iNext].orthogonalize(result1, edges[i]);
            // the sign flips when both neighbouring edges lie on the same side of this edge
            if (DoubleVector.dot(result1, result) > 1.0e-10)
                flipflop = !flipflop;
        }
        if (cumSum < 0.0) {
            for (int i = 0; i < numVertices; i++)
                angles[i] = -angles[i];
            return -cumSum;
        } else
            return cumSum;
    }
    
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
        if (index < 0) {
            return;
        }
        if (data.length <= index) {
            resize(index + 1);
        }
        data[index] = a;
    }
    
    public double get(int index) {
        if (index < 0 || data.length <= index) {
            return 0.0;
        }
        return data[index];
    }
    
    public void setMatrixProduct(PdMatrix mat, DoubleVector vec, boolean zeroBeyondMat) {
        if (vec == null || mat == null) {
            return;
        }
        if (this == vec) {
            return;
        }
        int nRowsOfInt = data.length;
        int nColsOfVec = vec.size();
        // the matrix needs one extra column, used as the offset when the flag is set
        if (mat.rows < nRowsOfInt || mat.cols - 1 != nColsOfVec) {
            return;
        }
        if (zeroBeyondMat) {
            for (int i = 0; i < nRowsOfInt; i++)
                data[i] = mat.data[i][nColsOfVec];
        } else
            this.fill(0.0);
        for (int i = 0; i < nRowsOfInt; i++) {
            for (int k = 0; k < nColsOfVec; k++)
                data[i] += mat.data[i][k] * vec.data[k];
        }
    }
    
// class DoubleVector
}
