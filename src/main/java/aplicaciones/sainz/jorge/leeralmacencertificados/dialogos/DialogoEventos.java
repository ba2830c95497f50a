/*
 * A yes/no alert that names a store file and hands the user's answer back to the hosting activity.
 * The host is captured as a DialogListener in onAttach, which runs before onCreateDialog, so both
 * button handlers can reach it. Each handler passes the fragment itself, which lets one host tell
 * several dialogs apart.
 */
package aplicaciones.sainz.jorge.leeralmacencertificados.dialogos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import aplicaciones.sainz.jorge.leeralmacencertificados.R;

/**
 * Clase para avisar que el archivo de almacén no existe y preguntar si se desea crear
 */
public class DialogoEventos extends DialogFragment {

	/**
	 * La actividad que muestra el diálogo recibe la respuesta por medio de esta interfaz
	 */
	public interface DialogListener {
		void onDialogPositiveClick(DialogFragment dialog);

		void onDialogNegativeClick(DialogFragment dialog);
	}

	// Declaración de variables
	private DialogListener mListener;
	private AlertDialog.Builder builder;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement DialogListener or the cast throws.
		mListener = (DialogListener) activity;
	}

	/**
	 * Método para crear el diálogo con el nombre del archivo recibido en "txt"
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		builder = new AlertDialog.Builder(getActivity());
		// The caller must have set arguments holding the file name under "txt"; with no arguments
		// bundle, getArguments returns null and building the message fails.
		builder.setMessage(getResources().getString(R.string.archivo_no_existe, getArguments().getString("txt")))
		.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Neither handler dismisses the dialog itself; an AlertDialog closes on its own
				// after a button click.
				mListener.onDialogNegativeClick(DialogoEventos.this);
			}
		}).setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mListener.onDialogPositiveClick(DialogoEventos.this);
			}
		});
		// Crear el objeto AlertDialog
		return builder.create();
	}
}
