/*
 * Robolectric tests of MainActivity's WebView shell. They cover what it loads and exposes at
 * start, how it shows and retries the offline screen, which links and certificate errors it lets
 * through, and how geolocation and the back key are handed to the page. Each test instance builds
 * its own ActivityController. The getters read the activity, its WebView and the WebViewClient
 * again on every use, so they only work after kontroler.setup().
 */
package pl.talvivel.klient

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val kontroler = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = kontroler.get()
    /**
     * The root view of the screen is expected to be the WebView itself.
     */
    private val webView get() = ekran(activity) as WebView
    private val klient get() = shadowOf(webView).webViewClient

    /**
     * A minimal WebResourceRequest in which only the URL and the main-frame flag vary between
     * tests.
     */
    private fun zadanie(url: String, glownaRamka: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = glownaRamka
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A host-lookup failure, the error a missing network produces.
     */
    private val bladSieci = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * The offline screen is detected by its text, not by a view id.
     */
    private fun brakPolaczenia() = "Brak połączenia z internetem" in teksty(ekran(activity))

    @Test
    fun startLadujeWbudowanyAdresZMostemIProsiOUprawnienia() {
        val aplikacja = RuntimeEnvironment.getApplication()
        // A czuwanie saved before setup checks that startup resumes it. Clearing started services
        // first leaves only the start made by MainActivity.
        CzuwanieNumerka.zacznij(aplikacja, "t-start", 3, "Bistro", "http://127.0.0.1:9")
        shadowOf(aplikacja).clearStartedServices()
        kontroler.setup()

        assertEquals("https://serwer.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("TalvivelNumerek") is MostNumerka)
        // The user agent keeps the WebView default and appends the app marker at the end.
        assertTrue(webView.settings.userAgentString.endsWith(" TalvivelApp/1"))
        val proszone = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(proszone.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)))
        // Zapisane czuwanie wznawia sie przy starcie.
        assertEquals(CzuwanieNumerka::class.java.name, shadowOf(activity.application).nextStartedService.component?.className)
        // Removes the czuwanie that this test saved.
        CzuwanieNumerka.zakoncz(activity)
    }

    @Test
    fun brakStronyPo8sPokazujeBrakPolaczeniaAPonowienieLadujeZnowu() {
        kontroler.setup()
        // At 7.9 s with no page loaded the offline screen is not shown yet; it appears at exactly
        // 8 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900))
        assertFalse(brakPolaczenia())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(brakPolaczenia())

        // Tapping retry reloads the built-in address at once.
        zTekstem(ekran(activity), "Spróbuj teraz")!!.performClick()
        assertEquals("https://serwer.example", shadowOf(webView).lastLoadedUrl)

        // After another 8 s without a page the offline screen returns, and 10 s later the app
        // reloads on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertTrue(brakPolaczenia())
        // Bez dotkniecia aplikacja probuje sama po 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("https://serwer.example", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun bladGlownejRamkiPokazujeBrakPolaczeniaOdRazuAZasobuNie() {
        kontroler.setup()
        // A failing sub-resource such as an image must not replace the page; only a main-frame
        // error shows the offline screen at once.
        klient.onReceivedError(webView, zadanie("https://serwer.example/logo.png", glownaRamka = false), bladSieci)
        assertFalse(brakPolaczenia())
        klient.onReceivedError(webView, zadanie("https://serwer.example"), bladSieci)
        assertTrue(brakPolaczenia())
    }

    @Test
    fun linkSerweraZostajeWAplikacjiInnyIdzieDoPrzegladarki() {
        kontroler.setup()
        shadowOf(activity).clearNextStartedActivities()
        // false keeps the link inside the WebView and starts no activity.
        assertFalse(klient.shouldOverrideUrlLoading(webView, zadanie("https://serwer.example/menu")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // true means the app handled the link itself by sending an ACTION_VIEW intent with the
        // same URL.
        assertTrue(klient.shouldOverrideUrlLoading(webView, zadanie("https://mapy.example/lokal")))
        val intencja = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intencja.action)
        assertEquals("https://mapy.example/lokal", intencja.dataString)
    }

    @Test
    fun bladCertyfikatuOdrzucanyDlaObcegoIDlaNielokalnegoSerwera() {
        kontroler.setup()
        // Both a foreign host and the app's own non-local server must get cancel. The assertion
        // message names the address that failed.
        for (adres in listOf("https://obcy.example/", "https://serwer.example/")) {
            var decyzja = ""
            val obsluga = object : SslErrorHandler() {
                override fun proceed() { decyzja = "proceed" }
                override fun cancel() { decyzja = "cancel" }
            }
            klient.onReceivedSslError(webView, obsluga, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, adres))
            assertEquals(adres, "cancel", decyzja)
        }
    }

    @Test
    fun geolokalizacjaStronyPrzyznanaAZgodaWolaStrone() {
        kontroler.setup()
        var zgoda: Boolean? = null
        // The page's own origin is granted geolocation at once, with the allow flag set to true.
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt(
            "https://serwer.example",
            GeolocationPermissions.Callback { _, dozwolone, _ -> zgoda = dozwolone },
        )
        assertEquals(true, zgoda)

        // Simulates the system's permission reply for request code 1001. The page is then told
        // through evaluated JavaScript.
        activity.onRequestPermissionsResult(
            1001, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.talvivelLokalizacjaPrzyznana()"))
    }

    @Suppress("DEPRECATION")
    @Test
    fun cofnijDecydujeStrona() {
        kontroler.setup()
        // Back is handed to the page: talvivelCofnij is evaluated, and its result decides what
        // happens.
        activity.onBackPressed()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.talvivelCofnij()"))
        // evaluateJavascript delivers a JSON-encoded value, so the string true arrives quoted.
        // true means the page consumed back, and the activity stays.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"true\"")
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        // false means the page had nothing to go back to, and the activity finishes.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"false\"")
        assertTrue(activity.isFinishing)
    }
}
