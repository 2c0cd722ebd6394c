/*
 * Rebuilds a binary glTF model sent in ordered chunks, in memory. The first append fixes the total
 * size and SHA-256 hex, and every later call must repeat them. append returns true once the chunk
 * completes the total, and finish then checks the digest and the file header before returning the
 * bytes.
 */
package com.vellebex.reader;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class Photo3DChunkAssembler {
    static final int MAX_BYTES = 24 * 1024 * 1024;
    static final int MAX_CHUNK = 512 * 1024;
    private final ByteArrayOutputStream data=new ByteArrayOutputStream();
    /**
     * -1 means no chunk has arrived yet.
     */
    private int size=-1;
    private String sha="";
    /**
     * Bytes received so far. A sender must use this as the offset of its next chunk.
     */
    int offset() { return data.size(); }
    boolean append(int offset,int total,String shaText,byte[] chunk)
            throws Exception {
        // The total must be 28 bytes to 24 MiB, and the hash must be 64 lowercase hex characters.
        if(total<28||total>MAX_BYTES||shaText==null||
                !shaText.matches("[a-f0-9]{64}"))
            throw new Exception("3B model bilgisi geçersiz.");
        if(size<0){size=total;sha=shaText;}else if
                (size!=total||!sha.equals(shaText))
            throw new Exception("3B model aktarımı sırasında değişti.");
        // offset must equal the bytes received so far, so gaps and repeats are rejected. A
        // chunk must be 1 byte to 512 KiB and must not run past the total.
        if(offset!=data.size()||chunk==null||chunk.length<1||
                chunk.length>MAX_CHUNK||chunk.length>size-data.size())
            throw new Exception("3B modelin aktarımı eksik veya hatalı.");
        data.write(chunk);
        return data.size()==size;
    }
    /**
     * Fails unless the full size has arrived. The digest is written as two lowercase hex digits
     * per byte, so an uppercase expected hash could never match; append already rejects those.
     */
    byte[] finish() throws Exception {
        if(size<0||data.size()!=size)
            throw new Exception("3B modelin aktarımı tamamlanmadı.");
        byte[] value=data.toByteArray();
        byte[] digest=MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder actual=new StringBuilder();
        // Masking with 0xff turns negative bytes into 0–255, so the byte -1 prints as "ff" and not
        // as a negative number.
        for(byte item:digest)actual.append(String.format(Locale.ROOT,
                "%02x",item&0xff));
        if(!sha.equals(actual.toString()))
            throw new Exception("3B model bütünlüğü doğrulanamadı.");
        // Binary glTF magic header
        if(value[0]!='g'||value[1]!='l'||value[2]!='T'||value[3]!='F')
            throw new Exception("3B model biçimi geçersiz.");
        return value;
    }
}
