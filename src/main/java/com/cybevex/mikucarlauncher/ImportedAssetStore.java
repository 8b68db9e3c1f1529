package com.cybevex.mikucarlauncher;
// SKELETON: replaced by issue 7
import android.content.Context;
public final class ImportedAssetStore {
    private ImportedAssetStore() {}
    public static void deleteAssetGroup(Context c, String group, String name) {}
}
