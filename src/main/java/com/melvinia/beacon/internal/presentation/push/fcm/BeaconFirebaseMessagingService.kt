/*
 * Handles Firebase Cloud Messaging events for Beacon. onCreate prepares a notification processor,
 * wired to the coordinator's beaconState when available; onMessageReceived passes only Beacon
 * payloads to it, and onNewToken forwards each refreshed token to Beacon.
 */
package com.melvinia.beacon.internal.presentation.push.fcm

import app.beacon.session.BeaconCoordinator
import app.beacon.session.BeaconHolder
import app.text.util.Logger
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ui.BeaconPushNotificationsProcessor

internal class BeaconFirebaseMessagingService : FirebaseMessagingService() {

    private val logTag = "BeaconFCMService"

    private lateinit var processor: BeaconPushNotificationsProcessor

    override fun onCreate() {
        super.onCreate()
        // Any exception, including a delegate that is not a BeaconCoordinator, falls back to a
        // processor built without beaconState, so pushes are still handled.
        processor = try {
            val handle = BeaconHolder.getDelegate()
            if (handle !is BeaconCoordinator) {
                error("BeaconProvider must provide BeaconCoordinator instance")
            }
            // Runs before container() is read for the processor's beaconState.
            handle.initDependencies(applicationContext)
            BeaconPushNotificationsProcessor(handle.container().beaconState)
        } catch (_: Exception) {
            Logger.warn(logTag, "Could not initialize chat filtering for push notifications")
            BeaconPushNotificationsProcessor()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data

        // Non-Beacon messages are dropped silently.
        if (BeaconPushNotificationsProcessor.isBeaconNotification(data)) {
            Logger.info(logTag, "Push notification received")
            processor.process(applicationContext, data)
        }
    }

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Beacon.setFirebaseCloudMessagingToken(applicationContext, refreshedToken)
    }
}
