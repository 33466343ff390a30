/*
 * Shows a web dashboard full screen and keeps the screen awake, after asking for and checking the
 * host and port of a local service. The root FrameLayout holds one screen at a time: splash,
 * config form, connection-error notice or WebView, and each switch starts with removeAllViews.
 * onCreate either goes straight to the splash, when saved preferences allow it, or shows the form.
 * The form's Conectar button probes the service over TCP on a background thread, saves the
 * preferences only on success, then shows the splash, which loads the WebView after 2.5 s. The
 * fields pantallaConfig, web and avisoError record which screen is live, and dispatchKeyEvent
 * reads them to route remote-control keys: digits go into the form, a long OK or Atras opens the
 * form, and other keys are passed to the page's JavaScript. A JavaScript bridge lets the page use
 * the system TextToSpeech, and a watchdog reloads the page every 5 minutes if its body has no
 * text.
 */
package cl.bralevex.visortv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

// Contenedor a pantalla completa del tablero, con pantalla de ajuste del servicio.
public class MainActivity extends Activity {

    /**
     * Name of the private preferences file. Every read and write in this class uses it, with the
     * keys "equipo", "puerto", "no_pedir" and "servidores".
     */
    private static final String PREFS = "altiropo";
    /**
     * WebView currently loading or showing the dashboard. The error-screen flows set it to null,
     * and the watchdog and the key forwarding check it before using it.
     */
    private WebView web;
    private FrameLayout raiz;
    /**
     * ScrollView of the config form while it is set. ArrancarWeb clears it. Because the splash
     * does not clear it, it stays set from Conectar until the page starts loading, so
     * dispatchKeyEvent treats that time as config mode.
     */
    private View pantallaConfig;
    // Direccion guardada. Empieza vacia y se lee de las preferencias; si falta,
    // la app pregunta y nunca asume una IP.
    private String servidor = "";
    /**
     * Path of the dashboard on the server, read from a string resource in onCreate and appended to
     * servidor whenever a URL is built.
     */
    private String pagina = "";
    /**
     * Integer copy of the port that is also embedded in servidor. It is written whenever servidor
     * is built.
     */
    private int puerto = 0;
    // true mientras se muestra el aviso "no se pudo conectar", para no apilar
    // avisos ni reintentar en bucle.
    private boolean avisoError = false;

    // Campo seleccionado en la pantalla de configuracion: el mando escribe en el
    // como un teclado numerico, sin salir de la pantalla.
    private EditText campoActivo = null;

    // Pulsacion larga en el ok/enter: entrada a la configuracion.
    private long okDesde = 0;
    /**
     * Threshold in milliseconds for a long press of OK or Atras. The press length is measured from
     * the first DOWN to the UP.
     */
    private static final long LARGO_PARA_CONFIG = 1500;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The window flag and setKeepScreenOn on the root view both keep the display from sleeping
        // while the activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Single container shared by every screen. Each screen method empties it before adding its
        // own views.
        raiz = new FrameLayout(this);
        raiz.setKeepScreenOn(true);
        raiz.setBackgroundColor(Color.parseColor("#0f172a"));
        setContentView(raiz);
        OcultarBarras();

        // ruta del tablero dentro del servidor
        pagina = getString(R.string.ruta_default);

        // The same three reads are repeated wherever the form is rebuilt, so that the form always
        // starts from what is saved on disk.
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        String equipo = sp.getString("equipo", "");
        // With no saved port this falls back to the integer resource, so puertoGuardado is
        // positive unless the resource or a stored value is zero or negative.
        int puertoGuardado = sp.getInt("puerto", getResources().getInteger(R.integer.puerto_default));
        boolean noPedir = sp.getBoolean("no_pedir", false);

        if (noPedir && equipo.length() > 0 && puertoGuardado > 0) {
            servidor = "http://" + equipo + ":" + puertoGuardado;
            puerto = puertoGuardado;
            MostrarSplash();
        } else {
            // Si faltan los datos, NO se conecta a una IP inventada: se pide equipo y
            // puerto, se prueba que el servicio realmente responda, y solo entonces
            // se entra al tablero.
            MostrarConfig(equipo, puertoGuardado, noPedir);
        }
    }

    /**
     * The immersive sticky flags hide the status and navigation bars. A swipe brings them back for
     * a moment, and onWindowFocusChanged and onBackPressed reapply the flags.
     */
    private void OcultarBarras() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void MostrarSplash() {
        // Replaces whatever screen was shown, including the config form when it is called from
        // Conectar.
        raiz.removeAllViews();
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Full width with wrap height at first. The height is then replaced by 42% of the display
        // height, or 360 px if reading the display metrics throws.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // El logo ocupa solo parte de la altura de la pantalla.
        try { lp.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.42); } catch (Exception e) { lp.height = 360; }
        caja.addView(logo, lp);
        raiz.addView(caja, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The splash stays up for 2500 ms on the main thread before the decision below runs.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // Si el equipo quedo vacio NO se intenta conectar a una direccion
                // inventada: se vuelve a pedir contra que equipo conectarse.
                if (servidor == null || servidor.length() < 8) {
                    SharedPreferences spA = getSharedPreferences(PREFS, MODE_PRIVATE);
                    MostrarConfig(spA.getString("equipo", ""),
                            spA.getInt("puerto", getResources().getInteger(R.integer.puerto_default)),
                            spA.getBoolean("no_pedir", false));
                    return;
                }
                ArrancarWeb(servidor + pagina);
            }
        }, 2500);
    }

    // Prueba de conexion REAL contra el servicio (no ping: el servicio responde por
    // TCP). Manda una linea GET y verifica que contesta algo. Corre en el hilo de
    // fondo que la llama desde la pantalla de configuracion.
    //
    // Devuelve un MENSAJE con el porque cuando falla (se muestra en la misma pantalla
    // para que el operador no tenga que adivinar), o null si conecto bien.
    private String ProbarServicio(String host, int port) {
        // Plain socket, so the check needs only a TCP listener that answers with at least one
        // byte, not a valid HTTP response. It must run off the main thread because connect and
        // read block.
        Socket s = new Socket();
        try {
            // Connect timeout of 4000 ms. A failure here raises SocketTimeoutException,
            // UnknownHostException or ConnectException, each mapped below.
            s.connect(new InetSocketAddress(host, port), 4000);
            // The same 4000 ms limit applies to the read, so a reachable but silent service also
            // ends as SocketTimeoutException. The worst case is about 8 s in total.
            s.setSoTimeout(4000);
            OutputStream os = s.getOutputStream();
            // Minimal HTTP/1.0 request with a Host header, encoded as UTF-8. Any reply byte counts
            // as success, whatever the status.
            String req = "GET / HTTP/1.0\r\nHost: " + host + "\r\n\r\n";
            os.write(req.getBytes("UTF-8"));
            os.flush();
            // read() blocks until one byte arrives, returns -1 if the peer closes without sending
            // anything, and throws on timeout.
            int b = s.getInputStream().read(); // espera al menos un byte de respuesta
            // The connection was accepted but closed with no data. This is reported as a failure.
            if (b < 0) return "El equipo " + host + ":" + port + " no contesto nada.";
            return null; // conecto y contesto: el servicio esta ahi
        } catch (SocketTimeoutException e) {
            // A timeout during either connect or read ends up here, with the same message.
            return "El equipo " + host + " no contesto en 4 segundos.\n\n"
                 + "Revise que este encendido y en la misma red.";
        } catch (UnknownHostException e) {
            // The host string did not resolve, which is typical when a machine name is typed
            // instead of an IP.
            return "No se encontro \"" + host + "\".\n\n"
                 + "Android no resuelve nombres de equipo por NetBIOS.\n"
                 + "Use la IP, por ejemplo 192.168.1.10";
        } catch (ConnectException e) {
            // Usually a refused connection: the host is reachable, but nothing listens on that
            // port.
            return "El equipo " + host + " no acepta conexiones en el puerto " + port + ".\n\n"
                 + "Revise el puerto: el servicio local usa 17777 y las\n"
                 + "pantallas de turnos el 17900.";
        } catch (Exception e) {
            // Any other exception. If it has no message, the text shows "null", because string
            // concatenation turns a null into that word.
            return "No se pudo conectar: " + e.getMessage();
        } finally {
            // Runs on every path, including the success return, so the probe socket is always
            // closed. Close errors are ignored.
            try { s.close(); } catch (Exception e2) { }
        }
    }

    // --- servidores ya usados -------------------------------------------------
    // Lista "equipo:puerto;equipo:puerto", el mas reciente primero y sin repetidos
    // (hasta 6), para no obligar a reescribir la IP.
    private void GuardarServidorUsado(String equipo, int puerto) {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            String linea = sp.getString("servidores", "");
            String token = equipo + ":" + puerto;
            ArrayList<String> lista = new ArrayList<String>();
            // The new entry goes first, which keeps the list newest-first.
            lista.add(token);
            if (linea != null && linea.length() > 0) {
                for (String t : linea.split(";")) {
                    t = t.trim();
                    // Copies older entries in order, skips blanks and the one just added, and caps
                    // the total at 6. For example, stored "a:1;b:2" plus saving "b:2" gives
                    // "b:2;a:1".
                    if (t.length() > 0 && !t.equals(token) && lista.size() < 6) lista.add(t);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < lista.size(); i++) {
                if (i > 0) sb.append(";");
                sb.append(lista.get(i));
            }
            // apply() writes asynchronously. The joined string has no trailing separator.
            sp.edit().putString("servidores", sb.toString()).apply();
        } catch (Exception e) { }
    }

    /**
     * Adds one button per stored "equipo:puerto" entry under a heading. Tapping a button fills
     * both fields but does not change which field is active.
     */
    private void AgregarServidoresUsados(LinearLayout caja, final EditText tEquipo, final EditText tPuerto) {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            String linea = sp.getString("servidores", "");
            // With no history, nothing is added, not even the heading.
            if (linea == null || linea.length() == 0) return;
            TextView tit = new TextView(this);
            tit.setText("Ya usados");
            tit.setTextColor(Color.parseColor("#94a3b8"));
            tit.setTextSize(14);
            tit.setPadding(0, 28, 0, 8);
            caja.addView(tit);
            for (String t : linea.split(";")) {
                t = t.trim();
                if (t.length() == 0) continue;
                final String token = t;
                Button b = new Button(this);
                b.setText(token);
                b.setTextSize(15);
                b.setAllCaps(false);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Only entries that split into exactly two parts fill the fields. Anything
                        // else is ignored when tapped.
                        String[] p = token.split(":");
                        if (p.length == 2) {
                            tEquipo.setText(p[0]);
                            tPuerto.setText(p[1]);
                        }
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = 8;
                caja.addView(b, lp);
            }
        } catch (Exception e) { /* lista no es vital */ }
    }

    // --- aviso de error de conexion -------------------------------------------
    // Cuando el equipo guardado no responde (o esta mal escrito), NO se deja la
    // pantalla pensando con el spinner del navegador: se muestra el problema, la
    // direccion guardada y como cambiarla.
    private void MostrarErrorConexion(String motivo, String url) {
        // One notice at a time. The old and new WebViewClient error callbacks can both fire for
        // one failure, and later failures are dropped until the flag is cleared.
        if (avisoError) return;   // ya hay un aviso en pantalla, no apilar
        avisoError = true;
        // Removes the WebView from the screen. The field web is left as it is here; the button
        // handlers and onBackPressed set it to null.
        raiz.removeAllViews();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(40, 60, 40, 60);

        TextView t1 = new TextView(this);
        t1.setText("No se pudo conectar");
        t1.setTextColor(Color.parseColor("#f8fafc"));
        t1.setTextSize(24);
        t1.setTypeface(Typeface.DEFAULT_BOLD);
        t1.setGravity(Gravity.CENTER);
        box.addView(t1);

        TextView t2 = new TextView(this);
        // Shows the saved servidor value, or "(vacia)" if it is empty, and appends the failure
        // reason in parentheses when there is one.
        t2.setText("La direccion que tiene guardada es:\n\n"
                + (servidor != null && servidor.length() > 0 ? servidor : "(vacia)")
                + "\n\nAndroid no resuelve nombres de equipo por NetBIOS: use la IP."
                + "\n\nEjemplo: 192.168.1.10"
                + (motivo != null && motivo.length() > 0 ? "\n\n(" + motivo + ")" : ""));
        t2.setTextColor(Color.parseColor("#94a3b8"));
        t2.setTextSize(15);
        t2.setGravity(Gravity.CENTER);
        t2.setPadding(0, 24, 0, 36);
        box.addView(t2);

        Button btnCambiar = new Button(this);
        btnCambiar.setText("Cambiar la direccion");
        btnCambiar.setTextSize(17);
        btnCambiar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the notice flag, releases and drops the WebView and cancels every pending
                // post on handler (the watchdog loop) before rebuilding the form from the saved
                // preferences.
                avisoError = false;
                if (web != null) web.destroy();
                web = null;
                handler.removeCallbacksAndMessages(null);
                SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
                MostrarConfig(sp.getString("equipo", ""),
                        sp.getInt("puerto", getResources().getInteger(R.integer.puerto_default)),
                        sp.getBoolean("no_pedir", false));
            }
        });
        box.addView(btnCambiar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button btnReintentar = new Button(this);
        btnReintentar.setText("Probar de nuevo");
        btnReintentar.setTextSize(17);
        btnReintentar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is cleared before reloading, so that a new failure can show the notice
                // again.
                avisoError = false;
                ArrancarWeb(servidor + pagina);
            }
        });
        LinearLayout.LayoutParams lpR = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpR.topMargin = 16;
        box.addView(btnReintentar, lpR);

        Button btnSalir = new Button(this);
        btnSalir.setText("Salir");
        btnSalir.setTextSize(17);
        btnSalir.setOnClickListener(new View.OnClickListener() {
            // Closes the activity.
            public void onClick(View v) { finish(); }
        });
        LinearLayout.LayoutParams lpS = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpS.topMargin = 16;
        box.addView(btnSalir, lpS);

        scroll.addView(box);
        raiz.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // --- pantallita de configuracion ---
    private void MostrarConfig(String equipo, int puerto, boolean noPedir) {
        // Replaces the current screen. The method builds every view fresh, so its listeners
        // capture only the views of this particular form.
        raiz.removeAllViews();
        // ScrollView: el logo + 2 campos + botones + aviso no caben siempre en
        // pantalla. Asi queda scrolleable en vez de que el boton "Conectar" se
        // corte fuera de pantalla.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setGravity(Gravity.CENTER);
        // Side padding shared by the form.
        int m = 60;
        form.setPadding(m, 40, m, 40);
        // El mismo splash de la animacion, grande, para identificar la app
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.splash);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpi.gravity = Gravity.CENTER_HORIZONTAL;
        lpi.bottomMargin = 20;
        // The logo is 38% of the display height here, or 320 px if reading the metrics throws.
        try { lpi.height = (int)(getResources().getDisplayMetrics().heightPixels * 0.38); } catch (Exception e) { lpi.height = 320; }
        form.addView(iv, lpi);

        TextView h1 = new TextView(this);
        h1.setText("Conectar con el servicio");
        h1.setTextColor(Color.parseColor("#f8fafc"));
        h1.setTextSize(20);
        h1.setTypeface(Typeface.DEFAULT_BOLD);
        h1.setGravity(Gravity.CENTER);
        h1.setPadding(0, 0, 0, 24);
        form.addView(h1);

        // Los campos se llenan con el mando o con el teclado numerico en pantalla,
        // no con un teclado de software. Parten con el equipo y puerto guardados.
        // El boton ABC (mas abajo) permite escribir un nombre en EQUIPO.
        TextView l1 = new TextView(this);
        l1.setText("Equipo (IP del PC con el servicio)");
        l1.setTextColor(Color.parseColor("#94a3b8"));
        l1.setTextSize(14);
        l1.setPadding(0, 0, 0, 6);
        form.addView(l1);
        // Starts with the saved host. Its type allows letters, so the ABC button can switch to the
        // system keyboard for a name.
        final EditText tEquipo = new EditText(this);
        tEquipo.setText(equipo);
        tEquipo.setHint("192.168.1.10  (no el nombre)");
        tEquipo.setHintTextColor(Color.parseColor("#475569"));
        tEquipo.setTextColor(Color.parseColor("#f8fafc"));
        tEquipo.setTextSize(18);
        tEquipo.setSingleLine(true);
        tEquipo.setInputType(android.text.InputType.TYPE_CLASS_TEXT); // permite letras para el modo nombre
        tEquipo.setBackgroundColor(Color.parseColor("#1e293b"));
        tEquipo.setPadding(24, 20, 24, 20);
        form.addView(tEquipo, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView l2 = new TextView(this);
        l2.setText("Puerto");
        l2.setTextColor(Color.parseColor("#94a3b8"));
        l2.setTextSize(14);
        l2.setPadding(0, 24, 0, 6);
        form.addView(l2);
        final EditText tPuerto = new EditText(this);
        // A non-positive port passed in is replaced by the default resource, so the field never
        // starts empty or at zero through this path.
        tPuerto.setText(String.valueOf(puerto > 0 ? puerto : getResources().getInteger(R.integer.puerto_default)));
        tPuerto.setTextColor(Color.parseColor("#f8fafc"));
        tPuerto.setTextSize(18);
        tPuerto.setSingleLine(true);
        tPuerto.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        tPuerto.setBackgroundColor(Color.parseColor("#1e293b"));
        tPuerto.setPadding(24, 20, 24, 20);
        form.addView(tPuerto, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Los campos no toman foco: el campo activo se marca con la botonera
        // EQUIPO | PUERTO de abajo.
        tEquipo.setFocusable(false);
        // Neither field can take focus, so hardware digit keys are not typed into them by the
        // system. They reach dispatchKeyEvent, which sends them to Teclear.
        tEquipo.setFocusableInTouchMode(false);
        tPuerto.setFocusable(false);
        tPuerto.setFocusableInTouchMode(false);
        // campo activo; el ID distingue EQUIPO de PUERTO al teclear.
        final EditText[] cual = { tEquipo };
        // Teclear tells the fields apart by these ids, and only 9002 is treated as the port.
        tEquipo.setId(9001);
        tPuerto.setId(9002);
        // The host field is active by default, so digits typed before any selection go there.
        campoActivo = tEquipo;

        // Botonera EQUIPO | PUERTO: alterna A QUIEN le meten los numeros. Es una
        // fila APARTE bajo los dos campos (no dentro de ellos): asi no le quita el
        // ancho al equipo y se puede marcar bien el activo.
        LinearLayout barraC = new LinearLayout(this);
        barraC.setOrientation(LinearLayout.HORIZONTAL);
        final Button bEq = new Button(this);
        bEq.setText("EQUIPO");
        final Button bPt = new Button(this);
        bPt.setText("PUERTO");
        bEq.setTextSize(15);
        bPt.setTextSize(15);
        LinearLayout.LayoutParams lpC1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lpC1.setMargins(4, 24, 4, 0);
        barraC.addView(bEq, lpC1);
        LinearLayout.LayoutParams lpC2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lpC2.setMargins(4, 24, 4, 0);
        barraC.addView(bPt, lpC2);
        form.addView(barraC, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Repaints both selector buttons from cual[0]: blue with a "(escribiendo)" suffix on the
        // active one, grey on the other. It must run after every change of selection.
        final Runnable pintar = new Runnable() {
            public void run() {
                boolean eq = (cual[0] == tEquipo);
                bEq.setBackgroundColor(Color.parseColor(eq ? "#2563eb" : "#334155"));
                bPt.setBackgroundColor(Color.parseColor(eq ? "#334155" : "#2563eb"));
                bEq.setTextColor(eq ? Color.WHITE : Color.parseColor("#94a3b8"));
                bPt.setTextColor(eq ? Color.parseColor("#94a3b8") : Color.WHITE);
                // texto explicito: el operador debe VER a que campo van los numeros
                bEq.setText(eq ? "EQUIPO (escribiendo)" : "EQUIPO");
                bPt.setText(eq ? "PUERTO" : "PUERTO (escribiendo)");
            }
        };
        // Keeps cual[0] and campoActivo pointing at the same field, then repaints.
        bEq.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cual[0] = tEquipo; campoActivo = tEquipo; pintar.run(); } });
        bPt.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cual[0] = tPuerto; campoActivo = tPuerto; pintar.run(); } });
        // Initial paint, so the default selection (host) is visible at once.
        pintar.run();

        // Boton ABC: enfoca el campo EQUIPO para escribir un nombre con el
        // teclado del sistema.
        Button bAbc = new Button(this);
        bAbc.setText("ABC  (escribir un nombre)");
        bAbc.setTextSize(13);
        bAbc.setTextColor(Color.parseColor("#94a3b8"));
        bAbc.setBackgroundColor(Color.parseColor("#1e293b"));
        LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        la.setMargins(4, 10, 4, 0);
        form.addView(bAbc, la);
        bAbc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // vuelve enfocable el campo EQUIPO y muestra el teclado de software
                try {
                    // Focusable must be turned back on before requestFocus can succeed. After
                    // that, the soft keyboard types straight into the field without going through
                    // Teclear.
                    tEquipo.setFocusableInTouchMode(true);
                    tEquipo.setFocusable(true);
                    tEquipo.requestFocus();
                    InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_IMPLICIT asks for the keyboard without forcing it. The null check
                    // covers a missing service.
                    if (imm != null) imm.showSoftInput(tEquipo, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception e) { }
            }
        });

        // Teclado numerico en pantalla: cuatro filas de tres teclas. Cada tecla se
        // pulsa tocandola o con el mando (d-pad + ok) y escribe en el campo activo.
        final String[] teclas = { "1","2","3","4","5","6","7","8","9",".","0","<"};
        LinearLayout fila = null;
        for (int i = 0; i < teclas.length; i++) {
            // A new row starts at i = 0, 3, 6 and 9. Each key is then added to the row most
            // recently created.
            if (i % 3 == 0) {
                fila = new LinearLayout(this);
                fila.setOrientation(LinearLayout.HORIZONTAL);
                form.addView(fila, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            final String tecla = teclas[i];
            Button b = new Button(this);
            b.setText(tecla);
            b.setTextSize(20);
            b.setTextColor(Color.WHITE);
            // Que el d-pad PUEDA enfocar la tecla al saltar con las flechas; sin
            // foco el ok del mando no llega al boton.
            b.setFocusable(true);
            LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lpb.setMargins(4, 4, 4, 4);
            fila.addView(b, lpb);
            // Copies the selection into campoActivo before typing, so that on-screen taps and
            // remote digits always write to the same field.
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { campoActivo = cual[0]; Teclear(tecla); } });
        }

        // servidores ya usados (si los hay): un toque llena equipo y puerto, sin reescribir
        AgregarServidoresUsados(form, tEquipo, tPuerto);

        final CheckBox cb = new CheckBox(this);
        cb.setText("No volver a pedir estos datos");
        cb.setTextColor(Color.parseColor("#f8fafc"));
        cb.setTextSize(15);
        // Starts from the saved no_pedir value and is saved only after a successful probe.
        cb.setChecked(noPedir);
        cb.setPadding(0, 28, 0, 0);
        form.addView(cb);

        // Shared status line. It is hidden until needed, and its colour is changed by each use:
        // red for errors, yellow while probing, green after a reset.
        TextView aviso = new TextView(this);
        aviso.setTextColor(Color.parseColor("#fca5a5"));
        aviso.setTextSize(14);
        aviso.setPadding(0, 16, 0, 0);
        aviso.setVisibility(View.GONE);
        form.addView(aviso);

        // Boton para BORRAR todo lo guardado y empezar en blanco, sin tener que
        // desinstalar la app.
        Button bReset = new Button(this);
        bReset.setText("Empezar de cero");
        bReset.setTextSize(15);
        bReset.setTextColor(Color.parseColor("#fecaca"));
        bReset.setBackgroundColor(Color.parseColor("#7f1d1d"));
        bReset.setPadding(30, 16, 30, 16);
        LinearLayout.LayoutParams lpr = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpr.topMargin = 24;
        form.addView(bReset, lpr);
        bReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // commit() writes synchronously and removes every key, including the history.
                // History buttons already on screen stay until the form is rebuilt.
                try { getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().commit(); }
                catch (Exception e) { /* ignora */ }
                tEquipo.setText("");
                // Fields and selection return to their startup state: empty host, default port,
                // host active.
                tPuerto.setText(String.valueOf(getResources().getInteger(R.integer.puerto_default)));
                cb.setChecked(false);
                campoActivo = tEquipo;
                cual[0] = tEquipo;
                pintar.run();
                aviso.setTextColor(Color.parseColor("#86efac"));
                aviso.setText("Listo: se borro todo. Escriba la IP y el puerto de nuevo.");
                aviso.setVisibility(View.VISIBLE);
            }
        });

        Button btn = new Button(this);
        btn.setText("Conectar");
        btn.setTextSize(18);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(Color.WHITE);
        btn.setBackgroundColor(Color.parseColor("#2563eb"));
        btn.setPadding(40, 22, 40, 22);
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpb.topMargin = 28;
        form.addView(btn, lpb);
        btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Trimmed, so a host made only of spaces counts as empty.
            final String equipoFinal = tEquipo.getText().toString().trim();
            String textoPuerto = tPuerto.getText().toString().trim();
            if (equipoFinal.length() == 0) { aviso.setText("Escriba el nombre o la IP del equipo."); aviso.setVisibility(View.VISIBLE); return; }
            int pNum = 0;
            // Text that is not a number becomes 0 and is rejected by the range check.
            try { pNum = Integer.parseInt(textoPuerto); } catch (Exception e) { pNum = 0; }
            // Valid TCP ports only. For example, 0 or 70000 is rejected, and 8080 passes.
            if (pNum <= 0 || pNum > 65535) {
                aviso.setText("El puerto tiene que ser un numero entre 1 y 65535.");
                aviso.setVisibility(View.VISIBLE); return;
            }
            // ANTES de guardar nada: probar que el servicio REALMENTE responda ahi.
            // Si no, no se entra al tablero y se deja un mensaje claro en pantalla.
            aviso.setTextColor(Color.parseColor("#fcd34d"));
            aviso.setText("Probando " + equipoFinal + ":" + pNum + "...");
            aviso.setVisibility(View.VISIBLE);
            // Disabled while the probe runs, so a second tap cannot start a parallel probe. It is
            // enabled again on both outcomes.
            btn.setEnabled(false);
            btn.setText("Probando...");
            // Final copies, so the background thread and the UI callback see the values as they
            // were at the moment of the tap.
            final int puertoFinal = pNum;
            final boolean noPedirFinal = cb.isChecked();
            new Thread(new Runnable() {
                public void run() {
                    // Blocking network call, done on the new thread.
                    final String falla = ProbarServicio(equipoFinal, puertoFinal);
                    // View updates go back to the main thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            btn.setEnabled(true);
                            btn.setText("Conectar");
                            if (falla != null) {
                                aviso.setTextColor(Color.parseColor("#fca5a5"));
                                aviso.setText(falla);
                                aviso.setVisibility(View.VISIBLE);
                                return;
                            }
                            // Preferences are written only after the probe succeeds, so a failed
                            // attempt leaves the previous settings untouched.
                            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                                    .putString("equipo", equipoFinal)
                                    .putInt("puerto", puertoFinal)
                                    .putBoolean("no_pedir", noPedirFinal)
                                    .apply();
                            GuardarServidorUsado(equipoFinal, puertoFinal);
                            // Sets servidor before the splash, which checks it and loads servidor
                            // + pagina after 2.5 s.
                            servidor = "http://" + equipoFinal + ":" + puertoFinal;
                            MainActivity.this.puerto = puertoFinal;
                            MostrarSplash();
                        }
                    });
                }
            }).start();
        }});

        scroll.addView(form);
        raiz.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Marks config mode for dispatchKeyEvent and onBackPressed.
        pantallaConfig = scroll;
    }

    private void ArrancarWeb(String url) {
        // Clearing pantallaConfig switches key handling to page mode: long OK or Atras, and
        // forwarding to JavaScript.
        raiz.removeAllViews();
        pantallaConfig = null;
        // A new WebView on every call. The field then refers to this one, and the previous one,
        // already detached by removeAllViews, is released.
        if (web != null) web.destroy();
        web = new WebView(this);
        web.setKeepScreenOn(true);
        WebSettings ws = web.getSettings();
        // Lets the page start audio or video without a user tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        // JavaScript and DOM storage are needed for the page scripts and for the
        // evaluateJavascript calls made by this class.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        // Always fetches from the server instead of the cache, so each reload picks up current
        // content.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setBuiltInZoomControls(false);
        ws.setSupportZoom(false);
        // El WebView puede tomar foco, tambien en modo tactil.
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.setBackgroundColor(Color.parseColor("#0f172a"));
        // The previous page's speech engine is shut down before the new bridge creates its own.
        if (bridgeVoz != null) bridgeVoz.cerrar();
        bridgeVoz = new PuenteVoz();
        // Exposes the bridge to page scripts as window.VozAndroid. Only its @JavascriptInterface
        // methods can be called from there.
        web.addJavascriptInterface(bridgeVoz, "VozAndroid");
        // A default chrome client, which enables the chrome callbacks with their default
        // behaviour.
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Un fallo de conexion muestra una pantalla de error con la direccion
            // guardada y como cambiarla.
            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Older callback form. Any error reported through it opens the notice.
                MostrarErrorConexion(description, failingUrl);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only failures of the main document open the notice. Errors on images, scripts or
                // other subresources are ignored.
                if (request != null && request.isForMainFrame()) {
                    MostrarErrorConexion(String.valueOf(error.getDescription()), request.getUrl().toString());
                }
            }
            // Al terminar de cargar se le pasa al tablero la version instalada de la app.
            @Override
            public void onPageFinished(WebView view, String url) {
                // A finished load of the page on screen allows a later failure to show the notice
                // again. After an error the WebView also reports finished, but the notice has
                // already taken it off the screen, so the flag stays.
                if (view.getParent() != null) avisoError = false;   // conecto bien: se puede volver a avisar si vuelve a caer
                try {
                    // Reads the installed versionName and passes it to the page.
                    String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    // The hook is called only if the page defines window.__versionApp. The version
                    // is placed inside single quotes as a JavaScript string.
                    view.evaluateJavascript(
                        "window.__versionApp && window.__versionApp('" + v + "');",
                        null);
                } catch (Exception e) { /* version sin dato: el tablero se queda igual */ }
            }
        });
        raiz.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Loads the URL and then starts the watchdog, which checks for the first time 5 minutes
        // later.
        web.loadUrl(url);
        Vigilar();
    }

    /**
     * Main-thread handler used only by the watchdog. The error and config paths call
     * removeCallbacksAndMessages(null) on it to stop the loop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Vigilante: SOLO recarga si la pagina quedo realmente en blanco. Revisa
    // cada 5 min; comprueba con JS si el cuerpo trae texto y si no, recarga.
    private void Vigilar() {
        // First run after 300000 ms, that is 5 minutes.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (web != null) {
                    // The script returns the length of the body's visible text, or 0 when there is
                    // no body.
                    web.evaluateJavascript(
                        "(function(){ return document.body ? document.body.innerText.length : 0; })()",
                        new ValueCallback<String>() {
                            public void onReceiveValue(String valor) {
                                // evaluateJavascript hands back the result as JSON text, so a
                                // length of zero arrives as "0". The quoted form and null are also
                                // treated as blank. For example, "0" triggers a reload and "152"
                                // does not.
                                boolean blanco = (valor == null || valor.equals("0") || valor.equals("\"0\""));
                                if (blanco && web != null) web.reload();
                            }
                        });
                }
                // Posts itself again every 5 minutes, whether or not the WebView still exists.
                handler.postDelayed(this, 300000); // 5 min
            }
        }, 300000);
    }

    // Al recuperar el foco se vuelven a ocultar las barras del sistema.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus returns after dialogs, toasts or a swipe that showed the bars. Hiding them again
        // keeps the screen full.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) OcultarBarras();
    }

    // ============================================================================
    // BOTONES DEL CONTROL REMOTO POR BLUETOOTH
    //
    // El control es un teclado bluetooth y el sistema le entrega las teclas a la app.
    // Cada tecla se le avisa al tablero; algunas ademas se consumen para que el
    // sistema no reaccione a ellas por su cuenta.
    // ============================================================================

    // Teclas del control que la app consume despues de avisarlas al tablero.
    private boolean esTeclaDeBoton(int keyCode) {
        // Keys listed here are consumed after they are passed to the page, so the system does not
        // act on them (volume change, media, confirm).
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_ENTER:          // ok
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
        }
        return false;
    }

    private String nombreDeTecla(int keyCode) {
        // Readable names sent to the page along with the numeric code. Keys not listed fall
        // through to the second switch.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME: return "HOME";
            case KeyEvent.KEYCODE_BACK: return "BACK";
            case KeyEvent.KEYCODE_0: return "0";
            case KeyEvent.KEYCODE_1: return "1";
            case KeyEvent.KEYCODE_2: return "2";
            case KeyEvent.KEYCODE_3: return "3";
            case KeyEvent.KEYCODE_4: return "4";
            case KeyEvent.KEYCODE_5: return "5";
            case KeyEvent.KEYCODE_6: return "6";
            case KeyEvent.KEYCODE_7: return "7";
            case KeyEvent.KEYCODE_8: return "8";
            case KeyEvent.KEYCODE_9: return "9";
            case KeyEvent.KEYCODE_ENTER: return "ENTER";
            case KeyEvent.KEYCODE_SPACE: return "SPACE";
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return "NUMPAD_ENTER";
            case KeyEvent.KEYCODE_VOLUME_UP: return "VOLUME_UP";
            case KeyEvent.KEYCODE_VOLUME_DOWN: return "VOLUME_DOWN";
            case KeyEvent.KEYCODE_VOLUME_MUTE: return "VOLUME_MUTE";
            case KeyEvent.KEYCODE_MUTE: return "MUTE";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "MEDIA_PLAY_PAUSE";
            case KeyEvent.KEYCODE_MEDIA_PLAY: return "MEDIA_PLAY";
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return "MEDIA_PAUSE";
            case KeyEvent.KEYCODE_MEDIA_STOP: return "MEDIA_STOP";
            case KeyEvent.KEYCODE_MEDIA_NEXT: return "MEDIA_NEXT";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: return "MEDIA_PREVIOUS";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "MEDIA_REWIND";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "MEDIA_FAST_FORWARD";
            case KeyEvent.KEYCODE_HEADSETHOOK: return "HEADSETHOOK";
            case KeyEvent.KEYCODE_TV: return "TV";
            case KeyEvent.KEYCODE_CHANNEL_UP: return "CHANNEL_UP";
            case KeyEvent.KEYCODE_CHANNEL_DOWN: return "CHANNEL_DOWN";
            case KeyEvent.KEYCODE_GUIDE: return "GUIDE";
            case KeyEvent.KEYCODE_INFO: return "INFO";
            case KeyEvent.KEYCODE_CAPTIONS: return "CAPTIONS";
            case KeyEvent.KEYCODE_SETTINGS: return "SETTINGS";
            case KeyEvent.KEYCODE_PROG_RED: return "BOTON_ROJO";
            case KeyEvent.KEYCODE_PROG_GREEN: return "BOTON_VERDE";
            case KeyEvent.KEYCODE_PROG_YELLOW: return "BOTON_AMARILLO";
            case KeyEvent.KEYCODE_PROG_BLUE: return "BOTON_AZUL";
            case KeyEvent.KEYCODE_DPAD_UP: return "DPAD_UP";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "DPAD_DOWN";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "DPAD_LEFT";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "DPAD_RIGHT";
            case KeyEvent.KEYCODE_DPAD_CENTER: return "DPAD_CENTER (OK)";
            case KeyEvent.KEYCODE_MENU: return "MENU";
            case KeyEvent.KEYCODE_SEARCH: return "SEARCH";
        }
        // numeros del teclado numerico (NUMPAD es 144..153)
        switch (keyCode) {
            // Keypad digits get their own names, separate from the top-row digits handled above.
            case KeyEvent.KEYCODE_NUMPAD_0: return "NUMERO 0"; case KeyEvent.KEYCODE_NUMPAD_1: return "NUMERO 1";
            case KeyEvent.KEYCODE_NUMPAD_2: return "NUMERO 2"; case KeyEvent.KEYCODE_NUMPAD_3: return "NUMERO 3";
            case KeyEvent.KEYCODE_NUMPAD_4: return "NUMERO 4"; case KeyEvent.KEYCODE_NUMPAD_5: return "NUMERO 5";
            case KeyEvent.KEYCODE_NUMPAD_6: return "NUMERO 6"; case KeyEvent.KEYCODE_NUMPAD_7: return "NUMERO 7";
            case KeyEvent.KEYCODE_NUMPAD_8: return "NUMERO 8"; case KeyEvent.KEYCODE_NUMPAD_9: return "NUMERO 9";
        }
        // Fallback for any other key, for example "KEYCODE_66" if a code had no case.
        return "KEYCODE_" + keyCode;
    }

    /**
     * Handles every key before the views. The order is: config typing, then long OK and Atras
     * handling, then forwarding to the page, and finally the normal system dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // El mando puede ESCRIBIR los campos de configuracion (modo teclado
        // numerico): las teclas de numero se meten al campo activo.
        if (event != null && pantallaConfig != null && campoActivo != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only DOWN events in config mode with an active field reach this branch, so each
            // press types exactly once.
            int k = event.getKeyCode();
            String dig = null;
            // KEYCODE_0 is 7, so for example KEYCODE_5 (12) minus 7 gives "5".
            if (k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9) dig = String.valueOf(k - KeyEvent.KEYCODE_0); // 7..16
            else if (k >= KeyEvent.KEYCODE_NUMPAD_0 && k <= KeyEvent.KEYCODE_NUMPAD_9) dig = String.valueOf(k - KeyEvent.KEYCODE_NUMPAD_0); // NUMPAD aparte!
            else if (k == KeyEvent.KEYCODE_PERIOD) dig = ".";
            else if (k == KeyEvent.KEYCODE_DEL) dig = "<";
            // Typed keys are consumed. Other keys, such as the directional pad and OK, continue so
            // they can move between and press the on-screen buttons.
            if (dig != null) { Teclear(dig); return true; }
        }
        // Fuera de la configuracion: un OK largo (se mide al soltar) abre la
        // configuracion; el atras corto recarga y el largo abre la configuracion.
        if (event != null && pantallaConfig == null) {
            int k = event.getKeyCode();
            int act = event.getAction();
            // The three codes remotes send for OK share one timer.
            boolean okBtn = (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER);
            if (okBtn) {
                if (act == KeyEvent.ACTION_DOWN) {
                    // Only the first DOWN records the start time. Auto-repeat DOWNs while the key
                    // is held keep the original time.
                    if (okDesde == 0) okDesde = SystemClock.elapsedRealtime();
                } else if (act == KeyEvent.ACTION_UP) {
                    // Press length at release. For example, held from 10000 ms to 11800 ms gives
                    // 1800, which is at least 1500, so the form opens.
                    long pres = (okDesde == 0) ? 0 : (SystemClock.elapsedRealtime() - okDesde);
                    okDesde = 0;
                    // A long press is consumed on release. A short OK continues below, where its
                    // DOWN was already passed to the page.
                    if (pres >= LARGO_PARA_CONFIG) { IrAConfiguracion(); return true; }
                }
            }
            // --- BOTON ATRAS: se RETIENE y se decide al SOLTAR -------------------
            // La pulsacion larga (o un atras con el aviso de error en pantalla) abre
            // la configuracion; el atras corto recarga el tablero. Se consumen el
            // DOWN y el UP para que el sistema no se entere.
            if (k == KeyEvent.KEYCODE_BACK) {
                if (act == KeyEvent.ACTION_DOWN) {
                    // Both DOWN and UP of Atras are consumed here, so in page mode the system back
                    // action and onBackPressed are not triggered by this key.
                    if (backDesde == 0) backDesde = SystemClock.elapsedRealtime();
                    return true;
                } else if (act == KeyEvent.ACTION_UP) {
                    // Same timing rule as OK, with its own timer field.
                    long pres = (backDesde == 0) ? 0 : (SystemClock.elapsedRealtime() - backDesde);
                    backDesde = 0;
                    // When the error notice is showing, any Atras press opens the form, whatever
                    // its length.
                    if (pres >= LARGO_PARA_CONFIG || avisoError) {
                        IrAConfiguracion();
                    } else {
                        // Atras corto: recarga el tablero.
                        if (web != null) web.reload();
                        // Reminds the user how to open the form. A failure to show the toast is
                        // ignored.
                        try { Toast.makeText(this, "Manten OK o Atras para Configuracion", Toast.LENGTH_SHORT).show(); } catch (Exception e) {}
                    }
                    return true;
                }
            }
        }

        // Dentro de la pagina: cada tecla pulsada se le avisa al tablero (codigo y
        // nombre). Las teclas de esTeclaDeBoton se consumen para que el sistema no
        // reaccione a ellas; el resto sigue su camino normal.
        try {
            // Only DOWN events are forwarded, so each press reaches the page once (plus any
            // auto-repeat).
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = event.getKeyCode();
                // Forwarding is limited to page mode with a WebView and no error notice.
                if (pantallaConfig == null && web != null && !avisoError) {
                    String nombre = nombreDeTecla(keyCode);
                    // Calls two page hooks if they exist: one with the code and the name, one with
                    // the code as a string. Single quotes are removed from the name so that it
                    // cannot end the JavaScript string literal.
                    web.evaluateJavascript(
                        "window.__teclaAndroid && window.__teclaAndroid(" + keyCode
                        + ", '" + nombre.replace("'", "") + "');"
                        + "window.__botonBluetooth && window.__botonBluetooth('" + keyCode + "');",
                        null);
                    // Listed keys stop here. The rest, such as the directional pad, continue so
                    // that the page can also receive them as normal key events.
                    if (esTeclaDeBoton(keyCode)) return true;
                }
            }
        } catch (Exception ignorar) { }
        // Everything not consumed above goes through the normal dispatch, which includes
        // onBackPressed for Atras while in config mode.
        return super.dispatchKeyEvent(event);
    }

    // Puente de voz para la pagina (objeto "VozAndroid"): habla con el
    // TextToSpeech del sistema.
    private class PuenteVoz {
        /**
         * System engine, created in the constructor. It is null if creation threw.
         */
        private TextToSpeech tts;
        /**
         * Becomes true only after onInit succeeds and a usable language is set. hablar does
         * nothing until then.
         */
        private boolean listo = false;
        /**
         * Reason shown by estado() while listo is false. It is replaced by each failure path, and
         * cleared when the engine is ready.
         */
        private String motivo = "Iniciando el motor de voz...";
        private String idioma = "";

        public PuenteVoz() {
            try {
                // Initialisation is asynchronous. The constructor returns at once, and onInit runs
                // later and sets listo, motivo and idioma.
                tts = new TextToSpeech(MainActivity.this, new TextToSpeech.OnInitListener() {
                    public void onInit(int status) {
                        // Si no hay voz queda anotado el porque, y se puede ver
                        // desde el tablero con estado().
                        if (status != TextToSpeech.SUCCESS) {
                            motivo = "Este aparato no tiene motor de voz (TextToSpeech). Instale 'Google Text-to-Speech' desde la Play Store.";
                            listo = false;
                            return;
                        }
                        try {
                            // Tries the Chilean Spanish locale first, then Spain's Spanish, then
                            // the device default. Each later attempt runs only if the previous one
                            // reported missing data or no support.
                            int r = tts.setLanguage(new Locale("es", "CL"));
                            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) r = tts.setLanguage(new Locale("es", "ES"));
                            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) r = tts.setLanguage(Locale.getDefault());
                            // Missing data after all three attempts means the engine exists but
                            // has no voice data for the chosen language.
                            if (r == TextToSpeech.LANG_MISSING_DATA) {
                                // el motor ESTA pero le faltan los datos de voz en espanol
                                motivo = "El motor de voz esta, pero le faltan los datos en espanol. En Ajustes > Idioma y entrada > Salida de texto a voz, descargue el espanol.";
                                listo = false;
                                return;
                            }
                            if (r == TextToSpeech.LANG_NOT_SUPPORTED) {
                                motivo = "El motor de voz no soporta ningun idioma instalado.";
                                listo = false;
                                return;
                            }
                            // Slightly slower than normal speech.
                            tts.setSpeechRate(0.92f);
                            // Records the locale actually applied, which estado() reports.
                            idioma = String.valueOf(tts.getLanguage());
                            motivo = "";
                            listo = true;
                        } catch (Exception e) {
                            motivo = "El motor de voz fallo: " + e.getMessage();
                            listo = false;
                        }
                    }
                });
            } catch (Exception e) {
                // If construction throws, motivo keeps its initial text.
                listo = false;
            }
        }

        // Ademas de hablar/callar, el tablero puede consultar si hay voz y por
        // que no la hay.
        @JavascriptInterface
        public boolean disponible() { return listo; }

        @JavascriptInterface
        public String estado() {
            // "ok|<idioma>" o "mal|<por que>"  (para mostrarselo al operador)
            return listo ? ("ok|" + idioma) : ("mal|" + motivo);
        }

        @JavascriptInterface
        public void hablar(String texto) {
            try {
                // Empty or null text is ignored. So are calls made while the engine is not ready,
                // without any error reaching the page.
                if (texto == null || texto.length() == 0) return;
                if (!listo || tts == null) return;
                // QUEUE_FLUSH cuts off any announcement in progress, so the newest text always
                // wins. "anuncio" is the utterance id.
                tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "anuncio");
            } catch (Exception e) { }
        }

        @JavascriptInterface
        public void callar() {
            // Stops the current speech. The engine stays usable.
            try { if (tts != null) tts.stop(); } catch (Exception e) { }
        }

        // mas de 0,5 -> velocidad 0,92; si no, 1,10
        @JavascriptInterface
        public void volumen(float v) {
            try {
                // Despite the method name, only the speech rate changes. For example, 0.8 gives
                // 0.92 and 0.3 gives 1.10.
                if (tts != null) tts.setSpeechRate(v > 0.5f ? 0.92f : 1.10f);
            } catch (Exception e) { }
        }

        /**
         * Not exposed to page scripts. ArrancarWeb and onDestroy call it to stop speech and
         * release the engine.
         */
        public void cerrar() {
            try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception e) { }
        }
    }
    /**
     * Set by ArrancarWeb each time it runs, so this holds the bridge of the most recent WebView.
     */
    private PuenteVoz bridgeVoz = null;

    @Override
    protected void onDestroy() {
        // Releases the engine before the activity is torn down. Errors are ignored so that
        // teardown always completes.
        try { if (bridgeVoz != null) bridgeVoz.cerrar(); } catch (Exception e) { }
        // Stops the watchdog loop and releases the WebView, so neither outlives the activity.
        handler.removeCallbacksAndMessages(null);
        if (web != null) web.destroy();
        super.onDestroy();
    }

    // Mete el caracter en el campo activo: en PUERTO no van puntos (y hasta 5
    // caracteres); en EQUIPO hasta 3 puntos (y hasta 40 caracteres). "<" borra el ultimo.
    private void Teclear(String s) {
        // Nothing is typed when no field is active.
        if (campoActivo == null) return;
        try {
            String actual = campoActivo.getText().toString();
            // The field's id, 9002, identifies the port field.
            boolean esPuerto = (campoActivo.getId() == 9002);
            if ("<".equals(s)) {
                // Deletes one character from the end, and does nothing when the field is empty. It
                // is not subject to the length limits below.
                if (actual.length() > 0) campoActivo.setText(actual.substring(0, actual.length() - 1));
                return;
            }
            if (".".equals(s)) {
                // The port takes no dots. For example, "192.168.1" already has two dots, so one
                // more is accepted, and a fourth dot would be rejected.
                if (esPuerto) return;
                if (ContarPuntos(actual) >= 3) return;
            }
            // Length limits are 5 for the port, enough for "65535", and 40 for the host. Once the
            // limit is reached, further characters are dropped.
            int max = esPuerto ? 5 : 40;
            if (actual.length() >= max) return;
            campoActivo.setText(actual + s);
        } catch (Exception e) { }
    }

    /**
     * Counts '.' characters, used to cap the host at three dots.
     */
    private int ContarPuntos(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '.') n++;
        return n;
    }

    // --- pulsacion larga del OK/atras: entrada a la configuracion --------------
    private long backDesde = 0;  // pulsacion larga del boton atras (mando/celular)
    /**
     * Clears the error flag, releases the WebView and stops the watchdog, then rebuilds the form
     * from the saved preferences. Both long OK and long Atras use this.
     */
    private void IrAConfiguracion() {
        avisoError = false;
        handler.removeCallbacksAndMessages(null);
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        MostrarConfig(sp.getString("equipo", ""),
                sp.getInt("puerto", getResources().getInteger(R.integer.puerto_default)),
                sp.getBoolean("no_pedir", false));
        // The form has taken the WebView off the screen. It is released and its reference
        // dropped, so that Atras on the form leaves the app instead of reloading it.
        if (web != null) web.destroy();
        web = null;
    }

    // --- Volver atras ------------------------------------------------------
    @Override
    public void onBackPressed() {
        // En la pagina de error: volver al FORMULARIO, no a la app de atras.
        if (avisoError) {
            // Error notice showing: same steps as the "Cambiar la direccion" button, so the form
            // replaces the notice instead of leaving the activity.
            avisoError = false;
            if (web != null) web.destroy();
            web = null;
            handler.removeCallbacksAndMessages(null);
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            MostrarConfig(sp.getString("equipo", ""),
                    sp.getInt("puerto", getResources().getInteger(R.integer.puerto_default)),
                    sp.getBoolean("no_pedir", false));
            return;
        }
        // Con el WebView: antes de recargar, le avisa al tablero (JS) y recarga
        // un momento despues.
        final WebView w = web;
        if (w != null) {
            try {
                // Lets the page run its hook before the reload, if it defines one.
                w.evaluateJavascript("window.__antesDeRecargar && window.__antesDeRecargar();", null);
            } catch (Exception e) { }
            // Reloads 600 ms later, giving the page hook time to finish.
            w.postDelayed(new Runnable() {
                public void run() {
                    try { w.reload(); } catch (Exception e) { }
                }
            }, 600);
            // With a WebView reference present, the activity is never closed from here.
            return;
        }
        // Si sigue en la pantalla de configuracion, comportamiento normal.
        if (pantallaConfig != null) { super.onBackPressed(); return; }
        // En cualquier otro caso no se sale: solo se vuelven a ocultar las barras.
        OcultarBarras();
    }
}
