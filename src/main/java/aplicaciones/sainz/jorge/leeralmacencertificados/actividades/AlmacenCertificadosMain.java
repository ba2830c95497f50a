/*
 * Opens a certificate store file in the public Downloads folder with a password, lists its
 * aliases, and lets the user add certificates from a site or a PEM file, delete selected aliases,
 * or open one in VerCertificado. The public setters setResultados, setArchivoPEM and setDatosWWW
 * store their input in fields and start Ejecutar. Ejecutar does the store work off the UI thread,
 * then refills the list and reports mensajeError. The fields archivo, passwd, sitioWWW and
 * archivoPEM are shared by the setters, the task, item clicks and the delete action mode.
 * mostrarAdicion indexes the options menu by position, so it needs onCreateOptionsMenu to have run
 * first.
 */
package aplicaciones.sainz.jorge.leeralmacencertificados.actividades;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import aplicaciones.sainz.jorge.leeralmacencertificados.R;
import aplicaciones.sainz.jorge.leeralmacencertificados.datos.Alias;
import aplicaciones.sainz.jorge.leeralmacencertificados.dialogos.DialogoArchivoCert;
import aplicaciones.sainz.jorge.leeralmacencertificados.dialogos.DialogoArchivoPEM;
import aplicaciones.sainz.jorge.leeralmacencertificados.dialogos.DialogoCertInstall;
import aplicaciones.sainz.jorge.leeralmacencertificados.dialogos.DialogoEventos;
import aplicaciones.sainz.jorge.leeralmacencertificados.lista.AliasListAdapter;
import aplicaciones.sainz.jorge.leeralmacencertificados.utilidades.CertUtilExt;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

public class AlmacenCertificadosMain extends SherlockFragmentActivity
		implements AdapterView.OnItemClickListener, DialogoEventos.DialogListener {

	// variables globales
	public static final String DOWNLOADS_DIR = Environment
			.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	/**
	 * Read in onCreate, where a missing preference becomes "BKS" and is written back. onResume
	 * then re-reads it from preferences.
	 */
	public static String provider;
	/**
	 * Holds the most recently created instance of this activity and is returned by getContext.
	 */
	private static Context mContext;

	private ListView alias;
	private AliasListAdapter adaptadorAlias;

	/**
	 * Store password from setResultados. It is used by every Ejecutar run and by delete, and it is
	 * passed to VerCertificado.
	 */
	private String passwd;
	private String archivo; // nombre y extension
	/**
	 * Shared with Ejecutar. It is reset to empty after "Ok" or an error has been shown.
	 */
	private String mensajeError = "";
	/**
	 * Site used by the "instalar" run; setResultados clears it whenever a new store is chosen.
	 */
	private String sitioWWW = "";
	/**
	 * PEM file name, without whitespace, resolved against DOWNLOADS_DIR.
	 */
	private String archivoPEM = "";
	private Menu menu;
	private ActionMode mActionMode;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	/**
	 * Set by the first back press and cleared by a Handler post 2000 ms later, so a second press
	 * exits only within that window.
	 */
	boolean doubleBackToExitPressedOnce;

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Llamados por el dialogo a traves de la interfaz
	 * DialogoEventos.DialogListener
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// True shows the Adicionar submenu and hides Preferencias; false does the reverse.
		mostrarAdicion(true);
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		mostrarAdicion(false);
	}

	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
		} else {
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(
					this,
					getResources()
							.getString(R.string.presione_de_nuevo_para_salir),
					Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first so getContext returns this instance before anything else in setup runs.
		mContext = this;
		// Must come before setContentView; it is what lets Ejecutar show and hide the title-bar
		// spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_almacen_certificados_main);
		setTitle(getResources().getString(R.string.almacen_bks));

		// Listas
		alias = (ListView) findViewById(R.id.alias);
		// Starts empty and is filled only by Ejecutar.onPostExecute.
		adaptadorAlias = new AliasListAdapter(this, R.layout.lista_alias,
				new ArrayList<Alias>());
		alias.setAdapter(adaptadorAlias);
		alias.setOnItemClickListener(this);
		// Returning true consumes the long press, so onItemClick does not also fire for the same
		// touch.
		alias.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View row,
					int position, long id) {
				onListItemSelect(position);
				return true;
			}
		});

		// almacena las preferencias
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The null default tells "never set" apart from a stored value; only in that case is "BKS"
		// saved.
		provider = pref.getString("proveedor", null);
		archivo = pref.getString("archivo", "");
		if (provider == null) {
			provider = "BKS";
			editor = pref.edit();
			editor.putString("proveedor", provider);
			editor.commit();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Item order is relied on by mostrarAdicion: index 0 is Datos, 1 is the Adicionar submenu
		// item, 2 is Preferencias.
		menu.add("Datos")
				.setIcon(R.drawable.ic_folder_open)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		SubMenu subMenuAdicionar = menu.addSubMenu("Adicionar");
		subMenuAdicionar.add("URL").setIcon(
				R.drawable.ic_vpn_lock_grey600_48dp);
		subMenuAdicionar.add("PEM").setIcon(
				R.drawable.ic_vpn_key_grey600_48dp);
		MenuItem menuAdicionar = subMenuAdicionar.getItem();
		menuAdicionar.setIcon(R.drawable.ic_add_grey600_48dp);
		menuAdicionar.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Kept hidden until a store has been loaded successfully.
		menuAdicionar.setVisible(false);

		MenuItem menuPreferencias = menu.add("Preferencias").setIcon(
				android.R.drawable.ic_menu_preferences);
		menuPreferencias.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Items are matched by title text, so these strings must match the titles set in
		// onCreateOptionsMenu. One Bundle is shared by whichever branch matches.
		Bundle args = new Bundle();
		// Handle item selection
		if (item.getTitle().toString().equals("Datos")) {
			// Hides adding and empties the list before asking for a new file; the list is refilled
			// only when the next Ejecutar finishes.
			mostrarAdicion(false);
			adaptadorAlias.clear();

			args.putString("archivo", archivo);
			// Create and show the dialog.
			DialogoArchivoCert dialogoArchivoCert = new DialogoArchivoCert();
			dialogoArchivoCert.setArguments(args);
			dialogoArchivoCert.show(getSupportFragmentManager(),
					"DialogoArchivoCert");
		}
		if (item.getTitle().toString().equals("Adicionar")) {
		}
		if (item.getTitle().toString().equals("Preferencias")) {
			startActivity(new Intent(this, PreferenciasAct.class));
		}
		if (item.getTitle().toString().equals("URL")) {
			args.putString("sitioWWW", sitioWWW);
			DialogoCertInstall dialogo = new DialogoCertInstall();
			dialogo.setArguments(args);
			dialogo.show(getSupportFragmentManager(), "DialogoCertInstall");
		}
		if (item.getTitle().toString().equals("PEM")) {
			args.putString("archivoPEM", archivoPEM);
			DialogoArchivoPEM dialogo = new DialogoArchivoPEM();
			dialogo.setArguments(args);
			dialogo.show(getSupportFragmentManager(), "DialogoArchivoPEM");
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Toggles one row. Action mode starts on the first selection and finishes when the count drops
	 * to zero; onDestroyActionMode then resets mActionMode. Its title shows the count, for example
	 * "2 " plus the seleccionados text.
	 */
	private void onListItemSelect(int position) {
		adaptadorAlias.toggleSelection(position);
		boolean hasCheckedItems = adaptadorAlias.getSelectedCount() > 0;

		if (hasCheckedItems && mActionMode == null)
			mActionMode = startActionMode(new ActionModeCallback());
		else if (!hasCheckedItems && mActionMode != null)
			mActionMode.finish();

		if (mActionMode != null)
			mActionMode.setTitle(String.valueOf(adaptadorAlias
					.getSelectedCount()) + " " + getResources().getString(R.string.seleccionados));
	}

	/**
	 * ejecucion picks the work: "instalar" installs from sitioWWW, "archivoPEM" installs from the
	 * PEM file, and any other value, such as "cert", only lists. Every mode then reads the
	 * aliases. onPostExecute also uses the mode to choose how errors end.
	 */
	class Ejecutar extends AsyncTask<Void, Void, Void> {
		ProgressDialog pDialog;
		/**
		 * Starts as an empty list, so if reading the aliases throws, onPostExecute adds nothing.
		 */
		List<String> datos = new ArrayList<String>();
		String ejecucion = "";

		public Ejecutar() {
		}

		public Ejecutar(String ejecucion) {
			this.ejecucion = ejecucion;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Installing runs before listing so a new alias shows up in the same run. If listing
			// then throws, the catch replaces the install result in mensajeError.
			try {
				// Instalar un certificado si es necesario
				if (ejecucion.equals("instalar"))
					mensajeError = CertUtilExt.instalarCertBKS(
							AlmacenCertificadosMain.this, DOWNLOADS_DIR + "/"
									+ archivo, null, passwd, sitioWWW, 0);
				// Instalar por medio del archivo pem
				if (ejecucion.equals("archivoPEM"))
					mensajeError = CertUtilExt.instalarPEM(
							AlmacenCertificadosMain.this, DOWNLOADS_DIR + "/"
									+ archivo, passwd, DOWNLOADS_DIR + "/"
									+ archivoPEM);
				// obtener la lista de certificados si esta la clave correcta
				// The list is emptied and filled on the UI thread, in onProgressUpdate and
				// onPostExecute.
				publishProgress();
				datos = CertUtilExt.extraerAliasBKS(DOWNLOADS_DIR + "/"
						+ archivo, passwd);
			} catch (KeyStoreException e) {
				mensajeError = getResources().getString(
						R.string.almacen_clave_incorrecto);
			} catch (IOException e) {
				// An IOException whose text contains this integrity message is reported as a wrong
				// password; other IOExceptions show their own message.
				if (e.toString().contains("KeyStore integrity check failed."))
					mensajeError = getResources().getString(
							R.string.clave_incorrecta);
				else
					mensajeError = e.getMessage();
			} catch (NoSuchAlgorithmException e) {
				mensajeError = getResources().getString(
						R.string.en_el_manejo_del_algoritmo);
			} catch (CertificateException e) {
				mensajeError = getResources().getString(
						R.string.en_el_manejo_del_certificado);
			} catch (ClassNotFoundException e) {
				mensajeError = e.getMessage();
			} catch (InstantiationException e) {
				mensajeError = e.getMessage();
			} catch (IllegalAccessException e) {
				mensajeError = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			adaptadorAlias.clear();
		}

		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();
			setSupportProgressBarIndeterminateVisibility(false);
			for (String dato : datos)
				adaptadorAlias.add(new Alias(dato));
			// "Ok" gives a success toast and falls through to enable adding. Any other text shows
			// an alert. In "cert" mode, a missing store file instead opens DialogoEventos with the
			// file name and returns early, leaving the menu as it is. A "cert" error hides adding
			// and returns. Install-mode errors fall through and still show the refreshed list with
			// adding enabled.
			if (!mensajeError.isEmpty()) {
				if (mensajeError.equals("Ok")) {
					Toast.makeText(
							AlmacenCertificadosMain.this,
							getResources().getString(
									R.string.certificado_almacenado),
							Toast.LENGTH_LONG).show();
					mensajeError = "";
				} else {
					File f = new File(DOWNLOADS_DIR + "/" + archivo);
					if (!f.exists() && ejecucion.equals("cert")) {
						DialogoEventos fm = new DialogoEventos();
						Bundle args = new Bundle();
						args.putString("txt", archivo);
						fm.setArguments(args);
						fm.show(
								AlmacenCertificadosMain.this
										.getSupportFragmentManager(),
								"DialogoEventos");
						mensajeError = "";
						return;
					}
					alerta(AlmacenCertificadosMain.this, "ERROR", mensajeError);
					mensajeError = "";
					if (ejecucion.equals("cert")) {
						mostrarAdicion(false);
						return;
					}
				}
			}
			// Reached on success and after install-mode errors.
			mostrarAdicion(true);
			adaptadorAlias.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
			pDialog = new ProgressDialog(AlmacenCertificadosMain.this);
			pDialog.setMessage(getResources().getString(R.string.procesando)
					+ " ...");
			pDialog.setIndeterminate(true);
			// Cancelling only closes the dialog; the task itself keeps running.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		// Outside action mode, a tap opens the certificate, passing the alias, the full store path
		// and the password. Inside action mode, a tap toggles the row's selection like a long
		// press.
		if (mActionMode == null) {
			Intent intent = new Intent(this, VerCertificado.class);
			String aliaSel = ((Alias) av.getAdapter().getItem(pos)).getAlia();
			intent.putExtra("alias", aliaSel);
			intent.putExtra("archivo", DOWNLOADS_DIR + "/" + archivo);
			intent.putExtra("passwd", passwd);
			startActivity(intent);
		} else
			onListItemSelect(pos);
	}

	/**
	 * Needs menu from onCreateOptionsMenu, since it is null until then.
	 */
	public void mostrarAdicion(Boolean visible) {
		menu.getItem(1).setVisible(visible);
		menu.getItem(2).setVisible(!visible);
	}

	public void setResultados(String archivo, String passwd) {
		// Removes whitespace anywhere in the name, so "my store.bks" becomes "mystore.bks". The
		// preference saved below stores the argument as it was given.
		this.archivo = archivo.replaceAll("\\s", "");
		this.passwd = passwd;
		sitioWWW = "";
		// The name is checked after stripping, so a name made only of spaces counts as empty.
		if (archivo == null || this.archivo.isEmpty()) {
			alerta(this, "ERROR", getResources().getString(R.string.debe_especificar_un_archivo));
		} else{
			editor = pref.edit();
			editor.putString("archivo", archivo);
			editor.commit();
			// The file name is saved before the password is checked, so it is kept even when the
			// password is missing.
			if (passwd == null || passwd.isEmpty())
				alerta(this, "ERROR", getResources().getString(R.string.debe_especificar_una_clave));
			else
				new Ejecutar("cert").execute();
		}
	}

	public void setArchivoPEM(String nombre) {
		// Whitespace is stripped the same way as the store name before the empty check.
		archivoPEM = nombre.replaceAll("\\s", "");
		if (archivoPEM == null || archivoPEM.isEmpty())
			alerta(this, "ERROR", getString(R.string.debe_especificar_un_archivo));
		else
			new Ejecutar("archivoPEM").execute();
	}

	public void setDatosWWW(String sitio) {
		// A site made only of whitespace becomes empty and is rejected.
		sitioWWW = sitio.replaceAll("\\s", "");
		if (sitioWWW == null || sitioWWW.isEmpty())
			alerta(this, "ERROR", getResources().getString(R.string.sitio_en_blanco));
		else
			new Ejecutar("instalar").execute();
	}

	/**
	 * Static, so any Context can show a titled message with a single OK button.
	 */
	public static void alerta(Context context, String titulo, String cadena) {
		new AlertDialog.Builder(context)
				.setMessage(cadena)
				.setCancelable(true)
				.setTitle(titulo)
				.setPositiveButton(
						"OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).create().show();
	}

	private class ActionModeCallback implements ActionMode.Callback {
		@SuppressWarnings("deprecation")
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.context_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because nothing in the action menu changes after it is created.
			return false;
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_delete:
				SparseBooleanArray selected = adaptadorAlias
						.getSelectedIds();
				int cant = 0;
				// Walks from the end so that removing a row at a higher position does not shift
				// the lower positions still to be read through keyAt.
				for (int i = selected.size() - 1; i >= 0; i--) {
					if (selected.valueAt(i)) {
						Alias selectedItem = adaptadorAlias
								.getItem(selected.keyAt(i));
						// borra el certificado
						String borrar = selectedItem.getAlia();
						// The row is removed and counted only when deleting from the store works.
						try {
							// Deletes from the store file first; if that throws, the row stays and
							// is not counted.
							CertUtilExt.deleteCertKS(DOWNLOADS_DIR + "/"
									+ archivo, passwd, borrar);
							// borra el certificado de la pantalla
							adaptadorAlias.remove(selectedItem);
							cant++;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (cant > 0)
					Toast.makeText(
							AlmacenCertificadosMain.this,
							getResources().getString(R.string.borrados)
									+ " " + String.valueOf(cant) + " " + getResources().getString(R.string.elementos),
							Toast.LENGTH_LONG).show();
				// close action mode
				mode.finish();
				break;
			default:
				return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears every selection and nulls mActionMode, so the next long press starts a new
			// mode.
			adaptadorAlias.removeSelection();
			mActionMode = null;
		}
	}
	
	@Override
	protected void onResume() {
		// Compares with the value held before resuming. The toast appears only when the provider
		// was changed, for example on the preferences screen; the first resume after onCreate
		// finds no change.
		String old = provider;
		provider = pref.getString("proveedor", "BKS");
		if(!provider.equals(old))
			Toast.makeText(
					this, getString(R.string.proveedor) + " " + provider + " " + getString(R.string.seleccionados), Toast.LENGTH_LONG)
					.show();
		super.onResume();
	}
}
