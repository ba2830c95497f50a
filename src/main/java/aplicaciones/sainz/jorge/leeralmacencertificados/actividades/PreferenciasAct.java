/*
 * Builds its screen from the preferencias XML resource through the legacy
 * addPreferencesFromResource call; each choice is kept in the default shared preferences, where
 * the main activity and the tests read the "proveedor" key.
 */
package aplicaciones.sainz.jorge.leeralmacencertificados.actividades;

import android.os.Bundle;

import aplicaciones.sainz.jorge.leeralmacencertificados.R;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Pantalla de preferencias: el tipo de almacén ("proveedor") que se usa al abrir los archivos.
 * AlmacenCertificadosMain lee la elección en onResume.
 */
public class PreferenciasAct extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencias);
	}
}
