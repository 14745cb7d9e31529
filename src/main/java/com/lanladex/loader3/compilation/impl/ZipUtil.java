/*
 * Static helpers for zip archives: reading an entry's full content into a byte array, packing and
 * unpacking a two-byte version kept at the start of an entry's extra field, and checking every
 * entry of an archive against its stored CRC-32.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.classloader.IResourceItem;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
	
	public static byte[] readEntry(ZipFile zipFile, ZipEntry fileEntry) throws IOException {
		InputStream in = zipFile.getInputStream(fileEntry);
		// The buffer size comes from the stream's available() count; the loop then reads until
		// exactly that many bytes are in, throwing EOFException if the stream ends first.
		int size = in.available();
		try {
			byte[] target = new byte[size];
            int alreadyRead=0;
			while(alreadyRead<size) {
                int read = in.read(target, alreadyRead, size-alreadyRead);
				if(read<=0) throw new EOFException("unexpected eof while reading "+fileEntry);
                alreadyRead+=read;
			}
			return target;
		} finally { 
			in.close();
		}
	}

    public static short extractVersion(ZipEntry entry) {
        byte[] extra = entry.getExtra();
        short version;
        // Fewer than two extra bytes means no version was stored for the entry.
        if(extra==null || extra.length<2) version = IResourceItem.NON_EXISTING_VERSION;
        else version = (short)(extra[0]*256+(extra[1]+256)%256);
        return version;
    }

    public static byte[] encodeVersion(short version) {
        byte[] bytes = new byte[2];
        // High byte first: 500 gives {1, (byte)244} and -1 gives {-1, -1}, which extractVersion
        // reads back as 500 and -1.
        bytes[0]=(byte)(version>>8);
        bytes[1]=(byte)version;
        return bytes;
    }

    public static void verifyZipFile(File file) throws IOException {
        ZipFile zf = null;
        try {
			zf = new ZipFile(file);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			CRC32 crc = new CRC32();
			int bytes;
            byte[] buffer = new byte[4096];
			while(entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				crc.reset();
				InputStream in = zf.getInputStream(entry);
				if (in == null) 
					throw new IOException("zip entry '" + entry.getName() + "' does not exist in zip file");
				try {
					// Reads each entry to its end; decompression errors surface as IOExceptions
					// and are reported the same way as a CRC mismatch.
					while ((bytes = in.read(buffer)) >= 0) 
						crc.update(buffer, 0, bytes);
				} 
				finally {
					in.close();
				}
				long entryCRC = crc.getValue();
				// entry.getCrc() is -1 when the CRC is unknown; the check is skipped then
				long crcValue = entry.getCrc();
				if (crcValue != -1 && entryCRC != crcValue)
					throw new IOException("crc error for zip entry '" + entry.getName() + "', expected " +
						Long.toHexString(crcValue).toUpperCase() + " actual " + Long.toHexString(entryCRC).toUpperCase());
			}
		}
		catch (IOException e) {
			// Any failure, including opening the archive, is rethrown as one IOException naming
			// the file's absolute path, with the specific error kept as its cause.
			IOException t = new IOException("verification of zip file failed: " + file.getAbsolutePath());
			t.initCause(e);
			throw t;
		}
		finally {
			// The archive is closed on success and on failure; zf stays null if the constructor
			// itself failed.
			if (zf != null) zf.close();
		}
    }
}
