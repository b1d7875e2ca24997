package com.torvirix.common.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads characters from a stream, skips whole lines until one contains the head marker, then
 * returns the first match of the extract pattern in the text from that marker onward. The buffer
 * is fixed at nBufferSize chars.
 */
public class StreamLineExtractor
{
    private static final String MODULE_NAME = "StreamLineExtractor";

    private InputStream mstreamInput;

    private int mnBufferSize;

    private Pattern mpatternHeadMarker;

    private Pattern mpatternExtract;

    private CharBuffer mcbBuffer;

    private int mnOffset;

    private char[] marBuffer;

    /***********************************************************************************************
     * Interface.
     **********************************************************************************************/
    public StreamLineExtractor(
            InputStream streamInput,
            int nBufferSize,
            Pattern patternHeadMarker,
            Pattern patternExtract)
    {
        mstreamInput        = streamInput;
        mnBufferSize        = nBufferSize;
        mpatternHeadMarker  = patternHeadMarker;
        mpatternExtract     = patternExtract;

        // marBuffer is the CharBuffer's backing array, so chars read into it are seen by matchers
        // that use mcbBuffer as a CharSequence.
        mcbBuffer   = CharBuffer.allocate(mnBufferSize);
        marBuffer   = mcbBuffer.array();
        mnOffset    = 0;
    }

    /**
     * Returns null when nothing matches or reading fails. Closing the reader also closes the
     * stream, so each instance is good for one call.
     */
    public String getMatch()
    {
        InputStreamReader   streamReader    = null;
        String              strExtracted    = null;

        try
        {
            streamReader = new InputStreamReader(mstreamInput);
            discardLinesUntilHeadMarkerIsFound(streamReader);
            strExtracted = readUntilExtractIsFound(streamReader);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (streamReader != null)
            {
                try
                {
                    streamReader.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return strExtracted;
    }

    /**
     * Returns the index of the first '\n' in [nIndexStart, nIndexEnd), or -1 if there is none.
     */
    private int getLineBreakIndex(char[] arBuffer, int nIndexStart, int nIndexEnd)
    {
        for (int i = nIndexStart; i < nIndexEnd; i++)
        {
            if (arBuffer[i] == '\n')
            {
                return i;
            }
        }

        return -1;
    }

    private void discardLinesUntilHeadMarkerIsFound(InputStreamReader reader) throws Exception
    {
        Read:

        while (true)
        {
            // Reset on each read, because every shift moves line positions back to 0.
            int nIndexNewlineLast = -1;

            int nAvailableSpace = mnBufferSize - mnOffset;

            // Happens only when the whole buffer holds no newline. The first half is dropped: with
            // size 8, chars 4..7 move to 0 and the offset becomes 4.
            if (nAvailableSpace <= 0)
            {
                // If there is no more room in the buffer, remove roughly half
                // of the buffer's contents.
                mnOffset = shiftBufferLeft(mnBufferSize / 2, mnBufferSize - 1);
                nAvailableSpace = mnBufferSize - mnOffset;
            }

            // May fill less than the space asked for, and returns -1 at end of stream.
            int nActualRead = reader.read(marBuffer, mnOffset, nAvailableSpace);

            // The stream ended without a marker. Whatever is buffered is still searched by
            // readUntilExtractIsFound.
            if (nActualRead <= 0)
            {
                // We ran out of data!
                return;
            }

            // Adjust the buffer's pointer.
            mnOffset += nActualRead;

            String          stringBufferRead    = (new String(marBuffer, 0, mnOffset));
            CharSequence    charSequence        = mcbBuffer;

            // Discard lines of data until we find one that matches.
            while (true)
            {
                int nIndexNewlineCurrent = getLineBreakIndex(marBuffer, nIndexNewlineLast + 1, mnOffset);

                if (nIndexNewlineCurrent < 0)
                {
                    // No line breaks found; remove all records found that preceed the
                    // current position (nIndexNewlineLast + 1) and then try to read a
                    // fresh set of lines.
                    mnOffset = shiftBufferLeft(nIndexNewlineLast + 1, mnOffset - 1);
                    continue Read;
                }
                else
                {
                    // There is a complete line of data here.  Check if it contains our pattern.
                    Matcher matcherHeadMarker   = mpatternHeadMarker.matcher(charSequence);

                    // The CharBuffer spans the whole capacity, so the region limits the search to
                    // the current line only.
                    matcherHeadMarker.region(nIndexNewlineLast + 1, nIndexNewlineCurrent);

                    // DEBUGGING
                    String stringDebug = new String(marBuffer, nIndexNewlineLast + 1, nIndexNewlineCurrent - nIndexNewlineLast);

                    if (stringDebug.contains("initProps"))
                    {
                    }

                    if (matcherHeadMarker.find())
                    {
                        // The pattern was matched.  Shift the buffer so the match starts at offset 0.
                        int nIndexStart = matcherHeadMarker.start();

                        // Keeps everything from the match start onward. With the start at 12 and
                        // offset 30, 18 chars remain.
                        mnOffset = shiftBufferLeft(nIndexStart, mnOffset - 1);
                        return;
                    }
                    else
                    {
                        // No match was found.  Prepare for the next line extraction.
                        nIndexNewlineLast = nIndexNewlineCurrent;
                    }
                }
            }
        }
    }

    private String readUntilExtractIsFound(InputStreamReader reader) throws Exception
    {
        String          strExtracted        = null;
        CharSequence    charSequenceBuffer  = mcbBuffer;

        while (true)
        {
            // Attempt to extract the data we are after.
            // Note: We need to do this here because the buffer needs initial
            // data for the first iteration through this loop.
            Matcher matcherExtract = mpatternExtract.matcher(charSequenceBuffer);
            matcherExtract.region(0, mnOffset);

            if (matcherExtract.find())
            {
                strExtracted = matcherExtract.group();

                break;            
            }

            // Once the head marker is found, there is no further need
            // to discard line noise.  Just keep reading.
            int nAvailableSpace = mnBufferSize - mnOffset;
            // Once the buffer is full this asks for 0 chars, gets 0 back, and the search ends.
            int nActualRead = reader.read(marBuffer, mnOffset, nAvailableSpace);

            if (nActualRead <= 0)
            {
                // We ran out of data!
                break;
            }

            // Adjust the buffer's pointer.
            mnOffset += nActualRead;
        }

        return strExtracted;
    }

    /**
     * For a buffer of a fixed size with a run of data starting at offset nnIndexStart and
     * ending at offset nnIndexEnd (these offsets are INCLUSIVE), shift all it's contents all
     * the way the left until it's starting at offset 0.
     *  
     * @param nnIndexStart Offset into the buffer where the data starts (this isn't the buffer's
     *                     offset).
     * @param nnIndexEnd   Offset into the buffer where the data ends (this is the data's offset,
     * i.e. buffer's offset minus one).
     * @return The length of the data now at the start of the buffer.
     */
    private int shiftBufferLeft(int nnIndexStart, int nnIndexEnd)
    {
        // A start of 0 or less means the data is already at 0. Only its length is computed and
        // nothing is copied.
        int  nIndexNewBufferEnd;

        if (nnIndexStart <= 0)
        {
            nIndexNewBufferEnd = nnIndexEnd + 1;
        }
        else
        {
            nIndexNewBufferEnd = nnIndexEnd - nnIndexStart + 1;
            System.arraycopy(marBuffer, nnIndexStart, marBuffer, 0, nIndexNewBufferEnd);
        }

        return nIndexNewBufferEnd;
    }
}
