/*
 * Decrypts media segments with AES-128 in CBC mode. initCipher must finish without error before
 * downloadInternal runs, because the download reads the cipher field that initCipher sets. Calling
 * initCipher again replaces that cipher for every later download.
 */
package com.prinetec.m3u8capturer;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts AES-128 HLS segments: initCipher fetches the 16-byte key and takes the IV in hex
 * (0x...), or 16 zero bytes when the playlist gives none; downloadInternal streams a segment
 * through the cipher into a file.
 */
public class Crypto {

    private Cipher cipher;

    public void initCipher(String iv, String keyUrl) throws IOException {
        byte[] key = new byte[16];
        InputStream keyStream = new URL(keyUrl).openStream();
        try {
            int read = 0;
            // Loops because one read may return fewer bytes than asked for. If the stream ends
            // before 16 bytes, that is an error and the key is not padded with zeros.
            while (read < key.length) {
                int len = keyStream.read(key, read, key.length - read);
                if (len == -1) {
                    throw new IOException("Key shorter than 16 bytes: " + keyUrl);
                }
                read += len;
            }
        } finally {
            keyStream.close();
        }

        byte[] ivBytes = new byte[16];
        if (iv != null) {
            String hex = iv.trim();
            if (hex.startsWith("0x") || hex.startsWith("0X")) {
                hex = hex.substring(2);
            }
            // Right-aligned, so a short IV is padded with leading zero bytes.
            for (int i = hex.length(), b = 15; i > 0 && b >= 0; i -= 2, b--) {
                ivBytes[b] = (byte) Integer.parseInt(hex.substring(Math.max(0, i - 2), i), 16);
            }
        }

        try {
            // With PKCS5 padding, the padding of the last block is removed when CipherInputStream
            // reaches the end of the segment, so the file holds only the plain data.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivBytes));
        } catch (GeneralSecurityException e) {
            // Wrapped so callers deal with a single exception type for key fetching and cipher
            // setup.
            throw new IOException(e);
        }
    }

    public void downloadInternal(URL segmentUrl, String path) throws IOException {
        URLConnection connection = segmentUrl.openConnection();
        // Timeouts are in milliseconds: 10 s to connect and 5 s of silence between reads.
        connection.setReadTimeout(5 * 1000);
        connection.setConnectTimeout(10 * 1000);
        InputStream inStream = new CipherInputStream(new BufferedInputStream(connection.getInputStream()), cipher);
        // Any existing file at path is overwritten.
        OutputStream outStream = new FileOutputStream(path);
        try {
            byte[] buff = new byte[5 * 1024];
            int len;
            while ((len = inStream.read(buff)) != -1) {
                outStream.write(buff, 0, len);
            }
        } finally {
            // Both streams are closed even when a read or write fails partway, which can leave a
            // partial file at path.
            outStream.close();
            inStream.close();
        }
    }
}
