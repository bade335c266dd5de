// Stand-in for Firebase's FirebaseInitProvider (com.google.firebase:firebase-common), not served here: the content
// provider that the library puts in the app's manifest, so that Firebase starts with the app's process.
// At the first start (no instance id token kept yet) it makes the token and hands it to the app's service for
// com.google.firebase.INSTANCE_ID_EVENT (its onTokenRefresh runs), as Firebase's host does; later starts keep it.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseInitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        if (FirebaseInstanceId.restore(getContext())) {
            Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(getContext().getPackageName());
            ResolveInfo service = getContext().getPackageManager().resolveService(refresh, 0);
            if (service != null) {
                getContext().startService(refresh.setClassName(service.serviceInfo.packageName, service.serviceInfo.name));
            }
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
