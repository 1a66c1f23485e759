package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.AudioPort
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.HapticPort
import evvirel.archerytimer.domain.ports.ScheduledSound
import evvirel.archerytimer.domain.session.Countdown
import evvirel.archerytimer.domain.session.Cue
import evvirel.archerytimer.domain.session.CuePlan
import evvirel.archerytimer.domain.session.ScheduledCue
import evvirel.archerytimer.domain.session.TimerEffect
import evvirel.archerytimer.domain.session.TimerEvent
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Executes the engine's [TimerEffect]s against the host ports and re-enters
 * the engine through [onEvent] via short-lived scheduling coroutines.
 *
 * The absolute [deadline] is re-evaluated from the clock on every
 * observation ([remaining]). The effects are interpreted in order;
 * volatile work (cue scheduling) is superseded by the next effect.
 */
class EffectInterpreter(
    private val clock: ClockPort,
    private val audio: AudioPort,
    private val haptics: HapticPort,
    private val scope: CoroutineScope
) {
    /** Re-enters the engine. */
    var onEvent: ((TimerEvent) -> Unit)? = null

    /** Called when a [TimerEffect.publishSnapshot] must reach the snapshot store. */
    var onPublish: (() -> Unit)? = null

    /** Gates tone playback; the interpreter has no settings dependency. */
    var soundsEnabled = true

    /** Gates spoken countdown phrases; tones keep playing independently. */
    var voiceEnabled = true

    /**
     * Mirrors the user's silence (Mute). While true the interpreter stays
     * deaf to async cue firings so a sound queued before the hush cannot land;
     * switching it on cancels any pre-scheduled audio.
     */
    var isSilenced = false
        set(value) {
            // Only the off-to-on transition cancels scheduled audio; turning Mute off never
            // restores it.
            val changed = value != field
            field = value
            if (value && changed) audio.cancelScheduled()
        }

    /** The armed absolute deadline, or null when no countdown is armed. */
    var deadline: ComparableTimeMark? = null
        private set

    private var deadlineTask: Job? = null
    private var cueTask: Job? = null
    private var holdTask: Job? = null

    /** The latest [TimerEffect.scheduleCues] batch: what [prepareForBackground] hands over. */
    private var pendingCues: List<ScheduledCue> = emptyList()

    /** True when scheduled-audio mode replaced the volatile cue task for this deadline. */
    private var engineOwnsAudio = false

    /** The time until the armed deadline; null without one; clamped at zero. */
    val remaining: Duration?
        get() {
            val deadline = this.deadline ?: return null
            val left = deadline - clock.now
            // Between the deadline passing and the deadline task firing, this reads zero rather
            // than negative.
            return if (left > Duration.ZERO) left else Duration.ZERO
        }

    /** Interpret effects front to back, superseding volatile work as they come. */
    fun run(effects: List<TimerEffect>) {
        // Order matters: an armDeadline must come before the scheduleCues it pairs with, since
        // scheduling needs the armed deadline.
        for (effect in effects) run(effect)
    }

    private fun run(effect: TimerEffect) {
        when (effect) {
            is TimerEffect.play -> if (soundsEnabled) audio.play(effect.sound)
            is TimerEffect.haptic -> haptics.fire(effect.kind)
            is TimerEffect.armDeadline -> arm(effect.after)
            is TimerEffect.scheduleCues -> schedule(effect.cues)
            TimerEffect.cancelTimers -> cancelTimers()
            is TimerEffect.holdZero -> holdZero(effect.duration)
            TimerEffect.publishSnapshot -> onPublish?.invoke()
        }
    }

    private fun arm(after: Duration) {
        deadlineTask?.cancel()
        // A re-arm without an explicit cancelTimers still supersedes the tail.
        cueTask?.cancel()
        val target = clock.now + after
        deadline = target
        deadlineTask = scope.launch {
            clock.sleep(target)
            // A task superseded by a re-arm, hold or cancelTimers must not deliver a stale event.
            if (!isActive) return@launch
            onEvent?.invoke(TimerEvent.deadlineReached)
        }
    }

    private fun schedule(cues: List<ScheduledCue>) {
        // Without an armed deadline the batch is dropped and pendingCues keeps its previous value.
        val deadline = this.deadline ?: return
        cueTask?.cancel()
        pendingCues = cues
        // While the platform owns audio, the new batch is handed over straight away.
        if (engineOwnsAudio) prescheduleAudio(cues, deadline)
        // Cues fire in list order; a cue listed after a later-firing one fires right after it, not
        // at its own time.
        cueTask = scope.launch {
            for (scheduled in cues) {
                // For example, with the deadline 120 s away and beforeDeadline 10 s, the cue fires
                // 110 s from now.
                val fireAt = deadline - scheduled.beforeDeadline
                // Cues already due fire without sleeping.
                if (fireAt > clock.now) clock.sleep(fireAt)
                if (!isActive) return@launch
                fire(scheduled.cue)
            }
        }
    }

    private fun fire(cue: Cue) {
        when (cue) {
            // The limit is an engine event, not a sound, so neither audio ownership nor Mute
            // suppresses it.
            Cue.limitEntry -> onEvent?.invoke(TimerEvent.limitReached)
            is Cue.countdown -> {
                // Background ownership: the platform already scheduled sounds the
                // engine prepared in advance; firing here would be the duplicate.
                // Mute fences the slept wake so a pre-hush sound never lands.
                if (engineOwnsAudio || !soundsEnabled || isSilenced) return
                val sound = CuePlan.sound(cue, voiceEnabled) ?: return
                audio.play(sound)
            }
        }
    }

    /**
     * Hand the pending cue sounds to the platform for background playback:
     * translate them into offsets from now (via [Countdown]) and pre-schedule
     * every not-yet-past sound within [prescheduleHorizon]; from then on the
     * volatile cue task stays silent. Each re-prepare replaces the previous batch.
     * No-op unless a countdown is armed and cues are pending.
     */
    fun prepareForBackground() {
        val deadline = this.deadline ?: return
        if (pendingCues.isEmpty()) return
        engineOwnsAudio = true
        prescheduleAudio(pendingCues, deadline)
    }

    /**
     * Hand audio back to foreground ownership: cancel the scheduled sounds
     * and let the volatile cue task play cues again.
     */
    fun returnedToForeground() {
        if (!engineOwnsAudio) return
        engineOwnsAudio = false
        audio.cancelScheduled()
    }

    private fun prescheduleAudio(cues: List<ScheduledCue>, deadline: ComparableTimeMark) {
        // Cancel first so each call replaces the previous batch, even when nothing new gets
        // scheduled.
        audio.cancelScheduled()
        if (!soundsEnabled || isSilenced) return
        val now = clock.now
        val scheduled = cues.mapNotNull { scheduled ->
            val sound = CuePlan.sound(scheduled.cue, voiceEnabled) ?: return@mapNotNull null
            // For example, with the deadline 40 s away, a 5 s cue has a delay of 35 s and is
            // skipped by the 30 s horizon, while a 15 s cue (delay 25 s) is handed over.
            val delay = Countdown.seconds((deadline - scheduled.beforeDeadline) - now)
            // A delay of zero or less is already due or past and is never pre-scheduled.
            if (delay > 0.0 && delay <= prescheduleHorizon) ScheduledSound(sound, delay) else null
        }
        if (scheduled.isEmpty()) return
        audio.preschedule(scheduled)
    }

    private fun holdZero(duration: Duration) {
        deadlineTask?.cancel()
        cueTask?.cancel()
        // During the zero hold no countdown is armed, so remaining reads null.
        deadline = null
        holdTask?.cancel()
        holdTask = scope.launch {
            val target = clock.now + duration
            clock.sleep(target)
            if (!isActive) return@launch
            onEvent?.invoke(TimerEvent.zeroHoldElapsed)
        }
    }

    private fun cancelTimers() {
        pendingCues = emptyList()
        // The next armed deadline starts with the volatile cue task playing sounds again.
        engineOwnsAudio = false
        deadlineTask?.cancel()
        cueTask?.cancel()
        holdTask?.cancel()
        deadlineTask = null
        cueTask = null
        holdTask = null
        deadline = null
        // Stops the platform playing cues of a countdown that no longer exists.
        audio.cancelScheduled()
    }

    private companion object {
        /**
         * Pre-scheduling horizon for background preparation: only cue sounds whose
         * fire offset lies within this many seconds of `now` are handed to
         * [AudioPort.preschedule].
         */
        const val prescheduleHorizon = 30.0
    }
}
