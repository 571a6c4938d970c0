/*
 * Resolves a bare file name for a media Uri and copies the Uri's bytes into a given directory,
 * returning a file-scheme Uri for the copy. The name lookup tries the uCrop FileUtils path, then
 * the content provider's DISPLAY_NAME, then the Uri path, and keeps only the last segment, with
 * "argo_file.tmp" when nothing usable is left. The copy creates the directory if needed, removes a
 * same-named earlier copy, and moves the bytes through file channels. The image and video wrappers
 * differ only in the target directory.
 */
package com.quavonex.videocalllivechat.Utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.yalantis.ucrop.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MediaStoreCopyUtil {
    private static final String TAG = MediaStoreCopyUtil.class.getSimpleName();

    public static String getMediaFileName(Context context, Uri uri){
        String fileName = null;
        try {
            fileName = FileUtils.getPath(context.getApplicationContext(), uri);
        }catch(Exception e){
            CustomLog.d(TAG, "[getFileName] FileUtils.getPath() Error!!");
        }

        // A FileUtils exception is logged and leaves fileName null, so the query fallback runs.
        if (null == fileName && uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DISPLAY_NAME }, null, null, null);
            if( cursor != null && cursor.moveToFirst()){
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                fileName = cursor.getString(index);

            }
            if( cursor != null ) {
                cursor.close();
            }
        }

        if (null == fileName) {
            fileName = uri.getPath();
        }

        if( null == fileName) {
            return "argo_file.tmp";
        }

        int cut = fileName.lastIndexOf(File.separator);
        if (cut != -1) {
            fileName = fileName.substring(cut + 1);
        }
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            return "argo_file.tmp";
        }
        return fileName;
    }

    public static Uri copyMediaImage(Context context,  Uri uri) throws IOException {
        return copyMediaContent(context, ArgoConstants.CONTENT_SHARE_PATH, uri);
    }

    public static Uri copyMediaVideo(Context context,  Uri uri) throws IOException {
        return copyMediaContent(context, ArgoConstants.CONTENT_VIDEO_PATH, uri);
    }

    /**
     * The stream the resolver opens must be a FileInputStream, since its channel is needed for
     * transferTo.
     */
    public static Uri copyMediaContent(Context context, String mediaPath, Uri uri) throws IOException {

        String fileName = getMediaFileName(context, uri);

        FileInputStream inputStream = (FileInputStream) context.getContentResolver().openInputStream(uri);
        // Built from the same mediaPath and fileName as destinationFile, so it points at the file
        // written below.
        Uri destinationFileUri = new Uri.Builder().scheme("file").path(mediaPath).appendPath(fileName).build();
        File destinationFile = new File(mediaPath);
        if(!destinationFile.exists()) {
            destinationFile.mkdirs();
        }
        destinationFile = new File(destinationFile, fileName);
        // The old file is removed so a same-named earlier copy is replaced and the copy starts
        // from an empty file.
        if( destinationFile.exists()) {
            destinationFile.delete();
        }

        FileChannel src = null;
        FileChannel dst = null;
        try {
            try {
                src = inputStream.getChannel();
                dst = new FileOutputStream(destinationFile).getChannel();
                long size = src.size();
                long position = 0;
                // transferTo may move fewer bytes than asked, so the position advances by each
                // result; e.g. 10 MB moved in 4 MB steps takes three calls, and a step that moves
                // nothing throws instead of looping forever.
                while (position < size) {
                    long moved = src.transferTo(position, size - position, dst);
                    if (moved <= 0) {
                        throw new IOException("copy stopped before the end of the source");
                    }
                    position += moved;
                }
            } finally {
                if( src != null ) {
                    src.close();
                }
                if( dst != null ) {
                    dst.close();
                }
            }
        } catch (Throwable e) {
            // copy errors are passed to the caller, so no uri is returned for an incomplete file
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            // Other throwables are wrapped so callers only have to handle IOException.
            throw new IOException(e);
        }

        return destinationFileUri;
    }

}
