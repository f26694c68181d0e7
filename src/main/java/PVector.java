import java.io.Serializable;

public abstract
 class PVector implements Serializable {

  // m_attr -- an array of bits defining attributes of the vector
  public long[] attributes = null; // needs to be resized as attributes added

  // name, detail and URL strings; null when all three are unset
  public String[] info_strings = null; 

	public String getName()
  {
    if(info_strings==null) return null;
    return info_strings[0];
  }	
  public String getDetail()
  {
    if(info_strings==null) return null;
    return info_strings[1];
  }	
  public String getURL()
  {
    if(info_strings==null) return null;
    return info_strings[2];
  }
	

  public void setName(String n)
  {
    setInfoAt(0,n);
  }	
  public void setDetail(String n)
  {
    setInfoAt(1,n);
  }	  
  public void setURL(String n)
  {
    setInfoAt(2,n);
  }
	
  private void setInfoAt(int which, String n)
  {
    if (n != null ) {
      if (info_strings == null)
        info_strings = new String[3] ;
      info_strings[which] = n;
    }
    else {
      // if value is null, discard old string (it is
      // theoretically possible not to discard the
      // string, and just remove it from the array of
      // strings.  however, there is no reason to expect
      // strings to be maintained in any order, so the
      // string can just be set to null instead of
      // removed.)

      // if we are already not using an array, there
      // is nothing to do to the data structure,
      // because there is no data stored there.
      if ( info_strings == null )
        return ;
      // otherwise, if the other two elements of the
      // array are empty, discard the entire array.
      else if ( info_strings[(which+1) % 3] == null &&
                info_strings[(which+2) % 3] == null )
      {
        info_strings = null ;
      }
      else
        info_strings[which] = null ;
    }
  }

  /////////// attribute stuff 

  // return true if the attribute bit is set
  public boolean hasAttribute(int att_num){
    if (attributes == null) return false;
    else if (att_num>>6 < attributes.length) {
      if ((attributes[att_num>>6] & 1L << (att_num & 0x3f)) != 0) return true;
      else                                       return false;
    }
    else                                       return false;
  }

  //set this attribute
  public void setAttribute(int att_num){
    if ( attributes == null ) { 
      attributes = new long[1] ;
      attributes[0] = 0;        
    }
    if(att_num>>6 >= attributes.length){ // if this position is longer than our attr mask
	long[] new_ray=new long[Math.max((attributes.length<<1),(att_num+64)>>6)];
      for(int i=attributes.length-1;i>=0;--i)
	new_ray[i]=attributes[i];
      attributes=new_ray;
    }
    attributes[att_num>>6] |= (1L << (att_num & 0x3f));
  }

  // Clear this attribute
  public void clearAttribute(int att_num){ 
    if (attributes == null) return; 
    if ((att_num>>6) >= attributes.length) return;
    attributes[att_num>>6] &= ~((1L << (att_num & 0x3f)));
  }
  
  public PVector() {}

  public void copyFrom(PVector orig)
  {
    if (orig == null)
      return ;
    else {
      if (orig.attributes == null)
        attributes = null ;
      else {
        if ( attributes != null && attributes.length >= orig.attributes.length ) {
          for (int i = attributes.length-1; i >= 0; i--)
            attributes[i] = i < orig.attributes.length ? orig.attributes[i] : 0L ;
        }
        else
          attributes = orig.attributes.clone() ;
      }

      if (orig.info_strings == null)
        info_strings = null ;
      else
        info_strings = orig.info_strings.clone() ;
    }
  }

public String toString()
  {
    StringBuffer buffer = new StringBuffer("") ;

	buffer.append("\t"+super.toString());
    buffer.append("\n");
    buffer.append("\t ******* P_Vector ***********\n");

	{
		buffer.append("\t Name Info: ");
		if (getName() != null)
		{
			buffer.append("Name = "+getName()+"; ");
		}
		if(getDetail() != null)
		{
			buffer.append("Detail = "+getDetail()+"; ");
		}
		if(getURL() != null)
		{
			buffer.append("URL = "+getURL());
		}
		
		buffer.append(")\n");
	}
	
	if(attributes == null || attributes.length <= 0)
	{
		buffer.append("\t Attr = null\n");
	}
	else
	{
		buffer.append("\t Attr = ("+attributes[0]);
		for(int i=1;i<attributes.length;++i)
			buffer.append(", "+attributes[i]);
		buffer.append(")\n");
	}
    
    return buffer.toString() ;
  }

  public static PVector [] cloneArray(PVector []orig)
  {
    PVector []retval = orig.clone();
    if(retval==null) return null;
    try{
      for(int i=0;i<orig.length;++i)
      {
	if(orig[i] != null) retval[i] = (PVector)orig[i].clone();
      }
    }catch(java.lang.CloneNotSupportedException exc){
      exc.printStackTrace();
      return null;
    }
    return retval;
  }

  public static PVector [][]cloneArray(PVector [][]orig)
  {
    PVector [][]retval = orig.clone();
    if(retval==null) return null;
    for(int i=0;i<orig.length;++i)
    {
      if(orig[i] != null) retval[i] = cloneArray(orig[i]);
    }
    return retval;
  }


} // end PVector class
