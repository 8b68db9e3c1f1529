package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** 用户导入的文件：按分组和名称保存在应用 files/imported_assets/分组/名称/ 下。 */
public final class ImportedAssetStore {
    private ImportedAssetStore() {}

    /** The folder of one group, e.g. "fonts" or "icons/sidebar". */
    public static File groupDir(Context context, String group) {
        return new File(new File(context.getFilesDir(), "imported_assets"), group);
    }

    /**
     * Copies the Uri's content to group/name/fileName, replacing the files kept under that name.
     * Returns the file, or null when the content cannot be read (nothing is kept then).
     */
    public static File importFromUri(Context context, String group, String name, Uri uri, String fileName) {
        deleteAssetGroup(context, group, name);
        File dir = new File(groupDir(context, group), name);
        File out = new File(dir, fileName.replace('/', '_'));
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null || !(dir.isDirectory() || dir.mkdirs())) throw new java.io.IOException("cannot open " + uri);
            try (OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
            }
            return out;
        } catch (Throwable t) {
            DebugLogManager.logException(context, "IMPORTED_ASSET_FAILED", t);
            deleteAssetGroup(context, group, name);
            return null;
        }
    }

    /** Removes every file kept under this name in the group. */
    public static void deleteAssetGroup(Context context, String group, String name) {
        deleteTree(new File(groupDir(context, group), name));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
