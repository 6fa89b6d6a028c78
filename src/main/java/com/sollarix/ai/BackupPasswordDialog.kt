/*
 * A modal dialog that asks for a backup password for either export or import, and hands it to the
 * caller as a CharArray. The password and its confirmation live in remembered Compose state. The
 * confirm button's enabled rule depends on the mode, and a click clears both fields before calling
 * onConfirm. Cancel and outside taps only call onDismiss and leave the typed text in place.
 */
package com.sollarix.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * When exporting is true, the dialog shows a second field and applies the stricter export rule.
 * When it is false, it shows import wording and a single field.
 */
@Composable
fun BackupPasswordDialog(
    exporting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (CharArray) -> Unit
) {
    // Both fields start empty and survive recomposition. They are reset to empty only by the
    // confirm click.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // In export mode, confirm needs at least 8 characters and an exact match, so
    // "abcdefgh"/"abcdefgh" enables it but "abc"/"abc" does not. In import mode, confirm accepts
    // an empty password or one of 8 or more characters, so 1 to 7 characters keep it disabled. On
    // click, the characters are copied into a new array before the fields are cleared, so the
    // caller still receives them.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val enabled = if (exporting) password.length >= 8 && password == confirm else password.isEmpty() || password.length >= 8
            TextButton(
                onClick = {
                    val result = password.toCharArray()
                    password = ""
                    confirm = ""
                    onConfirm(result)
                },
                enabled = enabled
            ) { Text(stringResource(if (exporting) R.string.backup_export_button else R.string.backup_restore_button)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.btn_cancel)) } },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(stringResource(if (exporting) R.string.backup_password_export_help else R.string.backup_password_import_help))
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.backup_password_title)) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true
                )
                // The confirmation field appears only for export. In import mode, confirm stays
                // empty and the enabled rule ignores it.
                if (exporting) {
                    OutlinedTextField(
                        value = confirm,
                        onValueChange = { confirm = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.backup_password_confirm)) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                }
            }
        }
    )
}
