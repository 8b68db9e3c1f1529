/*
 * Looks up an app's icon in the icon pack chosen in settings. loadCurrentIconPackIcon reads the
 * pack's package from preferences and opens its appfilter, first as a compiled XML resource and
 * then as assets/appfilter.xml. It scans the item tags for a component equal to pkg/activity and
 * remembers the first item for the same package as a fallback. The chosen drawable name goes to
 * loadDrawableFromPack, which resolves it as a drawable, then as a mipmap. Both methods return
 * null instead of throwing on any failure.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/** Icons from the current icon pack: its appfilter maps app components to drawable names. */
public final class IconPackManager {
    /** Package of the current icon pack in miku_car_launcher_settings; empty means none. */
    public static final String PREF_ICON_PACK = "icon_pack_package";

    /**
     * Static helpers only; never instantiated.
     */
    private IconPackManager() {}

    /** The current pack's icon for pkg/activity (an empty activity takes the package's first entry); null on any failure. */
    public static Drawable loadCurrentIconPackIcon(Context context, String pkg, String activity) {
        // A null context or a blank package returns null before preferences are read.
        if (context == null || pkg == null || pkg.trim().isEmpty()) return null;
        // A missing key reads as "", which the next line treats as no pack chosen.
        String pack = context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE).getString(PREF_ICON_PACK, "");
        if (pack == null || pack.trim().isEmpty()) return null;
        pack = pack.trim();
        InputStream asset = null;
        try {
            // Throws when the pack is not installed; the catch below turns that into null.
            Resources res = context.getPackageManager().getResourcesForApplication(pack);
            XmlPullParser parser;
            // getIdentifier returns 0 when the pack has no compiled appfilter, and the assets copy
            // is tried instead.
            int id = res.getIdentifier("appfilter", "xml", pack);
            if (id != 0) {
                parser = res.getXml(id);
            } else {
                // The asset stream is opened only on this branch and is closed in the finally
                // block.
                asset = context.createPackageContext(pack, 0).getAssets().open("appfilter.xml");
                parser = Xml.newPullParser();
                // A null encoding lets the pull parser detect it from the XML itself.
                parser.setInput(asset, null);
            }
            // For pkg "com.example.app" and activity ".Main" this is
            // "ComponentInfo{com.example.app/.Main}"; the match is plain string equality, so the
            // pack must write the class name in that same form.
            String exact = "ComponentInfo{" + pkg.trim() + "/" + (activity == null ? "" : activity.trim()) + "}";
            // Any component of the same package starts with this, which gives the package-level
            // fallback.
            String prefix = "ComponentInfo{" + pkg.trim() + "/";
            String byPackage = null;
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                // Only start tags named item count; every other event is skipped.
                if (e != XmlPullParser.START_TAG || !"item".equals(parser.getName())) continue;
                String component = parser.getAttributeValue(null, "component");
                String drawable = parser.getAttributeValue(null, "drawable");
                if (component == null || drawable == null) continue;
                // The first exact match returns at once, even if its drawable then fails to load;
                // in that case the package fallback is not tried.
                if (component.equals(exact)) return loadDrawableFromPack(context, pack, drawable);
                // Only the first item for the package is kept as the fallback.
                if (byPackage == null && component.startsWith(prefix)) byPackage = drawable;
            }
            // Null when neither an exact nor a package match was found.
            return byPackage == null ? null : loadDrawableFromPack(context, pack, byPackage);
        } catch (Throwable ignored) {
            return null;
        } finally {
            // Close failures are ignored so they cannot replace the result already returned.
            if (asset != null) try { asset.close(); } catch (Throwable ignored) {}
        }
    }

    /** A drawable (or mipmap) by resource name from the pack's resources; null on any failure. */
    public static Drawable loadDrawableFromPack(Context context, String pack, String name) {
        // Any null or blank argument returns null without touching the package manager.
        if (context == null || pack == null || pack.trim().isEmpty() || name == null || name.trim().isEmpty()) return null;
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(pack.trim());
            int id = res.getIdentifier(name.trim(), "drawable", pack.trim());
            // Names missing from drawable are looked up again among mipmaps.
            if (id == 0) id = res.getIdentifier(name.trim(), "mipmap", pack.trim());
            // Loaded with no theme; an id of 0 from both lookups gives null.
            return id == 0 ? null : res.getDrawable(id, null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
