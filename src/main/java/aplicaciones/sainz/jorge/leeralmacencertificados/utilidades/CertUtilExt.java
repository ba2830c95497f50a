/*
 * Reads, edits and writes certificate store files, and renders certificates as text or PEM. Every
 * public store operation opens the whole file through abrirAlmacen and works on the in-memory
 * KeyStore. When it changes anything, it rewrites the whole file through guardarAlmacen with the
 * same password, and nothing stays open between calls. The store type is read from
 * AlmacenCertificadosMain.provider on every call, so a type change applies to the next operation.
 */
package aplicaciones.sainz.jorge.leeralmacencertificados.utilidades;

import android.content.Context;
import android.util.Base64;

import aplicaciones.sainz.jorge.leeralmacencertificados.R;
import aplicaciones.sainz.jorge.leeralmacencertificados.actividades.AlmacenCertificadosMain;
import aplicaciones.sainz.jorge.leeralmacencertificados.datos.Certificado;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Operaciones sobre el almacén de certificados. El tipo de almacén es
 * AlmacenCertificadosMain.provider y el proveedor es Bouncy Castle, cargado por reflexión.
 */
public class CertUtilExt {

	/**
	 * Abre el almacén del archivo con la clave. Con crear, un archivo que no existe da un
	 * almacén vacío, que se escribe al guardarlo.
	 */
	private static KeyStore abrirAlmacen(String archivo, String passwd, boolean crear)
			throws KeyStoreException, IOException, NoSuchAlgorithmException,
			CertificateException, ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		// The provider is loaded by class name and a fresh instance is passed straight to
		// getInstance, so it need not be registered globally; if the class is absent,
		// ClassNotFoundException propagates.
		Provider bc = (Provider) Class.forName(
				"org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance();
		KeyStore ks = KeyStore.getInstance(AlmacenCertificadosMain.provider, bc);
		if (crear && !new File(archivo).exists()) {
			// Loading with a null stream initializes an empty store; a KeyStore that was never
			// loaded refuses setCertificateEntry and store.
			ks.load(null, null);
			return ks;
		}
		FileInputStream in = new FileInputStream(archivo);
		try {
			// A wrong password or a file of another type makes load throw, and the finally still
			// closes the stream.
			ks.load(in, passwd.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	/**
	 * Rewrites archivo from scratch with the whole store, protected by passwd; the stream is
	 * closed even if store throws.
	 */
	private static void guardarAlmacen(KeyStore ks, String archivo, String passwd)
			throws KeyStoreException, IOException, NoSuchAlgorithmException,
			CertificateException {
		FileOutputStream out = new FileOutputStream(archivo);
		try {
			ks.store(out, passwd.toCharArray());
		} finally {
			out.close();
		}
	}

	public static List<String> extraerAliasBKS(String archivo, String passwd)
			throws KeyStoreException, IOException, NoSuchAlgorithmException,
			CertificateException, ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		// Collections.list copies the alias enumeration into a list in the order it yields them;
		// it works with whichever store type is configured.
		return Collections.list(abrirAlmacen(archivo, passwd, false).aliases());
	}

	public static Certificate leerCertKS(String archivo, String passwd, String alias)
			throws KeyStoreException, IOException, NoSuchAlgorithmException,
			CertificateException, ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		// getCertificate gives null when the alias is absent, so callers must check the result.
		return abrirAlmacen(archivo, passwd, false).getCertificate(alias);
	}

	public static void deleteCertKS(String archivo, String passwd, String alias)
			throws KeyStoreException, IOException, NoSuchAlgorithmException,
			CertificateException, ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		// Each call reads and rewrites the whole file, so deleting n aliases this way means n full
		// reads and writes.
		KeyStore ks = abrirAlmacen(archivo, passwd, false);
		ks.deleteEntry(alias);
		guardarAlmacen(ks, archivo, passwd);
	}

	/**
	 * Los datos del certificado, una línea con su etiqueta cada uno
	 */
	public static String decodificarCertificado(Context contexto, X509Certificate cert) {
		Certificado datos = new Certificado(cert.getSubjectDN().getName(),
				cert.getIssuerDN().getName(), cert.getNotAfter(),
				cert.getNotBefore(), cert.getSerialNumber().toString());
		return contexto.getString(R.string.sujeto) + ": " + datos.getSubjectDN() + "\n\n"
				+ contexto.getString(R.string.emisor) + ": " + datos.getIssuerDN() + "\n\n"
				+ contexto.getString(R.string.numero_de_serie) + ": " + datos.getSerialNumber() + "\n\n"
				+ contexto.getString(R.string.valido_desde) + ": " + datos.getNoBefore() + "\n\n"
				+ contexto.getString(R.string.valido_hasta) + ": " + datos.getNoAfter() + "\n\n"
				+ contexto.getString(R.string.algoritmo_de_firma) + ": " + cert.getSigAlgName();
	}

	public static String convertirCertToPem(X509Certificate cert)
			throws CertificateEncodingException {
		// NO_WRAP yields one unbroken base64 line, which the loop below cuts into the 64-character
		// lines PEM expects.
		String base64 = Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
		StringBuilder pem = new StringBuilder("-----BEGIN CERTIFICATE-----\n");
		// Math.min caps the last slice: a 1000-character encoding gives fifteen 64-character lines
		// (960 characters) and a final line of 40.
		for (int i = 0; i < base64.length(); i += 64)
			pem.append(base64, i, Math.min(i + 64, base64.length())).append('\n');
		return pem.append("-----END CERTIFICATE-----\n").toString();
	}

	/**
	 * Guarda en el almacén el certificado numero indice de la cadena que presenta el sitio
	 * ("servidor" o "servidor:puerto", 443 por omisión), bajo alias o, si es null, bajo el nombre
	 * del servidor. Devuelve "Ok" o el texto del error.
	 */
	public static String instalarCertBKS(Context contexto, String archivo, String alias,
			String passwd, String sitio, int indice) throws KeyStoreException,
			IOException, NoSuchAlgorithmException, CertificateException,
			ClassNotFoundException, InstantiationException, IllegalAccessException {
		KeyStore ks = abrirAlmacen(archivo, passwd, true);
		String servidor = sitio;
		int puerto = 443;
		// The split is at the last colon: "host:8443" gives host "host" and port 8443, while
		// "host" alone keeps 443. A non-numeric port throws NumberFormatException, which is caught
		// below.
		int dosPuntos = sitio.lastIndexOf(':');
		// A one-slot array holds the chain because the anonymous trust manager can only capture
		// effectively final locals; it fills the slot during the handshake.
		final X509Certificate[][] cadena = new X509Certificate[1][];
		try {
			if (dosPuntos >= 0) {
				servidor = sitio.substring(0, dosPuntos);
				puerto = Integer.parseInt(sitio.substring(dosPuntos + 1));
			}
			// Se acepta cualquier cadena para poder guardar el certificado de un sitio en el
			// que todavía no se confía.
			TrustManager registrador = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
					// Called while the client verifies the server, with the chain in the order
					// sent, the server's own certificate first; returning without throwing lets
					// the handshake go on.
					cadena[0] = chain;
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, new TrustManager[] { registrador }, null);
			SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket(servidor, puerto);
			try {
				socket.startHandshake();
			} finally {
				socket.close();
			}
			// With alias null, the entry is named after the host part, e.g. "host" for
			// "host:8443"; an existing certificate entry of that name is replaced.
			ks.setCertificateEntry(alias != null ? alias : servidor, cadena[0][indice]);
		} catch (IOException | GeneralSecurityException | NumberFormatException e) {
			// IO, security and port-parsing failures come back as their toString text, such as a
			// ConnectException description, and the file is not written.
			return e.toString();
		}
		guardarAlmacen(ks, archivo, passwd);
		return "Ok";
	}

	/**
	 * Guarda en el almacén el certificado X.509 del archivo archivoPEM, bajo el nombre de ese
	 * archivo. Devuelve "Ok".
	 */
	public static String instalarPEM(Context contexto, String archivo, String passwd,
			String archivoPEM) throws KeyStoreException, IOException,
			NoSuchAlgorithmException, CertificateException, ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		KeyStore ks = abrirAlmacen(archivo, passwd, true);
		// The alias is the file name without its directory, so "/dir/raiz.crt" becomes "raiz.crt",
		// and a later file with the same name replaces that entry.
		File pem = new File(archivoPEM);
		FileInputStream in = new FileInputStream(pem);
		try {
			// Reads one certificate, DER or base64 between BEGIN/END markers; failures propagate
			// here instead of being returned as text.
			ks.setCertificateEntry(pem.getName(),
					CertificateFactory.getInstance("X.509").generateCertificate(in));
		} finally {
			in.close();
		}
		guardarAlmacen(ks, archivo, passwd);
		return "Ok";
	}
}
