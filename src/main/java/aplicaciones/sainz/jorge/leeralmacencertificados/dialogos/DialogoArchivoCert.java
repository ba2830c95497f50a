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
 * Clase para mostrar un diálogo y preguntar por datos del archivo de almacén de claves
 */
public class DialogoArchivoCert extends DialogFragment {

	// Declaración de variables
	private EditText archivo;
	private EditText passwd;
	private AlertDialog.Builder builder;
	private View dialogoLayout;

	/**
	 * Método para crear el diálogo e inicializar el layout
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Utilizar el constructor Builder para crear el diálogo
		dialogoLayout = getActivity().getLayoutInflater().inflate(R.layout.dialogo_archivo_cert, null);
		// The views are looked up in the freshly inflated layout, because the activity's own views
		// don't contain them.
		archivo = dialogoLayout.findViewById(R.id.archivo);
		passwd = dialogoLayout.findViewById(R.id.passwd);
		// Cargar en el editText el valor recibido
		archivo.setText(getArguments().getString("archivo"));
		// The caller must set arguments. With none, getArguments() is null and the line above
		// throws.
		builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogoLayout)
		.setTitle(getResources().getString(R.string.datos_del_archivo))
		.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancel only closes the dialog; the activity gets no callback.
				dialog.cancel();
			}
		}).setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			// The host must be AlmacenCertificadosMain or the cast throws. Both texts are sent
			// unchecked and may be empty.
			public void onClick(DialogInterface dialog, int id) {
				((AlmacenCertificadosMain) getActivity()).setResultados(archivo.getText().toString(), passwd.getText().toString());
			}
		});
		// Crear el objeto AlertDialog
		return builder.create();
	}
}
