/*
 * Reads data in sequence from an app asset or from a local file that holds an item image.
 * openFromResource or openFromFile wraps the stream in a buffered DataInputStream held in
 * realReader, the read methods consume it in order, and close releases it. Read errors are logged
 * when GL_LOGGING is set and then swallowed: scalars come back as 0, strings as empty, and arrays
 * are left partly filled, so a failure looks the same as a zero in the data. Ints and floats are
 * read little-endian and shorts big-endian.
 */
package com.belratix.dolphin.drive;

import android.app.Activity;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JFile
{
    /**
     * Null until an open succeeds and again after close; reads made while it is null fail and fall
     * into their catch blocks.
     */
    private DataInputStream realReader = null;
    
    public JFile()
    {
    }
    
    /**
     * Returns false if the asset cannot be opened, leaving realReader unchanged.
     */
    public boolean openFromResource(String resourceName, Activity a)
    {
        try
        {
            openFromInputStream(a.getAssets().open(resourceName));
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
    
    public boolean openFromFile(String fileName)
    {
        // Turns the file name into an item image URL and then into a local file; a missing or
        // unreadable file returns false without throwing.
        String fileUrl = ImageUtilExtensions.itemImageUrlWithFileName(fileName);
        File file = ImageUtil.getFileForFullUrl(fileUrl);

        if (file == null || !file.exists() || !file.canRead())
            return false;

        try
        {
            // Opening can still fail with FileNotFoundException, an IOException, if the file
            // disappears after the checks above.
            openFromInputStream(new FileInputStream(file));
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private void openFromInputStream(InputStream iStream)
    {
        // The 8192-byte buffer keeps the byte-at-a-time reads in readByte and readFully from each
        // reaching the underlying stream.
        realReader = new DataInputStream(new BufferedInputStream(iStream, 8192));
    }

    public void close()
    {
        if (realReader != null)
        {
            try
            {
                realReader.close();
            }
            catch (IOException e)
            {
                if (AppConfig.GL_LOGGING)
                    Log.e(AppConfig.LOG_TAG, "An exception occured while closing a file: " + e.toString() + " -- " + e.getCause());
            }
            // Cleared even when close failed, so a second close does nothing.
            realReader = null;
        }
    }

    public void skip(int count)
    {
        try
        {
            // InputStream.skip may skip fewer bytes than asked near the end of the stream, and the
            // count actually skipped is not returned.
            realReader.skip(count);
        }
        catch (Exception e)
        {
            if (AppConfig.GL_LOGGING)
                Log.e(AppConfig.LOG_TAG, "An exception occured while skipping in a file: " + e.toString() + " -- " + e.getCause());
        }
    }

    public byte readByte()
    {
        try
        {
            return realReader.readByte();
        }
        catch (Exception e)
        {
            if (AppConfig.GL_LOGGING)
                Log.e(AppConfig.LOG_TAG, "An exception occured while reading from a file: " + e.toString() + " -- " + e.getCause());
            // The same 0 is returned at end of stream and for any other error.
            return 0;
        }
    }

    /**
     * The data is little-endian, e.g. bytes 01 00 00 00 are read as 0x01000000 and reversed to 1.
     */
    public int readInt()
    {
        try
        {
            // Reverse the bytes, because we get the wrong endian.
            return Integer.reverseBytes(realReader.readInt());
        }
        catch (Exception e)
        {
            if (AppConfig.GL_LOGGING)
                Log.e(AppConfig.LOG_TAG, "An exception occured while trying to read an int from a file: " + e.toString() + " -- " + e.getCause());
            return 0;
        }
    }

    public float readFloat()
    {
        try
        {
            // Reinterprets the int's bits, e.g. bytes 00 00 80 3F give 0x3F800000, which is 1.0f;
            // because readInt already catches errors and returns 0, a failed read gives 0.0f here.
            return Float.intBitsToFloat(readInt());
        }
        catch (Exception e)
        {
            if (AppConfig.GL_LOGGING)
                Log.e(AppConfig.LOG_TAG, "An exception occured while trying to read a float from a file: " + e.toString() + " -- " + e.getCause());
            return 0.0f;
        }
    }

    /**
     * Always fills the whole array, since readFloat never throws; reading past the end leaves 0.0f
     * entries rather than stopping.
     */
    public void readFloats(float[] floats)
    {
        try
        {
            for (int i = 0; i < floats.length; ++i)
            {
                floats[i] = readFloat();
            }
        }
        catch (Exception e)
        {
            if (AppConfig.GL_LOGGING)
                Log.e(AppConfig.LOG_TAG, "An exception occured while trying to read " + floats.length + " floats from a file: " + e.toString() + " -- " + e.getCause());
        }
    }

    public void readBytes(byte[] bytes)
    {
        try
        {
            for (int i = 0; i < bytes.length; ++i)
            {
                bytes[i] = readByte();
            }
        }
        catch (Exception e)
        {
            if (AppConfig.GL_LOGGING)
                Log.e(AppConfig.LOG_TAG, "An exception occured while trying to read " + bytes.length + " bytes from a file: " + e.toString() + " -- " + e.getCause());
        }
    }

    /**
     * Calls readShort directly, so values are big-endian, unlike readInt. The first failure stops
     * the loop, and the remaining entries keep their previous contents.
     */
    public void readShorts(short[] shorts)
    {
        try
        {
            for (int i = 0; i < shorts.length; ++i)
            {
                shorts[i] = realReader.readShort();
            }
        }
        catch (Exception e)
        {
            if (AppConfig.GL_LOGGING)
                Log.e(AppConfig.LOG_TAG, "An exception occured while trying to read " + shorts.length + " shorts from a file: " + e.toString() + " -- " + e.getCause());
        }
    }

    public String readObj()
    {
        try
        {
            return readFully();
        }
        catch (Exception e)
        {
            if (AppConfig.GL_LOGGING)
                Log.e(AppConfig.LOG_TAG, "An exception occured while trying to read an obj file: " + e.toString() + " -- " + e.getCause());
                
            return new String();
        }
    }
    
    /**
     * Consumes the rest of the stream one byte at a time, casting each byte to a char, so each
     * byte becomes one character and a multi-byte UTF-8 character comes out as several. Only
     * IOException is caught, so a call before any open throws to the caller; readObj catches that
     * case.
     */
    public String readFully()
    {
        try
        {
            StringBuffer document = new StringBuffer();

            int byteRead = realReader.read();

            while (byteRead != -1)
            {
                document.append((char)byteRead);
                byteRead = realReader.read();
            }

            return document.toString();
        }
        catch (IOException e)
        {
            if (AppConfig.GL_LOGGING)
                Log.e(AppConfig.LOG_TAG, "An exception occured while trying to read a file: " + e.toString() + 
                        " -- " + e.getCause());
        }
        
        // Reached only after an IOException, and any text read before it is discarded.
        return "";
    }
}
