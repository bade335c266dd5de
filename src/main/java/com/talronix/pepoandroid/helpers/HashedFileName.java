package com.talronix.pepoandroid.helpers;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Builds a file name from the MD5 of the given name or URL, keeping a short extension.
 */
public class HashedFileName {

    /*
    * This gets the file extension of the local path of the downloaded/local file
    * and concatenates the hashed file name, with extension, to it
    * */
    public String getHashedFileName(String fileName){
        // The extension is read from the original name, since the hash has none.
        String extension = getExtension(fileName);
        String hashedFileNameWithoutExtension = HashedFileName.md5(fileName);
        return TextUtils.isEmpty(extension) ? hashedFileNameWithoutExtension : hashedFileNameWithoutExtension + '.' + extension;
    }

    /*
    * @param fileName : you can pass local or download url
    * @return : returns file extension of the given file
    * */
    private String getExtension(String fileName){
        String extension = "";

        int i = fileName.lastIndexOf('.');
        int p = fileName.lastIndexOf('/');

        // The dot must come after the last slash, so a dot in a directory or host part is never
        // taken as an extension.
        if (i != -1 && i > p ) {
            final int extensionLength = 2;
            final int randomLength = 4;
            // Example: "a/b.jpeg" has i = 3 and 3 + 6 = 9 > 8, so "jpeg" is kept. "a/b.abcde"
            // gives 9, which is not > 9, so it is dropped.
            int totalExtensionLength = i + extensionLength + randomLength;
            if (totalExtensionLength > fileName.length()) // only extensions of at most four characters are accepted
                extension = fileName.substring(i+1 , fileName.length());
        }
        return extension;
    }

    /*
    * Hashes the text using MD5 and returns it as lowercase hex
    * */
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which decides the hash for non-ASCII
            // names.
            md.update(text.getBytes());
            byte[] bytes = md.digest();
            return toHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (byte b : bytes) {
            // A Byte formats as two hex digits even when negative, so an MD5 digest gives 32
            // lowercase characters.
            sb.append(String.format(Locale.US,"%02x", b));
        }
        return sb.toString();
    }

}
