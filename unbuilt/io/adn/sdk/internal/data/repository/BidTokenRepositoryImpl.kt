/*
 * Builds a bid token for one ad placement. It advances a global counter and a per-placement
 * counter, then fills one JSON object from app, device, publisher-signal, privacy and advertising
 * sources. The object is logged and handed to the data converter, which turns it into a Base64
 * protobuf string. Privacy flags, limit-ad-tracking status and app set scope are always added.
 * Session statistics, system probes and advertising IDs are added only when the privacy source
 * allows data use. Conversion errors are reported as a diagnostic, but they never stop the token
 * from being returned.
 */
package io.adn.sdk.internal.data.repository

import adn.analytics.AdnDataConverter
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.common.utils.now
import io.adn.sdk.internal.common.utils.toInt
import io.adn.sdk.internal.common.utils.utcNow
import io.adn.sdk.internal.common.utils.mergeWith
import io.adn.sdk.internal.common.utils.putIfNotNull
import io.adn.sdk.internal.data.api.local.AdvertisingIdsDataSource
import io.adn.sdk.internal.data.api.local.AppInfoDataSource
import io.adn.sdk.internal.data.api.local.PrivacyDataSource
import io.adn.sdk.internal.data.api.local.PublisherSignalsDataSource
import io.adn.sdk.internal.data.api.local.SystemInfoDataSource
import io.adn.sdk.internal.data.service.NetworkStatusService
import io.adn.sdk.internal.di.modules.getSdkConfigsDataSource
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder
import io.adn.sdk.internal.domain.model.privacy.authorizationStatus
import io.adn.sdk.internal.domain.repository.BidTokenRepository
import io.adn.sdk.internal.domain.repository.SdkSessionRepository
import io.adn.sdk.publisher.AdnAdPlacement
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

internal class BidTokenRepositoryImpl(
    private val advertisingIdsDataSource: AdvertisingIdsDataSource,
    private val systemInfoDataSource: SystemInfoDataSource,
    private val appInfoDataSource: AppInfoDataSource,
    private val publisherSignalsDataSource: PublisherSignalsDataSource,
    private val privacyDataSource: PrivacyDataSource,
    private val networkStatusService: NetworkStatusService,
    private val sdkSessionRepository: SdkSessionRepository,
    private val dataConverter: AdnDataConverter,
    private val diagnosticReporter: DiagnosticReporter,
) : BidTokenRepository {

    /**
     * Counts every token this instance builds. incrementAndGet returns the new value, so the first
     * token gets index 1.
     */
    private val tokenIndex = AtomicInteger(0)
    /**
     * Each placement counter moves only for its own placement. For example, after INTERSTITIAL,
     * REWARDED, INTERSTITIAL, the third token has global_token_index 3 and token_index 2.
     */
    private val interstitialTokenIndex = AtomicInteger(0)
    private val rewardedTokenIndex = AtomicInteger(0)
    private val nativeTokenIndex = AtomicInteger(0)

    /**
     * Both indexes are taken before the JSON is built, so a call that throws later has still used
     * up its numbers.
     */
    override suspend fun buildBidToken(placement: AdnAdPlacement): String {
        val globalTokenIndex = getGlobalTokenIndex()
        val placementTokenIndex = getPlacementTokenIndex(placement)
        val tokenJson = createTokenJSONObject(globalTokenIndex, placementTokenIndex)

        // Logs the JSON before conversion, including any consent-gated fields it holds.
        Logger.internal(TAG, "Bid Token: $tokenJson")
        return serializeToProtobufBase64(tokenJson)
    }

    private fun getGlobalTokenIndex(): Int = tokenIndex.incrementAndGet()

    /**
     * The when expression has no else branch, so a new AdnAdPlacement value needs its own counter
     * here before this compiles.
     */
    private fun getPlacementTokenIndex(placement: AdnAdPlacement): Int = when (placement) {
        AdnAdPlacement.INTERSTITIAL -> interstitialTokenIndex.incrementAndGet()
        AdnAdPlacement.REWARDED -> rewardedTokenIndex.incrementAndGet()
        AdnAdPlacement.NATIVE -> nativeTokenIndex.incrementAndGet()
    }

    /**
     * Base data is merged with publisher signals first. Privacy, tracking and app set scope fields
     * are then written onto the result, and consent-gated data comes last.
     */
    private suspend fun createTokenJSONObject(
        globalIndex: Int,
        placementIndex: Int,
    ): JSONObject = buildBaseData(globalIndex, placementIndex)
        .mergeWith(collectPublisherSignals())
        .let { jsonObject ->
            addPrivacyInfo(jsonObject)
            addLimitAdTrackingFlag(jsonObject)
            addAppSetIdScope(jsonObject)

            // The if/else is the lambda's result. Both branches yield the same jsonObject, because
            // addConsentBasedData returns its receiver.
            if (privacyDataSource.canUseData()) {
                addConsentBasedData(jsonObject)
            } else {
                jsonObject
            }
        }

    /**
     * Booleans such as test mode are stored as integers through toInt. The SDK version is a fixed
     * string literal, not read from any source.
     */
    private fun buildBaseData(globalIndex: Int, placementIndex: Int): JSONObject = JSONObject()
        .also {
            it.put("global_token_index", globalIndex)
            it.put("token_index", placementIndex)
            it.put("utc_date", utcNow())
            it.put("local_date", now())
            it.put("sdk_version", "4.26.0")
            it.put("app_version", appInfoDataSource.appVersion)
            it.put("test_mode", getSdkConfigsDataSource().isTestMode.toInt())
            it.put("orientation", systemInfoDataSource.orientation())
            it.put("device_model", systemInfoDataSource.model)
            it.put("device_manufacturer", systemInfoDataSource.manufacturer)
        }

    // Any failure while reading publisher signals yields an empty object
    private fun collectPublisherSignals() = runCatching {
        // A null signals string gives an empty object. Map entries are then put on top, so a map
        // key equal to a key in the string replaces that value. If the string fails to parse, the
        // map entries are lost as well, because the whole block falls back to an empty object.
        parsePublisherSignalsJson(publisherSignalsDataSource.signalsJson)
            .apply { addPublisherSignalsMap(publisherSignalsDataSource.signalsMap()) }
    }.getOrElse { JSONObject() }

    private fun parsePublisherSignalsJson(publisherSignalsJson: String?): JSONObject =
        if (publisherSignalsJson != null) JSONObject(publisherSignalsJson) else JSONObject()

    /**
     * With org.json, putting a null value removes the key. So a null entry in the map deletes a
     * same-named key that came from the signals string.
     */
    private fun JSONObject.addPublisherSignalsMap(map: Map<String, Any?>?): JSONObject {
        map?.forEach { (key, value) -> put(key, value) }
        return this
    }

    /**
     * Runs only when canUseData() is true. In order, it adds session data, then system probes,
     * then advertising IDs, all onto the same object.
     */
    private suspend fun addConsentBasedData(jsonObject: JSONObject): JSONObject = jsonObject.apply {
        addSdkSessionData()
        addSystemInfo()
        addAdvertisingInfo(this)
    }

    private fun JSONObject.addSdkSessionData() {
        // Install date and previous session start are written only when non-null. The counts, open
        // date and duration are always written.
        sdkSessionRepository.installDate?.let { put(KEY_SDK_APP_INSTALL_DATE, it) }
        put(KEY_SDK_APP_OPEN_COUNT_SINCE_INSTALL, sdkSessionRepository.appOpenCount)
        put(KEY_SDK_SESSION_COUNT_SINCE_INSTALL, sdkSessionRepository.sessionCount)
        put(KEY_SDK_APP_OPEN_DATE, sdkSessionRepository.appOpenDate)
        sdkSessionRepository.previousSessionStartDate?.let { put(KEY_SDK_PREVIOUS_APP_OPEN_DATE, it) }
        put(KEY_SDK_TOTAL_TIME, sdkSessionRepository.sessionDuration)
    }

    /**
     * Calls each system probe once per token. connectivity comes from the network status service
     * rather than the system info source.
     */
    private suspend fun JSONObject.addSystemInfo() {
        put("airplane_mode_enable", systemInfoDataSource.isAirplaneModeEnabled())
        put("connectivity", networkStatusService.currentConnectionType())
        put("battery", systemInfoDataSource.batteryLevel())
        put("battery_saver_enable", systemInfoDataSource.isBatterySaverEnabled())
        put("batt_charge", systemInfoDataSource.isBatteryCharging())
        put("bluetooth", systemInfoDataSource.isBluetoothEnabled())
        put("dark_mode_enable", systemInfoDataSource.isNightModeEnabled())
        put("available_disk_space", systemInfoDataSource.availableDiskSpaceInMB())
        put("total_disk_space", systemInfoDataSource.totalDiskSpaceInMB())
        put("do_not_dist", systemInfoDataSource.doNotDisturbStatus())
        put("headset", systemInfoDataSource.hasHeadset())
        put("sound_enable", systemInfoDataSource.isSoundEnabled())
        put("ppi", systemInfoDataSource.ppi)
        put("is_walking", systemInfoDataSource.isWalking())
        put("boot_time", systemInfoDataSource.bootTime())
        addKeyboardLanguages(systemInfoDataSource.keyboardLanguages())
    }

    private fun JSONObject.addKeyboardLanguages(keyboardLanguages: List<String>) {
        // The list is wrapped as a JSON array, so an empty list yields [] rather than omitting the
        // key.
        put("keyboard_lang", JSONArray(keyboardLanguages))
    }

    /**
     * Runs whether or not data use is allowed. Each boolean is written as an integer.
     */
    private fun addPrivacyInfo(jsonObject: JSONObject) {
        val privacyInfo = privacyDataSource.getPrivacyInfo()

        jsonObject.put(KEY_DO_NOT_SELL, privacyInfo.doNotSell.toInt())
        jsonObject.put(KEY_ADS_CONSENT_GIVEN, privacyInfo.hasUserConsent.toInt())
    }

    /**
     * This fetch is separate from those in addAppSetIdScope and addAdvertisingInfo, so one token
     * may call getAdvertisingInfo up to three times. limit_ad_tracking is left out when the info
     * is null, but the authorization status is always written from the possibly-null info.
     */
    private suspend fun addLimitAdTrackingFlag(jsonObject: JSONObject) {
        val advertisingInfo = advertisingIdsDataSource.getAdvertisingInfo()

        jsonObject.putIfNotNull(
            KEY_LIMIT_AD_TRACKING,
            advertisingInfo?.limitAdTrackingEnabled?.toInt(),
        )
        jsonObject.put(KEY_IDFA_AUTHORIZATION_STATUS, advertisingInfo.authorizationStatus())
    }

    /**
     * Only the scope is added here, outside the consent check. The app set ID itself is added only
     * in addAdvertisingInfo.
     */
    private suspend fun addAppSetIdScope(jsonObject: JSONObject) {
        val advertisingInfo = advertisingIdsDataSource.getAdvertisingInfo()

        jsonObject.putIfNotNull(KEY_APPSET_ID_SCOPE, advertisingInfo?.appSetIdScope)
    }

    private suspend fun addAdvertisingInfo(jsonObject: JSONObject) {
        // Missing info or null fields leave the gaid and appset_id keys absent.
        val advertisingInfo = advertisingIdsDataSource.getAdvertisingInfo()

        jsonObject.putIfNotNull(KEY_ADVERTISING_ID, advertisingInfo?.advertisingId)
        jsonObject.putIfNotNull(KEY_APPSET_ID, advertisingInfo?.appSetId)
    }

    /**
     * The converter's protobufBase64 is returned even when errors exist. Errors only trigger a
     * diagnostic report.
     */
    private fun serializeToProtobufBase64(jsonData: JSONObject): String {
        val conversionResult = dataConverter.convertToProto(jsonData)

        if (conversionResult.errors.isNotEmpty()) {
            reportProtoConversionError(conversionResult.errors)
        }

        return conversionResult.protobufBase64
    }

    private fun reportProtoConversionError(errors: List<String>) {
        // runCatching keeps a failing reporter from stopping the token's return. Errors are joined
        // with "; ", so ["a", "b"] becomes "a; b".
        runCatching {
            diagnosticReporter.reportFailure(
                DiagnosticEventBuilder.TokenGeneration(),
                AdException(
                    AdError.ProtoFieldConversionError,
                    errors.joinToString("; "),
                ),
            )
        }
    }

    /**
     * The JSON keys shared by the methods above. Each one names a field in the token object before
     * conversion.
     */
    private companion object {
        private const val TAG = "BidTokenRepository"

        private const val KEY_APPSET_ID_SCOPE = "appset_id_scope"
        private const val KEY_SDK_APP_INSTALL_DATE = "sdk_app_install_date"
        private const val KEY_SDK_APP_OPEN_COUNT_SINCE_INSTALL = "sdk_app_open_count_since_install"
        private const val KEY_SDK_SESSION_COUNT_SINCE_INSTALL = "sdk_session_count_since_install"
        private const val KEY_SDK_APP_OPEN_DATE = "sdk_app_open_date"
        private const val KEY_SDK_TOTAL_TIME = "sdk_total_time"
        private const val KEY_SDK_PREVIOUS_APP_OPEN_DATE = "sdk_previous_app_open_date"
        private const val KEY_ADVERTISING_ID = "gaid"
        private const val KEY_APPSET_ID = "appset_id"
        private const val KEY_LIMIT_AD_TRACKING = "limit_ad_tracking"
        private const val KEY_IDFA_AUTHORIZATION_STATUS = "idfa_authorization_status"
        private const val KEY_DO_NOT_SELL = "do_not_sell"
        private const val KEY_ADS_CONSENT_GIVEN = "ads_consent_given"
    }
}
