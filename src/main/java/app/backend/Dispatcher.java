/*
 * A single class whose int type picks one of several unrelated roles, with primary and secondary
 * holding that role's state. The roles include parsing a JSON status reply, picking the newest
 * record per name, building a media codec on two handler threads, and loading a backend-class
 * registry lazily from service metadata. Others validate and replace headers, fail pending
 * sessions, and keep a two-way key/id reference index. Others drop completed task sources,
 * schedule a backfill, build JSON or text for toString, and provide a context-backed service. Each
 * constructor sets type and the two slots. Each method casts the slots to the types it needs, so
 * calling a method on an instance built for another role fails with a ClassCastException.
 */
package app.backend;

import supply.ValueSource;

import collect.FrozenList;
import collect.IteratorView;
import collect.ListCursor;

import headers.HeaderSet;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.MediaCodec;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import request.HeaderListBuilder;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.kidoz.sdk.api.general.utils.SDKLogger;
import com.kidoz.sdk.api.server_connect.ResponseStatus;
import com.kidoz.sdk.api.server_connect.ResultData;

import session.PendingSession;

import sorted.PersistentSortedSet;

import codec.CodecAdapter;
import codec.CodecConfig;
import codec.CodecFactory;
import codec.CodecThreadSource;

import runnables.IndexedRunnable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import provision.ContextModule;
import provision.ContextService;
import provision.ServiceConfig;

import inject.InstanceProvider;
import inject.TaskTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import records.RecordCollector;
import records.RecordStore;
import records.VersionedRecord;

import pending.PendingTaskTracker;

import local.Backfiller;
import local.KeyReference;
import local.Startable;

import events.EventEntry;

import model.DatabaseId;
import model.DocumentKey;

import listeners.ListenerCallback;
import listeners.ListenerTarget;

import tasks.TaskCompletionTracker;

import clients.ClientTaskTracker;

import async.TaskId;
import async.WorkQueue;

import trace.Tracer;

public final class Dispatcher implements CodecFactory, InstanceProvider, OnCompleteListener, RecordCollector, Startable, ListenerCallback {

    // Selects which of the merged behaviours an instance performs
    public final int type;
    /**
     * Role-specific state: for example a Context, a HashSet of sessions, the key-ordered reference
     * set, a work queue or a task-tracker owner, depending on the constructor used.
     */
    public Object primary;
    /**
     * Second role-specific slot: for example the lazily built backend registry, the id-ordered
     * reference set, a header builder, a completion source or a main-thread Handler.
     */
    public Object secondary;

    /**
     * Sets only type, so both slots start null until a caller assigns them.
     */
    public Dispatcher(char marker, int type) {
        this.type = type;
    }

    /**
     * A null response returns a ResultData with neither status nor data set. Otherwise only the
     * first object of a JSON array is read, and messageCode is preferred over errorMessage. For
     * example, [{"success":true,"messageCode":"1000"}] gives successful status, error code "1000"
     * and data TRUE, while an empty array gives a default status and data FALSE.
     */
    public static ResultData parseResultData(String response) {
        ResultData data = new ResultData<>();
        if (response != null) {
            ResponseStatus status = new ResponseStatus();
            try {
                JSONArray array = new JSONArray(response);
                if (array.length() > 0) {
                    JSONObject jsonObject = array.getJSONObject(0);
                    if (jsonObject != null) {
                        if (!jsonObject.isNull("success")) {
                            status.setIsSuccessful(jsonObject.getBoolean("success"));
                        }
                        if (jsonObject.has("messageCode") && !jsonObject.isNull("messageCode")) {
                            status.setErrorCode(jsonObject.getString("messageCode"));
                        } else if (jsonObject.has("errorMessage") && !jsonObject.isNull("errorMessage")) {
                            status.setErrorCode(jsonObject.getString("errorMessage"));
                        }
                    }
                }
            } catch (JSONException e) {
                SDKLogger.printErrorLog("Error parsing response status: " + e.getMessage());
                // A parse failure discards any fields already set and keeps a fresh default
                // status.
                status = new ResponseStatus();
            }
            data.setResponseStatus(status);
            // The data is true only when the reported code is 1000
            if (data.getResponseStatus().getErrorCode() != null
                    && data.getResponseStatus().getErrorCode().equals(String.valueOf(1000))) {
                data.setData(Boolean.TRUE);
            } else {
                data.setData(Boolean.FALSE);
            }
        }
        return data;
    }

    @Override // records.RecordCollector
    public Object collectLatest() {
        RecordStore store = (RecordStore) this.primary;
        HashMap latest = new HashMap();
        for (VersionedRecord record : (Collection<VersionedRecord>) store.records.values()) {
            String name = (String) record.descriptor.name;
            if (((List) this.secondary).contains(name)) {
                VersionedRecord current = (VersionedRecord) latest.get(name);
                if ((current == null ? -1 : current.version) < record.version) {
                    latest.put(name, record);
                }
            }
        }
        return latest;
    }

    /**
     * Starts a cursor from a reference for this key with id 0 and is true only when the first
     * element it yields carries the same key; an exhausted cursor gives false.
     */
    public boolean matchesFirst(DocumentKey key) {
        IteratorView cursor = ((PersistentSortedSet) this.primary).iteratorFrom(new KeyReference(key, 0));
        return cursor.source.hasNext() && ((KeyReference) cursor.next()).key.equals(key);
    }

    @Override // codec.CodecFactory
    public CodecAdapter createCodec(CodecConfig config) throws IOException {
        MediaCodec mediaCodec = null;
        CodecAdapter adapter = null;
        String name = config.codecInfo.name;
        try {
            Tracer.beginSection("createCodec:" + name);
            mediaCodec = MediaCodec.createByCodecName(name);
            adapter = new CodecAdapter(mediaCodec, (HandlerThread) ((ValueSource) this.primary).get(), (HandlerThread) ((ValueSource) this.secondary).get(), false);
            Tracer.endSection();
            CodecAdapter.configure(adapter, config.format, config.surface, config.crypto);
            return adapter;
        } catch (Exception e) {
            // If the adapter was never built, only the raw codec exists and is released. Otherwise
            // configure failed and the adapter is released instead. The exception is rethrown
            // either way.
            if (adapter == null) {
                if (mediaCodec != null) {
                    mediaCodec.release();
                }
            } else {
                adapter.release();
            }
            throw e;
        }
    }

    /**
     * A null secondary means the registry has not been loaded yet. It is built once from the
     * discovery service's metadata and cached, and an empty map is cached when the metadata cannot
     * be read, so later calls do not retry.
     */
    public CctBackendFactory getBackendFactory(String name) {
        BaseBundle bundle;
        if (this.secondary == null) {
            Context context = (Context) this.primary;
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.");
                    bundle = null;
                } else {
                    // Without GET_META_DATA serviceInfo.metaData is not filled in.
                    ServiceInfo serviceInfo = packageManager.getServiceInfo(new ComponentName(context, TransportBackendDiscovery.class), PackageManager.GET_META_DATA);
                    if (serviceInfo == null) {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.");
                        bundle = null;
                    } else {
                        bundle = serviceInfo.metaData;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("BackendRegistry", "Application info not found.");
                bundle = null;
            }
            Map registry = Collections.emptyMap();
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.");
            } else {
                HashMap backends = new HashMap();
                // Only String values under keys starting with "backend:" count. Each
                // comma-separated, trimmed, non-empty name maps to the key minus its 8-character
                // prefix. For example, "backend:x.Y" = "cct, alt" maps both "cct" and "alt" to
                // "x.Y". A name listed under two keys keeps whichever key is put last.
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (value instanceof String) {
                        if (key.startsWith("backend:")) {
                            // The -1 limit keeps trailing empty parts, which the isEmpty check
                            // then skips.
                            for (String part : ((String) value).split(",", -1)) {
                                String trimmed = part.trim();
                                if (!trimmed.isEmpty()) {
                                    backends.put(trimmed, key.substring(8));
                                }
                            }
                        }
                    }
                }
                registry = backends;
            }
            this.secondary = registry;
        }
        // An unknown name returns null; a known one is instantiated by its no-argument
        // constructor, and every reflective failure is logged and turned into null.
        String className = (String) ((Map) this.secondary).get(name);
        if (className == null) {
            return null;
        }
        try {
            return (CctBackendFactory) Class.forName(className).asSubclass(CctBackendFactory.class).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            Log.w("BackendRegistry", "Class " + className + " is not found.", e);
            return null;
        } catch (IllegalAccessException e) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e);
            return null;
        } catch (InstantiationException e) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e);
            return null;
        } catch (NoSuchMethodException e) {
            Log.w("BackendRegistry", "Could not instantiate " + className, e);
            return null;
        } catch (InvocationTargetException e) {
            Log.w("BackendRegistry", "Could not instantiate " + className, e);
            return null;
        }
    }

    /**
     * Checks run in order: empty name, name characters, null value, value characters. Only codes
     * 32 to 126 pass, so tab and non-ASCII are rejected. The value is checked before trimming, so
     * leading and trailing spaces are allowed and then removed.
     */
    public void addHeader(String name, String value) {
        HeaderListBuilder builder = (HeaderListBuilder) this.secondary;
        if (!name.isEmpty()) {
            int length = name.length();
            for (int i = 0; i < length; i++) {
                char c = name.charAt(i);
                if (c <= 31 || c >= 127) {
                    throw new IllegalArgumentException(String.format(Locale.US, "Unexpected char %#04x at %d in header name: %s", Integer.valueOf(c), Integer.valueOf(i), name));
                }
            }
            if (value == null) {
                throw new IllegalArgumentException("value == null");
            }
            int valueLength = value.length();
            for (int i = 0; i < valueLength; i++) {
                char c = value.charAt(i);
                if (c <= 31 || c >= 127) {
                    throw new IllegalArgumentException(String.format(Locale.US, "Unexpected char %#04x at %d in header value: %s", Integer.valueOf(c), Integer.valueOf(i), value));
                }
            }
            int index = 0;
            while (true) {
                ArrayList namesAndValues = builder.namesAndValues;
                if (index < namesAndValues.size()) {
                    // Entries are stored as name/value pairs; drop every pair with the same name
                    if (name.equalsIgnoreCase((String) namesAndValues.get(index))) {
                        namesAndValues.remove(index);
                        namesAndValues.remove(index);
                        index -= 2;
                    }
                    index += 2;
                } else {
                    namesAndValues.add(name);
                    namesAndValues.add(value.trim());
                    return;
                }
            }
        } else {
            throw new IllegalArgumentException("name is empty");
        }
    }

    /**
     * The sessions are copied and the live set emptied before any session is failed, so a fail
     * call that touches the set cannot disturb this loop. primaryReason selects code 1, otherwise
     * 3.
     */
    public void failAll(Exception exc, boolean primaryReason) {
        this.secondary = null;
        HashSet sessions = (HashSet) this.primary;
        ListCursor cursor = FrozenList.copyOf(sessions).listIterator(0);
        sessions.clear();
        while (cursor.hasNext()) {
            ((PendingSession) cursor.next()).fail(primaryReason ? 1 : 3, exc);
        }
    }

    public PersistentSortedSet keysForId(int id) {
        // Starting at the empty key with this id reaches the first reference for the id in the
        // id-ordered set. The loop stops at the first reference with another id and returns an
        // empty set if there is none.
        IteratorView cursor = ((PersistentSortedSet) this.secondary).iteratorFrom(new KeyReference(DocumentKey.empty(), id));
        // With no reference for the id, the empty set is returned unchanged.
        PersistentSortedSet keys = DocumentKey.EMPTY_SET;
        while (cursor.source.hasNext()) {
            KeyReference reference = (KeyReference) cursor.next();
            if (reference.id != id) {
                break;
            }
            keys = keys.insert(reference.key);
        }
        return keys;
    }

    /**
     * Same walk as keysForId, but each matched reference is also taken out of both sets. The
     * cursor was created over the id-ordered set as it was before any removal, while the fields
     * are reassigned to the sets that remove returns.
     */
    public PersistentSortedSet removeReferencesForId(int id) {
        IteratorView cursor = ((PersistentSortedSet) this.secondary).iteratorFrom(new KeyReference(DocumentKey.empty(), id));
        PersistentSortedSet keys = DocumentKey.EMPTY_SET;
        while (cursor.source.hasNext()) {
            KeyReference reference = (KeyReference) cursor.next();
            if (reference.id != id) {
                break;
            }
            keys = keys.insert(reference.key);
            this.primary = ((PersistentSortedSet) this.primary).remove(reference);
            this.secondary = ((PersistentSortedSet) this.secondary).remove(reference);
        }
        return keys;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public void onComplete(Task task) {
        Object source = this.secondary;
        Object owner = this.primary;
        switch (this.type) {
            case 8:
                TaskTracker taskTracker = (TaskTracker) owner;
                synchronized (taskTracker.lock) {
                    taskTracker.pendingSources.remove((TaskCompletionSource) source);
                }
                return;
            case 10:
                PendingTaskTracker pendingTracker = (PendingTaskTracker) owner;
                synchronized (pendingTracker.lock) {
                    pendingTracker.pendingSources.remove((TaskCompletionSource) source);
                }
                return;
            case 18:
                TaskCompletionTracker completionTracker = (TaskCompletionTracker) owner;
                synchronized (completionTracker.lock) {
                    completionTracker.pendingSources.remove((TaskCompletionSource) source);
                }
                return;
            default:
                ClientTaskTracker clientTracker = (ClientTaskTracker) owner;
                synchronized (clientTracker.lock) {
                    clientTracker.pendingSources.remove((TaskCompletionSource) source);
                }
                return;
        }
    }

    @Override // local.Startable
    public void start() {
        ((WorkQueue) this.primary).schedule(TaskId.INDEX_BACKFILL, Backfiller.DELAY, new IndexedRunnable(this, 25));
    }

    @Override // java.lang.Object
    public String toString() {
        switch (this.type) {
            case 1:
                return "Request{url=" + ((RequestUrl) this.primary) + "}";
            case 11:
                return "DatabaseInfo(databaseId:" + ((DatabaseId) this.primary) + " host:firestore.googleapis.com)";
            case 16:
                String json = null;
                synchronized (this) {
                    JSONObject deviceParams = (JSONObject) this.primary;
                    ArrayList entries;
                    if (!(deviceParams == null || (entries = (ArrayList) this.secondary) == null || entries.size() <= 0)) {
                        try {
                            JSONObject payload = new JSONObject();
                            payload.put("DeviceParams", deviceParams);
                            JSONArray entriesArray = new JSONArray();
                            Iterator it = ((ArrayList) this.secondary).iterator();
                            while (it.hasNext()) {
                                EventEntry entry = (EventEntry) it.next();
                                JSONObject entryObject = new JSONObject();
                                entryObject.put("EventParams", entry.params);
                                entriesArray.put(entryObject);
                            }
                            payload.put("Entries", entriesArray);
                            json = payload.toString();
                        } catch (Exception e) {
                            SDKLogger.printErrorLog("b", "Error when trying to create JSONObject from Bulk : " + e.getMessage());
                        }
                    }
                }
                return json;
            default:
                return super.toString();
        }
    }

    @Override // inject.InstanceProvider
    public Object createDelegate() {
        // The config provider is asked only once a non-null context is known. A null context ends
        // in an exception instead of a null result.
        Context context = ((ContextModule) ((InstanceProvider) this.primary)).contextHolder.context;
        if (context != null) {
            Object config = ((InstanceProvider) this.secondary).createDelegate();
            return new ContextService(context, (ServiceConfig) config);
        }
        throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * General-purpose constructor used for roles whose slots are passed in directly, such as the
     * task-tracker owner and completion source.
     */
    public Dispatcher(int type, Object primary, Object secondary) {
        this.type = type;
        this.primary = primary;
        this.secondary = secondary;
    }

    public Dispatcher(ListenerTarget target) {
        this.type = 17;
        // Binding the Handler to the main looper makes anything posted through it run on the main
        // thread.
        this.secondary = new Handler(Looper.getMainLooper());
        this.primary = target;
    }

    /**
     * The source instance must hold a RequestUrl in primary and a HeaderListBuilder in secondary;
     * the new instance keeps a HeaderSet built from that builder.
     */
    public Dispatcher(Dispatcher other) {
        this.type = 1;
        this.primary = (RequestUrl) other.primary;
        HeaderListBuilder builder = (HeaderListBuilder) other.secondary;
        this.secondary = new HeaderSet(builder);
    }

    /**
     * Both thread sources share the given value and differ only in their second argument, 0 and 1,
     * feeding the two threads createCodec takes.
     */
    public Dispatcher(int i) {
        this.type = 3;
        CodecThreadSource firstSource = new CodecThreadSource(i, 0);
        CodecThreadSource secondSource = new CodecThreadSource(i, 1);
        this.primary = firstSource;
        this.secondary = secondSource;
    }

    public Dispatcher(Backfiller backfiller, WorkQueue queue) {
        this.type = 13;
        this.secondary = backfiller;
        this.primary = queue;
    }

    /**
     * Leaving secondary null makes the first getBackendFactory call build the registry.
     */
    public Dispatcher(Context context) {
        this.type = 6;
        this.secondary = null;
        this.primary = context;
    }

    /**
     * Type 15 holds the same references twice, ordered by key in primary and by id in secondary,
     * as keysForId and removeReferencesForId expect. Any type other than 5 and 15 gets an empty
     * HashSet, the session set that failAll reads.
     */
    public Dispatcher(int type, byte flag) {
        this.type = type;
        switch (type) {
            case 5:
                this.primary = new AtomicLong();
                this.secondary = new AtomicLong();
                return;
            case 15:
                this.primary = new PersistentSortedSet(Collections.emptyList(), KeyReference.BY_KEY);
                this.secondary = new PersistentSortedSet(Collections.emptyList(), KeyReference.BY_ID);
                return;
            default:
                this.primary = new HashSet();
                return;
        }
    }
}
