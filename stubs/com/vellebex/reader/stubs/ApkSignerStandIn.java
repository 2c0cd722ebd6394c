// STAND-IN for the device's reading of an Android package's signer (part of the device, not the app).
package com.vellebex.reader.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android's own parser and signature verifier read the package (getPackageArchiveInfo with
 * signing certificates); two parts of it are replaced, both registered in
 * src/test/resources/robolectric.properties. The installed app reports the signer of the build's
 * signed copy of its own package, as a device reports the signer of the installed package.
 */
public final class ApkSignerStandIn {
    private ApkSignerStandIn() {}

    /** The installed app is signed as the given package file (the build's signed copy of the app). */
    public static void install(Context context, File installed) throws IOException {
        PackageManager manager = context.getPackageManager();
        PackageInfo signed = manager.getPackageArchiveInfo(installed.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (signed == null || !context.getPackageName().equals(signed.packageName)) throw new IOException("no signed package: " + installed);
        shadowOf(manager).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signed.signingInfo;
    }

    /**
     * The verifier maps the file into memory through a java.nio.DirectByteBuffer, which the JVM
     * refuses to Robolectric's framework classes (IllegalAccessError); this reads the same bytes.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class MemoryMap {
        @RealObject private Object source;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
                throws Exception {
            FileDescriptor fd = ReflectionHelpers.getField(source, "mFd");
            long position = ReflectionHelpers.<Long>getField(source, "mFilePosition") + offset;
            ByteBuffer bytes = ByteBuffer.allocate(size);
            // The channel shares the verifier's descriptor, so it is not closed here.
            FileChannel file = new FileInputStream(fd).getChannel();
            while (bytes.hasRemaining()) if (file.read(bytes, position + bytes.position()) < 0) throw new EOFException();
            bytes.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, bytes));
        }
    }

    /**
     * Robolectric's own SigningInfo shadow answers only what a test set on it (null otherwise),
     * hiding the signer the verifier found; with this empty one Android's SigningInfo answers.
     */
    @Implements(android.content.pm.SigningInfo.class)
    public static class SigningInfo {}
}
