/*
 * Adds readString to a filtered stream. It reads every remaining byte as one char each, so the
 * first call returns all the data and any later call returns an empty string.
 */
package com.norbevia.sapbw.mcs.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class QueryCacheInputStream extends FilterInputStream
{
    public QueryCacheInputStream(InputStream in)
    {
        super(in);
    }

    public String readString() throws IOException
    {
        StringBuffer result = new StringBuffer();
        int ch;
        for(ch = super.read(); -1 != ch; ch = super.read())
            {
                result.append((char)ch);
            }
        return result.toString();
    }
}
