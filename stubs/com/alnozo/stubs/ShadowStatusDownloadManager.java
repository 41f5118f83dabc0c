/*
 * When a query has a status filter, it is narrowed to the stored requests whose status matches
 * before Robolectric's lookup by id runs. New requests start pending, as on Android, until a test
 * changes their status.
 */
package com.alnozo.stubs;

import android.app.DownloadManager;
import android.database.Cursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Stand-in for Robolectric's DownloadManager, which ignores a query's status filter: this one
 * honours it as a device does, and a new request starts pending.
 */
@Implements(DownloadManager.class)
public class ShadowStatusDownloadManager extends ShadowDownloadManager {
    @Override
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        Shadow.<ShadowRequest>extract(request).setStatus(DownloadManager.STATUS_PENDING);
        return id;
    }

    @Override
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        Integer flags = ReflectionHelpers.getField(query, "mStatusFlags");
        if (flags == null) {
            return super.query(query);
        }
        long[] ids = Shadow.<ShadowQuery>extract(query).getIds();
        if (ids == null) {
            Map<Long, ?> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
            ids = requests.keySet().stream().mapToLong(Long::longValue).toArray();
        }
        long[] kept = java.util.Arrays.stream(ids).filter(id -> getRequest(id) != null
                && (Shadow.<ShadowRequest>extract(getRequest(id)).getStatus() & flags) != 0).toArray();
        return super.query(new DownloadManager.Query().setFilterById(kept));
    }
}
