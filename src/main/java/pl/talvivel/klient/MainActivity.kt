/*
 * Hosts a restaurant server's web page in a WebView and swaps the whole activity content between
 * three screens built in code: the page, a no-connection screen and an address form. onCreate
 * picks the address, then pokazAplikacje builds a fresh WebView, starts the load and arms an
 * 8-second watchdog. Whichever comes first among page finish, main-frame error or timeout decides
 * the attempt, and a failure goes through pokazBlad to the no-connection screen or the form. The
 * no-connection screen retries pokazAplikacje through the shared ponowienie handler, which every
 * new attempt clears first, while adresSerwera is read by the certificate, navigation and error
 * callbacks.
 */
package pl.talvivel.klient

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.net.URI

/**
 * Klient Talvivel.
 *
 * Zapamiętuje adres serwera restauracji i ładuje go w WebView. Gdy serwer nie
 * odpowiada, pokazuje ekran braku połączenia albo ekran konfiguracji adresu.
 */
class MainActivity : Activity() {

    companion object {
        private const val PREFS = "talvivel"
        private const val KLUCZ_ADRES = "adres_serwera"
        private const val KOD_UPRAWNIEN = 1001

        /** Ile czekamy, nim uznamy połączenie z serwerem za niedostępne. */
        private const val TIMEOUT_POLACZENIA_MS = 8000L
        /** Co ile brak połączenia sprawdzamy internet automatycznie. */
        private const val PONOWIENIE_MS = 10000L

        // Czy ekran aplikacji jest na wierzchu.
        @Volatile
        private var naPierwszymPlanie = false
        /**
         * The flag is set only in onResume and onPause, and being volatile lets other threads read
         * the latest value without locking.
         */
        fun jestNaPierwszymPlanie() = naPierwszymPlanie
    }

    /**
     * Replaced on every pokazAplikacje call; the form can appear first without any WebView, so the
     * back and permission handlers check isInitialized.
     */
    private lateinit var webView: WebView
    private lateinit var mostNumerka: MostNumerka
    /**
     * Blank means no address was chosen, which sends onCreate to the form.
     */
    private var adresSerwera: String = ""

    /**
     * Holds at most one pending automatic retry, because every post is preceded by
     * removeCallbacksAndMessages(null), so retries never stack.
     */
    private val ponowienie = Handler(Looper.getMainLooper())

    /**
     * A getter, so each use fetches the preferences again rather than caching them.
     */
    private val prefs get() = getSharedPreferences(PREFS, MODE_PRIVATE)
    /**
     * True whenever the built-in address string is non-blank; onCreate then uses that string and
     * pokazBlad shows the no-connection screen instead of the form.
     */
    private val wydanieProdukcyjne get() = "https://serwer.example".isNotBlank()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Wydanie produkcyjne zawsze łączy się z wbudowanym serwerem i usuwa
        // zapamiętany adres.
        if (wydanieProdukcyjne) {
            // Deletes any address saved through the form, so the stored key never coexists with
            // the built-in address.
            prefs.edit().remove(KLUCZ_ADRES).apply()
            adresSerwera = "https://serwer.example"
        } else {
            adresSerwera = prefs.getString(KLUCZ_ADRES, "").orEmpty()
        }
        Log.i(
            "talvivel",
            "adres serwera: " + adresSerwera.ifBlank { "(brak)" },
        )

        // With no address, the form opens without error text; otherwise loading starts at once.
        if (adresSerwera.isBlank()) pokazKonfiguracje(null) else pokazAplikacje()
        // Runs whichever screen was chosen, independent of the address.
        if (CzuwanieNumerka.trwaCzuwanie(this)) CzuwanieNumerka.uruchom(this)
    }

    override fun onResume() { super.onResume(); naPierwszymPlanie = true }
    override fun onPause() { naPierwszymPlanie = false; super.onPause() }
    /**
     * Drops a pending retry so it cannot call pokazAplikacje after the activity is destroyed.
     */
    override fun onDestroy() { ponowienie.removeCallbacksAndMessages(null); super.onDestroy() }

    /** Wydanie produkcyjne pokazuje brak połączenia, wersja rozwojowa pozwala poprawić adres. */
    private fun pokazBlad(bladRozwojowy: String) {
        // The error text reaches the user only on the form; the no-connection screen does not show
        // it.
        if (wydanieProdukcyjne) pokazBrakPolaczenia() else pokazKonfiguracje(bladRozwojowy)
    }

    private fun pokazBrakPolaczenia() {
        // 24 dp in pixels: at density 2.75 this is 66 px, giving 132 px top padding and 22 px and
        // 33 px for the smaller gaps.
        val margines = (24 * resources.displayMetrics.density).toInt()

        val uklad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#22006B"))
            setPadding(margines, margines * 2, margines, margines)
            gravity = Gravity.CENTER_VERTICAL

            addView(TextView(this@MainActivity).apply {
                text = "TALVIVEL"; setTextColor(Color.WHITE); textSize = 22f; letterSpacing = 0.08f
            })
            addView(TextView(this@MainActivity).apply {
                text = "Brak połączenia z internetem"
                setTextColor(Color.WHITE); textSize = 19f; setPadding(0, margines, 0, 0)
            })
            addView(TextView(this@MainActivity).apply {
                text = "Włącz Wi-Fi albo dane komórkowe. Aplikacja połączy się sama, gdy tylko internet wróci."
                setTextColor(Color.parseColor("#A9B5DE")); textSize = 15f
                setPadding(0, margines / 3, 0, margines)
            })
            addView(Button(this@MainActivity).apply {
                text = "Spróbuj teraz"
                setPadding(0, margines / 2, 0, margines / 2)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                // Manual retry; pokazAplikacje clears the automatic retry posted below.
                setOnClickListener { pokazAplikacje() }
            })
        }
        setContentView(uklad)

        // Automatyczna ponowna próba połączenia.
        ponowienie.removeCallbacksAndMessages(null)
        // Posts a single retry; if that attempt fails, the failure path lands here again and posts
        // the next one, so attempts repeat every 10 seconds while the server stays unreachable.
        ponowienie.postDelayed({ pokazAplikacje() }, PONOWIENIE_MS)
    }

    private fun pokazKonfiguracje(blad: String?) {
        val margines = (24 * resources.displayMetrics.density).toInt()

        val uklad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#22006B"))
            setPadding(margines, margines * 2, margines, margines)
            gravity = Gravity.CENTER_VERTICAL

            addView(TextView(this@MainActivity).apply {
                text = "TALVIVEL"; setTextColor(Color.WHITE); textSize = 22f; letterSpacing = 0.08f
            })
            addView(TextView(this@MainActivity).apply {
                text = "Podaj adres serwera restauracji"
                setTextColor(Color.WHITE); textSize = 17f; setPadding(0, margines, 0, 0)
            })
            addView(TextView(this@MainActivity).apply {
                text = "Adres wypisuje okno serwera na komputerze, na przykład https://192.168.88.21:8443"
                setTextColor(Color.parseColor("#A9B5DE")); textSize = 14f
                setPadding(0, margines / 3, 0, margines)
            })
            // Null on a first launch without an address, otherwise the message passed in by
            // pokazBlad.
            if (blad != null) {
                addView(TextView(this@MainActivity).apply {
                    text = blad; setTextColor(Color.parseColor("#FFB4AB")); textSize = 14f
                    setPadding(0, 0, 0, margines / 2)
                })
            }
            val pole = EditText(this@MainActivity).apply {
                hint = "https://192.168.0.10:8443"
                // Prefills the last address, including one that just failed, so it can be
                // corrected instead of retyped.
                setText(adresSerwera)
                setTextColor(Color.WHITE)
                setHintTextColor(Color.parseColor("#8C84C4"))
                setBackgroundColor(Color.parseColor("#3A1A94"))
                setPadding(margines / 2, margines / 2, margines / 2, margines / 2)
                textSize = 16f
            }
            addView(pole)
            addView(Button(this@MainActivity).apply {
                text = "Połącz"
                setPadding(0, margines / 2, 0, margines / 2)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = margines }
                setOnClickListener {
                    val wpisany = pole.text.toString().trim()
                    // Blank input leaves the screen as it is and saves nothing.
                    if (wpisany.isBlank()) return@setOnClickListener
                    // Adres bez schematu dostaje domyślnie https.
                    adresSerwera = if (wpisany.startsWith("http")) wpisany else "https://$wpisany"
                    // Saved before loading, so the address survives a restart even if the first
                    // connection fails.
                    prefs.edit().putString(KLUCZ_ADRES, adresSerwera).apply()
                    pokazAplikacje()
                }
            })
        }
        setContentView(uklad)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun pokazAplikacje() {
        ponowienie.removeCallbacksAndMessages(null)
        // Runs on every attempt but requests only the permissions still missing.
        poprosOUprawnienia()

        // Strona musi się załadować w ciągu TIMEOUT_POLACZENIA_MS, inaczej
        // pokazujemy błąd. Rozstrzyga pierwszy z wyników.
        var rozstrzygniete = false
        // Each attempt gets its own handler and Runnable, so removeCallbacks here cancels only
        // this attempt's timeout.
        val watchdog = Handler(Looper.getMainLooper())
        // Runs on the main thread, as the WebViewClient callbacks do, so the shared rozstrzygniete
        // flag needs no synchronisation.
        val przekroczonyCzas = Runnable {
            if (!rozstrzygniete) {
                rozstrzygniete = true
                // 8000 / 1000 gives the 8 seconds shown in the log and the message.
                Log.i("talvivel", "połączenie z $adresSerwera bez odpowiedzi po ${TIMEOUT_POLACZENIA_MS / 1000} s")
                webView.stopLoading()
                pokazBlad(
                    "Serwer pod adresem $adresSerwera nie odpowiada od " +
                        "${TIMEOUT_POLACZENIA_MS / 1000} sekund.\n" +
                        "Sprawdź adres poniżej i spróbuj ponownie.",
                )
            }
        }

        webView = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#22006B"))
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
        }

        // Most numerka jest dostępny dla strony jako TalvivelNumerek.
        mostNumerka = MostNumerka(this)
        // Page scripts reach this object under the global name TalvivelNumerek; a new instance is
        // made for every WebView.
        webView.addJavascriptInterface(mostNumerka, "TalvivelNumerek")

        webView.settings.apply {
            // Required for the page's scripts and for the bridge above.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setGeolocationEnabled(true)
            // Dźwięki mogą grać bez dotknięcia ekranu.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // Together with the next line, the page is laid out at its viewport width and zoomed
            // out to fit the screen.
            useWideViewPort = true
            loadWithOverviewMode = true
            // Po tym dopisku strona rozpozna, że działa w aplikacji.
            userAgentString = "$userAgentString TalvivelApp/1"
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Błąd certyfikatu przepuszczamy tylko dla skonfigurowanego
                // serwera w sieci lokalnej.
                if (tenSamHost(error.url, adresSerwera) && adresLokalny(adresSerwera)) {
                    handler.proceed()
                    return
                }
                Log.i("talvivel", "${error.url} wobec $adresSerwera")
                handler.cancel()
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Also fires for later navigations inside the page; by then the flag is already
                // set and the timeout removed, so the repeat is harmless.
                rozstrzygniete = true
                watchdog.removeCallbacks(przekroczonyCzas)
            }

            // Adresy skonfigurowanego serwera zostają w aplikacji, pozostałe
            // otwiera przeglądarka.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // A request without a URL is left to the WebView.
                val cel = request.url ?: return false
                // Returning false lets the WebView load it; only hosts are compared, so a
                // different port or scheme on the same host stays in the app.
                if (tenSamHost(cel.toString(), adresSerwera)) return false
                Log.i("talvivel", "nawigacja poza skonfigurowany serwer: $cel -> przegladarka")
                try {
                    // The activity context is used here, yet NEW_TASK still opens the browser in
                    // its own task.
                    startActivity(Intent(Intent.ACTION_VIEW, cel).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: ActivityNotFoundException) {
                    Log.w("talvivel", "$cel")
                }
                // True even when no app could open the link, so the WebView never loads an outside
                // address itself.
                return true
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failures of images, scripts and other subresources do not end the race.
                if (!request.isForMainFrame) return
                // Liczy się tylko pierwszy wynik dla głównej ramki.
                if (rozstrzygniete) return
                rozstrzygniete = true
                watchdog.removeCallbacks(przekroczonyCzas)
                Log.i("talvivel", "połączenie z $adresSerwera nieudane: ${error.description}")
                pokazBlad("$adresSerwera.\nSprawdź, czy serwer jest uruchomiony i czy telefon jest w tej samej sieci Wi-Fi.")
            }
        }
        // Strona dostaje zgodę na geolokalizację.
        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Grants the origin access with retain false, so the WebView does not store the
                // grant for later requests.
                callback?.invoke(origin, true, false)
            }
        })

        setContentView(webView)
        webView.loadUrl(adresSerwera)

        // Licznik czasu startuje dopiero po poleceniu załadowania.
        watchdog.postDelayed(przekroczonyCzas, TIMEOUT_POLACZENIA_MS)
    }

    /** Czy dwa adresy wskazują na ten sam serwer, czyli ten sam host. */
    private fun tenSamHost(adres: String?, adresWzorcowy: String): Boolean = try {
        URI(adres.orEmpty()).host == URI(adresWzorcowy).host
    } catch (e: Exception) { false }

    /** Czy host wskazuje na sieć lokalną. */
    private fun adresLokalny(adres: String): Boolean = try {
        // A URI without a host becomes "", which matches none of the tests below.
        val host = URI(adres).host.orEmpty()
        host == "localhost" || host.endsWith(".local") ||
            host.startsWith("127.") || host.startsWith("192.168.") ||
            host.startsWith("10.") || Regex("^172\\.(1[6-9]|2[0-9]|3[01])\\.").containsMatchIn(host)
    } catch (e: Exception) { false }

    private fun poprosOUprawnienia() {
        val brakujace = mutableListOf<String>()
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            brakujace += Manifest.permission.ACCESS_FINE_LOCATION
            // Coarse location is requested together with fine whenever fine is missing.
            brakujace += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // Na Androidzie 13 i nowszym powiadomienia wymagają jawnej zgody.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            brakujace += Manifest.permission.POST_NOTIFICATIONS
        }
        if (brakujace.isNotEmpty()) {
            // Answers arrive in onRequestPermissionsResult under KOD_UPRAWNIEN.
            requestPermissions(brakujace.toTypedArray(), KOD_UPRAWNIEN)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != KOD_UPRAWNIEN) return
        // getOrNull covers grantResults shorter than permissions, such as empty arrays when the
        // request is interrupted.
        val lokalizacjaPrzyznana = permissions.indices.any { i ->
            permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION && grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
        }
        // The JavaScript && skips the call when the page defines no such hook.
        if (lokalizacjaPrzyznana && ::webView.isInitialized) webView.evaluateJavascript("window.talvivelLokalizacjaPrzyznana && window.talvivelLokalizacjaPrzyznana()", null)
    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!::webView.isInitialized) { super.onBackPressed(); return }
        // The result is JSON-encoded, so a true return arrives as "\"true\"" and a missing hook
        // gives "\"false\""; any result other than true runs the default back action, which here
        // finishes the activity.
        webView.evaluateJavascript("window.talvivelCofnij ? String(window.talvivelCofnij()) : 'false'") { wynik ->
            if (wynik != "\"true\"") super.onBackPressed()
        }
    }
}
