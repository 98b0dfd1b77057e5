/*
 * Logs each requested font family under the ExtFont tag and supplies no external font, always
 * returning null.
 */
package com.selretix.qliqsign.qsscan;

import android.util.Log;

import com.radaee.pdf.Document;

public class MyPDFFontDel implements Document.PDFFontDelegate
{

    @Override
    public String GetExtFont(String ps_name, String family, int flags, int[] charset)
    {
        Log.i("ExtFont", family);
        return null;
    }
    
}
