/*
 * Robolectric tests that drive AlmacenCertificadosMain through its menu, dialogs and list as a
 * user would. They then check the visible list, toasts and alerts, and read the store files back
 * independently with Bouncy Castle. Each test gets a fresh activity, and background work runs on a
 * real thread that the test waits for. Stores are built in the downloads directory, and every file
 * handed out there is deleted afterwards. A store must be opened before the Adicionar submenu is
 * used, because that item stays hidden until then.
 */
package aplicaciones.sainz.jorge.leeralmacencertificados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import aplicaciones.sainz.jorge.leeralmacencertificados.actividades.AlmacenCertificadosMain;
import aplicaciones.sainz.jorge.leeralmacencertificados.actividades.PreferenciasAct;
import aplicaciones.sainz.jorge.leeralmacencertificados.actividades.VerCertificado;
import aplicaciones.sainz.jorge.leeralmacencertificados.datos.Alias;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

/**
 * Cada trabajo de la aplicación, desde la actividad principal, como lo haría el usuario.
 */
@RunWith(RobolectricTestRunner.class)
public class AlmacenCertificadosMainTest {

	/**
	 * Password for every store the helpers build and for the key entry of the test server.
	 */
	private static final String CLAVE = "secreto";
	/**
	 * Every file handed out by descargas, deleted after each test whether or not it was ever
	 * written.
	 */
	private final List<File> creados = new ArrayList<>();
	private ActivityController<AlmacenCertificadosMain> controlador;
	private AlmacenCertificadosMain actividad;

	@Before
	public void arrancar() {
		// doInBackground en otro hilo, como en el dispositivo; se espera a que termine
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			// The executor blocks until the task's thread ends, so when a click returns the
			// background part is done and only its posted results wait for idle().
			Thread hilo = new Thread(r);
			hilo.start();
			try {
				hilo.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		// The downloads directory must exist before the activity starts and before helpers write
		// into it.
		new File(AlmacenCertificadosMain.DOWNLOADS_DIR).mkdirs();
		// setup takes the activity through create, start and resume, as a launch would; idle then
		// runs what startup posted.
		controlador = Robolectric.buildActivity(AlmacenCertificadosMain.class).setup();
		actividad = controlador.get();
		idle();
	}

	@After
	public void borrarArchivos() {
		for (File f : creados)
			f.delete();
	}

	// ----- ayudas -----

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File descargas(String nombre) {
		// Files are named relative to DOWNLOADS_DIR; the activity is given only the bare name and
		// is expected to look there.
		File f = new File(AlmacenCertificadosMain.DOWNLOADS_DIR, nombre);
		creados.add(f);
		return f;
	}

	/**
	 * 2048-bit RSA generation is slow, so crearAlmacen shares one pair between both certificates.
	 */
	private static KeyPair par() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static X509Certificate certificado(String cn, KeyPair par) throws Exception {
		X509V1CertificateGenerator g = new X509V1CertificateGenerator();
		// Masking keeps 24 bits so the serial is never negative: any hash ANDed with 0xffffff lies
		// in 0 to 16777215.
		g.setSerialNumber(BigInteger.valueOf(cn.hashCode() & 0xffffff));
		// Issuer and subject differ so the viewer test can look for both; the certificate is
		// signed with the pair's own private key.
		g.setIssuerDN(new X500Principal("CN=" + cn + ", O=Emisor"));
		g.setSubjectDN(new X500Principal("CN=" + cn));
		// 86400000 ms is 24 hours, so the certificate is valid from a day before creation to a day
		// after.
		g.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		g.setPublicKey(par.getPublic());
		g.setSignatureAlgorithm("SHA256WithRSA");
		return g.generate(par.getPrivate());
	}

	private static KeyStore almacen(String tipo, File archivo) throws Exception {
		// A fresh Bouncy Castle instance gives BKS without registering the provider; a missing
		// file yields an empty store.
		KeyStore ks = KeyStore.getInstance(tipo, new BouncyCastleProvider());
		if (archivo.exists())
			try (FileInputStream in = new FileInputStream(archivo)) {
				ks.load(in, CLAVE.toCharArray());
			}
		else
			ks.load(null, null);
		return ks;
	}

	/** Un almacén con los alias "uno" y "dos.crt" */
	private File crearAlmacen(String tipo, String nombre) throws Exception {
		File f = descargas(nombre);
		KeyStore ks = almacen(tipo, f);
		KeyPair par = par();
		// "dos.crt" already ends in .crt and "uno" does not, so the save test covers both ways the
		// exported name is formed.
		ks.setCertificateEntry("uno", certificado("uno", par));
		ks.setCertificateEntry("dos.crt", certificado("dos", par));
		try (FileOutputStream out = new FileOutputStream(f)) {
			ks.store(out, CLAVE.toCharArray());
		}
		return f;
	}

	private Menu menu() {
		// The activity keeps its menu in a private field named "menu"; items 0, 1 and 2 are Datos,
		// Adicionar and Preferencias.
		return ReflectionHelpers.getField(actividad, "menu");
	}

	private void elegir(MenuItem item) {
		// Selecting through onMenuItemSelected with the options-panel feature mimics a tap; idle
		// lets the dialog or task it opens finish.
		actividad.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	private AlertDialog dialogo(String etiqueta) {
		// Dialogs are found by fragment tag; if none is showing, f is null and the test fails
		// there.
		DialogFragment f = (DialogFragment) actividad.getSupportFragmentManager()
				.findFragmentByTag(etiqueta);
		return (AlertDialog) f.getDialog();
	}

	private void aceptar(AlertDialog dialogo) {
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void abrir(String archivo, String clave) {
		// Item 0 opens the store dialog; the file name and password go into its two fields before
		// accepting.
		elegir(menu().getItem(0));
		AlertDialog d = dialogo("DialogoArchivoCert");
		((EditText) d.findViewById(R.id.archivo)).setText(archivo);
		((EditText) d.findViewById(R.id.passwd)).setText(clave);
		aceptar(d);
	}

	private void adicionar(int opcion, String etiqueta, int campo, String texto) {
		// Item 1 holds the Adicionar submenu: option 0 installs from a site, option 1 from a PEM
		// file.
		elegir(menu().getItem(1).getSubMenu().getItem(opcion));
		AlertDialog d = dialogo(etiqueta);
		((EditText) d.findViewById(campo)).setText(texto);
		aceptar(d);
	}

	private HashSet<String> listados() {
		ListView lista = (ListView) actividad.findViewById(R.id.alias);
		HashSet<String> res = new HashSet<>();
		// Alias names go into a set because the adapter's order is not asserted.
		for (int i = 0; i < lista.getAdapter().getCount(); i++)
			res.add(((Alias) lista.getAdapter().getItem(i)).getAlia());
		return res;
	}

	/** El mensaje de la última alerta "ERROR" */
	private static String alerta() {
		// Fails unless the newest alert is titled "ERROR", then returns its message for
		// comparison.
		ShadowAlertDialog alerta = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("ERROR", alerta.getTitle().toString());
		return alerta.getMessage().toString();
	}

	private String texto(int id) {
		return actividad.getString(id);
	}

	// ----- arrancar y salir -----

	@Test
	public void arrancaConMenuYProveedorBKS() {
		assertEquals(texto(R.string.almacen_bks), actividad.getTitle().toString());
		assertEquals(0, ((ListView) actividad.findViewById(R.id.alias)).getAdapter().getCount());
		Menu m = menu();
		assertEquals("Datos", m.getItem(0).getTitle().toString());
		assertTrue(m.getItem(0).isVisible());
		assertEquals("Adicionar", m.getItem(1).getTitle().toString());
		assertFalse(m.getItem(1).isVisible());
		assertEquals("Preferencias", m.getItem(2).getTitle().toString());
		assertTrue(m.getItem(2).isVisible());
		assertEquals("BKS", PreferenceManager.getDefaultSharedPreferences(actividad)
				.getString("proveedor", null));
	}

	@Test
	public void salirConDosAtrasEnDosSegundos() {
		actividad.onBackPressed();
		assertEquals(texto(R.string.presione_de_nuevo_para_salir), ShadowToast.getTextOfLatestToast());
		assertFalse(actividad.isFinishing());
		// Advancing the clock two seconds lets the first press expire, so the next press only
		// warns again and the third, right after it, finishes.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		ShadowToast.reset();
		actividad.onBackPressed();
		assertEquals(texto(R.string.presione_de_nuevo_para_salir), ShadowToast.getTextOfLatestToast());
		assertFalse(actividad.isFinishing());
		actividad.onBackPressed();
		assertTrue(actividad.isFinishing());
	}

	// ----- abrir un almacén -----

	@Test
	public void abrirAlmacenListaSusAlias() throws Exception {
		crearAlmacen("BKS", "lista.bks");
		List<Thread> hilos = new ArrayList<>();
		((ListView) actividad.findViewById(R.id.alias)).getAdapter().registerDataSetObserver(
				new DataSetObserver() {
					@Override
					public void onChanged() {
						// Records which thread delivers each change notification.
						hilos.add(Thread.currentThread());
					}
				});
		abrir("lista.bks", CLAVE);
		// la lista visible cambia solo en el hilo principal
		assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), new HashSet<>(hilos));
		assertEquals(new HashSet<>(Arrays.asList("uno", "dos.crt")), listados());
		assertTrue(menu().getItem(1).isVisible());
	}

	@Test
	public void abrirAlmacenConErrores() throws Exception {
		crearAlmacen("BKS", "errores.bks");
		// Empty name, empty password and a wrong password each give their own ERROR alert.
		abrir("", CLAVE);
		assertEquals(texto(R.string.debe_especificar_un_archivo), alerta());
		abrir("errores.bks", "");
		assertEquals(texto(R.string.debe_especificar_una_clave), alerta());
		abrir("errores.bks", "otra");
		assertEquals(texto(R.string.clave_incorrecta), alerta());
		// Failed opens leave the list empty and Adicionar hidden.
		assertTrue(listados().isEmpty());
		assertFalse(menu().getItem(1).isVisible());
	}

	@Test
	public void archivoInexistentePreguntaSiCrearlo() {
		// Only registered for cleanup, in case accepting the dialog writes the file; it does not
		// exist when opened.
		descargas("no_existe.bks");
		abrir("no_existe.bks", CLAVE);
		aceptar(dialogo("DialogoEventos"));
		assertTrue(menu().getItem(1).isVisible());
		abrir("no_existe.bks", CLAVE);
		// Answering no to the same question closes the store again, hiding Adicionar.
		dialogo("DialogoEventos").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(menu().getItem(1).isVisible());
	}

	// ----- ver y guardar un certificado -----

	@Test
	public void verYGuardarCertificados() throws Exception {
		File f = crearAlmacen("BKS", "ver.bks");
		abrir("ver.bks", CLAVE);
		KeyStore ks = almacen("BKS", f);
		for (String alias : new String[] { "uno", "dos.crt" }) {
			ListView lista = (ListView) actividad.findViewById(R.id.alias);
			// The position is searched by alias because the list order is not fixed.
			int pos = 0;
			while (!alias.equals(((Alias) lista.getAdapter().getItem(pos)).getAlia()))
				pos++;
			shadowOf(lista).performItemClick(pos);
			Intent intent = shadowOf(actividad).getNextStartedActivity();
			assertEquals(alias, intent.getStringExtra("alias"));
			assertEquals(f.getAbsolutePath(), new File(intent.getStringExtra("archivo")).getAbsolutePath());
			assertEquals(CLAVE, intent.getStringExtra("passwd"));

			VerCertificado ver = Robolectric.buildActivity(VerCertificado.class, intent).setup().get();
			X509Certificate esperado = (X509Certificate) ks.getCertificate(alias);
			String mostrado = ((TextView) ver.findViewById(R.id.resultado)).getText().toString();
			assertTrue(mostrado, mostrado.contains(esperado.getSubjectDN().getName()));
			assertTrue(mostrado, mostrado.contains(esperado.getIssuerDN().getName()));
			assertTrue(mostrado, mostrado.contains(esperado.getSerialNumber().toString()));

			shadowOf(ver).clickMenuItem(R.id.save);
			idle();
			// The exported file is the alias with ".crt" appended unless it already ends so: "uno"
			// gives "uno.crt", and "dos.crt" stays as it is.
			File guardado = descargas(alias.endsWith(".crt") ? alias : alias + ".crt");
			assertTrue(guardado.getName(), guardado.exists());
			try (FileInputStream in = new FileInputStream(guardado)) {
				assertEquals(esperado, CertificateFactory.getInstance("X.509").generateCertificate(in));
			}
		}
		// con otra clave se avisa del error y se cierra la pantalla
		ShadowToast.reset();
		Intent otraClave = new Intent().putExtra("alias", "uno").putExtra("archivo", f.getAbsolutePath())
				.putExtra("passwd", "otra");
		VerCertificado ver = Robolectric.buildActivity(VerCertificado.class, otraClave).setup().get();
		// With a wrong password, the viewer finishes during setup after showing a toast.
		assertTrue(ver.isFinishing());
		assertFalse(ShadowToast.getTextOfLatestToast().toString().isEmpty());
	}

	// ----- borrar -----

	@Test
	public void borrarDosAlias() throws Exception {
		File f = crearAlmacen("BKS", "borrar.bks");
		abrir("borrar.bks", CLAVE);
		ListView lista = (ListView) actividad.findViewById(R.id.alias);
		// Long clicks on positions 0 and 1 select both rows; the action mode title then counts
		// them.
		lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
		lista.getOnItemLongClickListener().onItemLongClick(lista, null, 1, 1);
		ActionMode modo = ReflectionHelpers.getField(actividad, "mActionMode");
		assertEquals("2 " + texto(R.string.seleccionados), modo.getTitle().toString());
		modo.getMenu().performIdentifierAction(R.id.menu_delete, 0);
		idle();
		assertTrue(listados().isEmpty());
		assertFalse(almacen("BKS", f).aliases().hasMoreElements());
		assertEquals(texto(R.string.borrados) + " 2 " + texto(R.string.elementos),
				ShadowToast.getTextOfLatestToast());
	}

	// ----- adicionar el certificado de un sitio -----

	@Test
	public void adicionarCertificadoDeUnSitio() throws Exception {
		File f = crearAlmacen("BKS", "sitio.bks");
		KeyPair par = par();
		X509Certificate delServidor = certificado("localhost", par);
		// An in-memory PKCS12 store holds the server key and its certificate for "localhost",
		// feeding the server's key manager.
		KeyStore llaves = KeyStore.getInstance("PKCS12");
		llaves.load(null, null);
		llaves.setKeyEntry("servidor", par.getPrivate(), CLAVE.toCharArray(), new Certificate[] { delServidor });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(llaves, CLAVE.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Port 0 picks a free port; a backlog of 1 and loopback binding keep the server local to
		// this test.
		try (SSLServerSocket servidor = (SSLServerSocket) ssl.getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread hilo = new Thread(() -> {
				// One connection, one handshake; IOException is ignored since the client closes as
				// soon as its handshake ends.
				try (SSLSocket s = (SSLSocket) servidor.accept()) {
					s.startHandshake();
				} catch (IOException e) {
				}
			});
			hilo.start();
			abrir("sitio.bks", CLAVE);
			adicionar(0, "DialogoCertInstall", R.id.sitioWWW, "localhost:" + servidor.getLocalPort());
			// The timeout keeps a stuck server thread from hanging the test.
			hilo.join(10000);
		}
		assertEquals(texto(R.string.certificado_almacenado), ShadowToast.getTextOfLatestToast());
		// The dialog gives only the site, so the entry is named after the host, and it holds the
		// server's own certificate.
		assertTrue(listados().contains("localhost"));
		assertEquals(delServidor, almacen("BKS", f).getCertificate("localhost"));
	}

	@Test
	public void adicionarSitioConErrores() throws Exception {
		File f = crearAlmacen("BKS", "sitio_errores.bks");
		abrir("sitio_errores.bks", CLAVE);
		adicionar(0, "DialogoCertInstall", R.id.sitioWWW, "");
		assertEquals(texto(R.string.sitio_en_blanco), alerta());
		int puerto;
		// Binding and closing a socket yields a port nothing listens on, so connecting is refused
		// and the alert carries the ConnectException text.
		try (ServerSocket libre = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			puerto = libre.getLocalPort();
		}
		adicionar(0, "DialogoCertInstall", R.id.sitioWWW, "127.0.0.1:" + puerto);
		assertTrue(alerta().contains("ConnectException"));
		// The failed install leaves the file with its original two aliases.
		assertEquals(new HashSet<>(Arrays.asList("uno", "dos.crt")),
				new HashSet<>(Collections.list(almacen("BKS", f).aliases())));
		// el error ya mostrado no vuelve al abrir de nuevo el almacén
		abrir("sitio_errores.bks", CLAVE);
		assertFalse("ERROR".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertTrue(menu().getItem(1).isVisible());
	}

	// ----- adicionar un archivo PEM -----

	private void escribirPem(String nombre) throws Exception {
		// Base64 in 64-character lines with "\n" separators, wrapped in BEGIN/END markers, the
		// same layout convertirCertToPem produces.
		String base64 = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(
				certificado(nombre, par()).getEncoded());
		Files.write(descargas(nombre).toPath(), ("-----BEGIN CERTIFICATE-----\n" + base64
				+ "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	public void adicionarPemAUnAlmacenNuevo() throws Exception {
		escribirPem("raiz.crt");
		// The file is only registered; opening it asks whether to create it, and the test accepts.
		File f = descargas("nuevo.bks");
		abrir("nuevo.bks", CLAVE);
		aceptar(dialogo("DialogoEventos"));
		adicionar(1, "DialogoArchivoPEM", R.id.archivoPEM, "");
		assertEquals(texto(R.string.debe_especificar_un_archivo), alerta());
		adicionar(1, "DialogoArchivoPEM", R.id.archivoPEM, "raiz.crt");
		assertEquals(texto(R.string.certificado_almacenado), ShadowToast.getTextOfLatestToast());
		// The PEM file name becomes the alias, both in the list and in the written store.
		assertEquals(Collections.singleton("raiz.crt"), listados());
		assertEquals(Collections.singletonList("raiz.crt"), Collections.list(almacen("BKS", f).aliases()));
	}

	// ----- elegir el tipo de almacén -----

	@Test
	public void elegirTipoDeAlmacen() throws Exception {
		// Both files hold the same aliases in different formats, so only the selected type decides
		// which one opens.
		crearAlmacen("PKCS12", "tipo.p12");
		crearAlmacen("BKS", "tipo.bks");
		elegir(menu().getItem(2));
		Intent intent = shadowOf(actividad).getNextStartedActivity();
		assertEquals(PreferenciasAct.class.getName(), intent.getComponent().getClassName());
		PreferenciasAct prefs = Robolectric.buildActivity(PreferenciasAct.class, intent).setup().get();
		@SuppressWarnings("deprecation")
		ListPreference proveedor = (ListPreference) prefs.findPreference("proveedor");
		// The preference starts at "BKS", and setValue stores the new choice at once.
		assertEquals("BKS", proveedor.getValue());
		proveedor.setValue("PKCS12");
		ShadowToast.reset();
		// Pausing and resuming makes the main activity read the preference and announce the
		// changed type in a toast.
		controlador.pause().resume();
		assertEquals(texto(R.string.proveedor) + " PKCS12 " + texto(R.string.seleccionados),
				ShadowToast.getTextOfLatestToast());

		abrir("tipo.p12", CLAVE);
		assertEquals(new HashSet<>(Arrays.asList("uno", "dos.crt")), listados());
		abrir("tipo.bks", CLAVE);
		assertFalse(alerta().isEmpty());
		assertTrue(listados().isEmpty());

		ShadowToast.reset();
		controlador.pause().resume();
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
