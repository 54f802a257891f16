/*
 * Declares an empty class in the dialogs package, with no members or behaviour.
 */
package org.ixdetix.weightcontrol.dialogos;

public class DialogoSeleccionNumero {
}
