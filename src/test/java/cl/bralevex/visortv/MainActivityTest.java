/*
 * Robolectric tests that start MainActivity as Android would and then drive it like a user, with
 * remote-control keys, button clicks and WebViewClient callbacks. They check the views on screen,
 * the shared preferences named "altiropo", the URLs the WebView loads, the JavaScript it evaluates
 * and the shadow TextToSpeech state. iniciar stores the controller in control. iniciarConTablero
 * first seeds the preferences and then advances the main looper past the splash screen. Helpers
 * such as raiz, campo and boton look up views from the current content root on every call, so they
 * follow each screen swap. Network cases use a loopback ServerSocket held in servicio, which
 * cerrar closes after each test.
 */
package cl.bralevex.visortv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

// Cada tarea de MainActivity, arrancada como la arranca Android y manejada como un usuario:
// teclas del mando, botones y el WebView. El servicio local es un ServerSocket en 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Controller from the most recent iniciar call, which replaces it each time; a test uses it to
     * destroy the activity and check that the voice engine is shut down.
     */
    private ActivityController<MainActivity> control;
    /**
     * Latest fake service. abrirServicio closes the previous one before replacing it, so at most
     * one stays open.
     */
    private ServerSocket servicio;

    @After
    public void cerrar() throws Exception {
        // Null when the test never opened a service.
        if (servicio != null) servicio.close();
    }

    // --- arranque ---------------------------------------------------------

    @Test
    public void arrancaSinDatosMuestraElFormulario() {
        MainActivity a = iniciar();
        // Field 9001 is the host field and 9002 is the port field; the port starts at 17777 when
        // nothing is saved.
        assertEquals("", campo(a, 9001).getText().toString());
        assertEquals("17777", campo(a, 9002).getText().toString());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int ui = a.getWindow().getDecorView().getSystemUiVisibility();
        // Both immersive flags must be set together, not just one.
        assertTrue((ui & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 && (ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void arrancaConDatosGuardadosMuestraSplashYLuegoElTablero() {
        // iniciarConTablero has already asserted the splash image and the absence of a WebView
        // before waiting 2500 ms.
        MainActivity a = iniciarConTablero("localhost", 8080);
        assertEquals("http://localhost:8080/", shadowOf(web(a)).getLastLoadedUrl());
    }

    // --- escribir en el formulario ------------------------------------------

    @Test
    public void mandoYTecladoEnPantallaEscribenEnElCampoActivo() {
        MainActivity a = iniciar();
        tecla(a, KeyEvent.KEYCODE_1);
        tecla(a, KeyEvent.KEYCODE_NUMPAD_2);
        tecla(a, KeyEvent.KEYCODE_PERIOD);
        tecla(a, KeyEvent.KEYCODE_3);
        tecla(a, KeyEvent.KEYCODE_DEL);
        // Trace: 1, numpad 2, period and 3 give "12.3"; DEL removes the 3, leaving "12.".
        assertEquals("12.", campo(a, 9001).getText().toString());
        boton(a, "PUERTO").performClick();
        boton(a, "<").performClick();
        boton(a, "9").performClick();
        // "<" deletes the last port digit (17777 to 1777), and 9 appends to give 17779; the host
        // field is untouched.
        assertEquals("17779", campo(a, 9002).getText().toString());
        assertEquals("12.", campo(a, 9001).getText().toString());
        boton(a, "EQUIPO").performClick();
        boton(a, "4").performClick();
        assertEquals("12.4", campo(a, 9001).getText().toString());

        boton(a, "ABC").performClick();
        assertTrue(campo(a, 9001).hasFocus());
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        // ABC moves focus to the host field and shows the soft keyboard so letters can be typed.
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void reglasDeEscrituraDePuertoYEquipo() {
        MainActivity a = iniciar();
        boton(a, "PUERTO").performClick();
        tecla(a, KeyEvent.KEYCODE_PERIOD);
        tecla(a, KeyEvent.KEYCODE_1);
        // The period is refused in the port field, and so is a sixth digit, so 17777 stays
        // unchanged.
        assertEquals("17777", campo(a, 9002).getText().toString());
        for (int i = 0; i < 6; i++) tecla(a, KeyEvent.KEYCODE_DEL);
        // The sixth DEL hits an already empty field and leaves it empty.
        assertEquals("", campo(a, 9002).getText().toString());

        boton(a, "EQUIPO").performClick();
        for (int i = 0; i < 5; i++) { tecla(a, KeyEvent.KEYCODE_1); tecla(a, KeyEvent.KEYCODE_PERIOD); }
        assertEquals("1.1.1.11", campo(a, 9001).getText().toString());
        for (int i = 0; i < 40; i++) tecla(a, KeyEvent.KEYCODE_2);
        // The 8 existing characters plus 40 more would make 48, but the host field stops at 40.
        assertEquals(40, campo(a, 9001).getText().length());
    }

    // --- Conectar ----------------------------------------------------------

    @Test
    public void conectarConServicioQueContestaGuardaYAbreElTablero() throws Exception {
        // The reply is a bare HTTP status line and blank line, after which the socket is closed.
        int puerto = abrirServicio("HTTP/1.0 200 OK\r\n\r\n");
        // Seven saved entries, with the target in third place, exercise reordering, removal of the
        // duplicate and the length cap together.
        prefs().edit().putString("servidores", "a:1;b:2;127.0.0.1:" + puerto + ";c:3;d:4;e:5;f:6").commit();
        MainActivity a = iniciar();
        escribirDireccion(a, "127.0.0.1", puerto);
        ((CheckBox) vistaConTexto(a.getWindow().getDecorView(), "No volver")).setChecked(true);
        Button conectar = boton(a, "Conectar");
        conectar.performClick();
        // Conectar stays disabled while the probe runs; this waits until it is enabled again.
        esperarSonda(conectar);

        assertEquals("127.0.0.1", prefs().getString("equipo", ""));
        assertEquals(puerto, prefs().getInt("puerto", 0));
        assertTrue(prefs().getBoolean("no_pedir", false));
        // historial: el mas reciente primero, sin repetidos y hasta 6
        assertEquals("127.0.0.1:" + puerto + ";a:1;b:2;c:3;d:4;e:5", prefs().getString("servidores", ""));
        assertNotNull(buscar(raiz(a), ImageView.class));
        // After a successful probe the splash is shown again, and the dashboard loads after the
        // same 2500 ms.
        esperar(2500);
        assertEquals("http://127.0.0.1:" + puerto + "/", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void conectarRechazaEquipoVacioYPuertoFueraDeRango() {
        MainActivity a = iniciar();
        boton(a, "Conectar").performClick();
        // With an empty host, the first validation message appears before the port is checked.
        assertNotNull(vistaConTexto(raiz(a), "Escriba el nombre o la IP"));
        escribirDireccion(a, "127.0.0.1", 0);
        boton(a, "Conectar").performClick();
        assertNotNull(vistaConTexto(raiz(a), "El puerto tiene que ser"));
        // Neither rejection saves anything.
        assertFalse(prefs().contains("equipo"));
    }

    @Test
    public void conectarQueFallaMuestraElMotivoYNoGuardaNada() throws Exception {
        MainActivity a = iniciar();
        int libre = abrirServicio(null);
        // Binds and releases a port so the probe hits a port where nothing is expected to listen.
        servicio.close();
        probarYVerAviso(a, "127.0.0.1", libre, "no acepta conexiones");
        // An empty reply means accept and then close, and a null reply means accept and stay
        // silent; each case yields its own message.
        probarYVerAviso(a, "127.0.0.1", abrirServicio(""), "no contesto nada");
        probarYVerAviso(a, "127.0.0.1", abrirServicio(null), "no contesto en 4");
        // The .invalid top-level name is reserved and never resolves, which gives the name-lookup
        // failure.
        probarYVerAviso(a, "no.existe.invalid", 80, "No se encontro");
        assertTrue(prefs().getAll().isEmpty());
        // After all four failures the form is still on screen.
        assertNotNull(campo(a, 9001));
    }

    // --- historial y Empezar de cero -----------------------------------

    @Test
    public void historialLlenaAmbosCampos() {
        prefs().edit().putString("servidores", "10.0.0.5:8080;localhost:17900").commit();
        MainActivity a = iniciar();
        // Each history entry becomes a button labelled host:port.
        boton(a, "localhost:17900").performClick();
        assertEquals("localhost", campo(a, 9001).getText().toString());
        // A click splits the label at the colon and fills both fields.
        assertEquals("17900", campo(a, 9002).getText().toString());
    }

    @Test
    public void empezarDeCeroBorraTodoYReiniciaElFormulario() {
        prefs().edit().putString("equipo", "localhost").putInt("puerto", 8080)
                .putString("servidores", "localhost:8080").commit();
        MainActivity a = iniciar();
        // The saved port pre-fills the form.
        assertEquals("8080", campo(a, 9002).getText().toString());
        // The port field is selected first so the test can show that the reset returns input to
        // the host field.
        boton(a, "PUERTO").performClick();
        boton(a, "Empezar de cero").performClick();
        assertTrue(prefs().getAll().isEmpty());
        assertEquals("", campo(a, 9001).getText().toString());
        assertEquals("17777", campo(a, 9002).getText().toString());
        tecla(a, KeyEvent.KEYCODE_7);
        // The 7 lands in the host field, so the reset also made it the active field.
        assertEquals("7", campo(a, 9001).getText().toString());
        assertNotNull(vistaConTexto(raiz(a), "Listo: se borro todo"));
    }

    // --- el tablero ----------------------------------------------------------

    @Test
    public void tableroTieneJavascriptPuenteYRecibeLaVersion() {
        MainActivity a = iniciarConTablero("localhost", 8080);
        WebView w = web(a);
        // The dashboard WebView has JavaScript on and exposes the voice bridge as VozAndroid.
        assertTrue(w.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(w).getJavascriptInterface("VozAndroid"));
        shadowOf(w).getWebViewClient().onPageFinished(w, "http://localhost:8080/");
        // Each finished page receives the app version through a guarded call, so pages without the
        // hook ignore it.
        assertEquals("window.__versionApp && window.__versionApp('1.0');", shadowOf(w).getLastEvaluatedJavascript());
    }

    @Test
    public void avisoDeErrorSoloDelMarcoPrincipalYUnaVez() {
        MainActivity a = iniciarConTablero("localhost", 8080);
        WebView w = web(a);
        WebViewClient cliente = shadowOf(w).getWebViewClient();
        cliente.onReceivedError(w, pedido(false), error("imagen"));
        // A failed sub-resource, such as an image, leaves the same WebView in place.
        assertSame(w, web(a));
        cliente.onReceivedError(w, pedido(true), error("net::ERR_CONNECTION_REFUSED"));
        TextView detalle = vistaConTexto(raiz(a), "La direccion que tiene guardada");
        assertTrue(detalle.getText().toString().contains("http://localhost:8080"));
        // A main-frame failure replaces the WebView with a notice that shows the saved URL and the
        // error text in parentheses.
        assertTrue(detalle.getText().toString().contains("(net::ERR_CONNECTION_REFUSED)"));
        View aviso = ((ViewGroup) raiz(a)).getChildAt(0);
        // Second failure through the older overload that takes an error code, description and URL.
        cliente.onReceivedError(w, 0, "otra", "http://localhost:8080/");
        assertSame(aviso, ((ViewGroup) raiz(a)).getChildAt(0));
        // The notice is not rebuilt for the second error, and the WebView stays removed.
        assertNull(buscar(raiz(a), WebView.class));
    }

    @Test
    public void botonesDelAvisoYAtras() {
        MainActivity a = iniciarConTablero("localhost", 8080);
        fallarCarga(a);
        boton(a, "Probar de nuevo").performClick();
        // "Probar de nuevo" loads the saved URL again in a new WebView.
        assertEquals("http://localhost:8080/", shadowOf(web(a)).getLastLoadedUrl());

        fallarCarga(a);
        boton(a, "Cambiar la direccion").performClick();
        // "Cambiar la direccion" opens the form pre-filled with the saved host.
        assertEquals("localhost", campo(a, 9001).getText().toString());

        // A fresh activity reuses the preferences that are still saved.
        a = iniciarConTablero("localhost", 8080);
        WebView w = web(a);
        fallarCarga(a);
        // el WebView avisa fin de pagina despues del error: el aviso sigue y Atras abre el formulario
        shadowOf(w).getWebViewClient().onPageFinished(w, "http://localhost:8080/");
        tecla(a, KeyEvent.KEYCODE_BACK);
        // Back on the notice opens the form with the saved port.
        assertEquals("8080", campo(a, 9002).getText().toString());

        a = iniciarConTablero("localhost", 8080);
        fallarCarga(a);
        boton(a, "Salir").performClick();
        // "Salir" finishes the activity.
        assertTrue(a.isFinishing());
    }

    // --- teclas del mando en el tablero ---------------------------------------

    @Test
    public void teclasVanAlTableroYLasDeBotonSeConsumen() {
        MainActivity a = iniciarConTablero("localhost", 8080);
        ShadowWebView w = shadowOf(web(a));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
        assertEquals("window.__teclaAndroid && window.__teclaAndroid(183, 'BOTON_ROJO');"
                + "window.__botonBluetooth && window.__botonBluetooth('183');", w.getLastEvaluatedJavascript());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_5));
        // Numpad 5 is passed as code 149 with its own name.
        assertTrue(w.getLastEvaluatedJavascript().contains("(149, 'NUMERO 5')"));
        for (int k : new int[] { KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_SPACE }) {
            assertTrue("consumida " + k, a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k)));
            // The up event completes each press so no key stays held for the next one.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        }
        // The blue button is not consumed, so the system still handles it.
        assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE)));
    }

    @Test
    public void okOAtrasLargoAbreConfigYAtrasCortoRecarga() {
        MainActivity a = iniciarConTablero("localhost", 8080);
        ShadowWebView w = shadowOf(web(a));
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER);
        tecla(a, KeyEvent.KEYCODE_BACK);
        assertEquals(1, w.getReloadInvocations());
        // After a short OK and a short Back, the page has been reloaded once and the form has not
        // opened.
        assertNull(buscar(raiz(a), EditText.class));

        a.onBackPressed();
        // onBackPressed first asks the page to prepare through the guarded hook.
        assertEquals("window.__antesDeRecargar && window.__antesDeRecargar();", w.getLastEvaluatedJavascript());
        esperar(600);
        // The reload follows after a delay, within 600 ms of looper time.
        assertEquals(2, w.getReloadInvocations());

        // Held for 1500 ms of looper time, Enter opens the form.
        teclaLarga(a, KeyEvent.KEYCODE_ENTER);
        assertNotNull(campo(a, 9001));
        a = iniciarConTablero("localhost", 8080);
        // A long Back also opens the form, pre-filled with the saved host.
        teclaLarga(a, KeyEvent.KEYCODE_BACK);
        assertEquals("localhost", campo(a, 9001).getText().toString());
        // en el formulario, Atras sale de la app en vez de recargar el tablero que se dejo
        tecla(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    // --- puente de voz ---------------------------------------------------------

    @Test
    public void puenteDeVozHablaCallaCambiaVelocidadYSeLibera() throws Exception {
        MainActivity a = iniciarConTablero("localhost", 8080);
        Object voz = shadowOf(web(a)).getJavascriptInterface("VozAndroid");
        // The activity's engine is the last TextToSpeech created.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(false, llamar(voz, "disponible"));
        // Before initialisation the status starts with "mal|", and the text after the bar explains
        // why.
        assertEquals("mal|Iniciando el motor de voz...", llamar(voz, "estado"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "CL"));
        // Marking es-CL as available before a successful init makes the engine usable.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(true, llamar(voz, "disponible"));
        assertTrue(((String) llamar(voz, "estado")).startsWith("ok|"));

        llamar(voz, "hablar", "Turno A12");
        llamar(voz, "hablar", "");
        assertEquals("Turno A12", shadowOf(tts).getLastSpokenText());
        // The empty string is not spoken, so only one utterance is recorded.
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        llamar(voz, "callar");
        assertTrue(shadowOf(tts).isStopped());
        voz.getClass().getMethod("volumen", float.class).invoke(voz, 0.3f);
        // Volume 0.3 is turned into a speech rate of 110, read by reflection from the engine's
        // parameter bundle.
        assertEquals(110, ((android.os.Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt("rate"));

        control.destroy();
        // Destroying the activity shuts the engine down.
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void puenteDeVozExplicaPorQueNoHayVoz() throws Exception {
        MainActivity a = iniciarConTablero("localhost", 8080);
        Object voz = shadowOf(web(a)).getJavascriptInterface("VozAndroid");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Here init succeeds, but no language has been marked available, so the status names that
        // cause.
        assertEquals("mal|El motor de voz no soporta ningun idioma instalado.", llamar(voz, "estado"));
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(((String) llamar(voz, "estado")).startsWith("mal|Este aparato no tiene motor de voz"));
        llamar(voz, "hablar", "hola");
        // After a failed init, hablar speaks nothing.
        assertNull(shadowOf(tts).getLastSpokenText());
    }

    // --- vigilante ---------------------------------------------------------------

    @Test
    public void vigilanteRecargaSoloSiElCuerpoQuedoEnBlanco() {
        MainActivity a = iniciarConTablero("localhost", 8080);
        ShadowWebView w = shadowOf(web(a));
        // Five minutes of looper time triggers the watchdog, which asks the page for the length of
        // its body text.
        esperar(300000);
        assertTrue(w.getLastEvaluatedJavascript().contains("document.body.innerText.length"));
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("152");
        // A nonzero length such as 152 leaves the page alone.
        assertEquals(0, w.getReloadInvocations());
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        // A length of "0" reloads the page.
        assertEquals(1, w.getReloadInvocations());
        esperar(300000);
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        // The check repeats every interval, not just once.
        assertEquals(2, w.getReloadInvocations());
    }

    // --- ayudas -------------------------------------------------------------------

    private MainActivity iniciar() {
        // setup runs create, start and resume and makes the window visible, as a launch would.
        control = Robolectric.buildActivity(MainActivity.class).setup();
        return control.get();
    }

    private MainActivity iniciarConTablero(String equipo, int puerto) {
        // no_pedir set to true makes startup skip the form and go through the splash to the
        // dashboard.
        prefs().edit().putString("equipo", equipo).putInt("puerto", puerto).putBoolean("no_pedir", true).commit();
        MainActivity a = iniciar();
        assertNotNull(buscar(raiz(a), ImageView.class));
        assertNull(buscar(raiz(a), WebView.class));
        esperar(2500);
        return a;
    }

    private static SharedPreferences prefs() {
        // The file name must match the one the activity uses, or the seeded values are never seen.
        return RuntimeEnvironment.getApplication().getSharedPreferences("altiropo", Context.MODE_PRIVATE);
    }

    private static void esperar(long ms) {
        // Runs tasks due within that span of virtual looper time without sleeping in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tecla(MainActivity a, int codigo) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codigo));
    }

    private static void teclaLarga(MainActivity a, int codigo) {
        // The down and up events are 1500 ms apart in looper time, long enough to count as a long
        // press here.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
        esperar(1500);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codigo));
    }

    // Escribe equipo y puerto con las teclas del mando, como el operador.
    private static void escribirDireccion(MainActivity a, String equipo, int puerto) {
        for (String campo : new String[] { "EQUIPO", "PUERTO" }) {
            boton(a, campo).performClick();
            // 40 deletes empty each field, matching the 40-character host limit.
            for (int i = 0; i < 40; i++) tecla(a, KeyEvent.KEYCODE_DEL);
        }
        boton(a, "EQUIPO").performClick();
        // Hosts with letters cannot be typed with the digit and period keys, so the test opens the
        // soft keyboard and sets the text directly.
        if (!equipo.matches("[0-9.]*")) {
            boton(a, "ABC").performClick();
            campo(a, 9001).setText(equipo);
        } else {
            for (char c : equipo.toCharArray())
                tecla(a, c == '.' ? KeyEvent.KEYCODE_PERIOD : KeyEvent.KEYCODE_0 + (c - '0'));
        }
        boton(a, "PUERTO").performClick();
        // Port 0 is typed as a single "0".
        for (char c : String.valueOf(puerto).toCharArray()) tecla(a, KeyEvent.KEYCODE_0 + (c - '0'));
    }

    private static void probarYVerAviso(MainActivity a, String equipo, int puerto, String aviso) throws Exception {
        escribirDireccion(a, equipo, puerto);
        Button conectar = boton(a, "Conectar");
        conectar.performClick();
        esperarSonda(conectar);
        assertNotNull(aviso, vistaConTexto(raiz(a), aviso));
    }

    private static void esperarSonda(Button conectar) throws Exception {
        // Polls for up to 300 × 50 ms, which is 15 s of real time, because the probe completes in
        // real time rather than looper time.
        for (int i = 0; i < 300 && !conectar.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(conectar.isEnabled());
    }

    // Servicio local de prueba: contesta "respuesta" y cierra; con null acepta y se queda callado.
    private int abrirServicio(final String respuesta) throws Exception {
        if (servicio != null) servicio.close();
        // Port 0 lets the system pick a free port; backlog 5; bound to loopback only.
        final ServerSocket s = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        servicio = s;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Only one connection is accepted, and the socket then serves no more clients.
                    Socket c = s.accept();
                    // Returning without closing keeps the connection open and silent, which is the
                    // case that leads to the no-answer timeout.
                    if (respuesta == null) return;
                    OutputStream os = c.getOutputStream();
                    // An empty reply writes no bytes before closing.
                    os.write(respuesta.getBytes("UTF-8"));
                    c.close();
                } catch (Exception e) { }
            }
        }).start();
        return s.getLocalPort();
    }

    private static void fallarCarga(MainActivity a) {
        WebView w = web(a);
        // Reports a main-frame failure, the kind that brings up the notice.
        shadowOf(w).getWebViewClient().onReceivedError(w, pedido(true), error("sin red"));
        assertNotNull(vistaConTexto(raiz(a), "No se pudo conectar"));
    }

    private static WebResourceRequest pedido(final boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://localhost:8080/"); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            // Only getUrl and isForMainFrame carry meaning here; null headers are never read in
            // these tests.
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError error(final String descripcion) {
        return new WebResourceError() {
            // Every fake error reports a connection failure code; only the description varies.
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return descripcion; }
        };
    }

    private static Object llamar(Object voz, String metodo, Object... args) throws Exception {
        // Calls the first public method with a matching name, so overloads are not told apart and
        // the arguments must fit that method.
        for (Method m : voz.getClass().getMethods())
            if (m.getName().equals(metodo)) return m.invoke(voz, args);
        throw new NoSuchMethodException(metodo);
    }

    private static View raiz(MainActivity a) {
        // The first child of the content frame is the current screen root; it is read on every
        // call because the activity swaps screens.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static EditText campo(MainActivity a, int id) {
        // The ids are looked up only in the current screen, so a missing form yields null.
        return raiz(a).findViewById(id);
    }

    private static WebView web(MainActivity a) {
        return buscar(raiz(a), WebView.class);
    }

    private static Button boton(MainActivity a, String texto) {
        Button b = buscar(raiz(a), Button.class, texto);
        // A missing button fails the test with its label instead of a later null pointer error.
        assertNotNull("boton " + texto, b);
        return b;
    }

    private static TextView vistaConTexto(View v, String texto) {
        return buscar(v, TextView.class, texto);
    }

    private static <T extends View> T buscar(View v, Class<T> clase) {
        return buscar(v, clase, null);
    }

    // Primera vista de la clase cuyo texto contiene "texto" (con null, cualquiera).
    private static <T extends View> T buscar(View v, Class<T> clase, String texto) {
        // Depth-first, parent before children. A text filter assumes the requested class is a
        // TextView or a subclass, as Button and EditText are.
        if (clase.isInstance(v) && (texto == null || ((TextView) v).getText().toString().contains(texto)))
            return clase.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = buscar(((ViewGroup) v).getChildAt(i), clase, texto);
                if (t != null) return t;
            }
        return null;
    }
}
