import java.io.Serializable;

public
class PdMatrix
  implements Serializable
{
  public int size = 0 ;
  public int rows = 0 ;
  public int cols = 0 ;
  public double[][] data ;

  //// Basic utilities.
  public PdMatrix() { this(0); }
  
  public
  PdMatrix(int nRows,int nCols) { resize(nRows,nCols); }

  public PdMatrix(int n) { resize(n,n); }

  // resize m_data to (newiSize x newjSize), preserving old values
  // if either size is decreasing, data is truncated.
  // if either size is increasing, rest of entries are set to zero.
  public void resize(int newiSize, int newjSize)
  {
    if ( rows != newiSize || cols != newjSize ) {
      double newdata[][] = new double[newiSize][];
      int oldminSize = Math.min(rows, newiSize);

      for (int i = oldminSize-1; i>=0; i--)
        newdata[i] = ArrayUtils.resize(data[i], newjSize);
      for (int i = oldminSize; i < newiSize; i++)
        newdata[i] = new double[newjSize];

      size = rows = newiSize;
      cols = newjSize;
      data = newdata;
    }
  }

  public void setElement(int i, int j, double val)
  {
    if (rows <= i || cols <= j) {
      resize(i+1,j+1);
    }
    data[i][j]= val;
  }

  public void setIdentity()
  {
    for (int i = 0; i < size; i++)
      for (int j = 0; j < size; j++)
	data[i][j] = 0.0;

    for (int i = 0; i < size; i++)
      data[i][i] = 1.0;
  }

  public static PdMatrix copyOf(PdMatrix m)
  {
    if (m == null)
      return null ;
    else {
      PdMatrix r = new PdMatrix(m.rows, m.cols) ;
      r.copyFrom(m) ;
      return r ;
    }
  }

  public int getRows() { return rows; }

  public int getCols() { return cols; }

  public void copyFrom(PdMatrix from)
  {
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < cols; j++)
	data[i][j] = from.data[i][j] ;
  }

  // this = from, resized to the size of from
  public void copy(PdMatrix from)
  {
    resize(from.rows, from.cols);
    copyFrom(from);
  }

  // this = transpose of from (square part of size m_size)
  public void setTranspose(PdMatrix from)
  {
    for(int i = 0; i < size; ++i) {
      data[i][i] = from.data[i][i];
      for(int j = i+1; j < size; ++j) {
	data[i][j] = from.data[j][i];
	data[j][i] = from.data[i][j];
      }
    }
  }

  // set every entry to v
  public void fill(double v)
  {
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < cols; j++)
	data[i][j] = v;
  }

  public String toString()
  {
    StringBuffer buffer = new StringBuffer("") ;

    buffer.append("PdMatrix \n") ;
    buffer.append("\t" + " m_iSize = " + rows) ;
    buffer.append(", m_jSize = " + cols) ;
    buffer.append(", m_size  = " + size + "\n") ;

    if (data != null) {
      for(int i = 0; i < rows; ++i) {
	buffer.append("\t" + " [" + StringUtils.padInt(i,3) + "] = {") ;
	buffer.append(" " + data[i][0]) ;
	for (int j = 1; j < cols; ++j) {
	  buffer.append(", " + data[i][j]) ;
	}
	buffer.append("}\n") ;
      }
    }
    else
      buffer.append("\t m_data = null\n") ;

    return buffer.toString() ;
  }

  // this = this * s
  public void scale(double s)
  {
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < cols; j++)
	data[i][j] *= s;
  }

  // returns k if m_size is k x k, and -1 otherwise.
  public int squareSize()
  {
    if (rows == cols)
      return rows;
    else
      return -1;
  }

  /// Special functions
  // compute determinant, for m_size  = 1,2,3.
  // Not a general-purpose routine!
  // otherwise, return 1.0
  public double determinant()
  {
    double[][]  m = data ;

    switch (size) {

      case 1 :
	return m[0][0] ;

      case 2 :
	return m[0][0] * m[1][1] - m[0][1] * m[1][0] ;

      case 3 :
	return m[0][0] * (m[1][1] * m[2][2] - m[2][1] * m[1][2])
	  - m[0][1] * (m[1][0] * m[2][2] - m[2][0] * m[1][2])
	  + m[0][2] * (m[1][0] * m[2][1] - m[2][0] * m[1][1]) ;

    } // end switch m_size

    return 1.0;
  }

  // returns determinant of the upper-left 3x3 block if size >= 3 and 1.0 otherwise.
  public double determinant3()
  {
    double[][]  m = data ;
    if (size >= 3 )
      // determinant of upper-left sub-matrix of larger matrix.
      return m[0][0] * (m[1][1] * m[2][2] - m[2][1] * m[1][2])
	- m[0][1] * (m[1][0] * m[2][2] - m[2][0] * m[1][2])
	+ m[0][2] * (m[1][0] * m[2][1] - m[2][0] * m[1][1]) ;
    else
      return 1.0 ;
  }

  //// Core functions.  ///////////////////////////////////////////////

  // Invert :
  // this = inverse of this
  // return true if success, false if matrix singular (or if not a square matrix)
  // NOTE: will only work if m_iSize  == m_jSize
  // NOTE: hand-unrolled for 1, 2, and 3 dimensional matrices
  // Guass-Jordan w/row pivoting for size 4
  // other sizes are not supported and return false
  public boolean invert()
  {
    PdMatrix copy = new PdMatrix(size) ;
    copy.copyFrom(this) ;
    return invertFrom(copy) ;
  }
  
  public boolean invertFrom(PdMatrix m)
  {
    double det = 1.;
    if(1 <= size && size <= 3) {
      det = m.determinant();
      if (Math.abs(det) < 1.e-10) {
	setIdentity() ;
	return false ;
      }
    }
    
    setIdentity() ;
    
    switch (size) {

      case 1 :
	data[0][0] = 1./det;
	break;
      
      case 2 :
	data[0][0] = m.data[1][1] / det;
	data[0][1] = -m.data[0][1] / det ;
	data[1][0] = -m.data[1][0] / det ;
	data[1][1] = m.data[0][0] / det ;
	break;
      
      case 3 :
	data[0][0] = (m.data[1][1] * m.data[2][2] - m.data[2][1] * m.data[1][2]) / det;
	data[0][1] = (m.data[0][2] * m.data[2][1] - m.data[0][1] * m.data[2][2]) / det;
	data[0][2] = (m.data[0][1] * m.data[1][2] - m.data[0][2] * m.data[1][1]) / det;
	data[1][0] = (m.data[1][2] * m.data[2][0] - m.data[1][0] * m.data[2][2]) / det;
	data[1][1] = (m.data[0][0] * m.data[2][2] - m.data[0][2] * m.data[2][0]) / det;
	data[1][2] = (m.data[0][2] * m.data[1][0] - m.data[0][0] * m.data[1][2]) / det;
	data[2][0] = (m.data[1][0] * m.data[2][1] - m.data[1][1] * m.data[2][0]) / det;
	data[2][1] = (m.data[0][1] * m.data[2][0] - m.data[0][0] * m.data[2][1]) / det;
	data[2][2] = (m.data[0][0] * m.data[1][1] - m.data[0][1] * m.data[1][0]) / det;
	break;
      
      case 4 :
	{
	  int i,j,k;
	  int max_row;
	  final int m_size2 = size;
	  double big_array[] = new double[4];
	  double atemp[][] = new double[4][4];

	  for(i=0;i<m_size2;i++)
	    for(j=0;j<m_size2;j++)
	      atemp[i][j] = m.data[i][j];
	  for(j=0;j<m_size2;j++) {
	    max_row = j;
	    for(i=j+1;i<m_size2;i++)
	      if( Math.abs(atemp[i][j]) > 
		  Math.abs(atemp[max_row][j]) )
		max_row = i;

	    if (atemp[max_row][j] == 0.0) {
	      setIdentity() ;
	      return false;
	    }
		
	    if( max_row != j ) {
	      for(k=0;k<m_size2;k++) {
		big_array[k] = atemp[max_row][k];
		atemp[max_row][k] = atemp[j][k];
		atemp[j][k] = big_array[k];
	      }
	      for(k=0;k<m_size2;k++) {
		big_array[k] = data[max_row][k];
		data[max_row][k] = data[j][k];
		data[j][k] = big_array[k];
	      }
	    }
	    for(i=0;i<m_size2;i++)
	      big_array[i] = atemp[i][j] / atemp[j][j];
	    for(i=0;i<j;i++) {
	      for(k=0;k<m_size2;k++)
		atemp[i][k] -= atemp[j][k] * big_array[i];
	      for(k=0;k<m_size2;k++)
		data[i][k] -= data[j][k] * big_array[i];
	    }
	    for(i=j+1;i<m_size2;i++) {
	      for(k=0;k<m_size2;k++)
		atemp[i][k] -= atemp[j][k] * big_array[i];
	      for(k=0;k<m_size2;k++)
		data[i][k] -= data[j][k] * big_array[i];
	    }
	  }
	  for(i=0;i<m_size2;i++)
	    for(j=0;j<m_size2;j++)
	      data[i][j] /= atemp[i][i];
	  break;
	}
      
      default :
	return false;
    }		

    return true;

  } // end PdMatrix::Invert
  
  // this = copy of mat with its upper-left n-by-n block inverted
  public boolean invertSubmatrix(PdMatrix mat, int n)
  {
    if ( size >= n && mat.size >= n ) {
      PdMatrix m = new PdMatrix(n);
      int i, j;

      for (i=0; i < n; i++)
	for (j=0; j < n; j++)
	  m.data[i][j] = mat.data[i][j]; // copy over n-by-n square

      if (!m.invert()) {
	setIdentity() ;
	return false ;
      }

      this.copyFrom(mat);

      // copy over inverted square of size n
      for (i=0; i < n; i++)
	for (j=0; j < n; j++)
	  data[i][j] = m.data[i][j];

      return true;
    }
    else
      return false;
  }

  // this = a * b; does nothing if this is a or b
  public void multiply(PdMatrix a, PdMatrix b)
  {
    if ( this == a || this == b )
      return ;

    int resRows = a.rows;
    int resCols = b.cols;
    int inner = a.cols;
    if (rows != resRows || cols != resCols)
      resize(resRows, resCols);
    fill(0.0);

    for (int i = 0; i < resRows; i++)
      for (int k = 0; k < inner; k++)
	if (a.data[i][k] != 0.0)
	  for (int j = 0; j < resCols; j++)
	    data[i][j] += a.data[i][k] * b.data[k][j];
  }

  // Negative Multiply
  //
  // upper-left 3-by-3 block of this = inverse of that of other,
  // column 3 of this = -(that inverse) * column 3 of other
  public boolean negMultiply(PdMatrix other)
  {
    if ( !this.invertSubmatrix(other, 3) ) {
      setIdentity();
      return false;
    }

    // --- multiply 3-by-3 upper left portion by 3-by-1 portion of other
    for (int i = 0; i < 3; i++) {
      data[i][3] = 0.0;
      for (int j = 0; j < 3; j++)
	data[i][3] -= (data[i][j] * other.data[j][3]);
    }

    return true ;

  } // end PdMatrix:negMultiply

  // Multiplies, with self on left, on the upper-left n-by-n blocks
  //
  // self = self * right
  public void multiplyRightBlock(PdMatrix right, int n)
  {
    if ( right == null || right.rows < n || right.cols < n )
      return ;

    double inProds[] = new double[n] ; // temporary storage for inner products

    for (int i = 0; i < n; ++i) {
      for (int j = 0; j < n; ++j) {
	inProds[j] = 0.0;
	// compute inner product of row i of this with column j of right
	for (int k = 0; k < n; ++k)
	  inProds[j] += (data[i][k] * right.data[k][j]);
      }

      // copy row i of the result into row i of this
      for (int j = 0; j < n; ++j)
	data[i][j] = inProds[j];
    }

  } // end PdMatrix:multiplyRightBlock

  // self = self * right
  public void multiplyRight(PdMatrix right)
  {
    if ( right == null || right.rows != right.cols || right.rows != cols )
      return ;

    double inProds[] = new double[right.cols];// temporary storage for inner products

    for (int i = 0; i < rows; ++i) {
      for (int j = 0; j < right.cols; ++j) {
	inProds[j] = 0.0;
	// compute inner product of row i of this with column j of right
	for (int k = 0; k < cols; ++k)
	  inProds[j] += (data[i][k] * right.data[k][j]);
      }

      // copy row i of the result into row i of this
      for (int j = 0; j < right.cols; ++j)
	data[i][j] = inProds[j];
    }

  } // end PdMatrix:multiplyRight

  // Multiplies, with self on right, on the upper-left n-by-n blocks
  //
  // self = left * self
  public void multiplyLeftBlock(PdMatrix left, int n)
  {
    if ( left == null || left.rows < n || left.cols < n )
      return ;

    double inProds[] = new double[n] ;// temporary storage for inner products

    for (int j = 0; j < n; ++j) {
      for (int i = 0; i < n; ++i) {
	inProds[i] = 0.0;
	// compute inner product of row i of left with column j of this
	for (int k = 0; k < n; ++k)
	  inProds[i] += left.data[i][k] * data[k][j];
      }

      // copy column j of the result into column j of this
      for (int i = 0; i < n; ++i)
	data[i][j] = inProds[i];
    }

  } // end PdMatrix:multiplyLeftBlock

  // self = left * self
  public void multiplyLeft(PdMatrix left)
  {
    if ( left== null || left.rows != left.cols ||
         left.rows != rows )
      return ;

    double inProds[] = new double[rows] ;// temporary storage for inner products

    for (int j = 0; j < cols; ++j){
      for (int i = 0; i < rows; ++i) {
	inProds[i] = 0.0;
	// compute inner product of row i of left with column j of this
	for (int k = 0; k < rows; ++k)
	  inProds[i] += left.data[i][k] * data[k][j];
      }

      // copy column j of the result into column j of this
      for (int i = 0; i < rows; ++i)
	data[i][j] = inProds[i];
    }

  } // end PdMatrix:multiplyLeft

  // must manually cast output to PdMatrix
  public Object clone() { return copyOf(this); }
} // end PdMatrix
