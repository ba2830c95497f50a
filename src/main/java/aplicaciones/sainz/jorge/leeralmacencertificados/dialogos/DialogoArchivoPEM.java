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
 * Clase para mostrar un diálogo y preguntar por datos del archivo PEM
 */
public class DialogoArchivoPEM extends DialogFragment {

	// Declaración de variables
	private EditText archivoPEM;
	private AlertDialog.Builder builder;
	private View dialogoLayout;

	/**
	 * Método para crear el diálogo e inicializar el layout
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Utilizar el constructor Builder para crear el diálogo
		dialogoLayout = getActivity().getLayoutInflater().inflate(R.layout.dialogo_archivo_pem, null);
		// Looked up in the inflated layout, which holds the dialog's own views.
		archivoPEM = dialogoLayout.findViewById(R.id.archivoPEM);
		// Cargar en el editText el valor recibido
		archivoPEM.setText(getArguments().getString("archivoPEM"));
		// Arguments must carry "archivoPEM". If none were set, getArguments() is null and the line
		// above throws.
		builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogoLayout)
		.setTitle(getResources().getString(R.string.lblArchivoPEM))
		.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancel closes the dialog without calling the activity.
				dialog.cancel();
			}
		}).setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			// Throws ClassCastException unless hosted by AlmacenCertificadosMain. The text is sent
			// unchecked and may be empty.
			public void onClick(DialogInterface dialog, int id) {
				// Obtener el resultado del diálogo enviándolo a la actividad.
				((AlmacenCertificadosMain) getActivity()).setArchivoPEM(archivoPEM.getText().toString());
			}
		});
		// Crear el objeto AlertDialog
		return builder.create();
	}
}
