/*
 * Keeps an alarm ringing as a foreground service for as long as a dose event is due. Each start
 * command first shows a generic notification. A single loop on the main thread then reloads a
 * snapshot every second and asks PersistentAlarm for the first due event. It refreshes the
 * notification with that event's actions and either keeps a looping sound going or silences it.
 * When nothing is due, the service stops itself. Failures and focus problems are written as
 * "ring_error" in the "alarms" preferences, and PersistentAlarm.running and sounding follow this
 * service's state.
 */
package care.ssgs.app

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RingingService : Service() {
    /**
     * The main dispatcher keeps the loop's reads and writes of player, focus and the flags below
     * on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val audio by lazy { getSystemService(AudioManager::class.java) }
    private val attrs: AudioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
    private var player: MediaPlayer? = null
    private var focus: AudioFocusRequest? = null
    /**
     * Playback needs both focused and prepared; whichever callback finds both true last starts the
     * player.
     */
    private var focused = false
    private var job: Job? = null
    /**
     * Earliest wall-clock time, in milliseconds, for the next focus request, so the one-second
     * loop does not re-request focus on every tick.
     */
    private var nextFocusTry = 0L
    private var prepared = false

    /**
     * With no arguments this gives only the generic ring_title notice. Given an event, the title
     * comes from the matching medication schedule, else the matching reminder, else ring_title.
     */
    private fun notice(snapshot: Snapshot? = null, e: DoseEvent? = null): Notification {
        val c = localized(this)
        val schedule = snapshot?.schedules?.firstOrNull { it.id == e?.scheduledDoseId }
        val medication = snapshot?.medications?.firstOrNull { it.id == schedule?.medicationId }
        val reminder = snapshot?.reminders?.firstOrNull { it.id == e?.scheduledDoseId }
        val patientId = medication?.patientId ?: reminder?.patientId
        val patient = snapshot?.patients?.firstOrNull { it.id == patientId }
        val t = if (medication != null) "${patient?.displayName} · ${medName(medication, c)} · ${formatQuantity(schedule!!.quantity)} ${display(c, medication.dosageUnit)}" else if (reminder != null) "${patient?.displayName} · ${display(c, reminder.title)}" else c.getString(R.string.ring_title)
        // When an event is given, a second line shows its scheduled time in the patient's
        // timezone, or in Asia/Bangkok if no patient or timezone is found.
        val text = c.getString(R.string.ring_until_action) + (e?.let { stamp(it.scheduledAt, patient?.timezone ?: "Asia/Bangkok") }?.let { "\n$it" }.orEmpty())
        val builder = NotificationCompat.Builder(this, "care_reminders").setSmallIcon(R.drawable.ic_care).setContentTitle(t).setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text)).setOngoing(true).setOnlyAlertOnce(true).setCategory(NotificationCompat.CATEGORY_ALARM).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE).setContentIntent(Engine.open(this))
        if (e != null) {
            // A medication event's confirm action opens a confirmation screen, while a reminder is
            // marked "done" directly; both kinds get a "skipped" action.
            builder.addAction(0, c.getString(if (medication != null) R.string.taken else R.string.done), if (medication != null) Engine.confirmOpen(this, e.id) else Engine.intent(this, e.id, "done"))
                .addAction(0, c.getString(R.string.ring_not_taken), Engine.intent(this, e.id, "skipped"))
        }
        return builder.build()
    }
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // The foreground notification goes up before any snapshot is read, using the generic
            // notice; the media playback type is passed only on API 29 and above.
            ServiceCompat.startForeground(this, PersistentAlarm.NOTICE, notice(), if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0)
        } catch (e: Exception) {
            failure(e)
            stopSelf()
            return START_NOT_STICKY
        }
        PersistentAlarm.running = true
        // A repeated start command while the loop runs only re-posts the foreground notice and
        // never launches a second loop.
        if (job?.isActive != true) {
            job = scope.launch {
                try {
                    while (isActive) {
                        val s = withContext(Dispatchers.IO) { this@RingingService.repo.snapshot() }
                        val current = PersistentAlarm.due(this@RingingService, s).firstOrNull()
                        // Stopping here leads to onDestroy, which releases the player and focus.
                        if (current == null) {
                            stopSelf()
                            return@launch
                        }
                        getSystemService(NotificationManager::class.java).notify(PersistentAlarm.NOTICE, notice(s, current))
                        // ensureSound runs on every tick but returns at once while a player exists
                        // or the retry time has not passed.
                        if (PersistentAlarm.soundAllowed(this@RingingService)) ensureSound()
                        else {
                            silence()
                            getSharedPreferences("alarms", MODE_PRIVATE).edit().putString("ring_error", "sound_disabled").apply()
                        }
                        // This is launched on scope rather than as a child of job, so cancelling
                        // job alone does not cancel a sync already in flight; scope.cancel in
                        // onDestroy does.
                        scope.launch(Dispatchers.IO) { ContactEmail.sync(this@RingingService, s) }
                        delay(1000)
                    }
                } catch (e: Exception) {
                    // Cancellation from onDestroy is not recorded as a failure.
                    if (e !is CancellationException) failure(e)
                    stopSelf()
                }
            }
        }
        return START_STICKY
    }
    private fun failure(e: Exception) {
        getSharedPreferences("alarms", MODE_PRIVATE).edit()
            .putString("ring_error", e.javaClass.simpleName).apply()
    }
    private fun ensureSound() {
        // For example, an attempt at time T sets the next try to T+15000; if focus is denied,
        // player stays null, so every tick before T+15000 returns here.
        if (player != null || System.currentTimeMillis() < nextFocusTry) return
        nextFocusTry = System.currentTimeMillis() + 15000
        try {
            focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener { change ->
                    focused = change == AudioManager.AUDIOFOCUS_GAIN
                    if (focused && prepared) {
                        player?.start()
                        PersistentAlarm.sounding = true
                        getSharedPreferences("alarms", MODE_PRIVATE).edit().remove("ring_error").apply()
                    } else if (change < 0) {
                        if (prepared) player?.pause()
                        PersistentAlarm.sounding = false
                        getSharedPreferences("alarms", MODE_PRIVATE).edit()
                            .putString("ring_error", "audio_focus_lost").apply()
                        if (change == AudioManager.AUDIOFOCUS_LOSS) {
                            silence()
                            nextFocusTry = System.currentTimeMillis() + 15000
                        }
                    }
                }.build()
            // On denial the request is abandoned and no player is created, so the next attempt
            // builds a fresh request.
            focused = audio.requestAudioFocus(focus!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            if (!focused) {
                getSharedPreferences("alarms", MODE_PRIVATE).edit()
                    .putString("ring_error", "audio_focus_denied").apply()
                focus?.let(audio::abandonAudioFocusRequest)
                focus = null
                return
            }
            player = MediaPlayer().apply {
                setAudioAttributes(attrs)
                setWakeMode(this@RingingService, PowerManager.PARTIAL_WAKE_LOCK)
                // use closes the asset descriptor once setDataSource has taken the data.
                resources.openRawResourceFd(R.raw.care_dingdong).use {
                    setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
                isLooping = true
                setOnPreparedListener {
                    prepared = true
                    // Without focus yet, the focus listener starts playback later when a full gain
                    // arrives.
                    if (focused) {
                        it.start()
                        PersistentAlarm.sounding = true
                        getSharedPreferences("alarms", MODE_PRIVATE).edit().remove("ring_error").apply()
                    }
                }
                setOnErrorListener { _, _, _ ->
                    getSharedPreferences("alarms", MODE_PRIVATE).edit()
                        .putString("ring_error", "playback_failed").apply()
                    silence()
                    // Returning true marks the error as handled, so the completion listener is not
                    // called.
                    true
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            // Any setup exception is recorded and the partial player and focus are torn down.
            failure(e)
            silence()
        }
    }
    /**
     * Can be called repeatedly: each step copes with a null player or focus, and release errors
     * are swallowed.
     */
    private fun silence() {
        PersistentAlarm.sounding = false
        prepared = false
        runCatching { player?.release() }
        player = null
        focus?.let(audio::abandonAudioFocusRequest)
        focus = null
        focused = false
    }
    override fun onDestroy() {
        // The loop is cancelled before silence so a running tick cannot start the sound again
        // afterwards.
        job?.cancel()
        scope.cancel()
        silence()
        PersistentAlarm.running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
