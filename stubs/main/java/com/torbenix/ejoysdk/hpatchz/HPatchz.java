/*
 * Stand-in for the native hpatchz library (HDiffPatch's patcher, a JNI library that is not
 * served as a package). hpatchz also applies bsdiff4 patches; this stand-in does that part only,
 * by handing on to io.sigpipe:jbsdiff, and answers with a return code as the native call does.
 */
package com.torbenix.ejoysdk.hpatchz;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.compress.compressors.CompressorException;

public final class HPatchz {
    public static final int SUCCESS = 0;
    public static final int OPTIONS_ERROR = 1;
    public static final int OPENREAD_ERROR = 2;
    public static final int OPENWRITE_ERROR = 3;
    /** The patch is not a patch, or it is damaged. */
    public static final int FILEDATA_ERROR = 6;

    private HPatchz() {
    }

    /**
     * Writes outNewPath = oldPath patched by diffPath. An empty oldPath stands for an empty old
     * file (a patch that creates a file).
     */
    public static int patch(String oldPath, String diffPath, String outNewPath) {
        if (diffPath == null || outNewPath == null || oldPath == null) {
            return OPTIONS_ERROR;
        }
        byte[] oldData;
        byte[] diff;
        try {
            oldData = oldPath.isEmpty() ? new byte[0] : Files.readAllBytes(new File(oldPath).toPath());
            diff = Files.readAllBytes(new File(diffPath).toPath());
        } catch (IOException e) {
            return OPENREAD_ERROR;
        }
        OutputStream out;
        try {
            out = new FileOutputStream(outNewPath);
        } catch (IOException e) {
            return OPENWRITE_ERROR;
        }
        try {
            Patch.patch(oldData, diff, out);
            out.close();
            return SUCCESS;
        } catch (InvalidHeaderException | CompressorException | IOException | RuntimeException e) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            return FILEDATA_ERROR;
        }
    }
}
