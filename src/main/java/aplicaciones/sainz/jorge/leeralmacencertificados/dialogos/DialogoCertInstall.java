package aplicaciones.sainz.jorge.leeralmacencertificados.dialogos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import aplicaciones.sainz.jorge.leeralmacencertificados.R;
import aplicaciones.sainz.jorge.leeralmacencertificados.actividades.AlmacenCertificadosMain;

/**
 * Clase para mostrar un diálogo y preguntar por datos del sitio web para instalar un certificado
 */
public class DialogoCertInstall extends DialogFragment {

	// Declaración de variables
	private EditText sitioWWW;
	private AlertDialog.Builder builder;
	private View dialogoLayout;

	/**
	 * Método para crear el diálogo e inicializar el layout
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Utilizar el constructor Builder para crear el diálogo
		dialogoLayout = getActivity().getLayoutInflater().inflate(R.layout.dialogo_cert_install, null);
		// Looked up in the inflated layout, which holds the dialog's own views.
		sitioWWW = dialogoLayout.findViewById(R.id.sitioWWW);
		// Cargar en el editText el valor recibido
		sitioWWW.setText(getArguments().getString("sitioWWW"));
		// Arguments must carry "sitioWWW". If none were set, getArguments() is null and the line
		// above throws.
		builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogoLayout)
		.setTitle(getResources().getString(R.string.datos_del_sitio))
		.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancel closes the dialog without calling the activity.
				dialog.cancel();
			}
		}).setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			// The site text is passed as typed, with no format check. The host must be
			// AlmacenCertificadosMain or the cast throws.
			public void onClick(DialogInterface dialog, int id) {
				((AlmacenCertificadosMain) getActivity()).setDatosWWW(sitioWWW.getText().toString());
			}
		});
		// Crear el objeto AlertDialog
		return builder.create();
	}
}
