public class IntVector extends PVector implements Cloneable {

    public int[] data;

    public IntVector() {
        this(0);
    }

    public IntVector(int iSize) {
        data = new int[iSize];
    }

    /**
     * Creates a IntVector by assigning the given values to each element.
     */
    public IntVector(int v1, int v2) {
        this(2);
        data[0] = v1;
        data[1] = v2;
    }

    /**
     * Creates a IntVector by assigning the given values to each element.
     */
    public IntVector(int v1, int v2, int v3, int v4) {
        this(4);
        data[0] = v1;
        data[1] = v2;
        data[2] = v3;
        data[3] = v4;
    }

    /**
     *      Changes the values of the elements in this vector to the given values.
     *      x and y values are assigned to their corresponding elements.
     *      If this vector has fewer than 2 elements, it is resized to 2 first.
     */
    public void set( int x, int y ) {
        if ( ( data == null ) || ( data.length < 2 ) )
            setSize( 2 );
        data[0] = x;
        data[1] = y;
    }

    /**
     *      Changes the values of the elements in this vector to the given values.
     *      x, y and z values are assigned to their corresponding elements.
     *      If this vector has fewer than 3 elements, it is resized to 3 first.
     */
    public void set( int x, int y, int z ) {
        if ( ( data == null ) || ( data.length < 3 ) )
            setSize( 3 );
        data[0] = x;
        data[1] = y;
        data[2] = z;
    }

    /**
     *      Changes the values of the elements in this vector to the given values.
     *      x, y, z and w values are assigned to their corresponding elements.
     *      If this vector has fewer than 4 elements, it is resized to 4 first.
     */
    public void set( int x, int y, int z, int w ) {
        if ( ( data == null ) || ( data.length < 4 ) )
            setSize( 4 );
        data[0] = x;
        data[1] = y;
        data[2] = z;
        data[3] = w;
    }

    /*
     *	e.g:
     *	IntVector a = new IntVector(5,-1);
     *	IntVector b = new IntVector();
     *	b.copyData(a);
     *
     */
    public void copyData(IntVector iv) {
        if (iv == null) return;
        if (iv.data == null) return;
        int iCount = iv.data.length;
        if (data == null || data.length== 0) {
            setSize(iCount);
        }
        // elements beyond the source length are cleared
        if (data.length > iCount) {
            for (int i=iCount; i < data.length; i++) {
                data[i] = 0;
            }
        } else { // ignore extra source values
            iCount = data.length;
        }

        // copies #iCount of values to data
        switch(iCount) {
            case 0:
                return;
            case 1:
                data[0] = iv.data[0];
                return;
            case 2:
                data[1] = iv.data[1];
                data[0] = iv.data[0];
                return;
            case 3:
                data[2] = iv.data[2];
                data[1] = iv.data[1];
                data[0] = iv.data[0];
                return;
            default:
                System.arraycopy(iv.data, 0, data, 0, iCount);
                return;
        }
    }


    /**
     *	Checks and resizes the given array to the given count,
     *	creating an IntVector for every missing element.
     */
    public static final IntVector[] resizeVectors( IntVector[] pivecs, int count) {
        IntVector[] pvec;
        int iOffSet = 0;
        if (pivecs == null || pivecs.length != count) {
            pvec = new IntVector[count];
        } else {
        	for (int i = 0; i < pivecs.length; i++) {
				if (pivecs[i] == null) {
        			pivecs[i] = new IntVector();
        		}
        	}
        	return pivecs;
        }
        if (pivecs != null) {
        	iOffSet = Math.min(pivecs.length, count);
            // Copies the first min(src_len, desc_len) members to desc_array
            System.arraycopy(pivecs, 0, pvec, 0, iOffSet);
           	for (int i = 0; i < iOffSet; i++) {
    			if (pvec[i] == null) {
            		pvec[i] = new IntVector();
            	}
    		}
        }
        // Initialise all the elements which are added to an IntVector()
        for (int i = iOffSet; i < count; i++) {
            pvec[i] = new IntVector();
        }
        return pvec;
    }// end resizeVectors


    public static final IntVector[] resizeVectors(IntVector[] pivecs, int count, int size) {
        IntVector[] pvec;
        int iOffSet = 0;
        if (pivecs == null || pivecs.length != count) {
            pvec = new IntVector[count];
            if (pivecs != null) {
                iOffSet = Math.min(pivecs.length, count);
                // Copies the first min(src_len, desc_len) members to desc_array
                System.arraycopy(pivecs, 0, pvec, 0, iOffSet);
            }
        } else {
        	for (int i = 0; i < pivecs.length; i++) {
    			if (pivecs[i] == null) {
            		pivecs[i] = new IntVector(size);
            	} else if (pivecs[i].data == null || pivecs[i].data.length != size) {
            		pivecs[i].setSize(size);
            	}
            }
        	return pivecs;
        }
        // Initialise all the elements which are added/modified to an IntVector()
        for (int i = 0; i < iOffSet; i++) {
    	    if (pvec[i] == null) {
        		pvec[i] = new IntVector(size);
        	} else if (pvec[i].data == null || pvec[i].data.length != size) {
        		pvec[i].setSize(size);
        	}
        	
        }
        for (int i = iOffSet; i < count; i++) {
            pvec[i] = new IntVector(size);
        }
        return pvec;
    }// end resizeVectors

	/*
	 *	expand the array by 1 and the last element value is the value passed in
	 *	@return the array count after appending
	 */
	public int append(int val) {
		int iCount = size() + 1;
		setSize(iCount);
		data[iCount - 1] = val;
		return iCount;
	}

    /**
     *  Fills the IntVector with the given value.
     *
     */
    public void fill( int val ) {
        if ( ( data == null ) || ( data.length == 0 ) )
        	return;
        for ( int i = data.length - 1; i >= 0; i-- ) {
            data[i] = val;
        }
    }


    /**
     *      Initialise this vector with values from the given array.
     *      An empty vector is resized to cnt; otherwise at most cnt values are
     *      copied and the remaining elements are set to zero.
     */
    public void assignFrom(int[] src, int cnt) {
        if (src == null) return;
        if (data == null || data.length == 0) {
            setSize(cnt);
        }
        int iCount = Math.min(data.length, cnt);
        System.arraycopy(src, 0, data, 0, iCount);
        for (int i=iCount; i < data.length; i++) {
            data[i] = 0;
        }
    }

    /**
     *      Initialise this vector from the content of the source vector
     *
     */
    public void assign(IntVector src) {
        if (src == null) return;
        if (src.data == null) return;
        this.copyData(src);
        super.copyFrom(src);
    }



    public static boolean copyRange(IntVector[] des, int iDesInx,
    							  IntVector[] src, int isrcInx, int length)
    {
        if (length == 0) return true;
        if (des == null || des.length < iDesInx + length) {
            return false;
        }
        for (int i = 0; i < length; i++, iDesInx++, isrcInx++) {
            des[iDesInx].assign(src[isrcInx]);
        }
        return true;
    }

    /**
     *      Renders an ASCII representation of this vector.
     */
    public String toString() {
        StringBuffer aStr = new StringBuffer("");
        aStr.append(super.toString() + "\n");
        aStr.append("\t ******* PiVector ***********\n");
        int iCount = size();
        aStr.append("\t size\t = " + iCount + "\n");
        if (iCount > 0) {
            aStr.append("\t m_data = ("+data[0]);
            for (int i = 1; i < iCount; i++) {
                aStr.append(", " + data[i]);
            }
            aStr.append(")\n");
        } else {
            aStr.append("\t m_data = null");
        }
        return aStr.toString();
    }


    /**
     * Creates and returns a copy of this object.
     *
     */
    @Override
    public Object clone() {
        return duplicate(this);
    }

    /**
     *      Sets the size of this vector
     */
    public int setSize( int iSize ) {
         if ( data == null )
            data = new int[iSize];
        else if ( data.length != iSize )
            data = ArrayUtils.resize( data, iSize );
        return iSize;
    }

	/**
	 * 	The length of the vector
	 */
	public int size() {
        if ( data == null )
			return 0;
		return data.length;
	}

    /**
     *      Duplicates the given vector and returns the new one
     */
    public static IntVector duplicate( IntVector vec ) {
        if (vec == null) return null;
        if (vec.data == null) return null;
        IntVector v = new IntVector(vec.data.length);
        v.assign(vec);
        return v;
    }

    public void setAt(int iIndex, int value) {
        if (data == null || data.length <= iIndex) {
            setSize(iIndex + 1);
        }
        data[iIndex] = value;
    }


    public int get(int iIndex) {
        if (iIndex < 0 || data.length <= iIndex) {
            return 0;
        }
        return data[iIndex];
    }
    
	/**
	 * 	Return a copy of the int[] array
	 */
	public int[] toArray() {
    	return data.clone();
	}
    
    public int indexOf(int val) {
    	for (int i = 0; i < data.length; i++) {
    		if (data[i] == val) return i;
    	}
    	return -1;
    }
 }
