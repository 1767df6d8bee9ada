/*
 * Stand-in for the descriptor calls that Robolectric leaves without their native side, so that
 * the PDF renderer's pipe works as on a phone: Robolectric shadows of libcore.io.Linux (fstat,
 * fcntlInt, poll, read) and of ParcelFileDescriptor (createPipe, dup, and handing a descriptor
 * across a Parcel as the binder does, by duplicating it). The calls go to the C library through
 * JNA, on the process's real descriptors; fstat reads the file behind /proc/self/fd.
 * robolectric.properties registers them.
 */
package com.gallavex.stubs;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.system.ErrnoException;
import android.system.StructPollfd;
import android.system.StructStat;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

public final class HostDescriptors {
    private HostDescriptors() {
    }

    interface C extends Library {
        C LIBC = Native.load("c", C.class);

        int pipe(int[] ends) throws LastErrorException;

        int dup(int fd) throws LastErrorException;

        int dup2(int from, int to) throws LastErrorException;

        int close(int fd) throws LastErrorException;

        int fcntl(int fd, int command, int argument) throws LastErrorException;

        int poll(Pointer fds, NativeLong count, int timeout) throws LastErrorException;

        NativeLong read(int fd, Pointer buffer, NativeLong count) throws LastErrorException;
    }

    static int number(FileDescriptor fd) {
        return ReflectionHelpers.getField(fd, "fd");
    }

    private static ErrnoException errno(String call, LastErrorException failure) {
        return new ErrnoException(call, failure.getErrorCode());
    }

    @Implements(value = Linux.class, isInAndroidSdk = false)
    public static class Calls extends ShadowLinux {
        @Override
        @Implementation
        protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
            try {
                Map<String, Object> a = Files.readAttributes(Paths.get("/proc/self/fd/" + number(fd)), "unix:*");
                // The block size is fixed at 4096 and the block count is the size rounded up to
                // 512-byte units, whereas the real fstat reports the file system's own block size
                // and allocated blocks, which can differ.
                return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
                        (Integer) a.get("nlink"), (Integer) a.get("uid"), (Integer) a.get("gid"), (Long) a.get("rdev"),
                        (Long) a.get("size"), seconds(a.get("lastAccessTime")), seconds(a.get("lastModifiedTime")),
                        seconds(a.get("ctime")), 4096, ((Long) a.get("size") + 511) / 512);
            } catch (IOException unreadable) {
                // Any failure to read the attributes gives this one fixed error code, whereas the
                // real fstat reports the errno that the kernel set.
                throw new ErrnoException("fstat", 9);
            }
        }

        private static long seconds(Object time) {
            return ((FileTime) time).toMillis() / 1000;
        }

        @Implementation
        protected int fcntlInt(FileDescriptor fd, int command, int argument) throws ErrnoException {
            try {
                return C.LIBC.fcntl(number(fd), command, argument);
            } catch (LastErrorException failure) {
                throw errno("fcntl", failure);
            }
        }

        @Implementation
        protected int poll(StructPollfd[] fds, int timeoutMs) throws ErrnoException {
            Memory table = new Memory(8L * fds.length);
            for (int i = 0; i < fds.length; i++) {
                table.setInt(8L * i, number(fds[i].fd));
                table.setShort(8L * i + 4, fds[i].events);
                table.setShort(8L * i + 6, (short) 0);
            }
            try {
                int ready = C.LIBC.poll(table, new NativeLong(fds.length), timeoutMs);
                for (int i = 0; i < fds.length; i++) fds[i].revents = table.getShort(8L * i + 6);
                return ready;
            } catch (LastErrorException failure) {
                throw errno("poll", failure);
            }
        }

        @Implementation
        protected int read(FileDescriptor fd, byte[] bytes, int offset, int count) throws ErrnoException {
            if (count == 0) return 0;
            Memory buffer = new Memory(count);
            try {
                int read = C.LIBC.read(number(fd), buffer, new NativeLong(count)).intValue();
                buffer.read(0, bytes, offset, read);
                return read;
            } catch (LastErrorException failure) {
                throw errno("read", failure);
            }
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Descriptors extends ShadowParcelFileDescriptor {
        @RealObject private ParcelFileDescriptor real;

        /** A ParcelFileDescriptor, made the way Robolectric makes its own, whose descriptor duplicates fd. */
        private static ParcelFileDescriptor duplicate(int fd) throws IOException {
            ParcelFileDescriptor copy = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                C.LIBC.dup2(fd, number(copy.getFileDescriptor()));
            } catch (LastErrorException failure) {
                copy.close();
                throw new IOException(failure);
            }
            return copy;
        }

        @Implementation
        protected static ParcelFileDescriptor[] createPipe() throws IOException {
            int[] ends = new int[2];
            // A failing pipe call throws JNA's unchecked LastErrorException out of this method,
            // whereas the real createPipe turns the error into an IOException.
            C.LIBC.pipe(ends);
            try {
                return new ParcelFileDescriptor[] {duplicate(ends[0]), duplicate(ends[1])};
            } finally {
                C.LIBC.close(ends[0]);
                C.LIBC.close(ends[1]);
            }
        }

        @Implementation
        protected static ParcelFileDescriptor dup(FileDescriptor original) throws IOException {
            return duplicate(number(original));
        }

        /** The receiver gets its own duplicate, so the sender may close its descriptor at once. */
        @Implementation
        protected void writeToParcel(Parcel out, int flags) {
            try {
                RandomAccessFile copy = new RandomAccessFile("/dev/null", "r");
                C.LIBC.dup2(number(real.getFileDescriptor()), number(copy.getFD()));
                Map<Integer, RandomAccessFile> transit = ReflectionHelpers.getStaticField(
                        ShadowParcelFileDescriptor.class, "filesInTransitById");
                int id = ReflectionHelpers.<AtomicInteger>getStaticField(
                        ShadowParcelFileDescriptor.class, "NEXT_FILE_ID").incrementAndGet();
                transit.put(id, copy);
                out.writeInt(id);
                if ((flags & Parcelable.PARCELABLE_WRITE_RETURN_VALUE) != 0) real.close();
            } catch (IOException | LastErrorException failed) {
                throw new IllegalStateException(failed);
            }
        }
    }
}
