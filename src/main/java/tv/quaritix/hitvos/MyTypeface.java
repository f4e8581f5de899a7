/*
 * Serializable holder that lets a Typeface or a Bitmap travel in a Message Bundle. The handler
 * reads getTypeFace for DrawText and getBitmap for DrawImageFromBitmap. Both fields start null,
 * and only the one the sender set is read.
 */
package tv.quaritix.hitvos;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.io.Serializable;

class MyTypeface implements Serializable
{
	private static final long serialVersionUID = 8642976085400362083L;
	Typeface mTypeface=null;       
    Bitmap mBmp=null;
    /**
     *  Set the Typeface mean object
     */
    void setTypeFace(Typeface mfont)
    {
    	mTypeface = mfont;
    }
    /**
     *  get the Typeface mean object
     */
    Typeface getTypeFace()
    {
    	return mTypeface;
    }
    
    void setBitmap(Bitmap bmp)
    {
    	mBmp = bmp;
    }
    
    Bitmap getBitmap()
    {
    	return mBmp;
    }
}
