/*
 * Wraps many small jobs in one Runnable so any of them can be posted to a handler, executor or
 * thread. The integer type picks a branch in run, and that branch casts the two inputs to the
 * types it needs. Several branches send ad clicks through a DelayedRunner countdown; the countdown
 * tick branch reposts the runner's tickTask, itself a MultiTaskRunnable, on the runner's handler
 * until the count runs out. Other branches complete task sources, hand results to waiting
 * listeners, apply player playback updates, deliver player messages, or release an audio track
 * along with the executor those releases share. The casts are checked only when run executes, so
 * each type must be created with inputs of the types its branch expects.
 */
package app.tasks

import adplayer.AdPlayerView
import adplayer.BrowserLaunchTask
import adplayer.BrowserStartTask
import adplayer.UrlLoadTask
import adplayer.VideoClickView
import providers.LazyProvider
import providers.PendingQueue
import settings.ConfigHolder
import settings.FlagStore
import media.Timeline
import media.TrackFormat
import countdown.DelayedRunner
import workers.Dispatcher
import metadata.EventCallbacks
import metadata.StringTruncator
import inject.ListenableResult
import inject.ResultListener
import callables.CallableResultHolder
import runners.Runner
import threading.ThreadPolicyHolder
import threading.TaskCompletionSource2
import mediabase.Clock
import mediabase.Diagnostics
import mediabase.ResourceHolder
import ads.callback.VoidCallback
import sending.ForcedSender
import player.ArrayTimeline
import player.PlayerException
import player.PlayerMessage
import player.PlayerState
import player.PositionUpdate
import player.MessageTarget
import player.TrackGroupState
import analytics.EventInvoker
import audio.RendererCallback
import audio.SharedExecutor
import sessions.SourceLoader
import priority.Priority
import widgets.CountdownLabel
import state.StateHolder
import transport.TransportImpl
import transport.TransportRuntime
import logging.TagFormatter
import listeners.ValueListener

import android.content.Context
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import android.widget.TextView

import androidx.profileinstaller.ProfileInstallerInitializer

import com.inmobi.ads.InMobiBanner
import com.ironsource.environment.thread.IronSourceThreadManager
import com.ironsource.sdk.controller.v_2
import com.kidoz.sdk.api.general.utils.KidozAsyncTask
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.ads.UnityAdsImplementation
import com.unity3d.services.ads.gmascar.managers.BiddingBaseManager
import com.unity3d.services.ads.gmascar.models.BiddingSignals
import com.unity3d.services.ads.operation.show.ShowOperationState
import com.unity3d.services.store.core.api.Store

import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicMarkableReference

// Runnable whose work is chosen by type; what the two inputs hold depends on the case.
class MultiTaskRunnable(@JvmField val type: Int,
                        @JvmField val firstInput: Any?,
                        @JvmField val secondInput: Any?) : Runnable {

    /**
     * Each branch casts firstInput and secondInput itself, so an input of the wrong type fails
     * here with a ClassCastException rather than when the runnable is built.
     */
    override fun run() {
        when (type) {

            0 -> {
                // Posts the deferred task to the main looper after a random delay
                val receiver = firstInput as ProfileInstallerInitializer
                receiver.javaClass
                // Both handlers post to the main looper; from API 28 the handler comes from
                // AsyncHandlers.create instead of the plain Handler constructor.
                val handlerDeferredInit = if (Build.VERSION.SDK_INT >= 28) {
                    AsyncHandlers.create(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // nextInt(1000) yields 0 to 999, so the delay below falls between 5000 and 5999
                // ms; a draw of 250 posts the task after 5250 ms.
                val randomNumber = Random().nextInt(1000)
                val deferredInit: Runnable = ContextTask(secondInput as Context, 0)
                handlerDeferredInit.postDelayed(
                    deferredInit,
                    randomNumber + 5000L
                )
            }

            1 -> {
                // Opens the url, through a countdown when one is required
                val self = firstInput as AdPlayerView
                val config = self.config
                val urlString = secondInput as String?
                if ((if (config != null) {
                        val clickSettings = config.clickSettings
                        if (clickSettings != null) clickSettings.countdownEnabled else false
                    } else false) || self.forceCountdown
                ) {
                    val context: Context? = self.context
                    val loadUrl = UrlLoadTask(self, urlString)
                    // Any countdown already held by the view is cancelled before the new runner
                    // replaces it in countdownRunner, so the view tracks a single countdown.
                    self.countdownRunner?.cancel()
                    val runner = DelayedRunner(17, false)
                    self.countdownRunner = runner
                    runner.onFinished = loadUrl
                    runner.start(context)
                } else {
                    self.openUrl(urlString)
                }
            }

            2 -> {
                // Opens the browser, through a countdown when one is required
                val self = firstInput as AdPlayerView
                val context = secondInput as Context?
                val openBrowser = BrowserStartTask(context, 0)
                // Unlike the url branch, only forceCountdown is checked here; the click settings
                // in the config play no part.
                if (self.forceCountdown) {
                    val activityContext: Context? = self.context
                    self.countdownRunner?.cancel()
                    val runner = DelayedRunner(17, false)
                    self.countdownRunner = runner
                    runner.onFinished = openBrowser
                    runner.start(activityContext)
                } else {
                    openBrowser.invoke()
                }
            }

            3 -> {
                // Opens the browser for a video click, through a countdown when one is required
                val self = firstInput as VideoClickView
                val context = secondInput as Context?
                if (context == null) {
                    Log.d(
                        "SuperAwesome",
                        "Couldn't start browser in SAVideoClick: Context is null"
                    )
                } else if (self.forceCountdown) {
                    val openBrowser = BrowserLaunchTask(self, context)
                    // The click tracker hears of the countdown before the runner is created and
                    // started.
                    self.clickTracker?.onCountdownStart()
                    self.countdownRunner?.cancel()
                    val runner = DelayedRunner(17, false)
                    self.countdownRunner = runner
                    runner.onFinished = openBrowser
                    runner.start(context)
                } else {
                    VideoClickView.launchBrowser(context)
                }
            }

            4 -> {
                Store.a(firstInput as Int?, secondInput as String?)
            }

            5 -> {
                // Supplies the provider once and hands it to the waiting listener
                val self = firstInput as LazyProvider
                val result = secondInput as ListenableResult?
                if (self.delegate === LazyProvider.NOT_PROVIDED) {
                    var listener: ResultListener? = null
                    // The pending listener is read and cleared in the same lock that stores the
                    // delegate, so the listener is taken only once; it is then called outside the
                    // lock.
                    synchronized(self) {
                        listener = self.pendingListener
                        self.pendingListener = null
                        self.delegate = result
                    }
                    listener!!.onAvailable(result)
                } else {
                    throw IllegalStateException("provide() can be called only once.")
                }
            }

            6 -> {
                // Keeps the provider, or adds its value once values are available
                val self = firstInput as PendingQueue
                val result = secondInput as ListenableResult<Any>?
                synchronized(self) {
                    val values = self.values
                    if (values == null) {
                        self.pending.add(result)
                    } else {
                        values.add(result!!.get())
                    }
                }
            }

            7 -> {
                // Applies the thread priority and StrictMode policy, then runs the task
                val self = firstInput as ThreadPolicyHolder
                // The priority and the StrictMode policy apply to the thread running this task,
                // and they are set before the operation so it runs under them; a null policy
                // leaves the thread's current policy as it is.
                android.os.Process.setThreadPriority(self.threadPriority)
                val policy = self.threadPolicy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                val operation = secondInput as Runnable
                operation.run()
            }

            8 -> {
                // Runs the callable and completes the task with its result or exception
                val callable = firstInput as Callable<*>?
                val holder = secondInput as CallableResultHolder
                // Any Exception thrown by call() goes to the task source through setException
                // instead of propagating, so waiters on the source see the failure.
                try {
                    val result = callable!!.call()
                    (holder.taskSource as TaskCompletionSource2<Any?>).setResult(result)
                } catch (e: Exception) {
                    (holder.taskSource as TaskCompletionSource2<Any?>).setException(e)
                }
            }

            9 -> {
                (firstInput as FlagStore).setValue(secondInput as String?, false)
            }

            10 -> {
                // Stores the truncated user id and schedules an update when it changed
                val wrapper = firstInput as ConfigHolder
                val userId = secondInput as String?
                val state = wrapper.controller.metadata
                val result = StringTruncator.truncate(1024, userId)
                // The compare and the set share one lock on the reference, so two concurrent calls
                // with the same id schedule at most one update, and set also marks the reference
                // as changed.
                val ref = state.userIdRef as AtomicMarkableReference<Any?>
                var notify = false
                synchronized(ref) {
                    if (result == ref.reference as String?) {
                        notify = false
                    } else {
                        ref.set(result, true)
                        notify = true
                    }
                }
                // The update is submitted outside the lock; when the truncated id equals the
                // stored one, nothing is scheduled.
                if (notify) {
                    (state.worker as Dispatcher).worker.submit(Runner(state, 1))
                }
            }

            11 -> {
                // Forwards the list to the callback
                val self = firstInput as StateHolder
                val callbacks = self.callback as EventCallbacks
                val token = self.key as String?
                callbacks.onEvents(token, secondInput as List<*>?)
            }

            12 -> {
                // Passes the clock's current value to the listener
                val clock = firstInput as Clock
                val elapsed: Int = clock.read()
                val listener = secondInput as ValueListener
                listener.onValue(elapsed)
            }

            13 -> {
                IronSourceThreadManager.b(firstInput as Runnable?, secondInput as CountDownLatch?)
            }

            14 -> {
                v_2.i(firstInput as v_2?, secondInput as String?)
            }

            15 -> {
                v_2.r_2.a(firstInput as v_2.r_2?, secondInput as String?)
            }

            16 -> {
                KidozAsyncTask.c(firstInput as KidozAsyncTask?, secondInput)
            }

            17 -> {
                UnityAdsImplementation.a(
                    firstInput as IUnityAdsLoadListener?,
                    secondInput as String?
                )
            }

            18 -> {
                BiddingBaseManager.a(
                    firstInput as BiddingBaseManager?,
                    secondInput as BiddingSignals?
                )
            }

            19 -> {
                BiddingBaseManager.b(firstInput as BiddingBaseManager?, secondInput as String?)
            }

            20 -> {
                ShowOperationState.b(firstInput as ShowOperationState?, secondInput as String?)
            }

            21 -> {
                ShowOperationState.d(
                    firstInput as ShowOperationState?,
                    secondInput as UnityAds.UnityAdsShowCompletionState?
                )
            }

            22 -> {
                // Schedules a send at highest priority, then releases the latch
                val sender = firstInput as ForcedSender
                // A non-TransportImpl transport is only warned about, and only when WARN logging
                // is enabled for the formatted tag.
                try {
                    val transportRuntime = sender.transport
                    if (transportRuntime is TransportImpl) {
                        val jobInfo = transportRuntime.context.withPriority(Priority.HIGHEST)
                        TransportRuntime.instance().scheduler.schedule(jobInfo, 1)
                    } else {
                        val tag = TagFormatter.format("ForcedSender")
                        if (Log.isLoggable(tag, Log.WARN)) {
                            Log.w(tag, "Expected instance of `TransportImpl`, got `" + transportRuntime + "`.")
                        }
                    }
                } catch (e: Exception) {
                }
                // The latch is counted down after the try, so a thread waiting on it is released
                // whether or not scheduling succeeded.
                val latch = secondInput as CountDownLatch
                latch.countDown()
            }

            23 -> {
                // Applies a playback info update once all pending operations are acknowledged
                val self1 = firstInput as PlayerState
                val self2 = secondInput as PositionUpdate
                // Each update subtracts its own acknowledgements; with 3 pending, an update
                // carrying 2 leaves 1 and only records reasons, and the next update carrying 1
                // reaches 0 and is applied.
                self1.pendingAcks -= self2.operationAcks
                val pendingOperationAcks = self1.pendingAcks
                // Discontinuity and play-when-ready reasons are kept on the state, so a reason
                // recorded by an earlier update is still used when a later update brings the count
                // to zero.
                if (self2.hasDiscontinuity) {
                    self1.pendingDiscontinuityReason = self2.discontinuityReason
                    self1.hasPendingDiscontinuity = true
                }
                if (self2.hasPlayWhenReadyChange) {
                    self1.pendingPlayWhenReadyReason = self2.playWhenReadyReason
                }
                if (pendingOperationAcks == 0) {
                    val timeline = self2.playbackInfo.timeline
                    // A timeline that goes from non-empty to empty resets the masking window to -1
                    // and the masking position to 0.
                    if (!self1.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        self1.maskingWindowIndex = -1
                        self1.maskingPositionMs = 0L
                    }
                    if (!timeline.isEmpty()) {
                        val sourceHolders = self1.sourceHolders
                        val list = listOf(*(timeline as ArrayTimeline).timelines)
                        // The child timelines map one to one onto sourceHolders by index, so their
                        // counts must match before each holder is given its timeline.
                        Diagnostics.checkState(list.size == sourceHolders.size)
                        for (i in list.indices) {
                            (sourceHolders[i] as TrackGroupState).timeline =
                                list[i] as Timeline?
                        }
                    }
                    // This value is passed on unchanged unless a position discontinuity is found
                    // below.
                    var positionDiscontinuityWithReason: Long = -9223372036854775807L
                    var positionDiscontinuity = false
                    if (self1.hasPendingDiscontinuity) {
                        // A discontinuity counts only when the period changed or the requested
                        // position differs from the current position.
                        positionDiscontinuity = self2.playbackInfo.periodId != self1.playbackInfo.periodId
                                || self2.playbackInfo.requestedPositionUs != self1.playbackInfo.positionUs
                        if (positionDiscontinuity) {
                            // An empty timeline or an ad period uses the requested position as it
                            // is; otherwise getPeriod fills self1.period and its offset is added,
                            // so a request of 2,000,000 us with an offset of 500,000 us gives
                            // 2,500,000 us.
                            positionDiscontinuityWithReason = if (timeline.isEmpty() ||
                                self2.playbackInfo.periodId.isAd()
                            ) {
                                self2.playbackInfo.requestedPositionUs
                            } else {
                                val periodInfo = self2.playbackInfo
                                val mediaPeriodId = periodInfo.periodId
                                val periodPositionUs = periodInfo.requestedPositionUs
                                timeline.getPeriod(
                                    mediaPeriodId.periodUid,
                                    self1.period
                                )
                                periodPositionUs + self1.period.offsetUs
                            }
                        }
                    }
                    // The pending flag is cleared before updatePlaybackInfo, so a later update
                    // does not report the same discontinuity again.
                    self1.hasPendingDiscontinuity = false
                    self1.updatePlaybackInfo(
                        self2.playbackInfo, 1, self1.pendingPlayWhenReadyReason, positionDiscontinuity,
                        self1.pendingDiscontinuityReason, positionDiscontinuityWithReason, -1
                    )
                }
            }

            24 -> {
                // Delivers the message on this thread and marks it processed, unless it was
                // cancelled before this task ran
                val message = secondInput as PlayerMessage
                val self1 = firstInput as MessageTarget
                self1.javaClass
                try {
                    // Entering and leaving the message's monitor waits until no other thread holds
                    // that lock before the cancel check is read.
                    synchronized(message) { /* empty body */ }
                    // A cancelled message returns without being delivered or marked processed.
                    if (message.isCanceled) return
                    try {
                        message.target.handleMessage(message.type, message.payload)
                    } finally {
                        // The finally marks the message processed even when handleMessage throws.
                        message.markProcessed(true)
                    }
                } catch (e: PlayerException) {
                    Diagnostics.logError(
                        "ExoPlayerImplInternal",
                        "Unexpected error delivering message on external thread.",
                        e
                    )
                    throw RuntimeException(e)
                }
            }

            25 -> {
                // Reports the string event to the analytics dispatcher
                val rendererCallback = firstInput as RendererCallback
                val analyticsCollector =
                    rendererCallback.owner.player.analytics
                // The event time is read once, so the send and the invoker carry the same time.
                val eventTime = analyticsCollector.currentEventTime()
                analyticsCollector.send(
                    eventTime,
                    1012,
                    EventInvoker(
                        eventTime,
                        secondInput as String?,
                        13
                    )
                )
            }

            26 -> {
                releaseAudioTrack()
            }

            27 -> {
                // Acquires a session for the format while the host is active
                val loader = firstInput as SourceLoader
                val host = loader.host
                // The session is acquired only while the host has a nonzero activeCount and the
                // loader is not released; otherwise the loader is left untouched.
                if (host.activeCount != 0 && !loader.released) {
                    val handler = host.looper
                    val format = secondInput as TrackFormat?
                    loader.session =
                        host.acquire(handler, loader.eventListener, format, false)
                    // The loader is added to host.loaders only after its session has been set.
                    host.loaders.add(loader)
                }
            }

            28 -> {
                val self = firstInput as InMobiBanner?
                InMobiBanner.a(self, secondInput as VoidCallback?)
            }

            else -> {
                // Countdown tick: finishes at zero, otherwise updates the label and reschedules itself
                val remaining = firstInput as IntArray
                val runner = secondInput as DelayedRunner
                // Starting from 2, the first tick shows 1 and reposts, the second shows 0 and
                // reposts, and the third finds 0, runs onFinished and cancels the runner.
                if (remaining[0] <= 0) {
                    val callback = runner.onFinished as VoidCallback?
                    if (callback != null) {
                        callback.invoke()
                    }
                    runner.cancel()
                } else {
                    // The count is stored in a shared one-element array, so each reposted tick
                    // sees the value the previous tick left.
                    remaining[0] = remaining[0] - 1
                    val label = runner.label
                    if (label != null) {
                        val textView = (label as CountdownLabel).textView as TextView?
                        textView?.setText(label.getContext().getString(2131755163, remaining[0]))
                    }
                    // Without a tickTask or a handler the countdown stops at its current value and
                    // onFinished never runs.
                    if (runner.tickTask != null) {
                        val nextRunnable = runner.tickTask as MultiTaskRunnable
                        val handler = runner.handler as Handler?
                        handler?.postDelayed(nextRunnable, 1000)
                    }
                }
            }
        }
    }

    // Releases the track, signals the holder and shuts the shared executor down once it is no longer used
    private fun releaseAudioTrack() {
        // The track is flushed and released; the finally below signals the holder and releases the
        // shared executor even if flush or release throws.
        val audioTrack = firstInput as AudioTrack
        val resourceHolder = secondInput as ResourceHolder
        try {
            audioTrack.flush()
            audioTrack.release()
        } finally {
            resourceHolder.signal()
            // refCount is shared by every release under SharedExecutor.lock; going from 2 to 1
            // keeps the executor, while going from 1 to 0 shuts it down and clears the field.
            synchronized(SharedExecutor.lock) {
                SharedExecutor.refCount = SharedExecutor.refCount - 1
                if (SharedExecutor.refCount == 0) {
                    SharedExecutor.executor.shutdown()
                    SharedExecutor.executor = null
                }
            }
        }
    }

}
