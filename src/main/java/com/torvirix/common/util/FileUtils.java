package com.torvirix.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtils
{
    /**
     * Reads a text file.
     *
     * @param file     The file to read.
     * @param nMax     0 reads the whole file; a positive value reads at most that many bytes from
     *                 the start; a negative value reads at most -nMax bytes from the end.
     * @param strEllipsis Added where the text was cut (after a head, before a tail); null adds
     *                 nothing.
     * @return The text, in the platform's default charset.
     * @throws IOException When the file cannot be read, e.g. it does not exist.
     */
    public static String readTextFile(File file, int nMax, String strEllipsis) throws IOException
    {
        FileInputStream fis = new FileInputStream(file);
        try
        {
            long nLength = file.length();
            boolean bCut = false;

            if (nMax < 0 && nLength > -nMax)
            {
                // Skip to the last -nMax bytes.
                long nSkip = nLength + nMax;
                while (nSkip > 0)
                {
                    long nSkipped = fis.skip(nSkip);
                    if (nSkipped <= 0)
                        break;
                    nSkip -= nSkipped;
                }
                bCut = true;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] arBuffer = new byte[4096];
            int nRemaining = (nMax > 0) ? nMax : Integer.MAX_VALUE;
            int nRead;
            while (nRemaining > 0
                && (nRead = fis.read(arBuffer, 0, Math.min(arBuffer.length, nRemaining))) != -1)
            {
                baos.write(arBuffer, 0, nRead);
                nRemaining -= nRead;
            }
            if (nMax > 0 && nLength > nMax)
            {
                bCut = true;
            }

            String strText = baos.toString();
            if (bCut && strEllipsis != null)
            {
                strText = (nMax > 0) ? strText + strEllipsis : strEllipsis + strText;
            }
            return strText;
        }
        finally
        {
            fis.close();
        }
    }
}
