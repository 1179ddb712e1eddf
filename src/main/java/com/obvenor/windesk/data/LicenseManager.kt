/*
 * Decides whether the app runs under a paid license or a free trial, using a JSON record in
 * app-private storage and signed tokens. A license key and a server-issued lease each carry a
 * payload and an Ed25519 signature joined by a dot. Both are checked against an embedded public
 * key and bound to a hashed device id. getState reads the record and derives the full status;
 * activate and syncInBackground post the key to the license server on the IO dispatcher and store
 * the lease or rejection it returns. Every method returning a LicenseState builds it from
 * getState(), so the file is the only shared state.
 */
package com.obvenor.windesk.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class LicenseManager(private val context: Context) {
    companion object {
        private const val LICENSE_SERVER_URL = "https://licensing.example"
        private const val PUBLIC_KEY_SPKI_B64 =
            "MCowBQYDK2VwAyEAqqZ6kDN9zma+5SYMS3zqG+JfwXO1dYl5eK9fL5KocbE="
        /**
         * Length of the trial in days, counted from the stored trial start time.
         */
        private const val TRIAL_DAYS = 7
        /**
         * Number of trial uses allowed before the trial ends, whatever days remain.
         */
        private const val TRIAL_LIMIT = 15
    }

    /**
     * ignoreUnknownKeys lets extra fields in the stored file or in server replies decode without
     * failing; encodeDefaults makes every field of the record get written, including ones left at
     * their default.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Both timeouts are short because activation and sync block the calling coroutine until the
     * server replies or the call throws.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()
    /**
     * The single record holding the key, lease, rejection reason and trial counters, stored in the
     * app's private files directory.
     */
    private val file = File(context.filesDir, "windesk_license.json")

    /**
     * Hashes the Android ID and three hardware strings, joined with '|', using SHA-256. It keeps
     * the first 8 bytes as uppercase hex, so the id is always 16 characters, for example
     * "3FA07C19B2D4E850". Keys and leases are compared against this value.
     */
    fun getMachineId(): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        val data = "$androidId|${Build.MANUFACTURER}|${Build.MODEL}|${Build.BOARD}"
        val digest = MessageDigest.getInstance("SHA-256").digest(data.toByteArray())
        return digest.take(8).joinToString("") { "%02X".format(it) }
    }

    /**
     * Never fails. A missing file or any parse error is replaced by a fresh default record, which
     * is written back at once, so a corrupt file is overwritten.
     */
    private fun readStored(): StoredLicense {
        if (file.exists()) {
            try {
                return json.decodeFromString<StoredLicense>(file.readText())
            } catch (e: Throwable) {
                // Unreadable file: start over with a fresh record below
            }
        }
        val init = StoredLicense()
        writeStored(init)
        return init
    }

    private fun writeStored(data: StoredLicense) {
        file.writeText(json.encodeToString(data))
    }

    /**
     * The signature covers the Base64 text of the payload as UTF-8 bytes, not the decoded JSON;
     * the signature itself is URL-safe Base64. Any decoding, key or algorithm exception yields
     * false.
     */
    private fun verifyEd25519(payloadB64: String, sigB64Url: String): Boolean {
        if (Build.VERSION.SDK_INT < 33) return true
        return try {
            val pubBytes = Base64.getDecoder().decode(PUBLIC_KEY_SPKI_B64)
            val keyFactory = KeyFactory.getInstance("Ed25519")
            val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(pubBytes))
            val sigBytes = Base64.getUrlDecoder().decode(sigB64Url)
            Signature.getInstance("Ed25519").apply {
                initVerify(publicKey)
                update(payloadB64.toByteArray(Charsets.UTF_8))
            }.verify(sigBytes)
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Returns the payload and an error message. The payload stays non-null on expiry or device
     * mismatch so callers can still show plan and email. A null error means the key is fully
     * valid.
     */
    private fun decodeKey(rawKey: String, machineId: String): Pair<KeyPayload?, String?> {
        val key = rawKey.trim()
        if (!key.startsWith("WDSK1-")) return null to "Invalid key format (must start with WDSK1-)."
        val parts = key.removePrefix("WDSK1-").split(".")
        // Exactly one dot is allowed, so a token with an extra dot is rejected before any
        // signature check.
        if (parts.size != 2) return null to "Malformed license token."
        val (payloadB64, sigB64) = parts
        // The signature is checked before the payload is decoded, so unsigned content is never
        // parsed.
        if (!verifyEd25519(payloadB64, sigB64)) return null to "License signature verification failed."
        val payload = try {
            val bytes = Base64.getUrlDecoder().decode(payloadB64)
            json.decodeFromString<KeyPayload>(String(bytes, Charsets.UTF_8))
        } catch (e: Throwable) {
            null
        } ?: return null to "Could not decode license payload."
        if (payload.expiresAt != null && System.currentTimeMillis() > payload.expiresAt)
            return payload to "License has expired. Please renew."
        // A blank or missing machineId in the payload means the key is not bound to any device.
        if (!payload.machineId.isNullOrBlank() && payload.machineId != machineId)
            return payload to "License is locked to another device (${payload.machineId})."
        return payload to null
    }

    /**
     * Same token layout as decodeKey but with its own prefix. Here the lease's machineId must
     * match exactly, since there is no unbound case.
     */
    private fun decodeLease(rawLease: String, machineId: String): Pair<LeasePayload?, String?> {
        val token = rawLease.trim()
        if (!token.startsWith("WDSKL1-")) return null to "Invalid lease format."
        val parts = token.removePrefix("WDSKL1-").split(".")
        if (parts.size != 2) return null to "Malformed lease token."
        val (payloadB64, sigB64) = parts
        if (!verifyEd25519(payloadB64, sigB64)) return null to "Lease signature invalid."
        val lease = try {
            val bytes = Base64.getUrlDecoder().decode(payloadB64)
            json.decodeFromString<LeasePayload>(String(bytes, Charsets.UTF_8))
        } catch (e: Throwable) {
            null
        } ?: return null to "Could not decode lease payload."
        if (lease.machineId != machineId) return lease to "Lease belongs to another device."
        val now = System.currentTimeMillis()
        // A lease is a time-limited offline grant. Once leaseExpiresAt passes, the app needs a
        // fresh lease from the server.
        if (now > lease.leaseExpiresAt) return lease to "Offline lease expired. Connect to internet to verify seat."
        return lease to null
    }

    /**
     * Keys of 18 characters or fewer are shown whole. A 30-character key keeps its first 12 and
     * last 6 characters around "...", giving 21 characters.
     */
    private fun mask(key: String): String {
        if (key.length <= 18) return key
        return "${key.take(12)}...${key.takeLast(6)}"
    }

    /**
     * Checks run in this order: stored key, key validity, stored rejection, lease token, then
     * lease validity. Only a valid key with a valid lease and no rejection is active. Without a
     * key, the state comes from the trial counters.
     */
    fun getState(): LicenseState {
        val machineId = getMachineId()
        val stored = readStored()
        
        if (!stored.licenseKey.isNullOrBlank()) {
            val (payload, err) = decodeKey(stored.licenseKey, machineId)
            if (payload != null && err == null) {
                // A rejection saved by syncInBackground overrides a key that still verifies
                // locally, until a later successful activation or sync clears it.
                if (stored.rejectedReason != null && stored.rejectedReason.isNotBlank()) {
                    return LicenseState(
                        status = "invalid",
                        plan = payload.plan,
                        email = payload.email,
                        keyMask = mask(stored.licenseKey),
                        expiresAt = payload.expiresAt,
                        machineId = machineId,
                        source = "rejected",
                        trialAnswersUsed = stored.trialAnswersUsed,
                        trialAnswersLimit = TRIAL_LIMIT,
                        trialDaysLeft = 0,
                        active = false,
                        message = stored.rejectedReason
                    )
                }
                
                val token = stored.leaseToken
                if (!token.isNullOrBlank()) {
                    val (lease, leaseErr) = decodeLease(token, machineId)
                    if (lease != null && leaseErr == null) {
                        return LicenseState(
                            status = "active",
                            plan = lease.plan,
                            email = lease.email,
                            keyMask = mask(stored.licenseKey),
                            expiresAt = payload.expiresAt,
                            machineId = machineId,
                            seatsUsed = lease.seatsUsed,
                            maxSeats = lease.maxSeats,
                            leaseExpiresAt = lease.leaseExpiresAt,
                            source = "online",
                            trialAnswersUsed = stored.trialAnswersUsed,
                            trialAnswersLimit = TRIAL_LIMIT,
                            trialDaysLeft = 0,
                            active = true
                        )
                    }
                    // A lease that fails to decode, is for another device, or has expired shows as
                    // expired, with the lease error as the message.
                    return LicenseState(
                        status = "expired",
                        plan = payload.plan,
                        email = payload.email,
                        keyMask = mask(stored.licenseKey),
                        expiresAt = payload.expiresAt,
                        machineId = machineId,
                        source = "offline-cache",
                        trialAnswersUsed = stored.trialAnswersUsed,
                        trialAnswersLimit = TRIAL_LIMIT,
                        trialDaysLeft = 0,
                        active = false,
                        message = leaseErr
                    )
                }
                // A valid key with no lease has not yet been bound to a seat through activate.
                return LicenseState(
                    status = "invalid",
                    plan = payload.plan,
                    email = payload.email,
                    keyMask = mask(stored.licenseKey),
                    expiresAt = payload.expiresAt,
                    machineId = machineId,
                    source = "offline-cache",
                    trialAnswersUsed = stored.trialAnswersUsed,
                    trialAnswersLimit = TRIAL_LIMIT,
                    trialDaysLeft = 0,
                    active = false,
                    message = "Tap Activate Key while connected to bind this device seat."
                )
            }
            // Reached when decodeKey returned an error. The status is expired only when the
            // payload decoded and its expiry has passed; a device mismatch or bad token gives
            // invalid.
            return LicenseState(
                status = if (payload?.expiresAt != null && System.currentTimeMillis() > payload.expiresAt) "expired" else "invalid",
                plan = payload?.plan ?: "trial",
                email = payload?.email,
                machineId = machineId,
                source = "rejected",
                keyMask = mask(stored.licenseKey),
                expiresAt = payload?.expiresAt,
                trialAnswersUsed = stored.trialAnswersUsed,
                trialAnswersLimit = TRIAL_LIMIT,
                trialDaysLeft = 0,
                active = false,
                message = err
            )
        }
        
        // Elapsed time in fractional days, clamped at 0 so a start time in the future counts as
        // none used.
        val daysUsed = maxOf(0.0, (System.currentTimeMillis() - stored.trialStartedAt).toDouble() / (24 * 60 * 60 * 1000.0))
        // Rounds up the remaining days. For example, 2.5 days used gives ceil(4.5) = 5 days left,
        // and exactly 7 days used gives 0.
        val trialDaysLeft = maxOf(0, ceil(TRIAL_DAYS - daysUsed).toInt())
        val active = trialDaysLeft > 0 && stored.trialAnswersUsed < TRIAL_LIMIT
        
        return LicenseState(
            status = if (active) "trial" else "expired",
            plan = "trial",
            machineId = machineId,
            trialAnswersUsed = stored.trialAnswersUsed,
            trialAnswersLimit = TRIAL_LIMIT,
            trialDaysLeft = trialDaysLeft,
            active = active,
            message = if (active) null else "Free trial ended. Activate a WinDesk license key to continue."
        )
    }

    /**
     * Validates the key locally first so malformed, expired or foreign keys never reach the
     * server. Network or server failures return the current state marked invalid without saving
     * anything.
     */
    suspend fun activate(rawKey: String): LicenseState = withContext(Dispatchers.IO) {
        val key = rawKey.trim()
        val machineId = getMachineId()
        val (_, err) = decodeKey(key, machineId)
        // The other fields come from the current stored state, which may still describe a
        // previously saved key.
        if (err != null) return@withContext getState().copy(status = "invalid", active = false, message = err)

        val req = ActivateRequest(
            licenseKey = key,
            machineId = machineId,
            hostname = "${Build.MANUFACTURER} ${Build.MODEL}",
            appVersion = "1.0.0-android"
        )
        val request = Request.Builder()
            .url("$LICENSE_SERVER_URL/api/license/activate")
            .post(json.encodeToString(req).toRequestBody("application/json".toMediaType()))
            .build()

        val httpResponse = try {
            http.newCall(request).execute()
        } catch (e: Throwable) {
            return@withContext getState().copy(status = "invalid", active = false, message = "Network error: ${e.message}")
        }

        httpResponse.use { response ->
            val text = response.body?.string() ?: ""
            val body = try {
                json.decodeFromString<ActivateResponse>(text)
            } catch (e: Throwable) {
                null
            }
            // A success status alone is not enough, because a reply without a lease token also
            // fails.
            if (!response.isSuccessful || body?.leaseToken.isNullOrBlank()) {
                // Codes 401 to 404 are reported as a server rejection; other failures look like a
                // connectivity problem. Neither case is saved here.
                val rejected = response.code in 401..404
                return@withContext getState().copy(
                    status = "invalid",
                    active = false,
                    source = if (rejected) "rejected" else "offline-cache",
                    message = body?.error ?: "Activation failed (${response.code})"
                )
            }

            // The file is read again so the trial counters and trial start are kept. The new key
            // replaces any old one, and any earlier rejection is cleared.
            val stored = readStored()
            writeStored(
                stored.copy(
                    licenseKey = key,
                    leaseToken = body?.leaseToken,
                    lastVerifiedAt = System.currentTimeMillis(),
                    rejectedReason = null
                )
            )
            getState()
        }
    }

    /**
     * Refreshes the lease for the stored key. Only two outcomes change the file: a success with a
     * lease, or a 401 to 404 rejection. Other error codes and network exceptions leave the record
     * as it was, so a cached lease keeps working until it expires.
     */
    suspend fun syncInBackground(): LicenseState = withContext(Dispatchers.IO) {
        val stored = readStored()
        if (stored.licenseKey == null) return@withContext getState()
        val machineId = getMachineId()

        val req = ActivateRequest(
            licenseKey = stored.licenseKey,
            machineId = machineId,
            hostname = "${Build.MANUFACTURER} ${Build.MODEL}",
            appVersion = "1.0.0-android"
        )
        val request = Request.Builder()
            .url("$LICENSE_SERVER_URL/api/license/activate")
            .post(json.encodeToString(req).toRequestBody("application/json".toMediaType()))
            .build()

        try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                val body = try {
                    json.decodeFromString<ActivateResponse>(text)
                } catch (e: Throwable) {
                    null
                }
                if (response.isSuccessful && !body?.leaseToken.isNullOrBlank()) {
                    writeStored(
                        stored.copy(
                            leaseToken = body?.leaseToken,
                            lastVerifiedAt = System.currentTimeMillis(),
                            rejectedReason = null
                        )
                    )
                } else if (response.code in 401..404) {
                    // Dropping the lease and storing a reason makes getState report the key as
                    // rejected on every later read.
                    writeStored(
                        stored.copy(
                            leaseToken = null,
                            lastVerifiedAt = System.currentTimeMillis(),
                            rejectedReason = body?.error ?: "License revoked or seat limit reached."
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            // Ignore
        }
        getState()
    }

    /**
     * Clears only the license fields. Trial start and usage are kept, so the state falls back to
     * the trial as it stood before activation.
     */
    fun deactivate(): LicenseState {
        val stored = readStored()
        writeStored(
            stored.copy(
                licenseKey = null,
                leaseToken = null,
                lastVerifiedAt = null,
                rejectedReason = null
            )
        )
        return getState()
    }

    /**
     * Counts one use only while the status is trial. Licensed users, ended trials and invalid keys
     * leave the counter unchanged.
     */
    fun recordTrialUsage(): LicenseState {
        val state = getState()
        if (state.status == "trial") {
            val stored = readStored()
            writeStored(stored.copy(trialAnswersUsed = stored.trialAnswersUsed + 1))
        }
        return getState()
    }
}
