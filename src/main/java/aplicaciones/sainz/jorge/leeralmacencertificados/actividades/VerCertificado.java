/*
 * Shows one certificate from a store as decoded text and can save it as a PEM file in the
 * Downloads folder. The alias, store path and password come from the launching Intent. onCreate
 * reads the certificate into the cert field, which the save action later converts. If reading
 * fails, the screen closes.
 */
package aplicaciones.sainz.jorge.leeralmacencertificados.actividades;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import aplicaciones.sainz.jorge.leeralmacencertificados.R;
import aplicaciones.sainz.jorge.leeralmacencertificados.utilidades.CertUtilExt;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class VerCertificado extends SherlockActivity {
	
	//variables globales private
	private TextView resultado;
	/**
	 * Stays null until onCreate reads it; the save action converts this instance.
	 */
	private X509Certificate cert = null;
	private String alias;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView so the save action can show the title-bar spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_ver_certificado);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		
		resultado = (TextView) findViewById(R.id.resultado);
		setTitle(" " + getResources().getString(R.string.informacion));
		// Loads the monospace bold font from the app's assets for the decoded text.
		Typeface tf = Typeface.createFromAsset(this.getAssets(),
				"courbd.ttf");
		resultado.setTypeface(tf);								
		alias = getIntent().getStringExtra("alias");
		String archivo = getIntent().getStringExtra("archivo");
		String passwd = getIntent().getStringExtra("passwd");
		
		try {
			// If reading fails, the error is shown and the screen closes. A NullPointerException
			// closes it too.
			cert = (X509Certificate) CertUtilExt.leerCertKS(archivo, passwd, alias);					
			resultado.setText(CertUtilExt.decodificarCertificado(this, cert));
		} catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			finish();
		} catch (NullPointerException e){
			finish();
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			finish();
		}
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.menu_ver_certificado, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up/home closes this screen and returns to the list.
		case android.R.id.home:
			finish();
			return super.onOptionsItemSelected(item);
		case R.id.save:	                    	            	                    	            
            // The Runnable is posted to the handler of the thread that creates it, the UI thread
            // here. It runs after this callback returns, so the write happens on the UI thread.
            setSupportProgressBarIndeterminateVisibility(true);
            new Handler().post(new Runnable() {
                @Override
                public void run() {                	
                	File dir = null;
                	// ".crt" is appended unless the alias already ends with it, ignoring case:
                	// "server" becomes "server.crt", while "Server.CRT" is kept as is.
                	if(!alias.toLowerCase().endsWith(".crt"))
                		dir = new File(AlmacenCertificadosMain.DOWNLOADS_DIR + "/"
                			+ alias + ".crt");
                	else
                		dir = new File(AlmacenCertificadosMain.DOWNLOADS_DIR + "/"
                    			+ alias);
            		String certPem;
					try {
						certPem = CertUtilExt.convertirCertToPem(cert);
						// try-with-resources closes the stream even when the write throws.
						try (FileOutputStream out = new FileOutputStream(dir)) {
							out.write(certPem.getBytes());
							out.flush();
						}
						// Makes the saved file readable by everyone, not only its owner.
						dir.setReadable(true, false);
						Toast.makeText(
								VerCertificado.this,
								getResources().getString(R.string.archivo_guardado) + " "
										+ dir.getName(),
								Toast.LENGTH_LONG).show();
					} catch (CertificateEncodingException | IOException e) {
						Toast.makeText(
                			VerCertificado.this,
                			e.getMessage() + " " + dir.getName(),
                			Toast.LENGTH_LONG).show();
					}                	
                    // The spinner is hidden after both success and failure.
                    setSupportProgressBarIndeterminateVisibility(false);
                }
            });
              break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}	

}
