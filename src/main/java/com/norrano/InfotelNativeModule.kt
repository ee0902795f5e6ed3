/*
 * Bridges a React Native app to Android services for a tracking tag: most control methods build an
 * Intent carrying an action string and trimmed extras, hand it to InfotelTagService, and resolve
 * the promise with true as soon as the intent is sent, not when the service acts on it. A
 * broadcast receiver is registered lazily (in initialize, start and addListener) and turns the
 * service's status, HTTP log and fall broadcasts into JavaScript events. Voice recording and
 * playback each keep one live MediaRecorder or MediaPlayer in fields, and each new start tears
 * down the previous one. A biometric prompt gates reading of a stored session, and the promise is
 * settled once.
 */
package com.norrano

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Its fields are plain vars, read and written by the bridge methods and by the MediaPlayer and
 * BiometricPrompt callbacks.
 */
class InfotelNativeModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    /**
     * The same id is used to create the channel on Android O+ and to build the notification. On
     * O+, a notification posted to a channel that was never created is not shown.
     */
    private const val CHANNEL_CHAT = "infotel_chat"
    /**
     * Because the id is fixed, each chat notification replaces the previous one instead of
     * stacking.
     */
    private const val CHAT_NOTIFICATION_ID = 2201
  }

  /**
   * Guards both directions: registering the same receiver twice is avoided, and Android throws
   * IllegalArgumentException when a receiver that is not registered gets unregistered.
   */
  private var receiverRegistered = false

  /**
   * voiceRecorder and voiceRecordingPath are non-null together while a recording runs.
   * stopVoiceRecording refuses to act unless both are set.
   */
  private var voiceRecorder: MediaRecorder? = null
  private var voiceRecordingPath: String? = null
  /**
   * Wall-clock millis taken right after recorder.start(). It is the base for the durationMs that
   * stopVoiceRecording reports.
   */
  private var voiceRecordingStartedAt: Long = 0L
  /**
   * The listeners on a player clear this field only if it still points at that same player. This
   * keeps a newer player from being dropped when an older one completes.
   */
  private var voicePlayer: MediaPlayer? = null

  /**
   * JavaScript looks the module up under this name.
   */
  override fun getName(): String = "InfotelNative"

  /**
   * Registering here lets status broadcasts reach JavaScript even before any listener is added.
   */
  override fun initialize() {
    super.initialize()
    registerReceiverIfNeeded()
  }

  /**
   * The receiverRegistered guard makes this a no-op if the receiver was never registered.
   */
  override fun onCatalystInstanceDestroy() {
    unregisterReceiver()
    super.onCatalystInstanceDestroy()
  }

  @ReactMethod
  fun start(
    tagIdText: String,
    channel: Int,
    frequencyLabel: String,
    serverBaseUrl: String,
    telemetryPath: String,
    tokenHeader: String,
    authToken: String,
    gpsIntervalMs: Double,
    fallDetectionEnabled: Boolean,
    promise: Promise
  ) {
    // parseTagId throws NumberFormatException for empty, malformed or out-of-range text. That
    // exception becomes an invalid_tag rejection, so the service is never started with a bad id.
    val tagId = try {
      parseTagId(tagIdText)
    } catch (_error: NumberFormatException) {
      promise.reject("invalid_tag", "Tag ID non valido")
      return
    }

    if (!BleAdvertisePayloadFactory.isValidTagId(tagId)) {
      promise.reject("invalid_tag", "Tag ID fuori range")
      return
    }

    registerReceiverIfNeeded()

    val intent = Intent(reactContext, InfotelTagService::class.java).apply {
      action = "com.norrano.action.START_TAG"
      putExtra("tag_id", tagId)
      // Any channel other than 37, 38 or 39 is sent as 37.
      putExtra("channel", normalizeChannel(channel))
      // The service gets both the numeric mode from frequencyMode and the raw label the user
      // chose.
      putExtra("frequency", frequencyMode(frequencyLabel))
      putExtra("ble_frequency_label", frequencyLabel)
      putExtra("server_base_url", serverBaseUrl.trim())
      putExtra("token_header", tokenHeader.trim())
      putExtra("auth_token", authToken.trim())
      // JavaScript numbers arrive as Double. toLong truncates, and values under 100 ms are raised
      // to 100. For example, 50.9 becomes 50 and then 100, 1500.7 becomes 1500, and NaN becomes 0
      // and then 100.
      putExtra("gps_interval_ms", gpsIntervalMs.toLong().coerceAtLeast(100L))
      putExtra("fall_detection_enabled", fallDetectionEnabled)
    }

    // Uses the foreground variant because the service may not be running yet. Android requires a
    // service started this way to call startForeground shortly afterwards.
    ContextCompat.startForegroundService(reactContext, intent)
    promise.resolve(true)
  }

  @ReactMethod
  fun updateGpsInterval(gpsIntervalMs: Double, promise: Promise) {
    val intent = Intent(reactContext, InfotelTagService::class.java).apply {
      action = "com.norrano.action.UPDATE_GPS_INTERVAL"
      putExtra("gps_interval_ms", gpsIntervalMs.toLong().coerceAtLeast(100L))
    }

    // Uses plain startService, as do the other control calls below. It sends one action to
    // InfotelTagService, and the promise reports only that the intent was handed off.
    reactContext.startService(intent)
    promise.resolve(true)
  }

  @ReactMethod
  fun stop(promise: Promise) {
    val intent = Intent(reactContext, InfotelTagService::class.java).apply {
      action = "com.norrano.action.STOP_TAG"
    }

    reactContext.startService(intent)
    promise.resolve(true)
  }

  /**
   * The BLE and GPS start and stop calls send bare actions with no extras. The service decides
   * what each toggles.
   */
  @ReactMethod
  fun startBle(promise: Promise) {
    val intent = Intent(reactContext, InfotelTagService::class.java).apply {
      action = "com.norrano.action.START_BLE"
    }

    reactContext.startService(intent)
    promise.resolve(true)
  }

  @ReactMethod
  fun stopBle(promise: Promise) {
    val intent = Intent(reactContext, InfotelTagService::class.java).apply {
      action = "com.norrano.action.STOP_BLE"
    }

    reactContext.startService(intent)
    promise.resolve(true)
  }

  @ReactMethod
  fun startGps(promise: Promise) {
    val intent = Intent(reactContext, InfotelTagService::class.java).apply {
      action = "com.norrano.action.START_GPS"
    }

    reactContext.startService(intent)
    promise.resolve(true)
  }

  @ReactMethod
  fun stopGps(promise: Promise) {
    val intent = Intent(reactContext, InfotelTagService::class.java).apply {
      action = "com.norrano.action.STOP_GPS"
    }

    reactContext.startService(intent)
    promise.resolve(true)
  }

  @ReactMethod
  fun acknowledgeFallAlert(promise: Promise) {
    // Acknowledging and silencing a fall are separate actions. Neither carries an event id.
    val intent = Intent(reactContext, InfotelTagService::class.java).apply {
      action = "com.norrano.action.ACK_FALL"
    }

    reactContext.startService(intent)
    promise.resolve(true)
  }

  @ReactMethod
  fun silenceFallAlarm(promise: Promise) {
    val intent = Intent(reactContext, InfotelTagService::class.java).apply {
      action = "com.norrano.action.SILENCE_FALL"
    }

    reactContext.startService(intent)
    promise.resolve(true)
  }

  @ReactMethod
  fun startVoiceRecording(promise: Promise) {
    // The permission is checked before anything else, so a denied microphone leaves any existing
    // recording untouched.
    if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      promise.reject("mic_permission", "Permesso microfono non concesso")
      return
    }

    try {
      // Any earlier recording is stopped and its file deleted first, so a second start never
      // leaves an old recorder holding the microphone.
      stopVoiceRecordingInternal(keepFileIfAny = false)
      // Each recording gets a new cache file named from the current millis, such as
      // voice_1700000000000.m4a.
      val outputFile = File(reactContext.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
      // The Context constructor exists from API 31. Older versions need the deprecated no-arg
      // constructor.
      val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(reactContext)
      } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
      }
      // The fields are set before any step that can throw, so the catch below releases this
      // recorder and deletes its file.
      voiceRecorder = recorder
      voiceRecordingPath = outputFile.absolutePath
      // MediaRecorder needs this order: source, then format, then encoder and its parameters, then
      // the output file, prepare and start. Setting the encoder before the format throws
      // IllegalStateException.
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      // 64 kbit/s AAC at a 44.1 kHz sample rate, in an MPEG-4 container. This matches the
      // audio/mp4 mime that stopVoiceRecording reports.
      recorder.setAudioEncodingBitRate(64_000)
      recorder.setAudioSamplingRate(44_100)
      recorder.setOutputFile(outputFile.absolutePath)
      recorder.prepare()
      recorder.start()
      voiceRecordingStartedAt = System.currentTimeMillis()
      // The URI is returned while the file is still being written. It only holds playable audio
      // after stopVoiceRecording.
      promise.resolve("file://${outputFile.absolutePath}")
    } catch (error: Exception) {
      // Releases the recorder and deletes any partial file, because both fields were set before
      // the first call that could throw.
      stopVoiceRecordingInternal(keepFileIfAny = false)
      promise.reject("record_start", "Impossibile avviare la registrazione", error)
    }
  }

  @ReactMethod
  fun stopVoiceRecording(promise: Promise) {
    val recorder = voiceRecorder
    val path = voiceRecordingPath
    if (recorder == null || path == null) {
      promise.reject("record_stop", "Nessuna registrazione in corso")
      return
    }

    try {
      // Duration is measured before stop(), so teardown time is not counted. For example, a start
      // at 1000 and this call at 4250 give 3250 ms.
      val durationMs = System.currentTimeMillis() - voiceRecordingStartedAt
      try {
        recorder.stop()
      } catch (_error: Exception) {
        // MediaRecorder: stop() solleva RuntimeException se non sono stati registrati dati validi.
      }
      // release runs even when stop() threw. The fields are cleared directly instead of through
      // stopVoiceRecordingInternal, because that helper would delete the file being returned.
      recorder.release()
      voiceRecorder = null
      voiceRecordingPath = null
      // durationMs is sent as a Double because bridge maps have no long type.
      val result = Arguments.createMap().apply {
        putString("path", path)
        putString("uri", "file://$path")
        putDouble("durationMs", durationMs.toDouble())
        putString("mime", "audio/mp4")
      }
      promise.resolve(result)
    } catch (error: Exception) {
      // Whatever recorder and path are still held are discarded. Once the fields are cleared
      // above, there is nothing left to delete.
      stopVoiceRecordingInternal(keepFileIfAny = false)
      promise.reject("record_stop", "Impossibile fermare la registrazione", error)
    }
  }

  @ReactMethod
  fun cancelVoiceRecording(promise: Promise) {
    // Resolves true even when no recording is active. Any file in progress is deleted.
    stopVoiceRecordingInternal(keepFileIfAny = false)
    promise.resolve(true)
  }

  @ReactMethod
  fun playVoiceFile(path: String, promise: Promise) {
    try {
      stopVoicePlaybackInternal()
      val localPath = if (path.startsWith("file://")) path.substring(7) else path
      val player = MediaPlayer()
      // Set at once, so the catch below also releases a player whose setup throws.
      voicePlayer = player
      player.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      player.setDataSource(localPath)
      // A finished player releases itself. The identity check keeps a newer player in the field.
      player.setOnCompletionListener {
        try { it.release() } catch (_: Exception) {}
        if (voicePlayer === it) voicePlayer = null
      }
      // prepare is synchronous and blocks the calling thread until the file is ready. playVoiceUrl
      // uses the asynchronous form instead.
      player.prepare()
      player.start()
      promise.resolve(true)
    } catch (error: Exception) {
      stopVoicePlaybackInternal()
      promise.reject("play", "Impossibile riprodurre l'audio", error)
    }
  }

  @ReactMethod
  fun playVoiceUrl(url: String, authToken: String, promise: Promise) {
    try {
      stopVoicePlaybackInternal()
      val player = MediaPlayer()
      // Set at once, so the catch below also releases a player whose setup throws.
      voicePlayer = player
      player.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      // The token is normalised so the header never repeats the scheme. For example, "  bearer abc
      // " becomes "abc", which is sent as "Bearer abc". A blank token sends no Authorization
      // header.
      val cleanToken = authToken.trim().replace(Regex("^Bearer\\s+", RegexOption.IGNORE_CASE), "")
      val headers = HashMap<String, String>()
      if (cleanToken.isNotEmpty()) headers["Authorization"] = "Bearer $cleanToken"
      player.setDataSource(reactContext, Uri.parse(url), headers)
      // Playback starts only once asynchronous preparation ends. The promise below resolves before
      // that, so a later network failure is handled by the error listener and is not reported to
      // JavaScript.
      player.setOnPreparedListener { it.start() }
      player.setOnCompletionListener {
        try { it.release() } catch (_: Exception) {}
        if (voicePlayer === it) voicePlayer = null
      }
      // Returning true marks the error as handled. MediaPlayer then skips the completion callback,
      // so the player is released here and not twice.
      player.setOnErrorListener { mp, _, _ ->
        try { mp.release() } catch (_: Exception) {}
        if (voicePlayer === mp) voicePlayer = null
        true
      }
      player.prepareAsync()
      promise.resolve(true)
    } catch (error: Exception) {
      stopVoicePlaybackInternal()
      promise.reject("play_url", "Impossibile riprodurre l'audio remoto", error)
    }
  }

  @ReactMethod
  fun stopVoicePlayback(promise: Promise) {
    stopVoicePlaybackInternal()
    promise.resolve(true)
  }

  /**
   * stop and release sit in separate try blocks, so a stop that throws in an invalid player state
   * does not prevent release. The field is cleared in every case.
   */
  private fun stopVoicePlaybackInternal() {
    try {
      voicePlayer?.stop()
    } catch (_: Exception) {}
    try {
      voicePlayer?.release()
    } catch (_: Exception) {}
    voicePlayer = null
  }

  /**
   * With false, the file at voiceRecordingPath is deleted. Each call in this class passes false.
   */
  private fun stopVoiceRecordingInternal(keepFileIfAny: Boolean) {
    try {
      voiceRecorder?.stop()
    } catch (_: Exception) {}
    try {
      voiceRecorder?.release()
    } catch (_: Exception) {}
    voiceRecorder = null
    if (!keepFileIfAny) {
      val path = voiceRecordingPath
      if (path != null) {
        try { File(path).delete() } catch (_: Exception) {}
      }
    }
    // The path is cleared whether or not the file was kept or deleted.
    voiceRecordingPath = null
  }

  @ReactMethod
  fun showChatNotification(title: String, body: String, promise: Promise) {
    try {
      // A missing manager, or a missing notification permission on API 33+, resolves false instead
      // of rejecting. JavaScript can therefore tell "not shown" apart from an error.
      val manager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
      if (manager == null) {
        promise.resolve(false)
        return
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
          promise.resolve(false)
          return
        }
      }

      val channelName = "Chat piattaforma"
      // Creating a channel that already exists is allowed and updates its name and description.
      // Its importance cannot be raised after it has been created.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(
          CHANNEL_CHAT,
          channelName,
          NotificationManager.IMPORTANCE_HIGH
        ).apply {
          description = "Messaggi dalla piattaforma Inforef"
        }
        manager.createNotificationChannel(channel)
      }

      val launchIntent = reactContext.packageManager.getLaunchIntentForPackage(reactContext.packageName)
      // CLEAR_TOP together with SINGLE_TOP brings an existing app activity to the front instead of
      // stacking a new one.
      launchIntent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      val pendingIntent = if (launchIntent != null) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every chat
        // notification. FLAG_IMMUTABLE is required for apps that target API 31+.
        PendingIntent.getActivity(
          reactContext,
          0,
          launchIntent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      } else {
        null
      }

      // A blank title falls back to the channel name, and a blank body falls back to "Nuovo
      // messaggio".
      val safeTitle = title.trim().ifEmpty { channelName }
      val safeBody = body.trim().ifEmpty { "Nuovo messaggio" }
      val notification = NotificationCompat.Builder(reactContext, CHANNEL_CHAT)
        .setSmallIcon(android.R.drawable.ic_dialog_email)
        .setContentTitle(safeTitle)
        .setContentText(safeBody)
        .setStyle(NotificationCompat.BigTextStyle().bigText(safeBody))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .build()

      manager.notify(CHAT_NOTIFICATION_ID, notification)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("chat_notification", "Impossibile mostrare la notifica chat", error)
    }
  }

  @ReactMethod
  fun getLastKnownLocation(promise: Promise) {
    try {
      // Resolves null, not an error, when permission is missing, there is no location manager, or
      // no cached fix exists.
      if (!hasLocationPermission()) {
        promise.resolve(null)
        return
      }

      val locationManager = reactContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
      if (locationManager == null) {
        promise.resolve(null)
        return
      }

      // Only cached fixes are read, and no new location is requested. The GPS and network fixes
      // are compared by timestamp.
      val bestLocation = bestLocation(
        safeLastKnownLocation(locationManager, LocationManager.GPS_PROVIDER),
        safeLastKnownLocation(locationManager, LocationManager.NETWORK_PROVIDER)
      )

      if (bestLocation == null) {
        promise.resolve(null)
        return
      }

      val result = Arguments.createMap().apply {
        putDouble("lat", bestLocation.latitude)
        putDouble("lon", bestLocation.longitude)
        putDouble("accuracy", bestLocation.accuracy.toDouble())
        // time is epoch milliseconds, carried as a Double.
        putDouble("time", bestLocation.time.toDouble())
      }
      promise.resolve(result)
    } catch (error: Exception) {
      promise.reject("last_location", "Impossibile leggere l'ultimo GPS", error)
    }
  }

  @ReactMethod
  fun updateAuthToken(
    serverBaseUrl: String,
    telemetryPath: String,
    tokenHeader: String,
    authToken: String,
    promise: Promise
  ) {
    // Sends the trimmed base URL, header name and token to the running service under UPDATE_AUTH.
    val intent = Intent(reactContext, InfotelTagService::class.java).apply {
      action = "com.norrano.action.UPDATE_AUTH"
      putExtra("server_base_url", serverBaseUrl.trim())
      putExtra("token_header", tokenHeader.trim())
      putExtra("auth_token", authToken.trim())
    }

    reactContext.startService(intent)
    promise.resolve(true)
  }

  @ReactMethod
  fun flushTelemetry(
    serverBaseUrl: String,
    telemetryPath: String,
    tokenHeader: String,
    authToken: String,
    promise: Promise
  ) {
    // Carries the same three extras as UPDATE_AUTH, under its own action.
    val intent = Intent(reactContext, InfotelTagService::class.java).apply {
      action = "com.norrano.action.FLUSH_TELEMETRY"
      putExtra("server_base_url", serverBaseUrl.trim())
      putExtra("token_header", tokenHeader.trim())
      putExtra("auth_token", authToken.trim())
    }

    reactContext.startService(intent)
    promise.resolve(true)
  }

  @ReactMethod
  fun payloadHex(tagIdText: String, promise: Promise) {
    val tagId = try {
      parseTagId(tagIdText)
    } catch (_error: NumberFormatException) {
      promise.reject("invalid_tag", "Tag ID non valido")
      return
    }
    // Always builds the payload for channel 37. payloadHexForChannel builds it for other channels.
    val data = BleAdvertisePayloadFactory.createManufacturerData(tagId, 37)
    // Each byte becomes two lowercase hex digits separated by spaces. Masking with 0xff stops
    // negative bytes from sign-extending, so byte -1 prints as "ff", and bytes 10 and 255 give "0a
    // ff".
    val out = data.joinToString(" ") { "%02x".format(it.toInt() and 0xff) }
    promise.resolve(out)
  }

  @ReactMethod
  fun payloadHexForChannel(tagIdText: String, channel: Int, promise: Promise) {
    val tagId = try {
      parseTagId(tagIdText)
    } catch (_error: NumberFormatException) {
      promise.reject("invalid_tag", "Tag ID non valido")
      return
    }
    // The channel is normalised the same way as in start, so 40 produces the channel 37 payload.
    val data = BleAdvertisePayloadFactory.createManufacturerData(tagId, normalizeChannel(channel))
    val out = data.joinToString(" ") { "%02x".format(it.toInt() and 0xff) }
    promise.resolve(out)
  }

  @ReactMethod
  fun getOrCreateDeviceTagId(promise: Promise) {
    try {
      // Any exception from the store becomes a device_tag rejection.
      promise.resolve(DeviceIdentityStore.getOrCreateDeviceTagId(reactContext))
    } catch (error: Exception) {
      promise.reject("device_tag", "Impossibile generare Tag ID device", error)
    }
  }

  @ReactMethod
  fun getIdentityDeviceId(promise: Promise) {
    try {
      promise.resolve(IdentitySessionStore.deviceId(reactContext))
    } catch (error: Exception) {
      promise.reject("identity_device", "Impossibile leggere il Device ID", error)
    }
  }

  @ReactMethod
  fun saveIdentitySession(sessionJson: String, promise: Promise) {
    try {
      // The JSON string is passed to the store unchanged. Any exception the store raises becomes
      // an identity_save rejection.
      IdentitySessionStore.save(reactContext, sessionJson)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("identity_save", "Impossibile salvare la sessione identity", error)
    }
  }

  @ReactMethod
  fun loadIdentitySession(promise: Promise) {
    try {
      promise.resolve(IdentitySessionStore.load(reactContext))
    } catch (error: Exception) {
      promise.reject("identity_load", "Impossibile leggere la sessione identity", error)
    }
  }

  @ReactMethod
  fun copyToClipboard(text: String, promise: Promise) {
    try {
      // The hard cast throws if the service is missing. The catch turns that into a clipboard
      // rejection.
      val clipboard = reactContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      val clip = ClipData.newPlainText("Infotel debug", text)
      clipboard.setPrimaryClip(clip)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("clipboard", "Impossibile copiare negli appunti", error)
    }
  }

  @ReactMethod
  fun clearIdentitySession(promise: Promise) {
    try {
      IdentitySessionStore.clear(reactContext)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("identity_clear", "Impossibile cancellare la sessione identity", error)
    }
  }

  @ReactMethod
  fun biometricAvailability(promise: Promise) {
    // Never rejects. reason is empty when status is success, and otherwise holds the text from
    // biometricStatusMessage.
    val status = biometricStatus()
    promise.resolve(
      Arguments.createMap().apply {
        putBoolean("available", status == BiometricManager.BIOMETRIC_SUCCESS)
        putBoolean("hasSession", BiometricSessionStore.hasSession(reactContext))
        putString("reason", biometricStatusMessage(status))
      }
    )
  }

  @ReactMethod
  fun hasBiometricSession(promise: Promise) {
    promise.resolve(BiometricSessionStore.hasSession(reactContext))
  }

  @ReactMethod
  fun saveBiometricSession(username: String, authToken: String, deviceTagId: String, promise: Promise) {
    try {
      Log.d("BIOMETRIC", "saveBiometricSession called")
      // Resolves false instead of storing when biometrics cannot be used. Only the two log
      // messages are written, never the credentials.
      if (biometricStatus() != BiometricManager.BIOMETRIC_SUCCESS) {
        promise.resolve(false)
        return
      }
      BiometricSessionStore.save(reactContext, username.trim(), authToken.trim(), deviceTagId.trim())
      Log.d("BIOMETRIC", "saveBiometricSession success")
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("biometric_save", "Impossibile salvare il login biometrico", error)
    }
  }

  @ReactMethod
  fun clearBiometricSession(promise: Promise) {
    try {
      BiometricSessionStore.clear(reactContext)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("biometric_clear", "Impossibile cancellare il login biometrico", error)
    }
  }

  @ReactMethod
  fun authenticateWithBiometrics(promise: Promise) {
    // The checks run in order: hardware and enrolment, then a saved session, then a
    // FragmentActivity. Each failure rejects with its own code before any prompt is shown.
    val status = biometricStatus()
    if (status != BiometricManager.BIOMETRIC_SUCCESS) {
      promise.reject("biometric_unavailable", biometricStatusMessage(status))
      return
    }

    if (!BiometricSessionStore.hasSession(reactContext)) {
      promise.reject("biometric_empty", "Nessuna sessione salvata per accesso con impronta")
      return
    }

    // BiometricPrompt attaches to a FragmentActivity, so any other current activity, or none,
    // rejects.
    val activity = currentActivity as? FragmentActivity
    if (activity == null) {
      promise.reject("biometric_activity", "Schermata Android non pronta")
      return
    }

    // Settles the promise at most once, even if more than one terminal callback fires.
    val resolved = AtomicBoolean(false)
    val executor = ContextCompat.getMainExecutor(activity)
    val prompt = BiometricPrompt(
      activity,
      executor,
      object : BiometricPrompt.AuthenticationCallback() {
        // On success the stored session is loaded and returned. Authentication alone carries no
        // data.
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
          resolveOnce(resolved, promise)
        }

        // Covers cancel and the negative button as well as hardware errors. The platform's message
        // is passed to JavaScript.
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
          rejectOnce(resolved, promise, "biometric_error", errString.toString())
        }

        override fun onAuthenticationFailed() {
          // Android mostra il retry nel prompt; qui non rifiutiamo per non dare falsi errori finali.
        }
      }
    )

    // With only BIOMETRIC_WEAK allowed, build() throws unless negative button text is set.
    val promptInfo = BiometricPrompt.PromptInfo.Builder()
      .setTitle("Accesso con impronta")
      .setSubtitle("Sblocca Infotel-IOT")
      .setDescription("Usa l'impronta digitale registrata sul telefono")
      .setAllowedAuthenticators(biometricAuthenticators())
      .setNegativeButtonText("Annulla")
      .build()

    // BiometricPrompt must be shown on the main thread, while bridge methods run on the module's
    // thread.
    activity.runOnUiThread {
      prompt.authenticate(promptInfo)
    }
  }

  private fun resolveOnce(resolved: AtomicBoolean, promise: Promise) {
    // Only the first of resolveOnce or rejectOnce acts. Later calls return without touching the
    // promise.
    if (!resolved.compareAndSet(false, true)) return
    try {
      // A missing session becomes an exception, which is caught below and reported as
      // biometric_session.
      val session = BiometricSessionStore.load(reactContext) ?: throw IllegalStateException("Sessione biometrica non trovata")
      promise.resolve(
        Arguments.createMap().apply {
          putString("username", session.optString("username"))
          putString("token", session.optString("token"))
          putString("deviceTagId", session.optString("deviceTagId"))
        }
      )
    } catch (error: Exception) {
      promise.reject("biometric_session", "Impossibile leggere la sessione biometrica", error)
    }
  }

  private fun rejectOnce(resolved: AtomicBoolean, promise: Promise, code: String, message: String) {
    if (!resolved.compareAndSet(false, true)) return
    promise.reject(code, message)
  }

  @ReactMethod
  fun addListener(eventName: String) {
    registerReceiverIfNeeded()
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Il receiver resta registrato finché il modulo nativo è attivo.
  }

  /**
   * Dispatches on the action. FALL_DETECTED and HTTP_LOG return early, and every other action
   * falls through to the status payload. Since the filter admits three actions, that fall-through
   * is TAG_STATUS.
   */
  private val statusReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent == null) return

      if ("com.norrano.action.FALL_DETECTED" == intent.action) {
        val payload = Arguments.createMap().apply {
          // Missing string extras become empty strings, so JavaScript fields are never null.
          putString("tagId", intent.getStringExtra("tagId") ?: "")
          putString("ts", intent.getStringExtra("ts") ?: "")
          putDouble("magnitude", intent.getDoubleExtra("magnitude", 0.0))
          putString("eventId", intent.getStringExtra("eventId") ?: "")
        }
        reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("InfotelFallDetected", payload)
        return
      }

      if ("com.norrano.action.HTTP_LOG" == intent.action) {
        val payload = Arguments.createMap().apply {
          putString("category", intent.getStringExtra("category") ?: "EDGE")
          putString("timestamp", intent.getStringExtra("timestamp") ?: "")
          putString("method", intent.getStringExtra("method") ?: "POST")
          putString("url", intent.getStringExtra("url") ?: "")
          // statusCode and durationMs are added only when present, so JavaScript can tell a
          // missing value from 0.
          if (intent.hasExtra("statusCode")) putInt("statusCode", intent.getIntExtra("statusCode", 0))
          putString("responseBody", intent.getStringExtra("responseBody") ?: "")
          putString("error", intent.getStringExtra("error") ?: "")
          if (intent.hasExtra("durationMs")) putDouble("durationMs", intent.getLongExtra("durationMs", 0L).toDouble())
        }
        reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("InfotelHttpLog", payload)
        return
      }

      val payload = Arguments.createMap().apply {
        putString("statusText", intent.getStringExtra("status_text") ?: "")
        // mode defaults to INDOOR, and insideFloorplan is the only boolean that defaults to true.
        putString("mode", intent.getStringExtra("mode") ?: "INDOOR")
        putString("areaName", intent.getStringExtra("area_name") ?: "")
        // The long id becomes a Double. A 12-digit hex id is at most 2^48-1, below 2^53, so such
        // ids convert exactly.
        putDouble("tagId", intent.getLongExtra("tag_id", 0L).toDouble())
        putBoolean("inRedZone", intent.getBooleanExtra("in_red_zone", false))
        putBoolean("insideFloorplan", intent.getBooleanExtra("inside_floorplan", true))
        putBoolean("advertising", intent.getBooleanExtra("advertising", false))
        putBoolean("bleOnline", intent.getBooleanExtra("ble_online", false))
        putBoolean("gpsOnline", intent.getBooleanExtra("gps_online", false))
        // Position, region and coordinate keys are added only when the service sent them.
        if (intent.hasExtra("x")) putDouble("x", intent.getDoubleExtra("x", 0.0))
        if (intent.hasExtra("y")) putDouble("y", intent.getDoubleExtra("y", 0.0))
        if (intent.hasExtra("z")) putDouble("z", intent.getDoubleExtra("z", 0.0))
        if (intent.hasExtra("reg_id")) putInt("regId", intent.getIntExtra("reg_id", 0))
        if (intent.hasExtra("lat")) putDouble("lat", intent.getDoubleExtra("lat", 0.0))
        if (intent.hasExtra("lon")) putDouble("lon", intent.getDoubleExtra("lon", 0.0))
        // accuracy must be sent as a Float extra. Android returns the default for an extra stored
        // under another type.
        if (intent.hasExtra("accuracy")) putDouble("accuracy", intent.getFloatExtra("accuracy", 0f).toDouble())
        putBoolean("serverOnline", intent.getBooleanExtra("server_online", false))
        putInt("queueSize", intent.getIntExtra("queue_size", 0))
        putString("lastSend", intent.getStringExtra("last_send") ?: "")
        putString("lastError", intent.getStringExtra("last_error") ?: "")
      }

      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("InfotelStatus", payload)
    }
  }

  private fun registerReceiverIfNeeded() {
    if (receiverRegistered) return
    // The filter admits only these three actions, which are the ones statusReceiver handles.
    val filter = IntentFilter("com.norrano.action.TAG_STATUS")
    filter.addAction("com.norrano.action.HTTP_LOG")
    filter.addAction("com.norrano.action.FALL_DETECTED")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // On API 33+, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this
      // receiver.
      reactContext.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      reactContext.registerReceiver(statusReceiver, filter)
    }
    receiverRegistered = true
  }

  private fun unregisterReceiver() {
    if (!receiverRegistered) return
    reactContext.unregisterReceiver(statusReceiver)
    receiverRegistered = false
  }

  private fun hasLocationPermission(): Boolean {
    // Either fine or coarse permission is enough to read cached fixes.
    return ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
  }

  private fun safeLastKnownLocation(locationManager: LocationManager, provider: String): Location? {
    return try {
      // A disabled provider, or a thrown exception such as a SecurityException, gives null instead
      // of failing the whole lookup.
      if (locationManager.isProviderEnabled(provider)) {
        locationManager.getLastKnownLocation(provider)
      } else {
        null
      }
    } catch (_error: Exception) {
      null
    }
  }

  private fun bestLocation(a: Location?, b: Location?): Location? {
    // The newer fix wins, whatever its accuracy, and a tie keeps a, the GPS fix. For example, GPS
    // at 1000 and network at 2000 returns the network fix.
    if (a == null) return b
    if (b == null) return a
    return if (a.time >= b.time) a else b
  }

  private fun biometricStatus(): Int {
    // Checked with the same authenticator set the prompt uses, so availability and prompt agree.
    return BiometricManager.from(reactContext).canAuthenticate(biometricAuthenticators())
  }

  private fun biometricAuthenticators(): Int {
    return BiometricManager.Authenticators.BIOMETRIC_WEAK
  }

  private fun biometricStatusMessage(status: Int): String {
    return when (status) {
      // Success maps to an empty reason. Codes not listed here get the generic message.
      BiometricManager.BIOMETRIC_SUCCESS -> ""
      BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "Questo telefono non supporta l'impronta digitale"
      BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "Sensore impronta temporaneamente non disponibile"
      BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "Configura prima un'impronta digitale nelle impostazioni del telefono"
      else -> "Accesso con impronta non disponibile"
    }
  }

  // 0 = 1 Hz, 1 = 4 Hz, 2 = ogni altra etichetta
  private fun frequencyMode(label: String): Int {
    // Matching ignores case, so "4 Hz" gives 1, but surrounding spaces are not trimmed, so "1 hz "
    // gives 2.
    return when (label.lowercase()) {
      "1hz", "1 hz" -> 0
      "4hz", "4 hz" -> 1
      else -> 2
    }
  }

  private fun parseTagId(value: String): Long {
    // Accepts decimal text or a 0x-prefixed hex string after trimming. For example, " 42 " gives
    // 42 and "0x1A" gives 26, while "-5", "0x" and "0xG1" are rejected.
    val text = value.trim()
    if (text.isEmpty()) {
      throw NumberFormatException("Tag ID vuoto")
    }

    val parsed = if (text.startsWith("0x", ignoreCase = true)) {
      val hex = text.substring(2).uppercase()
      // At most 12 hex digits (48 bits) fit in a Long, so toLong(16) below cannot overflow.
      if (hex.isEmpty() || hex.length > 12 || !hex.matches(Regex("[0-9A-F]+"))) {
        throw NumberFormatException("Tag ID esadecimale non valido")
      }
      hex.toLong(16)
    } else {
      // Decimal text has no length limit. An overflowing value makes toLong throw
      // NumberFormatException, which callers handle like any other invalid id.
      if (!text.matches(Regex("[0-9]+"))) {
        throw NumberFormatException("Tag ID numerico non valido")
      }
      text.toLong(10)
    }

    // The range check comes last, so both the decimal and hex forms get the same bounds from
    // isValidTagId.
    if (!BleAdvertisePayloadFactory.isValidTagId(parsed)) {
      throw NumberFormatException("Tag ID fuori range")
    }
    return parsed
  }

  private fun normalizeChannel(channel: Int): Int {
    // 37, 38 and 39 are the BLE primary advertising channels, and any other value, such as 0,
    // becomes 37.
    return when (channel) {
      37, 38, 39 -> channel
      else -> 37
    }
  }
}
