/*
 * Keeps the font library on disk through ImportedAssetStore: each import gets a folder in the
 * "fonts" group named by a fresh UUID, which holds the copied file, and that folder name is the
 * font's id. load rebuilds the list from the directory on every call, so find, getName and delete
 * each rescan the disk. CACHE is the only state kept in memory: a map from id to loaded Typeface
 * shared by importFont, delete and typeface, and guarded by synchronizing on the map. An empty or
 * unknown id maps to SYSTEM_DEFAULT_NAME and Typeface.DEFAULT.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** 字体库：导入的字体文件保存在 ImportedAssetStore 的 "fonts" 分组，每个字体一个 id。 */
public final class FontLibraryManager {
    /**
     * Group name passed to ImportedAssetStore; fonts already stored under another group name would
     * not be listed.
     */
    public static final String GROUP = "fonts";
    public static final String SYSTEM_DEFAULT_NAME = "系统默认字体";
    /**
     * Every read and write below synchronizes on this map.
     */
    private static final Map<String, Typeface> CACHE = new HashMap<>();

    /**
     * id is the folder name, name is the stored file name without its extension, and file is the
     * first file found in the folder.
     */
    public static final class FontItem {
        public String id = "";
        public String name = "";
        /**
         * Package-private and set only by load; load also sorts on it.
         */
        File file;
    }

    private FontLibraryManager() {}

    /** The imported fonts, oldest import first. */
    public static List<FontItem> load(Context context) {
        List<FontItem> out = new ArrayList<>();
        // listFiles returns null when the group folder does not exist yet, for example before the
        // first import, and that gives an empty list.
        File[] dirs = ImportedAssetStore.groupDir(context, GROUP).listFiles();
        if (dirs == null) return out;
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            // Folders with no files, such as one left by an interrupted import, are skipped rather
            // than listed.
            if (files == null || files.length == 0) continue;
            FontItem item = new FontItem();
            item.id = dir.getName();
            // Only the first listed file counts; importFromUri writes a single file into a folder
            // it has just cleared.
            item.file = files[0];
            String n = files[0].getName();
            // The extension is stripped only when the dot is not the first character: "MyFont.ttf"
            // becomes "MyFont", while ".ttf" stays ".ttf".
            item.name = n.lastIndexOf('.') > 0 ? n.substring(0, n.lastIndexOf('.')) : n;
            out.add(item);
        }
        // Oldest modification time first; when two files have equal times, the names break the tie
        // alphabetically.
        out.sort((a, b) -> a.file.lastModified() != b.file.lastModified() ? Long.compare(a.file.lastModified(), b.file.lastModified()) : a.name.compareTo(b.name));
        return out;
    }

    private static FontItem find(Context context, String id) {
        // An empty id stands for the system font and never matches a folder.
        if (TextUtils.isEmpty(id)) return null;
        for (FontItem item : load(context)) if (item.id.equals(id)) return item;
        return null;
    }

    public static String getName(Context context, String id) {
        FontItem item = find(context, id);
        // An id whose folder is gone shows the system default name.
        return item == null ? SYSTEM_DEFAULT_NAME : item.name;
    }

    /** Copies a font file in; null when it cannot be read or is not a font. */
    public static FontItem importFont(Context context, Uri uri) {
        String fileName = null;
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // The provider's display name is preferred; a failing query is swallowed and the next
            // fallbacks apply.
            if (c != null && c.moveToFirst()) fileName = c.getString(0);
        } catch (Throwable ignored) {}
        // If the provider gives no name, the Uri's last path segment is used, and failing that a
        // fixed name.
        if (TextUtils.isEmpty(fileName)) fileName = uri.getLastPathSegment();
        if (TextUtils.isEmpty(fileName)) fileName = "字体.ttf";
        // A new UUID for every import, so importing the same file twice gives two separate
        // entries.
        String id = UUID.randomUUID().toString();
        // importFromUri clears any folder under this id, copies the content, and returns null
        // after cleaning up when the content cannot be read.
        File file = ImportedAssetStore.importFromUri(context, GROUP, id, uri, fileName);
        if (file == null) return null;
        Typeface typeface = null;
        try { typeface = Typeface.createFromFile(file); } catch (Throwable ignored) {}
        // An unreadable font file gives Typeface.DEFAULT.
        if (typeface == null || typeface == Typeface.DEFAULT) { ImportedAssetStore.deleteAssetGroup(context, GROUP, id); return null; }
        // Caching the typeface just created spares the list preview a second read of the file.
        synchronized (CACHE) { CACHE.put(id, typeface); }
        // The rescan returns the item with its name taken from the stored file, in which
        // importFromUri has replaced slashes with underscores.
        return find(context, id);
    }

    public static boolean delete(Context context, String id) {
        // An unknown id returns false and removes nothing.
        if (find(context, id) == null) return false;
        ImportedAssetStore.deleteAssetGroup(context, GROUP, id);
        // Dropping the cached typeface means a later typeface call for this id rescans, finds
        // nothing and caches Typeface.DEFAULT.
        synchronized (CACHE) { CACHE.remove(id); }
        return true;
    }

    /** The font for an id; the system font for an empty or unknown id. */
    public static Typeface typeface(Context context, String id) {
        // Empty ids return before the cache, so they never create an entry.
        if (TextUtils.isEmpty(id)) return Typeface.DEFAULT;
        synchronized (CACHE) { Typeface t = CACHE.get(id); if (t != null) return t; }
        // Ids are never reused, so an unknown id can keep the system font in the cache too.
        FontItem item = find(context, id);
        Typeface t = Typeface.DEFAULT;
        // A file that fails to load leaves Typeface.DEFAULT in place, and that value is what gets
        // cached.
        try { if (item != null) t = Typeface.createFromFile(item.file); } catch (Throwable ignored) {}
        synchronized (CACHE) { CACHE.put(id, t); }
        return t;
    }
}
