/*
 * Holds app-wide state shared by every screen: the Compose theme choice, interstitial ad loading
 * and the one-time purchase that removes ads. removeAds connects a BillingClient, queries the
 * remove_ads product, opens the store's purchase screen and waits for the purchases listener.
 * Every outcome is funnelled through a local finish that answers once on the main thread and ends
 * the connection. A successful purchase is recorded in AppSettings.adsRemoved, which loadAd checks
 * before requesting any ad.
 */
package com.galravo.sketchapp.controller

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AppState @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settings: AppSettings
) {

    /**
     * Compose state seeded once from AppSettings when the singleton is built; screens that read it
     * recompose when it is assigned.
     */
    var themeType by mutableStateOf(settings.themeType)

    /**
     * Loads an interstitial ad and passes it to onLoaded; onNext runs when none could be loaded.
     * Nothing happens once ads were removed.
     */
    fun loadAd(onLoaded: (InterstitialAd) -> Unit, onNext: () -> Unit) {
        if (settings.adsRemoved) return
        InterstitialAd.load(context, AD_UNIT_ID, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) = onLoaded(ad)
            override fun onAdFailedToLoad(error: LoadAdError) = onNext()
        })
    }

    /**
     * Starts the Play Billing purchase that removes ads. onResult runs once on the main thread:
     * true only when the store reports the purchase as PURCHASED, false for any other answer.
     */
    fun removeAds(activity: Activity, onResult: (purchased: Boolean) -> Unit) {
        // finish posts to the main looper, so the answered check and onResult always run on the
        // main thread, whatever thread calls finish.
        val mainHandler = Handler(Looper.getMainLooper())
        // Only the first finish reaches onResult; for example, a disconnect reported after
        // finish(true) was posted is dropped.
        var answered = false
        // lateinit because the listeners below refer to the client before it is built; it is
        // assigned before startConnection, so no callback sees it unset.
        lateinit var client: BillingClient

        fun finish(purchased: Boolean) {
            mainHandler.post {
                if (!answered) {
                    answered = true
                    client.endConnection()
                    onResult(purchased)
                }
            }
        }

        // Receives the outcome of the purchase screen. A non-OK code, or no purchase that both
        // contains remove_ads and is PURCHASED, answers false, so a PENDING purchase reported with
        // code OK also gives false.
        val purchasesUpdatedListener = PurchasesUpdatedListener { result, purchases ->
            val purchase = purchases?.firstOrNull {
                REMOVE_ADS_PRODUCT in it.products && it.purchaseState == Purchase.PurchaseState.PURCHASED
            }
            if (result.responseCode != BillingClient.BillingResponseCode.OK || purchase == null) {
                finish(false)
                return@PurchasesUpdatedListener
            }
            // Recorded before acknowledging, and finish(true) follows the acknowledge call
            // whatever its result.
            settings.adsRemoved = true
            // Unacknowledged purchases are refunded by the store after three days
            if (purchase.isAcknowledged) {
                finish(true)
            } else {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                client.acknowledgePurchase(params) { finish(true) }
            }
        }

        // The billing library requires pending purchases to be enabled, here for one-time
        // products, before the builder will build a client.
        client = BillingClient.newBuilder(activity)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()

        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    finish(false)
                    return
                }
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(REMOVE_ADS_PRODUCT)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
                val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
                // Looks up the in-app product; a non-OK code or an empty list answers false.
                client.queryProductDetailsAsync(params) { result, productDetailsList ->
                    val details = productDetailsList.firstOrNull()
                    if (result.responseCode != BillingClient.BillingResponseCode.OK || details == null) {
                        finish(false)
                        return@queryProductDetailsAsync
                    }
                    // The billing flow must be launched from the main thread
                    mainHandler.post {
                        val flowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(
                                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())
                            )
                            .build()
                        // launchBillingFlow only opens the purchase screen; its outcome arrives
                        // later at purchasesUpdatedListener, so only a failure to open is answered
                        // here.
                        if (client.launchBillingFlow(activity, flowParams).responseCode != BillingClient.BillingResponseCode.OK) {
                            finish(false)
                        }
                    }
                }
            }

            // A lost connection at any step answers false, unless an answer was already given.
            override fun onBillingServiceDisconnected() = finish(false)
        })
    }

    companion object {
        // Google's published test interstitial unit
        const val AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"
        /**
         * Used both to query the product and to pick the matching purchase out of the listener's
         * list.
         */
        const val REMOVE_ADS_PRODUCT = "remove_ads"
    }

}
