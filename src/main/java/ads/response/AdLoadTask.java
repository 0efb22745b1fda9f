/*
 * Bundles four separate callback roles into one class, and each entry point casts the four untyped
 * fields to its own types. apply registers a query listener, onSnapshot delivers query snapshots,
 * onVastLoaded downloads the media of a resolved VAST ad, and get builds a local write batch. A
 * caller must build the object with values of the types the method it will invoke expects; any
 * other mix fails with ClassCastException at the first cast. AdResponseHandler builds it as
 * (VastLoader, AdConfig, AdResponseCallback, AdResponse) for the VAST path.
 */
package ads.response;

import admodel.AdConfig;
import admodel.AdResponse;
import admodel.CreativeMedia;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.f0_2;

import com.google.android.gms.tasks.TaskCompletionSource;

import completion.DownloadCompletion;

import concurrency.Mapper;
import concurrency.Provider;
import concurrency.SnapshotCallback;
import concurrency.TaskQueue;

import dispatch.CallbackWrapper;
import dispatch.TaskRunnable;
import dispatch.UiAction;

import helpers.Utils;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import listen.ListenRegistration;

import model.EntryKey;
import model.FieldRef;
import model.MutableEntry;
import model.ObjectBuilder;
import model.Version;

import mutation.BatchResult;
import mutation.EntryChange;
import mutation.FieldSelection;
import mutation.FieldUpdate;
import mutation.PatchOp;
import mutation.WriteCondition;

import options.ListenSettings;

import query.ListenRequest;
import query.ListenTask;
import query.QueryClient;
import query.QueryRequest;
import query.SnapshotHandler;

import remote.FileDownloader;

import snapshot.SnapshotData;

import store.DocumentStore;
import store.OverlayEntry;
import store.OverlayResolver;
import store.WriteOutcome;

import time.TimePoint;

import values.DataValue;

import vast.VastListener;
import vast.VastLoader;

import vastdata.VastInfo;

import workers.DelayedRunner;

public final class AdLoadTask implements VastListener, SnapshotCallback, Mapper, Provider {

    /**
     * Cast by entry point: QueryRequest for apply, QueryClient for onSnapshot, VastLoader for
     * onVastLoaded, DocumentStore for get.
     */
    public final Object owner;
    /**
     * In the same order of entry points: ListenSettings, AtomicBoolean, AdConfig, or the Set of
     * keys to load.
     */
    public final Object state;
    /**
     * In the same order: SnapshotHandler, TaskCompletionSource, AdResponseCallback, or the List of
     * EntryChange to apply.
     */
    public final Object completion;
    /**
     * In the same order: an Activity or null, a TaskQueue, an AdResponse, or the TimePoint that
     * stamps the batch.
     */
    public final Object extra;

    public AdLoadTask(Object owner, Object state, Object completion, Object extra) {
        this.owner      = owner;
        this.state      = state;
        this.completion = completion;
        this.extra      = extra;
    }

    @Override
    public Object apply(Object object) {
        QueryClient client = (QueryClient) object;
        // waits until the queue lock is free
        synchronized (client.queue.lock) {
        }
        SnapshotHandler handler;
        // owner, state and completion must hold the QueryRequest, ListenSettings and
        // SnapshotHandler, as the three-argument constructor sets them; the same handler goes into
        // the registration below.
        ListenRequest listenRequest = new ListenRequest((QueryRequest) owner, (ListenSettings) state, handler = (SnapshotHandler) completion);
        ListenTask runnable = new ListenTask(client, listenRequest, 1);
        client.queue.enqueue(runnable);
        ListenRegistration result = new ListenRegistration(handler, client, listenRequest);
        Activity activity = (Activity) extra;
        // With no activity in extra, as the three-argument constructor leaves it, the registration
        // is returned with no UI-thread step.
        if (activity != null) {
            boolean isFragmentActivity = activity instanceof FragmentActivity;
            // Both branches wrap the registration in the same CallbackWrapper and run on the
            // activity's UI thread; only the UiAction code differs, 10 for FragmentActivity and 11
            // otherwise.
            if (isFragmentActivity) {
                FragmentActivity fragmentActivity = (FragmentActivity) activity;
                CallbackWrapper stopCall = new CallbackWrapper(result, 22);
                fragmentActivity.runOnUiThread(new UiAction(10, fragmentActivity, stopCall));
            } else {
                CallbackWrapper stopCall = new CallbackWrapper(result, 22);
                Utils.checkState(!isFragmentActivity, "onActivityStopCallOnce must be called with a *non*-FragmentActivity Activity.");
                activity.runOnUiThread(new UiAction(11, activity, stopCall));
            }
        }
        return result;
    }

    @Override
    public void onSnapshot(SnapshotData resultValue) {
        QueryClient client = (QueryClient) owner;
        // compareAndSet lets only the first snapshot complete the task, even when snapshots arrive
        // on several threads; each later one is posted to the TaskQueue instead.
        if (((AtomicBoolean) state).compareAndSet(false, true)) {
            TaskCompletionSource tcs = (TaskCompletionSource) completion;
            // setResult on an already completed task would throw, so this check makes that case
            // fail with its own message.
            Utils.checkState(!tcs.getTask().isComplete(), "Already fulfilled first user task");
            tcs.setResult(resultValue);
            return;
        }
        // Later snapshots go to the queue in extra, paired with the client, rather than to the
        // task.
        UiAction action = new UiAction(12, client, resultValue);
        ((TaskQueue) extra).post(action);
    }

    @Override
    public void onVastLoaded(VastInfo vastData) {
        VastLoader loader = (VastLoader) owner;
        AdConfig config = (AdConfig) state;
        CreativeMedia media = config.creative.details.media;
        // The VAST data and its media URL are written into the creative media before any download,
        // so the response already carries them when done is called.
        media.vastInfo = vastData;
        String url = vastData.mediaUrl;
        media.url = url;
        FileDownloader downloader = new FileDownloader(loader.context, loader.executor, loader.mode);
        AdResponseCallback result = (AdResponseCallback) completion;
        AdResponse response = (AdResponse) extra;
        DownloadCompletion done = new DownloadCompletion(config, result, response, 4);
        Context context = loader.context;
        // Without a context there is no files directory to check, so completion is reported at
        // once with null.
        if (context == null) {
            done.onComplete(null);
            return;
        }
        DelayedRunner downloadInfo = new DelayedRunner(24, false);
        // The fields are reset to null, so any step that fails below leaves its field and the
        // later ones null.
        downloadInfo.url = null;
        downloadInfo.cacheKey = null;
        downloadInfo.fileName = null;
        downloadInfo.resultName = null;
        try {
            // A malformed URL throws here and skips the name step, so url, fileName, resultName
            // and cacheKey all stay null.
            downloadInfo.url = new URL(url);
            String name;
            try {
                // The name is the last path segment: /media/clip.mp4 splits into "", media and
                // clip.mp4, giving clip.mp4 and the cache key sasdkkey__clip.mp4. A path of /
                // splits into no parts, so the index throws and name becomes null.
                String[] parts = new URI(url).getPath().split("/");
                name = parts[parts.length - 1];
            } catch (Exception e) {
                name = null;
            }
            downloadInfo.fileName = name;
            downloadInfo.resultName = name;
            downloadInfo.cacheKey = "sasdkkey__" + name;
        } catch (Exception ignored) {
        }
        try {
            // A file of that name in the files directory counts as already downloaded and is
            // reported at once. A null name makes the File constructor throw, and the catch then
            // falls through to a download.
            if (new File(context.getFilesDir(), (String) downloadInfo.fileName).exists()) {
                FileDownloader.notifyResult(done, true, (String) downloadInfo.cacheKey, (String) downloadInfo.resultName);
                return;
            }
        } catch (Exception ignored) {
        }
        ((Executor) downloader.executor).execute(new TaskRunnable(downloader, downloadInfo, done, 10));
    }

    @Override
    public Object get() {
        // Records one write batch for the changes in completion over the keys in state, stamped
        // with the TimePoint in extra, and returns the batch id with the resolved entries.
        DocumentStore store = (DocumentStore) owner;
        HashMap entries = store.entryCache.getAll((Set) state);
        // Keys whose cached state passes f0_2.e(state, 1) are noted before overlays are applied;
        // they later get a null selection.
        HashSet flaggedKeys = new HashSet();
        for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
            if (f0_2.e(((MutableEntry) entry.getValue()).state, 1)) {
                flaggedKeys.add((EntryKey) entry.getKey());
            }
        }
        OverlayResolver resolver = store.overlayResolver;
        HashMap overlays = new HashMap();
        // Overlays are gathered for all loaded keys and applied over the cached entries. The key
        // of every change must be among them, or resolved.get returns null and the next access
        // throws.
        resolver.collectOverlays(overlays, entries.keySet());
        HashMap resolved = resolver.applyOverlays(entries, overlays, new HashSet());
        ArrayList patches = new ArrayList();
        for (EntryChange change : (List<EntryChange>) completion) {
            MutableEntry current = ((OverlayEntry) resolved.get(change.key)).entry;
            ObjectBuilder builder = null;
            // Each update computes from the current field value, and a null result writes nothing.
            // The builder is made only on the first non-null value, so a change whose updates all
            // yield null adds no patch.
            for (FieldUpdate update : (List<FieldUpdate>) change.updates) {
                FieldRef field = update.field;
                DataValue value = current.data.get(field);
                DataValue computed = update.operation.compute(value);
                if (computed != null) {
                    if (builder == null) {
                        builder = new ObjectBuilder();
                    }
                    builder.set(computed, update.field);
                }
            }
            if (builder != null) {
                FieldSelection selection = ObjectBuilder.toSelection(builder.build().fieldRefs());
                WriteCondition condition = new WriteCondition(null, Boolean.TRUE);
                EntryKey key = change.key;
                patches.add(new PatchOp(key, builder, selection, condition));
            }
        }
        // The batch receives both the computed patches and the original list of changes.
        BatchResult batch = store.batchQueue.addBatch((TimePoint) extra, patches, (List) completion);
        HashMap changes = new HashMap();
        // For each key in the batch, the reported change uses the batch's selection over the
        // resolved mask, except for flagged keys, which get null. EntryChange.create may return
        // null, and then nothing is reported for that key.
        for (EntryKey key : (HashSet<EntryKey>) batch.keys()) {
            MutableEntry current = ((OverlayEntry) resolved.get(key)).entry;
            FieldSelection selection = batch.selectionFor(current, ((OverlayEntry) resolved.get(key)).mask);
            if (flaggedKeys.contains(key)) {
                selection = null;
            }
            EntryChange change = EntryChange.create(current, selection);
            if (change != null) {
                changes.put(key, change);
            }
            // Entries whose state passes f0_2.e(state, 1) have their version reset to
            // Version.DEFAULT after their change is built.
            if (f0_2.e(current.state, 1)) {
                current.setVersion(Version.DEFAULT);
            }
        }
        store.batchListener.onBatchAdded(batch.batchId, changes);
        return WriteOutcome.of(batch.batchId, resolved);
    }

    /**
     * Builds the form used by apply, with extra null so that no activity step runs.
     */
    public AdLoadTask(QueryRequest request, ListenSettings settings, SnapshotHandler handler) {
        owner      = request;
        state      = settings;
        completion = handler;
        extra      = null;
    }

}
